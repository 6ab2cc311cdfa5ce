/*
 * Exercises the static message bus: delivery by message class including subclasses, an ignored
 * duplicate registration, unregistering, and synchronous delivery on the sender's thread. It also
 * covers delivery on another thread when a handler asks for it, and a dispatch that goes on past a
 * handler that throws or removes itself. Each registration goes through register so the @After
 * method can remove it, since the bus keeps its handlers between tests.
 */
package com.gallavio.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BusTest {

    static class BaseMessage extends BusMessage {
    }

    static class SubMessage extends BaseMessage {
    }

    static class OtherMessage extends BusMessage {
    }

    /**
     * Records each message with its arrival thread. The methods are synchronized and the latch
     * opens on the first message, so the asynchronous test can wait and then read the lists under
     * the same lock.
     */
    static class Recorder implements BusMessageHandler {
        final List<BusMessage> received = new ArrayList<BusMessage>();
        final List<Thread> threads = new ArrayList<Thread>();
        final boolean separate;
        final CountDownLatch latch = new CountDownLatch(1);

        Recorder(boolean separate) {
            this.separate = separate;
        }

        public synchronized void receiveMessage(BusMessage message) {
            received.add(message);
            threads.add(Thread.currentThread());
            latch.countDown();
        }

        public boolean runOnSeparateThread() {
            return separate;
        }
    }

    private final List<Object[]> registered = new ArrayList<Object[]>();

    private void register(Class<? extends BusMessage> type, BusMessageHandler h) {
        BusService.registerMessageHandler(type, h);
        registered.add(new Object[] { type, h });
    }

    @SuppressWarnings("unchecked")
    @After
    public void unregisterAll() {
        for (Object[] r : registered) {
            BusService.unregisterMessageHandler((Class<? extends BusMessage>) r[0], (BusMessageHandler) r[1]);
        }
    }

    @Test
    public void deliversByMessageClassOnTheSendingThreadOnce() {
        Recorder base = new Recorder(false);
        Recorder other = new Recorder(false);
        register(BaseMessage.class, base);
        // This pair is recorded twice, so unregisterAll removes it twice and ignores the result.
        register(BaseMessage.class, base); // a second registration is ignored
        register(OtherMessage.class, other);

        // A SubMessage reaches the handler registered for its superclass BaseMessage, and never
        // the handler for OtherMessage.
        SubMessage m = new SubMessage();
        BusService.sendMessage(m);

        assertEquals(1, base.received.size());
        assertSame(m, base.received.get(0));
        assertSame(Thread.currentThread(), base.threads.get(0));
        assertTrue(other.received.isEmpty());

        // unregister returns true for a registered handler, and the next send no longer reaches
        // it.
        assertTrue(BusService.unregisterMessageHandler(BaseMessage.class, base));
        BusService.sendMessage(new BaseMessage());
        assertEquals(1, base.received.size());
    }

    @Test
    public void separateThreadHandlerGetsItOnAnotherThread() throws Exception {
        Recorder async = new Recorder(true);
        register(BaseMessage.class, async);

        BaseMessage m = new BaseMessage();
        Bus.getInstance().sendMessage(m);

        // Delivery happens on another thread, so the test waits up to five seconds instead of
        // reading at once.
        assertTrue(async.latch.await(5, TimeUnit.SECONDS));
        synchronized (async) {
            assertSame(m, async.received.get(0));
            assertNotSame(Thread.currentThread(), async.threads.get(0));
        }
    }

    @Test
    public void handlerMayUnregisterItselfAndAFailingHandlerStopsNoOther() {
        final Recorder after = new Recorder(false);
        BusMessageHandler selfRemoving = new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                BusService.unregisterMessageHandler(BaseMessage.class, this);
                throw new IllegalStateException("handler failure");
            }

            public boolean runOnSeparateThread() {
                return false;
            }
        };
        register(BaseMessage.class, selfRemoving);
        register(BaseMessage.class, after);

        // The first send must not pass on the handler's exception, or the test would stop here. By
        // the second send the failing handler has removed itself, so after receives both messages.
        BusService.sendMessage(new BaseMessage());
        BusService.sendMessage(new BaseMessage());

        assertEquals(2, after.received.size());
    }
}
