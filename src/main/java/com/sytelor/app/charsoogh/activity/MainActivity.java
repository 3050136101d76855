/*
 * Reuses the archive list as the home feed. It sets its own layout before the parent's onCreate,
 * which loads page 1, and swaps in a first-page adapter that carries the slider images. The
 * sliders and top-nav links are read from the cached index inside onCreate, so they are filled
 * before the first response is delivered to makeAdapter. One click listener serves every
 * bottom-nav child and branches on the id of the child's icon. It either starts another activity,
 * returns to the home list, or replaces the fragment container, and currentFragmentBase tracks the
 * fragment shown.
 */
package com.sytelor.app.charsoogh.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.RecyclerItemsWithSlider;
import com.sytelor.app.charsoogh.adapters.StoryRecyclerAdapter;
import com.sytelor.app.charsoogh.adapters.TopNavAdapter;
import com.sytelor.app.charsoogh.data.SliderData;
import com.sytelor.app.charsoogh.fragment.CategoryFragment;
import com.sytelor.app.charsoogh.fragment.ChatListFragment;
import com.sytelor.app.charsoogh.fragment.PremiumFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen with the bottom nav: home (the latest ads of the chosen cities under the category
 * grid, stories and slider, with the top-nav links above), categories, new ad, premium and chats.
 */
public class MainActivity extends ActivityCatArchive {
    /**
     * The bottom nav bar: one child per tab, each with its icon as the first child.
     */
    public LinearLayout bottomNav;
    View home_ll;
    View fragment_container;
    StoryRecyclerAdapter storyAdapter;
    List<SliderData> sliders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which passes this field to setContentView.
        layout = R.layout.activity_main;
        super.onCreate(savedInstanceState);
        bottomNav = findViewById(R.id.bottom_nav_bar);
        home_ll = findViewById(R.id.home_ll);
        fragment_container = findViewById(R.id.fragment_container);

        List<String[]> topNav = new ArrayList<>();
        // A missing or malformed index keeps whatever was read before the failure, and the home
        // screen still opens.
        try {
            JSONObject index = new JSONObject(session.getIndex());
            JSONArray a = index.getJSONArray("sliders");
            for (int i = 0; i < a.length(); i++) {
                JSONObject slide = a.getJSONObject(i);
                sliders.add(new SliderData(slide.get("image").toString()));
            }
            a = index.getJSONArray("top_nav");
            for (int i = 0; i < a.length(); i++) {
                // Each link is a pair, with the title at index 0 and the link at index 1.
                topNav.add(new String[]{a.getJSONObject(i).get("title").toString(), a.getJSONObject(i).get("link").toString()});
            }
        } catch (Exception e) {
        }
        RecyclerView top_home_recycler = findViewById(R.id.top_home_recycler);
        top_home_recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        top_home_recycler.setAdapter(new TopNavAdapter(this, topNav));

        View.OnClickListener tabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is the tab container; the id of its first child, the icon,
                // identifies the tab.
                ImageView icon = (ImageView) ((ViewGroup) view).getChildAt(0);
                int id = icon.getId();
                if (id == R.id.ic_icon2) {
                    // The new-ad tab opens the category picker and leaves the selected tab and
                    // colours unchanged.
                    startActivity(new Intent(MainActivity.this, ActivitySelectCategory.class));
                } else if (id == R.id.ic_icon4 && !session.isLoggedIn()) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else if (id == R.id.ic_icon) {
                    changeColor(icon);
                    // Removing the fragment and clearing the field keeps onBackPressed from
                    // consulting a fragment that is no longer shown.
                    if (currentFragmentBase != null) {
                        getSupportFragmentManager().beginTransaction().remove(currentFragmentBase).commit();
                        currentFragmentBase = null;
                    }
                    fragment_container.setVisibility(View.GONE);
                    home_ll.setVisibility(View.VISIBLE);
                } else {
                    changeColor(icon);
                    if (id == R.id.cat_iv) {
                        changeFragment(new CategoryFragment(), "CAT");
                    } else if (id == R.id.ic_icon3) {
                        changeFragment(new PremiumFragment(), "PREMIUM");
                    } else {
                        // Any tab id not matched above, including the chats tab for a logged-in
                        // user, lands here.
                        changeFragment(new ChatListFragment(), "CHAT");
                    }
                }
            }
        };
        for (int i = 0; i < bottomNav.getChildCount(); i++) {
            bottomNav.getChildAt(i).setOnClickListener(tabClick);
        }
        // Home is the tab shown at start, so its icon starts coloured.
        changeColor(findViewById(R.id.ic_icon));
    }

    @Override
    RecyclerItemsWithSlider makeAdapter(JSONArray firstPage) {
        // Passes the sliders list filled in onCreate.
        return new RecyclerItemsWithSlider(this, firstPage, sliders);
    }

    /**
     * Paints the given tab icon in the primary colour and the other tab icons grey.
     */
    public void changeColor(ImageView selected) {
        // Every tab is reset to grey first, so only the selected icon is coloured afterwards.
        for (int i = 0; i < bottomNav.getChildCount(); i++) {
            ((ImageView) ((ViewGroup) bottomNav.getChildAt(i)).getChildAt(0)).setColorFilter(Color.GRAY);
        }
        selected.setColorFilter(Color.parseColor("#" + session.getPrimaryColor()));
    }

    /**
     * Shows the fragment in place of the home list; it then gets the in-app notices.
     */
    public void changeFragment(Fragment fragment, String tag) {
        home_ll.setVisibility(View.GONE);
        fragment_container.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, tag).commit();
        // A new fragment instance is made on every tab click, so a tab's state is not kept between
        // visits.
        currentFragmentBase = fragment;
    }

    public void setStoryAdapter(StoryRecyclerAdapter storyAdapter) {
        this.storyAdapter = storyAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A story opened from the home row is seen by now.
        if (storyAdapter != null) {
            storyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In the categories tab back walks up the category tree first.
     */
    @Override
    public void onBackPressed() {
        // A true result from myBackFunction means the fragment handled the press itself. An open
        // search and every other tab go on to the parent's back handling.
        if (!isOpenSearch && currentFragmentBase instanceof CategoryFragment
                && ((CategoryFragment) currentFragmentBase).myBackFunction()) {
            return;
        }
        super.onBackPressed();
    }
}
