/*
 * Client-side operations on one device's NBAR setup, each keyed by its DeviceSerial: checking the
 * connection, applying a port mapping, running a debug capture of unclassified traffic and reading
 * its results. Only the contract is given here. Failures reach callers as checked exceptions that
 * separate login, user, device, authorization, connection, CLI and configuration errors.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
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

public interface ClientNbarPortManager {
    /**
     * Returns a boolean outcome, but a missing user, device or login, missing rights or an
     * unconfigured connection are thrown instead.
     */
    boolean checkConnection(DeviceSerial selectedDevice) throws NoSuchUserException, NoSuchDeviceException, NotLoggedInException,
            AuthorizationException, ConnectionUnconfiguredException;

    /**
     * Takes the mapping to apply as a PortMapInfo; configure failures are split into
     * authentication, IO and CLI cases.
     */
    void restoreDefaultPortMapping(DeviceSerial deviceSerial, PortMapInfo portMapInfo)
            throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException, ConfigureAuthenticationException,
            ConfigureIOException, CliConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    /**
     * Starting and stopping declare the same CLI and IO exceptions, so callers can handle both
     * with one path.
     */
    void startDebugUnclassified(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
            IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException,
            UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    void stopDebugUnclassified(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException, NoSuchUserException,
            IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException, InvalidModeException,
            UnexpectedModeException, ConnectionUnavailableException, ConnectionUnconfiguredException;

    /**
     * Declares no checked exceptions, unlike the other operations.
     */
    boolean isDebugRunning(DeviceSerial deviceSerial);

    /**
     * The only operation that can also throw the general ConfigureException.
     */
    UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException, NoSuchDeviceException,
            NoSuchUserException, IncompatibleCliException, AuthenticationException, IOException, UnexpectedResponseException,
            InvalidModeException, UnexpectedModeException, ConnectionUnavailableException, ConfigureException,
            ConnectionUnconfiguredException;
}
