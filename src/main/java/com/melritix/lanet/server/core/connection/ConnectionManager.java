package com.melritix.lanet.server.core.connection;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;

import net.jcip.annotations.ThreadSafe;

/**
 * Monitor getters take no user name, while config getters take one and can fail on user, login or
 * authorization.
 */
@ThreadSafe
public interface ConnectionManager {

  SnmpMessenger getMonitorSnmpMessenger(DeviceSerial deviceSerial)
      throws ConnectionUnconfiguredException, NoSuchDeviceException;

  /**
   * Unlike the SNMP and device monitor getters, this one does not declare
   * ConnectionUnconfiguredException.
   */
  CliMessenger getMonitorCliMessenger(DeviceSerial deviceSerial) throws NoSuchDeviceException;

  DeviceMessenger getMonitorDeviceMessenger(DeviceSerial deviceSerial)
      throws ConnectionUnconfiguredException, NoSuchDeviceException;

  /**
   * Partial configuration is the level that requires only the basic remote-device capability.
   */
  CliMessenger getPartialConfigCliMessenger(String userName, DeviceSerial deviceSerial)
      throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException;

  /**
   * Full configuration is the level that requires the advanced remote-device capability.
   */
  CliMessenger getFullConfigCliMessenger(String userName, DeviceSerial deviceSerial)
      throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException;

  /**
   * The level selects the required capabilities, so callers can choose MONITOR, PARTIAL_CONFIG or
   * FULL_CONFIG at run time.
   */
  CliMessenger getCliMessenger(String userName, DeviceSerial deviceSerial, ConnectionLevel connectionLevel)
      throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException;

  /**
   * Get the enabled and decrypted {@link CliConnectionInfo} with
   * {@link ConnectionLevel#FULL_CONFIG} level for the specified device
   *
   * @param userName the name of the user who will be used to send the command.
   * @param deviceSerial the serial of the device from which to get the info
   * @return the {@link CliConnectionInfo} for the device.
   * @throws NoSuchUserException if there is no such userName
   * @throws NoSuchDeviceException if there is no such device
   * @throws NotLoggedInException if the user name is not logged in
   * @throws AuthorizationException not authorized to get connection for this device
   */
  CliConnectionInfo getFullConfigCliConnectionInfo(String userName, DeviceSerial deviceSerial)
      throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException;

  /**
   * Return a messenger for the given connection. The caller is responsible for disposing the returned instance.
   *
   * @param deviceSerial the serial of the device to connect to
   * @param connectionSettings the settings for the connection. Password must be non-encrypted.
   * @return a messenger for the given connection. Caller is responsible for disposing the returned instance.
   */
  CliMessenger getCliMessenger(DeviceSerial deviceSerial, CliConnectionSettings connectionSettings)
      throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException;
}
