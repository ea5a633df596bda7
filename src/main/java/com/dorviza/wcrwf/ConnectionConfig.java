/*
 * Abstract connection settings for a listener: an ID, a display name and a reconnect interval in
 * seconds, plus hooks that subclasses fill in for properties and a connection factory. On connect
 * the ID also becomes the JMS client ID, so it names the durable subscription. UserIdentity pairs
 * a username and password and masks the password in its text form.
 */
package com.dorviza.wcrwf;

import java.util.Properties;

public abstract class ConnectionConfig {

    public static class UserIdentity {

        private String iUsername;
        private String iPassword;

        public UserIdentity(String username, String password) {
            iUsername = username;
            iPassword = password;
        }

        public String getPassword() {
            return iPassword;
        }

        public String getUsername() {
            return iUsername;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("username=").append(iUsername);
            // Shows only whether a password is set, never its value, because this text ends up in
            // the listener's toString and so in log messages.
            sb.append("password=").append(iPassword == null ? "null" : "******");
            return sb.toString();
        }

    }

    /**
     * Used by the two-argument constructor, which both WCR config types call.
     */
    private final static int sDefaultRetryTime = 10; // seconds (once every
                                                     // 10seconds)
    private String iID;
    private String iName;
    private int iRetryTime;

    protected ConnectionConfig(String aID, String aName) {
        this(aID, aName, sDefaultRetryTime);
    }

    protected ConnectionConfig(String aID, String aName, int aRetryTime) {
        iID = aID;
        iName = aName;
        iRetryTime = aRetryTime;
    }

    /**
     * Returns the identifier for this connection configuration.
     * 
     * @return the identifier
     */
    public String getID() {
        return iID;
    }

    public String getName() {
        return iName;
    }

    protected abstract Properties getProperties();

    public int getRetryTime() {
        return iRetryTime;
    }

    protected abstract String getConnectionFactory();

    /**
     * The base default is no identity; the listener reads it only for toString.
     */
    UserIdentity getUserIdentity() {
        return null;
    }

    boolean useJNDI() {
        return true;
    }

    protected Properties getJNDIProperties() {
        Properties props = new Properties();
        props.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
        props.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        return props;
    }

}
