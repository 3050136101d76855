package com.sytelor.app.charsoogh.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.model.District;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.List;

/**
 * Two modes. With `fromSearch` false, the list is a province's districts and item 0 is the province
 * itself, acting as select-all for items 1 onward. With `fromSearch` true, it is a plain list of
 * cities. Selection lives in `SelectCityActivity.selectedCities`, keyed by id, so the context must
 * be that activity.
 */
public class City2Adapter extends RecyclerView.Adapter<City2Adapter.ViewHolder> {

    private List<District> cities;
    boolean allSelected = false;
    Context context;
    boolean fromSearch;

    public City2Adapter(Context context, List<District> cities, boolean fromSearch) {
        this.context = context;
        this.cities = cities;
        this.fromSearch = fromSearch;
        // Only province mode starts as "all selected". Any item from index 1 that is missing from
        // `selectedCities` clears it. Example: 3 districts with 2 selected gives false. A list
        // holding only the parent stays true.
        if (fromSearch) {
            allSelected = false;
        } else {
            allSelected = true;
        }
        for (int i = 1; i < cities.size(); i++) {
            if (!(((SelectCityActivity) context).selectedCities.containsKey(cities.get(i).getId()))) {
                allSelected = false;
                break;
            }
        }
        // Marks the parent row selected when every district is already chosen.
        if (!fromSearch && Helper.checkArrayList(cities)) {
            if (allSelected) {
                cities.get(0).setSelected(true);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        District city = cities.get(position);

        // Set city name
        holder.textView.setText(city.getTitle());

        // Each bind rereads the activity's map and overwrites the model's selected flag, so
        // selections changed elsewhere appear on rebind.
        if (!fromSearch) { //this adapter is used to select provinces (there are states in cities list)
            if (position != 0) {
                if (((SelectCityActivity) context).selectedCities.containsKey(city.getId())) {
                    city.setSelected(true);
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                    city.setSelected(false);
                }
            } else {
                // The parent row's check state comes only from `allSelected`.
                if (allSelected) {
                    city.setSelected(true);
                    holder.checkBox.setChecked(true);
                }else {
                    city.setSelected(false);
                    holder.checkBox.setChecked(false);
                }
            }
        }else{ //this adapter is used to selec city (there are cities in cities list)
            if (((SelectCityActivity) context).selectedCities.containsKey(city.getId())) {
                city.setSelected(true);
                holder.checkBox.setChecked(true);
            } else {
                city.setSelected(false);
                holder.checkBox.setChecked(false);
            }
        }

        // Tapping the row and tapping the checkbox both toggle. The checkbox is then set
        // explicitly from the model rather than left to its own click handling.
        holder.itemView.setOnClickListener(v -> {
            // Toggle selection
            toggleSelection(city, holder);
        });
        holder.checkBox.setOnClickListener(v -> {
            toggleSelection(city, holder);
        });

    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    private void toggleSelection(District city, ViewHolder holder) {
        boolean isSelected = city.isSelected();

        // Tapping the parent in province mode applies its new state to every district, adding or
        // removing each in the map and as a chip.
        if (!fromSearch && holder.getBindingAdapterPosition() == 0) { //this adapter is used to select provinces (there are states in cities list) and user clicked on first(parent) item
            // Toggle the selection state
            isSelected = !isSelected;
            city.setSelected(isSelected);
            // Update the UI immediately for the parent item
            holder.checkBox.setChecked(isSelected);

            // Update all children items
            for (int i = 1; i < getItemCount(); i++) {
                District childCity = cities.get(i);
                childCity.setSelected(isSelected);
                if (isSelected) {
                    // When adding, the province is also recorded in `selectedProvinces`. Each
                    // chip's removal callback clears that district's model flag and the province.
                    allSelected = true;
                    ((SelectCityActivity) this.context).selectedCities.put(childCity.getId(), childCity.getTitle());
                    ((SelectCityActivity) this.context).addChip(
                            childCity.getId(),
                            childCity.getTitle(),
                            () -> {
                                childCity.setSelected(false);
                                ((SelectCityActivity) this.context).selectedProvinces.remove(cities.get(0).getId());
                            }
                    );
                    ((SelectCityActivity) this.context).selectedProvinces.put(cities.get(0).getId(), cities.get(0).getTitle());
                } else {
                    allSelected = false;
                    ((SelectCityActivity) this.context).selectedProvinces.remove(cities.get(0).getId());
                    ((SelectCityActivity) this.context).selectedCities.remove(childCity.getId());
                    ((SelectCityActivity) this.context).removeChip(childCity.getTitle());
                }
                holder.checkBox.setChecked(isSelected);
                notifyItemChanged(i);
            }
        } else {

            // A single item toggle. Deselecting also removes the city's province from
            // `selectedProvinces`: item 0 in province mode, looked up in the session in search mode.
            if (isSelected) {
                // If the city is already selected, unselect it
                allSelected = false;
                city.setSelected(false);
                holder.checkBox.setChecked(false);

                if (fromSearch) {
                    for (District province : Helper.gsonCustom().fromJson(new Session(context).getDistricts(), District[].class)) {
                        for (District child : province.getChildren()) {
                            if (child.getId() == city.getId()) {
                                ((SelectCityActivity) this.context).selectedProvinces.remove(province.getId());
                            }
                        }
                    }
                } else {
                    ((SelectCityActivity) this.context).selectedProvinces.remove(cities.get(0).getId());
                }
                ((SelectCityActivity) this.context).removeChip(city.getTitle());
                ((SelectCityActivity) this.context).selectedCities.remove(city.getId());
            } else {
                // If the city is not selected, select it
                city.setSelected(true);
                holder.checkBox.setChecked(true);

                ((SelectCityActivity) this.context).selectedCities.put(city.getId(), city.getTitle());
                ((SelectCityActivity) this.context).addChip(
                        city.getId(),
                        city.getTitle(),
                        () -> {
                            city.setSelected(false);
                            holder.checkBox.setChecked(false);
                        }
                );
            }
            // Recomputes `allSelected` from the model flags of items 1 onward and refreshes the
            // parent row. Example: all 3 districts selected gives true; any one unselected gives
            // false.
            if (!fromSearch) { //this adapter is used to select provinces (there are states in cities list)
                for (int i = 1; i < this.getItemCount(); i++) {
                    if (!(cities.get(i).isSelected())) {
                        allSelected = false;
                        break;
                    } else {
                        allSelected = true;
                    }
                }
                cities.get(0).setSelected(allSelected);
                notifyItemChanged(0);
            }
        }
        // Update the Confirm button state
        ((SelectCityActivity) this.context).updateConfirmButtonState(((SelectCityActivity) this.context).selectedCities);

        // Notify RecyclerView to refresh this item
        notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * Returns -1 when no item has this id.
     */
    public int getCityPositionById(int cityId) {
        for (int i = 0; i < cities.size(); i++) {
            if (cities.get(i).getId() == cityId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In province mode, clears `allSelected` if `childId` belongs to this list. All rows then
     * rebind so they reread the activity's map.
     */
    public void removeCheckboxAtPosition(int position, int childId) {
        if (!fromSearch) { //this adapter is used to select provinces (there are states in cities list)
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).getId() == childId) {
                    allSelected = false;
                    break;
                }
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Replaces the list without recomputing `allSelected`.
     */
    public void updateList(List<District> list) {
        this.cities = list;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvCityName);
            checkBox = itemView.findViewById(R.id.checkbox);
        }


    }
}
