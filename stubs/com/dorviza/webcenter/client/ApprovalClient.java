// Stand-in for the maker's WebCenter client library (not served by any registry): only the
// members that wcrwf calls, handing the JMS work on to ActiveMQ's client.
package com.dorviza.webcenter.client;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * A connection to the WebCenter broker on the port given by the system property
 * webcenter.jms.port (default 61616), with the named topic. The connection is not started.
 */
public abstract class ApprovalClient {

    private final TopicConnection iTopicConnection;
    private final Topic iTopic;

    protected ApprovalClient(String aHost, String aTopicName, String aUserName, String aPassword) throws JMSException {
        String brokerURL = "tcp://" + aHost + ":" + Integer.getInteger("webcenter.jms.port", 61616);
        iTopicConnection = new ActiveMQConnectionFactory(brokerURL).createTopicConnection(aUserName, aPassword);
        iTopic = new ActiveMQTopic(aTopicName);
    }

    public Topic getTopic() {
        return iTopic;
    }

    public TopicConnection getTopicConnection() {
        return iTopicConnection;
    }

    public void close() throws IOException {
        try {
            iTopicConnection.close();
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
