package com.melritix.lanet.server.core.user;

/**
 * A listener for {@link UserConnectionSettingsEvent user connection settings events}.
 */
public interface UserConnectionSettingsListener {
  /**
   * Listen to {@link UserConnectionSettingsEvent user connection settings events}.
   *
   * @param userConnectionSettingsEvent the event that occurred
   */
  void userConnectionSettingsEvent(UserConnectionSettingsEvent userConnectionSettingsEvent);
}
