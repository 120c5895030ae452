/*
 * Combines read access, listener registration and the settings setter into one service type.
 */
package com.melritix.lanet.server.core.settings;

public interface ServerServerToNodeSettingsService extends ServerToNodeSettingsService, ServerToNodeSettingsSetter {
}
