// Stand-in for the maker's WebCenter client library (not served by any registry).
package com.dorviza.webcenter.client;

import java.net.URL;

import javax.jms.JMSException;

/**
 * Connects to the broker on the host of the WebCenter URL with a user name and password.
 */
public class WCRApprovalClientDifferentLAN extends ApprovalClient {

    public WCRApprovalClientDifferentLAN(URL aWebCenterURL, String aTopicName, String aUserName, String aPassword,
            String aWebCenterVersion) throws JMSException {
        super(aWebCenterURL.getHost(), aTopicName, aUserName, aPassword);
    }
}
