package com.melritix.lanet.server.core.user;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;

import net.jcip.annotations.ThreadSafe;

/**
 * The {@link UserConnectionSettingsManager} is responsible for managing the user-specific connection settings.
 */
@ThreadSafe
public interface UserConnectionSettingsManager {
  /**
   * Adds a user connection settings listener.
   *
   * @param userConnectionSettingsListener the user connection settings listener
   */
  void addUserConnectionSettingsListener(UserConnectionSettingsListener userConnectionSettingsListener);

  /**
   * Removes a previously added user connection settings listener.
   *
   * @param userConnectionSettingsListener the user connection settings listener
   */
  void removeUserConnectionSettingsListener(UserConnectionSettingsListener userConnectionSettingsListener);

  /**
   * Fires the current value of the user connection settings to all user connection settings listeners.
   */
  void fireState();

  /**
   * Returns the CLI defaults connection settings of a user
   *
   * @param username the username of a user
   * @return the CLI default connection settings of the given user
   */
  CliConnectionSettings getDefaultCliConnectionSettings(String username) throws NotLoggedInException;

  /**
   * Set the CLI default connection settings of a user
   *
   * @param username    the username of a user
   * @param cliSettings the CLI default connection settings of the given user
   */
  void setDefaultCliConnectionSettings(String username, CliConnectionSettings cliSettings) throws NotLoggedInException;

  /**
   * Returns the explicit CLI connection settings of a user for a device.
   * The settings is explicit when it is define in the record of the user for a specific device.
   *
   * @param username     the username of a user
   * @param deviceSerial the serial number of the devices
   * @return the CLI connection settings of the given user for the device
   */
  CliConnectionSettings getExplicitCliConnectionSettings(String username, DeviceSerial deviceSerial) throws NotLoggedInException;


  /**
   * Sets the explicit CLI connection settings of a user for a device.
   * The settings is explicit when it is define in the record of the user for a specific device.
   *
   * @param username     the username of a user
   * @param deviceSerial the serial number of the devices
   * @param cliSettings  the CLI connection settings of the given user for the device
   */
  void setExplicitCliConnectionSettings(String username, DeviceSerial deviceSerial, CliConnectionSettings cliSettings)
      throws NotLoggedInException, NoSuchUserException, AuthorizationException;

  /**
   * Returns true if the user will default to its default CLI connection settings for the given device.
   */
  boolean isUseDefaultCliConnectionSettings(String username, DeviceSerial deviceSerial) throws NotLoggedInException;

  /**
   * Makes the user use its default CLI connection settings for the given device.
   */
  void setUseDefaultCliConnectionSettings(String username, DeviceSerial deviceSerial) throws NoSuchUserException, NotLoggedInException, AuthorizationException;

  /**
   * Returns the effective CLI connection settings of a user for a device.
   * When use default is true, this will return the default connection settings of the user, else the explicit connection settings of the user for the device.
   *
   * @return the CLI connection settings of the given user for the device
   */
  CliConnectionSettings getEffectiveCliConnectionSettings(String username, DeviceSerial deviceSerial) throws NotLoggedInException,
      NoSuchUserException;


  void syncListeners();

  /**
   * Imports the given user connection settings property node.
   */
  void importUserConnectionSettings(PropNode from);
}
