/*
 * Static methods that forward registering, unregistering and sending of bus messages to the shared
 * instance from Bus.getInstance(), so callers never hold a reference to it.
 */
package com.gallavio.util.bus;

/**
 * Static access to the application's {@link Bus}.
 */
public class BusService {

    /**
     * The constructor is private so the class is never instantiated.
     */
    private BusService() {
    }

    public static boolean registerMessageHandler(Class<? extends BusMessage> type,
            BusMessageHandler handler) {
        return Bus.getInstance().registerMessageHandler(type, handler);
    }

    public static boolean unregisterMessageHandler(Class<? extends BusMessage> type,
            BusMessageHandler handler) {
        return Bus.getInstance().unregisterMessageHandler(type, handler);
    }

    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }
}
