/*
 * Builds HTTP connection adapters whose settings come from the app Configuration. Each call
 * creates a fresh adapter and copies the user agent and SSL options into it. The adapter is
 * blocked while data runs over a roaming network with the roaming saver set to manual upload. The
 * device id is added as a request header when one is configured.
 */
package com.gallavio.client.configuration;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.HttpConnectionFactory;
import com.gallavio.util.Log;

import java.io.IOException;

public class ConfigurationBasedHttpConnectionFactory implements HttpConnectionFactory {

    private static final String TAG_LOG = ConfigurationBasedHttpConnectionFactory.class.getSimpleName();

    private final Configuration configuration;

    public ConfigurationBasedHttpConnectionFactory(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public HttpConnectionAdapter createHttpConnection() {
        HttpConnectionAdapter connection = PlatformFactory.createHttpConnectionAdapter();
        connection.setUserAgent(configuration.getUserAgent());
        connection.setSkipSSL(configuration.isSSLSkipped());
        connection.setUseCustomSSLCertificate(configuration.isSSLCustomized());
        connection.setSniEnabled(configuration.isSSLSniEnabled());

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean connectionForbidden = false;
        // Example: roaming with the saver at WIFI_ONLY leaves the connection allowed, and only
        // MANUAL_UPLOAD forbids it. The flag is set explicitly in either case.
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            Log.debug(TAG_LOG, "Network roaming with no Wi-Fi connection detected");
            if (configuration.getRoamingSaverStatus() == BandwidthSaverStatus.BANDWIDTH_SAVER_MANUAL_UPLOAD) {
                Log.debug(TAG_LOG, "The newly created HTTP connection is FORBIDDEN");
                connectionForbidden = true;
            }
        }
        connection.setConnectionForbidden(connectionForbidden);

        //set the device id
        String deviceId = configuration.getDeviceId();
        if(deviceId != null) {
            try {
                connection.setRequestProperty("X-deviceid", deviceId);
            } catch (IOException ex) {
                // A header failure is only logged, and the connection is still returned without
                // the device id.
                Log.error(TAG_LOG, "Failed to set device id param", ex);
            }
        }

        return connection;
    }

}
