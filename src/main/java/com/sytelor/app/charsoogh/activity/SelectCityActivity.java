/*
 * Lets the user pick cities to filter by, hosting a province list, a city list and a search screen
 * in one fragment container. It restores the last saved selection from Session into selectedCities
 * and shows each city as a closable chip. Removing a chip updates the map and the confirm button,
 * then tells whichever list fragment is showing to uncheck that city. Confirming writes the
 * selection to Session as JSON plus an id string. It then restarts the app at SplashActivity in a
 * cleared task.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.fragment.CityFragment;
import com.sytelor.app.charsoogh.fragment.ProvinceFragment;
import com.sytelor.app.charsoogh.fragment.SearchCityFragment;
import com.sytelor.app.charsoogh.model.NameValue;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCityActivity extends BaseActivity implements OnCityRemovedListener {

    private ChipGroup chipGroup;
    HorizontalScrollView chipScrollView;
    TextView csa_confirm_btn, csa_tv_warning_select_city;
    public EditText csa_et_search;
    ImageView csa_search_icon;
    FrameLayout csa_disable_confirm_btn;

    /**
     * Both maps are keyed by id with the display name as value. On confirm, their keys become the
     * saved id string and the city entries become the saved JSON.
     */
    public HashMap<Integer, String> selectedCities = new HashMap<>();
    public HashMap<Integer, String> selectedProvinces = new HashMap<>();
    LinearLayout csa_iv_back;

    Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        chipGroup = findViewById(R.id.csa_chipGroup);
        chipScrollView = findViewById(R.id.csa_chipScrollView);
        csa_iv_back = findViewById(R.id.csa_iv_back);
        csa_confirm_btn = findViewById(R.id.csa_confirm_btn);
        csa_tv_warning_select_city = findViewById(R.id.csa_tv_warning_select_city);
        csa_disable_confirm_btn = findViewById(R.id.csa_disable_confirm_btn);
        csa_et_search = findViewById(R.id.csa_et_search);
        csa_search_icon = findViewById(R.id.csa_search_icon);

        session = new Session(this);

        String cityIds = session.getCityIds();
        // "-1" is what clickSelectCity(true) stores for a cleared filter, so in that case nothing
        // is restored.
        if (Helper.checkString(cityIds) && !cityIds.equals("-1")) {
            List<NameValue> listData = Helper.convertStringToList(session.getCityArray());
            for (int i = 0; i < listData.size(); i++) {
                selectedCities.put(listData.get(i).getId(), listData.get(i).getName());
            }
        }


        if (Helper.checkMap(selectedCities)) {
            for (Map.Entry<Integer, String> entry : selectedCities.entrySet()) {
                String cityName = entry.getValue();
                int cityId = entry.getKey();
                // The remove action runs after the chip's close listener has already removed the
                // id, so calling it a second time on the map changes nothing.
                addChip(cityId, cityName, () -> selectedCities.remove(cityId));
            }
        }

        // Only on first creation. After recreation the fragment manager restores its own
        // fragments, and adding another ProvinceFragment would replace them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new ProvinceFragment())
                    .commit();

        }

        updateConfirmButtonState(selectedCities);

        onclick();
    }

    /**
     * Matches by displayed name and removes only the first match. selectedCities is not touched,
     * so the caller keeps the map in step.
     */
    public void removeChip(String cityName) {
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip chip = (Chip) chipGroup.getChildAt(i);
            if (chip.getText().toString().equals(cityName)) {
                chipGroup.removeView(chip);
                break;
            }
        }
    }

    /**
     * A name already shown as a chip returns early. No second chip is added and removeAction is
     * not registered.
     */
    public void addChip(int cityId, String cityName, Runnable removeAction) {
        // Skip if a chip with the same name already exists
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            View view = chipGroup.getChildAt(i);
            if (view instanceof Chip) {
                Chip chip = (Chip) view;
                if (chip.getText().toString().equals(cityName)) {
                    return;
                }
            }
        }

        Chip chip = new Chip(this);
        chip.setText(cityName);
        chip.setCloseIconVisible(true);
        chip.setChipStrokeWidth(2f);
        chip.setChipStrokeColorResource(R.color.colorPrimary);
        chip.setCloseIconTintResource(R.color.colorPrimary);
        chip.setTextColor(getResources().getColor(R.color.colorPrimary));

        // Order of steps: drop the chip, drop the id from the map, run the caller's action,
        // refresh the confirm button from the now smaller map, then uncheck the city in the
        // visible list.
        chip.setOnCloseIconClickListener(v -> {
            chipGroup.removeView(chip);
            selectedCities.remove(cityId);

            removeAction.run();
            updateConfirmButtonState(selectedCities);
            onCityRemoved(cityId);

        });

        chipGroup.addView(chip);
        // Posted so the scroll runs after layout has measured the new chip. It then scrolls to the
        // left edge.
        chipScrollView.post(() -> chipScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT));

    }

    /**
     * Any other fragment, or an empty container, makes the back button do nothing.
     */
    private void handleBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (currentFragment instanceof CityFragment) {
            // CityFragment was added with addToBackStack too; popping it returns to the provinces.
            super.onBackPressed();
        } else if (currentFragment instanceof SearchCityFragment) {
            // SearchCityFragment is added with addToBackStack in onclick, so popping returns to
            // the fragment it replaced.
            super.onBackPressed();
        } else if (currentFragment instanceof ProvinceFragment) {
            finish();
        }
    }

    /**
     * When Helper.checkMap accepts the map, the overlay covering the confirm button and the
     * warning text are hidden. Otherwise both are shown and the overlay blocks the button.
     */
    public void updateConfirmButtonState(Map<Integer, String> selectedCities) {
        if (Helper.checkMap(selectedCities)) {
            csa_disable_confirm_btn.setEnabled(true);
            csa_disable_confirm_btn.setVisibility(View.GONE);
            csa_tv_warning_select_city.setVisibility(View.GONE);
        } else {
            csa_disable_confirm_btn.setEnabled(false);
            csa_disable_confirm_btn.setVisibility(View.VISIBLE);
            csa_tv_warning_select_city.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCityRemoved(int cityId) {
        // Fragments are looked up by tag. A found SearchCityFragment is the one showing, over a
        // CityFragment kept on the back stack.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CityFragment");
        Fragment searchFragment = getSupportFragmentManager().findFragmentByTag("SearchCityFragment");
        // The CityFragment is updated only when no search screen exists, because it then sits
        // unseen on the back stack.
        if (fragment instanceof CityFragment && searchFragment == null) {
            CityFragment cityFragment = (CityFragment) fragment;
            cityFragment.removeCityCheckbox(cityId);
        } else if (searchFragment instanceof SearchCityFragment) {
            SearchCityFragment searchCityFragment = (SearchCityFragment) searchFragment;
            searchCityFragment.removeCityCheckbox(cityId);
        }
    }


    private void onclick() {

        csa_search_icon.setOnClickListener(v -> {
            // The tag "SearchCityFragment" is the key onCityRemoved uses to find this fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new SearchCityFragment(), "SearchCityFragment")
                    .addToBackStack(null)
                    .commit();
        });

        csa_iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });

        csa_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSelectCity(false);
            }
        });

    }

    /**
     * With isClearFilter true, the saved list is set to null and the ids to "-1", which onCreate
     * reads as no selection.
     */
    public void clickSelectCity(boolean isClearFilter) {

        if (isClearFilter) {
            session.setCityArray(null);
            session.setCityIds("-1");
        } else {
            List<NameValue> listData = Helper.convertHashMapToArray(selectedCities);
            List<Integer> cityIds = Helper.extractIdsFromHashMap(selectedCities);
            List<Integer> provinceIds = Helper.extractIdsFromHashMap(selectedProvinces);

            String jsonCityString = new Gson().toJson(listData);
            String jsonCityIds = new Gson().toJson(cityIds);
            String jsonProvinceIds = new Gson().toJson(provinceIds);

            // Strip the JSON brackets and join ids with the "zZ" separator
            String realJsonCityIds = jsonCityIds.substring(1, jsonCityIds.length() - 1).replace(",", "zZ");
            // Example: cities {12, 34} and province {5} give "[12,34]", then "12zZ34", and "5", so
            // the final string is "12zZ34zZ5". With no provinces, Gson gives "[]", which becomes
            // "", so the string ends with "zZ". Id order follows the lists the Helper methods
            // return.
            String realJsonProvinceIds = jsonProvinceIds.substring(1, jsonProvinceIds.length() - 1).replace(",", "zZ");

            String finalGetCodes = realJsonCityIds + "zZ" + realJsonProvinceIds;

            session.setCityArray(jsonCityString);
            session.setCityIds(finalGetCodes);
        }

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so SplashActivity starts
        // alone. finish ends this one as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

}
