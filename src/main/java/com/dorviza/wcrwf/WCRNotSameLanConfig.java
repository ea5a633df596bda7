/*
 * Connection settings for reaching WebCenter from another network: a WebCenter URL, username,
 * password and version string, all fixed at construction with the default retry interval.
 * JMSEventListener turns the URL into a java.net.URL and passes these values to the different-LAN
 * approval client, so a malformed URL fails that connect attempt.
 */
package com.dorviza.wcrwf;

import java.util.Properties;

public class WCRNotSameLanConfig extends ConnectionConfig {
    
    
    private String iWebCenterURL;
    private String iUserName;
    private String iPassword;
    private String iWebCenterVersion;
    
    public WCRNotSameLanConfig(String aID, String aName, String aWebCenterURL, String aUserName, String aPassword,String aWebCenterVersion) {
        super(aID, aName);
        iWebCenterURL = aWebCenterURL;
        iUserName = aUserName;
        iPassword = aPassword;
        iWebCenterVersion = aWebCenterVersion;
        
    }

    /**
     * @return the webCenterURL
     */
    String getWebCenterURL() {
        return iWebCenterURL;
    }

    /**
     * @return the userName
     */
    String getUserName() {
        return iUserName;
    }

    /**
     * @return the password
     */
    String getPassword() {
        return iPassword;
    }

    /**
     * @return the webCenterVersion
     */
    String getWebCenterVersion() {
        return iWebCenterVersion;
    }
    
  
    /**
     * {@inheritDoc}
     */
    @Override
    protected Properties getProperties() {
        // Returns null, which the listener's toString prints as it is.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getConnectionFactory() {
        return null;
    }
}
