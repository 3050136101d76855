/*
 * Fetches the index with one POST to the site URL. On success it stores the settings object, the
 * districts array and the whole raw reply in the session, then replaces itself with MainActivity.
 * getIndex runs from onCreate and again from the retry action. A network error, or a reply without
 * the expected settings object or districts array, leads to showRetry instead, so this screen
 * stays open until a load succeeds.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.utils.General;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher. Loads the index (settings, categories, stories, slider, top-nav links, districts) into
 * the session, then opens MainActivity. A failed load shows the retry panel.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        getIndex();
    }

    /**
     * Each call builds and queues a new request, so every retry is a fresh attempt with the
     * loading state shown again.
     */
    public void getIndex() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // Settings are saved before districts are read, so a reply that has
                            // settings but no districts array leaves the new settings in the
                            // session while the retry panel shows.
                            JSONObject index = new JSONObject(s);
                            session.setSettings(index.getJSONObject("settings"));
                            session.setDistricts(index.getJSONArray("districts").toString());
                            session.setIndex(s);

                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            // finish removes the splash from the back stack, so pressing back in
                            // MainActivity does not return here.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showRetry();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("aaaa", error.toString());
                        showRetry();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The form body carries only the single field action=getIndex.
                map.put("action", "getIndex");
                return map;
            }
        };
        // Volley caching is turned off so a retry always goes to the network and never returns a
        // stored earlier reply.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    private void showRetry() {
        // The Runnable given to showError calls getIndex, so the retry button restarts the whole
        // load from the beginning.
        showError(new Runnable() {
            @Override
            public void run() {
                getIndex();
            }
        });
    }
}
