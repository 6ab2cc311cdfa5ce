package com.gallavio.util.bus;

/**
 * Base class of every message sent on the {@link Bus}. Handlers are registered for a message
 * class and receive the messages that are instances of it.
 */
public class BusMessage {

    /**
     * Carries no data. A handler registered for this class receives every message.
     */
    public BusMessage() {
    }
}
