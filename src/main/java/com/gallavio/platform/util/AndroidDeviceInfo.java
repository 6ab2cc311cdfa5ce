package com.gallavio.platform.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.gallavio.platform.DeviceInfo;

/**
 * DeviceInfo read from the Android build, accounts and resources.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private final Context context;

    public AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return the name of the first Google account, which is its e-mail address; null if there
     * is none
     */
    public String getEmailAddress() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // With several accounts, only the first one AccountManager lists is used.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * @return true for a large or extra large screen
     */
    public boolean isTablet() {
        // The mask keeps only the size bits. The size constants grow from small to extra large, so
        // this matches large and extra large; an undefined size (0) counts as no tablet.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
