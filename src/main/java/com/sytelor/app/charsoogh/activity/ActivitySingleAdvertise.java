/*
 * Loads one ad with action getPost and lays it out. onCreate binds the views and calls getPost,
 * which passes the parsed response to showPost. showPost fills the text fields, formats the price
 * and joins the district names. It then adds one image view per image URL to contained_ll and
 * wires the chat card with the owner id from the same response. A network error shows the retry
 * view, which calls getPost again.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.util.AllEnum;
import com.sytelor.app.charsoogh.utils.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad, fetched by the "postId" extra (a string): title, images, price, category, date,
 * districts and description. The chat button starts a chat with the ad's owner.
 */
public class ActivitySingleAdvertise extends BaseActivity {
    String postId;
    TextView ad_title, ad_price, cat_name_tv, date_tv, district_tv, ad_description;
    LinearLayout contained_ll;
    CardView price_card, chat_card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_advertise_activty);
        // The chat button later parses this with Integer.parseInt, so it must be a whole number
        // that fits an int.
        postId = getIntent().getStringExtra("postId");
        searchSetup(this, getString(R.string.show_adv), "");
        // The ad screen reuses the search toolbar but hides its city button.
        findViewById(R.id.city_ll).setVisibility(View.GONE);

        ad_title = findViewById(R.id.ad_title);
        ad_price = findViewById(R.id.ad_price);
        cat_name_tv = findViewById(R.id.cat_name_tv);
        date_tv = findViewById(R.id.date_tv);
        district_tv = findViewById(R.id.district_tv);
        ad_description = findViewById(R.id.ad_description);
        contained_ll = findViewById(R.id.contained_ll);
        price_card = findViewById(R.id.price_card);
        chat_card = findViewById(R.id.chat_card);

        getPost();
    }

    public void getPost() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dismissAll();
                        try {
                            showPost(new JSONObject(s));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(new Runnable() {
                            @Override
                            public void run() {
                                getPost();
                            }
                        });
                        Log.e("aaaa", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("action", "getPost");
                map.put("post_id", postId);
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    private void showPost(JSONObject json) throws JSONException {
        // The title may arrive with HTML entities, which are turned back into characters here.
        ad_title.setText(StringEscapeUtils.unescapeHtml4(json.get("title").toString()));
        cat_name_tv.setText(json.get("cat").toString());
        // The session's date setting picks the field: normal shows date, and any other value shows
        // human_diff.
        date_tv.setText(json.get(session.getDateSelectType().equalsIgnoreCase("normal") ? "date" : "human_diff").toString());
        ad_description.setText(json.get("description").toString());

        // Price as the ad rows show it: the zero label, or the grouped number with the currency.
        String price = json.get("price").toString();
        // Zero, an empty string and the text null all count as no price, and the session's zero
        // label is shown instead.
        if (price.equalsIgnoreCase("0") || price.equalsIgnoreCase("") || price.equalsIgnoreCase("null")) {
            ad_price.setText(session.getZero());
        } else {
            try {
                // Groups the digits by the default locale; in an English locale 1500000 becomes
                // 1,500,000. A value that is not a whole number, such as 12.5, is kept as it came.
                price = String.format("%,d", Long.parseLong(price));
            } catch (Exception ex) {
            }
            ad_price.setText(price + " " + session.getCurrency());
        }
        // The price card is hidden when General.isNone returns true for the ad's category id.
        price_card.setVisibility(General.isNone(this, json.get("cat_id").toString()) ? View.GONE : View.VISIBLE);

        List<String> districts = new ArrayList<>();
        JSONArray cities = json.getJSONArray("city_categories");
        for (int i = 0; i < cities.length(); i++) {
            districts.add(cities.getJSONObject(i).get("name").toString());
        }
        // The names are joined with the Arabic comma, with a space on each side.
        district_tv.setText(TextUtils.join(" \u060c ", districts));

        // Each image is shown at the screen's width and half of it in height; an ad without
        // images shows the default image.
        JSONArray images = json.getJSONArray("images");
        if (images.length() == 0) {
            // The default image URL is added to the response array itself, so the loop below
            // always has at least one entry.
            images.put(session.getDefaultImage());
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < images.length(); i++) {
            ImageView iv = new ImageView(this);
            // Example: on a screen 1080 pixels wide each image is 1080 by 540, cropped to fill.
            iv.setLayoutParams(new LinearLayout.LayoutParams(width, width / 2));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(this).load(images.getString(i)).into(iv);
            contained_ll.addView(iv);
        }

        // Taken from this response, so the click handler compares the signed-in user with this
        // ad's owner.
        final String ownerId = json.get("user_id").toString();
        chat_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!session.isLoggedIn()) {
                    // Sign-up started here finishes back to this screen.
                    Intent intent = new Intent(ActivitySingleAdvertise.this, LoginActivity.class);
                    // The enum's name is passed as text; LoginActivity keeps it in fromActivity.
                    intent.putExtra("fromActivity", AllEnum.TypeOfActivity.ActivitySingleAdvertise.name());
                    startActivity(intent);
                } else if (session.getUserId().equals(ownerId)) {
                    Toast.makeText(ActivitySingleAdvertise.this, getString(R.string.you_are_not_allowed_to_chat_with_yourself), Toast.LENGTH_SHORT).show();
                } else {
                    // Chat id 0: the first message about this ad creates the chat.
                    Intent intent = new Intent(ActivitySingleAdvertise.this, ActivityChat.class);
                    intent.putExtra("p0", 0);
                    // p1 carries the ad id as an int; parseInt throws if postId is not a whole
                    // number in int range.
                    intent.putExtra("p1", Integer.parseInt(postId));
                    startActivity(intent);
                }
            }
        });
    }
}
