/*
 * Renders the user's conversations, one row per chat with the ad thumbnail and title, the other
 * party's name, a preview of the last message, its relative time and an unread badge. A tap goes
 * to the owner through `ViewHolderClicks.onClickGoToChat`. A long press opens
 * `ChatOptionsBottomSheet`, whose delete and block choices also go back through
 * `ViewHolderClicks`, while "show ad" opens the ad screen directly. `reload`/`updateData` swap the
 * list, `add` appends and `clear` empties it, and each of these refreshes every row. The context
 * must be an `AppCompatActivity`, because the bottom sheet is shown through its fragment manager.
 */
package com.sytelor.app.charsoogh.adapters;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivitySingleAdvertise;
import com.sytelor.app.charsoogh.model.ChatList;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.ChatOptionsBottomSheet;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.VHB> {

    Context context;
    /**
     * Held by reference, not copied, so `add` and `clear` change the caller's list as well.
     */
    ArrayList<ChatList> data;
    ViewHolderClicks clicks;

    public ChatListAdapter(Context context, ArrayList<ChatList> items, ViewHolderClicks clicks) {
        this.context = context;
        this.data = items;
        this.clicks = clicks;

    }

    /**
     * Appends to whichever list was last supplied by the constructor, `reload` or `updateData`.
     */
    public void add(ArrayList<ChatList> moreitem) throws JSONException {
        data.addAll(moreitem);
        notifyDataSetChanged();
    }

    public void reload(ArrayList<ChatList> items) {
        this.data = items;
        notifyDataSetChanged();
    }

    @Override
    public VHB onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.chat_list_item, parent, false);
        return new VHB(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(VHB holder, int position) {
        // Any exception during binding is swallowed, and the remaining steps for that row are
        // skipped; the row then takes no taps, so it cannot act on the chat it showed before.
        try {
            ChatList chatList = data.get(position);

            Session session = Session.getInstance(context);

            // Hidden by default on every bind, because holders are recycled. Only a chat with a
            // last message and a non-zero unread count shows it again.
            holder.fl_unread.setVisibility(View.GONE);

            // Chats without an ad image fall back to the session's default image, with 12 px
            // rounded corners, at 200×200.
            if (!Helper.checkString(chatList.adImg)) {
                Glide.with(context).load(session.getDefaultImage())
                        .apply(bitmapTransform(new RoundedCorners(12)))
                        .apply(new RequestOptions().override(200, 200))
                        .into(holder.iv_adv);
            } else {
                // The ad image is center-cropped and then rounded with 12 px corners, at a 200×200
                // target size.
                Glide.with(context).load(chatList.adImg)
                        .apply(bitmapTransform(new RoundedCorners(12)))
                        .apply(bitmapTransform(new MultiTransformation<>(
                                new CenterCrop(), new RoundedCorners(12))))
                        .override(200, 200)
                        .apply(new RequestOptions().override(200, 200))
                        .into(holder.iv_adv);
            }

            ///ADV title
            if (Helper.checkString(chatList.adTitle)) {
                holder.tv_title_adv.setVisibility(View.VISIBLE);
                holder.tv_title_adv.setText(chatList.adTitle);
            } else {
                holder.tv_title_adv.setVisibility(View.GONE);
            }


            //check if chat has any message
            if (chatList.lastMessage != null) {

                ///User title
                if (!chatList.blockStatus) {
                    // For unblocked chats the receiver's name is shown when present; otherwise the
                    // name view is collapsed.
                    if (Helper.checkString(chatList.reciver.name)) {
                        holder.tv_user_name.setVisibility(View.VISIBLE);
                        holder.tv_user_name.setText(chatList.reciver.name);
                    } else {
                        holder.tv_user_name.setVisibility(View.GONE);
                    }
                } else {
                    // Blocked chats always show the fixed blocked-user label, whatever the
                    // receiver's name is.
                    holder.tv_user_name.setVisibility(View.VISIBLE);
                    holder.tv_user_name.setText(context.getString(R.string.blocked_user));
                }

                //last message
                if (Helper.checkString(chatList.lastMessage.content)) {
                    holder.tv_last_message.setText(chatList.lastMessage.content);
                } else if (!Helper.checkString(chatList.lastMessage.content)
                        && chatList.lastMessage.media != null && Helper.checkString(chatList.lastMessage.media.mediaUrl)) {
                    // A message with no text but a media URL is previewed by its MIME prefix.
                    // "audio/mpeg" shows the audio label, "image/jpeg" the image label, and any
                    // other type shows nothing.
                    if (chatList.lastMessage.media.mediaType.startsWith("audio")) {
                        holder.tv_last_message.setText(context.getString(R.string.audio_file));
                    } else if (chatList.lastMessage.media.mediaType.startsWith("image")) {
                        holder.tv_last_message.setText(context.getString(R.string.image));

                    } else {
                        holder.tv_last_message.setText("");
                    }

                } else {
                    holder.tv_last_message.setText("");
                }

                ///timestamp
                if (chatList.lastMessage.createdAt != null) {
                    // Time is measured from the moment of binding; it only updates when the row is
                    // rebound.
                    holder.tv_time_stamp.setText(General.timeAgo(context, new Date(), chatList.lastMessage.createdAt));
                } else {
                    holder.tv_time_stamp.setText("");
                }

                //seen/ not seen
                if (chatList.unreadCount != 0) {

                    // A 10 dp badge converted to pixels. At density 2.0 it becomes 20 × 20 px, and
                    // at 1.5 it becomes 15 × 15 px, since the cast truncates.
                    int sizeW = (int) (10 * context.getResources().getDisplayMetrics().density);
                    int sizeH = (int) (10 * context.getResources().getDisplayMetrics().density);
                    ViewGroup.LayoutParams layoutParams = holder.iv_seen.getLayoutParams();

                    layoutParams.width = sizeW;
                    layoutParams.height = sizeH;

                    // The params object is changed in place, so it is set again for the new size
                    // to take effect.
                    holder.iv_seen.setLayoutParams(layoutParams);
                    holder.iv_seen.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(R.drawable.badge_chat_ic)
                            .apply(new RequestOptions()
                                    .override(20, 20))
                            .into(holder.iv_seen);
                    holder.fl_unread.setVisibility(View.VISIBLE);
                } else {
                    holder.fl_unread.setVisibility(View.GONE);

                    holder.iv_seen.setVisibility(View.GONE);
                }


            } else {
                // A chat with no messages yet shows only the ad thumbnail and title. `fl_unread`
                // stays hidden from the earlier reset.
                holder.tv_user_name.setVisibility(View.GONE);
                holder.tv_last_message.setText("");
                holder.tv_time_stamp.setText("");
                holder.iv_seen.setVisibility(View.GONE);
            }

            // Positions are read when the option is chosen, not at bind time, so they follow later
            // inserts or removals. RecyclerView reports -1 when the row is no longer bound.
            holder.itemView.setOnLongClickListener(v -> {
                ChatOptionsBottomSheet sheet = new ChatOptionsBottomSheet();
                sheet.setBlocked(chatList.blockStatus);

                sheet.setListener(new ChatOptionsBottomSheet.ChatOptionsListener() {

                    @Override
                    public void onDeleteChat() {
                        clicks.onClickDeleteChat(chatList, holder.getBindingAdapterPosition());
                    }

                    @Override
                    public void onBlockUser() {
                        clicks.onClickBlockChat(chatList, holder.getBindingAdapterPosition());
                    }

                    @Override
                    public void onShowAd() {
                        Intent intent = new Intent(context, ActivitySingleAdvertise.class);
                        // The ad screen receives the post id as a string extra.
                        intent.putExtra("postId", String.valueOf(chatList.postId));
                        context.startActivity(intent);
                    }
                });

                // This cast is why the context must be an `AppCompatActivity`. A different context
                // throws here, when the long press happens.
                sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "ChatOptionsBottomSheet");
                return true;
            });


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unlike the long-press options, this passes the position captured when the
                    // row was bound.
                    clicks.onClickGoToChat(chatList, position);

                }
            });
        } catch (Exception ex) {
            // A row that failed to bind drops both listeners, so it takes no taps or long presses.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Has the same effect as `reload`: the list reference is replaced and every row is redrawn.
     */
    public void updateData(ArrayList<ChatList> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Rebinds one row so that the name line is rebuilt from the chat's current `blockStatus`.
     */
    public void updateBlockUser(int position) {
        notifyItemChanged(position);
    }


    public class VHB extends RecyclerView.ViewHolder {

        FrameLayout fl_unread;
        public ImageView iv_adv;
        public TextView tv_title_adv;
        public TextView tv_user_name;
        public TextView tv_last_message;
        public TextView tv_time_stamp;
        public ImageView iv_seen;

        public VHB(View itemView) {
            super(itemView);
            iv_adv = itemView.findViewById(R.id.iv_adv);
            tv_title_adv = itemView.findViewById(R.id.tv_title_adv);
            tv_user_name = itemView.findViewById(R.id.tv_user_name);
            tv_last_message = itemView.findViewById(R.id.tv_last_message);
            tv_time_stamp = itemView.findViewById(R.id.tv_time_stamp);
            iv_seen = itemView.findViewById(R.id.iv_seen);
            fl_unread = itemView.findViewById(R.id.fl_unread);

        }
    }

    /**
     * Implemented by the screen that owns the list. It receives the chat plus its adapter position
     * for open, delete and block.
     */
    public interface ViewHolderClicks {
        void onClickGoToChat(ChatList chatList, int position);

        void onClickDeleteChat(ChatList chatList, int position);

        void onClickBlockChat(ChatList chatList, int position);

    }

    /**
     * Empties the current list in place, which also empties the caller's list held by reference.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
}
