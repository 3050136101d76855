/*
 * Lists the top-level categories from the session's cached index and lets the user walk down the
 * tree. The adapter keeps its own stack of opened levels. The back card asks it to pop one level.
 * When nothing is left to pop, the card reloads the top list and hides itself.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.CategoryAdapter;
import com.sytelor.app.charsoogh.data.CatDataModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the category of a new ad. CategoryAdapter in "new" mode opens levels in place and shows
 * the back card; a leaf opens ActivityNewAdvertise and closes this screen.
 */
public class ActivitySelectCategory extends BaseActivity {

    RecyclerView recycler_category;
    CardView card_back;
    CategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_category);

        recycler_category = findViewById(R.id.recycler_category);
        card_back = findViewById(R.id.card_back);

        recycler_category.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CategoryAdapter(this, getTopCategories(), "new");
        recycler_category.setAdapter(adapter);

        // Hidden at first because the list starts at the top level.
        setBackCardVisibility(View.GONE);
        card_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popStack gives false when the top level is reached, leaving the list as it was.
                if (!adapter.popStack()) {
                    // A fresh list is built from the index rather than reusing the first one.
                    adapter.data = getTopCategories();
                    adapter.notifyDataSetChanged();
                    setBackCardVisibility(View.GONE);
                }
            }
        });
    }

    public void setBackCardVisibility(int visibility) {
        card_back.setVisibility(visibility);
    }

    private List<CatDataModel> getTopCategories() {
        List<CatDataModel> list = new ArrayList<>();
        try {
            // The index is one JSON object. Its categories array holds the top level, and each
            // entry carries a children array for the deeper levels.
            JSONArray categories = new JSONObject(session.getIndex()).getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject jb = categories.getJSONObject(i);
                list.add(new CatDataModel(jb.get("title").toString(), jb.get("id").toString(), jb.get("image").toString(), jb.getJSONArray("children"), jb.get("count").toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
