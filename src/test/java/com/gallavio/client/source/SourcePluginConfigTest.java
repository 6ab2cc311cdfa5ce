/*
 * Checks that a picture source plugin's settings and sync anchor persist across a simulated
 * restart. The first SourcePluginConfig loads from an empty store on a fresh platform database,
 * then the test changes the enabled flag and download anchor and marks setup completed. A second
 * SourcePluginConfig, built on a newly loaded AndroidConfiguration, must read those values back
 * with no pending upgrade and no dirty state.
 */
package com.gallavio.client.source;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sync.SourceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The persisted settings of a source plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcePluginConfigTest {

    @Test
    public void theSettingsAndTheAnchorSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(context, "config-test.db");
        Customization customization = new AndroidCustomization();
        SourcePlugin plugin = new PictureSourcePlugin();

        // First run: nothing stored, so the settings are migrated and the source fixed up once
        SourcePluginConfig config = new SourcePluginConfig(plugin, customization,
                new AndroidConfiguration(context, customization));
        SourceConfig sc = createSourceConfig();
        config.load(sc);
        assertTrue(config.getEnabled());
        assertTrue(config.nebbioloUpgradePending);
        ((SapiSyncAnchor) sc.getSyncAnchor()).setDownloadAnchor(1234L);
        config.setEnabled(false);
        config.sourceSetupCompleted();

        // load reads the stored configuration back before the second plugin config is built on it.
        Configuration restarted = new AndroidConfiguration(context, customization);
        restarted.load();
        config = new SourcePluginConfig(plugin, customization, restarted);
        sc = createSourceConfig();
        config.load(sc);
        assertFalse(config.getEnabled());
        assertEquals(1234L, ((SapiSyncAnchor) sc.getSyncAnchor()).getDownloadAnchor());
        assertFalse(config.nebbioloUpgradePending);
        assertFalse(config.dirty);
    }

    private SourceConfig createSourceConfig() {
        // Each call returns a fresh config with an empty anchor, so the 1234 read on the second
        // load can only come from storage.
        SourceConfig sc = new SourceConfig("pictures", "application/*", "picture");
        sc.setSyncAnchor(new SapiSyncAnchor());
        return sc;
    }
}
