/*
 * Builds the chat screen's list from raw server messages in one backwards pass. Each message is
 * copied with its view type and an HH:mm time, and a Persian-calendar date header is inserted
 * whenever the day changes. The only state carried between iterations is the day key of the last
 * header.
 */
package com.sytelor.app.charsoogh.utils;

import com.sytelor.app.charsoogh.model.ChatItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import saman.zamani.persiandate.PersianDate;

public class ChatUtils {

    /**
     * Turns the messages of every page loaded so far (as the server sends them, newest first) into
     * the adapter's list: newest at index 0, type 1 for this user's messages and 2 for the other
     * user's, and a date header (type 0) above each day's messages, built as
     * ChatAdapter.addMessageWithDateCheck builds them. The given items are copied, not changed.
     */
    public static ArrayList<ChatItem> parseMessages(ArrayList<ChatItem> all, int myUserId) {
        ArrayList<ChatItem> result = new ArrayList<>();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String latestDate = "";
        // Walks from the last item (the oldest) to the first and inserts each item at index 0, so
        // the newest ends at index 0. Trace: A and B on one day and then C on the next gives [C,
        // H2, B, A, H1], so each header sits right after its day's oldest message.
        for (int i = all.size() - 1; i >= 0; i--) {
            ChatItem m = all.get(i);
            // The copy takes type 1 when the sender is myUserId and 2 otherwise. Its last argument
            // is also passed the raw createdAt, while the createdAt field itself is later replaced
            // by the HH:mm time.
            ChatItem cMessage = new ChatItem(m.id, m.chatId, m.userId == myUserId ? 1 : 2, m.content, m.createdAt, m.userId, m.messageReplied, m.media, null, null, null, m.createdAt);
            try {
                Date date = inputFormat.parse(m.createdAt);
                PersianDate persianDate = new PersianDate(date);
                // The key compared with latestDate is the Shamsi day and month name, and the
                // header's own createdAt is the time of that day's oldest message.
                String messageDate = persianDate.getShDay() + " " + persianDate.monthName();
                String messageTime = timeFormat.format(date);
                if (!messageDate.equals(latestDate)) {
                    ChatItem dateItem = new ChatItem(0, 0, 0, messageDate, null, 0, null, null, null, null, null, null);
                    dateItem.createdAt = messageTime;
                    result.add(0, dateItem);
                    latestDate = messageDate;
                }
                cMessage.createdAt = messageTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result.add(0, cMessage);
        }
        return result;
    }
}
