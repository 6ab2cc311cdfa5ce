package com.gallavio.util.bus;

/**
 * Receives the messages of the classes it is registered for on the {@link Bus}.
 */
public interface BusMessageHandler {

    /**
     * Called for each message sent on the bus that is an instance of a registered class.
     */
    public void receiveMessage(BusMessage message);

    /**
     * @return true if the message must be handled on a new thread, false if it is handled on
     *         the thread that sends it
     */
    public boolean runOnSeparateThread();
}
