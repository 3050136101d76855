/*
 * Gson target for one chat's reply: a status flag and a data object holding the message list as
 * ChatItems and both users' info.
 */
package com.sytelor.app.charsoogh.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of getEachChatMessages: one page of messages, newest first, and the chat's info.
 */
public class GetSingleChat {
    @SerializedName("status")
    public boolean status;
    @SerializedName("data")
    public Data data;

    /**
     * messageLists is null, not empty, when the "messages" key is missing.
     */
    public static class Data {
        @SerializedName("messages")
        public ArrayList<ChatItem> messageLists;
        @SerializedName("info")
        public Info info;
    }

    /**
     * sender is this user, reciver the other one with the ad's title and the block states.
     */
    public static class Info {
        @SerializedName("sender")
        public User sender;
        @SerializedName("reciver")
        public User reciver;
    }

    /**
     * Both sides share this type; blockedMe and blockedUser default to false when their keys are
     * absent, so a missing flag reads as not blocked.
     */
    public static class User {
        @SerializedName("user_id")
        public int userId;
        @SerializedName("username")
        public String username;
        @SerializedName("avatar_url")
        public String avatarUrl;
        @SerializedName("post_title")
        public String postTitle;
        @SerializedName("blocked_me")
        public boolean blockedMe;
        @SerializedName("blocked_user")
        public boolean blockedUser;
    }
}
