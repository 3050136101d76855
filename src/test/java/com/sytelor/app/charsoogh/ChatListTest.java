/*
 * Tests the chat list fragment on the main screen against the stub server: listing and order,
 * deleting, blocking, the unread filter, paging, pull-to-refresh, error views and the way back
 * from a chat. Each test signs a user up or logs one in and builds chats through send calls made
 * straight to the server. It then opens the chats tab and acts on rows through the long-press
 * options sheet and its confirm dialog. Rows are found by their visible text, since positions
 * shift when the unread filter is on. Where the UI gives no handle, private fields of the fragment
 * and of SwipeRefreshLayout are read by reflection, and several tests stop and restart the stub
 * server on PORT to make loads fail.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.fragment.ChatListFragment;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.ChatOptionsBottomSheet;
import com.sytelor.app.charsoogh.utils.Session;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

public class ChatListTest extends AppTest {

    /** Sign up from the chats tab, see two chats, delete one, block the other's user, filter the unread ones. */
    @Test
    public void listsDeletesBlocksAndFiltersChats() throws Exception {
        MainActivity start = startApp();
        ((View) start.findViewById(R.id.ic_icon4).getParent()).performClick();
        LoginActivity login = follow(start, LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone_et)).setText("09121112233");
        ((EditText) login.findViewById(R.id.email_et)).setText("new@mail.test");
        ((EditText) login.findViewById(R.id.pass_et)).setText("secret1");
        login.findViewById(R.id.sendRegisterToServer).performClick();
        // Sign-up counts as done once the login activity has started its next activity, the
        // MainActivity followed below.
        waitFor("sign-up", () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = follow(login, MainActivity.class);
        int me = Integer.parseInt(new Session(main).getUserId());

        // A chat id of 0 starts a new chat about the given post, and the reply's chat_id is used
        // for answers from users 2 and 1. The first chat never gets an answer, and the third
        // chat's answer is sent last.
        send(me, 0, 4, "هنوز موجود است؟");
        int second = send(me, 0, 2, "قیمت نهایی؟").getInt("chat_id");
        send(2, second, 2, "بله، پانصد");
        int third = send(me, 0, 3, "کجا ببینم؟").getInt("chat_id");
        send(1, third, 3, "فردا عصر");

        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("three chats", () -> list.getChildCount() == 3);
        List<String> shown = texts(list);
        // Rows run by latest message: the third chat's answer came after the second's, so its text
        // sits above.
        assertTrue(shown.toString(), shown.indexOf("فردا عصر") < shown.indexOf("بله، پانصد"));
        assertTrue(shown.toString(), shown.contains("هنوز موجود است؟") && shown.contains("مریم احمدی"));

        // Deleting through the sheet must remove the row from the list and from the server too,
        // where getUserChats for this user then returns two chats.
        choose(main, row(list, "بله، پانصد"), R.id.delete_chat);
        waitFor("the deleted chat to go", () -> list.getChildCount() == 2 && !texts(list).contains("بله، پانصد"));
        assertEquals(2, call(false, "action", "getUserChats", "page", "0", "user_id", "" + me).getJSONArray("chats").length());

        // Blocking keeps the row in the list but puts the blocked label in it, and the name that
        // row showed must appear nowhere in the list.
        choose(main, row(list, "فردا عصر"), R.id.block_user);
        String blocked = main.getString(R.string.blocked_user);
        waitFor("the blocked label", () -> texts(row(list, "فردا عصر")).contains(blocked));
        assertFalse(texts(list).contains("علی رضایی"));

        // Of the two chats left, only the third has an answer the user hasn't seen, so the unread
        // filter keeps one row. A second tap clears the filter.
        chats.getView().findViewById(R.id.chipUnread).performClick();
        waitFor("only the unread chat", () -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("فردا عصر"));
        chats.getView().findViewById(R.id.chipUnread).performClick();
        waitFor("all chats again", () -> list.getChildCount() == 2);
    }

    /** With the unread filter on, delete and block act on the chat chosen in the filtered list. */
    @Test
    public void filteredListActsOnTheChosenChat() throws Exception {
        MainActivity main = startApp();
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        // Two chats get answers and one stays unanswered. The unread filter below therefore keeps
        // two of the three rows, at positions that differ from those in the full list.
        send(2, send(me, 0, 2, "سلام").getInt("chat_id"), 2, "پاسخ مریم");
        send(1, send(me, 0, 3, "سلام آقا").getInt("chat_id"), 3, "پاسخ علی");
        send(me, 0, 4, "بی‌پاسخ");
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("three chats", () -> list.getChildCount() == 3);
        View chip = chats.getView().findViewById(R.id.chipUnread);
        chip.performClick();
        waitFor("the unread chats", () -> list.getChildCount() == 2);

        String blocked = main.getString(R.string.blocked_user);
        // Acting in the filtered list must hit the chosen chats. Once the filter is off, the
        // blocked label sits on the answered chat that was blocked, the deleted chat is gone, and
        // the unanswered chat keeps its name.
        choose(main, row(list, "پاسخ علی"), R.id.block_user);
        waitFor("the blocked label", () -> texts(row(list, "پاسخ علی")).contains(blocked));
        choose(main, row(list, "پاسخ مریم"), R.id.delete_chat);
        waitFor("the deleted chat to go", () -> list.getChildCount() == 1);
        chip.performClick();
        waitFor("all chats", () -> list.getChildCount() == 2);
        assertTrue(texts(list).toString(), texts(row(list, "پاسخ علی")).contains(blocked));
        assertTrue(texts(list).toString(), texts(row(list, "بی‌پاسخ")).contains("مریم احمدی"));
        // The options sheet of a chat that is already blocked hides the block option.
        row(list, "پاسخ علی").performLongClick();
        waitFor("the sheet", () -> main.getSupportFragmentManager().findFragmentByTag("ChatOptionsBottomSheet") != null);
        ChatOptionsBottomSheet sheet = (ChatOptionsBottomSheet) main.getSupportFragmentManager().findFragmentByTag("ChatOptionsBottomSheet");
        waitFor("the sheet's view", () -> sheet.getView() != null);
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.block_user).getVisibility());
    }

    /**
     * No chats: the no-chat text; a pull shows new ones, and scrolling to the end the next page. Pages of 20 end where the
     * chats end and go on after a pull; a pull or a page that loads under the unread filter shows only its unread chats.
     * On a phone-sized screen, so that twenty chats do not fit and scrolling to the end asks for the next page.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void pagesOfTwentyAndPullToRefresh() throws Exception {
        MainActivity main = startApp();
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        // With no chats yet, the no-chat text shows.
        assertTrue(chats.getView().findViewById(R.id.tv_not_chat).isShown());

        // The user posts one new ad, and 22 fresh buyers, i from 10 to 31, each open a chat about
        // it, with buyer 31 writing last.
        int ad = call(false, "action", "newPost", "user_id", "" + me, "cat_id", "2", "city", "11", "title", "دوچرخه",
                "description", "سالم", "price", "100").getInt("id");
        for (int i = 10; i < 32; i++) {
            int chat = send(register("091200000" + i), 0, ad, "خریدار " + i).getInt("chat_id");
            // Every chat but the first and the last is marked seen by the user, which leaves chats
            // 10 and 31 unread.
            if (i != 10 && i != 31) call(false, "action", "updateSeenStatus", "chat_id", "" + chat, "user_id", "" + me);
        }
        // The list has no rows yet, so the pull is what loads them. The first page brings the
        // twenty newest chats, buyers 31 down to 12.
        pull(chats);
        waitFor("the chats", () -> list.isShown() && texts(list).contains("خریدار 31"));
        // Scrolling to row 19 asks for page two, which carries the two chats left, 11 and 10: 20 +
        // 2 = 22. A page shorter than twenty sets loadEnded.
        list.scrollToPosition(19);
        waitFor("the end of the chats", () -> chats.adapter.getItemCount() == 22 && flag(chats, "loadEnded"));
        list.scrollToPosition(21);
        waitFor("the oldest chat", () -> texts(list).contains("خریدار 10"));

        View chip = chats.getView().findViewById(R.id.chipUnread);
        // Under the filter, the two unread chats, 31 and 10, are the only rows.
        chip.performClick();
        waitFor("the unread chats", () -> list.getChildCount() == 2);
        pull(chats);
        SwipeRefreshLayout swipe = chats.getView().findViewById(R.id.swipeRefreshLayout);
        // One task at a time up to the refresh's reply: the next page's reply filters the list again after it.
        for (long end = System.currentTimeMillis() + 20000; swipe.isRefreshing() && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Right after the refresh only the first page is in, and its one unread chat is buyer 31,
        // since buyer 10 is on page two.
        assertEquals(1, chats.adapter.getItemCount());
        // Page two then loads under the filter and adds buyer 10 alone, which makes two rows.
        waitFor("the second page under the filter", () -> !swipe.isRefreshing() && flag(chats, "loadEnded") && texts(list).contains("خریدار 10"));
        assertEquals(texts(list).toString(), 2, chats.adapter.getItemCount());
        chip.performClick();
        // Clearing the filter shows all 22 at once, so the fragment keeps the rows it hides.
        assertEquals(22, chats.adapter.getItemCount());
    }

    /**
     * A first page that is not a chat list (a network's sign-in page) shows the error view. Back from a chat that a notice
     * opened before the list ever loaded, where the user sent a message, the list loads.
     */
    @Test
    public void aFirstPageThatFailsThenBackFromASend() throws Exception {
        MainActivity start = startApp();
        int me = register("09125550000");
        logIn(start, "09125550000", me);
        // A fresh MainActivity under a controller lets the test pause and resume it around the
        // chat screen later on.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        waitFor("the home screen's ads", () -> texts(main.getWindow().getDecorView()).contains("آپارتمان ۸۰ متری نوساز"));
        // A plain HTTP server on PORT answers every request with a 200 HTML page instead of JSON,
        // so the first chat page can't be read as a chat list.
        StubServer.stop();
        HttpServer signIn = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        signIn.createContext("/", ex -> {
            byte[] page = "<html><body>Wi-Fi</body></html>".getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the reply goes out.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        signIn.start();
        ((View) main.findViewById(R.id.ic_icon4).getParent()).performClick();
        // Running the pending transactions makes the chat fragment, tagged CHAT, findable right
        // away.
        main.getSupportFragmentManager().executePendingTransactions();
        ChatListFragment chats = (ChatListFragment) main.getSupportFragmentManager().findFragmentByTag("CHAT");
        waitFor("the error view", () -> chats.getView().findViewById(R.id.error_ll).isShown());
        // stop(0) frees the port at once so the stub server can bind it again.
        signIn.stop(0);

        StubServer.start(PORT);
        // The restarted server must give the same phone the same user id that the session holds.
        assertEquals(me, register("09125550000"));
        int chat = send(me, 0, 2, "سلام").getInt("chat_id");
        NoticeTest.notice(main, me, send(2, chat, 2, "پاسخ مریم"));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The notice is taken to be the decor view's last child. Tapping it opens the chat as a
        // row would, and a message is sent there before coming back.
        openAndBack(home, decor.getChildAt(decor.getChildCount() - 1), chat, 2, "فردا میام");
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        // The list never loaded before this point, yet coming back after a send loads it with the
        // sent text.
        waitFor("the chat in the list", () -> chats.adapter != null && texts(list).contains("فردا میام"));
    }

    /** A later page that fails to load is asked for again at the next scroll to the end. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aFailedPageLoadsAtTheNextScroll() throws Exception {
        MainActivity main = startApp();
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        // Buyers 11 to 30 make exactly 20 chats, one full page, so scrolling to the end asks for a
        // second page.
        buyers(me, 11);
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("the first page", () -> texts(list).contains("خریدار 30"));
        StubServer.stop();
        // With the server down the second page fails, and the wait ends when the fragment is no
        // longer loading.
        list.scrollToPosition(19);
        waitFor("the failed page", () -> !flag(chats, "isLoadingInProgress"));

        StubServer.start(PORT);
        // After the restart the user registers again under the same id, and buyers 10 to 30 add 21
        // chats about a new ad.
        assertEquals(me, register("09125550000"));
        buyers(me, 10);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // The list goes back to the top first, so the next scroll to row 19 reaches the end anew
        // and asks again for the page that failed.
        list.scrollToPosition(0);
        waitFor("the top", () -> rows.findFirstVisibleItemPosition() == 0);
        list.scrollToPosition(19);
        // Page two of the 21 chats holds only the 21st, buyer 10, so the count becomes 20 + 1 = 21
        // and loadEnded is set.
        waitFor("the second page", () -> chats.adapter.getItemCount() == 21 && flag(chats, "loadEnded"));
        list.scrollToPosition(20);
        waitFor("the oldest chat", () -> texts(list).contains("خریدار 10"));
    }

    /** A new ad of the user, and a chat about it from each new buyer from the given number to 30, the newest last. */
    static void buyers(int me, int from) throws Exception {
        int ad = call(false, "action", "newPost", "user_id", "" + me, "cat_id", "2", "city", "11", "title", "دوچرخه",
                "description", "سالم", "price", "100").getInt("id");
        // Each buyer registers a fresh phone number built from i and starts a chat with chat id 0.
        for (int i = from; i <= 30; i++) send(register("091200000" + i), 0, ad, "خریدار " + i);
    }

    /** The notification-access banner; a row opens its chat, and back clears its unread count or, after a send, reloads; show ad. */
    @Test
    public void opensChatsAndAdsAndComesBack() throws Exception {
        MainActivity start = startApp();
        int me = register("09125550000");
        logIn(start, "09125550000", me);
        int first = send(me, 0, 2, "سلام").getInt("chat_id");
        send(2, first, 2, "پاسخ مریم");
        int second = send(me, 0, 3, "سلام آقا").getInt("chat_id");
        send(1, second, 3, "پاسخ علی");
        send(me, 0, 4, "بی‌پاسخ");
        // Notifications are turned off before the fresh MainActivity is built, so the chats tab
        // shows the notification-access banner.
        shadowOf((NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("three chats", () -> list.getChildCount() == 3);

        // Tapping the banner opens a dialog, and its negative button sends the user to the app's
        // notification settings.
        chats.getView().findViewById(R.id.ll_access_notification).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the settings", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        chats.getView().findViewById(R.id.chipUnread).performClick();
        waitFor("the unread chats", () -> list.getChildCount() == 2);
        View read = row(list, "پاسخ مریم");
        // The answered chat carries an unread badge, and opening it and coming back without
        // sending must hide that badge.
        assertEquals(View.VISIBLE, read.findViewById(R.id.fl_unread).getVisibility());
        openAndBack(home, read, first, 2, null);
        waitFor("the badge to clear", () -> row(list, "پاسخ مریم").findViewById(R.id.fl_unread).getVisibility() == View.GONE);
        chats.getView().findViewById(R.id.chipUnread).performClick();
        waitFor("all chats", () -> list.getChildCount() == 3);

        // Coming back after a send reloads the list, and the chat with the new text moves to the
        // top row.
        openAndBack(home, row(list, "پاسخ علی"), second, 3, "فردا میام");
        waitFor("the reloaded list", () -> texts(list.getChildAt(0)).contains("فردا میام"));

        // View ad starts ActivitySingleAdvertise with the chat's post id, which is 4 for the
        // unanswered chat.
        choose(main, row(list, "بی‌پاسخ"), R.id.view_ad);
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySingleAdvertise.class.getName(), ad.getComponent().getClassName());
        assertEquals("4", ad.getStringExtra("postId"));
    }

    /** Taps the row, checks the chat it opens, sends a text there when given, and comes back. */
    static void openAndBack(ActivityController<MainActivity> home, View row, int chatId, int postId, String text) {
        row.performClick();
        // The chat screen gets the chat id as the int extra p0 and the post id as p1.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(chatId, next.getIntExtra("p0", 0));
        assertEquals(postId, next.getIntExtra("p1", 0));
        // Pausing home before the chat screen is built, and resuming it after back, gives the main
        // screen the pause and resume it would get around a real visit to the chat.
        home.pause();
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, next).setup().get();
        RecyclerView messages = chat.findViewById(R.id.cha_rv_message_list);
        // Each chat the tests open this way starts with one of these two greetings.
        waitFor("the conversation", () -> texts(messages).contains("سلام") || texts(messages).contains("سلام آقا"));
        if (text != null) {
            ((EditText) chat.findViewById(R.id.cha_et_message_input)).setText(text);
            chat.findViewById(R.id.cha_iv_send).performClick();
            // The send counts as done once the chat activity stores the string true under the key
            // a2 in its shared preferences.
            waitFor("the sent text", () -> "true".equals(Helper.getTokenFromSharedPreferences(chat, "a2")));
        }
        chat.onBackPressed();
        home.resume();
    }

    /**
     * Pulls the list down: a finger's pull ends in the spinner's animation, which calls the refresh listener at its end;
     * Robolectric draws no frames to end it, so the listener the pull reaches is called here.
     */
    static void pull(ChatListFragment chats) throws Exception {
        // getDeclaredField throws if SwipeRefreshLayout has no field by that name, and that fails
        // the test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(chats.getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /** The fragment's own flag: whether the list has asked for its last page (loadEnded), or waits for one (isLoadingInProgress). */
    static boolean flag(ChatListFragment chats, String name) {
        try {
            // Checked reflection errors become unchecked, so callers, waitFor conditions among
            // them, need not declare them.
            Field flag = ChatListFragment.class.getDeclaredField(name);
            flag.setAccessible(true);
            return flag.getBoolean(chats);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static View row(RecyclerView list, String text) {
        // Only rows laid out as children are searched. A row scrolled out of view is not found and
        // ends in the AssertionError, which lists all visible texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** Long-presses a row, picks an option of its sheet and, for delete and block, accepts the dialog. */
    static void choose(MainActivity main, View row, int option) {
        row.performLongClick();
        waitFor("the options sheet", () -> main.getSupportFragmentManager().findFragmentByTag("ChatOptionsBottomSheet") != null);
        ChatOptionsBottomSheet sheet = (ChatOptionsBottomSheet) main.getSupportFragmentManager().findFragmentByTag("ChatOptionsBottomSheet");
        waitFor("the sheet's view", () -> sheet.getView() != null);
        sheet.getView().findViewById(option).performClick();
        // View ad starts an activity and opens no dialog, so it returns before the confirm step.
        if (option == R.id.view_ad) return;
        // Delete and block open a confirm dialog, which must be showing before its yes button is
        // pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.yes).performClick();
    }
}
