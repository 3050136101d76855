/*
 * Covers sign-up through LoginActivity, reached from the chats tab or from an ad's chat button.
 * The phone, email and password are checked in that order, each failure shows its own toast, and
 * the server's refusal is shown as it comes. On success the user is logged in as id 3, the first
 * id the stub server gives out. With sms_panel set to without_email the email field is hidden and
 * the address is built from the phone.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivityPage;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.fragment.ChatListFragment;
import com.sytelor.app.charsoogh.utils.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SignUpTest extends AppTest {

    static View chatsTab(MainActivity main) {
        // The chats tab is the parent of the ic_icon4 icon.
        return (View) main.findViewById(R.id.ic_icon4).getParent();
    }

    static LoginActivity openSignUp(MainActivity main) {
        chatsTab(main).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        // The looper is idled so the login screen's setup work runs before fields are set.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    static void send(LoginActivity login, String phone, String email, String password) {
        ((EditText) login.findViewById(R.id.phone_et)).setText(phone);
        ((EditText) login.findViewById(R.id.email_et)).setText(email);
        ((EditText) login.findViewById(R.id.pass_et)).setText(password);
        login.findViewById(R.id.sendRegisterToServer).performClick();
        // The looper is idled after the click so the checks, toasts and request have run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsUpFromTheChatsTabAndThenSeesTheChatList() {
        LoginActivity login = openSignUp(startApp());

        login.findViewById(R.id.rules_tv).performClick();
        ActivityPage page = follow(login, ActivityPage.class);
        assertEquals("قوانین و مقررات", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        // The rules page sets its text only after loading, so the title is checked at once and the
        // text is waited for.
        waitFor("the rules text", () -> ((TextView) page.findViewById(R.id.desc_tv)).getText().toString().startsWith("ثبت آگهی رایگان است."));

        send(login, "09350000003", "sara@example.com", "secret1");
        // peekNextStartedActivity leaves the intent in place, so follow can still pick up
        // MainActivity below.
        waitFor("the home screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(login.getString(R.string.registered_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertEquals("3", new Session(login).getUserId());
        assertEquals("09350000003", StubServer.user(3).get("phone").getAsString());

        MainActivity main = follow(login, MainActivity.class);
        chatsTab(main).performClick();
        // Once logged in, the chats tab starts no activity and shows the CHAT fragment instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ChatListFragment chats = (ChatListFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
        waitFor("the empty chat list", () -> chats.getView().findViewById(R.id.tv_not_chat).getVisibility() == View.VISIBLE);
    }

    @Test
    public void checksPhoneThenEmailThenPasswordAndShowsTheServersRefusal() {
        LoginActivity login = openSignUp(startApp());
        // Each row holds a phone, an email, a password and the toast expected; a phone without the
        // leading zero or one digit short fails first, an empty email fails even with a good
        // password, and five password characters are one too few.
        String[][] cases = {
                {"9123456789", "bad", "1", login.getString(R.string.wrong_number_notice)},
                {"091234567", "bad", "1", login.getString(R.string.wrong_number_notice)},
                {"0912345678", "bad", "1", login.getString(R.string.wrong_email)},
                {"0912345678", "", "123456", login.getString(R.string.wrong_email)},
                {"0912345678", "a@b.co", "12345", login.getString(R.string.password_should_be_at_least_6)},
        };
        for (String[] c : cases) {
            send(login, c[0], c[1], c[2]);
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of these cases reaches the server, so user 3 is never made.
        assertNull(StubServer.user(3));

        // A phone already taken: the server's message, and no one is logged in.
        send(login, "09120000001", "new@example.com", "123456");
        // The phone is already taken, so the server's own message is toasted and the screen
        // neither logs in nor moves on.
        waitFor("the refusal", () -> "این شماره تلفن قبلا ثبت شده است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new Session(login).isLoggedIn());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withoutEmailTheAddressIsMadeFromThePhone() throws Exception {
        MainActivity main = startApp();
        new Session(main).setSettings(new JSONObject().put("sms_panel", "without_email"));
        LoginActivity login = openSignUp(main);
        assertEquals(View.GONE, login.findViewById(R.id.email_et).getVisibility());

        send(login, "09350000003", "", "secret1");
        waitFor("the home screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The stored email is the phone, an at sign and the app's domain string.
        assertEquals("09350000003@" + login.getString(R.string.domain), StubServer.user(3).get("email").getAsString());
    }

    @Test
    public void signUpFromAnAdLogsInAndReturnsToTheAd() {
        MainActivity main = startApp();
        // Row 2 of the home list is the apartment ad checked below.
        tap(main, R.id.recycler_main, 2);
        ActivitySingleAdvertise ad = follow(main, ActivitySingleAdvertise.class);
        waitFor("the ad", () -> "آپارتمان ۸۰ متری نوساز".equals(((TextView) ad.findViewById(R.id.ad_title)).getText().toString()));
        ad.findViewById(R.id.chat_card).performClick();
        LoginActivity login = follow(ad, LoginActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        send(login, "09350000003", "sara@example.com", "secret1");
        waitFor("the way back to the ad", login::isFinishing);
        // Signing up from the ad finishes the login without starting MainActivity, so the user
        // lands back on the ad and its chat button now opens the chat.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("3", new Session(ad).getUserId());
        ad.findViewById(R.id.chat_card).performClick();
        follow(ad, ActivityChat.class);
    }
}
