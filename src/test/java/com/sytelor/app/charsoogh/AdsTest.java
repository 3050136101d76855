/*
 * End-to-end tests of the ad screens against the stub server. Each test drives the app from the
 * launcher or opens an activity directly, waits on the main looper for network replies, and checks
 * what a user would see. City choice and login are set through Session before or during a test,
 * since the screens read them when they load. Static helpers open the premium tab, an ad, a
 * category list or a list row and wait until each one has loaded.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sytelor.app.charsoogh.activity.ActivityCatArchive;
import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.fragment.PremiumFragment;
import com.sytelor.app.charsoogh.utils.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

public class AdsTest extends AppTest {
    @Test
    public void premiumTabListsTheChosenCitiesFeaturedAdsAndARowOpensTheAd() {
        // The city ids are written before the app starts so that the premium request uses them.
        session().setCityIds("11zZ22");
        MainActivity main = startApp();
        PremiumFragment premium = openPremium(main);
        assertEquals(Arrays.asList("آپارتمان ۸۰ متری نوساز", "آپارتمان ۱۲۰ متری کاشان"),
                Arrays.asList(premium.dataLast.optJSONObject(0).optString("title"), premium.dataLast.optJSONObject(1).optString("title")));
        assertEquals(2, premium.adapter.getItemCount());
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root).containsAll(Arrays.asList("آپارتمان ۱۲۰ متری کاشان", "کاشان", "ویژه")));

        clickText(root, "آپارتمان ۸۰ متری نوساز");
        ActivitySingleAdvertise ad = follow(main, ActivitySingleAdvertise.class);
        waitFor("the ad", () -> texts(ad.getWindow().getDecorView()).contains("آپارتمان ۸۰ متری نوساز"));
        // The expected date comes from the stub server's post 1 rather than a fixed string.
        assertTrue(texts(ad.getWindow().getDecorView()).containsAll(Arrays.asList(price(4500000000L), "فروش آپارتمان",
                StubServer.post(1).get("date").getAsString(), "تهران", "آپارتمان دو خوابه با پارکینگ و انباری، طبقه سوم.")));
        assertEquals(2, ((ViewGroup) ad.findViewById(R.id.contained_ll)).getChildCount());
    }

    @Test
    public void chatButtonSendsGuestsToSignUpOthersToAChatAndRefusesTheOwner() {
        ActivitySingleAdvertise ad = openAd("1");
        ad.findViewById(R.id.chat_card).performClick();
        // With no user stored, Session reports user id 0, so the tap goes to login and names this
        // screen as the one it came from.
        Intent login = shadowOf(ad).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ActivitySingleAdvertise", login.getStringExtra("fromActivity"));

        // Logged in as user 2, the tap opens a chat whose p0 and p1 extras are checked as 0 and 1.
        session().setLogin("2");
        ad.findViewById(R.id.chat_card).performClick();
        Intent chat = shadowOf(ad).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(0, chat.getIntExtra("p0", -1));
        assertEquals(1, chat.getIntExtra("p1", -1));

        // As user 1, the owner of the ad per the test's name, no activity starts and only a toast
        // shows.
        session().setLogin("1");
        ad.findViewById(R.id.chat_card).performClick();
        assertNull(shadowOf(ad).getNextStartedActivity());
        assertEquals(ad.getString(R.string.you_are_not_allowed_to_chat_with_yourself), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricesShowGroupedWithCurrencyOrTheZeroLabelAndNoPriceCategoriesHideIt() {
        startApp();
        // Category 5 holds a featured row with a price and a row with no price; the second shows
        // the zero label and no premium label.
        ActivityCatArchive cars = openList("5");
        List<String> featured = texts(row(cars, "پژو ۲۰۶ مدل ۱۳۹۸"));
        assertTrue(featured.toString(), featured.containsAll(Arrays.asList(price(850000000L), "ویژه")));
        List<String> free = texts(row(cars, "پراید ۱۳۱ مدل ۱۳۹۵"));
        assertTrue(free.toString(), free.contains("توافقی"));
        assertFalse(free.toString(), free.contains("ویژه"));

        ActivityCatArchive jobs = openList("7");
        // In a list, a hidden price card is INVISIBLE and keeps its space, while the single-ad
        // screen of ad 5 removes it with GONE.
        assertEquals(View.INVISIBLE, row(jobs, "استخدام حسابدار").findViewById(R.id.price_card).getVisibility());
        assertEquals(View.GONE, openAd("5").findViewById(R.id.price_card).getVisibility());
        ActivitySingleAdvertise car = openAd("7");
        assertEquals(View.VISIBLE, car.findViewById(R.id.price_card).getVisibility());
        assertTrue(texts(car.findViewById(R.id.price_card)).contains("توافقی"));
    }

    @Test
    public void premiumShowsTheNoItemViewOrRetryOnAFailedFirstPage() {
        MainActivity main = startApp();
        // The city ids change after startup; the premium tab reads them when it loads, and with
        // this city it finds nothing.
        session().setCityIds("31");
        PremiumFragment premium = openPremium(main);
        assertEquals(View.VISIBLE, premium.getView().findViewById(R.id.ll_no_item).getVisibility());
        assertEquals(View.GONE, premium.getView().findViewById(R.id.recycler_main).getVisibility());

        session().setCityIds("-1");
        // Stopping the server before the second tap makes the new fragment's first page fail.
        StubServer.stop();
        ((View) main.findViewById(R.id.ic_icon3).getParent()).performClick();
        waitFor("the retry view", () -> {
            PremiumFragment f = (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM");
            // f != premium makes the wait skip the old fragment and see only the one the second
            // tap creates.
            return f != premium && f != null && f.getView() != null && f.getView().findViewById(R.id.error_ll).getVisibility() == View.VISIBLE;
        });
        // Restarted before the retry so that it succeeds; with city ids -1 it loads 5 ads.
        StubServer.start(PORT);
        PremiumFragment again = (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM");
        again.getView().findViewById(R.id.retry).performClick();
        waitFor("the premium ads after retry", () -> again.adapter != null);
        assertEquals(5, again.adapter.getItemCount());
    }

    /** Every seed ad featured: a first page of 10 and a second of 4, which fails once while the server is down. */
    @Test
    public void premiumAsksAFailedLaterPageAgainOnTheNextScroll() throws Exception {
        // Reads the seed file, marks every ad featured and writes the copy to a temp file that a
        // system property points the stub server at.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement ad : seed.getAsJsonArray("ads")) ad.getAsJsonObject().addProperty("featured", true);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.seed", file.toString());
        try {
            // Started again after the property is set; with every ad featured, the first page
            // holds 10.
            StubServer.start(PORT);
            PremiumFragment premium = openPremium(startApp());
            assertEquals(10, premium.adapter.getItemCount());
            RecyclerView list = premium.getView().findViewById(R.id.recycler_main);
            // Scrolling to the last row while the server is down makes the second-page request
            // fail. Waiting until the loading flag clears ensures that failure is handled before
            // the server comes back.
            StubServer.stop();
            list.scrollToPosition(9);
            waitFor("the failed page", () -> !loading(premium));
            StubServer.start(PORT);
            // Going back to the top and idling, then scrolling past row 10, makes a fresh scroll
            // that asks for the failed page again; 10 plus 4 gives 14.
            list.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            list.scrollToPosition(10);
            waitFor("the second page", () -> premium.adapter.getItemCount() == 14);
        } finally {
            // The property and the temp file are removed even when an assertion fails, so later
            // tests do not see them.
            System.clearProperty("stubserver.seed");
            Files.delete(file);
        }
    }

    /** Whether the list waits for a page (the fragment's own flag). */
    static boolean loading(PremiumFragment premium) {
        try {
            // Reads a private field by reflection, so renaming isLoadingInProgress turns every
            // call into a RuntimeException.
            Field loading = PremiumFragment.class.getDeclaredField("isLoadingInProgress");
            loading.setAccessible(true);
            return loading.getBoolean(premium);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Session session() {
        // A new Session on the test application shares the app's preference file, so what is
        // written here is what the app reads.
        return new Session(RuntimeEnvironment.getApplication());
    }

    static String price(long value) {
        // Persian locale grouping gives the digits and separators the app shows, followed by
        // Session's default currency label.
        return String.format(new Locale("fa"), "%,d", value) + " تومان";
    }

    static PremiumFragment openPremium(MainActivity main) {
        ((View) main.findViewById(R.id.ic_icon3).getParent()).performClick();
        // The tab is the icon's parent because that view holds the click listener. The wait ends
        // once the fragment tagged PREMIUM has its first page in dataLast.
        waitFor("the premium ads", () -> {
            PremiumFragment f = (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM");
            return f != null && f.dataLast != null;
        });
        return (PremiumFragment) main.getSupportFragmentManager().findFragmentByTag("PREMIUM");
    }

    static ActivitySingleAdvertise openAd(String postId) {
        // Built straight from an intent carrying postId, bypassing the home screen; the ad counts
        // as loaded once its description has text.
        ActivitySingleAdvertise ad = Robolectric.buildActivity(ActivitySingleAdvertise.class,
                new Intent().putExtra("postId", postId)).setup().get();
        waitFor("the ad", () -> ad.findViewById(R.id.ad_description) != null
                && ((android.widget.TextView) ad.findViewById(R.id.ad_description)).length() > 0);
        return ad;
    }

    static ActivityCatArchive openList(String catId) {
        // An empty title extra goes along with catId; the list counts as loaded once its adapter
        // exists.
        ActivityCatArchive list = Robolectric.buildActivity(ActivityCatArchive.class,
                new Intent().putExtra("catId", catId).putExtra("title", "")).setup().get();
        waitFor("the list", () -> list.adapter != null);
        return list;
    }

    /** The shown row of the ad with the title. */
    static View row(ActivityCatArchive list, String title) {
        RecyclerView rv = list.findViewById(R.id.recycler_main);
        // A one-slot array is used because the lambda cannot assign a local. Only rows currently
        // laid out are searched, and the last match wins.
        View[] found = new View[1];
        waitFor("the row of " + title, () -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (texts(rv.getChildAt(i)).contains(title)) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
