/*
 * Read access to the current server-to-node settings, plus registration and removal of listeners
 * for changes.
 */
package com.melritix.lanet.server.core.settings;

public interface ServerToNodeSettingsService {

    public ServerToNodeSettings getSettings();

    public void addListener(ServerToNodeSettingsChangeListener listener);

    public void removeListener(ServerToNodeSettingsChangeListener listener);

}
