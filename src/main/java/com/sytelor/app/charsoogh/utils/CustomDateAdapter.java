/*
 * Gson serializer and deserializer pair that turns a Date into a JSON string and back with one
 * fixed pattern, so parsing and formatting always agree.
 */
package com.sytelor.app.charsoogh.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes a Date as the server writes it: "yyyy-MM-dd HH:mm:ss".
 */
public class CustomDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A new SimpleDateFormat is made per call because the class is not thread-safe, and
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. Text that fails
            // to parse is rethrown as JsonParseException so that Gson reports it.
            return new SimpleDateFormat(FORMAT, Locale.ENGLISH).parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(new SimpleDateFormat(FORMAT, Locale.ENGLISH).format(src));
    }
}
