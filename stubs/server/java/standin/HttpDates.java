package standin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Part of the stand-in server (see StandInServer): RFC 1123 dates of HTTP headers. */
public class HttpDates {

    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US);

    public static String format(long millis) {
        return RFC_1123.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    /** Milliseconds of a header date, or -1 when it is absent or unreadable. */
    public static long parse(String value) {
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            return ZonedDateTime.parse(value, RFC_1123).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }
}
