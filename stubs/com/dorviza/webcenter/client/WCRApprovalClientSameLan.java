// Stand-in for the maker's WebCenter client library (not served by any registry).
package com.dorviza.webcenter.client;

import javax.jms.JMSException;

/**
 * Connects to the broker on the WebCenter host without credentials.
 */
public class WCRApprovalClientSameLan extends ApprovalClient {

    public WCRApprovalClientSameLan(String aHost, String aTopicName, String aWebCenterVersion) throws JMSException {
        super(aHost, aTopicName, null, null);
    }
}
