/*
 * Feeds the autoimageslider view with one page per SliderData entry. Each page is an inflated
 * image_slider_layout_item whose ImageView gets the slide's image through Glide. The list is held
 * by reference, and the pages have no click handling.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.data.SliderData;

import java.util.List;

/**
 * Home slider pages: the slide's image.
 */
public class SliderAdapterMain extends SliderViewAdapter<SliderAdapterMain.VHSL> {

    Context context;
    List<SliderData> data;

    public SliderAdapterMain(Context context, List<SliderData> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public VHSL onCreateViewHolder(ViewGroup parent) {
        return new VHSL(LayoutInflater.from(context).inflate(R.layout.image_slider_layout_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VHSL holder, int position) {
        // Glide replaces any earlier request on the same ImageView, so a recycled page shows only
        // this slide once loading finishes.
        Glide.with(context).load(data.get(position).getImage()).into(holder.image_iv);
    }

    @Override
    public int getCount() {
        // An empty list gives zero pages.
        return data.size();
    }

    public class VHSL extends SliderViewAdapter.ViewHolder {

        ImageView image_iv;

        public VHSL(View itemView) {
            super(itemView);
            image_iv = itemView.findViewById(R.id.image_iv);
        }
    }
}
