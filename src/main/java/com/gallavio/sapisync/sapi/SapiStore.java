package com.gallavio.sapisync.sapi;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.HttpConnectionFactory;

/**
 * What the short-lived SapiHandler and HttpDownloader instances share in the process: the
 * factory of their HTTP connections and the difference between the server clock and ours.
 */
public class SapiStore {

    /** The delta time while no server time has been seen */
    static final long UNKNOWN_DELTA_TIME = Integer.MAX_VALUE;

    private static SapiStore instance;

    private HttpConnectionFactory connectionFactory = null;
    /**
     * Volatile because other threads read and write it without the lock, and it makes the 64-bit
     * writes atomic. UNKNOWN_DELTA_TIME marks that no server time has been seen.
     */
    private volatile long deltaTime = UNKNOWN_DELTA_TIME;

    private SapiStore() {
    }

    /**
     * Synchronized so that two threads calling first never build two stores.
     */
    public static synchronized SapiStore getInstance() {
        if (instance == null) {
            instance = new SapiStore();
        }
        return instance;
    }

    /**
     * Forgets what was learnt from the server in the current session (the server time).
     */
    public void reset() {
        deltaTime = UNKNOWN_DELTA_TIME;
    }

    /**
     * @param factory creates the connections with the app settings (user agent, device id, SSL);
     *                without one the plain platform connections are used
     */
    public void setHttpConnectionFactory(HttpConnectionFactory factory) {
        this.connectionFactory = factory;
    }

    /**
     * @return a new connection, not yet opened
     */
    public HttpConnectionAdapter createHttpConnection() {
        // Read once so the null check and the call use the same factory.
        HttpConnectionFactory factory = connectionFactory;
        return factory != null ? factory.createHttpConnection() : PlatformFactory.createHttpConnectionAdapter();
    }

    long getDeltaTime() {
        return deltaTime;
    }

    void setDeltaTime(long deltaTime) {
        this.deltaTime = deltaTime;
    }
}
