/*
 * Formats and parses dates as UTC text with millisecond precision and a literal trailing Z.
 */
package com.garmeria.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the tracking service writes them: ISO-8601 in UTC, e.g. "2020-01-31T20:30:00.000Z".
 */
public class DateUtil {
    /**
     * A fresh formatter per call, because SimpleDateFormat instances are not safe to share across
     * threads; the UTC zone makes the literal Z true.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String toUtc(Date date) {
        return format().format(date);
    }

    public static Date fromUtc(String text) throws java.text.ParseException {
        return format().parse(text);
    }
}
