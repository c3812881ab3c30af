package me.welretor.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Dates in the form the event API reads in query strings (modifiedSince, modifiedBefore):
 * ISO 8601 in GMT with milliseconds, e.g. {@code 2016-05-04T13:05:00.250Z}.
 */
public final class ISO8601 {

    /**
     * FastDateFormat is thread-safe, so one instance is shared. The 'Z' is a literal, which is
     * correct only because the zone is fixed to GMT. Locale.US keeps the digits ASCII.
     */
    private static final FastDateFormat FORMAT = FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("GMT"), Locale.US);

    private ISO8601() {
    }

    public static String fromDate(Date date) {
        return FORMAT.format(date);
    }
}
