package com.rnad.imi24.app;

/**
 * Flavour switches of the app.
 */
public class ConstantsFlavors {
    /**
     * Payment dates are shown in the Jalali calendar.
     */
    public static boolean jalaliDate = true;
    /**
     * The chat shows a date header for each day.
     */
    public static boolean showDateInChat = true;
}
