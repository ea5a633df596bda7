package com.dorviza.wcrwf;

import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.rules.ExternalResource;

import com.dorviza.webcenter.standin.WebCenterStandIn;

final class TestSupport {

    static final String USER = "approver";
    static final String PASSWORD = "secret";

    /**
     * The WebCenter stand-in of a test class, on free ports; the clients find its broker through webcenter.jms.port.
     */
    static class StandIn extends ExternalResource {

        private WebCenterStandIn iStandIn;

        @Override
        protected void before() throws Exception {
            int jmsPort;
            // Binding port 0 lets the system pick a free port; the socket is closed again so the
            // broker can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                jmsPort = socket.getLocalPort();
            }
            System.setProperty("webcenter.jms.port", String.valueOf(jmsPort));
            // HTTP port 0 again picks a free port, which getURL reads back from the running
            // server.
            iStandIn = new WebCenterStandIn(0, jmsPort, "16.0", USER, PASSWORD);
            iStandIn.start();
        }

        @Override
        protected void after() {
            try {
                iStandIn.stop();
            } catch (Exception e) {
                // after() cannot throw checked exceptions, so a failed stop is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        WebCenterStandIn get() {
            return iStandIn;
        }
    }

    /**
     * A program's MessageListener: acknowledges each event (the session is CLIENT_ACKNOWLEDGE) and keeps it.
     */
    static class Events implements MessageListener {

        private final BlockingQueue<Message> iMessages = new LinkedBlockingQueue<Message>();

        @Override
        public void onMessage(Message aMessage) {
            try {
                // Acknowledging comes first; if it fails, onMessage throws and the message is not
                // queued, so next() later times out.
                aMessage.acknowledge();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
            iMessages.add(aMessage);
        }

        Message next() throws InterruptedException {
            // poll gives null after 10 seconds without an event, which assertNotNull turns into a
            // test failure.
            Message message = iMessages.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event arrived", message);
            return message;
        }
    }
}
