/*
 * Gson target for a chat-list reply: a status flag and the chats array, which stays null when the
 * key is absent.
 */
package com.sytelor.app.charsoogh.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of getUserChats: one page of the user's chats, newest first.
 */
public class GetChatList {
    @SerializedName("status")
    public boolean status;
    @SerializedName("chats")
    public ArrayList<ChatList> chatLists;
}
