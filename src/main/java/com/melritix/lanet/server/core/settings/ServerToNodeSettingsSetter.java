/*
 * Replaces the current server-to-node settings with a new value.
 */
package com.melritix.lanet.server.core.settings;

public interface ServerToNodeSettingsSetter {

    void setServerToNodeSettings(ServerToNodeSettings serverToNodeSettings);

}
