/*
 * Receives a province as Gson JSON in its arguments and rebuilds it in onCreateView. It lists the
 * province first and its children below through City2Adapter. The host can call removeCityCheckbox
 * only after onCreateView has run, because adapter is null before then.
 */
package com.sytelor.app.charsoogh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.City2Adapter;
import com.sytelor.app.charsoogh.model.District;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of city selection: the province itself as item 0 (select-all) and its districts
 * below.
 */
public class CityFragment extends Fragment {

  private RecyclerView recyclerView;
  City2Adapter adapter;

  public static CityFragment newInstance(District district) {
    CityFragment fragment = new CityFragment();
    Bundle args = new Bundle();
    // The District travels as JSON text in the Bundle. Gson skips its transient selected flag, so
    // the rebuilt object always starts unselected.
    args.putString("district", new Gson().toJson(district));
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_city, container, false);

    recyclerView = view.findViewById(R.id.rvCities);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    District province = new Gson().fromJson(getArguments().getString("district"), District.class);
    List<District> cities = new ArrayList<>();
    // The province goes first, so row 0 is the select-all entry and child i sits at row i + 1.
    cities.add(province);
    // The province's children list must not be null: JSON without a children array would make
    // addAll throw.
    cities.addAll(province.getChildren());

    adapter = new City2Adapter(getActivity(), cities, false);
    recyclerView.setAdapter(adapter);

    return view;
  }

  // Unchecks the checkbox of the city with the given ID, if it is listed
  public void removeCityCheckbox(int cityId) {
    // Returns -1 when the id is not listed.
    int position = adapter.getCityPositionById(cityId);
    if (position != -1) {
      adapter.removeCheckboxAtPosition(position, cityId);
    }
  }
}
