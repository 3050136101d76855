/*
 * Shows search results by setting the parent archive screen's layout, term and title fields before
 * calling its onCreate, so the parent builds the list from them.
 */
package com.sytelor.app.charsoogh.activity;

import android.os.Bundle;

import com.sytelor.app.charsoogh.R;

/**
 * The ads of the chosen cities whose title holds the "term" extra, in the category list of
 * ActivityCatArchive over all categories.
 */
public class SearchActivity extends ActivityCatArchive {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layout = R.layout.search_activity;
        // A missing "term" extra leaves term null, and the string concatenation then ends the
        // title with the text "null".
        term = getIntent().getStringExtra("term");
        title = getString(R.string.search_result_for) + " " + term;
        super.onCreate(savedInstanceState);
    }
}
