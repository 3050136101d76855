/*
 * Binds a list of Category items to a RecyclerView, with one inflated item_category row each. Each
 * row shows the category name and an icon, which is either the default drawable or an image that
 * Glide loads from the category's image string. Every row's click passes its category and position
 * to the single ViewHolderClicks given at construction, so the owning screen decides what a tap
 * does.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.model.Category;

import java.util.ArrayList;

/**
 * The home grid of top categories: icon and title; a tap goes to the given ViewHolderClicks.
 */
public class CategoryHomeAdapter extends RecyclerView.Adapter<CategoryHomeAdapter.VHC> {

    Context context;
    /**
     * Stored by reference, not copied, so changes the owner makes to this list appear only after
     * it notifies the adapter.
     */
    ArrayList<Category> data;
    ViewHolderClicks clicks;

    public CategoryHomeAdapter(Context context, ArrayList<Category> data, ViewHolderClicks clicks) {
        this.context = context;
        this.data = data;
        this.clicks = clicks;
    }

    @Override
    public VHC onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHC(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(VHC holder, final int position) {
        final Category category = data.get(position);
        holder.category_name.setText(category.getName());
        // Same rule as CategoryAdapter: "false" or an empty image gets the default icon.
        if (category.getImage().equalsIgnoreCase("false") || category.getImage().length() == 0) {
            holder.category_icon.setImageResource(R.drawable.ic_cat_main);
        } else {
            // override(150, 150) makes Glide decode the image at 150 by 150 pixels instead of the
            // source size, which keeps the memory used by each grid icon small.
            Glide.with(context).load(category.getImage()).apply(new RequestOptions().override(150, 150)).into(holder.category_icon);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is the position captured at bind time, so it matches the list only until
                // rows are inserted or moved without a rebind.
                clicks.onClickItem(category, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface ViewHolderClicks {
        void onClickItem(Category c, int pos);
    }

    /**
     * Looks up the icon and name views once per inflated row, so binding only sets their content.
     */
    public class VHC extends RecyclerView.ViewHolder {

        ImageView category_icon;
        TextView category_name;

        public VHC(View itemView) {
            super(itemView);
            category_icon = itemView.findViewById(R.id.category_icon);
            category_name = itemView.findViewById(R.id.category_name);
        }
    }
}
