/*
 * Copies contacts from the device's other accounts into the application's account, in the
 * background. The importer first collects the display names already in that account, then walks
 * the non-deleted raw contacts of every other account type. For each name it has not seen yet, it
 * inserts a new raw contact with a copy of the original's data rows. A progress dialog covers the
 * work, and a message with the number of copied contacts follows it.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies the contacts of the device's other accounts (phone, SIM...) into the application's
 * account, so that they are backed up with it. A contact whose name the account already has is
 * not copied again.
 */
public class ContactsImporter {

    private static final String TAG_LOG = ContactsImporter.class.getSimpleName();

    /** The data columns copied for each contact row */
    private static final String[] DATA_COLUMNS = {
            Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5,
            Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12,
            Data.DATA13, Data.DATA14, Data.DATA15
    };

    private final Activity activity;

    public ContactsImporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Imports the contacts in background, with a progress dialog on the given screen and a
     * message telling how many contacts were imported.
     */
    public void importContacts(final Screen screen) {
        AppInitializer appInitializer = AppInitializer.i(activity);
        final DisplayManager displayManager = appInitializer.getController().getDisplayManager();
        final Localization localization = appInitializer.getLocalization();
        final Account account = AndroidAccountManager.getNativeAccount(activity);
        // With no account, no dialog is shown and nothing is imported.
        if (account == null) {
            Log.error(TAG_LOG, "No account to import the contacts into");
            return;
        }
        final int dialogId = displayManager.showProgressDialog(screen,
                localization.getLanguage("import_contacts_in_progress"));
        new Thread(new Runnable() {
            public void run() {
                int imported = 0;
                try {
                    // If this throws, imported stays 0 and the message says 0, even when some
                    // contacts were copied before the failure.
                    imported = copyContacts(account);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot import the contacts", e);
                } finally {
                    // The dialog is dismissed in finally, so it closes even when the import fails.
                    // The message is shown afterwards.
                    displayManager.dismissProgressDialog(screen, dialogId);
                }
                displayManager.showMessage(screen,
                        localization.getLanguageWithNumber("import_contacts_done", imported));
            }
        }).start();
    }

    private int copyContacts(Account account) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        Set<String> names = getNamesInAccount(resolver, account);
        int imported = 0;
        // The IS NULL branch is needed because, in SQL, NULL <> ? is never true. Without it,
        // contacts with no account type would be skipped. The match is on the account type only,
        // so raw contacts of any account of this type are left out.
        Cursor rawContacts = resolver.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY },
                RawContacts.DELETED + "=0 AND (" + RawContacts.ACCOUNT_TYPE + " IS NULL OR "
                        + RawContacts.ACCOUNT_TYPE + "<>?)",
                new String[] { account.type }, null);
        // A null cursor means there is nothing to read, so the count is 0.
        if (rawContacts == null) {
            return 0;
        }
        try {
            while (rawContacts.moveToNext()) {
                String name = rawContacts.getString(1);
                // A null name is never copied. Set.add returns false for a name already present,
                // so the set also removes duplicates among the sources. For example, with two
                // "Ann" entries and none in the account, the first is copied and the second is
                // skipped.
                if (name == null || !names.add(name)) {
                    continue;
                }
                copyContact(resolver, rawContacts.getLong(0), account);
                imported++;
            }
        } finally {
            rawContacts.close();
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Imported contacts: " + imported);
        }
        return imported;
    }

    private Set<String> getNamesInAccount(ContentResolver resolver, Account account) {
        Set<String> names = new HashSet<String>();
        // Only the account type is matched, so names from any account of this type count as
        // already present.
        Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.DISPLAY_NAME_PRIMARY },
                RawContacts.DELETED + "=0 AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] { account.type }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    names.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return names;
    }

    /**
     * Adds a contact to the account with the data rows of the given one.
     */
    private void copyContact(ContentResolver resolver, long rawContactId, Account account) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Operation 0 inserts the raw contact. Each data row below refers to its new id through a
        // back reference to index 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.ACCOUNT_NAME, account.name).build());
        Cursor data = resolver.query(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + "=?",
                new String[] { String.valueOf(rawContactId) }, null);
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(Data.RAW_CONTACT_ID, 0);
                    for (int i = 0; i < DATA_COLUMNS.length; i++) {
                        // Null columns are left out of the insert. Blob columns, such as a photo,
                        // are copied as bytes and all other columns as strings.
                        if (!data.isNull(i)) {
                            op.withValue(DATA_COLUMNS[i], data.getType(i) == Cursor.FIELD_TYPE_BLOB
                                    ? data.getBlob(i) : data.getString(i));
                        }
                    }
                    ops.add(op.build());
                }
            } finally {
                data.close();
            }
        }
        // The whole contact is applied in one batch. If the source has no data rows, or its cursor
        // is null, only the empty raw contact is inserted.
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
