/*
 * Small stand-in for the PersianDate library (no registry here serves it). It turns a Date into
 * its Jalali (Persian calendar) day of month and month name, handing the conversion on to
 * ir.huri.jcal.JalaliCalendar.
 */
package saman.zamani.persiandate;

import java.util.Date;

import ir.huri.jcal.JalaliCalendar;

public class PersianDate {

    private final JalaliCalendar jalali;

    public PersianDate(Date date) {
        jalali = new JalaliCalendar(date);
    }

    /**
     * Day of the Jalali month, 1 to 31.
     */
    public int getShDay() {
        return jalali.getDay();
    }

    /**
     * Persian name of the Jalali month, e.g. "فروردین".
     */
    public String monthName() {
        return jalali.getMonthString();
    }
}
