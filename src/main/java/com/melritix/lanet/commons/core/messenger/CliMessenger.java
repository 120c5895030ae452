/*
 * Declares how callers exchange CLI messages with a network device. A caller can take a DeviceCli
 * for exclusive use, or send a Message while a CliLogger records the exchange. It can also read
 * connection details, the local IPv4 address and the device OS type. Failures reach callers as
 * checked exceptions, and sendMessage declares the widest set of them.
 */
package com.melritix.lanet.commons.core.messenger;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;

public interface CliMessenger {

  /**
   * Callers must handle both ConnectionUnavailableException and IOException, since this call is
   * declared to throw them.
   */
  DeviceCli getExclusiveDeviceCli() throws ConnectionUnavailableException, IOException;

  /**
   * Sends a message through the device connection.
   *
   * @param message token-aware message building object
   * @param logger logger for the CLI exchange
   *
   * @throws NotConnectedException
   * @throws IOTimeoutException
   * @throws UnexpectedModeException
   * @throws InvalidModeException
   * @throws UnexpectedResponseException
   * @throws IOException
   * @throws AuthenticationException
   * @throws IncompatibleCliException
   */
  public void sendMessage(Message message, CliLogger logger)
      throws ConnectionUnavailableException,
          NotConnectedException,
          IOTimeoutException,
          UnexpectedModeException,
          InvalidModeException,
          UnexpectedResponseException,
          IOException,
          AuthenticationException,
          IncompatibleCliException;

  public CliConnectionInfo getConnectionInfo();

  /**
   * Unlike getConnectionInfo and getOsType, this getter can fail with
   * ConnectionUnavailableException or NotConnectedException.
   */
  public Ipv4Address getLocalIpAddress() throws ConnectionUnavailableException, NotConnectedException;

  /**
   * Declares no checked exceptions, so callers need no exception handling around it.
   */
  public CiscoOsType getOsType();
}
