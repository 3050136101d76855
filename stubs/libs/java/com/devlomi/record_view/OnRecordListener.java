/*
 * Small stand-in for the RecordView library (no registry here serves it): the events of one
 * press-and-hold recording gesture on a RecordButton bound to a RecordView.
 */
package com.devlomi.record_view;

public interface OnRecordListener {
    /** The button was pressed (and the permission handler, if any, allowed it). */
    void onStart();

    /** The finger slid past the cancel distance. */
    void onCancel();

    /** The button was released; recordTime is the hold length in milliseconds. */
    void onFinish(long recordTime, boolean limitReached);

    /** Released before one second while short recordings are not allowed. */
    void onLessThanSecond();

    /** Recording was locked hands-free. This stand-in has no lock gesture, so it never calls it. */
    void onLock();
}
