package com.gallavio.client.configuration;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.SyncConfig;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

/**
 * The values of the client that change at run time (account, server, flow flags, bandwidth
 * settings...), kept in the platform's key-value store. Setters change the values in memory;
 * save() stores them and load() reads them back. Values never set take their defaults, most of
 * them from the Customization. Source plugins keep their own values here too, under their own
 * keys (load/save...Key).
 */
public abstract class Configuration implements BandwidthSaverStatus {

    private static final String TAG_LOG = Configuration.class.getSimpleName();

    /**
     * This is the store's name in the platform database; another name starts from an empty store.
     */
    private static final String STORE_NAME = "configuration";

    /**
     * The key strings are what the store holds: renaming one loses its stored value, which then
     * reads as its default.
     */
    private static final String KEY_SYNC_URL = "SYNC_URL";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_AUTH_TYPE = "AUTH_TYPE";
    private static final String KEY_ACCOUNT_OWNER = "ACCOUNT_OWNER";
    private static final String KEY_EMAIL = "EMAIL";
    private static final String KEY_CREDENTIALS_CHECK_PENDING = "CREDENTIALS_CHECK_PENDING";
    private static final String KEY_FORCE_LOGOUT_WARNING = "FORCE_LOGOUT_WARNING";
    private static final String KEY_USER_DISABLED_DIALOG = "USER_DISABLED_DIALOG";
    private static final String KEY_NEW_ACCOUNT_CREATED = "NEW_ACCOUNT_CREATED";
    private static final String KEY_EMAIL_REQUEST_PENDING = "EMAIL_REQUEST_PENDING";
    private static final String KEY_OAUTH2_ACCESS_TOKEN = "OAUTH2_ACCESS_TOKEN";
    private static final String KEY_OAUTH2_REFRESH_TOKEN = "OAUTH2_REFRESH_TOKEN";
    private static final String KEY_OAUTH2_EXPIRATION_DATE = "OAUTH2_EXPIRATION_DATE";
    private static final String KEY_OAUTH2_AUTH_TOKEN_URI = "OAUTH2_AUTH_TOKEN_URI";
    private static final String KEY_OAUTH2_ACCESS_TOKEN_URI = "OAUTH2_ACCESS_TOKEN_URI";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_CLIENT_NONCE = "CLIENT_NONCE";
    private static final String KEY_SERVER_TYPE = "SERVER_TYPE";
    private static final String KEY_BANDWIDTH_SAVER_STATUS = "BANDWIDTH_SAVER_STATUS";
    private static final String KEY_BANDWIDTH_SAVER_LARGE_ITEM = "BANDWIDTH_SAVER_LARGE_ITEM";
    private static final String KEY_ROAMING_SAVER_STATUS = "ROAMING_SAVER_STATUS";
    private static final String KEY_SYNC_MODE = "SYNC_MODE";
    private static final String KEY_MEDIA_VERY_FIRST_SYNC = "MEDIA_VERY_FIRST_SYNC";
    private static final String KEY_PIM_VERY_FIRST_SYNC = "PIM_VERY_FIRST_SYNC";
    private static final String KEY_FORCE_SERVER_CAPS_REQUEST = "FORCE_SERVER_CAPS_REQUEST";
    private static final String KEY_SAPI_VERSION = "SAPI_VERSION";
    private static final String KEY_SUBSCRIPTIONS_ENABLED = "SUBSCRIPTIONS_ENABLED";
    private static final String KEY_EXIT_APP_OLD_CLIENT = "EXIT_APP_BECAUSE_OF_OLD_CLIENT";
    private static final String KEY_INTRO_ALREADY_SHOWN = "INTRO_ALREADY_SHOWN";
    private static final String KEY_SETUP_ALREADY_SHOWN = "SETUP_ALREADY_SHOWN";
    private static final String KEY_SUBSCRIPTION_SCREEN_SHOWN = "SUBSCRIPTION_SCREEN_ALREADY_SHOWN";
    private static final String KEY_TERMS_ACCEPTED = "TERMS_AND_CONDITIONS_ACCEPTED";
    private static final String KEY_PENDING_ERROR_NOTIFICATIONS = "PENDING_ERROR_NOTIFICATIONS";
    private static final String KEY_RATE_ALREADY_SHOWN = "INVITATION_TO_RATE_ALREADY_SHOWN";
    private static final String KEY_RATE_LAUNCHES = "INVITATION_TO_RATE_LAUNCHES_SINCE_LAST_PROMPT";
    private static final String KEY_RATE_FIRST_LAUNCH = "INVITATION_TO_RATE_FIRST_LAUNCH";
    private static final String KEY_FIRST_RUN_TIMESTAMP = "FIRST_RUN_TIMESTAMP";
    private static final String KEY_CHIANTI_UPGRADE_PENDING = "CHIANTI_UPGRADE_PENDING";
    private static final String KEY_LAST_CRASH_REPORT = "LAST_CRASH_REPORT";

    protected final Customization customization;

    private final StringKeyValueStore store;

    /**
     * Shared with every sync session. Only its clientNonce comes from the store, in load().
     */
    private final SyncConfig syncConfig = new SyncConfig();
    private DeviceConfig deviceConfig;
    private DeviceInfo deviceInfo;
    private DevInf serverDevInf;

    /**
     * Memory only, so this is false again in every new run.
     */
    private boolean gracePeriodPopUpAlreadyShownInSession;
    /**
     * -1 means no temporary log level is active; any other value is the level to restore.
     */
    private int savedLogLevel = -1;

    /**
     * The account's credentials, joined with the username of this configuration: the username
     * given here and the one of setUsername are the same value.
     */
    private final CredentialsProvider credentialsProvider = new CredentialsProvider() {

        /**
         * Never null, so a first login can fill it; its fields are null until set.
         */
        public BasicCredentials getBasicCredentials() {
            // A new object on each call: changing it stores nothing unless it goes back through
            // updateBasicCredentials.
            return new BasicCredentials(getUsername(), loadStringKey(KEY_PASSWORD, null));
        }

        public void updateBasicCredentials(BasicCredentials credentials) {
            // Like the setters, this changes memory only; save() makes it last.
            setUsername(credentials.getUsername());
            saveStringKey(KEY_PASSWORD, credentials.getPassword());
        }

        public boolean isOAuth2Credentials() {
            // An unknown type (-1) counts as not OAuth2.
            return getAuthType() == 1;
        }
    };

    /**
     * The platform environment must be set up first: the store lives in the platform's database.
     */
    public Configuration(Customization customization) {
        this.customization = customization;
        this.store = PlatformFactory.createStringKeyValueStore(STORE_NAME);
    }

    /**
     * Replaces the values in memory with the stored ones. A failure is logged and leaves the
     * values in memory as they were.
     */
    public synchronized void load() {
        try {
            store.load();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot load the configuration", e);
        }
        // The nonce reaches syncConfig only here, so a value given to setClientNonce reaches the
        // sync sessions after the next load().
        syncConfig.clientNonce = loadStringKey(KEY_CLIENT_NONCE, null);
    }

    /**
     * Stores the values in memory. A failure is logged.
     */
    public synchronized void save() {
        try {
            store.save();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot save the configuration", e);
        }
    }

    // ------------------------------------------------------------- values under any key

    public synchronized String loadStringKey(String key, String defaultValue) {
        // A stored value always wins over the default, even an empty one.
        String value = store.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the key, so it loads as its default again.
     */
    public synchronized void saveStringKey(String key, String value) {
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    public boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadStringKey(key, null);
        // Only "true", in any case, reads true; any other stored text reads false without an
        // error.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void saveBooleanKey(String key, boolean value) {
        saveStringKey(key, String.valueOf(value));
    }

    public byte[] loadByteArrayKey(String key, byte[] defaultValue) {
        String value = loadStringKey(key, null);
        // NO_WRAP matches saveByteArrayKey. A stored value that is not Base64 throws
        // IllegalArgumentException.
        return value != null ? android.util.Base64.decode(value, android.util.Base64.NO_WRAP) : defaultValue;
    }

    public void saveByteArrayKey(String key, byte[] value) {
        // A null array removes the key, like a null string.
        saveStringKey(key, value != null ? android.util.Base64.encodeToString(value, android.util.Base64.NO_WRAP) : null);
    }

    public long loadLongKey(String key, long defaultValue) {
        String value = loadStringKey(key, null);
        // A stored value that is not a number throws NumberFormatException.
        return value != null ? Long.parseLong(value) : defaultValue;
    }

    public void saveLongKey(String key, long value) {
        saveStringKey(key, String.valueOf(value));
    }

    public int loadIntKey(String key, int defaultValue) {
        // Values written by saveIntKey always fit. A larger stored long wraps, e.g. 4294967297
        // reads as 1.
        return (int) loadLongKey(key, defaultValue);
    }

    public void saveIntKey(String key, int value) {
        // It is stored as the same text as a long, so an int key can also be read with
        // loadLongKey.
        saveLongKey(key, value);
    }

    // ------------------------------------------------------------- server, account

    public String getSyncUrl() {
        // setSyncUrl(null) removes the key and goes back to the customized server.
        return loadStringKey(KEY_SYNC_URL, customization.getServerUriDefault());
    }

    public void setSyncUrl(String syncUrl) {
        saveStringKey(KEY_SYNC_URL, syncUrl);
    }

    public String getUsername() {
        return loadStringKey(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        saveStringKey(KEY_USERNAME, username);
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * @return -1 while unknown, 0 for basic authentication, 1 for OAuth2
     */
    public int getAuthType() {
        return loadIntKey(KEY_AUTH_TYPE, -1);
    }

    public void setAuthType(int authType) {
        saveIntKey(KEY_AUTH_TYPE, authType);
    }

    /**
     * @return "first last" of the logged in user, "" before the first login
     */
    public String getAccountOwner() {
        return loadStringKey(KEY_ACCOUNT_OWNER, "");
    }

    public void setAccountOwner(String accountOwner) {
        saveStringKey(KEY_ACCOUNT_OWNER, accountOwner);
    }

    public void setEmail(String email) {
        saveStringKey(KEY_EMAIL, email);
    }

    /**
     * @return true while the user must log in (the initial state, and after a logout or a
     *         failed login)
     */
    public boolean getCredentialsCheckPending() {
        return loadBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, true);
    }

    public void setCredentialsCheckPending(boolean pending) {
        saveBooleanKey(KEY_CREDENTIALS_CHECK_PENDING, pending);
    }

    public boolean getForceLogoutWarning() {
        return loadBooleanKey(KEY_FORCE_LOGOUT_WARNING, false);
    }

    public void setForceLogoutWarning(boolean forceLogoutWarning) {
        saveBooleanKey(KEY_FORCE_LOGOUT_WARNING, forceLogoutWarning);
    }

    /**
     * @return true while the login screen has to tell the user that the account was disabled
     */
    public boolean getUserDisabledDialog() {
        return loadBooleanKey(KEY_USER_DISABLED_DIALOG, false);
    }

    public void setUserDisabledDialog(boolean userDisabledDialog) {
        saveBooleanKey(KEY_USER_DISABLED_DIALOG, userDisabledDialog);
    }

    public boolean getNewAccountCreated() {
        return loadBooleanKey(KEY_NEW_ACCOUNT_CREATED, false);
    }

    public void setNewAccountCreated(boolean newAccountCreated) {
        saveBooleanKey(KEY_NEW_ACCOUNT_CREATED, newAccountCreated);
    }

    public boolean getEmailRequestPending() {
        return loadBooleanKey(KEY_EMAIL_REQUEST_PENDING, false);
    }

    public void setEmailRequestPending(boolean emailRequestPending) {
        saveBooleanKey(KEY_EMAIL_REQUEST_PENDING, emailRequestPending);
    }

    // ------------------------------------------------------------- OAuth2

    public String getOAuth2AccessToken() {
        return loadStringKey(KEY_OAUTH2_ACCESS_TOKEN, null);
    }

    public void setOAuth2AccessToken(String token) {
        saveStringKey(KEY_OAUTH2_ACCESS_TOKEN, token);
    }

    public void setOAuth2RefreshToken(String token) {
        saveStringKey(KEY_OAUTH2_REFRESH_TOKEN, token);
    }

    public void setOAuth2ExpirationDate(long expirationDate) {
        saveLongKey(KEY_OAUTH2_EXPIRATION_DATE, expirationDate);
    }

    /**
     * @return the authorization page given by the server, else the customized one
     */
    public String getOAuth2AuthTokenUri() {
        return loadStringKey(KEY_OAUTH2_AUTH_TOKEN_URI, customization.getOAuth2AuthTokenUri());
    }

    public void setOAuth2AuthTokenUri(String uri) {
        saveStringKey(KEY_OAUTH2_AUTH_TOKEN_URI, uri);
    }

    /**
     * @return the token endpoint given by the server, else the customized one
     */
    public String getOAuth2AccessTokenUri() {
        return loadStringKey(KEY_OAUTH2_ACCESS_TOKEN_URI, customization.getOAuth2AccessTokenUri());
    }

    public void setOAuth2AccessTokenUri(String uri) {
        saveStringKey(KEY_OAUTH2_ACCESS_TOKEN_URI, uri);
    }

    // ------------------------------------------------------------- HTTP, device, protocol

    public String getUserAgent() {
        // E.g. name "App" and version "2.1" give "App 2.1".
        return customization.getUserAgentName() + " " + customization.getVersion();
    }

    public boolean isSSLSkipped() {
        return customization.isSslCertificateSkipped();
    }

    public boolean isSSLCustomized() {
        // Fixed here, not taken from the customization as isSSLSkipped is.
        return false;
    }

    public boolean isSSLSniEnabled() {
        return true;
    }

    /**
     * @return this device's id, made once by the platform and then kept
     */
    public synchronized String getDeviceId() {
        // Synchronized, so two first callers cannot make two different ids. The new id lasts only
        // after save(); a run that ends earlier makes another one next time.
        String deviceId = loadStringKey(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = createDeviceId();
            saveStringKey(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * @return a new id for this device
     */
    protected abstract String createDeviceId();

    public synchronized DeviceInfo getDeviceInfo() {
        // Made once per instance and then reused.
        if (deviceInfo == null) {
            deviceInfo = PlatformFactory.createDeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * @return the device description of the sync sessions; its id is getDeviceId()
     */
    public synchronized DeviceConfig getDeviceConfig() {
        if (deviceConfig == null) {
            // The id is set only when the config is first built.
            deviceConfig = new DeviceConfig();
            deviceConfig.setDevID(getDeviceId());
        }
        return deviceConfig;
    }

    /**
     * @return the one SyncConfig shared by the sync sessions
     */
    public SyncConfig getSyncConfig() {
        return syncConfig;
    }

    public void setClientNonce(String clientNonce) {
        saveStringKey(KEY_CLIENT_NONCE, clientNonce);
    }

    /**
     * @return -1 while unknown; 0 or 1 for the product's own server
     */
    public int getServerType() {
        return loadIntKey(KEY_SERVER_TYPE, -1);
    }

    public void setServerType(int serverType) {
        saveIntKey(KEY_SERVER_TYPE, serverType);
    }

    /**
     * The server's device information lives in memory only: a new run asks for it again.
     */
    public DevInf getServerDevInf() {
        return serverDevInf;
    }

    public void setServerDevInf(DevInf serverDevInf) {
        this.serverDevInf = serverDevInf;
    }

    // ------------------------------------------------------------- bandwidth and sync

    public int getBandwidthSaverStatus() {
        // Until set, the customized status applies and follows any change to the customization.
        return loadIntKey(KEY_BANDWIDTH_SAVER_STATUS, customization.getBandwidthSaverStatus());
    }

    public void setBandwidthSaverStatus(int status) {
        saveIntKey(KEY_BANDWIDTH_SAVER_STATUS, status);
    }

    public boolean isBandwidthSaverEnabled() {
        // Every status other than OFF counts as enabled, manual upload included.
        return getBandwidthSaverStatus() != BANDWIDTH_SAVER_OFF;
    }

    public boolean isBandwidthSaverDisabled() {
        return !isBandwidthSaverEnabled();
    }

    /**
     * @return true if large items move only over Wi-Fi (the settings' check box)
     */
    public boolean getBandidthSaverLargeItemCheckBoxStatus() {
        return loadBooleanKey(KEY_BANDWIDTH_SAVER_LARGE_ITEM, true);
    }

    public void setBandidthSaverLargeItemCheckBoxStatus(boolean status) {
        saveBooleanKey(KEY_BANDWIDTH_SAVER_LARGE_ITEM, status);
    }

    /**
     * @return the bandwidth saver status while roaming; by default no traffic (manual upload)
     */
    public int getRoamingSaverStatus() {
        return loadIntKey(KEY_ROAMING_SAVER_STATUS, BANDWIDTH_SAVER_MANUAL_UPLOAD);
    }

    public void setRoamingSaverStatus(int status) {
        saveIntKey(KEY_ROAMING_SAVER_STATUS, status);
    }

    /**
     * @return 0 when local changes are pushed at once and syncs are scheduled
     */
    public int getSyncMode() {
        return loadIntKey(KEY_SYNC_MODE, 0);
    }

    public boolean getMediaVeryFirstSync() {
        return loadBooleanKey(KEY_MEDIA_VERY_FIRST_SYNC, true);
    }

    public void setMediaVeryFirstSync(boolean veryFirstSync) {
        saveBooleanKey(KEY_MEDIA_VERY_FIRST_SYNC, veryFirstSync);
    }

    public void setPimVeryFirstSync(boolean veryFirstSync) {
        saveBooleanKey(KEY_PIM_VERY_FIRST_SYNC, veryFirstSync);
    }

    public boolean getForceServerCapsRequest() {
        return loadBooleanKey(KEY_FORCE_SERVER_CAPS_REQUEST, false);
    }

    public void setForceServerCapsRequest(boolean force) {
        saveBooleanKey(KEY_FORCE_SERVER_CAPS_REQUEST, force);
    }

    // ------------------------------------------------------------- server capabilities

    /**
     * @return the server's SAPI version, null while unknown
     */
    public String getSapiVersion() {
        return loadStringKey(KEY_SAPI_VERSION, null);
    }

    public void setSapiVersion(String sapiVersion) {
        saveStringKey(KEY_SAPI_VERSION, sapiVersion);
    }

    public boolean getSubscriptionsEnabled() {
        return loadBooleanKey(KEY_SUBSCRIPTIONS_ENABLED, false);
    }

    public void setSubscriptionsEnabled(boolean enabled) {
        saveBooleanKey(KEY_SUBSCRIPTIONS_ENABLED, enabled);
    }

    public boolean getExitAppBecauseOfOldClient() {
        return loadBooleanKey(KEY_EXIT_APP_OLD_CLIENT, false);
    }

    // ------------------------------------------------------------- app flow and UI flags

    public boolean isIntroAlreadyShown() {
        return loadBooleanKey(KEY_INTRO_ALREADY_SHOWN, false);
    }

    public void setIntroAlreadyShown(boolean shown) {
        saveBooleanKey(KEY_INTRO_ALREADY_SHOWN, shown);
    }

    public boolean isSetupAlreadyShown() {
        return loadBooleanKey(KEY_SETUP_ALREADY_SHOWN, false);
    }

    public void setSetupAlreadyShown(boolean shown) {
        saveBooleanKey(KEY_SETUP_ALREADY_SHOWN, shown);
    }

    public boolean isSubscriptionScreenAlreadyShown() {
        return loadBooleanKey(KEY_SUBSCRIPTION_SCREEN_SHOWN, false);
    }

    public void setSubscriptionScreenAlreadyShown(boolean shown) {
        saveBooleanKey(KEY_SUBSCRIPTION_SCREEN_SHOWN, shown);
    }

    public boolean getTermsAndConditionsAccepted() {
        return loadBooleanKey(KEY_TERMS_ACCEPTED, false);
    }

    public void setTermsAndConditionsAccepted(boolean accepted) {
        saveBooleanKey(KEY_TERMS_ACCEPTED, accepted);
    }

    /**
     * Kept in memory only: every run of the app is a new session.
     */
    public boolean isGracePeriodPopUpAlreadyShownInSession() {
        return gracePeriodPopUpAlreadyShownInSession;
    }

    public void setGracePeriodPopUpAlreadyShownInSession(boolean shown) {
        gracePeriodPopUpAlreadyShownInSession = shown;
    }

    public boolean getPendingErrorNotifications() {
        return loadBooleanKey(KEY_PENDING_ERROR_NOTIFICATIONS, false);
    }

    public void setPendingErrorNotifications(boolean pending) {
        saveBooleanKey(KEY_PENDING_ERROR_NOTIFICATIONS, pending);
    }

    public boolean isInvitationToRateAlreadyShown() {
        return loadBooleanKey(KEY_RATE_ALREADY_SHOWN, false);
    }

    public void setInvitationToRateAlreadyShown(boolean shown) {
        saveBooleanKey(KEY_RATE_ALREADY_SHOWN, shown);
    }

    public int getInvitationToRateNumberOfLaunchesSinceLastPrompt() {
        return loadIntKey(KEY_RATE_LAUNCHES, 0);
    }

    public void setInvitationToRateNumberOfLaunchesSinceLastPrompt(int launches) {
        saveIntKey(KEY_RATE_LAUNCHES, launches);
    }

    /**
     * @return the time of the first launch, 0 before it
     */
    public long getInvitationToRateTimestampOfAbsoluteFirstLaunch() {
        return loadLongKey(KEY_RATE_FIRST_LAUNCH, 0);
    }

    public void setInvitationToRateTimestampOfAbsoluteFirstLaunch(long timestamp) {
        saveLongKey(KEY_RATE_FIRST_LAUNCH, timestamp);
    }

    public void setFirstRunTimestamp(long timestamp) {
        saveLongKey(KEY_FIRST_RUN_TIMESTAMP, timestamp);
    }

    /**
     * @return true until the one-time upgrade of ChiantiUpgrader has run
     */
    public boolean isChiantiUpgradePending() {
        // A key never written reads as pending.
        return loadBooleanKey(KEY_CHIANTI_UPGRADE_PENDING, true);
    }

    public void setChiantiUpgradePending(boolean pending) {
        saveBooleanKey(KEY_CHIANTI_UPGRADE_PENDING, pending);
    }

    public String getLastCrashReport() {
        return loadStringKey(KEY_LAST_CRASH_REPORT, null);
    }

    public void setLastCrashReport(String report) {
        saveStringKey(KEY_LAST_CRASH_REPORT, report);
    }

    /**
     * Changes the log level until restoreLogLevel().
     */
    public synchronized void setTempLogLevel(int level) {
        // Only the first temporary change keeps the level. On level L, set(A) then set(B) and a
        // restore give L, not A.
        if (savedLogLevel == -1) {
            savedLogLevel = Log.getLogLevel();
        }
        Log.initLog(Log.getAppender(), level);
    }

    public synchronized void restoreLogLevel() {
        if (savedLogLevel != -1) {
            Log.initLog(Log.getAppender(), savedLogLevel);
            // Back to -1 so the next temporary change keeps the level in force at that time.
            savedLogLevel = -1;
        }
    }

    /**
     * Tells the bus listeners that a value changed. Types: 4 = a source changed (its view reloads),
     * 5 = the roaming saver status changed.
     */
    public class ConfigurationChangeMessage extends BusMessage {

        /**
         * Stays 0 until setType; 0 is not one of the listed types.
         */
        private int type;
        private SourcePlugin source;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public SourcePlugin getSource() {
            return source;
        }

        public void setSource(SourcePlugin source) {
            this.source = source;
        }
    }
}
