package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.activity.SplashActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CityTest extends AppTest {

    /** The picker from the home toolbar's city button. */
    static SelectCityActivity openPicker(MainActivity main) {
        main.findViewById(R.id.city_ll).performClick();
        return follow(main, SelectCityActivity.class);
    }

    /** The row at the position of the list the picker shows now. */
    static View row(SelectCityActivity picker, int id, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(SelectCityActivity picker, int id, int position) {
        row(picker, id, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean checked(SelectCityActivity picker, int position) {
        return ((CheckBox) row(picker, R.id.rvCities, position).findViewById(R.id.checkbox)).isChecked();
    }

    static List<String> chips(SelectCityActivity picker) {
        ChipGroup group = picker.findViewById(R.id.csa_chipGroup);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(((Chip) group.getChildAt(i)).getText().toString());
        return out;
    }

    static MainActivity confirm(SelectCityActivity picker, int confirmId) {
        picker.findViewById(confirmId).performClick();
        SplashActivity splash = follow(picker, SplashActivity.class);
        waitFor("the restarted home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        waitFor("the home ads", () -> main.adapter != null);
        return main;
    }

    static List<String> titles(JSONArray ads) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) out.add(ads.getJSONObject(i).getString("title"));
        return out;
    }

    @Test
    public void twoDistrictsLimitTheAdsAndAllLiftsIt() throws Exception {
        SelectCityActivity picker = openPicker(startApp());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.csa_disable_confirm_btn).getVisibility());
        tap(picker, R.id.rvProvinces, 1); // تهران
        tap(picker, R.id.rvCities, 2); // شهریار
        tap(picker, R.id.rvCities, 3); // ورامین
        assertEquals(List.of("شهریار", "ورامین"), chips(picker));
        assertEquals(View.GONE, picker.findViewById(R.id.csa_disable_confirm_btn).getVisibility());

        MainActivity main = confirm(picker, R.id.csa_confirm_btn);
        assertEquals(List.of("پژو ۲۰۶ مدل ۱۳۹۸", "پراید ۱۳۱ مدل ۱۳۹۵", "موتورسیکلت برقی"), titles(main.adapter.data));

        // Next time the chips come back; "all" lifts the limit.
        picker = openPicker(main);
        assertEquals(List.of("شهریار", "ورامین"), chips(picker));
        row(picker, R.id.rvProvinces, 0).performClick();
        SplashActivity splash = follow(picker, SplashActivity.class);
        waitFor("the restarted home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity all = follow(splash, MainActivity.class);
        waitFor("every ad", () -> all.adapter != null);
        assertEquals(10, all.adapter.data.length());
    }

    static void removeChip(SelectCityActivity picker, String name) {
        ChipGroup group = picker.findViewById(R.id.csa_chipGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            if (chip.getText().toString().equals(name)) {
                chip.performCloseIconClick();
                return;
            }
        }
        throw new AssertionError("no chip " + name);
    }

    @Test
    public void theProvinceRowSelectsAllAndFollowsItsDistricts() {
        SelectCityActivity picker = openPicker(startApp());
        tap(picker, R.id.rvProvinces, 1); // تهران: itself, then تهران, شهریار, ورامین
        tap(picker, R.id.rvCities, 0);
        assertTrue(checked(picker, 1) && checked(picker, 2) && checked(picker, 3));
        assertEquals(List.of("تهران", "شهریار", "ورامین"), chips(picker));
        assertTrue(picker.selectedProvinces.containsKey(1));
        tap(picker, R.id.rvCities, 0);
        assertFalse(checked(picker, 1) || checked(picker, 2) || checked(picker, 3));
        assertEquals(List.of(), chips(picker));
        assertTrue(picker.selectedProvinces.isEmpty());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.csa_disable_confirm_btn).getVisibility());

        // One district off unchecks the province row, the last one on checks it again.
        tap(picker, R.id.rvCities, 0);
        tap(picker, R.id.rvCities, 2);
        assertFalse(checked(picker, 0));
        assertFalse(picker.selectedProvinces.containsKey(1));
        assertEquals(List.of("تهران", "ورامین"), chips(picker));
        tap(picker, R.id.rvCities, 2);
        assertTrue(checked(picker, 0));

        // Back to the provinces and in again: the row is still checked.
        picker.findViewById(R.id.csa_iv_back).performClick();
        tap(picker, R.id.rvProvinces, 1);
        assertTrue(checked(picker, 0));
    }

    @Test
    public void removingAChipUnchecksItsBox() {
        SelectCityActivity picker = openPicker(startApp());
        tap(picker, R.id.rvProvinces, 1);
        tap(picker, R.id.rvCities, 0);
        removeChip(picker, "شهریار");
        assertFalse(checked(picker, 2));
        assertFalse(checked(picker, 0));
        assertTrue(checked(picker, 1) && checked(picker, 3));

        // In the search list too.
        picker.findViewById(R.id.csa_search_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.csa_et_search.setText("کاشان");
        tap(picker, R.id.rv_search_cities, 0);
        assertTrue(((CheckBox) row(picker, R.id.rv_search_cities, 0).findViewById(R.id.checkbox)).isChecked());
        removeChip(picker, "کاشان");
        assertFalse(((CheckBox) row(picker, R.id.rv_search_cities, 0).findViewById(R.id.checkbox)).isChecked());

        // The stored choice is what the chips show: no province, whose districts are not all chosen.
        picker.findViewById(R.id.csa_confirm_btn).performClick();
        assertEquals("11zZ13zZ", new com.sytelor.app.charsoogh.utils.Session(picker).getCityIds());
    }
}
