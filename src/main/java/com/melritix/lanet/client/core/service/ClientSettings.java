/*
 * Read-only view of the server address, server node name and test-mode flag.
 */
package com.melritix.lanet.client.core.service;

public interface ClientSettings {

    public String getServerAddress();

    public boolean isTestMode();

    public String getServerNodeName();
}
