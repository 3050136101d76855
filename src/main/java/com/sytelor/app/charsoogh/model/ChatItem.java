/*
 * Maps one chat message between Gson and Java. The annotated fields come from the server's JSON
 * keys, type and dateAndTime map by their own field names, and the three transient media fields
 * pass through neither Gson nor Java serialization. The class and its nested types are
 * Serializable, so a whole message can be serialized with its reply and media parts.
 */
package com.sytelor.app.charsoogh.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;

/**
 * One chat message as the server sends it. type is set on the device: 0 a date header, 1 a
 * message of this user, 2 a message of the other user. bitmapImage, uriImage and fileVoice hold
 * the media of a message being sent, so it can be resent; they never travel.
 */
public class ChatItem implements Serializable {
    @SerializedName("id")
    public int id;
    @SerializedName("chat_id")
    public int chatId;
    public int type;
    @SerializedName("content")
    public String content;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("user_id")
    public int userId;
    /**
     * messageReplied and media stay null when the JSON omits them, so callers must check them
     * before use.
     */
    @SerializedName("message_replied")
    public MessageReplied messageReplied;
    @SerializedName("media")
    public Media media;
    public transient Bitmap bitmapImage;
    public transient Uri uriImage;
    public transient File fileVoice;
    public String dateAndTime;

    /**
     * Lets Gson create instances through a no-argument constructor and lets callers fill fields
     * one by one.
     */
    public ChatItem() {
    }

    public ChatItem(int id, int chatId, int type, String content, String createdAt, int userId, MessageReplied messageReplied, Media media, Bitmap bitmapImage, Uri uriImage, File fileVoice, String dateAndTime) {
        this.id = id;
        this.chatId = chatId;
        this.type = type;
        this.content = content;
        this.createdAt = createdAt;
        this.userId = userId;
        this.messageReplied = messageReplied;
        this.media = media;
        this.bitmapImage = bitmapImage;
        this.uriImage = uriImage;
        this.fileVoice = fileVoice;
        this.dateAndTime = dateAndTime;
    }

    /**
     * A short copy of the message being answered, with the id, content and name of the user who
     * wrote it.
     */
    public static class MessageReplied implements Serializable {
        @SerializedName("id")
        public int id;
        @SerializedName("user_id")
        public int userId;
        @SerializedName("content")
        public String content;
        @SerializedName("user_name")
        public String userName;
    }

    public static class Media implements Serializable {
        @SerializedName("media_url")
        public String mediaUrl;
        @SerializedName("media_type")
        public String mediaType;
    }
}
