/*
 * Declares device-level operations on NBAR port mapping and on unclassified-protocol debugging,
 * each addressed by a DeviceSerial. Most calls also take a user name and CLI connection settings.
 * Their checked exceptions separate user and login failures, unknown devices, unconfigured or
 * unavailable connections, and CLI authentication, mode or response errors. startDebugUnclassified
 * and stopDebugUnclassified form a pair with the same parameters and throws clauses.
 */
package com.melritix.lanet.remote.service;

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

import java.io.IOException;

public interface NbarPortManager {

    /**
     * Deprecated. Unlike the other calls that take a user name, it takes no connection settings.
     * Its throws list covers user, login, authorization and unconfigured-connection cases but no
     * I/O or CLI errors.
     */
    @Deprecated
    boolean checkConnection(DeviceSerial deviceSerial, String userName) throws NoSuchUserException, NoSuchDeviceException,
            NotLoggedInException, AuthorizationException, ConnectionUnconfiguredException;

    /**
     * Reports failures through the configure exception types (authentication, I/O, CLI) rather
     * than the raw CLI exceptions and IOException that the debug methods throw, so callers need
     * different catch clauses here.
     */
    void restoreDefaultPortMapping(DeviceSerial deviceSerial, PortMapInfo portMapInfo, String userName, CliConnectionSettings connectionSettings)
            throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException, ConfigureAuthenticationException, ConfigureIOException,
            CliConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    /**
     * Has the same parameters and throws clause as stopDebugUnclassified, so one exception handler
     * can serve both calls.
     */
    void startDebugUnclassified(DeviceSerial deviceSerial, String userName, CliConnectionSettings cliSettings) throws NotLoggedInException,
            NoSuchDeviceException, NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
            InvalidModeException, UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    void stopDebugUnclassified(DeviceSerial deviceSerial, String userName, CliConnectionSettings cliSettings) throws NotLoggedInException,
            NoSuchDeviceException, NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
            InvalidModeException, UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    /**
     * Takes only the serial, with no user name or connection settings. Its throws list is the
     * widest in the interface: the eleven exceptions of the debug methods plus ConfigureException.
     */
    UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
            IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException, UnexpectedModeException,
            ConnectionUnavailableException, ConfigureException, ConnectionUnconfiguredException;

    /**
     * Declares no checked exceptions, so callers can use it without handling any of the failures
     * the other methods declare.
     */
    boolean isDebugRunning(DeviceSerial deviceSerial);
}
