/*
 * Parses database timestamps of the form year-month-day hours:minutes:seconds, read as UTC.
 */
package au.com.lanriza.fdmessengerandroid.helpers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseDate {
    private static String TAG = "DatabaseDate";

    private static SimpleDateFormat dateFormatter;
    static {
        // Locale.US keeps digit parsing independent of the device locale.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static Date dateFromString(String date) {
        try {
            return dateFormatter.parse(date);
        } catch (ParseException e) {
            Log.w(TAG, "Failed to parse date:", e);
            // A bad string is logged and replaced with the current time, so callers get a Date
            // rather than an exception.
            return new Date();
        }
    }
}
