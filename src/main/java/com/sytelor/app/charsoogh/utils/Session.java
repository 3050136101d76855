/*
 * Thin typed wrapper around one SharedPreferences file. Every instance opens the same file through
 * the application context, so any number of Session objects see the same values. Getters return
 * stored strings or fixed defaults, setters write one key synchronously, and setSettings copies a
 * fixed list of keys from the server's settings JSON. JSON values such as the index, districts and
 * story data are kept as raw strings for callers to parse.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * App state kept in SharedPreferences: the index from the server and its settings, the chosen
 * cities, the logged-in user and the story memory. Until the index is loaded the settings have
 * defaults that keep the screens working. getUserId() is "0" while no user is logged in.
 */
public class Session {

    private static final String PREF_NAME = "app_session";
    private final SharedPreferences pref;

    public Session(Context context) {
        // The application context keeps the instance from holding an activity, and MODE_PRIVATE
        // keeps the file to this app.
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static Session getInstance(Context context) {
        // Not a singleton: each call builds a new wrapper over the shared file.
        return new Session(context);
    }

    private String get(String key, String def) {
        return pref.getString(key, def);
    }

    private void set(String key, String value) {
        // commit() writes before returning, so a read through any other Session right afterwards
        // sees the new value.
        pref.edit().putString(key, value).commit();
    }

    public String getSiteScheme() {
        return "http://";
    }

    /**
     * Keeps the settings object of the index. A missing key keeps its default.
     */
    public void setSettings(JSONObject settings) {
        SharedPreferences.Editor editor = pref.edit();
        String[] keys = {"primary_color", "toolbar_style", "item_style", "show_category_home", "date_type",
                "remove_date", "zero", "currency", "premium_name", "default_image", "logo", "sms_panel",
                "rules_id", "top_nav_title_style", "select_city_btn"};
        for (String key : keys) {
            if (settings.has(key)) {
                // optString stores non-string JSON values as their text, so a boolean true is kept
                // as "true" and a number as its digits. Keys outside this list are ignored.
                editor.putString(key, settings.optString(key));
            }
        }
        // One commit covers all the keys, so the settings change together.
        editor.commit();
    }

    public String getPrimaryColor() {
        return get("primary_color", "2196F3");
    }

    public String getToolbarStyle() {
        return get("toolbar_style", "final");
    }

    public String getItemStyle() {
        return get("item_style", "main");
    }

    public String getShowCategoryHomeState() {
        return get("show_category_home", "on");
    }

    public String getDateSelectType() {
        return get("date_type", "normal");
    }

    public String getRemoveDate() {
        return get("remove_date", "off");
    }

    public String getZero() {
        return get("zero", "توافقی");
    }

    public String getCurrency() {
        return get("currency", "تومان");
    }

    public String getPremiumName() {
        return get("premium_name", "ویژه");
    }

    public String getDefaultImage() {
        return get("default_image", "");
    }

    public String getAppLogo() {
        return get("logo", "");
    }

    public String getSmsPanel() {
        return get("sms_panel", "with_email");
    }

    public String getRulesID() {
        return get("rules_id", "1");
    }

    public String getTopNavTitleStyle() {
        return get("top_nav_title_style", "single_name");
    }

    public String getSelectCityBtn() {
        return get("select_city_btn", "شهر");
    }

    /**
     * The "{}" default parses as JSON with no settings object, which callers such as
     * General.isNone have to handle.
     */
    public String getIndex() {
        return get("index", "{}");
    }

    public void setIndex(String index) {
        set("index", index);
    }

    public String getDistricts() {
        return get("districts", "[]");
    }

    public void setDistricts(String districts) {
        set("districts", districts);
    }

    public String getCityIds() {
        // Stored as one string; the default -1 is returned until setCityIds is called.
        return get("city_ids", "-1");
    }

    public void setCityIds(String cityIds) {
        set("city_ids", cityIds);
    }

    public String getCityArray() {
        // Unlike the other getters, this default is null, so callers must check for it before
        // parsing.
        return get("city_array", null);
    }

    public void setCityArray(String cityArray) {
        set("city_array", cityArray);
    }

    public String getUserId() {
        return get("user_id", "0");
    }

    public void setLogin(String userId) {
        set("user_id", userId);
    }

    public boolean isLoggedIn() {
        // Logged in means any stored id other than "0", so setLogin("0") makes this false.
        return !getUserId().equals("0");
    }

    public void setUserNumber(String number) {
        set("user_number", number);
    }

    public void setUserEmail(String email) {
        set("user_email", email);
    }

    public String getStorySeen() {
        return get("story_seen", "{}");
    }

    public void setStorySeen(String storySeen) {
        set("story_seen", storySeen);
    }

    public String getMemoryStory() {
        return get("memory_story", "[]");
    }

    public void setMemoryStory(String memoryStory) {
        set("memory_story", memoryStory);
    }
}
