/*
 * Small stand-in for the PullRefreshLayout library (no registry here serves it). A pull-to-refresh
 * container that hands the work on to AndroidX SwipeRefreshLayout: pulling down the child list
 * shows the spinner and calls the OnRefreshListener; setRefreshing shows or hides the spinner.
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Built on SwipeRefreshLayout here, so it shows that class's spinner and has none of the library's
 * refresh styles; the library's PullRefreshLayout is its own ViewGroup.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the user pulls the list down far enough to refresh.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}
