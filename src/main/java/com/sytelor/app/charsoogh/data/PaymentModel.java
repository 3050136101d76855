/*
 * Holds one payment record's text fields and works out a display date from the raw date string.
 * When Jalali display is forced or the flavor flag is on, the date is parsed as "dd MMMM yyyy" in
 * the Persian locale, turned into a Jalali calendar and shown as its day-of-week, day and month
 * text. Otherwise ui_date simply copies date.
 */
package com.sytelor.app.charsoogh.data;

import com.rnad.imi24.app.ConstantsFlavors;

import ir.huri.jcal.JalaliCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;

public class PaymentModel {

    public String value ;
    public String status ;
    public String title ;
    public String date ;
    public String ui_date ;
    public String cause ;
    public JSONArray notes ;

    public PaymentModel(String title, String value, String date, String cause, String status, JSONArray notes, boolean forceJalali){
        this.title = title;
        this.value = value ;
        this.date = date ;
        this.cause = cause ;
        this.status = status ;
        this.notes = notes ;

        if (forceJalali || ConstantsFlavors.jalaliDate){
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("fa") );

            try{
                c.setTime(sdf.parse(date));
                // Only year, month and day are carried over, so any time of day from the parsed
                // Date is dropped.
                JalaliCalendar jc = new JalaliCalendar(new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
                ui_date = jc.getDayOfWeekDayMonthString();

            }catch(ParseException e){
                // If the text does not match the pattern, the stack trace is printed and ui_date
                // keeps its default null.
                e.printStackTrace();
            }
        }else{
            ui_date = date;
        }
    }
}
