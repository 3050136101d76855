/*
 * Robolectric tests of SelectCityActivity. A province row opens its district list, whose row 0
 * stands for the whole province. Ticked boxes, chips and selectedProvinces must stay in step.
 * Confirming restarts the app through SplashActivity into MainActivity, whose ads and city label
 * follow the choice. The helpers open the picker from home, read checkboxes and chip texts, remove
 * chips, and follow the restart chain.
 */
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
        // The picker opens from home as a started activity, so follow reads it from the next
        // started intent.
        return follow(main, SelectCityActivity.class);
    }

    static boolean checked(SelectCityActivity picker, int position) {
        // Reads the checkbox of a district-list row. Row 0 is the province itself, rows 1 onward
        // are its districts.
        return ((CheckBox) row(picker, R.id.rvCities, position).findViewById(R.id.checkbox)).isChecked();
    }

    static List<String> chips(SelectCityActivity picker) {
        ChipGroup group = picker.findViewById(R.id.csa_chipGroup);
        List<String> out = new ArrayList<>();
        // Chips come back in ChipGroup child order, the order they were added.
        for (int i = 0; i < group.getChildCount(); i++) out.add(((Chip) group.getChildAt(i)).getText().toString());
        return out;
    }

    /** The restart that a confirmed choice makes, up to the home screen with its ads. */
    static MainActivity restarted(SelectCityActivity picker) {
        SplashActivity splash = follow(picker, SplashActivity.class);
        // Splash starts home only after its own work, so this waits until an activity is queued
        // before following it.
        waitFor("the restarted home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        // A non-null adapter means the home ads have loaded.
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
        // The disabled overlay covers confirm while nothing is chosen, and it hides once a
        // district is ticked.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.csa_disable_confirm_btn).getVisibility());
        tap(picker, R.id.rvProvinces, 1); // تهران
        tap(picker, R.id.rvCities, 2); // شهریار
        tap(picker, R.id.rvCities, 3); // ورامین
        assertEquals(List.of("شهریار", "ورامین"), chips(picker));
        assertEquals(View.GONE, picker.findViewById(R.id.csa_disable_confirm_btn).getVisibility());

        picker.findViewById(R.id.csa_confirm_btn).performClick();
        MainActivity main = restarted(picker);
        // Only the three ads from the two chosen districts remain. The city label gives the count
        // of districts, not their names.
        assertEquals(List.of("پژو ۲۰۶ مدل ۱۳۹۸", "پراید ۱۳۱ مدل ۱۳۹۵", "موتورسیکلت برقی"), titles(main.adapter.data));
        assertTrue(texts(main.getWindow().getDecorView()).contains("شهر : 2"));

        // Next time the chips come back; "all" lifts the limit.
        picker = openPicker(main);
        assertEquals(List.of("شهریار", "ورامین"), chips(picker));
        // Province row 0 is the "all" entry. It restarts at once, with no confirm, and brings back
        // all 10 ads.
        row(picker, R.id.rvProvinces, 0).performClick();
        MainActivity all = restarted(picker);
        assertEquals(10, all.adapter.data.length());
        assertTrue(texts(all.getWindow().getDecorView()).contains("شهر : " + all.getString(R.string.all)));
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
        // Fails loudly when no chip has that text, so a wrong name cannot pass silently.
        throw new AssertionError("no chip " + name);
    }

    @Test
    public void theProvinceRowSelectsAllAndFollowsItsDistricts() {
        SelectCityActivity picker = openPicker(startApp());
        tap(picker, R.id.rvProvinces, 1); // تهران: itself, then تهران, شهریار, ورامین
        // Ticking row 0 ticks every district, adds one chip each, and records province 1 in
        // selectedProvinces. Unticking it clears all three.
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
        // Unticking one district unticks the province row and removes the province from
        // selectedProvinces. Re-ticking the last missing one ticks row 0 again.
        tap(picker, R.id.rvCities, 2);
        assertFalse(checked(picker, 0));
        assertFalse(picker.selectedProvinces.containsKey(1));
        assertEquals(List.of("تهران", "ورامین"), chips(picker));
        tap(picker, R.id.rvCities, 2);
        assertTrue(checked(picker, 0));

        // Back to the provinces and in again: the row is still checked. Back from the provinces leaves.
        picker.findViewById(R.id.csa_iv_back).performClick();
        // The province's checked state is rebuilt from the stored choice each time the district
        // list opens.
        tap(picker, R.id.rvProvinces, 1);
        assertTrue(checked(picker, 0));

        // A district unticked in the search list no longer leaves its province chosen.
        tap(picker, R.id.rvCities, 0);
        // Off and on again leaves all districts chosen, so the search step starts with the
        // province chosen.
        tap(picker, R.id.rvCities, 0);
        assertTrue(picker.selectedProvinces.containsKey(1));
        picker.findViewById(R.id.csa_search_icon).performClick();
        // Idles so the search view is set up before text goes in.
        shadowOf(Looper.getMainLooper()).idle();
        picker.csa_et_search.setText("شهریار");
        // Unticking a district in the search results must also drop its province, just as in the
        // district list.
        tap(picker, R.id.rv_search_cities, 0);
        assertEquals(List.of("تهران", "ورامین"), chips(picker));
        assertFalse(picker.selectedProvinces.containsKey(1));
        picker.findViewById(R.id.csa_iv_back).performClick();
        // The first back closes the search, the second returns to the provinces, and only the
        // third finishes the activity.
        picker.findViewById(R.id.csa_iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.csa_iv_back).performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aSearchOpenedAgainLeavesTheClosedOnesListAlone() {
        SelectCityActivity picker = openPicker(startApp());
        picker.findViewById(R.id.csa_search_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the adapter of the first search so it can be checked after a second search is
        // opened.
        RecyclerView.Adapter<?> closed = picker.<RecyclerView>findViewById(R.id.rv_search_cities).getAdapter();
        picker.findViewById(R.id.csa_iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.csa_search_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.csa_et_search.setText("کاشان");
        assertEquals(1, picker.<RecyclerView>findViewById(R.id.rv_search_cities).getAdapter().getItemCount());
        // Filtering happens in the new search's adapter. The earlier adapter keeps its empty
        // result.
        assertEquals(0, closed.getItemCount());
    }

    @Test
    public void removingAChipUnchecksItsBox() {
        SelectCityActivity picker = openPicker(startApp());
        tap(picker, R.id.rvProvinces, 1);
        tap(picker, R.id.rvCities, 0);
        // Removing a chip unticks its box, and with one district missing, the province row too.
        // The other districts stay ticked.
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
        // A chip removed while the search list is shown unticks the result's box as well.
        removeChip(picker, "کاشان");
        assertFalse(((CheckBox) row(picker, R.id.rv_search_cities, 0).findViewById(R.id.checkbox)).isChecked());

        // The stored choice is what the chips show: no province, whose districts are not all chosen.
        picker.findViewById(R.id.csa_confirm_btn).performClick();
        // The session stores the same choice the chips show, with no province entry, since the
        // province's districts are not all chosen.
        assertEquals("11zZ13zZ", new com.sytelor.app.charsoogh.utils.Session(picker).getCityIds());
    }
}
