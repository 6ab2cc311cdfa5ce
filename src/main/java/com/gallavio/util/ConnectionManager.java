package com.gallavio.util;

import java.io.IOException;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;

/**
 * Opens HTTP connections through the platform's adapter.
 */
public class ConnectionManager {

    private static final String TAG_LOG = ConnectionManager.class.getSimpleName();

    private static ConnectionManager instance;

    private ConnectionManager() {
    }

    /**
     * Created on first use under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Creates a connection to url and opens it, with no proxy. The request can then be set up
     * and executed on the returned adapter.
     *
     * @param url the URL to connect to
     * @param extra not used by the plain connection (every caller passes null)
     */
    public HttpConnectionAdapter openHttpConnection(String url, Object extra) throws IOException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Opening connection to " + url);
        }
        // Each call gets a new adapter. The extra argument is not passed on: open always receives
        // null as its second argument.
        HttpConnectionAdapter conn = PlatformFactory.createHttpConnectionAdapter();
        conn.open(url, null);
        return conn;
    }
}
