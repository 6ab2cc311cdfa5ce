package com.gallavio.util.bus;

import java.util.ArrayList;
import java.util.List;

import com.gallavio.util.Log;

/**
 * The application's message bus. Handlers register for a message class and receive every sent
 * message that is an instance of it. A handler whose runOnSeparateThread() is false gets the
 * message on the sending thread, before sendMessage returns; the others get it on a new thread.
 */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    /**
     * Created on first use under the class lock. The constructor is protected, so it is not
     * private to this class.
     */
    private static Bus instance;

    private static class Registration {
        final Class<? extends BusMessage> type;
        final BusMessageHandler handler;

        Registration(Class<? extends BusMessage> type, BusMessageHandler handler) {
            this.type = type;
            this.handler = handler;
        }
    }

    /**
     * Guarded by the Bus lock. sendMessage works on a copy, so handlers run outside the lock.
     */
    private final List<Registration> registrations = new ArrayList<Registration>();

    protected Bus() {
    }

    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    /**
     * Registers handler for the messages of type (and its subclasses). Registering the same pair
     * twice has no effect.
     *
     * @return true if the handler was added, false if it was already registered
     */
    public synchronized boolean registerMessageHandler(Class<? extends BusMessage> type,
            BusMessageHandler handler) {
        // Matching is by identity, on the exact class and the same handler object. A handler
        // registered for both a class and its subclass gets a subclass message twice.
        if (indexOf(type, handler) != -1) {
            return false;
        }
        registrations.add(new Registration(type, handler));
        return true;
    }

    /**
     * @return true if the handler was registered for type and has been removed
     */
    public synchronized boolean unregisterMessageHandler(Class<? extends BusMessage> type,
            BusMessageHandler handler) {
        int idx = indexOf(type, handler);
        if (idx == -1) {
            return false;
        }
        registrations.remove(idx);
        return true;
    }

    private int indexOf(Class<? extends BusMessage> type, BusMessageHandler handler) {
        for (int i = 0; i < registrations.size(); ++i) {
            Registration r = registrations.get(i);
            if (r.type == type && r.handler == handler) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Delivers message to the handlers registered when the call starts. Handlers may register
     * or unregister themselves while receiving it. An exception thrown by one handler is logged
     * and does not stop the delivery to the others.
     */
    public void sendMessage(final BusMessage message) {
        List<Registration> snapshot;
        synchronized (this) {
            // The copy is taken under the lock and delivery happens outside it. A handler can
            // therefore register or unregister during delivery without blocking. A handler removed
            // mid-send still gets this message.
            snapshot = new ArrayList<Registration>(registrations);
        }
        for (Registration r : snapshot) {
            if (!r.type.isInstance(message)) {
                continue;
            }
            final BusMessageHandler handler = r.handler;
            if (handler.runOnSeparateThread()) {
                // One new thread for each message and handler pair, with no ordering among them or
                // relative to the sender.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        deliver(handler, message);
                    }
                }, TAG_LOG);
                t.start();
            } else {
                // Handlers on the sending thread run in registration order.
                deliver(handler, message);
            }
        }
    }

    private void deliver(BusMessageHandler handler, BusMessage message) {
        try {
            handler.receiveMessage(message);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Handler failed on " + message.getClass().getName(), e);
        }
    }
}
