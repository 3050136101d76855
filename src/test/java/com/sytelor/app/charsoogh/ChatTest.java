/*
 * Robolectric tests that drive ActivityChat against the stub server's ChatStore. The test calls
 * ChatStore.handle directly to seed chats, to speak as the other user and to read back what the
 * server stored. ChatStore.timeShiftMillis back-dates the messages the store creates, and every
 * test sets it back to 0 before it goes on. In the message list, adapter position 0 holds the
 * newest message, and each day's date header comes after that day's messages. The helpers idle the
 * main looper before they read rows, so posted UI work has run first.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.MessageOptionsBottomSheet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ir.huri.jcal.JalaliCalendar;
import stubserver.ChatStore;
import stubserver.StubServer;

public class ChatTest extends AppTest {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms. Tests subtract it from timeShiftMillis and pass it to
     * header() to get a date a day or more back.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * Title of the ad the first test taps on the home screen, and the title the chat header must
     * show.
     */
    static final String AD = "آپارتمان ۸۰ متری نوساز";

    @Test
    public void chatsWithAnAdsOwnerFromTheAdToReplyAndDelete() throws Exception {
        MainActivity main = startApp();
        clickText(main.getWindow().getDecorView(), AD);
        ActivitySingleAdvertise ad = follow(main, ActivitySingleAdvertise.class);
        View chatButton = ad.findViewById(R.id.chat_card);
        // The chat card gets its listener only once the ad has loaded, so clicking it earlier
        // would do nothing.
        waitFor("the ad", chatButton::hasOnClickListeners);
        chatButton.performClick();
        // With no one signed in, the chat card leads to sign-up first.
        LoginActivity login = follow(ad, LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone_et)).setText("09350000003");
        ((EditText) login.findViewById(R.id.email_et)).setText("new@mail.com");
        ((EditText) login.findViewById(R.id.pass_et)).setText("secret1");
        login.findViewById(R.id.sendRegisterToServer).performClick();
        // A finishing LoginActivity means the registration call came back.
        waitFor("the sign-up", login::isFinishing);

        // No chat yet: the first message (stamped yesterday) creates it.
        chatButton.performClick();
        ActivityChat chat = follow(ad, ActivityChat.class);
        waitFor("the chat's header", () -> shown(chat, R.id.cha_tv_user_name).equals("علی رضایی"));
        assertEquals(AD, shown(chat, R.id.cha_tv_title_ad));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cha_lav_empty_chat).getVisibility());
        // Back-dates the first message by one day, so the list later shows two date headers. The
        // shift is reset once the chat has an id, so the reply is stamped today.
        ChatStore.timeShiftMillis = -DAY;
        send(chat, "سلام، هنوز موجود است؟");
        waitFor("the new chat", () -> chat.chatId != 0);
        ChatStore.timeShiftMillis = 0;
        // Speaks as user 1, the ad's owner, in the new chat. The store then counts one unread
        // message for user 3.
        handle("createNewMessage", "user_id", "1", "chat_id", "" + chat.chatId, "message_content", "بله، موجود است");
        assertEquals(1, unread("3"));

        // From the ad again, the existing chat takes its id from its first page: back marks the reply seen.
        chatButton.performClick();
        ActivityChat again = follow(ad, ActivityChat.class);
        waitFor("the messages", () -> again.adapter != null);
        // The second opening reaches the same chat through its first page, not through an id
        // passed in.
        assertEquals(chat.chatId, again.chatId);
        again.findViewById(R.id.cha_iv_back).performClick();
        assertTrue(again.isFinishing());
        // Leaving the chat is what makes the server clear user 3's unread count.
        waitFor("the seen mark", () -> unread("3") == 0);

        ((View) main.findViewById(R.id.ic_icon4).getParent()).performClick();
        waitFor("the chat list", () -> texts(main.getWindow().getDecorView()).contains("بله، موجود است"));
        clickText(main.getWindow().getDecorView(), "بله، موجود است");
        ActivityChat open = follow(main, ActivityChat.class);
        waitFor("the messages", () -> open.adapter != null);
        // Four items, newest first: the reply, today's header, the first message, yesterday's
        // header.
        assertEquals(4, open.adapter.getItemCount());
        assertEquals("بله، موجود است", row(open, 0).get(0));
        assertEquals(Arrays.asList(header(0)), row(open, 1));
        assertEquals("سلام، هنوز موجود است؟", row(open, 2).get(0));
        assertEquals(Arrays.asList(header(-DAY)), row(open, 3));

        send(open, "قیمت نهایی چند است؟");
        // The time label replaces the pending state once the server confirms the message. The
        // count grows by one only, because today's header already exists.
        waitFor("the sent message", () -> row(open, 0).contains("لحظاتی پیش"));
        assertEquals(5, open.adapter.getItemCount());

        // Row 1 is now the owner's reply, so the options sheet hides delete.
        MessageOptionsBottomSheet sheet = options(open, 1);
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.delete_message).getVisibility());
        sheet.getView().findViewById(R.id.reply_message).performClick();
        View replyBar = open.findViewById(R.id.cha_ll_reply);
        // The reply bar shows the quoted sender and text until the next send.
        assertEquals(Arrays.asList("علی رضایی", "بله، موجود است"), texts(replyBar));
        send(open, "ممنون");
        waitFor("the reply", () -> row(open, 0).contains("لحظاتی پیش"));
        assertEquals(Arrays.asList("علی رضایی", "بله، موجود است", "ممنون", "لحظاتی پیش"), row(open, 0));
        // Index 0 of page 0 is the newest message on the server, so the reply link was stored with
        // the message.
        JSONObject stored = messages("1", open.chatId).getJSONObject(0);
        assertEquals("بله، موجود است", stored.getJSONObject("message_replied").getString("content"));

        options(open, 0).getView().findViewById(R.id.copy_message).performClick();
        ClipboardManager clipboard = (ClipboardManager) open.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ممنون", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deletes the own message "ممنون" for both sides. The list drops back from 6 items to 5,
        // and the server's newest message changes too.
        sheet = options(open, 0);
        sheet.getView().findViewById(R.id.delete_message).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chb_delete_for_both)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor("the deletion", () -> open.adapter.getItemCount() == 5);
        assertEquals("قیمت نهایی چند است؟", row(open, 0).get(0));
        assertEquals("قیمت نهایی چند است؟", messages("1", open.chatId).getJSONObject(0).getString("content"));
    }

    /** Messages sent, noticed and deleted before the older page moves the server's page boundary: the list keeps them, once each. */
    @Test
    public void loadsOlderPagesUnderOneHeaderPerDay() throws Exception {
        // Seeds one chat with 20 messages two days old and 40 from today. Senders alternate: odd i
        // is user 3 (this user), even i is user 1. The first call has no chat_id, so it creates
        // chat 1 from post 1.
        signUp("09350000003");
        ChatStore.timeShiftMillis = -2 * DAY;
        for (int i = 1; i <= 20; i++) handle("createNewMessage", "user_id", i % 2 == 1 ? "3" : "1", "post_id", "1", "chat_id", i == 1 ? "" : "1", "message_content", "old " + i);
        ChatStore.timeShiftMillis = 0;
        for (int i = 1; i <= 40; i++) handle("createNewMessage", "user_id", i % 2 == 1 ? "3" : "1", "chat_id", "1", "message_content", "new " + i);
        ActivityChat chat = openChat(1);
        // The first page holds 50 of the 60 messages (new 1..40 and old 11..20) plus one header
        // for each day.
        assertEquals(50 + 2, chat.adapter.getItemCount());
        send(chat, "یک");
        waitFor("the first send", () -> row(chat, 0).contains("لحظاتی پیش"));
        send(chat, "دو");
        waitFor("the second send", () -> row(chat, 0).contains("لحظاتی پیش"));
        // Delivers the owner's message "سه" to the open chat through NoticeTest.notice, not
        // through a page load.
        NoticeTest.notice(chat, 3, new JSONObject(handle("createNewMessage", "user_id", "1", "chat_id", "1", "message_content", "سه")));
        // Rows 0 to 3 are سه, دو, یک and new 40, so row 4 is new 39. Its odd index makes it this
        // user's own message.
        assertEquals("new 39", content(chat, 4));
        options(chat, 4).getView().findViewById(R.id.delete_message).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // 52 items, plus the three new messages, minus the deleted one, gives 54.
        waitFor("the deletion", () -> chat.adapter.getItemCount() == 50 + 2 + 3 - 1);
        RecyclerView list = chat.findViewById(R.id.cha_rv_message_list);
        // Scrolling near the end of the 54 rows triggers the older page.
        list.scrollToPosition(53);
        // 60 stored messages + 3 − 1 = 62 messages, plus 2 headers. Any duplicate or dropped
        // message would change this count.
        waitFor("the older page", () -> chat.adapter.getItemCount() == 62 + 2);
        // new 40 down to new 1, without 39, fills positions 3 to 41. Today's header sits at 42,
        // old 20 to old 1 fill 43 to 62, and the older day's header is at 63.
        assertEquals(Arrays.asList("سه", "دو", "یک", "new 40", "new 38", "new 1", header(0), "old 20", "old 1", header(-2 * DAY)),
                Arrays.asList(content(chat, 0), content(chat, 1), content(chat, 2), content(chat, 3), content(chat, 4), content(chat, 41),
                        content(chat, 42), content(chat, 43), content(chat, 62), content(chat, 63)));
        // View types: 0 for a header, 1 for this user's messages (odd i, یک, دو), 2 for the
        // owner's (even i, سه).
        assertEquals(Arrays.asList(2, 1, 1, 2, 2, 1, 0, 2, 1, 0), Arrays.asList(type(chat, 0), type(chat, 1), type(chat, 2), type(chat, 3),
                type(chat, 4), type(chat, 41), type(chat, 42), type(chat, 43), type(chat, 62), type(chat, 63)));
    }

    @Test
    public void deletesOnlyOwnMessagesWithinSixtySeconds() throws Exception {
        signUp("09350000003");
        // If more than 40 s of the current minute have passed, this waits for the next minute. All
        // the back-dating below then stays inside one minute.
        long now = System.currentTimeMillis();
        if (now % 60000 > 40000) Thread.sleep(60000 - now % 60000);
        // "old" is 70 s old when it is created, which puts it past the 60 s limit. It also creates
        // chat 1.
        ChatStore.timeShiftMillis = -70000;
        handle("createNewMessage", "user_id", "3", "post_id", "1", "message_content", "old");
        // 58 s past the previous minute: under 60 s ago, though its minute began over 60 s ago.
        ChatStore.timeShiftMillis = -(System.currentTimeMillis() % 60000) - 2000;
        handle("createNewMessage", "user_id", "3", "chat_id", "1", "message_content", "recent");
        ChatStore.timeShiftMillis = 0;
        handle("createNewMessage", "user_id", "1", "chat_id", "1", "message_content", "theirs");
        ActivityChat chat = openChat(1);
        List<Integer> delete = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            MessageOptionsBottomSheet sheet = options(chat, i);
            delete.add(sheet.getView().findViewById(R.id.delete_message).getVisibility());
            sheet.dismiss();
        }
        // Newest first: the owner's message, then "recent", then "old". Only "recent" is both own
        // and under 60 s old.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), delete);
    }

    @Test
    public void blockedUsersMessagesAreRefusedUntilUnblocked() {
        signUp("09350000003");
        handle("createNewMessage", "user_id", "3", "post_id", "1", "message_content", "سلام");
        ActivityChat chat = openChat(1);

        // The owner blocks this user: the server refuses, the bubble fails, the next send stops at the snackbar.
        handle("blockUser", "user_id", "1", "blocked_user_id", "3", "chat_id", "1");
        send(chat, "هستید؟");
        waitFor("the refusal", () -> chat.findViewById(R.id.iv_error_send_message).getVisibility() == View.VISIBLE);
        send(chat, "جواب بدهید");
        waitFor("the snackbar", () -> texts(chat.getWindow().getDecorView()).contains(chat.getString(R.string.you_have_been_blocked_by_this_contact)));
        // Neither refused send reached the store.
        assertEquals(1, messages("1", 1).length());

        // Unblocked, the failed message goes on resend.
        handle("unblockUser", "user_id", "1", "blocked_user_id", "3", "chat_id", "1");
        chat.findViewById(R.id.iv_error_send_message).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor("the resent message", () -> messages("1", 1).length() == 2);
        assertEquals("هستید؟", content(messages("1", 1), 0));
        waitFor("its confirmation", () -> row(chat, 0).contains("لحظاتی پیش"));

        // This user blocks the owner from the header, and later unblocks.
        chat.findViewById(R.id.cha_iv_block).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor("the block", () -> chat.findViewById(R.id.cha_ll_block).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chat.findViewById(R.id.cha_ll_view_voice_file_type).getVisibility());
        // While user 3 blocks the owner, the owner's send is answered with block_status true.
        assertTrue(handle("createNewMessage", "user_id", "1", "chat_id", "1", "message_content", "?").contains("\"block_status\":true"));
        chat.findViewById(R.id.cha_btn_un_block).performClick();
        waitFor("the unblock", () -> chat.findViewById(R.id.cha_ll_block).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.cha_ll_view_voice_file_type).getVisibility());
        assertTrue(handle("createNewMessage", "user_id", "1", "chat_id", "1", "message_content", "!").contains("\"status\":true"));
    }

    /** Without the server: the first page offers a retry, a voice note recorded before it is not sent, and failed sends stay apart. */
    @Test
    public void aLostConnectionOffersRetryAndKeepsFailedSendsApart() throws Exception {
        signUp("09350000003");
        // With the server down, the first page load fails and shows error_ll.
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("p0", 1).putExtra("p1", 1);
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
        waitFor("the retry", () -> chat.findViewById(R.id.error_ll).getVisibility() == View.VISIBLE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = chat.findViewById(R.id.cha_record_button);
        // A two-second press and release on the record button while no page has loaded. The item
        // count checked at the end shows the note was never added.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        // The restarted server is given the user and one message again before the retry.
        StubServer.start(PORT);
        signUp("09350000003");
        handle("createNewMessage", "user_id", "3", "post_id", "1", "message_content", "سلام");
        chat.findViewById(R.id.retry).performClick();
        waitFor("the messages", () -> chat.adapter != null);
        assertEquals("سلام", content(chat, 0));

        // A failed image, then a failed text: the text's bubble has no image, and deleting the image keeps the text.
        StubServer.stop();
        ChatMediaTest.pickImage(chat, Uri.fromFile(ChatMediaTest.file("home.jpg", 3000)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_iv_send).performClick();
        // Both failed sends land at position 0, so the image moves to position 1 when the text
        // fails.
        waitFor("the failed image", () -> ChatMediaTest.holder(chat, 0).findViewById(R.id.iv_error_send_message).getVisibility() == View.VISIBLE);
        send(chat, "هستید؟");
        waitFor("the failed text", () -> ChatMediaTest.holder(chat, 0).findViewById(R.id.iv_error_send_message).getVisibility() == View.VISIBLE);
        // The text's holder must not show an image view.
        assertEquals(View.GONE, ChatMediaTest.holder(chat, 0).findViewById(R.id.image_view_message).getVisibility());
        ChatMediaTest.holder(chat, 1).findViewById(R.id.iv_error_send_message).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The failed text, the earlier message and today's header remain.
        assertEquals(3, chat.adapter.getItemCount());
        assertEquals(Arrays.asList("هستید؟", "سلام"), Arrays.asList(content(chat, 0), content(chat, 1)));
    }

    /** The chat screen as a chat row opens it, with its first page shown. */
    static ActivityChat openChat(int chatId) {
        // p0 carries the chat id. p1 is set to 1, the same as in the test that opens chat 1 by
        // hand.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class).putExtra("p0", chatId).putExtra("p1", 1);
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
        // The adapter is created only when the first page arrives, so a non-null adapter means
        // messages are shown.
        waitFor("the messages", () -> chat.adapter != null);
        return chat;
    }

    /** The message text or date the row at this position shows, scrolled into view. */
    static String content(ActivityChat chat, int position) {
        // RecyclerView has a holder only for rows that are laid out, so the row is scrolled into
        // view first.
        chat.<RecyclerView>findViewById(R.id.cha_rv_message_list).scrollToPosition(position);
        return row(chat, position).get(0);
    }

    static int type(ActivityChat chat, int position) {
        // Returns 0 for a date header, 1 for this user's message and 2 for the other side's (see
        // loadsOlderPagesUnderOneHeaderPerDay).
        return chat.adapter.getItemViewType(position);
    }

    static String content(JSONArray messages, int i) {
        // Wraps the checked JSONException so callers can use this inside lambdas.
        try {
            return messages.getJSONObject(i).getString("content");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void send(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.cha_et_message_input)).setText(text);
        // Send reads whatever text the input holds at click time.
        chat.findViewById(R.id.cha_iv_send).performClick();
    }

    static String shown(ActivityChat chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    /** The texts the row at this adapter position shows. */
    static List<String> row(ActivityChat chat, int position) {
        // Runs pending main-looper work so the holder reflects the latest adapter change. A row
        // that is not laid out yields no holder, and reading it fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(chat.<RecyclerView>findViewById(R.id.cha_rv_message_list)
                .findViewHolderForAdapterPosition(position).itemView);
    }

    /** Long-presses the row and returns the options sheet it opens. */
    static MessageOptionsBottomSheet options(ActivityChat chat, int position) {
        // The first idle lays out the list before the long press. The second commits the sheet's
        // fragment transaction so the tag lookup finds it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.<RecyclerView>findViewById(R.id.cha_rv_message_list)
                .findViewHolderForAdapterPosition(position).itemView.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return (MessageOptionsBottomSheet) chat.getSupportFragmentManager().findFragmentByTag("MessageOptionsBottomSheet");
    }

    /** The date header of the day shifted from now. */
    static String header(long shift) {
        // Builds the header as the Jalali day number, a space and the month name, for the current
        // time plus shift in ms.
        JalaliCalendar day = new JalaliCalendar(new Date(System.currentTimeMillis() + shift));
        return day.getDay() + " " + day.getMonthString();
    }

    static String handle(String action, String... fields) {
        Map<String, String> f = new HashMap<>();
        // Reads fields as key, value pairs. An odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) f.put(fields[i], fields[i + 1]);
        return ChatStore.handle(action, f, null, null);
    }

    static JSONArray messages(String userId, int chatId) {
        try {
            // Page 0 is the newest page, and index 0 within it is the newest message.
            return new JSONObject(handle("getEachChatMessages", "user_id", userId, "chat_id", "" + chatId, "page", "0"))
                    .getJSONObject("data").getJSONArray("messages");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Unread messages of the user's first chat, as the server counts them. */
    static int unread(String userId) {
        try {
            // Reads unread_count from the first chat that getUserChats page 0 returns. It throws
            // if the user has no chats.
            return new JSONObject(handle("getUserChats", "user_id", userId, "page", "0")).getJSONArray("chats")
                    .getJSONObject(0).getInt("unread_count");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
