/*
 * Package-private connection settings for a WebCenter on the same LAN: only a host and a version
 * string, with the default retry interval. JMSEventListener passes both to the same-LAN approval
 * client and adds the topic/ prefix to the topic name.
 */
package com.dorviza.wcrwf;

import java.util.Properties;

class WCRSameLanConfig extends ConnectionConfig {
    
    private String iHost;
    private String iWebCenterVersion;

    protected WCRSameLanConfig(String aID, String aName, String aHost,String aWebCenterVersion) {
        super(aID, aName);
        iHost = aHost;
        iWebCenterVersion = aWebCenterVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Properties getProperties() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getConnectionFactory() {
        return null;
    }

    /**
     * @return the host
     */
    String getHost() {
        return iHost;
    }

    /**
     * @return the webCenterVersion
     */
    String getWebCenterVersion() {
        return iWebCenterVersion;
    }
    
    
}
