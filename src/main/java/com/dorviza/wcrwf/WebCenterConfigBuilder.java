/*
 * Builds connection configs for one WebCenter URL, resolving the naming provider again on each
 * createConnectionConfig call and choosing the same-LAN or different-LAN form by a flag fixed at
 * construction. Because JMSEventListener calls the builder on every connect attempt, a failed
 * resolution fails only that attempt and the reconnector tries again later.
 */
package com.dorviza.wcrwf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

public class WebCenterConfigBuilder implements ConnectionConfigBuilder {

    private final String iWebCenterURL;
    private final String iID;
    private final String iName;
    private final String iUserName;
    private final String iPassword;
    private final boolean iSameLAN;

    public WebCenterConfigBuilder(String aWebCenterURL, String aID, String aName, boolean aSameLAN) {
        // Leaves username and password null, and the different-LAN form passes them on unchanged.
        this(aWebCenterURL, aID, aName, null, null, aSameLAN);
    }

    public WebCenterConfigBuilder(String aWebCenterURL, String aID, String aName, String aUserName, String aPassword, boolean aSameLAN) {
        iWebCenterURL = aWebCenterURL;
        iID = aID;
        iName = aName;
        iUserName = aUserName;
        iPassword = aPassword;
        iSameLAN = aSameLAN;
    }

    public String getWebCenterURL() {
        return iWebCenterURL;
    }

    public String getUserName() {
        return iUserName;
    }

    public boolean isSameLAN() {
        return iSameLAN;
    }

    @Override
    public String getID() {
        return iID;
    }

    @Override
    public String getName() {
        return iName;
    }

    @Override
    public ConnectionConfig createConnectionConfig()
            throws MalformedURLException, WebCenterNamingProviderInfo.WebCenterIsNotDeployedException,
            WebCenterNamingProviderInfo.UnsupportedWebCenterVersionException, URISyntaxException,
            IOException {
        // Any exception here propagates to the caller and aborts that connect attempt or test
        // send.
        WebCenterNamingProviderInfo providerInfo = WebCenterNamingProviderInfo.create(iWebCenterURL);
        ConnectionConfig config;
        if (isSameLAN()) {
            config = ConnectionConfigUtil.createDefaultLANConfig(iID, iName, providerInfo);
        } else {
            config = ConnectionConfigUtil.createDefaultNonLANConfig(iID, iName, providerInfo, iUserName, iPassword);
        }
        return config;
    }
}
