/*
 * Formats an epoch-millisecond time as text with the given SimpleDateFormat pattern, in the
 * device's default time zone and locale.
 */
package com.talnevan.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StringUtils {
    public static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        return formatter.format(calendar.getTime());
    }
}
