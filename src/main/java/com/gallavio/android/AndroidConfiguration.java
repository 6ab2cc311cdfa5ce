package com.gallavio.android;

import android.content.Context;
import android.provider.Settings;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;

import java.util.UUID;

/**
 * The configuration on Android: the device id is the system's ANDROID_ID when there is one.
 */
public class AndroidConfiguration extends Configuration {

    private static final String KEY_AUTO_SYNC_PERIOD = "AUTO_SYNC_PERIOD";

    private final Context context;

    public AndroidConfiguration(Context context, Customization customization) {
        super(customization);
        this.context = context;
    }

    @Override
    protected String createDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null. The fallback is a new random UUID on every call, so the id stays
        // the same only if it is kept after the first call.
        return id != null ? id : UUID.randomUUID().toString();
    }

    /**
     * @return the minutes between two scheduled syncs, 0 for the customized period
     */
    public long getAutoSyncPeriod() {
        // 0 also when no period has been stored.
        return loadLongKey(KEY_AUTO_SYNC_PERIOD, 0);
    }
}
