/*
 * Checks the toolbar search box. The search icon shows card_search, and a term starts
 * SearchActivity, which lists the matching ads or shows its empty view. Every toolbar_style
 * setting must search the same way, and back must close an open box before it closes the screen.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.BaseActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SearchActivity;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class SearchTest extends AppTest {
    @Test
    public void theToolbarSearchListsTheMatchingAdsOrTheEmptyView() {
        MainActivity main = startApp();
        main.findViewById(R.id.search_iv).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_search).getVisibility());
        ((EditText) main.findViewById(R.id.search_edt)).setText("آپارتمان");
        // The goForSearch button starts the search here; the keyboard's search action does the
        // same further down.
        main.findViewById(R.id.goForSearch).performClick();
        SearchActivity search = follow(main, SearchActivity.class);
        waitFor("the search results", () -> search.adapter != null);
        assertEquals(Arrays.asList("آپارتمان ۸۰ متری نوساز", "اجاره آپارتمان ۶۰ متری", "آپارتمان ۱۲۰ متری کاشان",
                "آپارتمان ۷۰ متری مرودشت"), HomeTest.titles(search));
        assertTrue(texts(search.getWindow().getDecorView()).containsAll(Arrays.asList("نتیجه جستجوی آپارتمان", "اجاره آپارتمان ۶۰ متری")));

        ((EditText) main.findViewById(R.id.search_edt)).setText("هلیکوپتر");
        ((EditText) main.findViewById(R.id.search_edt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity none = follow(main, SearchActivity.class);
        waitFor("the empty search", () -> none.adapter != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_no_item).getVisibility());
        assertTrue(texts(none.getWindow().getDecorView()).contains("نتیجه‌ای پیدا نشد"));
    }

    @Test
    public void everyToolbarStyleSearchesAndBackClosesTheBoxFirst() throws Exception {
        startApp();
        for (String style : new String[]{"final", "material", "sharp"}) {
            // The settings are replaced before each screen is built, so every pass builds its
            // toolbar with that style.
            new Session(RuntimeEnvironment.getApplication()).setSettings(new JSONObject().put("toolbar_style", style));
            Intent intent = new Intent().putExtra("catId", "4").putExtra("title", "وسایل نقلیه");
            BaseActivity screen = Robolectric.buildActivity(ActivityCatArchive.class, intent).setup().get();
            assertTrue(style, texts(screen.getWindow().getDecorView()).contains("وسایل نقلیه"));
            screen.findViewById(R.id.search_iv).performClick();
            ((EditText) screen.findViewById(R.id.search_edt)).setText("موتور");
            screen.findViewById(R.id.goForSearch).performClick();
            // The term reaches the started search screen in its "term" extra.
            assertEquals(style, "موتور", shadowOf(screen).getNextStartedActivity().getStringExtra("term"));

            // The first back only hides the open search box; the second one finishes the screen.
            screen.onBackPressed();
            assertEquals(style, View.GONE, screen.findViewById(R.id.card_search).getVisibility());
            assertFalse(style, screen.isFinishing());
            screen.onBackPressed();
            assertTrue(style, screen.isFinishing());
        }
    }
}
