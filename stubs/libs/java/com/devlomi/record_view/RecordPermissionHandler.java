/*
 * Small stand-in for the RecordView library (no registry here serves it): asked on each press
 * before a recording starts; returning false stops that press from recording.
 */
package com.devlomi.record_view;

public interface RecordPermissionHandler {
    boolean isPermissionGranted();
}
