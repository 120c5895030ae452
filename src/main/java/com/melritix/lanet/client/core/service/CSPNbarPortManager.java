/*
 * Client-side NbarPortManager that forwards port-mapping and unclassified-protocol debug calls to
 * a remote NbarPortManager, and asks the user for CLI settings when a device's connection is
 * unconfigured. checkConnection, restoreDefaultPortMapping, startDebugUnclassified and
 * stopDebugUnclassified first call the service without settings. On
 * ConnectionUnconfiguredException they open DeviceCliSettingsDialog through
 * configureConfigCliSettings and retry once if the dialog returned settings.
 * getUnclassifiedProtocols and isDebugRunning forward directly with no retry. setClientServices
 * must be called before any call that can reach the dialog, because the dialog reads
 * clientServices.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.wizard.dialog.DeviceCliSettingsDialog;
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
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.remote.service.NbarPortManager;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPNbarPortManager implements ClientNbarPortManager {

  private static final Logger LOGGER = LogManager.getLogger();
  private final NbarPortManager service;
  /**
   * This is volatile because it is set after construction and read inside the lambda handed to
   * ThreadUtils, which may run on another thread.
   */
  private volatile ClientServices clientServices;
  public CSPNbarPortManager(NbarPortManager service) {
    ValidationUtils.checkNull(service);
    this.service = service;
  }

  public void setClientServices(ClientServices clientServices) {
    this.clientServices = clientServices;
  }

  @Override
  public boolean checkConnection(DeviceSerial deviceSerial) throws NoSuchUserException, NoSuchDeviceException,
          NotLoggedInException, AuthorizationException, ConnectionUnconfiguredException {
    try {
      return service.checkConnection(deviceSerial, null);
    } catch (ConnectionUnconfiguredException e) {
      // If the dialog yields settings, the check runs once more, again with null settings as in
      // the first attempt. A ConnectionUnconfiguredException from that retry reaches the caller.
      // If the dialog yields null, the method falls through to return false instead of rethrowing.
      CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(deviceSerial);
      if (cliConnectionSettings != null) {
        return service.checkConnection(deviceSerial, null);
      }
    }
    // Execution reaches here only when the dialog returned null; otherwise the method returns the
    // service's result directly.
    return false;
  }

  @Override
  public void restoreDefaultPortMapping(DeviceSerial deviceSerial, PortMapInfo portMapInfo) throws NotLoggedInException,
          NoSuchDeviceException, NoSuchUserException, ConfigureAuthenticationException, ConfigureIOException,
          CliConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException {
    try {
      service.restoreDefaultPortMapping(deviceSerial, portMapInfo, null, null);
    } catch (ConnectionUnconfiguredException e) {
      CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(deviceSerial);
      if (cliConnectionSettings != null) {
        // The retry passes the dialog's settings as the last argument, and any failure of the
        // retry reaches the caller. When the dialog returns null, the original exception is
        // rethrown, so the caller still sees the connection as unconfigured.
        service.restoreDefaultPortMapping(deviceSerial, portMapInfo, null, cliConnectionSettings);
      } else {
        throw e;
      }
    }
  }

  @Override
  public void startDebugUnclassified(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException,
          NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException,
          UnexpectedResponseException, InvalidModeException, UnexpectedModeException, ConnectionUnavailableException,
          ConnectionUnconfiguredException {
    try {
      service.startDebugUnclassified(deviceSerial, null, null);
    } catch (ConnectionUnconfiguredException e) {
      CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(deviceSerial);
      if (cliConnectionSettings != null) {
        // Same retry-once rule as restoreDefaultPortMapping: the dialog's settings go in the last
        // argument, and a null result rethrows the original exception.
        service.startDebugUnclassified(deviceSerial, null, cliConnectionSettings);
      } else {
        throw e;
      }
    }
  }

  @Override
  public void stopDebugUnclassified(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException,
          NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException,
          UnexpectedResponseException, InvalidModeException, UnexpectedModeException, ConnectionUnavailableException,
          ConnectionUnconfiguredException {
    try {
      service.stopDebugUnclassified(deviceSerial, null, null);
    } catch (ConnectionUnconfiguredException e) {
      CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(deviceSerial);
      if (cliConnectionSettings != null) {
        // Same retry-once rule as startDebugUnclassified, applied to stopping the debug.
        service.stopDebugUnclassified(deviceSerial, null, cliConnectionSettings);
      } else {
        throw e;
      }
    }
  }

  @Override
  public UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException,
          NoSuchDeviceException, NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException,
          UnexpectedResponseException, InvalidModeException, UnexpectedModeException, ConnectionUnavailableException,
          ConnectionUnconfiguredException, ConfigureException {
    // There is no ConnectionUnconfiguredException handling here. An unconfigured device therefore
    // passes the exception to the caller instead of opening the dialog.
    return service.getUnclassifiedProtocols(deviceSerial);
  }

  @Override
  public boolean isDebugRunning(DeviceSerial deviceSerial) {
    return service.isDebugRunning(deviceSerial);
  }

  private CliConnectionSettings configureConfigCliSettings(final DeviceSerial serial) {
    // A null serial fails at once with IllegalArgumentException, before any dialog opens.
    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    try {
      LOGGER.trace("in here");
      // The dialog is shown through ThreadUtils.invokeOnEdtUninterruptibly, and its return value
      // is passed back as is. Callers treat null as no settings and either rethrow or return
      // false.
      return ThreadUtils.invokeOnEdtUninterruptibly((Callable<CliConnectionSettings>) () -> {
        CliConnectionSettings result = DeviceCliSettingsDialog.showDialog(clientServices.getClientActions().getMainFrame(),
                serial, clientServices);
        return result;
      });
    } catch (Exception e) {
      // Any exception from showing the dialog is logged and rethrown as an unchecked
      // RuntimeException. The caller then gets that exception instead of the
      // ConnectionUnconfiguredException it was handling.
      LOGGER.error("", e);
      throw new RuntimeException("unexpected failure", e);
    }

  }


}
