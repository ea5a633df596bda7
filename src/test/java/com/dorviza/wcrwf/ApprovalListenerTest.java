package com.dorviza.wcrwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

import com.dorviza.webcenter.client.ApprovalClient;
import com.dorviza.webcenter.client.WCRApprovalClientSameLan;

public class ApprovalListenerTest {

    @ClassRule
    public static final TestSupport.StandIn STAND_IN = new TestSupport.StandIn();
    private final List<ApprovalListener> iListeners = new ArrayList<ApprovalListener>();

    @After
    public void stopListeners() {
        for (ApprovalListener listener : iListeners) {
            if (listener.isStarted()) {
                listener.stop();
            }
        }
    }

    private ApprovalListener listener(WebCenterConfigBuilder aBuilder, TestSupport.Events aEvents) {
        ApprovalListener listener = new ApprovalListener(aBuilder, aEvents);
        iListeners.add(listener);
        return listener;
    }

    private ApprovalListener started(WebCenterConfigBuilder aBuilder, TestSupport.Events aEvents) throws InterruptedException {
        ApprovalListener listener = listener(aBuilder, aEvents);
        listener.start();
        // waitUntilConnected gives false if no connection is made within 10000 ms, which fails the
        // test here rather than at a later next().
        assertTrue(listener.waitUntilConnected(10000));
        return listener;
    }

    private ApprovalListener started(String aID, TestSupport.Events aEvents) throws InterruptedException {
        // The ID doubles as the name, and true selects a same-LAN connection without credentials.
        return started(new WebCenterConfigBuilder(STAND_IN.get().getURL(), aID, aID, true), aEvents);
    }

    /** Publishes an approval event as WebCenter does, tagged with a SourceID. */
    private static void publish(String aSourceID, String aTest) throws Exception {
        // Publishing goes through its own client rather than the listener's session; the JMS
        // connection needs no start() because start only governs delivery to consumers.
        ApprovalClient client = new WCRApprovalClientSameLan("localhost", "topic/WebCenterApprovalTopic", "16.0");
        try {
            TopicSession session = client.getTopicConnection().createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = session.createPublisher(client.getTopic());
            TextMessage message = session.createTextMessage();
            message.setStringProperty("SourceID", aSourceID);
            message.setStringProperty("Test", aTest);
            publisher.publish(message);
        } finally {
            // Closing in finally releases the broker connection even when publishing throws.
            client.close();
        }
    }

    @Test
    public void listensForItsOwnEventsOnSameAndDifferentLan() throws Exception {
        WebCenterConfigBuilder[] builders = {
                new WebCenterConfigBuilder(STAND_IN.get().getURL(), "same-lan", "same", true),
                new WebCenterConfigBuilder(STAND_IN.get().getURL(), "different-lan", "different", TestSupport.USER, TestSupport.PASSWORD, false) };
        for (WebCenterConfigBuilder builder : builders) {
            TestSupport.Events events = new TestSupport.Events();
            ApprovalListener listener = started(builder, events);
            assertTrue(listener.isStarted() && listener.isConnected() && listener.isSubscribed());
            assertNull(listener.getConnectionFailure());

            // The foreign event is published first, so if the listener passed it on, next() would
            // return "not mine" and the assertion would fail.
            publish("someone-else", "not mine");
            publish(builder.getID(), "mine");
            assertEquals("mine", events.next().getStringProperty("Test"));
        }
    }

    @Test
    public void sendsTestEventOnItsOwnSession() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        ApprovalListener listener = started("send-test", events);
        // An int is passed and compared against getObjectProperty, so the event must carry it as
        // an Integer 42, tagged with the listener's ID "send-test".
        listener.sendTestEvent(42);
        Message message = events.next();
        assertEquals(42, message.getObjectProperty("Test"));
        assertEquals("send-test", message.getStringProperty("SourceID"));
    }

    @Test
    public void keepsTheDurableSubscriptionWhileStopped() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        ApprovalListener listener = started("stop-test", events);
        listener.stop();
        assertFalse(listener.isStarted() || listener.isConnected());
        // After stop() the failure is a marker exception whose message is "stopped", not null.
        assertEquals("stopped", listener.getConnectionFailure().getMessage());

        // not connected: sent through a temporary client
        listener.sendTestEvent("while stopped");
        // The event sent while no connection existed arrives after the restart, so the durable
        // subscription kept it on the broker.
        listener.start();
        assertEquals("while stopped", events.next().getObjectProperty("Test"));
    }

    @Test
    public void unsubscribeDropsEventsSentAfterwards() throws Exception {
        TestSupport.Events events = new TestSupport.Events();
        ApprovalListener listener = started("unsubscribe-test", events);
        // Unsubscribing while connected removes the durable subscription, so "dropped", sent
        // before the restart, is not held; if it were, next() would return it ahead of "kept".
        listener.unsubscribe();
        assertFalse(listener.isSubscribed());
        listener.stop();
        listener.sendTestEvent("dropped");
        listener.start();
        listener.sendTestEvent("kept");
        assertEquals("kept", events.next().getObjectProperty("Test"));
    }

    @Test
    public void checkConnectionConnectsAndCleansUp() throws Exception {
        // No MessageListener is given because checkConnection only probes; it must return true and
        // leave the listener not started.
        ApprovalListener listener = listener(new WebCenterConfigBuilder(STAND_IN.get().getURL(), "check", "check", true), null);
        assertTrue(listener.checkConnection());
        assertFalse(listener.isStarted());

        // Nothing listens on port 1 of localhost, so the probe must fail with the ConnectException
        // itself, not a wrapper.
        ApprovalListener unreachable = listener(new WebCenterConfigBuilder("http://localhost:1/WebCenter/", "check", "check", true), null);
        try {
            unreachable.checkConnection();
            fail("checkConnection must throw when WebCenter cannot be reached");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void refusesWrongStateChanges() throws Exception {
        ApprovalListener listener = listener(new WebCenterConfigBuilder(STAND_IN.get().getURL(), "state", "state", true), null);
        try {
            // Before start there is no connection, so unsubscribe must refuse with
            // IllegalStateException.
            listener.unsubscribe();
            fail("unsubscribe needs a connection");
        } catch (IllegalStateException expected) {
        }
        listener.start();
        try {
            // The listener stays started after the refused second start, and the @After method
            // stops it.
            listener.start();
            fail("a second start must fail");
        } catch (IllegalStateException expected) {
        }
    }
}
