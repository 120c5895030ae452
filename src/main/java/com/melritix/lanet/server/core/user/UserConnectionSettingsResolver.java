package com.melritix.lanet.server.core.user;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;

/**
 * The {@link UserConnectionSettingsResolver} resolves the user-specific connection settings used by the CLI module for the serial number of a device during a request.
 */
public interface UserConnectionSettingsResolver {

  /**
   * Adds a user connection settings resolver listener.
   *
   * @param userConnectionSettingsResolverListener the user connection settings information listener
   */
  void addUserConnectionSettingsResolverListener(UserConnectionSettingsResolverListener userConnectionSettingsResolverListener);

  /**
   * Removes a user connection settings resolver listener.
   *
   * @param userConnectionSettingsResolverListener the user connection settings information listener
   */
  void removeUserConnectionSettingsResolverListener(UserConnectionSettingsResolverListener userConnectionSettingsResolverListener);

  /**
   * Returns the effective CLI connection settings of a user for a device.
   * When use default is true, this will return the default connection settings of the user, else the explicit connection settings of the user for the device.
   *
   * @param  username     the username of a user
   * @param  deviceSerial the serial number of the devices
   * @param  useDefault   whether the default connection settings of the user are used
   * @return the CLI connection settings of the given user for the device
   */
  CliConnectionSettings getEffectiveCliConnectionSettings(String username, DeviceSerial deviceSerial, boolean useDefault) throws NotLoggedInException;

}
