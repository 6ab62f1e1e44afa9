package app.alerts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class DateUtil {

    /**
     * Formatting current time
     *
     * @param format a desired format
     * @return formatted current time
     */
    public static String formatNow(final String format) {
        // get current time
        final long now = System.currentTimeMillis();
        // get desired time
        return formatTime(format, now);
    }

    /**
     * Formatting time
     *
     * @param time   a desired time to format
     * @param format desired format
     * @return formatted time
     */
    public static String formatTime(final String format, final long time) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone, which the stored and compared history strings
        // depend on.
        final DateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }

}
