/*
 * Callback that receives both the replaced settings and their new value when the server-to-node
 * settings change.
 */
package com.melritix.lanet.server.core.settings;

public interface ServerToNodeSettingsChangeListener {

    void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings);

}
