/*
 * Small stand-in for the Alerter library (no registry here serves it): called when an Alerter
 * banner has been hidden.
 */
package com.tapadoo.alerter;

public interface OnHideAlertListener {
    void onHide();
}
