/*
 * Static helpers that turn date strings and numeric strings into epoch milliseconds, giving 0 for
 * empty or unparsable input.
 */
package com.melneza.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * One shared formatter; the trailing Z is a quoted literal, so text is read in the JVM default
     * time zone.
     */
    private static SimpleDateFormat ymdThmsSZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Synchronized because every caller shares the single SimpleDateFormat instance, which holds
     * mutable parse state.
     */
    public static synchronized long parseYmdThmsSZ(String source) {
        if (Strings.isNullOrEmpty(source)) {
            return 0;
        }
        try {
            return ymdThmsSZ.parse(source).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long parseFromLongString(String longString) {
        if (Strings.isNullOrEmpty(longString)) {
            return 0;
        }
        try {
            return Long.parseLong(longString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Midnight at the start of the current day in the default time zone, as epoch milliseconds.
     */
    public static long todayTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static void main(String[] args) throws ParseException {
        System.out.println(ymdThmsSZ.parse("2014-10-21T13:20:47.260Z"));
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1413895690156l)));
    }

    public static long dayToMilliseconds(int days) {
        // Multiplying by 1000L last makes the final step long arithmetic; e.g. 2 days gives
        // 172800000.
        return days * 24 * 60 * 60 * 1000L;
    }
}
