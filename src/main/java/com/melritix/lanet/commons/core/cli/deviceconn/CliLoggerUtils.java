package com.melritix.lanet.commons.core.cli.deviceconn;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the CLI commands a feature sent to a device, and raises the "Monitor-only Commands Sent"
 * alert when they were sent with the device's monitor-only credentials.
 */
public final class CliLoggerUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private CliLoggerUtils() {
    }

    /**
     * A compound logger with no CLI logger attached yet; it keeps the commands sent through it.
     */
    public static CompoundCliLogger createDefaultCompoundCliLogger() {
        return new CompoundCliLogger();
    }

    /**
     * The device as named in its configuration, or by the connection's address when the
     * configuration does not know it.
     */
    public static DeviceId getDeviceId(DeviceSerial deviceSerial, SdfConfigManager configManager, CliConnectionInfo cliConnectionInfo) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        final DeviceInfo deviceInfo = (configManager != null) ? configManager.getDeviceInfo(deviceSerial) : null;
        if (deviceInfo != null && deviceInfo.getSystemName() != null) {
            return new DeviceId(deviceSerial, deviceInfo.getSystemName());
        }
        final String name = (cliConnectionInfo != null && cliConnectionInfo.getAddress() != null)
                ? cliConnectionInfo.getAddress().format() : deviceSerial.getSerialString();
        return new DeviceId(deviceSerial, name);
    }

    /**
     * Logs the commands sent through the logger since its last reset, and raises the monitor-only
     * commands alert for those sent with the monitor-only credentials. The alert is skipped when
     * there is no alerts manager.
     *
     * @param laUsername the product user on whose behalf the commands were sent; may be null
     */
    public static void handleLoggingAndAlertingForCompoundCliLogger(String feature, CompoundCliLogger compoundCliLogger, DeviceId deviceId,
                                                                    Ipv4Address deviceAddress, String deviceUsername, String laUsername,
                                                                    AlertsManager alertsManager) {
        if (compoundCliLogger == null) {
            throw new IllegalArgumentException("compoundCliLogger is null");
        }
        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId is null");
        }

        final String addressString = (deviceAddress != null) ? deviceAddress.format() : "";
        final String sentCommands = joinCommands(compoundCliLogger.getSentCommands());
        if (!sentCommands.isEmpty()) {
            LOGGER.info("{}: CLI commands sent to {} ({}) as {}{}: {}", feature, deviceId.getSystemName(), addressString, deviceUsername,
                    (laUsername != null) ? " for " + laUsername : "", sentCommands);
        }

        final String monitorOnlyCommands = joinCommands(compoundCliLogger.getMonitorOnlyCommands());
        if (!monitorOnlyCommands.isEmpty() && alertsManager != null) {
            final DataRecord alertRecord = AlertFlexRecordHelper.generateMonitorOnlyCommandsRecord(deviceId, deviceUsername, monitorOnlyCommands);
            alertsManager.generateAlert(new AlertDataImpl(Triggers.MONITOR_ONLY_COMMANDS_SENT.getId(), AlertDirection.NONE, alertRecord,
                    deviceId.getSystemName(), IpAddress.tryParse(addressString), deviceUsername, monitorOnlyCommands));
        }
    }

    /**
     * Sends the message through the messenger, then logs and alerts on the commands it sent as
     * {@link #handleLoggingAndAlertingForCompoundCliLogger} does, also when sending failed.
     */
    public static void handleLoggingAndAlertingForCliMessengerSendMessage(String feature, CliMessenger messenger, Message message, DeviceId deviceId,
                                                                          Ipv4Address deviceAddress, String deviceUsername, AlertsManager alertsManager)
            throws ConnectionUnavailableException, NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException,
            UnexpectedResponseException, IOException, AuthenticationException, IncompatibleCliException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        final CompoundCliLogger compoundCliLogger = createDefaultCompoundCliLogger();
        try {
            messenger.sendMessage(message, compoundCliLogger);
        } finally {
            handleLoggingAndAlertingForCompoundCliLogger(feature, compoundCliLogger, deviceId, deviceAddress, deviceUsername,
                    messenger.getConnectionInfo() != null ? messenger.getConnectionInfo().getLaUsername() : null, alertsManager);
        }
    }

    /**
     * The non-blank commands, trimmed, one line each, joined with "; ".
     */
    private static String joinCommands(List<String> commands) {
        final List<String> lines = new ArrayList<>();
        for (String command : commands) {
            for (String line : command.split("\r?\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return String.join("; ", lines);
    }
}
