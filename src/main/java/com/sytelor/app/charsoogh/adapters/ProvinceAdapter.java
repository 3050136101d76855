/*
 * Shows each District in the given list as one item_province row with its title. A tap on the
 * entry whose id is -1 calls clickSelectCity(true) on the hosting SelectCityActivity. Every other
 * entry is passed to the OnProvinceClickListener supplied at construction.
 */
package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.model.District;

import java.util.List;

/**
 * Lists the provinces. The "all" entry (id -1) clears the city filter; any other entry goes to the
 * click listener.
 */
public class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.ViewHolder> {

    private List<District> provinces;
    Context context;
    OnProvinceClickListener listener;

    public interface OnProvinceClickListener {
        void onProvinceClick(District district);
    }

    public ProvinceAdapter(Context context, List<District> provinces, OnProvinceClickListener listener) {
        this.context = context;
        this.provinces = provinces;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_province, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // province is captured by the click lambda, so each row's listener acts on the item that
        // was bound to that row.
        District province = provinces.get(position);
        holder.textView.setText(province.getTitle());

        holder.itemView.setOnClickListener(v -> {
            // The cast requires the Context given to the constructor to be a SelectCityActivity;
            // any other host throws ClassCastException when the -1 entry is tapped.
            if (province.getId() == -1) {
                ((SelectCityActivity) context).clickSelectCity(true);
            } else {
                listener.onProvinceClick(province);
            }
        });
    }

    @Override
    public int getItemCount() {
        return provinces.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvProvinceTitle);
        }
    }
}
