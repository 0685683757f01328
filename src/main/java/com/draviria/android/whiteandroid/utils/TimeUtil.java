/*
 * Converts between "yyyy-MM-dd HH:mm:ss" text, epoch seconds and short relative-age strings.
 * getShortTime parses its input through getDateByString, measures the seconds elapsed against the
 * current clock, and picks the largest unit that fits, followed by a suffix from the string
 * resources. Each call builds its own SimpleDateFormat in the default time zone.
 */
package com.draviria.android.whiteandroid.utils;

import android.content.Context;
import android.content.res.Resources;

import com.draviria.android.whiteandroid.R;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    /**
     * Returns null for null input or for text that fails to parse; the parse error is only
     * printed.
     */
    public static Date getDateByString(String string) {
        Date date = null;

        if(string != null) {
            String date_format = "yyyy-MM-dd HH:mm:ss";

            SimpleDateFormat format = new SimpleDateFormat(date_format);
            try {
                date = format.parse(string);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static String getShortTime(Context context, final String string) {
        Resources res = context.getResources();
        String shortstring = null;
        Calendar cal = Calendar.getInstance();

        Date date = getDateByString(string);
        if(date != null) {

            long now = cal.getTimeInMillis();
            // Elapsed whole seconds; a date in the future gives a negative value, which falls
            // through to the last branch.
            long deltime = (now - date.getTime()) / 1000;

            // Thresholds are strict and a year is 365 days; e.g. 90000 s exceeds 86400, so the
            // result is "1" plus the day suffix, while exactly 3600 s still counts as 60 minutes.
            if(deltime > 3600 * 24 * 365) {
                shortstring = (int)(deltime / (3600 * 24 * 365)) + res.getString(R.string.time_year_ahead);
            } else if(deltime > 3600 * 24) {
                shortstring = (int)(deltime / (3600 * 24)) + res.getString(R.string.time_day_ahead);
            } else if(deltime > 3600) {
                shortstring = (int)(deltime / 3600) + res.getString(R.string.time_hour_ahead);
            } else if(deltime > 60) {
                shortstring = (int)(deltime / 60) + res.getString(R.string.time_minite_ahead);
            } else if(deltime > 1) {
                shortstring = deltime + res.getString(R.string.time_second_ahead);
            } else {
                // Reached for 0 or 1 seconds and for any negative delta.
                shortstring = res.getString(R.string.time_1second_ahead);
            }
        }
        return shortstring;
    }


    /**
     * Input is in seconds and is scaled to milliseconds; e.g. 0 formats as the epoch in the
     * device's default zone.
     */
    public static String timestampToStr(long timestamp) {
        Timestamp ts = new Timestamp(timestamp * 1000);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(ts);

    }


}
