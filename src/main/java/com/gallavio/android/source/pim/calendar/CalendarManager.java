/*
 * Removes from the device the calendars, and their events, held by the application's account,
 * through the platform calendar provider; the account is looked up again on each call, so nothing
 * is cached.
 */
package com.gallavio.android.source.pim.calendar;

import android.accounts.Account;
import android.content.Context;
import android.provider.CalendarContract;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The calendars of the application's account on the device.
 */
public class CalendarManager {

    private static final String TAG_LOG = CalendarManager.class.getSimpleName();

    private final Context context;

    public CalendarManager(Context context) {
        this.context = context;
    }

    /**
     * Removes every calendar of the application's account, with their events, from the device.
     */
    public void deleteAll() throws IOException {
        Account account = AndroidAccountManager.getNativeAccount(context);
        // With no native account there is nothing of the application's to delete, so the call
        // returns without touching the provider.
        if (account == null) {
            return;
        }
        try {
            // Acting as sync adapter, with the account name and type in the URI, lets the provider
            // delete calendars outright; the selection limits it to the application's account
            // type.
            int count = context.getContentResolver().delete(
                    CalendarContract.Calendars.CONTENT_URI.buildUpon()
                            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build(),
                    CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                    new String[] { AndroidAccountManager.ACCOUNT_TYPE });
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Deleted calendars: " + count);
            }
        } catch (Exception e) {
            throw new IOException("Cannot delete the calendars", e);
        }
    }
}
