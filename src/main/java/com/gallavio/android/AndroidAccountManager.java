package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.util.Log;

/**
 * The application's account in the device's accounts: the one the contacts and the calendars of
 * the user belong to.
 */
public class AndroidAccountManager {

    private static final String TAG_LOG = AndroidAccountManager.class.getSimpleName();

    /**
     * The account type, as declared by res/xml/authenticator.xml
     */
    public static final String ACCOUNT_TYPE = "com.gallavio.androidsync";

    private AndroidAccountManager() {
    }

    /**
     * @return the application's account, or null if there is none
     */
    public static Account getNativeAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // With several accounts of the type, the first one the AccountManager returns is used;
        // null only when there is none.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Replaces the application's account with one named accountName and hands it to the
     * authenticator activity as its result.
     */
    public static void addNewGallavioAccount(Context context, String accountName,
            AccountAuthenticatorActivity activity) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        // Removes every other account of the type, so the device keeps at most one. An existing
        // account with the same name is kept.
        for (Account old : am.getAccountsByType(ACCOUNT_TYPE)) {
            if (!old.equals(account)) {
                am.removeAccountExplicitly(old);
            }
        }
        // Adds the account only when none is left after the removal. A failure is only logged: the
        // activity still gets the result below.
        if (getNativeAccount(context) == null && !am.addAccountExplicitly(account, null, null)) {
            Log.error(TAG_LOG, "Cannot add the account " + accountName);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        activity.setAccountAuthenticatorResult(result);
    }
}
