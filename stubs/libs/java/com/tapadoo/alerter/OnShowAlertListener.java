/*
 * Small stand-in for the Alerter library (no registry here serves it): called when an Alerter
 * banner has been shown.
 */
package com.tapadoo.alerter;

public interface OnShowAlertListener {
    void onShow();
}
