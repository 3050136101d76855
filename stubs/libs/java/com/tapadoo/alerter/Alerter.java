/*
 * Small stand-in for the Alerter library (no registry here serves it). A fluent builder that shows
 * a banner (title and text on a coloured background) at the top of the activity's decor view for
 * a set time. A tap runs the click listener; with swipe-to-dismiss a sideways swipe hides it. Only
 * one banner shows at a time, and the static hide() hides it.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alerter {

    private static final long DEFAULT_DURATION = 3000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Alerter current;

    private final Activity activity;
    private CharSequence title;
    private CharSequence text;
    private long duration = DEFAULT_DURATION;
    private boolean swipeToDismiss = false;
    private int backgroundColorRes = 0;
    private View.OnClickListener onClickListener;
    private OnShowAlertListener onShowListener;
    private OnHideAlertListener onHideListener;

    private LinearLayout banner;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public Alerter setText(CharSequence text) {
        this.text = text;
        return this;
    }

    /**
     * How long the banner stays, in milliseconds.
     */
    public Alerter setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        this.swipeToDismiss = true;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
        return this;
    }

    public Alerter setOnShowListener(OnShowAlertListener listener) {
        this.onShowListener = listener;
        return this;
    }

    public Alerter setOnHideListener(OnHideAlertListener listener) {
        this.onHideListener = listener;
        return this;
    }

    /**
     * Replaces any banner on screen with this one.
     */
    public void show() {
        if (current != null) {
            current.dismiss();
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        int statusBarHeight = 0;
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
        }

        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(pad, pad + statusBarHeight, pad, pad);
        if (backgroundColorRes != 0) {
            banner.setBackgroundColor(activity.getResources().getColor(backgroundColorRes, activity.getTheme()));
        }

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(16);
        banner.addView(titleView);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        banner.addView(textView);

        if (onClickListener != null) {
            banner.setOnClickListener(onClickListener);
        }
        banner.setOnTouchListener(new BannerTouchListener());

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The banner appears at once, with no slide-in animation, unlike Alerter, which animates
        // it down from the top.
        decor.addView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        current = this;
        if (onShowListener != null) {
            onShowListener.onShow();
        }
        handler.postDelayed(hideRunnable, duration);
    }

    /**
     * Hides the banner on screen, if any.
     */
    public static void hide() {
        if (current != null) {
            current.dismiss();
        }
    }

    private void dismiss() {
        handler.removeCallbacks(hideRunnable);
        if (banner == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) banner.getParent();
        if (parent != null) {
            // Removed at once, unlike Alerter, which plays an exit animation before it removes the
            // banner.
            parent.removeView(banner);
        }
        banner = null;
        if (current == this) {
            current = null;
        }
        if (onHideListener != null) {
            onHideListener.onHide();
        }
    }

    /**
     * A tap (little movement) clicks the banner; with swipe-to-dismiss the banner follows the
     * finger sideways and a swipe over a third of its width hides it.
     */
    private class BannerTouchListener implements View.OnTouchListener {
        private float downX;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float dx = event.getRawX() - downX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        moved = true;
                    }
                    if (swipeToDismiss && moved) {
                        v.setTranslationX(dx);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        v.performClick();
                    } else if (swipeToDismiss && Math.abs(dx) > v.getWidth() / 3f) {
                        dismiss();
                    } else {
                        v.setTranslationX(0);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setTranslationX(0);
                    return true;
            }
            return false;
        }
    }
}
