/*
 * Supplies an ID and name up front and builds a fresh ConnectionConfig on demand.
 */
package com.dorviza.wcrwf;

public interface ConnectionConfigBuilder {
    
    public String getID();
    
    public String getName();
    
    public ConnectionConfig createConnectionConfig() throws Exception;

}
