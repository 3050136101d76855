/*
 * Sends the app the broadcasts a push service would send and checks where each one ends up: a
 * banner added to the decor view, a reordered chat list, a message added to or removed from the
 * open ActivityChat. Each test registers and logs in a user and creates chats by sending messages
 * through the stub server. notice then rebuilds that chat from the server's getUserChats answer
 * and broadcasts it. Which screen is resumed or paused through its controller decides whether a
 * notice shows as a banner or goes into the chat.
 */
package com.sytelor.app.charsoogh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.fragment.ChatListFragment;
import com.sytelor.app.charsoogh.model.ChatList;
import com.sytelor.app.charsoogh.model.GetChatList;
import com.sytelor.app.charsoogh.model.NotificationMessage;
import com.sytelor.app.charsoogh.util.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NoticeTest extends AppTest {

    /** A new message's notice on the chats tab: banner, the chat goes first; tapped, its chat then takes the next one. */
    @Test
    public void noticeShowsTheBannerMovesTheChatAndFeedsTheOpenChat() throws Exception {
        MainActivity main = startApp();
        // register gives the new user's id, and sending with chat id 0 opens a new chat whose id
        // comes back as chat_id.
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        int chat = send(me, 0, 2, "سلام").getInt("chat_id");
        int other = send(me, 0, 3, "سلام آقا").getInt("chat_id");
        // This reply makes the chat with user 3 the most recent, so it is listed first before any
        // notice.
        send(1, other, 3, "بفرمایید");
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("two chats", () -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("بفرمایید"));

        notice(main, me, send(2, chat, 2, "هنوز هست"));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The banner is the last view added to the decor.
        View banner = decor.getChildAt(decor.getChildCount() - 1);
        // The banner shows the sender's name and then the message text, in that order.
        assertEquals("[مریم احمدی, هنوز هست]", texts(banner).toString());
        waitFor("the chat first", () -> texts(list.getChildAt(0)).contains("هنوز هست"));
        // The noticed chat moves to the top but the count stays 2, so it is not added a second
        // time.
        assertEquals(2, chats.adapter.getItemCount());

        banner.performClick();
        // Clicking the banner removes it from the window and starts the chat it belongs to.
        assertFalse(banner.isAttachedToWindow());
        ActivityChat open = follow(main, ActivityChat.class);
        RecyclerView messages = open.findViewById(R.id.cha_rv_message_list);
        waitFor("the conversation", () -> texts(messages).contains("هنوز هست"));
        // A notice sent to the open chat adds its message there while the earlier messages stay.
        notice(open, me, send(2, chat, 2, "فردا بیایید"));
        waitFor("the new message in the chat", () -> texts(messages).contains("فردا بیایید"));
        assertTrue(texts(messages).contains("سلام"));
    }

    /**
     * With another chat open only the banner shows; a deleted message's notice takes it out of the open chat. Once the chat
     * leaves the front (its ad opened over it, or back from it), its own notices show the banner. A chat opened from an ad's
     * chat button takes its notices in, once the first send or the first page gives it its id.
     */
    @Test
    public void anotherChatGetsOnlyTheBannerAndADeletedMessageGoes() throws Exception {
        MainActivity main = startApp();
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        int chat = send(me, 0, 2, "سلام").getInt("chat_id");
        int other = send(me, 0, 3, "سلام آقا").getInt("chat_id");
        // The other chat is opened directly, with its id in "p0" and 3 in "p1".
        ActivityController<ActivityChat> screen = Robolectric.buildActivity(ActivityChat.class,
                new Intent(main, ActivityChat.class).putExtra("p0", other).putExtra("p1", 3)).setup();
        ActivityChat open = screen.get();
        RecyclerView messages = open.findViewById(R.id.cha_rv_message_list);
        waitFor("the conversation", () -> texts(messages).contains("سلام آقا"));

        // A notice for a chat that is not open only shows the banner; the open chat's list does
        // not take the message.
        notice(open, me, send(2, chat, 2, "هنوز هست"));
        assertTrue(texts(open.getWindow().getDecorView()).contains("هنوز هست"));
        assertFalse(texts(messages).contains("هنوز هست"));

        JSONObject wrong = send(1, other, 3, "اشتباه شد");
        notice(open, me, wrong);
        waitFor("the message", () -> texts(messages).contains("اشتباه شد"));
        // The delete notice names the message by id in "p5", and only that message leaves the
        // list.
        open.sendBroadcast(new Intent("com.sytelor.app.charsoogh.NOTIFY").setPackage(open.getPackageName())
                .putExtra("p4", "application_delete_message").putExtra("p5", wrong.getString("id")));
        waitFor("the deleted message to go", () -> !texts(messages).contains("اشتباه شد"));
        assertTrue(texts(messages).contains("سلام آقا"));

        // The info bar starts the ad screen; pausing the chat stands for it leaving the front, and
        // the ad is built from the intent it started.
        open.findViewById(R.id.cha_ll_info_post).performClick();
        screen.pause();
        ActivityController<ActivitySingleAdvertise> ad = Robolectric.buildActivity(ActivitySingleAdvertise.class,
                shadowOf(open).getNextStartedActivity()).setup();
        notice(ad.get(), me, send(1, other, 3, "هنوز هستید؟"));
        assertTrue(texts(ad.get().getWindow().getDecorView()).contains("هنوز هستید؟"));
        // The chat is brought back and then left with its back button, so main is in front for the
        // next notice.
        ad.pause();
        screen.resume();
        open.findViewById(R.id.cha_iv_back).performClick();
        screen.pause();
        notice(main, me, send(1, other, 3, "فردا"));
        assertTrue(texts(main.getWindow().getDecorView()).contains("فردا"));

        // A chat opened from an ad has chatId 0 until the first send returns an id, so the wait
        // must end before notices can match it.
        ActivityChat started = ChatMediaTest.openAdChat(main);
        ChatTest.send(started, "موجود است؟");
        waitFor("the new chat", () -> started.chatId != 0);
        inTheChat(started, me, send(1, started.chatId, 1, "بله"), "بله");
        // Opened again, the chat gets its id from the first page and takes its notice without a
        // send.
        ActivityChat again = ChatMediaTest.openAdChat(main);
        inTheChat(again, me, send(1, started.chatId, 1, "بفرمایید"), "بفرمایید");
    }

    /** A notice for the open chat: its message shows in the chat, and no banner. */
    static void inTheChat(ActivityChat chat, int me, JSONObject message, String text) throws Exception {
        ViewGroup decor = (ViewGroup) chat.getWindow().getDecorView();
        // The number of decor children is taken before the notice; any banner would add a child
        // and change it.
        int views = decor.getChildCount();
        notice(chat, me, message);
        RecyclerView messages = chat.findViewById(R.id.cha_rv_message_list);
        waitFor("the message in the chat", () -> texts(messages).contains(text));
        assertEquals(views, decor.getChildCount());
    }

    /** With the unread filter on, the noticed chat goes first among the shown chats. */
    @Test
    public void noticeOnTheUnreadFilter() throws Exception {
        MainActivity main = startApp();
        int me = register("09125550000");
        logIn(main, "09125550000", me);
        int chat = send(me, 0, 2, "سلام").getInt("chat_id");
        // The reply makes this chat unread, while the chat with user 4 has no answer, so the
        // unread filter later shows only one chat.
        send(1, send(me, 0, 3, "سلام آقا").getInt("chat_id"), 3, "بفرمایید");
        send(me, 0, 4, "بی‌پاسخ");
        ChatListFragment chats = openChats(main);
        RecyclerView list = chats.getView().findViewById(R.id.recycler_main);
        waitFor("three chats", () -> list.getChildCount() == 3);
        chats.getView().findViewById(R.id.chipUnread).performClick();
        waitFor("the unread chat", () -> list.getChildCount() == 1);

        notice(main, me, send(2, chat, 2, "هنوز هست"));
        // The noticed chat joins the filtered list at the top, above the chat that was already
        // unread.
        waitFor("two unread chats", () -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).contains("هنوز هست"));
        assertTrue(texts(list.getChildAt(1)).contains("بفرمایید"));
    }

    /** Sends the broadcast a push service would send for this stored message to the user. */
    static void notice(Activity to, int me, JSONObject message) throws Exception {
        // The NotificationMessage is built from getUserChats page 0, so only a chat on that page
        // is found; with no match chatItem stays null and the next line fails.
        NotificationMessage notice = new NotificationMessage();
        for (ChatList chat : Helper.gsonCustom().fromJson(call(false, "action", "getUserChats", "page", "0",
                "user_id", "" + me).toString(), GetChatList.class).chatLists) {
            if (chat.id == message.getInt("chat_id")) notice.chatItem = chat;
        }
        // sender is set from reciver, and the notice carries the chat's last message, so the
        // message passed in must be that chat's newest.
        notice.chatItem.sender = notice.chatItem.reciver;
        notice.messageItem = notice.chatItem.lastMessage;
        to.sendBroadcast(new Intent("com.sytelor.app.charsoogh.NOTIFY").setPackage(to.getPackageName())
                .putExtra("p4", "application_create_message").putExtra("p3", notice));
        waitFor("the notice", () -> true);
    }
}
