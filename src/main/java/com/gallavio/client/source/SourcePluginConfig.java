package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The persisted settings of a source plugin, together with its SourceConfig (sync mode and
 * anchor). Every value is stored in the Configuration under the key "NAME-sourceId".
 */
public class SourcePluginConfig {

    private static final String TAG_LOG = SourcePluginConfig.class.getSimpleName();

    /**
     * The version of the stored settings. A stored version that differs (or is missing, as on a
     * first run) goes through migrateConfig when the settings are loaded.
     */
    private static final String CONFIG_VERSION = "1";

    private static final String CONF_KEY_CONFIG_VERSION = "SYNC_SOURCE_CONFIG_VERSION";
    private static final String CONF_KEY_SOURCE_CONFIG = "CONF_KEY_SOURCE_CONFIG";
    private static final String CONF_KEY_ENABLED = "CONF_KEY_ENABLED";
    private static final String CONF_KEY_LAST_SYNC_STATUS = "CONF_KEY_LAST_SYNC_STATUS";
    private static final String CONF_KEY_SERVER_LAST_SYNC_END_TIME = "CONF_KEY_SERVER_LAST_SYNC_END_TIME";
    private static final String CONF_KEY_PENDING_SYNC_TYPE = "CONF_KEY_PENDING_SYNC_TYPE";
    private static final String CONF_KEY_REMOTE_ITEMS_ON_FIRST_SYNC = "CONF_KEY_REMOTE_ITEMS_ON_FIRST_SYNC";
    private static final String CONF_KEY_NEBBIOLO_UPGRADE_PENDING = "CONF_KEY_NEBBIOLO_UPGRADE_PENDING";

    protected SourcePlugin sourcePlugin;
    private Customization customization;
    protected Configuration configuration;

    /**
     * Set when a value changed that commit() has to save.
     */
    protected boolean dirty = false;

    /**
     * Set when the source metadata must be fixed up (NebbioloUpgrader) once the source is set up.
     */
    protected boolean nebbioloUpgradePending = false;

    private SourceConfig sourceConfig;
    private boolean enabled;
    private int lastSyncStatus = 128;
    private long serverLastSyncEndTime = -1;
    private String pendingSyncType = null;
    private boolean remoteItemsOnFirstSync = false;
    private long maxItemSize = 0;

    public SourcePluginConfig(SourcePlugin sourcePlugin, Customization customization, Configuration configuration) {
        this.sourcePlugin = sourcePlugin;
        this.customization = customization;
        this.configuration = configuration;
        // Same default as load uses for a missing key.
        this.enabled = customization.isSourceEnabledByDefault(sourcePlugin.getId());
    }

    private String key(String name) {
        // For example CONF_KEY_ENABLED of the source with id 3 is stored as CONF_KEY_ENABLED-3, so
        // sources never share a value.
        return name + "-" + sourcePlugin.getId();
    }

    /**
     * Loads the settings and fills the given SourceConfig with the stored one, then migrates
     * settings stored by an older version.
     */
    public void load(SourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;

        byte[] sc = configuration.loadByteArrayKey(key(CONF_KEY_SOURCE_CONFIG), null);
        // With no stored bytes the SourceConfig keeps what the caller put in it.
        if (sc != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(sc));
                sourceConfig.deserialize(in);
                in.close();
            } catch (Exception ex) {
                // A stored SourceConfig that cannot be read is only logged; the other settings
                // still load.
                Log.error(TAG_LOG, "Cannot load the source config of " + sourcePlugin.getTag(), ex);
            }
        }
        // Each default equals the field initializer or constructor value, so a missing key gives
        // the same state as a new object.
        enabled = configuration.loadBooleanKey(key(CONF_KEY_ENABLED),
                customization.isSourceEnabledByDefault(sourcePlugin.getId()));
        lastSyncStatus = configuration.loadIntKey(key(CONF_KEY_LAST_SYNC_STATUS), 128);
        serverLastSyncEndTime = configuration.loadLongKey(key(CONF_KEY_SERVER_LAST_SYNC_END_TIME), -1);
        pendingSyncType = configuration.loadStringKey(key(CONF_KEY_PENDING_SYNC_TYPE), null);
        remoteItemsOnFirstSync = configuration.loadBooleanKey(key(CONF_KEY_REMOTE_ITEMS_ON_FIRST_SYNC), false);
        nebbioloUpgradePending = configuration.loadBooleanKey(key(CONF_KEY_NEBBIOLO_UPGRADE_PENDING), false);

        String version = configuration.loadStringKey(key(CONF_KEY_CONFIG_VERSION), null);
        // A null version (nothing stored yet) also migrates, so a first run gets
        // nebbioloUpgradePending too. dirty makes the next commit write the current version, so
        // the migration runs once.
        if (!CONFIG_VERSION.equals(version)) {
            migrateConfig(version, CONFIG_VERSION, sourceConfig);
            dirty = true;
        }
    }

    /**
     * Writes the settings and the SourceConfig into the Configuration and saves it.
     */
    public void save() {
        // Without a prior load there is no SourceConfig to write; the other values are still
        // saved.
        if (sourceConfig != null) {
            try {
                ByteArrayOutputStream buff = new ByteArrayOutputStream(512);
                DataOutputStream out = new DataOutputStream(buff);
                sourceConfig.serialize(out);
                out.close();
                configuration.saveByteArrayKey(key(CONF_KEY_SOURCE_CONFIG), buff.toByteArray());
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot save the source config of " + sourcePlugin.getTag(), ex);
            }
        }
        configuration.saveBooleanKey(key(CONF_KEY_ENABLED), enabled);
        configuration.saveIntKey(key(CONF_KEY_LAST_SYNC_STATUS), lastSyncStatus);
        configuration.saveLongKey(key(CONF_KEY_SERVER_LAST_SYNC_END_TIME), serverLastSyncEndTime);
        configuration.saveStringKey(key(CONF_KEY_PENDING_SYNC_TYPE), pendingSyncType);
        configuration.saveBooleanKey(key(CONF_KEY_REMOTE_ITEMS_ON_FIRST_SYNC), remoteItemsOnFirstSync);
        configuration.saveBooleanKey(key(CONF_KEY_NEBBIOLO_UPGRADE_PENDING), nebbioloUpgradePending);
        configuration.saveStringKey(key(CONF_KEY_CONFIG_VERSION), CONFIG_VERSION);
        configuration.save();
        // Cleared even when the SourceConfig failed to serialize; the rest of the settings were
        // saved.
        dirty = false;
    }

    /**
     * Saves only if something changed since the last save.
     */
    public void commit() {
        if (dirty) {
            save();
        }
    }

    /**
     * Brings settings stored by an older version (or never stored) to the current one. The
     * source metadata of such an installation is fixed up once the source is set up.
     */
    public void migrateConfig(String oldVersion, String currentVersion, SourceConfig config) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Migrating config of " + sourcePlugin.getTag() + " from " + oldVersion
                    + " to " + currentVersion);
        }
        // Set whatever the old version was, including none.
        nebbioloUpgradePending = true;
    }

    /**
     * Called by the plugin at the end of its initialization. The pending upgrades are run by the
     * subclasses before calling this, which then clears them.
     */
    public void sourceSetupCompleted() {
        if (nebbioloUpgradePending) {
            // Cleared and persisted so the upgrade runs only once; commit also saves any other
            // pending change.
            nebbioloUpgradePending = false;
            dirty = true;
        }
        commit();
    }

    /**
     * @return true if the labels of the source must be fetched from the server. Sources without
     * labels never need it.
     */
    public boolean needsLabelScan() {
        return false;
    }

    /**
     * Sources without labels have nothing to record.
     */
    public void setLabelScanDone(boolean labelScanDone) {
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        dirty = true;
    }

    /**
     * @return true if the customization makes the source available
     */
    public boolean getActive() {
        // Independent of enabled: a source can be enabled yet not available.
        return customization.getAvailableSources().contains(sourcePlugin.getId());
    }

    /**
     * @return the maximum size of an item of the source, 0 for no limit
     */
    public long getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(long maxItemSize) {
        // Kept in memory only: it does not mark dirty and save() never writes it.
        this.maxItemSize = maxItemSize;
    }

    /**
     * @return the type of a sync that is waiting for a suitable connection, null if none
     */
    public String getPendingSyncType() {
        return pendingSyncType;
    }

    /**
     * @param pendingSyncType the type of a sync held back by the bandwidth saver, null once it ran
     */
    public void setPendingSyncType(String pendingSyncType) {
        // Null-safe comparison; setting the same value does not mark dirty, so commit skips a
        // needless save.
        if (pendingSyncType == null ? this.pendingSyncType != null : !pendingSyncType.equals(this.pendingSyncType)) {
            this.pendingSyncType = pendingSyncType;
            dirty = true;
        }
    }

    public void setLastSyncStatus(int lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
        dirty = true;
    }

    public void setServerLastSyncEndTime(long serverLastSyncEndTime) {
        this.serverLastSyncEndTime = serverLastSyncEndTime;
        dirty = true;
    }

    public void setRemoteItemsOnFirstSync(boolean remoteItemsOnFirstSync) {
        this.remoteItemsOnFirstSync = remoteItemsOnFirstSync;
        dirty = true;
    }
}
