package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;

import java.util.Calendar;

/**
 * The month that holds a date, as a section of the chronological view: its localized label
 * ("month year") and its bounds. Both bounds are exclusive: a date belongs to the bucket when
 * getStart() < date < getEnd().
 */
public class TimeframeBucket {

    private final String label;
    private final long start;
    private final long end;

    public TimeframeBucket(Localization localization, Long orderDate) {
        // Uses the device's default time zone, so month bounds follow local time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(orderDate.longValue());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // One millisecond before midnight of day 1, so that the exclusive lower bound still admits
        // that midnight. For a month starting at T, dates T to end-1 belong to it.
        start = cal.getTimeInMillis() - 1;
        // Calendar.add carries over into the year: December gives January of the next year.
        cal.add(Calendar.MONTH, 1);
        end = cal.getTimeInMillis();
        label = localization.getMonthYear(orderDate.longValue());
    }

    public String getLabel() {
        return label;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
