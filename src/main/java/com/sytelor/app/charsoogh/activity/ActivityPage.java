/*
 * Fetches one server page with action getPage and the pageId extra, and puts its content field
 * into the description view. The title comes straight from the extra and is shown before the
 * request. A network error and a reply without content both show the retry view, whose Runnable
 * repeats the whole request.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.utils.General;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows one text page of the server (extra "pageId"), titled by the extra "title".
 */
public class ActivityPage extends BaseActivity {

    TextView title_tv, desc_tv;
    String pageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_about);

        title_tv = findViewById(R.id.title_tv);
        desc_tv = findViewById(R.id.desc_tv);

        title_tv.setText(getIntent().getStringExtra("title"));
        pageId = getIntent().getStringExtra("pageId");

        // Called once from onCreate; further calls come only from the retry view.
        getDataFromWeb();
    }

    private void getDataFromWeb() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dismissAll();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // The content is set as a plain string, so any markup in it shows as
                            // typed.
                            desc_tv.setText(jsonObject.getString("content"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(new Runnable() {
                                @Override
                                public void run() {
                                    getDataFromWeb();
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(new Runnable() {
                            @Override
                            public void run() {
                                getDataFromWeb();
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("action", "getPage");
                map.put("page_id", pageId);
                return map;
            }
        };
        // Caching is off, so a reopened page is fetched again.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }
}
