/*
 * Walks the new-ad flow. The new-ad tab opens ActivitySelectCategory, where taps step down the
 * category tree until a leaf is chosen; that finishes the picker and starts ActivityNewAdvertise.
 * The form is then filled and submitted, and the ad is looked up in its category's archive. A
 * login is stored in Session before startApp, because without it the form sends the user to
 * LoginActivity instead.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.ActivityNewAdvertise;
import com.sytelor.app.charsoogh.activity.ActivitySelectCategory;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewAdTest extends AppTest {

    /**
     * Reads the title_cat text of a row in the picker's recycler_category list.
     */
    static String rowTitle(ActivitySelectCategory pick, int position) {
        return ((TextView) row(pick, R.id.recycler_category, position).findViewById(R.id.title_cat)).getText().toString();
    }

    /** The new-ad tab, then املاک and its leaf اجاره آپارتمان. */
    static ActivitySelectCategory pickLeaf(MainActivity main) {
        ((View) main.findViewById(R.id.ic_icon2).getParent()).performClick();
        // Row 0 opens the first top-level category and row 1 of its children is the leaf; both
        // positions depend on the stub server's category order.
        ActivitySelectCategory pick = follow(main, ActivitySelectCategory.class);
        tap(pick, R.id.recycler_category, 0);
        tap(pick, R.id.recycler_category, 1);
        return pick;
    }

    static void fill(ActivityNewAdvertise form, String title, String description, String price) {
        ((EditText) form.findViewById(R.id.ad_title)).setText(title);
        ((EditText) form.findViewById(R.id.ad_description)).setText(description);
        ((EditText) form.findViewById(R.id.ad_price)).setText(price);
        // After the submit click the main looper is idled, so toasts and posted work from the
        // validation run before the caller asserts.
        form.findViewById(R.id.card_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAdSentInALeafListsInThatCategory() throws Exception {
        // User "2" is logged in before the app starts, so the form stays open instead of sending
        // the user to LoginActivity.
        new Session(RuntimeEnvironment.getApplication()).setLogin("2");
        MainActivity main = startApp();
        ((View) main.findViewById(R.id.ic_icon2).getParent()).performClick();
        ActivitySelectCategory pick = follow(main, ActivitySelectCategory.class);
        View back = pick.findViewById(R.id.card_back);
        // card_back is hidden at the top level and shows once a parent category is opened;
        // clicking it restores the top list, where row 2 is again a top-level category.
        assertEquals(View.GONE, back.getVisibility());
        tap(pick, R.id.recycler_category, 1); // وسایل نقلیه
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("موتورسیکلت", rowTitle(pick, 1));
        back.performClick();
        assertEquals(View.GONE, back.getVisibility());
        assertEquals("استخدام", rowTitle(pick, 2));
        tap(pick, R.id.recycler_category, 0); // املاک
        tap(pick, R.id.recycler_category, 1); // اجاره آپارتمان
        // Tapping a leaf finishes the picker, and the form follows from it.
        assertTrue(pick.isFinishing());

        ActivityNewAdvertise form = follow(pick, ActivityNewAdvertise.class);
        assertEquals("اجاره آپارتمان", ((TextView) form.findViewById(R.id.category_name_tv)).getText().toString());
        ((Spinner) form.findViewById(R.id.city_spinner)).setSelection(6); // شیراز
        // The city spinner was set to index 6 just before this, and the sent ad must carry that
        // city.
        fill(form, "اجاره سوئیت دانشجویی", "نزدیک دانشگاه، مبله", "7000000");
        // The form finishes only once the ad has been sent, so its finishing marks success.
        waitFor("the ad to be sent", form::isFinishing);
        assertEquals(form.getString(R.string.your_adv_successfully_submitted), ShadowToast.getTextOfLatestToast());

        ((View) main.findViewById(R.id.cat_iv).getParent()).performClick();
        // The same two taps on the categories tab reach the same leaf's archive.
        tap(main, R.id.recycler_category, 0);
        tap(main, R.id.recycler_category, 1);
        ActivityCatArchive archive = follow(main, ActivityCatArchive.class);
        waitFor("the category's ads", () -> archive.adapter != null);
        // The new ad comes first in the leaf's list, and the list now holds four ads.
        JSONObject first = archive.adapter.data.getJSONObject(0);
        assertEquals("اجاره سوئیت دانشجویی", first.getString("title"));
        assertEquals("شیراز", first.getJSONArray("city_categories").getJSONObject(0).getString("name"));
        assertEquals(4, archive.adapter.data.length());
    }

    @Test
    public void theFormChecksTitleThenDescriptionAndStartsAtTheChosenCity() {
        new Session(RuntimeEnvironment.getApplication()).setLogin("2");
        MainActivity main = startApp();
        // The city ids are saved after start, before the form opens, and the form's spinner starts
        // on the city they pick.
        new Session(main).setCityIds("22zZ23zZ2");
        ActivitySelectCategory pick = pickLeaf(main);
        ActivityNewAdvertise form = follow(pick, ActivityNewAdvertise.class);
        assertEquals("کاشان", ((Spinner) form.findViewById(R.id.city_spinner)).getSelectedItem());

        // A title of only spaces counts as empty and the description is checked only after it; the
        // empty price is never reached, and the form stays open.
        fill(form, "  ", "توضیح", "");
        assertEquals(form.getString(R.string.enter_the_title), ShadowToast.getTextOfLatestToast());
        fill(form, "عنوان", " ", "");
        assertEquals(form.getString(R.string.adv_description_validate), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aUserWhoIsNotLoggedInSignsUpFirst() {
        // With no login the form finishes at once and starts LoginActivity.
        ActivitySelectCategory pick = pickLeaf(startApp());
        ActivityNewAdvertise form = follow(pick, ActivityNewAdvertise.class);
        assertTrue(form.isFinishing());
        follow(form, LoginActivity.class);
    }
}
