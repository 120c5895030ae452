package com.melritix.lanet.server.core.user;

/**
 * Receives per-device changes of a user's resolved CLI connection settings.
 */
public interface UserConnectionSettingsResolverListener {
  /**
   * Invoked whenever any of the user's effective CLI connection settings change.
   *
   * @param event the event
   */
  void userConnectionSettingsResolverEvent(UserConnectionSettingsResolverEvent event);
}
