/*
 * Gson target that pairs a ChatList row with its ChatItem message; both are Serializable, so the
 * notice serializes as one object.
 */
package com.sytelor.app.charsoogh.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What a new-message notice carries: the chat as a list row and the message itself.
 */
public class NotificationMessage implements Serializable {
    @SerializedName("chat_item")
    public ChatList chatItem;
    @SerializedName("message_item")
    public ChatItem messageItem;
}
