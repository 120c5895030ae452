/*
 * Runs NBAR port-mapping and unclassified-port debug operations against a device over CLI, and
 * keeps a per-instance record of which devices have debug running. Each call first gets a
 * CliMessenger from the ConnectionManager, using explicit connection settings or the user's
 * full-config credentials, or a monitor messenger for reading protocols, and throws
 * ConnectionUnconfiguredException when none is available. Commands go through CliLoggerUtils and
 * CliCommands helpers together with the AlertsManager. The debug record is set by a successful
 * start, cleared by a successful stop, and cleared when a protocols refresh reports debug off;
 * isDebugRunning reads only that record.
 */
package com.melritix.lanet.node.distribution.qos;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextNoResponseMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocolsFactory;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.server.core.connection.ConnectionManager;

import java.io.IOException;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeNbarPortManagerImpl implements NbarPortManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final ConnectionManager connectionManager;
    /**
     * Serials this instance believes have unclassified-port debug running. It is held in a
     * concurrent set so adds, removes and lookups need no extra locking. It is never filled by
     * reading the device, so a session started by other means reads as not running, and one that
     * ends on the device is dropped only when getUnclassifiedProtocols sees it off.
     */
    private final Set<DeviceSerial> isDebugSet = new ConcurrentHashSet<>();

    /**
     * All three collaborators are required; nulls are rejected at construction rather than on
     * first use.
     */
    public NodeNbarPortManagerImpl(final SdfConfigManager configManager,
                                   final AlertsManager alertsManager,
                                   final ConnectionManager connectionManager) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(connectionManager);
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.connectionManager = connectionManager;
    }

    @Override
    public void restoreDefaultPortMapping(DeviceSerial deviceSerial, 
                                          PortMapInfo portMapInfo, 
                                          String username,
                                          CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                                                                              NoSuchDeviceException, 
                                                                              NoSuchUserException,
                                                                              ConfigureAuthenticationException,
                                                                              ConfigureIOException,
                                                                              CliConfigureException,
                                                                              ConnectionUnavailableException,
                                                                              ConnectionUnconfiguredException {
        // username and cliConnectionSettings are not checked. Either may be null, and which one is
        // used depends on the branch below.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(portMapInfo);

        LOGGER.debug("restoreDefaultPortMapping for {}, {}", deviceSerial, username);

        final CliMessenger messenger;
        // Explicit connection settings take precedence. The user's full-config messenger is looked
        // up by username only when no settings are given.
        if (cliConnectionSettings != null) {
            messenger = connectionManager.getCliMessenger(deviceSerial, cliConnectionSettings);
        } else {
            messenger = connectionManager.getFullConfigCliMessenger(username, deviceSerial);
        }

        // Neither source produced a messenger, so the method fails before any command reaches the
        // device.
        if (messenger == null) {
            throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
        }

        // Collects the CLI exchange of the restore so the finally block can report it under one
        // feature name.
        final CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        final String feature = "Restore Default NBAR Port Mapping";
        try {
            CliCommands.restoreDefaultNbarProtocol(messenger, compoundLogger, portMapInfo);
        }
        finally {
            // Reporting runs in finally, so a failed restore is still logged and alerted on, and
            // its exception propagates afterwards. If the reporting itself throws, that exception
            // replaces the restore's.
            final DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(
                    feature,
                    compoundLogger,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(),
                    alertsManager);
        }
    }

    /**
     * Only checks that full-config CLI credentials exist for the user and device. Nothing is sent
     * to the device, so true means configured, not reachable, and missing credentials throw
     * instead of returning false.
     */
    @Override
    public boolean checkConnection(DeviceSerial deviceSerial, String username) throws NoSuchUserException,
                                                                                      NoSuchDeviceException,
                                                                                      NotLoggedInException,
                                                                                      AuthorizationException,
                                                                                      ConnectionUnconfiguredException {

        LOGGER.debug("check connection for {}, {}", deviceSerial, username);
        final CliMessenger messenger = connectionManager.getFullConfigCliMessenger(username, deviceSerial);

        if (messenger == null) {
            throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
        }

        return true;

    }

    @Override
    public void startDebugUnclassified(DeviceSerial deviceSerial, String username, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                                                                                                    NoSuchDeviceException,
                                                                                                    NoSuchUserException,
                                                                                                    IncompatibleCliException,
                                                                                                    AuthenticationException, IOException,
                                                                                                    UnexpectedResponseException, InvalidModeException,
                                                                                                    UnexpectedModeException,
                                                                                                    ConnectionUnavailableException,
                                                                                                    ConnectionUnconfiguredException {

        LOGGER.debug("startDebugUnclassified for {}, {}", deviceSerial, username);
        final CliMessenger messenger;
        if (cliConnectionSettings != null) {
            messenger = connectionManager.getCliMessenger(deviceSerial, cliConnectionSettings);
        } else {
            messenger = connectionManager.getFullConfigCliMessenger(username, deviceSerial);
        }

        if (messenger == null) {
            throw new ConnectionUnconfiguredException("Unable to perform device configuration operation because of missing CLI credentials");
        }

        final Message debugMessage = MessageFactory.makeGenericGlobalNoResponseMessage("debug ip nbar unclassified-port-stats");
        try {

            final DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
            final String feature = "NBAR Start Debug";

            // Sends the debug command. If it throws, the add below is skipped, so a failed start
            // leaves the record unchanged except in the already-collecting case handled in the
            // catch.
            CliLoggerUtils.handleLoggingAndAlertingForCliMessengerSendMessage(
                    feature,
                    messenger,
                    debugMessage,
                    deviceId,
                    messenger.getConnectionInfo().getAddress(),
                    messenger.getConnectionInfo().getUsername(),
                    alertsManager);

            // Recorded only after the send returns without an exception.
            isDebugSet.add(deviceSerial);
        } catch (UnexpectedResponseException ure) {
            // If the device reports the stats are already being collected, debugging is running;
            // record it before passing the exception on to the client
            if(ure.getMessage().contains("already being collected")) {
                isDebugSet.add(deviceSerial);
            }
            // Rethrown even after recording, so the caller still sees the error while
            // isDebugRunning now answers true for this device.
            throw ure;
        }
    }

    @Override
    public void stopDebugUnclassified(DeviceSerial deviceSerial, String username, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException, NoSuchDeviceException,
                                                                                                    NoSuchUserException, IncompatibleCliException, AuthenticationException,
                                                                                                    IOException, UnexpectedResponseException, InvalidModeException,
                                                                                                    UnexpectedModeException,
                                                                                                    ConnectionUnavailableException,
                                                                                                    ConnectionUnconfiguredException {

        LOGGER.debug("stopDebugUnclassified for {}, {}", deviceSerial, username);
        final ContextNoResponseMessage message = MessageFactory.makeGenericGlobalNoResponseMessage("no debug ip nbar unclassified-port-stats");

        final CliMessenger messenger;
        if (cliConnectionSettings != null) {
            messenger = connectionManager.getCliMessenger(deviceSerial, cliConnectionSettings);
        } else {
            messenger = connectionManager.getFullConfigCliMessenger(username, deviceSerial);
        }

        if (messenger == null) {
            throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
        }

        final DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
        final String feature = "NBAR Stop Debug";
        // Unlike startDebugUnclassified there is no catch here: any send failure propagates and
        // the serial stays recorded as running.
        CliLoggerUtils.handleLoggingAndAlertingForCliMessengerSendMessage(
                feature,
                messenger,
                message,
                deviceId,
                messenger.getConnectionInfo().getAddress(),
                messenger.getConnectionInfo().getUsername(),
                alertsManager);
        // Removing a serial that was never recorded leaves the set unchanged, so stopping a device
        // this instance never started is not an error here.
        isDebugSet.remove(deviceSerial);
    }

    @Override
    public UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException,
                                                                                                NoSuchDeviceException,
                                                                                                NoSuchUserException,
                                                                                                IncompatibleCliException,
                                                                                                AuthenticationException,
                                                                                                IOException,
                                                                                                UnexpectedResponseException,
                                                                                                InvalidModeException,
                                                                                                UnexpectedModeException,
                                                                                                ConnectionUnavailableException,
                                                                                                ConnectionUnconfiguredException,
                                                                                                ConfigureException {

        LOGGER.debug("getUnclassifiedProtocols for {}", deviceSerial);
        // Uses the monitor messenger, so no username or connection settings are involved, unlike
        // in the start and stop calls.
        final CliMessenger messenger = connectionManager.getMonitorCliMessenger(deviceSerial);

        if (messenger == null) {
            throw new ConnectionUnconfiguredException("Device configuration operation failed because of missing CLI credentials");
        }

        final UnclassifiedProtocolsFactory factory = new UnclassifiedProtocolsFactory();
        // The refresh returns both the protocols and whether the device reports debug as running.
        final UnclassifiedProtocolsFactory.UnclassifiedProtocolsDebugStatus unclassifiedProtocolsWithDebugStatus =
                factory.refreshUnclassifiedProtocols(deviceSerial, messenger, configManager, alertsManager);

        // This only clears the record; a refresh that finds debug running does not add the serial.
        // For example, debug started outside this class shows as running here, yet isDebugRunning
        // still returns false.
        if (!unclassifiedProtocolsWithDebugStatus.isDebugRunning()) {
            isDebugSet.remove(deviceSerial);
        }

        return unclassifiedProtocolsWithDebugStatus.getUnclassifiedProtocols();
    }

    @Override
    public boolean isDebugRunning(DeviceSerial deviceSerial) {
        // Answers from the local set alone, without contacting the device. For example, after a
        // successful start with no later stop and no refresh reporting debug off, it returns true.
        return isDebugSet.contains(deviceSerial);
    }

}
