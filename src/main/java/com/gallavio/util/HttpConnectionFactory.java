package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

/**
 * Creates the HTTP connections, configured for the current settings, that the network code uses.
 */
public interface HttpConnectionFactory {

    /**
     * @return a new connection, not yet opened
     */
    public HttpConnectionAdapter createHttpConnection();
}
