/*
 * Checks DateUtil.parseDateTime against calendars set field by field. A compact stamp without a
 * zone is read in the default time zone, and a stamp ending in Z, compact or extended, is read as
 * UTC. Each malformed or impossible input must throw IllegalArgumentException.
 */
package com.gallavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void parsesExifAndServerDates() {
        // EXIF "2010:05:17 09:30:00" as MediaSourcePlugin normalises it: local time
        Calendar local = DateUtil.parseDateTime("20100517T093000");
        Calendar expected = Calendar.getInstance();
        // clear() zeroes the milliseconds that getInstance took from the clock, so the comparison
        // is exact.
        expected.clear();
        expected.set(2010, Calendar.MAY, 17, 9, 30, 0);
        assertEquals(expected.getTimeInMillis(), local.getTimeInMillis());

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2024, Calendar.FEBRUARY, 29, 23, 59, 58);
        assertEquals(utc.getTimeInMillis(), DateUtil.parseDateTime("20240229T235958Z").getTimeInMillis());
        // The .250 fraction is dropped, since this must equal 23:59:58.000 UTC.
        assertEquals(utc.getTimeInMillis(), DateUtil.parseDateTime("2024-02-29T23:59:58.250Z").getTimeInMillis());
    }

    @Test
    public void rejectsInvalidDates() {
        String[] bad = { null, "", "2010:05:17 09:30:00", "20100532T093000", "20230229", "20100517T256000",
                "2010051T093000" };
        for (String s : bad) {
            try {
                DateUtil.parseDateTime(s);
                // fail throws AssertionError, which the catch does not take, so any string that
                // parses ends the test.
                fail("parsed " + s);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
