/*
 * Loads the ads of catId page by page from the site URL into a RecyclerView. onCreate picks the
 * category, then requests page 1. That response builds the adapter and the Paginate wrapper.
 * Paginate's onLoadMore raises defPage and requests the next page, which is appended to the same
 * adapter. isLoadingInProgress and loadEnded are the shared state Paginate polls to decide whether
 * to ask for more. A subclass sets the layout field before onCreate and overrides makeAdapter to
 * change how the first page is shown.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paginate.Paginate;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.MainRecyclerAdapter;
import com.sytelor.app.charsoogh.adapters.RecyclerItemsWithSlider;
import com.sytelor.app.charsoogh.utils.General;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The ads of one category ("-1" for all) in the chosen cities, paged as PremiumFragment pages.
 * Opened with the "catId" and "title" extras or by a chr_cat://ID link. SearchActivity and the
 * home list of MainActivity are this list with a term, or with the home rows around it. The
 * toolbar's city button opens the city picker.
 */
public class ActivityCatArchive extends BaseActivity {
    RecyclerView recyclerView;
    View ll_no_item;
    /**
     * Holds only the last page parsed, not the whole list; makePaginate builds the adapter from it
     * when it is page 1.
     */
    public JSONArray dataLast;
    public RecyclerItemsWithSlider adapter;

    /**
     * Built once, when page 1 arrives; later pages reuse it.
     */
    private Paginate paginate;
    /**
     * Number of the last page requested; it starts at 1 and only grows, in onLoadMore.
     */
    private int defPage = 1;
    /**
     * Set before each request and cleared on its response; Paginate's isLoading reads it, so a
     * scroll does not start a second request while one is in flight.
     */
    private boolean isLoadingInProgress = false;
    /**
     * Set once a short page arrives; Paginate then stops asking for more.
     */
    private boolean loadEnded = false;

    /**
     * setContentView in onCreate reads this, so a subclass must assign it before calling
     * super.onCreate, as MainActivity does.
     */
    int layout = R.layout.archive_page;
    /**
     * Stays -1 when the activity is started with neither a link nor a catId extra.
     */
    String catId = "-1";
    /**
     * Sent unchanged as the term parameter of every page request.
     */
    String term = "";
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        // A chr_cat://ID link names the category as its host.
        if (getIntent().getData() != null) {
            catId = getIntent().getData().getHost();
        }
        // Checked after the link, so a catId extra overrides the link's host. title is set only on
        // this path and stays null for a link.
        if (getIntent().getStringExtra("catId") != null) {
            catId = getIntent().getStringExtra("catId");
            title = getIntent().getStringExtra("title");
        }
        searchSetup(this, title, "");
        findViewById(R.id.city_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityCatArchive.this, SelectCityActivity.class));
            }
        });

        recyclerView = findViewById(R.id.recycler_main);
        ll_no_item = findViewById(R.id.ll_no_item);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getDataFromWeb(defPage);
    }

    public void getDataFromWeb(final int page) {
        // Only the first page shows the full-screen loading view; later pages use Paginate's
        // loading row.
        if (page == 1) showLoading();
        isLoadingInProgress = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        isLoadingInProgress = false;
                        dismissAll();
                        try {
                            // Each response must be a bare JSON array holding the ads of that one
                            // page.
                            dataLast = new JSONArray(s);
                            if (page == 1)
                                makePaginate();
                            else
                                adapter.add(dataLast);
                            // A page shorter than 10 items is the last one.
                            if (dataLast.length() < 10) {
                                // Example: 23 ads come as pages of 10, 10 and 3, and the page of 3
                                // sets loadEnded. A total that is an exact multiple of 10 needs
                                // one more, empty, page before loading stops.
                                paginate.setHasMoreDataToLoad(false);
                                loadEnded = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a failing first page shows the retry view; its Runnable requests
                        // the same page again.
                        if (page == 1)
                            showError(new Runnable() {
                                @Override
                                public void run() {
                                    getDataFromWeb(page);
                                }
                            });
                        Log.e("aaaa", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("action", "getPosts");
                map.put("page", "" + page);
                // The session's city choice is sent as one string; ActivityNewAdvertise splits the
                // same value on zZ.
                map.put("city", session.getCityIds());
                map.put("cat_id", catId);
                map.put("term", term);
                return map;
            }
        };
        // Caching is off, so every page is fetched fresh.
        stringRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * The adapter of the first page; MainActivity puts the home rows around it.
     */
    RecyclerItemsWithSlider makeAdapter(JSONArray firstPage) {
        return new MainRecyclerAdapter(this, firstPage);
    }

    private void makePaginate() {
        Paginate.Callbacks callbacks = new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                // The counter is advanced before the request, so the pages sent after the first
                // are 2, 3 and so on, in order.
                defPage++;
                isLoadingInProgress = true;
                getDataFromWeb(defPage);
            }

            @Override
            public boolean isLoading() {
                return isLoadingInProgress;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return loadEnded;
            }
        };

        adapter = makeAdapter(dataLast);
        recyclerView.setAdapter(adapter);

        // Threshold 1 asks for the next page when the list is scrolled to within one item of its
        // end. The loading row is shown while isLoading is true.
        paginate = Paginate.with(recyclerView, callbacks)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();

        // Only a list with no rows at all shows the no-item view; the home rows always show.
        if (adapter.getItemCount() == 0) {
            // Unbinding stops Paginate from calling onLoadMore on an empty list.
            paginate.unbind();
            recyclerView.setVisibility(View.GONE);
            ll_no_item.setVisibility(View.VISIBLE);
        }
    }
}
