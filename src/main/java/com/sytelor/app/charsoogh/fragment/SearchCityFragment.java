/*
 * Builds a flat list of cities from the districts JSON in the session, where each top-level
 * entry's children are its cities. It filters that list as the user types into
 * SelectCityActivity's shared search field. Opening the view clears the field, focuses it, shows
 * the keyboard and attaches one TextWatcher. Tearing the view down undoes each of these steps. The
 * host can uncheck a listed city through removeCityCheckbox.
 */
package com.sytelor.app.charsoogh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.adapters.City2Adapter;
import com.sytelor.app.charsoogh.model.District;
import com.sytelor.app.charsoogh.utils.CustomDateAdapter;
import com.sytelor.app.charsoogh.utils.Session;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Searches cities by name across all provinces. It uses the activity's shared search field, which
 * it shows while alive and hides, with its watcher removed, on teardown.
 */
public class SearchCityFragment extends Fragment {

  private RecyclerView recyclerView;
  /**
   * Top-level entries whose children are the searchable cities. Province titles themselves are
   * never matched.
   */
  private List<District> allDistricts = new ArrayList<>();
  City2Adapter adapter;
  /**
   * Kept in a field so onDestroyView removes exactly this watcher. Without that, the shared field
   * would keep calling into an adapter that no longer exists and would stack one more watcher each
   * time the fragment is opened.
   */
  private TextWatcher searchWatcher;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_search_city, container, false);

    recyclerView = view.findViewById(R.id.rv_search_cities);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    adapter = new City2Adapter(getContext(), new ArrayList<>(), true);
    recyclerView.setAdapter(adapter);

    EditText searchEditText = (((SelectCityActivity) getActivity()).csa_et_search);
    searchEditText.setVisibility(View.VISIBLE);

    searchEditText.requestFocus();
    // The old query is cleared before the watcher is attached, so this reset does not trigger a
    // search.
    searchEditText.setText("");
    InputMethodManager imm = (InputMethodManager) requireContext()
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(((SelectCityActivity) getActivity()).csa_et_search, InputMethodManager.SHOW_IMPLICIT);


    Session session = new Session(getActivity());
    String districts = session.getDistricts();
    // Create a Gson object with a custom adapter for Date
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(Date.class, new CustomDateAdapter())
      .create();

    Type districtType = new TypeToken<List<District>>() {
    }.getType();
    allDistricts = gson.fromJson(districts, districtType);

    searchWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The query is lowercased and trimmed, so " Ab " becomes "ab". It then matches any city
        // title that contains "ab" in any letter case.
        String query = charSequence.toString().toLowerCase().trim();

        // An empty or blank query shows an empty list, not every city.
        if (query.isEmpty()) {
          // If the search query is empty, update the adapter with an empty list
          adapter.updateList(new ArrayList<>());
        } else {
          List<District> searchedCities = new ArrayList<>();
          // Results keep the province order and then the city order from the JSON. A city is added
          // at most once, since each city is checked once.
          for (District province : allDistricts) {
            for (District city : province.getChildren()) {
              if (city.getTitle().toLowerCase().contains(query)) {
                searchedCities.add(city);
              }
            }
          }
          adapter.updateList(searchedCities);
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    };
    ((SelectCityActivity) getActivity()).csa_et_search.addTextChangedListener(searchWatcher);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    EditText searchEditText = (((SelectCityActivity) getActivity()).csa_et_search);
    InputMethodManager imm = (InputMethodManager) requireContext()
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden using the search field's window token, because the field belongs to
    // the activity and outlives this view.
    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    searchEditText.setVisibility(View.GONE);
    searchEditText.removeTextChangedListener(searchWatcher);
  }

  // Unchecks the checkbox of the city with the given ID, if it is listed
  public void removeCityCheckbox(int cityId) {
    // A position of -1 means the city is not in the current results, and then nothing changes.
    int position = adapter.getCityPositionById(cityId);
    if (position != -1) {
      adapter.removeCheckboxAtPosition(position, cityId);
    }
  }
}
