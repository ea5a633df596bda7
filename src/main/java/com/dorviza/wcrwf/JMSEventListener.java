/*
 * Keeps a JMS durable subscription to one topic alive for a MessageListener and retries in the
 * background after failures. start() creates a daemon single-thread scheduler and calls connect(),
 * which gets a config (the given one, or one built fresh by the builder), opens an approval
 * client, sets the client ID, and creates the session and subscriber; if that throws, a scheduled
 * task retries connect() until it succeeds. A ConnectionWatcher on the live connection tears it
 * down on a JMS error and schedules the same retry. Methods that change connection state hold the
 * listener's monitor, while waitUntilConnected waits on a separate lock that connect() signals.
 */
package com.dorviza.wcrwf;

import com.dorviza.webcenter.client.ApprovalClient;
import com.dorviza.webcenter.client.WCRApprovalClientDifferentLAN;
import com.dorviza.webcenter.client.WCRApprovalClientSameLan;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

public class JMSEventListener {
    
    private static Logger sLogger = Logger.getLogger(JMSEventListener.class);
    
    static {
        // Runs once when the class loads: it prepares a per-service scratch directory and
        // publishes its path as system property wcr.approvalclient. Example: with BG_TMP unset,
        // java.io.tmpdir /tmp and no ae.srv property, the path is /tmp/wcrwf/wcrwf. If the
        // directories can't be created, the failure is only logged and the property stays unset.
        try {
            String wrapperName = System.getProperty("ae.srv", "wcrwf");
            String tmpDir = System.getenv("BG_TMP");
            if (tmpDir == null || tmpDir.isEmpty()) {
                tmpDir = System.getProperty("java.io.tmpdir");
            }
            Path tmpPath = Paths.get(tmpDir, "wcrwf", wrapperName);
            Files.createDirectories(tmpPath);
            System.setProperty("wcr.approvalclient", tmpPath.toString());
        } catch (IOException e) {
            sLogger.warn("Failed to create temporary directory", e);
        }
    }

    /**
     * Exactly one of these two is non-null, depending on which constructor was used; with a
     * builder, a new config is created on every connect attempt and on every unconnected test
     * send.
     */
    private final ConnectionConfig iConnectionConfig;
    private final ConnectionConfigBuilder iConnectionConfigBuilder;
    private MessageListener iMessageListener;
    private String iTopicName;
    private String iMessageSelector;
    private String iSubscriptionName;
    private ScheduledExecutorService iExecutor = null;
    /**
     * Non-null only while a retry is scheduled; isStarted counts it, so a failed start still
     * blocks a second start().
     */
    private ScheduledFuture<?> iReconnectorTask = null;
    private ApprovalClient iApprovalClient = null;
    private TopicConnection iTopicConnection = null;
    private TopicSession iTopicSession = null;
    private Topic iTopic = null;
    private TopicSubscriber iTopicSubscriber = null;
    /**
     * Null only after a successful start or reconnect; otherwise it holds the last start error or
     * an IllegalStateException saying not started or stopped.
     */
    private Throwable iConnectionFailure;

    /**
     * A separate monitor lets waiting threads avoid blocking the synchronized methods, including
     * connect(), which notifies it after success.
     */
    private Object iIsConnectedLock = new Object();

    protected JMSEventListener(ConnectionConfig aConnectionConfig, MessageListener aMessageListener, String aTopicName, String aSubscriptionName,
            String aMessageSelector) {
        if (aConnectionConfig == null) {
            throw new NullPointerException("ConnectionConfig must not be null");
        }
        if (aTopicName == null) {
            throw new NullPointerException("TopicName must not be null");
        }
        if (aSubscriptionName == null) {
            throw new NullPointerException("SubscriptionName must not be null");
        }
        iConnectionConfig = aConnectionConfig;
        iConnectionConfigBuilder = null;
        iMessageListener = aMessageListener;
        iMessageSelector = aMessageSelector;
        iTopicName = aTopicName;
        iSubscriptionName = aSubscriptionName;
        iConnectionFailure = new IllegalStateException("Not started");
    }

    protected JMSEventListener(ConnectionConfigBuilder aConnectionConfigBuilder, MessageListener aMessageListener, String aTopicName, String aSubscriptionName,
            String aMessageSelector) {
        if (aConnectionConfigBuilder == null) {
            throw new NullPointerException("ConnectionConfigBuilder must not be null");
        }
        if (aTopicName == null) {
            throw new NullPointerException("TopicName must not be null");
        }
        if (aSubscriptionName == null) {
            throw new NullPointerException("SubscriptionName must not be null");
        }
        iConnectionConfigBuilder = aConnectionConfigBuilder;
        iConnectionConfig = null;
        iMessageListener = aMessageListener;
        iMessageSelector = aMessageSelector;
        iTopicName = aTopicName;
        iSubscriptionName = aSubscriptionName;
        iConnectionFailure = new IllegalStateException("Not started");
    }

    /**
     * Returns the identifier of the connection configuration (or its builder).
     * 
     * @return the destination identifier
     */
    public String getID() {
        return iConnectionConfigBuilder == null ? iConnectionConfig.getID() : iConnectionConfigBuilder.getID();
    }

    public String getName() {
        return iConnectionConfigBuilder == null ? iConnectionConfig.getName() : iConnectionConfigBuilder.getName();
    }

    public String getSubscriptionName() {
        return iSubscriptionName;
    }

    /**
     * If method returns <code>true</code> all subsequent calls to
     * {@link #start()} will result in an {@link IllegalStateException}.
     */
    public boolean isStarted() {
        return iTopicConnection != null || iReconnectorTask != null;
    }

    public boolean isConnected() {
        return iTopicConnection != null;
    }

    public boolean isSubscribed() {
        return iTopicSubscriber != null;
    }

    public Throwable getConnectionFailure() {
        return iConnectionFailure;
    }

    /**
     * The timeout is in milliseconds, 0 means no limit, and the result tells whether a connection
     * exists when waiting ends. Example: a timeout of 5000 with 1200 ms elapsed waits at most 3800
     * ms more; the loop rechecks after early wakeups.
     */
    public boolean waitUntilConnected(long timeout) throws InterruptedException {
        long now = System.currentTimeMillis();
        synchronized (iIsConnectedLock) {
            while (iTopicConnection == null && (timeout == 0 || System.currentTimeMillis() - now < timeout)) {
                // what is left of the timeout, and at least 1, as 0 would wait with no limit
                iIsConnectedLock.wait(timeout == 0 ? 0 : Math.max(1, timeout - (System.currentTimeMillis() - now)));
            }
        }

        return iTopicConnection != null;
    }

    /**
     * Probe that connects, deletes the durable subscription, then stops the listener including its
     * scheduler; it returns true or throws the connect or unsubscribe error.
     */
    public synchronized boolean checkConnection() throws Exception {
        connect();
        try {
            unsubscribe();
        } finally {
            stop();
        }
        return true;
    }

    /**
     * Never throws for a connection failure: the error is logged and kept for getConnectionFailure
     * and retries are scheduled, so callers learn the outcome through waitUntilConnected or
     * isConnected.
     */
    public synchronized void start() {
        if (isStarted()) {
            throw new IllegalStateException("The EventListener is already started: " + this);
        }
        try {
            String threadName = "Reconnector - " + (iConnectionConfig == null ? iConnectionConfigBuilder.getName() : iConnectionConfig.getName());
            // The scheduler is created before connecting so that both the retry task and the
            // ConnectionWatcher have a thread to run on; it lives until stop().
            iExecutor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(threadName));
            connect();
            iConnectionFailure = null;
        } catch (Exception e) {
            sLogger.info("Start failed " + this, e);
            iConnectionFailure = e;
            // A builder-based listener always retries every 30 seconds; a direct config uses its
            // own interval, which is 10 seconds for both WCR config types.
            int retryTime = iConnectionConfig == null ? 30 : iConnectionConfig.getRetryTime();
            sLogger.info("Retrying to establish the connection every " + retryTime + " seconds");
            submitReconnectorTask();
        }
    }

    /**
     * The first attempt comes one interval after scheduling, and each later one an interval after
     * the previous attempt ends, for example 30 s with a builder; reconnect() cancels the task
     * once it succeeds.
     */
    private void submitReconnectorTask() {
        assert Thread.holdsLock(this);
        Runnable reconnector = new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        };
        iReconnectorTask = iExecutor.scheduleWithFixedDelay(reconnector,
                iConnectionConfig == null ? 30 : iConnectionConfig.getRetryTime(),
                iConnectionConfig == null ? 30 : iConnectionConfig.getRetryTime(), TimeUnit.SECONDS);
    }

    /**
     * Unsubscribe from events of this {@link Topic}.
     * 
     * @throws IllegalStateException
     *             when not connected.
     */
    public synchronized void unsubscribe() {
        if (iTopicConnection == null) {
            throw new IllegalStateException("EventListener is not connected");
        }
        try {
            // The subscriber is closed before the subscription is deleted, because JMS rejects
            // unsubscribing a durable subscription that still has an active consumer.
            if (iTopicSubscriber != null) {
                sLogger.debug("Unsubscribing " + this);
                iTopicSubscriber.close();
                iTopicSubscriber = null;
            }

            if (iTopicSession != null) {
                // Deletes the durable subscription on the server, so messages published from now
                // on are no longer kept for this client ID and subscription name.
                iTopicSession.unsubscribe(iSubscriptionName);
                sLogger.debug("Unsubscribed " + this);
            }
        } catch (JMSException e) {
            throw new RuntimeException("Failed to unsubscribe " + this, e);
        }
    }

    /**
     * Creates the durable subscriber on the current session and starts
     * message delivery.
     * 
     * @throws JMSException
     */
    private void startSubscriber() throws JMSException {
        assert Thread.holdsLock(this);

        sLogger.debug("Subscribing " + this);
        // Delivery is paused while the subscriber is created and given its listener, so no message
        // can arrive before the listener is attached; start() then begins delivery.
        iTopicConnection.stop();
        {
            // The subscription is keyed by the client ID set in connect() plus iSubscriptionName;
            // noLocal false lets test events published on this same connection reach the listener.
            iTopicSubscriber = iTopicSession.createDurableSubscriber(iTopic, iSubscriptionName, iMessageSelector, false);
            iTopicSubscriber.setMessageListener(iMessageListener);
        }
        iTopicConnection.start();
        sLogger.debug("Subscribed " + this);
    }

    /**
     * Tears down the connection and any pending retry; the scheduler is shut down only when asked,
     * and the ConnectionWatcher does not ask so it can schedule a retry on it.
     */
    private synchronized void stop(boolean aShutdownExecutor) {
        RuntimeException deferredRuntimeException = null;

        try {
            if (iTopicConnection != null) {
                sLogger.debug("Disconnecting " + this);
                iApprovalClient.close();

                sLogger.debug("Disconnected " + this);
            }
        } catch (Throwable t) {
            sLogger.debug(t);
            deferredRuntimeException = new RuntimeException("Disconnect failed " + this, t);
        } finally {
            iTopicSubscriber = null;
            iTopicSession = null;
            iTopicConnection = null;
            iApprovalClient = null;
        }

        if (iReconnectorTask != null) {
            // cancel(false) lets an attempt that is already running finish instead of interrupting
            // it.
            iReconnectorTask.cancel(false);
            iReconnectorTask = null;
        }
        if (iExecutor != null && aShutdownExecutor) {
            iExecutor.shutdownNow();
            iExecutor = null;
        }

        // Marks the listener as stopped for getConnectionFailure, also when the ConnectionWatcher
        // calls this before a retry.
        iConnectionFailure = new IllegalStateException("stopped");

        // we throw an exception sometime later after setting all the fields
        if (deferredRuntimeException != null) {
            throw deferredRuntimeException;
        }
    }

    public synchronized void stop() {
        stop(true);
        sLogger.info("Stopped listening for JMS events:" + this);
    }
    
    /**
     * Publishes one empty text message whose JMS properties are the map entries. When not
     * connected, it builds a throwaway approval client, publishes and always closes it; when
     * connected, it reuses the live session and topic. Values must be types that JMS properties
     * accept, otherwise setObjectProperty throws and the caller gets a RuntimeException.
     */
    protected synchronized void sendTestEvent(Map<String, ?> aParams) {
        if (!isConnected()) {
            ApprovalClient approvalClient = null;
            try {
                ConnectionConfig connectionConfig = iConnectionConfigBuilder == null ? iConnectionConfig : iConnectionConfigBuilder
                        .createConnectionConfig();
                if (connectionConfig instanceof WCRSameLanConfig) {
                    WCRSameLanConfig c = (WCRSameLanConfig) connectionConfig;
                    approvalClient = new WCRApprovalClientSameLan(c.getHost(), "topic/" + iTopicName, c.getWebCenterVersion());
                } else if (connectionConfig instanceof WCRNotSameLanConfig) {
                    WCRNotSameLanConfig c = (WCRNotSameLanConfig) connectionConfig;
                    URL webCenterURL = new URL(c.getWebCenterURL());
                    approvalClient = new WCRApprovalClientDifferentLAN(webCenterURL, "topic/" + iTopicName, c.getUserName(), c.getPassword(), c.getWebCenterVersion());
                }
                // Stays null when the config is neither WCR type; then nothing is published.
                if (approvalClient != null) {
                    TopicConnection connection = approvalClient.getTopicConnection();
                    TopicSession topicSession = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
                    TopicPublisher publisher = topicSession.createPublisher(approvalClient.getTopic());
                    TextMessage message = topicSession.createTextMessage();
                    for (Map.Entry<String, ?> entry : aParams.entrySet()) {
                        message.setObjectProperty(entry.getKey(), entry.getValue());
                    }
                    publisher.publish(message);
                    sLogger.info("Message is sent:" + this);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (approvalClient != null) {
                    try {
                        approvalClient.close();
                    } catch (IOException e) {
                        sLogger.debug("Failed to close approval client", e);
                    }
                }
            }
        } else {
            try {
                TopicPublisher publisher = iTopicSession.createPublisher(iTopic);
                TextMessage message = iTopicSession.createTextMessage();
                for (Map.Entry<String, ?> entry : aParams.entrySet()) {
                    message.setObjectProperty(entry.getKey(), entry.getValue());
                }
                publisher.publish(message);
                publisher.close();
                sLogger.info("Message is sent:" + this);    
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Connects using the configured credentials: creates a new
     * <code>javax.jms.TopicConnection</code> and remembers it in the
     * <code>iTopicConnection</code> field, then subscribes.
     * 
     * @throws Exception
     */
    private void connect() throws Exception {
        assert Thread.holdsLock(this);

        sLogger.debug("Connecting " + this);
        try {
            // A builder creates a new config on each attempt, so a builder exception fails only
            // this attempt and the next retry calls the builder again.
            ConnectionConfig connectionConfig = iConnectionConfigBuilder == null ? iConnectionConfig : iConnectionConfigBuilder
                    .createConnectionConfig();
            // iApprovalClient is stored before its topic and connection are read, so the catch
            // block below can close it if a later step fails.
            if (connectionConfig instanceof WCRSameLanConfig) {
                WCRSameLanConfig c = (WCRSameLanConfig) connectionConfig;
                iApprovalClient = new WCRApprovalClientSameLan(c.getHost(), "topic/" + iTopicName, c.getWebCenterVersion());
                iTopic = iApprovalClient.getTopic();
                iTopicConnection = iApprovalClient.getTopicConnection();
            } else if (connectionConfig instanceof WCRNotSameLanConfig) {
                WCRNotSameLanConfig c = (WCRNotSameLanConfig) connectionConfig;
                URL webCenterURL = new URL(c.getWebCenterURL());
                iApprovalClient = new WCRApprovalClientDifferentLAN(webCenterURL, "topic/" + iTopicName, c.getUserName(), c.getPassword(), c.getWebCenterVersion());
                iTopic = iApprovalClient.getTopic();
                iTopicConnection = iApprovalClient.getTopicConnection();
            }

            try {
                // use the configuration ID as client ID, unless the server
                // has already set one that can't be changed
                iTopicConnection.setClientID(connectionConfig.getID());
            } catch (javax.jms.IllegalStateException e) {
                // the ClientID can't be changed ---> just continue
                sLogger.debug("ClientID is administratively set to " + iTopicConnection.getClientID());
            }
            // Created only after the client ID is set, since JMS allows setting the client ID only
            // before a connection is otherwise used. With client acknowledgement, a message counts
            // as consumed only once message.acknowledge() is called.
            iTopicSession = iTopicConnection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
            startSubscriber();
            // The watcher is registered only after subscribing has succeeded.
            iTopicConnection.setExceptionListener(new ConnectionWatcher());
            sLogger.info("Started listening for JMS events:" + this);
            synchronized (iIsConnectedLock) {
                iIsConnectedLock.notifyAll();
            }
        } catch (Exception e) {
            // On any failure the client is closed and the connection cleared so isConnected stays
            // false, then the original error is rethrown to the caller.
            if (iApprovalClient != null) {
                try {
                    iApprovalClient.close();
                } catch (Exception e2) {
                    sLogger.debug("Failed to close the connection " + this, e2);
                } finally {
                    iTopicConnection = null;
                    iApprovalClient = null;
                }
            }
            throw e;
        }
    }

    /**
     * Try to connect while disconnected (used locally)
     */
    private synchronized void reconnect() {
        // Runs on the scheduler thread under the listener's lock. On success it cancels its own
        // task; a failure is only logged at debug level and the next scheduled run tries again,
        // leaving the earlier connection failure in place.
        try {
            connect();
            iConnectionFailure = null;
            if (iReconnectorTask != null) {
                iReconnectorTask.cancel(false);
                iReconnectorTask = null;
            }
        } catch (Exception e) {
            sLogger.debug("Reconnect failed " + this, e);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Used in most log messages; the client ID lookup can fail on a broken connection, so its
        // errors are dropped. Only direct-config listeners show properties and user identity, and
        // the two WCR types give null for both.
        StringBuffer sb = new StringBuffer();
        sb.append("id=").append(getID());
        if (iTopicConnection != null) {
            try {
                sb.append("; client-id=").append(iTopicConnection.getClientID());
            } catch (Throwable t) {
                // ignore
            }
        }
        sb.append("; name=").append(getName());
        if (iConnectionConfig != null) {
            sb.append("; properties=").append(iConnectionConfig.getProperties());
            sb.append("; useridentity=").append(iConnectionConfig.getUserIdentity());
        }
        return sb.toString();
    }

    private class ConnectionWatcher implements ExceptionListener {

        public ConnectionWatcher() {
        }

        @Override
        public void onException(JMSException e) {
            sLogger.error("Caught JMSException.  Will try to reconnect.", e);
            // Locks the listener so that teardown and rescheduling don't interleave with start,
            // stop or reconnect; errors from stop(false) are ignored so the retry is still
            // scheduled.
            synchronized (JMSEventListener.this) {
                try {
                    stop(false);
                } catch (Throwable t) {
                    // ignore the stop error;
                }
                // A stop() that ran meanwhile has shut the executor down: the listener stays stopped.
                if (iExecutor != null) {
                    submitReconnectorTask();
                }
            }
        }
    }

    /**
     * Daemon threads keep the reconnector from holding the JVM open at exit; each thread gets the
     * one name given.
     */
    private static class DaemonThreadFactory implements ThreadFactory {

        private final String iName;

        DaemonThreadFactory(String aName) {
            iName = aName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, iName);
            t.setDaemon(true);
            return t;
        }
    }

}
