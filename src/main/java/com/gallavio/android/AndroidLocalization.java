package com.gallavio.android;

import android.content.Context;

import com.gallavio.client.localization.Localization;
import com.gallavio.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Localization from the app's string resources: a key is the name of a string resource. In a
 * string, %s stands for the string argument and %d for the number argument. Dates and times are
 * formatted for the default locale; "floating" ones are shown as stored, without moving them to
 * the device's time zone.
 */
public class AndroidLocalization implements Localization {

    private static final String TAG_LOG = AndroidLocalization.class.getSimpleName();

    /**
     * A floating time is stored as if it were UTC, so formatting it in UTC shows the stored clock
     * time. For example, 0 shows as midnight whatever the device's zone.
     */
    private static final TimeZone FLOATING = TimeZone.getTimeZone("UTC");

    private final Context context;

    public AndroidLocalization(Context context) {
        this.context = context;
    }

    /**
     * @return the string resource named resourceId, or resourceId itself if there is none
     */
    public String getLanguage(String resourceId) {
        // getIdentifier returns 0 when the package has no string with that name.
        int id = context.getResources().getIdentifier(resourceId, "string", context.getPackageName());
        if (id == 0) {
            Log.error(TAG_LOG, "Missing string resource: " + resourceId);
            return resourceId;
        }
        return context.getString(id);
    }

    public String getLanguageWithNumber(String resourceId, int number) {
        // Every "%d" in the string is replaced, not only the first.
        return getLanguage(resourceId).replace("%d", String.valueOf(number));
    }

    public String getLanguageWithNumber(String resourceId, String string, int number) {
        // The string argument goes in first, so a "%d" inside it is replaced by the number as
        // well.
        return getLanguageWithSource(resourceId, string).replace("%d", String.valueOf(number));
    }

    public String getLanguageWithSource(String resourceId, String string) {
        // A null string shows as "null".
        return getLanguage(resourceId).replace("%s", String.valueOf(string));
    }

    public String getDate(long time) {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM), null, time);
    }

    public String getDateFloating(long time) {
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM), FLOATING, time);
    }

    public String getDateLocated(long time) {
        // Same as getDate: the default zone of the device.
        return format(DateFormat.getDateInstance(DateFormat.MEDIUM), null, time);
    }

    public String getTime(long time) {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT), null, time);
    }

    public String getTimeFloating(long time) {
        return format(DateFormat.getTimeInstance(DateFormat.SHORT), FLOATING, time);
    }

    public String getMonthYear(long time) {
        // "LLLL" is the stand-alone month name, which some languages inflect differently from
        // "MMMM".
        return format(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()), null, time);
    }

    public String getWeekDay(long time) {
        return format(new SimpleDateFormat("EEEE", Locale.getDefault()), null, time);
    }

    private String format(DateFormat format, TimeZone zone, long time) {
        // Each caller passes a new format, so the zone set here affects only this call. A null
        // zone keeps the default one.
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format.format(new Date(time));
    }
}
