/*
 * Turns naming-provider info into a config: the same-LAN form uses the provider's host, the other
 * form its WebCenter URL plus credentials, and both carry the provider's WebCenter version.
 */
package com.dorviza.wcrwf;

public class ConnectionConfigUtil {


    public static ConnectionConfig createDefaultLANConfig(String aID, String aName, WebCenterNamingProviderInfo providerInfo) {
        return new WCRSameLanConfig(aID, aName, providerInfo.getHost(), providerInfo.getWebCenterVersionInfo());
    }

    public static ConnectionConfig createDefaultNonLANConfig(String aID, String aName, WebCenterNamingProviderInfo providerInfo, String aUserName, String aPassword) {
        return new WCRNotSameLanConfig(aID, aName, providerInfo.getWebCenterURL(), aUserName, aPassword, providerInfo.getWebCenterVersionInfo());
    }

}
