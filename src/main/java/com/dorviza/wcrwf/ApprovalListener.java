/*
 * Subscribes a message listener to the durable subscription "WebCenterApproval" on the approval
 * topic, with a selector so that only messages whose SourceID property equals this listener's
 * configuration ID reach it; all connection handling comes from JMSEventListener.
 */
package com.dorviza.wcrwf;

import java.util.HashMap;
import java.util.Map;

import javax.jms.MessageListener;

public class ApprovalListener extends JMSEventListener {

    private static final String sWebCenterApprovalTopic = "WebCenterApprovalTopic";
    private static final String sSubscriptionName = "WebCenterApproval";
    private static final String sSourceID = "SourceID";

    public ApprovalListener(ConnectionConfigBuilder connectionConfigBuilder, MessageListener aMessageListener) {
        // Selector example: ID abc gives SourceID = 'abc'.
        super(connectionConfigBuilder, aMessageListener, sWebCenterApprovalTopic, sSubscriptionName,
                sSourceID+" = '"+connectionConfigBuilder.getID()+"'");
    }
    
    public ApprovalListener(ConnectionConfig connectionConfig, MessageListener aMessageListener) {
        super(connectionConfig, aMessageListener, sWebCenterApprovalTopic, sSubscriptionName,
                sSourceID+" = '"+connectionConfig.getID()+"'");
    }
    
    public void sendTestEvent(Object aID) {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Test", aID);
        // Stamping this listener's own ID makes the test event pass its own selector.
        props.put(sSourceID, getID());
        super.sendTestEvent(props);
    }

}
