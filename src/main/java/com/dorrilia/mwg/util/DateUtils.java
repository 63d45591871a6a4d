/*
 * Formats and parses dates using the default time zone and a new SimpleDateFormat on every call,
 * so no formatter is shared. Every date written to or read from the history goes through
 * getDateFormat, which reads the DATE_FORMAT_ISO8601 string resource. Strings written with
 * formatNow, formatDate or getHistoryCutoff therefore parse back with parseDate only while that
 * resource stays the same. formatNowForFile is the exception, with a fixed pattern for file names.
 */
package com.dorrilia.mwg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorrilia.mwg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String formatNowForFile() {
        final Calendar c = Calendar.getInstance();
        // Year, month, day, a dash, then hours, minutes and seconds, so names built from it sort
        // chronologically.
        final String dateformat = "yyyyMMdd-HHmmss";
        final SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(c.getTime());
    }
    /**
     * Get the current date in the configured ISO-8601 format.
     * 
     * @param context
     *            The Context.
     * @return The formatted date.
     */
    public static String formatNow(Context context) {
        final Calendar c = Calendar.getInstance();
        final String dateformat = getDateFormat(context);
        final SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(c.getTime());
    }
    
    /**
     * Format a specific date according to the configured ISO-8601 format.
     * 
     * @param context
     *            The Context.
     * @param date
     *            The Date object representing the desired datetime given.
     * @return The formatted date.
     */
    public static String formatDate(Context context, Date date) {
        // Routing through a Calendar keeps the same instant; the output depends only on date and
        // the configured pattern.
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        
        final String dateformat = getDateFormat(context);
        final SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(c.getTime());
    }
    

    /**
     * Get the date object of today's midnight plus the
     * <code>offset</code> in terms of days.
     * 
     * @param offset
     *            Number of days from today (e.g., -1 for yesterday).
     * @return The calculated date.
     */
    public static Date getDateOffset(final int offset) {
        // Resets to local midnight before adding days, so the result is always the start of a day.
        // add on DAY_OF_MONTH rolls over month and year boundaries: offset -1 on the first of a
        // month gives midnight on the last day of the previous month.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return cal.getTime();
    }

    /**
     * Parses a date based on the configured date format.
     * 
     * @param context
     *            The Context.
     * @param date
     *            String representation of the date to parse.
     * @return Date object, or the current date if parsing fails.
     */
    public static Date parseDate(Context context, String date) {
        // A string that does not match the pattern is logged and replaced by the current time, so
        // a parse failure never reaches the caller as an exception.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(getDateFormat(context));
        try {
            return dateFormatter.parse(date);
        } catch (ParseException e) {
            Log.w(DateUtils.class.toString(), "Error parsing date (" + date + "): " + e.getMessage());
            return new Date();
        }
    }


    /**
     * Get the minimum date value for the browser history depending on
     * the configured history preference.
     * 
     * @param context
     *            Activity context to resolve preferences.
     * @return The calculated date value in the configured ISO-8601 format.
     */
    public static String getHistoryCutoff(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String prefName = "BrowserHistorySize";
        String prefDefault = "5";
        // The preference stores the number of days as a string with a default of 5; a non-numeric
        // value makes parseInt throw.
        Integer interval = Integer.parseInt(p.getString(prefName, prefDefault));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -interval);
        // The cutoff is the last second of the day that lies interval days back: with 5, it is
        // 23:59:59 five days before today.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        final String dateformat = getDateFormat(context);

        final SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(c.getTime());
    }

    /**
     * Get the configured date format set in the strings resource values.
     *
     * @param context
     *            The Context.
     * @return The date format string.
     */
    private static String getDateFormat(Context context) {
        return context.getResources().getString(R.string.DATE_FORMAT_ISO8601);
    }

}
