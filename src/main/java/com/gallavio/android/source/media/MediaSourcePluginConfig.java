/*
 * Persists four per-source settings (first scan done, label scan done, last save-to location and
 * metadata version) in the shared Configuration, under keys that carry the source plugin id. save
 * writes them and then calls the inherited save. load reads them back with defaults and, for media
 * sources, settles the metadata schema version before calling the inherited load. When the stored
 * version differs from "3", load asks the plugin's MediaMetadata to upgrade, records "3" and sets
 * the inherited dirty flag. The setters also set that flag.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

/**
 * Android media source persisted configuration.<br/>
 * 
 */
public class MediaSourcePluginConfig extends SourcePluginConfig {

    private static final String TAG_LOG = MediaSourcePluginConfig.class
            .getSimpleName();

    /**
     * Each key gets "-" and the source plugin id appended, so several sources keep separate
     * values; for id 7 the first key becomes "CONF_KEY_FIRST_SCAN_DONE-7".
     */
    private static final String CONF_KEY_FIRST_SCAN_DONE = "CONF_KEY_FIRST_SCAN_DONE";
    private static final String CONF_KEY_LABEL_SCAN_DONE = "CONF_KEY_LABEL_SCAN_DONE";
    private static final String CONF_KEY_LAST_SAVE_TO_LOCATION = "CONF_KEY_LAST_SAVE_TO_LOCATION";
    private static final String CONF_KEY_METADATA_VERSION = "CONF_KEY_METADATA_VERSION";

    protected boolean firstScanDone = false;
    protected boolean labelScanDone = false;
    protected String lastSaveToLocation = null;
    /**
     * "3" is the current metadata schema version; load overwrites this initial value with the
     * stored one, or null when the key is absent.
     */
    protected String metadataVersion = "3";

    protected final MediaSourcePlugin mediaSourcePlugin;
    protected Context context;

    public MediaSourcePluginConfig(Context context,
            MediaSourcePlugin sourcePlugin,
            Customization customization, Configuration configuration) {
        super(sourcePlugin, customization, configuration);
        mediaSourcePlugin = sourcePlugin;
        this.context = context;
    }

    @Override
    public void save() {
        int sourceId = sourcePlugin.getId();
        StringBuffer confKey;

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_FIRST_SCAN_DONE)
               .append("-").append(sourceId);
        configuration.saveBooleanKey(confKey.toString(), firstScanDone);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_LABEL_SCAN_DONE)
               .append("-").append(sourceId);
        configuration.saveBooleanKey(confKey.toString(), labelScanDone);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_LAST_SAVE_TO_LOCATION)
               .append("-").append(sourceId);
        configuration.saveStringKey(confKey.toString(), lastSaveToLocation);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_METADATA_VERSION)
               .append("-").append(sourceId);
        configuration.saveStringKey(confKey.toString(), metadataVersion);
        // The values of this class are written before the inherited save runs.
        super.save();
    }

    @Override
    public void load(SourceConfig sourceConfig) {
        int sourceId = sourcePlugin.getId();
        StringBuffer confKey;

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_FIRST_SCAN_DONE)
               .append("-").append(sourceId);
        firstScanDone = configuration.loadBooleanKey(confKey.toString(), false);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_LABEL_SCAN_DONE)
               .append("-").append(sourceId);
        labelScanDone = configuration.loadBooleanKey(confKey.toString(), false);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_LAST_SAVE_TO_LOCATION)
               .append("-").append(sourceId);
        lastSaveToLocation = configuration.loadStringKey(confKey.toString(), null);

        confKey = new StringBuffer();
        confKey.append(CONF_KEY_METADATA_VERSION)
               .append("-").append(sourceId);
        // The null default lets the block below tell a missing key apart from a stored version.
        metadataVersion = configuration.loadStringKey(confKey.toString(), null);

        // Version resolution and the schema upgrade apply only to media sources; for other sources
        // metadataVersion stays as loaded, possibly null.
        if (sourcePlugin.isMedia()) {
            // With no stored version, the legacy "SYNC_SOURCE_CONFIG_VERSION-<id>" key decides: if
            // it is also absent, the version is taken as "3" and no upgrade runs; if it is
            // present, the version stays null and the upgrade below runs with null.
            if (metadataVersion == null) {
                // check older version config value
                confKey = new StringBuffer();
                confKey.append("SYNC_SOURCE_CONFIG_VERSION")
                       .append("-").append(sourceId);
                String sourceConfigVersion = configuration.loadStringKey(confKey.toString(), null);
                if (sourceConfigVersion == null) {
                    // No older config value: assume the current metadata version
                    metadataVersion = "3";
                }
            }

            // Example: a stored "2" calls upgradeMetadata("2"), then sets "3" and dirty, so the
            // new version can be persisted and the upgrade is not repeated on the next load.
            if (!"3".equals(metadataVersion)) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Migrating metadata schema for " + sourcePlugin.getLabel());
                }

                MediaMetadata metadata = ((MediaSourcePlugin) sourcePlugin).getMediaMetadata();
                metadata.upgradeMetadata(metadataVersion);
                metadataVersion = "3";
                dirty = true;
            }
        }
        super.load(sourceConfig);
    }

    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
        dirty = true;
    }

    public boolean isLabelScanDone() {
        return labelScanDone;
    }

    @Override
    public void setLabelScanDone(boolean labelScanDone) {
        this.labelScanDone = labelScanDone;
        dirty = true;
    }

    @Override
    public void sourceSetupCompleted() {
        // When the inherited nebbioloUpgradePending flag is set, NebbioloUpgrader runs on the
        // plugin before the inherited completion step.
        if(nebbioloUpgradePending) {
            NebbioloUpgrader upgrader = new NebbioloUpgrader(sourcePlugin);
            upgrader.upgrade();
        }
        super.sourceSetupCompleted();
    }

    @Override
    public void migrateConfig(String oldVersion, String currentVersion, SourceConfig config) {
        super.migrateConfig(oldVersion, currentVersion, config);
        // Only a null old version forces the server capabilities request; any other old version
        // gets just the inherited migration.
        if (oldVersion == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Migrating config from null to 1");
            }
            configuration.setForceServerCapsRequest(true);
        }
    }

    @Override
    public boolean needsLabelScan() {
        // A label scan stays needed until setLabelScanDone(true) has been called or a stored true
        // value has been loaded.
        return !isLabelScanDone();
    }

    /**
     * @return the lastSaveToLocation
     */
    public String getLastSaveToLocation() {
        return lastSaveToLocation;
    }

    /**
     * @param lastSaveToLocation the lastSaveToLocation to set
     */
    public void setLastSaveToLocation(String lastSaveToLocation) {
        this.lastSaveToLocation = lastSaveToLocation;
    }

}
