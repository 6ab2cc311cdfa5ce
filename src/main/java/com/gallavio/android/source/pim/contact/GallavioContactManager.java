/*
 * Removes from the device every raw contact whose account type is the application's, through the
 * platform contacts provider, and logs how many went.
 */
package com.gallavio.android.source.pim.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * The contacts of the application's account in the device's address book.
 */
public class GallavioContactManager {

    private static final String TAG_LOG = GallavioContactManager.class.getSimpleName();

    private final Context context;

    public GallavioContactManager(Context context) {
        this.context = context;
    }

    /**
     * Removes every contact of the application's account from the device.
     */
    public void deleteAll() throws IOException {
        try {
            // The sync adapter flag makes the provider remove rows at once rather than only mark
            // them deleted for a later sync; the selection leaves other accounts' contacts alone.
            int count = context.getContentResolver().delete(
                    ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] { AndroidAccountManager.ACCOUNT_TYPE });
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Deleted contacts: " + count);
            }
        } catch (Exception e) {
            // Any runtime failure of the provider reaches callers as an IOException, with the
            // cause kept.
            throw new IOException("Cannot delete the contacts", e);
        }
    }
}
