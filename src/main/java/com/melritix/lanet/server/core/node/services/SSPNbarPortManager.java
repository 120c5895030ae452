/*
 * Wraps another NbarPortManager and forwards every call to it. For the four methods that take a
 * username, the caller's argument is dropped and the username of the current session is passed to
 * the delegate instead. restoreDefaultPortMapping also checks the serial and port map for null
 * before forwarding. getUnclassifiedProtocols and isDebugRunning pass through unchanged. The only
 * state is the delegate, fixed at construction.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.remote.service.NbarPortManager;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPNbarPortManager implements NbarPortManager {

  /**
   * Used only by the debug line in checkConnection.
   */
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * The implementation that does the real work; every method ends in a call to it.
   */
  private final NbarPortManager delegate;

  /**
   * The delegate is checked with ValidationUtils.checkNull before it is stored, so the methods
   * below call it without further checks.
   */
  public SSPNbarPortManager(NbarPortManager delegate) {
    ValidationUtils.checkNull(delegate);
    this.delegate = delegate;
  }

  @Override
  public void restoreDefaultPortMapping(final DeviceSerial deviceSerial, final PortMapInfo portMapInfo,
                                        String username, final CliConnectionSettings cliConnectionSettings) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException, ConfigureAuthenticationException, ConfigureIOException, CliConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException {

    // Only this method checks its arguments before delegating; username and cliConnectionSettings
    // are not checked here.
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(portMapInfo);

    // the session user is used instead of the given username
    String actualUsername = CurrentSession.getUsername();

    // The username parameter is never read, so two callers with different usernames in the same
    // session reach the delegate identically.
    delegate.restoreDefaultPortMapping(deviceSerial, portMapInfo, actualUsername, cliConnectionSettings);
  }


  /**
   * The username argument is ignored; the boolean comes straight from the delegate using the
   * session username.
   */
  @Override
  public boolean checkConnection(final DeviceSerial deviceSerial, String username)
    throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException, AuthorizationException, ConnectionUnconfiguredException {
    LOGGER.debug("checkConnection");
    String actualUsername = CurrentSession.getUsername();

    return delegate.checkConnection(deviceSerial, actualUsername);
  }

  /**
   * The session username replaces the argument, while the connection settings are forwarded
   * unchanged.
   */
  @Override
  public void startDebugUnclassified(final DeviceSerial deviceSerial, String username, CliConnectionSettings
    cliConnectionSettings) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
    IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
    InvalidModeException, UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException {

    String actualUsername = CurrentSession.getUsername();

    delegate.startDebugUnclassified(deviceSerial, actualUsername, cliConnectionSettings);
  }

  /**
   * Mirrors startDebugUnclassified: same username substitution, same forwarded settings.
   */
  @Override
  public void stopDebugUnclassified(final DeviceSerial deviceSerial, String username, CliConnectionSettings
    cliConnectionSettings) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
    IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
    InvalidModeException, UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException {
    String actualUsername = CurrentSession.getUsername();
    delegate.stopDebugUnclassified(deviceSerial, actualUsername, cliConnectionSettings);
  }


  /**
   * Takes no username, so there is nothing to substitute and the delegate's result is returned as
   * is.
   */
  @Override
  public UnclassifiedProtocols getUnclassifiedProtocols(final DeviceSerial deviceSerial)
    throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
    IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
    InvalidModeException, UnexpectedModeException, ConnectionUnavailableException,
    ConnectionUnconfiguredException, ConfigureException {

    return delegate.getUnclassifiedProtocols(deviceSerial);

  }

  /**
   * Declares no checked exceptions and simply reports the delegate's answer for the device.
   */
  @Override
  public boolean isDebugRunning(DeviceSerial deviceSerial) {
    return delegate.isDebugRunning(deviceSerial);
  }


}
