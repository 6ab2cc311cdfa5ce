package com.gallavio.client.source;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.bus.BusMessage;

/**
 * This message notifies the app that the network status has changed
 */
public class ConnectivityChangeMessage extends BusMessage {

    private NetworkStatus networkStatus;

    public ConnectivityChangeMessage(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    /**
     * Returns the status as given to the constructor; it may be null, since the constructor does
     * not check it.
     */
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

}
