/*
 * Checks that AndroidConfiguration keeps across a fresh load exactly what was saved, and that
 * ServerCaps compares SAPI versions numerically. setUp points PlatformEnvironment at a database of
 * its own before any configuration exists. loadConfiguration builds and loads a new instance on
 * every call, so comparing two instances checks only what went through storage.
 */
package com.gallavio.client.configuration;

import android.content.Context;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.ExtendedAndroidCustomization;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sync.BasicCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private Context context;
    private ExtendedAndroidCustomization customization;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A new customization each test supplies the defaults that fresh loads are compared
        // against.
        customization = new ExtendedAndroidCustomization();
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).init(context, "configuration-test.db");
    }

    private AndroidConfiguration loadConfiguration() {
        AndroidConfiguration configuration = new AndroidConfiguration(context, customization);
        // Values in memory come from this load, so each new instance starts from whatever was last
        // saved.
        configuration.load();
        return configuration;
    }

    /**
     * Values set and saved come back in a new configuration; unsaved ones do not; values never
     * set keep their defaults; the credentials' username is the configuration's username.
     */
    @Test
    public void savedValuesLoadBackAndUnsavedOnesDoNot() {
        // Before anything is saved, a fresh load shows the defaults: the customization's server
        // URI and a pending credentials check.
        AndroidConfiguration configuration = loadConfiguration();
        assertEquals(customization.getServerUriDefault(), configuration.getSyncUrl());
        assertTrue(configuration.getCredentialsCheckPending());
        // Read before saving so that the reload can show the same device id comes back.
        String deviceId = configuration.getDeviceId();

        configuration.setSyncUrl("http://127.0.0.1:8080/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("ann", "secret"));
        configuration.setCredentialsCheckPending(false);
        configuration.setBandwidthSaverStatus(BandwidthSaverStatus.BANDWIDTH_SAVER_OFF);
        configuration.setInvitationToRateTimestampOfAbsoluteFirstLaunch(1420588800123L);
        configuration.saveByteArrayKey("FOLDERS", new byte[] { 0, 1, -1 });
        configuration.save();
        // Set after save() and never saved, so the reloaded configuration has no SAPI version.
        configuration.setSapiVersion("1.9");

        AndroidConfiguration reloaded = loadConfiguration();
        assertEquals("http://127.0.0.1:8080/sync", reloaded.getSyncUrl());
        assertEquals("ann", reloaded.getUsername());
        assertEquals("secret", reloaded.getCredentialsProvider().getBasicCredentials().getPassword());
        assertFalse(reloaded.getCredentialsCheckPending());
        assertFalse(reloaded.isBandwidthSaverEnabled());
        assertEquals(1420588800123L, reloaded.getInvitationToRateTimestampOfAbsoluteFirstLaunch());
        // The byte array round-trips exactly, including a negative byte.
        assertArrayEquals(new byte[] { 0, 1, -1 }, reloaded.loadByteArrayKey("FOLDERS", null));
        assertEquals(deviceId, reloaded.getDeviceId());
        assertNull(reloaded.getSapiVersion());
        // Never set, so the value falls back to the customization's default.
        assertEquals(customization.getOAuth2AccessTokenUri(), reloaded.getOAuth2AccessTokenUri());
    }

    /**
     * Versions compare part by part as numbers, and an unknown version cannot decide.
     */
    @Test
    public void serverCapsCompareVersionsAsNumbers() throws Exception {
        AndroidConfiguration configuration = loadConfiguration();
        // "1.10" is supported while "1.7.9" is not, so the parts compare as numbers (10 > 7), not
        // as text, where "1.10" would sort before "1.7.9".
        configuration.setSapiVersion("1.10");
        assertTrue(ServerCaps.from(configuration).isSupported(ServerCaps.Feature.FOLDER_SYNC));
        configuration.setSapiVersion("1.7.9");
        assertFalse(ServerCaps.from(configuration).isSupported(ServerCaps.Feature.FOLDER_SYNC));
        configuration.setSapiVersion(null);
        // With no version, the check throws UnknownSapiVersionException instead of answering
        // either way.
        try {
            ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH);
            fail("an unknown version must not decide");
        } catch (UnknownSapiVersionException e) {
            // expected
        }
    }
}
