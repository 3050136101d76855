/*
 * Static helpers shared across screens. They cover null-or-empty checks, a Gson that uses
 * CustomDateAdapter for Date fields, and conversion between the chosen-city map, NameValue lists
 * and their JSON. They also keep a private preference file for tokens and build the city-count
 * label from the session.
 */
package com.sytelor.app.charsoogh.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.model.NameValue;
import com.sytelor.app.charsoogh.utils.CustomDateAdapter;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Helper {

    /**
     * Tokens are kept in their own private preference file, named by this constant.
     */
    private static final String TOKEN_PREF_NAME = "app_tokens";

    public static boolean checkString(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean checkArrayList(Collection<?> list) {
        return list != null && list.size() > 0;
    }

    public static boolean checkMap(Map<?, ?> map) {
        return map != null && map.size() > 0;
    }

    public static Gson gsonCustom() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new CustomDateAdapter())
                .create();
    }

    /**
     * The list follows the HashMap's iteration order, which need not match the order the cities
     * were chosen. For example, {12:"A", 7:"B"} gives two entries in whatever order the map yields
     * them.
     */
    public static List<NameValue> convertHashMapToArray(HashMap<Integer, String> map) {
        List<NameValue> list = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            list.add(new NameValue(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * Reads back the JSON that convertHashMapToArray's list was stored as. Null or bad JSON gives
     * an empty list.
     */
    public static List<NameValue> convertStringToList(String json) {
        List<NameValue> list = null;
        try {
            list = new Gson().fromJson(json, new TypeToken<List<NameValue>>() {
            }.getType());
        } catch (Exception e) {
        }
        // Gson returns null for null or empty input, so both that case and a parse error end in a
        // new empty list.
        return list == null ? new ArrayList<NameValue>() : list;
    }

    public static List<Integer> extractIdsFromHashMap(HashMap<Integer, String> map) {
        // Returns a new list, so changing it does not change the map.
        return new ArrayList<>(map.keySet());
    }

    public static void saveTokenToSharedPreferences(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks until the value is stored, unlike apply.
        pref.edit().putString(key, value).commit();
    }

    public static String getTokenFromSharedPreferences(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE);
        // An unknown key gives the empty string, never null, so checkString can tell whether a
        // token exists.
        return pref.getString(key, "");
    }

    /**
     * The number of chosen cities, or the "all" text when no filter is set.
     */
    public static String setCountCity(Context context, Session session) {
        // The exact string "-1" means no city filter. Any other value counts the stored list; for
        // example, three stored entries give "3" and unreadable JSON gives "0".
        if (session.getCityIds().equals("-1")) {
            return context.getString(R.string.all);
        }
        return String.valueOf(convertStringToList(session.getCityArray()).size());
    }
}
