/*
 * Shared base for Robolectric tests: a stub server is started before and stopped after every test,
 * and static helpers drive the app as a user would. Network replies arrive on the main looper, so
 * every helper that waits goes through waitFor, which idles that looper until a condition holds.
 * Other helpers find and click views by their shown text, lay out a RecyclerView so its rows
 * exist, and talk to the stub server directly to act as another user's app.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.activity.SplashActivity;
import com.sytelor.app.charsoogh.fragment.ChatListFragment;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the app's tests: a fresh stub server on the port the app's setting names, and ways to follow the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final int PORT = 8765;

    @Before
    public void startServer() {
        StubServer.start(PORT);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds in all. The condition is checked after each idle and before the deadline,
        // so one that turns true at the last moment still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The short sleep lets background network threads post their replies before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that `from` asked for, checking that it is of the given class. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Building from the captured intent keeps its extras, and setup() brings the activity
        // through to resumed.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The app from its launcher up to the home screen with its first ads. */
    public static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek does not consume the intent, which leaves it for follow.
        waitFor("the splash to open the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        // The home screen counts as ready once a known seed ad's title is on screen.
        waitFor("the home screen's ads", () -> texts(main.getWindow().getDecorView()).contains("آپارتمان ۸۰ متری نوساز"));
        return main;
    }

    /** Clicks what the user taps to reach the shown text: its nearest ancestor with a click listener. */
    public static void clickText(View root, String text) {
        // The shown view carrying the text is found first; its parents are then climbed until one
        // has a click listener.
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, whether it is INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Searches depth-first in child order for an exact full-text match, and the first match
        // wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Signs a new user up as RegisterFragment does: registerWithEmail to the server, then its Session calls. */
    public static String signUp(String phone) {
        // Returns the id as a String because that is the form Session.setLogin stores.
        int id = register(phone);
        logIn(RuntimeEnvironment.getApplication(), phone, id);
        return String.valueOf(id);
    }

    /** The row at the position of the activity's list with that id, laid out tall enough to hold every row. */
    public static View row(Activity activity, int listId, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(listId);
        // An exact 1000 by 4000 layout makes the list bind every row that fits; a position beyond
        // that has no holder, so findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps that row as a user would. */
    public static void tap(Activity activity, int listId, int position) {
        row(activity, listId, position).performClick();
        // Idling after the click runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown text under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Uses the same visibility rule as find, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A call to the stub server as another user's app makes it: form fields, or multipart as createNewMessage goes. */
    public static JSONObject call(boolean multipart, String... namesAndValues) {
        try {
            // The app_version query matches the one General.getSiteUrl adds, and setDoOutput(true)
            // turns the request into a POST.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/api?app_version=v9").openConnection();
            c.setDoOutput(true);
            StringBuilder body = new StringBuilder();
            // Arguments come in name, value pairs, and an odd count fails at the last name.
            // Multipart uses the fixed boundary b0 and text fields only; otherwise values, not
            // names, are URL-encoded and joined with &.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (multipart) body.append("--b0\r\nContent-Disposition: form-data; name=\"").append(namesAndValues[i])
                        .append("\"\r\n\r\n").append(namesAndValues[i + 1]).append("\r\n");
                else body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            if (multipart) body.append("--b0--\r\n");
            c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=b0" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws on an error status, so any failed call ends as a
            // RuntimeException, as does a reply that is not JSON.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(reply);
            }
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs a user up on the stub server and returns its id. */
    public static int register(String phone) {
        // Every test user gets the same password and an email built from the phone; optInt gives 0
        // if the reply has no userId.
        return call(false, "action", "registerWithEmail", "phone", phone, "email", phone + "@mail.test", "password", "123456").optInt("userId");
    }

    /** Logs the user in by the Session calls the sign-up screen makes after a successful sign-up. */
    public static void logIn(Context context, String phone, int id) {
        Session session = Session.getInstance(context);
        session.setUserNumber(phone);
        // Storing the user id is what makes Session.isLoggedIn true; an id of 0 would leave the
        // user logged out.
        session.setLogin(String.valueOf(id));
        session.setUserEmail(phone + "@mail.test");
    }

    /** A message from this user in the chat (0: a first message about the ad); returns the stored message. */
    public static JSONObject send(int userId, int chatId, int postId, String text) throws Exception {
        // No message is quoted, since message_replied_id is always 0.
        return call(true, "action", "createNewMessage", "chat_id", String.valueOf(chatId), "post_id", String.valueOf(postId),
                "user_id", String.valueOf(userId), "message_content", text, "message_replied_id", "0");
    }

    /** Taps the chats tab of a logged-in home screen and waits for its list. */
    public static ChatListFragment openChats(MainActivity main) {
        ((View) main.findViewById(R.id.ic_icon4).getParent()).performClick();
        // Runs the tab's fragment transaction now so the CHAT fragment can be found by tag; the
        // wait then lasts until its adapter is set.
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("the chat list", () -> {
            ChatListFragment f = (ChatListFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
            return f != null && f.adapter != null;
        });
        return (ChatListFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
    }
}
