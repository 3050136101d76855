/*
 * Loads premium posts page by page with POSTs to the site URL and shows them in a vertical list.
 * Each request sends the action, the page number and the city ids stored in the session. A
 * successful page 1 builds a new adapter and a Paginate. Later pages, asked for by Paginate's
 * onLoadMore, are appended to that adapter. The fields defPage, isLoadingInProgress and loadEnded
 * are shared between the request callbacks and the Paginate callbacks. Together they decide when
 * the next page is requested and when loading stops.
 */
package com.sytelor.app.charsoogh.fragment;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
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
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PremiumFragment extends Fragment {
  RecyclerView recyclerView;
  LinearLayout error_ll;
  LinearLayout loading_ll;
  ProgressBar progressBar;
  CardView retry;
  Session session;
  /**
   * Holds only the most recently parsed page and is replaced on every successful response. For
   * page 1 it is also the list the adapter is built from.
   */
  public JSONArray dataLast;
  public MainRecyclerAdapter adapter;


  private Paginate paginate;
  /**
   * Next page to request. It starts at 1, is raised by onLoadMore and set back when a later page
   * fails.
   */
  private int defPage = 1;
  /**
   * Paginate's isLoading() returns this flag, so no further page is requested while one is in
   * flight. Both response paths clear it.
   */
  private boolean isLoadingInProgress = false;
  /**
   * Set once a page comes back with fewer than 10 items, and nothing here clears it again.
   * Paginate's hasLoadedAllItems() then stops further loads.
   */
  private boolean loadEnded = false;
  String title;
  View ll_no_item;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout direction and locale come from the default_lang resource. "en" forces English
    // left-to-right, and any other value forces Farsi. The shared Resources configuration is
    // updated before inflating, so the inflated views pick up that direction.
    if (getResources().getString(R.string.default_lang).equalsIgnoreCase("en")) {
      Configuration configuration = getResources().getConfiguration();
      configuration.setLayoutDirection(Locale.ENGLISH);
      configuration.setLocale(Locale.ENGLISH);
      getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    } else {
      Configuration configuration = getResources().getConfiguration();
      configuration.setLayoutDirection(new Locale("fa"));
      configuration.setLocale(new Locale("fa"));
      getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
    View v = inflater.inflate(R.layout.premium_fragment, container, false);
    recyclerView = v.findViewById(R.id.recycler_main);
    error_ll = v.findViewById(R.id.error_ll);
    loading_ll = v.findViewById(R.id.loading_ll);
    progressBar = v.findViewById(R.id.progressBar);
    retry = v.findViewById(R.id.retry);
    ll_no_item = v.findViewById(R.id.ll_no_item);
    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    session = new Session(getActivity());
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

    // The first request is always page 1. That is the only case that shows the loading panel and
    // builds the list.
    getDataFromWeb(defPage);
  }

  public void getDataFromWeb(final int page) {
    if (page == 1) showLoading();
    isLoadingInProgress = true;
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
      General.getInstance().getSiteUrl(),
      new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
          isLoadingInProgress = false;
          // Hides both panels for any page, including appended pages where neither panel was
          // shown.
          dismissAll();
          try {
            dataLast = new JSONArray(s);
            // Only page 1 goes through makePaginate. Later pages call adapter.add, which relies on
            // the adapter that page 1 created.
            if (page == 1)
              makePaginate();
            else
              try {
                adapter.add(dataLast);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            // A short page marks the end of the data. For example, a page of 7 items turns off
            // Paginate's loading and sets loadEnded, while a page of exactly 10 lets another page
            // be asked for.
            if (dataLast.length() < 10) {
              paginate.setHasMoreDataToLoad(false);
              loadEnded = true;
            }

          } catch (JSONException e) {
            e.printStackTrace();
            // A first page that is no list shows the retry panel, as a failed request does.
            if (page == 1)
              showError(new Runnable() {
                @Override
                public void run() {
                  getDataFromWeb(page);
                }
              });
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          isLoadingInProgress = false;
          // Only a failed first page shows the retry panel, and retry repeats the same page
          // number. A failed later page is asked again at the next scroll to the end.
          if (page == 1)
            showError(new Runnable() {
              @Override
              public void run() {
                getDataFromWeb(page);
              }
            });
          else
            defPage = page - 1;
          Log.e("aaaa", error.toString());
        }
      }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();

        map.put("action", "getPremiumPosts");
        // The page number is sent as a decimal string, for example "3".
        map.put("page", "" + page);
        map.put("city", session.getCityIds());
        return map;
      }
    };
    // Caching is turned off so that every page request goes to the network.
    stringRequest.setShouldCache(false);
    General.getInstance().addToRequestQueue(stringRequest);
  }

  private void makePaginate() {

    Paginate.Callbacks callbacks = new Paginate.Callbacks() {
      @Override
      public void onLoadMore() {
        // The page number is raised before the request is sent. If that page fails, the error
        // handler sets it back. For example, page 3 fails, defPage becomes 2, and the next
        // onLoadMore asks for page 3 again.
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

    // makePaginate runs again whenever page 1 is retried, so any previous adapter is detached
    // before the new one is set.
    if (recyclerView.getAdapter() != null) {
      recyclerView.setAdapter(null);
    }

    adapter = new MainRecyclerAdapter(getActivity(), dataLast);

    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
    recyclerView.setAdapter(adapter);

    // With a threshold of 1, a load is triggered when the list is scrolled to about its last item.
    // addLoadingListItem(true) shows a loading row at the end while a page is in flight.
    paginate = Paginate.with(recyclerView, callbacks)
      .setLoadingTriggerThreshold(1)
      .addLoadingListItem(true)
      .build();

    // An empty first page unbinds Paginate so no more pages are requested. The list is then hidden
    // and the no-item view is shown instead.
    if (dataLast.length() == 0) {
      paginate.unbind();
      if (adapter.getItemCount() == 0)
        recyclerView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.GONE);
      ll_no_item.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      ll_no_item.setVisibility(View.GONE);
    }
  }

  public void showLoading() {
    try {
      error_ll.setVisibility(View.GONE);
      loading_ll.setVisibility(View.VISIBLE);
      // The primary colour is stored without a leading '#', so one is added here. Any exception,
      // such as an unparsable colour or views not yet inflated, is swallowed and the tint is
      // simply left unchanged.
      progressBar.setIndeterminateTintList(ColorStateList.valueOf((Color.parseColor("#" + session.getPrimaryColor()))));
      progressBar.setProgressTintList(ColorStateList.valueOf((Color.parseColor("#" + session.getPrimaryColor()))));
    } catch (Exception e) {

    }
  }

  public void dismissAll() {
    try {
      error_ll.setVisibility(View.GONE);
      loading_ll.setVisibility(View.GONE);
    } catch (Exception e) {

    }
  }

  public void showError(final Runnable runnable) {
    try {
      error_ll.setVisibility(View.VISIBLE);
      loading_ll.setVisibility(View.GONE);
      // The retry card uses the same colour rule. Each call replaces the click listener, so a tap
      // always runs the latest retry action.
      retry.setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
      retry.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          runnable.run();
        }
      });
    } catch (Exception e) {

    }
  }
}
