package com.dorviza.wcrwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/** The config's retry time is 10 s, so each reconnect is waited for up to 25 s. */
public class ReconnectTest {

    @ClassRule
    public static final TestSupport.StandIn STAND_IN = new TestSupport.StandIn();
    private ApprovalListener iListener;

    @After
    public void stopListener() {
        iListener.stop();
    }

    private ApprovalListener listener(String aID, TestSupport.Events aEvents) {
        // The arguments are ID, name, WebCenter URL, user, password and WebCenter version, with
        // the ID used as name.
        iListener = new ApprovalListener(
                new WCRNotSameLanConfig(aID, aID, STAND_IN.get().getURL(), TestSupport.USER, TestSupport.PASSWORD, "16.0"), aEvents);
        return iListener;
    }

    @Test
    public void connectsOnceTheServerComesUpAfterAFailedStart() throws Exception {
        // With the broker down, start() must still succeed: the listener counts as started but not
        // connected, and the failure is recorded for getConnectionFailure.
        STAND_IN.get().stopBroker();
        ApprovalListener listener = listener("late-server", null);
        listener.start();
        assertTrue(listener.isStarted());
        assertFalse(listener.isConnected());
        assertNotNull(listener.getConnectionFailure());

        STAND_IN.get().startBroker();
        assertTrue(listener.waitUntilConnected(25000));
    }

    @Test
    public void reconnectsAfterTheServerWentAway() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        ApprovalListener listener = listener("lost-server", events);
        listener.start();
        assertTrue(listener.waitUntilConnected(10000));

        STAND_IN.get().stopBroker();
        // Polls at most 100 times 100 ms, about 10 s, for the listener to notice the lost broker;
        // the next assertion fails if it never does.
        for (int i = 0; i < 100 && listener.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(listener.isConnected());
        STAND_IN.get().startBroker();
        assertTrue(listener.waitUntilConnected(25000));
        // This event only comes back if the subscription was made again on the new broker after
        // reconnecting.
        listener.sendTestEvent("after reconnect");
        assertEquals("after reconnect", events.next().getObjectProperty("Test"));
    }

    @Test
    public void staysStoppedWhenTheConnectionIsLostWhileStopping() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread, such as the listener's own watcher thread,
        // so the test can require that none did.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ApprovalListener listener = listener("lost-while-stopping", null);
            listener.start();
            assertTrue(listener.waitUntilConnected(10000));
            // Holding the listener's monitor keeps the connection-loss handling waiting, so stop()
            // runs first and the handling only proceeds after the lock is released.
            synchronized (listener) {
                STAND_IN.get().stopBroker();
                Thread.sleep(2000); // the ConnectionWatcher now waits for the listener's lock
                try {
                    listener.stop();
                } catch (RuntimeException e) {
                    // closing the lost connection fails, and the listener is stopped all the same
                }
            }
            // Leaves the waiting thread a second to run after the lock is released, before the
            // state and uncaught exceptions are checked.
            Thread.sleep(1000);
            assertEquals(Collections.emptyList(), uncaught);
            assertFalse(listener.isStarted());
        } finally {
            // Restores the previous handler and restarts the broker so later tests in the class
            // find it up.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            STAND_IN.get().startBroker();
        }
    }
}
