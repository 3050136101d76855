/*
 * Groups enums as nested types; TypeOfActivity has a single constant.
 */
package com.sytelor.app.charsoogh.util;

public class AllEnum {

    /**
     * Screens that hand the user to sign-up and expect to be returned to.
     */
    public enum TypeOfActivity {
        ActivitySingleAdvertise
    }
}
