package com.gallavio.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date and time parsing.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Parses an ISO 8601 date or date-time, in the basic form "yyyyMMdd'T'HHmmss" or the
     * extended form "yyyy-MM-dd'T'HH:mm:ss", e.g. "20100517T093000". The time is optional; a
     * trailing 'Z' means UTC, otherwise the time is local. Fractions of a second are ignored.
     *
     * @throws IllegalArgumentException if the text is not such a date
     */
    public static Calendar parseDateTime(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Null date");
        }
        // Removing every '-' and ':' turns the extended form into the basic one, e.g.
        // "2010-05-17T09:30:00" becomes "20100517T093000".
        String s = text.trim().replace("-", "").replace(":", "");
        boolean utc = false;
        if (s.endsWith("Z") || s.endsWith("z")) {
            utc = true;
            s = s.substring(0, s.length() - 1);
        }
        int dot = s.indexOf('.');
        // Only a dot after the 'T' starts a fraction, e.g. "20100517T093000.250" keeps
        // "20100517T093000". A dot in the date part stays and then fails the length or digit
        // checks.
        if (dot != -1 && s.indexOf('T') != -1 && dot > s.indexOf('T')) {
            s = s.substring(0, dot);
        }
        boolean hasTime;
        // 8 characters is a date alone; 15 is a date, 'T' and six time digits. Any other length is
        // rejected.
        if (s.length() == 8) {
            hasTime = false;
        } else if (s.length() == 15 && (s.charAt(8) == 'T' || s.charAt(8) == 't')) {
            hasTime = true;
        } else {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
        Calendar cal = utc ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        // Clears the current time that getInstance filled in, so a date without a time is midnight
        // with zero milliseconds.
        cal.clear();
        cal.setLenient(false);
        cal.set(Calendar.YEAR, number(s, 0, 4, text));
        // Calendar months are zero based, so "05" sets 4 (May).
        cal.set(Calendar.MONTH, number(s, 4, 6, text) - 1);
        cal.set(Calendar.DAY_OF_MONTH, number(s, 6, 8, text));
        if (hasTime) {
            cal.set(Calendar.HOUR_OF_DAY, number(s, 9, 11, text));
            cal.set(Calendar.MINUTE, number(s, 11, 13, text));
            cal.set(Calendar.SECOND, number(s, 13, 15, text));
        }
        // With a non-lenient calendar this throws IllegalArgumentException for out-of-range fields
        cal.getTimeInMillis();
        return cal;
    }

    /**
     * Reads s from index "from" up to, not including, "to" as decimal digits. A sign or any other
     * non-digit throws, quoting the text as given.
     */
    private static int number(String s, int from, int to, String text) {
        int res = 0;
        for (int i = from; i < to; ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("Invalid date: " + text);
            }
            res = res * 10 + (c - '0');
        }
        return res;
    }
}
