/*
 * Binds a chat's list of ChatItem entries to a RecyclerView, choosing a row layout from each
 * item's type: 0 is a date header, 1 a sent message and any other value a received message. Index
 * 0 holds the newest entry, and addMessageWithDateCheck and updateMessage write there, while add
 * appends to the end. Voice messages are cached in the app's files directory under the last path
 * segment of their URL. They are downloaded on a worker thread on first tap, timed with a
 * throwaway MediaPlayer and played through the shared PlaybackManager. Long presses open
 * MessageOptionsBottomSheet, and delete, reply and resend requests go back to the host through
 * ViewHolderClicks.
 */
package com.sytelor.app.charsoogh.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rnad.imi24.app.ConstantsFlavors;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.FullScreenImageActivity;
import com.sytelor.app.charsoogh.activity.PlaybackManager;
import com.sytelor.app.charsoogh.model.ChatItem;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.MessageOptionsBottomSheet;
import com.sytelor.app.charsoogh.utils.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import saman.zamani.persiandate.PersianDate;

/**
 * The adapter keeps no copy of its data. The list given to the constructor is changed in place by
 * add, replaceAll, addMessageWithDateCheck, updateMessage and the local delete, so the caller's
 * list object sees every change.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ordered newest first: index 0 is the latest message or header, and older rows follow.
     */
    private ArrayList<ChatItem> chatItems;

    /**
     * Delete, reply and resend work is handed to this listener. The adapter only edits its own
     * list itself for deletes of items that have no server ids.
     */
    ViewHolderClicks clicks;
    /**
     * Besides inflating and resources, this must be an Activity for runOnUiThread in playVoice and
     * an AppCompatActivity for the bottom sheet in longClick, because both places cast it.
     */
    Context context;
    /**
     * Both names label the quoted author in a reply preview: selfName when the quoted message's
     * userId matches the session user, userName otherwise.
     */
    String userName; //other user name; not me
    String selfName; //my name
    /**
     * One flag for the whole adapter: while it is true, every sent item with id 0 shows the error
     * icon instead of the pending clock, not only the newest one. It is set by
     * addMessageWithDateCheck and updateMessage and cleared when resend is picked.
     */
    boolean canNotSendMessage = false;

    /**
     * clicksListener is called without null checks from the dialog and the bottom sheet, so it
     * must be non-null.
     */
    public ChatAdapter(Context context, ArrayList<ChatItem> chatItems, String userName, String selfName, ViewHolderClicks clicksListener) {
        this.chatItems = chatItems;
        this.context = context;
        this.userName = userName;
        this.selfName = selfName;
        this.clicks = clicksListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type doubles as the view type, so the codes here must match the ones
        // onCreateViewHolder switches on.
        return chatItems.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 0 or 1 falls to the received layout, so an unknown code still
        // renders as an incoming message.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date, parent, false);
            return new DateViewHolder(view);
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageViewHolder(view);
        } else { // MESSAGE_RECEIVED
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageViewHolder(view);
        }
    }

    /**
     * Callbacks the host implements to act on user choices. The position is the adapter index
     * captured when the row was bound, except for a delete from the bottom sheet, which reads the
     * holder's current position.
     */
    public interface ViewHolderClicks {
        void onClickDelete(ChatItem chatItem, int position);

        /**
         * longClick passes userName as user_name_other and selfName as user_name_sender, in that
         * order.
         */
        void onClickReply(ChatItem chatItem, int position, String user_name_other, String user_name_sender);

        /**
         * Invoked from the error icon's menu. The host retries the send, and the shown code
         * expects the result to come back through updateMessage, which reports on row 0.
         */
        void onClickResendMessage(ChatItem chatItem);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Listeners set below capture this chatItem and position. When a row is rebound, each
        // listener that the new item's branch sets replaces the old one.
        ChatItem chatItem = chatItems.get(position);
        // A fresh Session is built per bind. It is only read for the current user id in the reply
        // header.
        Session session = new Session(context);

        if (holder instanceof DateViewHolder) {
            // Date rows are still created when the flavor hides dates. Only their text goes GONE,
            // so adapter positions stay the same either way.
            if (ConstantsFlavors.showDateInChat) {
                ((DateViewHolder) holder).dateText.setVisibility(View.VISIBLE);
                ((DateViewHolder) holder).dateText.setText(chatItem.content);
            } else {
                ((DateViewHolder) holder).dateText.setVisibility(View.GONE);
            }
        } else if (holder instanceof SentMessageViewHolder) {

            // Sending responsibility
            if (Helper.checkString(chatItem.content)) {
                ((SentMessageViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).messageText.setText(chatItem.content);
            } else {
                ((SentMessageViewHolder) holder).messageText.setVisibility(View.GONE);
            }


            // Checks run in this order: server media URL, then local bitmap, local uri, local
            // voice file, and plain text last. Only the first match shapes the row.
            if (chatItem.media != null && Helper.checkString(chatItem.media.mediaUrl)) {
                // mediaType is matched by prefix, e.g. audio/ogg goes to the voice branch and
                // image/jpeg to the image branch. mediaType must be non-null whenever mediaUrl is
                // set.
                if (chatItem.media.mediaType.startsWith("audio")) {

                    // The cache name is the text after the last '/', e.g. a URL ending in /v/x.ogg
                    // maps to x.ogg in getFilesDir(). playVoice derives the same path, so both
                    // agree on whether the file is cached.
                    String fileName = chatItem.media.mediaUrl.substring(chatItem.media.mediaUrl.lastIndexOf('/') + 1);
                    File audioFile = new File(context.getFilesDir(), fileName);
                    String filePath = audioFile.getAbsolutePath();
                    if (audioFile.exists()) {  //بررسی وجود فایل صوتی
                        // Duration is read asynchronously from the cached file. Until the player
                        // is prepared, the text view keeps whatever it showed before.
                        setupVoiceDuration(filePath, ((SentMessageViewHolder) holder).tv_audio_duration);
                    } else {
                        ((SentMessageViewHolder) holder).tv_audio_duration.setText("۰۰:۰۰");
                    }

                    ((SentMessageViewHolder) holder).load_message.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.VISIBLE);
                    ((SentMessageViewHolder) holder).progress_play_audio.setVisibility(View.GONE);

                    // playVoice chooses the button from the cache state: a play icon and handler
                    // when the file exists, a download icon and handler otherwise.
                    playVoice(((SentMessageViewHolder) holder).image_play_audio, chatItem.media.mediaUrl, ((SentMessageViewHolder) holder).seekbar_audio, ((SentMessageViewHolder) holder).itemView, ((SentMessageViewHolder) holder).tv_audio_duration);
                } else if (chatItem.media.mediaType.startsWith("image")) {

                    ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                    ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).load_message.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).image_view_message.setVisibility(View.VISIBLE);

                    // CenterCrop runs before RoundedCorners(12), so the corners are rounded on the
                    // cropped image rather than on the source bitmap.
                    Glide.with(context).load(chatItem.media.mediaUrl).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(12)))).into(((SentMessageViewHolder) holder).image_view_message);
                    ((SentMessageViewHolder) holder).image_view_message.setOnClickListener(new View.OnClickListener() { //چنانچه تصویر را انتخاب کرد باید حالت فول اسکرین را نمایش بدهد
                        @Override
                        public void onClick(View view) {
                            // The full-screen screen receives the image URL in the p2 extra.
                            Intent intent = new Intent(context, FullScreenImageActivity.class);
                            intent.putExtra("p2", chatItem.media.mediaUrl);
                            context.startActivity(intent);
                        }
                    });

                    ((SentMessageViewHolder) holder).image_view_message.setOnLongClickListener(view -> {
                        // Giving the image a click listener makes it take presses itself, so it
                        // needs its own long-press handler to open the same options as the rest of
                        // the bubble.
                        return longClick(chatItem, holder, position);
                    });
                }
            } else if (chatItem.bitmapImage != null) {
                ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                ((SentMessageViewHolder) holder).load_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).image_view_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).image_view_message.setImageBitmap(chatItem.bitmapImage);

            } else if (chatItem.uriImage != null) {
                ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                ((SentMessageViewHolder) holder).load_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).image_view_message.setVisibility(View.VISIBLE);

                // A local image uri gets the same Glide transforms as server images. load_message
                // stays visible because this branch runs only while no mediaUrl is set.
                Glide.with(context).load(chatItem.uriImage).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(12)))).into(((SentMessageViewHolder) holder).image_view_message);

            } else if (chatItem.fileVoice != null) {
                ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.GONE);
                ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).progress_play_audio.setVisibility(View.VISIBLE);

            } else {
                ((SentMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                ((SentMessageViewHolder) holder).load_message.setVisibility(View.GONE);
                ((SentMessageViewHolder) holder).image_view_message.setVisibility(View.GONE);
                ((SentMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);

            }

            // sent responsibility
            if (chatItem.id != 0) {
                ((SentMessageViewHolder) holder).iv_error_send_message.setVisibility(View.GONE);
                // A confirmed item (id non-zero) shows its age only when createdAt is non-empty,
                // but the age text is computed from dateAndTime, not from createdAt.
                if (Helper.checkString(chatItem.createdAt)) {
                    ((SentMessageViewHolder) holder).iv_watch.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).timeText.setVisibility(View.VISIBLE);
                    ((SentMessageViewHolder) holder).timeText.setText(General.timeAgo(context, null, chatItem.dateAndTime));
                } else {
                    ((SentMessageViewHolder) holder).iv_watch.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).timeText.setVisibility(View.GONE);
                }
            } else {
                // Items with id 0 have not been confirmed. The adapter-wide flag decides between
                // the pending clock and the error icon.
                if (canNotSendMessage) {
                    //message not sent to server, show error icon
                    ((SentMessageViewHolder) holder).iv_watch.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).timeText.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).iv_error_send_message.setVisibility(View.VISIBLE);
                } else {
                    ((SentMessageViewHolder) holder).iv_watch.setVisibility(View.VISIBLE);
                    ((SentMessageViewHolder) holder).timeText.setVisibility(View.GONE);
                    ((SentMessageViewHolder) holder).iv_error_send_message.setVisibility(View.GONE);
                }
            }

            // The error icon opens a two-entry menu. It is wired on every bind, but the icon is
            // visible only while a send has failed.
            if (((SentMessageViewHolder) holder).iv_error_send_message != null) {
                ((SentMessageViewHolder) holder).iv_error_send_message.setOnClickListener(v -> {
                    // The labels come from resources, so the chosen entry can be matched back by
                    // its text below.
                    String[] options = new String[]{context.getString(R.string.resend), context.getString(R.string.delete)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setItems(options, (dialog, which) -> {
                        String selected = options[which];
                        // The selection is matched by label text rather than by index, so the two
                        // resource strings must differ.
                        if (selected.equals(context.getString(R.string.resend))) {
                            clicks.onClickResendMessage(chatItem);
                            canNotSendMessage = false;
                            // Only row 0 is refreshed after a resend, on the basis that the newest
                            // entry is the one that failed. Clearing the flag turns every other
                            // pending row back to the clock on its next bind.
                            notifyItemChanged(0);
                        } else if (selected.equals(context.getString(R.string.delete))) {
                            // Both ids must be non-zero for the server-side delete. Otherwise the
                            // item only exists locally and is dropped from the list.
                            if (chatItem.id != 0 && chatItem.chatId != 0) {

                                //message has ids, it must get deleted from server
                                clicks.onClickDelete(chatItem, position);
                            } else {
                                // remove(Object) drops the first entry equal to this item. The
                                // captured position is not used for local deletes.
                                chatItems.remove(chatItem);
                            }
                            // Both paths end in a full refresh, because every position after the
                            // removed row shifts.
                            notifyDataSetChanged();
                        }
                    });

                    builder.show();
                });
            }

            // The preview needs a quoted message with a non-zero id and non-empty text. Without
            // both, the reply view is hidden.
            if (chatItem.messageReplied != null && chatItem.messageReplied.id != 0 && Helper.checkString(chatItem.messageReplied.content)) {
                ((SentMessageViewHolder) holder).reply_view.setVisibility(View.VISIBLE);
                // The session's user id must parse as an int. Integer.parseInt throws
                // NumberFormatException otherwise, which would abort the bind.
                if (chatItem.messageReplied.userId == Integer.parseInt(session.getUserId())) {
                    ((SentMessageViewHolder) holder).user_name_reply.setText(selfName);
                } else {
                    ((SentMessageViewHolder) holder).user_name_reply.setText(userName);
                }

                if (Helper.checkString(chatItem.messageReplied.content)) {
                    ((SentMessageViewHolder) holder).text_reply.setVisibility(View.VISIBLE);
                    ((SentMessageViewHolder) holder).text_reply.setText(chatItem.messageReplied.content);
                } else {
                    ((SentMessageViewHolder) holder).text_reply.setVisibility(View.GONE);
                }
            } else {
                ((SentMessageViewHolder) holder).reply_view.setVisibility(View.GONE);
            }
        } else if (holder instanceof ReceivedMessageViewHolder) {

            // Received text follows the same rule as sent text: it is shown only when checkString
            // accepts it.
            if (Helper.checkString(chatItem.content)) {
                ((ReceivedMessageViewHolder) holder).messageText.setVisibility(View.VISIBLE);
                ((ReceivedMessageViewHolder) holder).messageText.setText(chatItem.content);
            } else {
                ((ReceivedMessageViewHolder) holder).messageText.setVisibility(View.GONE);
            }

            // Received rows have no local-image or pending states. Without a mediaUrl, they go
            // straight to the text layout.
            if (chatItem.media != null && Helper.checkString(chatItem.media.mediaUrl)) {
                if (chatItem.media.mediaType.startsWith("audio")) {
                    // The cache name is derived the same way as for sent rows, so a voice file
                    // downloaded from either side is found by both.
                    String fileName = chatItem.media.mediaUrl.substring(chatItem.media.mediaUrl.lastIndexOf('/') + 1);
                    File audioFile = new File(context.getFilesDir(), fileName);

                    String filePath = audioFile.getAbsolutePath();
                    if (audioFile.exists()) {  //بررسی وجود فایل صوتی
                        setupVoiceDuration(filePath, ((ReceivedMessageViewHolder) holder).tv_audio_duration);
                    } else {
                        ((ReceivedMessageViewHolder) holder).tv_audio_duration.setText("۰۰:۰۰");
                    }

                    ((ReceivedMessageViewHolder) holder).ll_view_message.setVisibility(View.GONE);
                    ((ReceivedMessageViewHolder) holder).ll_view_voice.setVisibility(View.VISIBLE);
                    ((ReceivedMessageViewHolder) holder).progress_play_audio.setVisibility(View.GONE);
                    // The received voice row gets the same download-then-play button as a sent
                    // one.
                    playVoice(((ReceivedMessageViewHolder) holder).image_play_audio, chatItem.media.mediaUrl, ((ReceivedMessageViewHolder) holder).seekbar_audio, ((ReceivedMessageViewHolder) holder).itemView, ((ReceivedMessageViewHolder) holder).tv_audio_duration);

                } else if (chatItem.media.mediaType.startsWith("image")) {
                    ((ReceivedMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                    ((ReceivedMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                    ((ReceivedMessageViewHolder) holder).image_view_message.setVisibility(View.VISIBLE);

                    // Same crop-then-round transform as sent images, loaded from the server URL.
                    Glide.with(context).load(chatItem.media.mediaUrl).apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(12)))).into(((ReceivedMessageViewHolder) holder).image_view_message);
                    ((ReceivedMessageViewHolder) holder).image_view_message.setOnClickListener(new View.OnClickListener() { //چنانچه تصویر را انتخاب کرد باید حالت فول اسکرین را نمایش بدهد
                        @Override
                        public void onClick(View view) {
                            // Opens the same full-screen viewer with the URL in the p2 extra.
                            Intent intent = new Intent(context, FullScreenImageActivity.class);
                            intent.putExtra("p2", chatItem.media.mediaUrl);
                            context.startActivity(intent);
                        }
                    });

                    ((ReceivedMessageViewHolder) holder).image_view_message.setOnLongClickListener(view -> longClick(chatItem, holder, position));
                } else {
                    ((ReceivedMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                    ((ReceivedMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                    ((ReceivedMessageViewHolder) holder).image_view_message.setVisibility(View.GONE);
                }
            } else {
                ((ReceivedMessageViewHolder) holder).ll_view_message.setVisibility(View.VISIBLE);
                ((ReceivedMessageViewHolder) holder).ll_view_voice.setVisibility(View.GONE);
                ((ReceivedMessageViewHolder) holder).image_view_message.setVisibility(View.GONE);
            }


            // received responsibility
            ((ReceivedMessageViewHolder) holder).timeText.setText(General.timeAgo(context, null, chatItem.dateAndTime));

            // The reply preview rule matches sent rows: the author is labelled by comparing the
            // quoted userId with the session user id.
            if (chatItem.messageReplied != null && chatItem.messageReplied.id != 0 && Helper.checkString(chatItem.messageReplied.content)) {
                ((ReceivedMessageViewHolder) holder).reply_view.setVisibility(View.VISIBLE);
                if (chatItem.messageReplied.userId == Integer.parseInt(session.getUserId())) {
                    ((ReceivedMessageViewHolder) holder).user_name_reply.setText(selfName);
                } else {
                    ((ReceivedMessageViewHolder) holder).user_name_reply.setText(userName);
                }

                if (Helper.checkString(chatItem.messageReplied.content)) {
                    ((ReceivedMessageViewHolder) holder).text_reply.setVisibility(View.VISIBLE);
                    ((ReceivedMessageViewHolder) holder).text_reply.setText(chatItem.messageReplied.content);
                } else {
                    ((ReceivedMessageViewHolder) holder).text_reply.setVisibility(View.GONE);
                }
            } else {
                ((ReceivedMessageViewHolder) holder).reply_view.setVisibility(View.GONE);
            }
        }

        // The bubble's long press is installed last and only for message rows. Date rows get none.
        if (holder instanceof SentMessageViewHolder || holder instanceof ReceivedMessageViewHolder) {
            holder.itemView.setOnLongClickListener(view -> longClick(chatItem, holder, position));
        }
    }

    @Override
    public int getItemCount() {
        return chatItems.size();
    }


    /**
     * Appends at the end, where the oldest rows sit, since newer ones go in at index 0. The
     * JSONException is only declared here.
     */
    public void add(ArrayList<ChatItem> newChatItems) throws JSONException {
        chatItems.addAll(newChatItems);
        notifyDataSetChanged();
    }

    /**
     * Copies the items into the adapter's own list instead of swapping the reference, so the list
     * object shared with the caller stays the same.
     */
    public void replaceAll(ArrayList<ChatItem> chatItems) throws JSONException {
        this.chatItems.clear();
        this.chatItems.addAll(chatItems);
        notifyDataSetChanged();
    }

    /**
     * Inserts a new message at index 0 and, when its day differs from the newest date header, a
     * header for that day right after it. createdAt must match yyyy-MM-dd HH:mm:ss, or parse
     * throws ParseException before the list is touched. The flag is stored first, so it applies to
     * the rows this call inserts.
     */
    public void addMessageWithDateCheck(ChatItem message, ChatItem.MessageReplied messageReplied, Boolean canNotSendMessage) throws ParseException {
        this.canNotSendMessage = canNotSendMessage;
        // A copy is inserted, so later changes to message are not seen by the adapter. Only the
        // quoted message differs from the original, replaced by messageReplied.
        ChatItem cMessage = new ChatItem(message.id, message.chatId, message.type, message.content, message.createdAt, message.userId, messageReplied, message.media, message.bitmapImage, message.uriImage, message.fileVoice, message.dateAndTime);

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = inputFormat.parse(cMessage.createdAt);

        // The header label is the Persian calendar day number plus the month name, and headers are
        // compared only by that label.
        PersianDate persianDate = new PersianDate(date);

        String messageDate = persianDate.getShDay() + " " + persianDate.monthName();
        // The time uses the device's default locale and time zone. A stamp whose clock part is
        // 14:05:30 gives 14:05, which is stored in createdAt of both new rows.
        String messageTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);

        if (!chatItems.isEmpty()) {
            String latestDate = "";

            // Scanning from index 0, the first date row found is the newest header, because
            // headers are always inserted at the front.
            for (ChatItem chatItem : chatItems) {
                if (chatItem.type == 0) {
                    latestDate = chatItem.content;
                    break;
                }
            }

            // If no header exists yet, latestDate stays empty, never equals a label, and a header
            // is added.
            if (!messageDate.equals(latestDate)) {
                // Type 0 makes it a date row. Only the day label and time are filled in.
                ChatItem dateItem = new ChatItem(0, 0, 0, messageDate, null, 0, null, null, null, null, null, null);
                dateItem.createdAt = messageTime;
                // The header goes in first, and the message is then placed above it at index 0,
                // leaving the order message, header, older rows.
                chatItems.add(0, dateItem);
                notifyItemInserted(0);
            }
            cMessage.createdAt = messageTime;
            chatItems.add(0, cMessage);
            // Each insert at 0 is reported on its own, so adding a header produces two
            // notifications.
            notifyItemInserted(0);
        } else {
            // With an empty list, the header and message are always added together and reported as
            // a single range of two.
            ChatItem dateItem = new ChatItem(0, 0, 0, messageDate, null, 0, null, null, null, null, null, null);
            dateItem.createdAt = messageTime;
            chatItems.add(0, dateItem);

            cMessage.createdAt = messageTime;
            chatItems.add(0, cMessage);
            notifyItemRangeInserted(0, 2);
        }
    }


    /**
     * The text is stored as a plain-text clip labelled Message.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Message", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Reports a send result for the newest row. On failure it only raises the adapter-wide flag
     * and leaves row 0 as it is. On success it replaces row 0 with message, whose non-zero id
     * switches the row to the time display.
     */
    public void updateMessage(ChatItem message, Boolean canNotSendMessage) {
        if (canNotSendMessage) {
            this.canNotSendMessage = canNotSendMessage;
            notifyItemChanged(0);
        } else {
            // The list must be non-empty here. set(0, …) throws IndexOutOfBoundsException
            // otherwise.
            chatItems.set(0, message);
            notifyItemChanged(0);
        }
    }


    /**
     * Wires the voice button for a URL. If the cached file exists, a tap starts playback.
     * Otherwise a tap downloads the file first and then turns the button into a play button.
     */
    private void playVoice(ImageView image_play_audio, String url, SeekBar seekbar_audio, View itemView, TextView tv_audio_duration) {
        // A URL with no '/' maps to itself, since lastIndexOf gives -1 and the substring then
        // starts at 0.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        File audioFile = new File(context.getFilesDir(), fileName);

        String filePath = audioFile.getAbsolutePath();
        if (audioFile.exists()) {
            image_play_audio.setImageResource(R.drawable.baseline_play_arrow_24);
            image_play_audio.setOnClickListener(view1 -> {
                // With autoPlay true, this first tap both installs the play/pause toggle and
                // starts playback.
                setupMediaPlayer(itemView, filePath, image_play_audio, seekbar_audio, tv_audio_duration, true);
            });
        } else {
            image_play_audio.setImageResource(R.drawable.download_ic);

            image_play_audio.setOnClickListener(view1 -> {
                // The callback arrives on the download's worker thread, so the view changes are
                // posted to the main thread through the Activity cast.
                downloadFile(url, filePath, new DownloadCallback() {
                    @Override
                    public void onDownloadComplete(boolean success) {
                        ((Activity) context).runOnUiThread(() -> {
                            if (success) {
                                File audioFile = new File(filePath);
                                // Even on success, an empty file is treated as incomplete. The
                                // download handler then stays, so the next tap downloads again.
                                if (audioFile.exists() && audioFile.length() > 0) { // بررسی تمام‌شدن دانلود
                                    image_play_audio.setImageResource(R.drawable.baseline_play_arrow_24);
                                    // The duration is filled in now, because the earlier bind
                                    // showed the zero placeholder while the file was missing.
                                    setupVoiceDuration(filePath, tv_audio_duration);

                                    // After a download, the tap only swaps in the play handler.
                                    // Playback starts on the next tap.
                                    image_play_audio.setOnClickListener(view2 -> {
                                        setupMediaPlayer(itemView, filePath, image_play_audio, seekbar_audio, tv_audio_duration, true);
                                    });
                                } else {
                                    Toast.makeText(context, R.string.the_file_is_incomplete, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // On failure, the download icon and handler stay, so the user can
                                // retry by tapping again.
                                Toast.makeText(context, context.getString(R.string.error_downloading_file), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * Replaces the button's click handler with a play/pause toggle. With autoPlay true, playback also
     * starts immediately, so the tap that calls this both installs the toggle and starts playing.
     */
    private void setupMediaPlayer(View itemView, String filePath, ImageView imagePlaySet, SeekBar seekbarAudio, TextView tvAudioDuration, boolean autoPlay) {
        // PlaybackManager is a single shared instance for every row. isPlaying is asked with this
        // row's file path, so each row checks only its own file.
        PlaybackManager playbackManager = PlaybackManager.getInstance();

        imagePlaySet.setOnClickListener(v -> {
            // While this file plays, a tap pauses it. Otherwise a tap calls play again for this
            // path.
            if (playbackManager.isPlaying(filePath)) {
                playbackManager.pause();
            } else {
                playbackManager.play(
                        filePath,
                        imagePlaySet,
                        seekbarAudio,
                        tvAudioDuration,
                        () -> {
                            // برگرداندن دکمه به حالت اولیه
                            rotateButton(imagePlaySet, 0f);
                            // When playback finishes, the rotation is animated back to 0 and the
                            // play icon is restored.
                            imagePlaySet.setImageResource(R.drawable.baseline_play_arrow_24);
                        }
                );
            }
        });

        // The auto-start callback restores the icon but does not reset the rotation.
        if (autoPlay) {
            // شروع خودکار پخش
            playbackManager.play(
                    filePath,
                    imagePlaySet,
                    seekbarAudio,
                    tvAudioDuration,
                    () -> imagePlaySet.setImageResource(R.drawable.baseline_play_arrow_24)
            );
        }

        // کنترل Seekbar
        seekbarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags on this row's playing file change the time text, with progress
                // formatted as milliseconds. Progress changes made by code are ignored here.
                if (fromUser && playbackManager.isPlaying(filePath)) {
                    tvAudioDuration.setText(formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // اضافه کردن شنونده برای مدیریت پایان پخش در اسکرول
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // نیازی به تغییر خاصی نیست
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // وقتی Item از دید خارج می‌شود، مدیا پلیر را متوقف کنید
                if (playbackManager.isPlaying(filePath)) {
                    // Scrolling a playing row off screen stops playback. A new attach listener is
                    // added to the row's view on each setupMediaPlayer call.
                    playbackManager.stop();
                }
            }
        });
    }

    private void rotateButton(ImageView imagePlaySet, float angle) {
        // Animates from the current rotation to angle over 300 ms, so calling it again with the
        // angle already reached changes nothing visible.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(imagePlaySet, "rotation", imagePlaySet.getRotation(), angle);
        rotation.setDuration(300);
        rotation.start();
    }

    // متد کمکی برای بروزرسانی Seekbar و مدت زمان
    private void updateSeekBar(Handler handler, View itemView, SeekBar seekBar, MediaPlayer mediaPlayer, TextView mediaDuration) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                mediaDuration.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                // اگر صدا در حال پخش است، بروزرسانی را ادامه بده
                handler.postDelayed(() -> updateSeekBar(handler, itemView, seekBar, mediaPlayer, mediaDuration), 500);
            }
        } catch (IllegalStateException e) {
            // مدیریت خطاها
            e.printStackTrace();
        }
    }


    /**
     * Streams url into filePath on a new thread and reports the outcome through callback from that
     * worker thread, not the main thread.
     */
    private void downloadFile(String url, String filePath, ChatAdapter.DownloadCallback callback) {
        new Thread(() -> {
            try {
                URL fileUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
                // Only a 200 response is accepted. Any other status reports failure before a file
                // is opened for writing.
                connection.connect();

                // بررسی کد پاسخ HTTP برای اطمینان از موفقیت
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onDownloadComplete(false);
                    return;
                }

                // بستن جریان‌های ورودی و خروجی
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(filePath)) {
                    // Uses a 4096-byte buffer. read returns -1 at end of stream, and each write
                    // copies only the bytesRead bytes that were filled.
                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    // خواندن داده‌ها از ورودی و نوشتن در خروجی
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                }

                // Success is reported after try-with-resources has closed both streams, so the
                // file is complete on disk when the callback runs.
                callback.onDownloadComplete(true); // اطلاع از موفقیت
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one partway through the copy, reports failure and drops
                // the partial file, so the next bind offers the download again.
                new File(filePath).delete();
                callback.onDownloadComplete(false); // اطلاع از خطا
            }
        }).start();
    }

    /**
     * Reads a file's length with a throwaway MediaPlayer. prepareAsync returns at once, and the
     * prepared or error listener later fills the text and releases the player.
     */
    private void setupVoiceDuration(String audioPath, TextView text_voice_chat) {
        MediaPlayer audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(audioPath);
            audioPlayer.prepareAsync(); // آماده‌سازی ناهمگام
        } catch (Exception e) {
            e.printStackTrace();
            text_voice_chat.setText("خطا"); // نمایش پیغام خطا در صورت بروز مشکل
            return;
        }

        // وقتی فایل آماده پخش است
        audioPlayer.setOnPreparedListener(mp -> {
            // getDuration is in milliseconds and is shown as mm:ss.
            String duration = formatDuration(mp.getDuration());
            text_voice_chat.setText(duration);
            audioPlayer.release(); // آزادسازی منابع پس از دریافت مدت زمان
        });

        // در صورت بروز خطا
        audioPlayer.setOnErrorListener((mp, what, extra) -> {
            text_voice_chat.setText("خطا");
            audioPlayer.release();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });
    }

    /**
     * Converts milliseconds to mm:ss without capping minutes. 125000 is 125 s, giving 02:05, and
     * 3725000 gives 62:05. Any part under a second is dropped.
     */
    private String formatDuration(int duration) {
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / 1000) / 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Opens the options sheet for a message row. An item with id 0 returns false, so the press is
     * not consumed and unsent items get no sheet. Otherwise the sheet is shown and the method
     * returns true.
     */
    private boolean longClick(ChatItem item, RecyclerView.ViewHolder holder, int position) {
        if (item.id == 0) {
            return false;
        } else {
            // نمایش BottomSheet
            MessageOptionsBottomSheet bottomSheet = new MessageOptionsBottomSheet();

            if (holder instanceof SentMessageViewHolder) {
                // Sent rows pass false and received rows pass true.
                bottomSheet.setIsUser(false);
            } else {
                bottomSheet.setIsUser(true);
            }

            // بررسی زمان حذف پیام
            boolean isDeleteEnabled = false;
            try {
                // A missing or unparsable stamp leaves delete off. For example, a stamp 45 s old
                // gives 45000, which is allowed, and one 61 s old gives 61000, which is refused. A
                // stamp in the future gives a negative difference, which is allowed.
                if (Helper.checkString(item.dateAndTime)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    long messageTimeMillis = sdf.parse(item.dateAndTime).getTime();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Deleting is allowed for 60000 ms after the stamp. Clock and parse use the
                    // device's default time zone.
                    isDeleteEnabled = (currentTimeMillis - messageTimeMillis) <= 60000; // 60 ثانیه
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            bottomSheet.setDeleteEnabled(isDeleteEnabled);
            // Copied to an effectively final local so the anonymous listener can read it.
            boolean finalIsDeleteEnabled = isDeleteEnabled;
            bottomSheet.setListener(new MessageOptionsBottomSheet.MessageOptionsListener() {
                @Override
                public void onCopyMessage() {
                    // کپی متن پیام
                    if (Helper.checkString(item.content)) {
                        // Only non-empty text is copied. Media-only messages get a toast saying
                        // there is nothing to copy.
                        copyToClipboard(context, item.content);
                        Toast.makeText(context, context.getString(R.string.message_text_copied), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.there_is_no_text_to_copy), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onReplyMessage() {
                    // A reply uses the position captured at bind time.
                    clicks.onClickReply(item, position, userName, selfName);
                }

                @Override
                public void onDeleteMessage() {
                    // Delete re-checks the flag computed when the sheet opened, not the current
                    // time. It passes the holder's current binding position, which can be
                    // RecyclerView.NO_POSITION (-1) if the row was removed in the meantime.
                    if (finalIsDeleteEnabled) {
                        // اگر در زمان مجاز هستیم، حذف پیام
                        clicks.onClickDelete(item, holder.getBindingAdapterPosition());
                    }
                }
            });
            // The sheet needs the Activity's support fragment manager, and it is shown under the
            // tag MessageOptionsBottomSheet.
            bottomSheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "MessageOptionsBottomSheet");
            return true;
        }
    }

    // کلاس برای ViewHolder پیام دریافتی
    static class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Received rows have no pending, error or local-upload views. Text, reply preview, image
         * and voice controls are all they carry.
         */
        TextView messageText, timeText, user_name_reply, text_reply, tv_audio_duration;
        ImageView image_view_message, image_play_audio;
        LinearLayout reply_view, ll_view_voice, ll_view_message;
        ProgressBar progress_play_audio;
        SeekBar seekbar_audio;

        /**
         * Each view is looked up once per inflated row and reused across binds.
         */
        public ReceivedMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            user_name_reply = itemView.findViewById(R.id.user_name_reply);
            text_reply = itemView.findViewById(R.id.text_reply);
            reply_view = itemView.findViewById(R.id.reply_view);
            image_view_message = itemView.findViewById(R.id.image_view_message);
            tv_audio_duration = itemView.findViewById(R.id.tv_audio_duration);
            ll_view_message = itemView.findViewById(R.id.ll_view_message);
            image_play_audio = itemView.findViewById(R.id.image_play_audio);
            seekbar_audio = itemView.findViewById(R.id.seekbar_audio);
            ll_view_voice = itemView.findViewById(R.id.ll_view_voice);
            progress_play_audio = itemView.findViewById(R.id.progress_play_audio);
        }
    }

    // کلاس برای ViewHolder پیام ارسالی
    static class SentMessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * load_message is the spinner for local images, iv_watch marks a pending send, and
         * iv_error_send_message marks a failed one.
         */
        TextView messageText, timeText, user_name_reply, text_reply, tv_audio_duration;
        ImageView image_view_message;
        LinearLayout reply_view, ll_view_voice, ll_view_message;
        ProgressBar load_message;
        ImageView iv_watch, iv_error_send_message, image_play_audio;
        SeekBar seekbar_audio;
        ProgressBar progress_play_audio;

        /**
         * Each view is looked up once per inflated row and reused across binds.
         */
        public SentMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            user_name_reply = itemView.findViewById(R.id.user_name_reply);
            text_reply = itemView.findViewById(R.id.text_reply);
            reply_view = itemView.findViewById(R.id.reply_view);
            image_view_message = itemView.findViewById(R.id.image_view_message);
            load_message = itemView.findViewById(R.id.load_message);
            iv_watch = itemView.findViewById(R.id.iv_watch);
            iv_error_send_message = itemView.findViewById(R.id.iv_error_send_message);
            ll_view_voice = itemView.findViewById(R.id.ll_view_voice);
            image_play_audio = itemView.findViewById(R.id.image_play_audio);
            seekbar_audio = itemView.findViewById(R.id.seekbar_audio);
            tv_audio_duration = itemView.findViewById(R.id.tv_audio_duration);
            ll_view_message = itemView.findViewById(R.id.ll_view_message);
            progress_play_audio = itemView.findViewById(R.id.progress_play_audio);
        }
    }

    // کلاس برای ViewHolder تاریخ
    static class DateViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the day label, which is set from the item's content and hidden when the flavor
         * turns dates off.
         */
        TextView dateText;

        public DateViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.text_date);
        }
    }

    /**
     * Called from the download's worker thread: false for a non-200 status or any exception, true
     * once the file is written and closed.
     */
    public interface DownloadCallback {
        void onDownloadComplete(boolean success);
    }
}
