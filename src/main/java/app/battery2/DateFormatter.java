/*
 * Renders epoch milliseconds with the given SimpleDateFormat pattern in the default time zone and
 * locale. A new formatter on each call means no formatter state is shared.
 */
package app.battery2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class DateFormatter {
    public static String formatTime(long timeMillis, String pattern) {
        DateFormat formatter = new SimpleDateFormat(pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return formatter.format(calendar.getTime());
    }
}
