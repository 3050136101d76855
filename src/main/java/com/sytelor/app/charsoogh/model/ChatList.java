/*
 * Gson maps one chat-list entry from its JSON keys to public fields. The last message nests as a
 * ChatItem and both users as the small User class.
 */
package com.sytelor.app.charsoogh.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of the chat list: the chat, its ad, the two users (reciver is the other user, sender
 * this one), the last message, the unread count and whether this user has blocked the other.
 */
public class ChatList implements Serializable {
    @SerializedName("id")
    public int id;
    @SerializedName("post_id")
    public int postId;
    @SerializedName("ad_title")
    public String adTitle;
    @SerializedName("ad_img")
    public String adImg;
    @SerializedName("last_message")
    public ChatItem lastMessage;
    /**
     * Both unreadCount and blockStatus default to 0 and false when their keys are absent.
     */
    @SerializedName("unread_count")
    public int unreadCount;
    @SerializedName("block_status")
    public boolean blockStatus;
    /**
     * The field keeps the same spelling as the JSON key "reciver" it is mapped from.
     */
    @SerializedName("reciver")
    public User reciver;
    @SerializedName("sender")
    public User sender;

    public static class User implements Serializable {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
    }
}
