/*
 * Small stand-in for the RecordView library (no registry here serves it). While its RecordButton
 * is held it shows a running timer and the slide-to-cancel text, and reports the gesture to the
 * OnRecordListener: onStart on press (after the permission handler agrees), onCancel when the
 * finger slides left past the cancel distance, and on release onFinish with the hold length in
 * milliseconds, or onLessThanSecond for a hold under one second when short ones are not allowed.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {

    /** Slide distance in dp that cancels, before the cancel bounds are added. */
    private static final float SLIDE_TO_CANCEL_DP = 100;

    private final Chronometer timer;
    private final TextView slideToCancel;
    private OnRecordListener onRecordListener;
    private RecordPermissionHandler recordPermissionHandler;
    private float cancelBounds = 0;
    private boolean lessThanSecondAllowed = false;

    private boolean recording = false;
    private long startTime;
    private float downX;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);

        timer = new Chronometer(context);
        timer.setPadding(pad, 0, pad, 0);
        timer.setTextColor(0xFFE53935);
        timer.setVisibility(GONE);
        addView(timer);

        slideToCancel = new TextView(context);
        slideToCancel.setPadding(pad, 0, pad, 0);
        slideToCancel.setVisibility(GONE);
        addView(slideToCancel);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    public void setRecordPermissionHandler(RecordPermissionHandler recordPermissionHandler) {
        this.recordPermissionHandler = recordPermissionHandler;
    }

    /**
     * Extra slide distance, in dp, added to the distance that cancels a recording.
     */
    public void setCancelBounds(float cancelBounds) {
        this.cancelBounds = cancelBounds;
    }

    public void setLessThanSecondAllowed(boolean lessThanSecondAllowed) {
        this.lessThanSecondAllowed = lessThanSecondAllowed;
    }

    public void setSlideToCancelText(String text) {
        slideToCancel.setText(text);
    }

    /**
     * Kept for the look only: this stand-in plays no sounds.
     */
    public void setSoundEnabled(boolean soundEnabled) {
    }

    void onActionDown(RecordButton button, MotionEvent event) {
        if (recordPermissionHandler != null && !recordPermissionHandler.isPermissionGranted()) {
            return;
        }
        recording = true;
        downX = event.getRawX();
        startTime = SystemClock.elapsedRealtime();
        timer.setBase(startTime);
        timer.start();
        timer.setVisibility(VISIBLE);
        slideToCancel.setVisibility(VISIBLE);
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    void onActionMove(RecordButton button, MotionEvent event) {
        if (!recording) {
            return;
        }
        float dx = Math.min(0, event.getRawX() - downX);
        button.setTranslationX(dx);
        if (-dx > dp(SLIDE_TO_CANCEL_DP + cancelBounds)) {
            stop(button);
            if (onRecordListener != null) {
                onRecordListener.onCancel();
            }
        }
    }

    void onActionUp(RecordButton button) {
        if (!recording) {
            return;
        }
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        stop(button);
        if (onRecordListener == null) {
            return;
        }
        if (recordTime < 1000 && !lessThanSecondAllowed) {
            onRecordListener.onLessThanSecond();
        } else {
            // limitReached is always false here because this stub has no time limit, unlike
            // RecordView, whose onFinish passes true when its set limit ends a recording.
            onRecordListener.onFinish(recordTime, false);
        }
    }

    void onActionCancel(RecordButton button) {
        if (!recording) {
            return;
        }
        stop(button);
        if (onRecordListener != null) {
            onRecordListener.onCancel();
        }
    }

    private void stop(View button) {
        recording = false;
        button.setTranslationX(0);
        timer.stop();
        timer.setVisibility(GONE);
        slideToCancel.setVisibility(GONE);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
