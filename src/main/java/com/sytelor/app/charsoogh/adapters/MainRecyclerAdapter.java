/*
 * Reuses RecyclerItemsWithSlider for a bare list. It passes an empty slider list and shifts every
 * position by two, past the leading rows the parent reserves.
 */
package com.sytelor.app.charsoogh.adapters;

import androidx.fragment.app.FragmentActivity;

import com.sytelor.app.charsoogh.data.SliderData;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A plain list of ad rows: the home feed adapter without its category and story/slider rows, so
 * row p binds data entry p.
 */
public class MainRecyclerAdapter extends RecyclerItemsWithSlider {

    public MainRecyclerAdapter(FragmentActivity c, JSONArray d) {
        super(c, d, new ArrayList<SliderData>());
    }

    @Override
    public void onBindViewHolder(VHS holder, int position) {
        // Example: row 0 is bound as parent position 2, which corresponds to data entry 0.
        super.onBindViewHolder(holder, position + 2);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position + 2);
    }

    @Override
    public int getItemCount() {
        // The count is exactly the number of ad entries, with none of the extra leading rows the
        // parent would add.
        return data.length();
    }
}
