/*
 * Drives the categories tab and the category archive screen through the UI, against the stub
 * server whose replies the assertions pin down. Each test starts the app and reaches a category
 * list from the tab or from the home screen. It then checks what each level of the tree shows and
 * where back leads. Leaf taps and show-all cards open ActivityCatArchive, and its adapter turning
 * non-null marks a finished load. The third test builds that activity straight from an Intent with
 * catId and title extras to check paging, the empty view and the error view with retry, changing
 * the session's city and the stub server's running state in place.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

public class CategoriesTest extends AppTest {
    @Test
    public void drillDownAndBackThenALeafListsOnlyItsAds() {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        openTab(main);
        // Tapping a top-level parent swaps the list for its children plus a show-all card for that
        // parent, and the other top-level entries leave the screen.
        clickText(root, "وسایل نقلیه");
        waitFor("the parent's children", () -> texts(root).contains("خودرو"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("خودرو", "موتورسیکلت", "همه آگهی‌های وسایل نقلیه")));
        assertFalse(shown.toString(), shown.contains("املاک"));

        // Back at a child level climbs one level instead of closing the activity, as the
        // isFinishing check below confirms.
        main.onBackPressed();
        waitFor("the top level", () -> texts(root).contains("املاک"));
        shown = texts(root);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("املاک", "وسایل نقلیه", "استخدام", "نمایش همه آگهی‌ها")));
        assertFalse(shown.toString(), shown.contains("خودرو"));
        assertFalse(main.isFinishing());

        clickText(root, "املاک");
        waitFor("the parent's children", () -> texts(root).contains("اجاره آپارتمان"));
        clickText(root, "اجاره آپارتمان");
        ActivityCatArchive archive = follow(main, ActivityCatArchive.class);
        // The archive's adapter is set only once its ads have loaded, so a non-null adapter is the
        // signal to read the list.
        waitFor("the category's ads", () -> archive.adapter != null);
        // The leaf's list holds exactly these three titles in this order, with nothing from
        // sibling categories.
        assertEquals(Arrays.asList("اجاره آپارتمان ۶۰ متری", "اجاره سوئیت مبله شیراز", "اجاره واحد اداری"), HomeTest.titles(archive));
        assertTrue(texts(archive.getWindow().getDecorView()).containsAll(Arrays.asList("اجاره آپارتمان", "اجاره واحد اداری")));
    }

    @Test
    public void showAllBackCardAndAParentOpenedFromHome() {
        MainActivity main = startApp();
        View root = main.getWindow().getDecorView();
        openTab(main);
        clickText(root, "وسایل نقلیه");
        waitFor("the parent's children", () -> texts(root).contains("خودرو"));
        clickText(root, "همه آگهی‌های وسایل نقلیه");
        ActivityCatArchive parent = follow(main, ActivityCatArchive.class);
        waitFor("the parent's ads", () -> parent.adapter != null);
        // The parent's show-all list gathers six ads, and each one's cat_id must be 5 or 6, so no
        // ad outside those categories gets in.
        assertEquals(6, parent.adapter.data.length());
        for (int i = 0; i < 6; i++) {
            assertTrue(Arrays.asList("5", "6").contains(parent.adapter.data.optJSONObject(i).optString("cat_id")));
        }

        // At the top level the back card turns invisible, and a system back there finishes the
        // activity rather than climbing.
        main.findViewById(R.id.card_back).performClick();
        waitFor("the top level", () -> texts(root).contains("املاک"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.card_back).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A fresh start checks the same climb for a parent tapped on the home screen without
        // opening the tab: back returns to the top level instead of finishing.
        main = startApp();
        View home = main.getWindow().getDecorView();
        clickText(home, "املاک");
        waitFor("the home category's children", () -> texts(home).contains("همه آگهی‌های املاک"));
        main.onBackPressed();
        waitFor("the top level", () -> texts(home).contains("استخدام"));
        assertTrue(texts(home).containsAll(Arrays.asList("املاک", "وسایل نقلیه", "نمایش همه آگهی‌ها")));
        assertFalse(main.isFinishing());
    }

    @Test
    public void allAdsPageOnAndEmptyOrFailedListsShowTheirViews() {
        // A catId of -1 opens the list of all ads, and its first page holds 10.
        ActivityCatArchive all = Robolectric.buildActivity(ActivityCatArchive.class,
                new Intent().putExtra("catId", "-1").putExtra("title", "همه")).setup().get();
        waitFor("the first page", () -> all.adapter != null);
        assertEquals(10, all.adapter.getItemCount());
        RecyclerView list = all.findViewById(R.id.recycler_main);
        // Scrolling to position 9, the last row of the first page, asks for the next page. A total
        // of 14 means a second page of 4, and 14 distinct ids show that no ad repeats across the
        // two pages.
        list.scrollToPosition(9);
        waitFor("the second page", () -> all.adapter.data.length() == 14);
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < 14; i++) ids.add(all.adapter.data.optJSONObject(i).optString("id"));
        assertEquals(14, ids.size());

        // The session's city is set before the activity is built, and with it category 7 comes
        // back empty, which must show the no-item view.
        new Session(RuntimeEnvironment.getApplication()).setCityIds("31");
        ActivityCatArchive empty = Robolectric.buildActivity(ActivityCatArchive.class,
                new Intent().putExtra("catId", "7").putExtra("title", "استخدام")).setup().get();
        waitFor("the empty list", () -> empty.adapter != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ll_no_item).getVisibility());

        // With the stub server stopped the load fails and the error view shows. After the server
        // restarts on the same port, retry reloads the list and hides that view. The city of 31
        // set above still holds in the session for this list.
        StubServer.stop();
        ActivityCatArchive failed = Robolectric.buildActivity(ActivityCatArchive.class,
                new Intent().putExtra("catId", "3").putExtra("title", "اجاره آپارتمان")).setup().get();
        waitFor("the error view", () -> failed.findViewById(R.id.error_ll).getVisibility() == View.VISIBLE);
        StubServer.start(PORT);
        failed.findViewById(R.id.retry).performClick();
        waitFor("the list after retry", () -> failed.adapter != null);
        assertEquals(Arrays.asList("اجاره سوئیت مبله شیراز"), HomeTest.titles(failed));
        assertEquals(View.GONE, failed.findViewById(R.id.error_ll).getVisibility());
    }

    static void openTab(MainActivity main) {
        ((View) main.findViewById(R.id.cat_iv).getParent()).performClick();
        waitFor("the categories tab", () -> texts(main.getWindow().getDecorView()).contains("نمایش همه آگهی‌ها"));
    }
}
