/*
 * Tests a CLI login to one discovered device and records the outcome on that device's model. The
 * connection type fixed at construction picks the config or monitor settings, which yield
 * connection info for the device's IPv4 address. A ConnectionSetupEngine then runs the login test,
 * and its status queries decide which flag and error message are set on the model. An
 * AtomicBoolean shared with the caller allows cancelling; it is checked before and after the test,
 * and a cancelled run returns null. Logging and alerting of the CLI session sit in a finally
 * block, so they run on success, on every failure branch, and if the test throws.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.server.core.discoverymanager.ConnectionSetupEngine;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CliConnectionTestTask implements ProcessTask<DeviceModel> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ServerSettings serverSettings;
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    /**
     * Cancellation flag supplied by the creator, so any other holder of the same AtomicBoolean can
     * stop this task, and cancel() here stops them too.
     */
    private final AtomicBoolean cancelled;
    private final DeviceModel deviceModel;
    private final DeviceConnectionType deviceConnectionType;

    public CliConnectionTestTask(final ServerSettings serverSettings, final SdfConfigManager configManager, final AlertsManager alertsManager, final DeviceModel deviceModel, final DeviceConnectionType deviceConnectionType, final AtomicBoolean cancelled) {
        ValidationUtils.checkNull(cancelled);
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        // Only the two CLI types pass; a null type also fails this check and throws
        // IllegalArgumentException.
        if (deviceConnectionType != DeviceConnectionType.CLI_CONFIG && deviceConnectionType != DeviceConnectionType.CLI_MONITOR) {
            throw new IllegalArgumentException("invalid DeviceConnectionType");
        }
        this.serverSettings = serverSettings;
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.cancelled = cancelled;
        this.deviceModel = deviceModel;
        this.deviceConnectionType = deviceConnectionType;
    }

    @Override
    public void cancel() {
        // Only sets the flag; a login test already in progress is not interrupted, and call() sees
        // the flag only at its two checkpoints.
        cancelled.set(true);
    }

    @Override
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    @Override
    public DeviceModel call() {
        // A cancelled task returns null rather than the model, so callers must handle null.
        if (cancelled.get()) {
            return null;
        }
        LOGGER.info("connection test: " + deviceModel.getIpAddress().format() + ", " + deviceModel.getDeviceInfoModel().getSystemName()
                + ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());
        // The constructor admits only CLI_CONFIG or CLI_MONITOR, so any type other than CLI_CONFIG
        // here means the monitor settings.
        final CliConnectionSettings cliConnectionSettings = deviceConnectionType == DeviceConnectionType.CLI_CONFIG ? deviceModel.getConfigCliConnectionSettings() : deviceModel.getMonitorCliConnectionSettings();
        // Missing settings and settings that produce no info for this address both end in the same
        // bad-info branch below.
        final CliConnectionInfo cliConnectionInfo = cliConnectionSettings != null
                ? cliConnectionSettings.getConnectionInfo(deviceModel.getIpAddress().getIpv4Address()) : null;
        if (cliConnectionInfo == null) {
            // bad connection info
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(deviceModel.getConfigProperties()
                    .getCliProperties().withHasErrors(true)));
            deviceModel.setErrorMessage("Bad CLI Connection Info");
            return deviceModel;
        }
        final ConnectionSetupEngine connectionSetupEngine = new ConnectionSetupEngine(deviceModel.getDeviceInfoModel().getSerial(), cliConnectionInfo, serverSettings);
        final StringBuilder message = new StringBuilder();
        // Clears the success flag before testing so an earlier success cannot survive a failed or
        // throwing test.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(deviceModel.getConfigProperties()
                .getCliProperties().withCliConnectionSucesseful(false)));

        final CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();

        try {
            // The checks below run in order and the first failing one decides the outcome. For
            // example, a valid host with an established connection but a rejected password reaches
            // the isValidLogin branch, never the enable checks.
            if (connectionSetupEngine.testLogin(compoundLogger)) {
                deviceModel.setConfigProperties(deviceModel
                        .getConfigProperties()
                        .withCliProperties(
                                deviceModel.getConfigProperties()
                                        .getCliProperties()
                                        .withCliConnectionSucesseful(true)));
                deviceModel.setDeviceProperties(deviceModel
                        .getDeviceProperties().withState(
                                DeviceProcessState.COMPLETED));
                // Returning from inside try still runs the finally block, but it skips the later
                // cancellation check, so a success is returned even if cancel() was called during
                // the test.
                return deviceModel;
            } else if (!connectionSetupEngine.isValidHostname()) {
                message.append("Invalid host name!");
                deviceModel.setConfigProperties(deviceModel
                        .getConfigProperties()
                        .withCliProperties(
                                deviceModel.getConfigProperties()
                                        .getCliProperties().withInvalidHost(true)));
                deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
            } else if (!connectionSetupEngine.isConnectionEstablished()) {
                message.append("A connection to the device cannot be established!");
                final String reason = connectionSetupEngine.getConnectionFailureReason();
                // The engine's failure reason is added to the message only when it has one.
                if (reason != null) {
                    message.append("\n" + reason);
                }
                deviceModel.setConfigProperties(deviceModel
                        .getConfigProperties()
                        .withCliProperties(
                                deviceModel.getConfigProperties()
                                        .getCliProperties().withNoConnection(true)));
                deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
            } else if (!connectionSetupEngine.isValidLogin()) {
                message.append("Incorrect user name or password!");
                deviceModel.setConfigProperties(deviceModel
                        .getConfigProperties()
                        .withCliProperties(
                                deviceModel.getConfigProperties()
                                        .getCliProperties()
                                        .withInvalidUserNameOrPassword(true)));
                deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
            } else if (!connectionSetupEngine.isEnableMode()) {
                // A supplied, non-empty enable password that did not reach enable mode is reported
                // as wrong; a null or empty one is reported as missing.
                if (cliConnectionInfo.getEnablePassword() != null
                        && !cliConnectionInfo.getEnablePassword().isEmpty()) {
                    message.append("Invalid Enable password!");
                    deviceModel.setConfigProperties(deviceModel
                            .getConfigProperties()
                            .withCliProperties(
                                    deviceModel
                                            .getConfigProperties()
                                            .getCliProperties()
                                            .withInvalidEnablePassword(true)));
                    deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
                } else {
                    message.append("Enable password required!");
                    deviceModel.setConfigProperties(deviceModel
                            .getConfigProperties()
                            .withCliProperties(
                                    deviceModel
                                            .getConfigProperties()
                                            .getCliProperties()
                                            .withEnablePasswordMissing(true)));
                    deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
                }
            } else {
                // Reached when testLogin failed yet every individual status check passed, so only
                // the generic error flag is set.
                message.append("Unknown error.");
                deviceModel.setConfigProperties(deviceModel
                        .getConfigProperties()
                        .withCliProperties(
                                deviceModel.getConfigProperties()
                                        .getCliProperties().withHasErrors(true)));
                deviceModel.setErrorMessage(connectionSetupEngine.getConnectionFailureReason());
            }
        } finally {

            // Handling alerting
            DeviceId deviceId = null;
            // A device id is built only when the config manager knows this serial; otherwise null
            // is passed and the alert carries no device id.
            if (configManager.getDeviceInfo(deviceModel.getDeviceInfoModel().getSerial()) != null) {
                deviceId = new DeviceId(deviceModel.getDeviceInfoModel().getSerial(), deviceModel.getDeviceInfoModel().getSystemName());
            }

            // cliConnectionInfo is non-null here because the null case returned before the try
            // block.
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(
                    "Test CLI Connection", compoundLogger, deviceId,
                    cliConnectionInfo.getAddress(), cliConnectionInfo.getUsername(),
                    cliConnectionInfo.getLaUsername(), alertsManager);

        }

        // Failure branches fall through to here; if cancellation arrived during the test, null is
        // returned even though the model was already updated with the failure flags.
        if (cancelled.get()) {
            return null;
        }

        // Failed tests also end in COMPLETED; the outcome is carried by the CLI property flags and
        // the error message, not by the state.
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.COMPLETED));

        return deviceModel;

    }
}
