/*
 * Reads contacts from the Android contacts provider and wraps each row as a name and attribute
 * pair, the attribute being a phone number or email address, for the sharing picker. The two list
 * builders query every phone or email row. They skip any row whose attribute is a key in the
 * shared static selectedContact map, so callers control exclusion by adding entries there.
 * getEmailContact instead reads the emails of the single contact named by a picked contact URI.
 */
package com.gallavio.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Vector;

/**
 * The class manages all utility function for contacts
 */
public class ContactUtil {
    /**
     * Shared by all callers; a row is skipped when its attribute maps to a non-null value here,
     * and the value itself is read only for that check.
     */
    public static HashMap<String, String> selectedContact = new HashMap<String, String>();
    private static final String TAG_LOG = ContactUtil.class.getSimpleName();

    /**
     * Reads the phone numbers of the contacts, skipping the already selected ones
     * @param context android-specific context
     * @return the contacts holding the phone number data
     */
    public static Vector<ContactShareViaService> getContactsPhoneNumbers(Context context, boolean addAllConatct) {
        Vector<ContactShareViaService> contactList = new Vector<ContactShareViaService>();
        try {
            // Queries all phone rows with no selection, so a contact with two numbers yields two
            // entries.
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            while (cursor.moveToNext()) {
                // Starts empty and is filled from the DISPLAY_NAME and NUMBER columns of the
                // current row.
                ContactShareViaService contact = new ContactShareViaService(null, null);
                contact.setName((cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME))));
                contact.setAttribute(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));

                if (selectedContact.get(contact.getAttribute()) == null) {
                    contactList.add(contact);
                }
            }
            cursor.close();
        } catch (Exception e) {
            // Any failure, including one while reading rows, is only printed, and the contacts
            // gathered so far are still returned, possibly an empty vector.
            e.printStackTrace();
        }

        Log.info("contactLength", String.valueOf(contactList.size()));

        return contactList;
    }

    public static Vector<ContactShareViaService> getEmailAddressList(Context context, boolean addAllConatct) {
        Vector<ContactShareViaService> emailList = new Vector<ContactShareViaService>();
        ContentResolver cr = context.getContentResolver();

        // This query runs outside any try block, so a provider failure reaches the caller.
        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        Email.DATA }, null, null, null);

        while (emailCursor.moveToNext()) {

            String name = emailCursor.getString(emailCursor.getColumnIndex(Phone.DISPLAY_NAME));
            String emailId = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));

            ContactShareViaService contact = new ContactShareViaService(name, emailId);

            // Skips selected addresses and any contact already collected, as judged by
            // ContactShareViaService.equals through Vector.contains.
            if (selectedContact.get(contact.getAttribute()) == null && !emailList.contains(contact)) {
                emailList.add(contact);
            }
        }
        emailCursor.close();

        return emailList;
    }

    public static Vector<ContactShareViaService> getEmailContact(Context context, Uri contactData) {
        Vector<ContactShareViaService> contactList = new Vector<ContactShareViaService>();
        Cursor cr = null;
        try {
            // The last path segment of the picked contact URI is used as the contact id, so the
            // query selects only that contact's email rows.
            String contactId = contactData.getLastPathSegment();
            cr = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    Email.CONTACT_ID + "=?", new String[] { contactId },
                    null);

            // Column indexes are resolved once before the loop because every row shares the same
            // projection.
            final int NAME_COLUMN = cr.getColumnIndex(Phone.DISPLAY_NAME);
            final int EMAIL_COLUMN = cr.getColumnIndex(Email.DATA);

            while (cr.moveToNext()) {
                String email = cr.getString(EMAIL_COLUMN);
                String name = cr.getString(NAME_COLUMN);

                ContactShareViaService contact = new ContactShareViaService(name, email);
                contactList.add(contact);
            }
        } catch (final Exception e) {
            // Errors are logged only at trace level, and the rows read before the failure are
            // still returned; the finally block closes the cursor in both cases.
            if (Log.isLoggable(Log.TRACE)) {
                Log.error(TAG_LOG, "Failed to get email data", e);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }

        return contactList;
    }
}
