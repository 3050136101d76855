package com.sytelor.app.charsoogh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.adapters.ProvinceAdapter;
import com.sytelor.app.charsoogh.model.District;
import com.sytelor.app.charsoogh.utils.CustomDateAdapter;
import com.sytelor.app.charsoogh.utils.Session;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * First step of city selection. It lists provinces from the session and opens CityFragment for the
 * one tapped.
 */
public class ProvinceFragment extends Fragment {

  private RecyclerView recyclerView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_province, container, false);

    recyclerView = view.findViewById(R.id.rvProvinces);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    List<District> provinces = getProvinces();
    // An "all" entry with id -1 and no children goes first; ProvinceAdapter clears the filter on
    // its tap instead of opening CityFragment.
    provinces.add(0, new District(-1, getString(R.string.all), new ArrayList<>()));
    ProvinceAdapter adapter = new ProvinceAdapter(getActivity(), provinces, district -> {
      // Handle click event on a province item, navigate to CityFragment
      getActivity().getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragmentContainer, CityFragment.newInstance(district), "CityFragment")
        .addToBackStack(null)
        .commit();
    });
    recyclerView.setAdapter(adapter);

    ((SelectCityActivity) getActivity()).csa_et_search.setVisibility(View.GONE);


    return view;
  }

  // Reads the provinces from the districts JSON stored in the session
  private List<District> getProvinces() {
    Session session = new Session(getActivity());
    String districts = session.getDistricts();
    // Create a Gson object with a custom adapter for Date
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(Date.class, new CustomDateAdapter())
      .create();

    // Deserialize the JSON to a List of District objects
    Type districtType = new TypeToken<List<District>>() {
    }.getType();
    // Gson fills a List type with an ArrayList, so the result accepts the insert at index 0. The
    // TypeToken keeps the element type, so items come back as District objects.
    List<District> allDistricts = gson.fromJson(districts, districtType);
    return allDistricts;
  }
}
