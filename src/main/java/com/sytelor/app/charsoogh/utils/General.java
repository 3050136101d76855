/*
 * Process-wide helpers hung on the Application. onCreate stores the instance that getInstance
 * returns, and the request queue is created on first use and then reused for every request. Static
 * helpers convert units, check a category against the stored index settings and format a relative
 * time. getSiteUrl and isNone read their inputs through Session.
 */
package com.sytelor.app.charsoogh.utils;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sytelor.app.charsoogh.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The Application class: the server URL, the shared Volley queue and small helpers.
 */
public class General extends Application {

    private static General instance;
    private RequestQueue requestQueue;
    /**
     * Id of the chat that is open, or -1 when none is.
     */
    public static int notificationChatId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null until the framework has called onCreate.
     */
    public static General getInstance() {
        return instance;
    }

    public String getSiteUrl() {
        // Scheme from Session, host from a string resource, and a fixed app_version query that the
        // URL always carries.
        return new Session(this).getSiteScheme() + getString(R.string.host_address) + "?app_version=v9";
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Created lazily with the application context, so the queue never holds on to an activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    public static float dpToPixel(Context context, float dp) {
        // Example: 8 dp on a screen with density 2.0 gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * True when the category is one of the index setting "none_price_cats" (comma-separated ids),
     * whose ads show no price.
     */
    public static boolean isNone(Context context, String catId) {
        try {
            String ids = new JSONObject(new Session(context).getIndex()).getJSONObject("settings").optString("none_price_cats");
            // Any failure gives false, such as the default index "{}" having no settings object.
            // Ids must match exactly: with "3,7", the id "7" matches but " 7" does not.
            return Arrays.asList(ids.split(",")).contains(catId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Relative Persian text of a "yyyy-MM-dd HH:mm[:ss]" time, measured from now (the current time
     * when null). A time that does not parse is returned as given.
     */
    public static String timeAgo(Context context, Date now, String dateAndTime) {
        if (dateAndTime == null) {
            return "";
        }
        Date date;
        try {
            // The pattern stops at minutes and parse(String) ignores trailing text, so a :ss part
            // is read past and the seconds are dropped.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(dateAndTime);
        } catch (Exception e) {
            return dateAndTime;
        }
        if (now == null) {
            now = new Date();
        }
        // Each unit is truncated by integer division; a month counts as 30 days and a year as 365.
        // Example: 90 minutes ago gives 5400 s, then 90 min, then 1 hour, so the hours text with
        // 1. A time ahead of now gives negative seconds and takes the first branch.
        long seconds = (now.getTime() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "لحظاتی پیش";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " دقیقه پیش";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + " ساعت پیش";
        }
        long days = hours / 24;
        if (days < 30) {
            return days + " روز پیش";
        }
        if (days < 365) {
            return (days / 30) + " ماه پیش";
        }
        return (days / 365) + " سال پیش";
    }
}
