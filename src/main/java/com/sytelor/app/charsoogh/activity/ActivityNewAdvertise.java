/*
 * Builds the new-ad form and posts it to the site URL with action newPost. onCreate sends users
 * who are not logged in to LoginActivity and stops there. Otherwise it fills the district spinner
 * by flattening the session's province list. It keeps the districts in the same order as the
 * spinner names, so one spinner position indexes both lists. The submit card checks that title and
 * description are not blank. sendDataToServer then posts the form and closes the screen unless the
 * server reports a false state.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.model.District;
import com.sytelor.app.charsoogh.utils.General;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The new-ad form for the category of the extras "catId" and "title". The district list starts at
 * the first city of the session's city choice. A user who is not logged in signs up first.
 */
public class ActivityNewAdvertise extends BaseActivity {

    TextView category_name_tv;
    EditText ad_title, ad_description, ad_price;
    Spinner city_spinner;
    CardView card_submit;
    String catId;
    /**
     * Parallel to the spinner's names: entry i is the district shown at spinner position i, and
     * getParams reads it back by that position.
     */
    List<District> districts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so no view is built for a screen that is closing.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.newads_activity);

        category_name_tv = findViewById(R.id.category_name_tv);
        ad_title = findViewById(R.id.ad_title);
        ad_description = findViewById(R.id.ad_description);
        ad_price = findViewById(R.id.ad_price);
        city_spinner = findViewById(R.id.city_spinner);
        card_submit = findViewById(R.id.card_submit);

        catId = getIntent().getStringExtra("catId");
        category_name_tv.setText(getIntent().getStringExtra("title"));

        // Every district of every province, in index order.
        List<District> provinces = new Gson().fromJson(session.getDistricts(), new TypeToken<List<District>>() {
        }.getType());
        List<String> names = new ArrayList<>();
        // The city ids are joined with zZ and only the first is used; for example, 12zZ40 gives
        // 12.
        String firstCity = session.getCityIds().split("zZ")[0];
        int selected = 0;
        for (District province : provinces) {
            // Only the children are listed, so the province entries themselves never appear in the
            // spinner.
            for (District district : province.getChildren()) {
                // The index is taken before add, so it is the position this district is about to
                // get. If several ids match, the last one wins.
                if (String.valueOf(district.getId()).equals(firstCity)) {
                    selected = districts.size();
                }
                districts.add(district);
                names.add(district.getTitle());
            }
        }
        city_spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        city_spinner.setSelection(selected);

        // The primary colour is kept without its leading #, which is added here for parseColor.
        card_submit.setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
        card_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    sendDataToServer();
                }
            }
        });
    }

    private boolean validate() {
        // Trimming means a title of only spaces counts as empty. Price is not checked and may be
        // sent blank.
        if (ad_title.getText().toString().trim().length() == 0) {
            Toast.makeText(this, getString(R.string.enter_the_title), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (ad_description.getText().toString().trim().length() == 0) {
            Toast.makeText(this, getString(R.string.adv_description_validate), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void sendDataToServer() {
        showLoading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dismissAll();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // state is compared as text, so a boolean false and the string false
                            // both count as failure. The server's msg is shown and the form stays
                            // open, while any other state counts as success.
                            if (jsonObject.get("state").toString().equalsIgnoreCase("false")) {
                                Toast.makeText(ActivityNewAdvertise.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ActivityNewAdvertise.this, getString(R.string.your_adv_successfully_submitted), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityNewAdvertise.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissAll();
                        Toast.makeText(ActivityNewAdvertise.this, getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("action", "newPost");
                map.put("user_id", session.getUserId());
                map.put("cat_id", catId);
                // This runs when Volley builds the body, so the spinner position at that moment
                // picks the district.
                map.put("city", "" + districts.get(city_spinner.getSelectedItemPosition()).getId());
                // Title and description are sent as typed, without trimming.
                map.put("title", ad_title.getText().toString());
                map.put("description", ad_description.getText().toString());
                map.put("price", ad_price.getText().toString());
                return map;
            }
        };
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }
}
