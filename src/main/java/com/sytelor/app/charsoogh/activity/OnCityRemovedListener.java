/*
 * Callback interface that passes the int id of a removed city.
 */
package com.sytelor.app.charsoogh.activity;

public interface OnCityRemovedListener {
    void onCityRemoved(int cityId);
}
