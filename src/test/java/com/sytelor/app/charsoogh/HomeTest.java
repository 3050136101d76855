/*
 * Drives the home screen against the stub server through Robolectric. Each test starts the app,
 * reads the texts under a window's decor view and taps by text or view id, then follows the
 * started intent to the next screen. The tests cover category navigation, the top navigation
 * links, how a seen story changes colour and order, and how settings stored in Session change the
 * home rows. The helpers titles and ring read state straight from an adapter or a row view, and
 * SearchTest reuses titles.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.FullScreenImageActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SelectCityActivity;
import com.sytelor.app.charsoogh.fragment.CategoryFragment;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class HomeTest extends AppTest {
    static final List<String> CAT_2_ADS = Arrays.asList("آپارتمان ۸۰ متری نوساز", "آپارتمان ۱۲۰ متری کاشان", "آپارتمان ۷۰ متری مرودشت");

    @Test
    public void homeShowsTheServersDataAndACategoryTapOpensItsScreen() {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        List<String> shown = texts(root);
        // The whole shown list is the failure message, so a miss prints everything that was on
        // screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("املاک", "وسایل نقلیه", "استخدام",
                "تخفیف ویژه", "آگهی‌های تازه", "فروش آپارتمان", "خودرو", "شهر : همه", "پژو ۲۰۶ مدل ۱۳۹۸")));

        clickText(root, "املاک");
        // Tapping a category on home switches to the categories tab, whose subcategory rows only
        // appear once loaded, hence the wait before asserting on the fragment.
        waitFor("the categories tab", () -> texts(root).contains("اجاره آپارتمان"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CAT") instanceof CategoryFragment);
        // home_ll stays hidden while the CAT fragment is in front.
        assertEquals(View.GONE, main.findViewById(R.id.home_ll).getVisibility());

        ((View) main.findViewById(R.id.ic_icon).getParent()).performClick();
        // Clicking the parent of ic_icon (the home tab) shows home_ll again, so the home
        // categories can be tapped once more.
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_ll).getVisibility());
        clickText(root, "استخدام");
        ActivityCatArchive archive = follow(main, ActivityCatArchive.class);
        waitFor("the category's ads", () -> texts(archive.getWindow().getDecorView()).contains("استخدام حسابدار"));
        // The order is checked as well as the content, so the archive must keep the server's
        // order.
        assertEquals(Arrays.asList("استخدام فروشنده خانم", "استخدام حسابدار"), titles(archive));
    }

    @Test
    public void topNavLinksOpenTheirScreens() {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();

        clickText(root, "فروش آپارتمان");
        // getNextStartedActivity removes the intent it returns, so each later call sees only a
        // start that came after it.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("chr_cat://2", link.getDataString());
        // The link goes through the package manager, so it passes only if the manifest maps the
        // chr_cat data to ActivityCatArchive.
        assertEquals(ActivityCatArchive.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Robolectric records the started intent without launching it, so the archive is built
        // here from that same intent.
        ActivityCatArchive archive = Robolectric.buildActivity(ActivityCatArchive.class, link).setup().get();
        waitFor("the linked category's ads", () -> archive.adapter != null);
        assertEquals(CAT_2_ADS, titles(archive));

        // Both the city label and its city_ll container start SelectCityActivity, and each check
        // uses up one started intent.
        clickText(root, "شهر : همه");
        assertEquals(SelectCityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.city_ll).performClick();
        assertEquals(SelectCityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSeenStoryTurnsGreyAndGoesAfterTheUnseenOnes() throws Exception {
        startApp();
        // A second MainActivity is built through a controller so that pause and resume can be
        // driven later; the one from startApp goes unused.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        View root = main.getWindow().getDecorView();
        waitFor("the stories", () -> texts(root).contains("تخفیف ویژه"));
        clickText(root, "تخفیف ویژه");
        Intent story = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), story.getComponent().getClassName());
        assertTrue(story.getStringExtra("p2").endsWith("/files/story1.png"));
        // The seen story ids are kept as keys of a JSON string in Session, and story 1 is added as
        // soon as it is opened.
        assertTrue(new JSONObject(new Session(main).getStorySeen()).has("1"));

        // Pausing and resuming makes the list read the seen state again: row 0 goes light grey,
        // row 1 keeps the unseen blue.
        home.pause().resume();
        RecyclerView stories = main.findViewById(R.id.story_recycler);
        waitFor("the seen ring", () -> ring(stories, 0) == Color.LTGRAY);
        assertEquals(Color.parseColor("#2196F3"), ring(stories, 1));

        // A fresh activity orders the seen story after the unseen ones, so another story's title
        // now comes before it and the grey ring moves to row 1.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the stories", () -> texts(again.getWindow().getDecorView()).contains("تخفیف ویژه"));
        List<String> shown = texts(again.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.indexOf("آگهی‌های تازه") < shown.indexOf("تخفیف ویژه"));
        assertEquals(Color.LTGRAY, ring(again.findViewById(R.id.story_recycler), 1));
    }

    /**
     * getChildAt indexes the laid-out children, which match adapter positions only while the list
     * sits at its start; the cast fails if the ring background is not a ColorDrawable.
     */
    static int ring(RecyclerView stories, int position) {
        return ((ColorDrawable) stories.getChildAt(position).findViewById(R.id.storyRing).getBackground()).getColor();
    }

    @Test
    public void rowsFollowTheIndexSettings() throws Exception {
        startApp();
        Session session = new Session(RuntimeEnvironment.getApplication());
        // The saved settings are replaced by an object with just these two keys before the
        // activity reads them.
        session.setSettings(new JSONObject().put("date_type", "human_diff").put("show_category_home", "off"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home list", () -> main.adapter != null);
        List<String> shown = texts(main.getWindow().getDecorView());
        assertFalse(shown.toString(), shown.contains("املاک"));
        // Post 1's human_diff text must show and its raw date must not.
        assertTrue(shown.toString(), shown.contains(StubServer.post(1).get("human_diff").getAsString()));
        assertFalse(shown.toString(), shown.contains(StubServer.post(1).get("date").getAsString()));
    }

    /** The ad titles the list holds, in order. */
    static List<String> titles(ActivityCatArchive list) {
        // optJSONObject gives null for a non-object entry, which fails on the next call; a missing
        // title gives an empty string.
        String[] out = new String[list.adapter.data.length()];
        for (int i = 0; i < out.length; i++) out[i] = list.adapter.data.optJSONObject(i).optString("title");
        return Arrays.asList(out);
    }
}
