/*
 * Gson target with a success flag and a message that is null when the key is absent.
 */
package com.sytelor.app.charsoogh.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the chat calls that only succeed or fail.
 */
public class Status {
    @SerializedName("status")
    public boolean status;
    @SerializedName("message")
    public String message;
}
