/*
 * Runs one mediatrace request against a single device and turns the device's reply into a
 * MediatraceManagerResult. call() first resolves the device. It then pushes a fixed sequence of
 * configuration commands over a full-config CLI session. Next it reads the session data over the
 * monitor connection, re-reading every 3 seconds up to 60 times until isAcceptableMediatraceModel
 * accepts a reply. An AtomicBoolean set by cancel() from another thread is checked between these
 * stages, so cancellation takes effect only at those points. Most failures come back as error or
 * cancelled results rather than exceptions.
 */
package com.melritix.lanet.server.core.tech.mediatrace;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.IllegalModelException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerFileUtils;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.cli.devicecli.CiscoDeviceCli;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentException;

public class MediatraceExecutionTask implements Cancellable<MediatraceManagerResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written by cancel(), possibly from another thread, and read by call() at its checkpoints;
     * being atomic, the write is seen across threads without locking.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    private final SdfConfigManager configManager;

    private final ConnectionManager connectionManager;

    private final AlertsManager alertsManager;

    private final ServerSettings serverSettings;

    private final DeviceSerial deviceSerial;

    private final IpAddress sourceIpAddress;

    private final int sourcePort;

    private final IpAddress destinationIpAddress;

    private final int destinationPort;

    /**
     * Used only to build the schedule command, which is the last configuration command sent.
     */
    private final int sessionLifeTime;

    private final String username;

    /**
     * May be null; call() then looks up the full-config connection for username and deviceSerial
     * instead.
     */
    private final CliConnectionInfo cliConnectionInfo;

    /**
     * Only the collaborators and both IP addresses are null-checked; deviceSerial, username and
     * cliConnectionInfo are stored as given.
     */
    MediatraceExecutionTask(final SdfConfigManager configManager,
                            final ConnectionManager connectionManager,
                            final AlertsManager alertsManager,
                            final ServerSettings serverSettings,
                            final DeviceSerial deviceSerial,
                            final IpAddress sourceIpAddress,
                            final int sourcePort,
                            final IpAddress destinationIpAddress,
                            final int destinationPort,
                            final int sessionLifeTime,
                            final String username,
                            final CliConnectionInfo cliConnectionInfo) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(sourceIpAddress);
        ValidationUtils.checkNull(destinationIpAddress);

        this.configManager = configManager;
        this.serverSettings = serverSettings;
        this.connectionManager = connectionManager;
        this.alertsManager = alertsManager;
        this.deviceSerial = deviceSerial;
        this.sourceIpAddress = sourceIpAddress;
        this.sourcePort = sourcePort;
        this.destinationIpAddress = destinationIpAddress;
        this.destinationPort = destinationPort;
        this.sessionLifeTime = sessionLifeTime;
        this.username = username;
        this.cliConnectionInfo = cliConnectionInfo;
    }

    /**
     * Only raises the flag: a running call() notices it at its next checkpoint and returns a
     * cancelled result, and a CLI exchange already in progress is not stopped by this method.
     */
    @Override
    public void cancel() {
        cancel.set(true);
    }

    /**
     * The stages run in a fixed order: device lookup, configuration over the full-config
     * connection, a first read over the monitor connection, then polling. Exceptions from
     * sendConfigMessages become an error result, the two login exceptions become "Invalid login",
     * and any other exception escapes to the caller.
     */
    @Override
    public MediatraceManagerResult call() throws Exception {

        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        // An unknown serial ends the task before any connection is opened.
        if (deviceInfo == null) {
            return MediatraceManagerResult.newErrorResult("Device does not exist (" + deviceSerial + ")");
        }

        final Ipv4Address initiatorIpAddress = deviceInfo.getAddress();

        LOGGER.debug("initiatorIpAddress: {}", initiatorIpAddress);
        LOGGER.debug("device: {}", () -> deviceInfo.getSystemName());
        LOGGER.debug("sourceIpAddress: {}", sourceIpAddress);
        LOGGER.debug("sourcePort: {}", sourcePort);
        LOGGER.debug("destinationIpAddress: {}", destinationIpAddress);
        LOGGER.debug("destinationPort: {}", destinationPort);

        // This first cancellation checkpoint comes before anything is sent to the device.
        if (cancel.get()) {
            LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
            return MediatraceManagerResult.newCancelledResult();
        }

        try {
            CliConnectionInfo cliConnectionInfo;
            // A connection supplied by the caller takes precedence over the stored full-config
            // settings for this user and device.
            if (this.cliConnectionInfo != null) {
                cliConnectionInfo = this.cliConnectionInfo;
            } else {
                cliConnectionInfo = connectionManager.getFullConfigCliConnectionInfo(username, deviceSerial);
            }

            if (cliConnectionInfo == null) {
                return MediatraceManagerResult.newErrorResult("Full config settings to device are not set.");
            }

            try {
                // Any failure here, including an IllegalModelException from a mode check, is
                // logged and reported as a configuration error, and no read is attempted
                // afterwards.
                sendConfigMessages(cliConnectionInfo, sourceIpAddress, sourcePort, destinationIpAddress, destinationPort, sessionLifeTime, deviceInfo.getSystemName());
            } catch (Exception e) {
                LOGGER.error("", e);
                return MediatraceManagerResult.newErrorResult("Unable to configure mediatrace on device");
            }

            // results are read through the monitor connection
            cliConnectionInfo = connectionManager.getMonitorCliMessenger(deviceSerial).getConnectionInfo();
            // sendShowCommand returns null when the command fails, so the model parsed below may
            // be null.
            String response = sendShowCommand(cliConnectionInfo);
            LOGGER.trace("from device: {}", response);

            MediatraceModel mediatraceModel = getMediatraceModel(response);
            LOGGER.trace("from device: {}", mediatraceModel);

            if (cancel.get()) {
                LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
                return MediatraceManagerResult.newCancelledResult();
            }

            // If the first reply is not accepted, the same show command is re-sent every 3 seconds
            // up to 60 times, about 180 seconds plus command time. When no poll is accepted,
            // mediatraceModel keeps the first parsed result, which is returned as valid if it is
            // not null.
            if (!isAcceptableMediatraceModel(mediatraceModel)) {
                for (int i = 0; i < 60; i++) {
                    try {
                        // Checked before each sleep, so a cancel waits at most one interval plus
                        // one show command.
                        if (cancel.get()) {
                            LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
                            return MediatraceManagerResult.newCancelledResult();
                        }

                        Thread.sleep(3000);
                        response = sendShowCommand(cliConnectionInfo);
                        MediatraceModel tempMediatraceModel = getMediatraceModel(response);
                        LOGGER.trace("from device: {}", tempMediatraceModel);
                        if (isAcceptableMediatraceModel(tempMediatraceModel)) {
                            mediatraceModel = tempMediatraceModel;
                            break;
                        }
                    } catch (InterruptedException e) {
                        // The interrupt status is restored so the thread's owner still sees it,
                        // and the interruption is reported as a cancellation.
                        LOGGER.error("interrupted", e);
                        Thread.currentThread().interrupt();
                        return MediatraceManagerResult.newCancelledResult();
                    }
                }
            }

            if (cancel.get()) {
                LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
                return MediatraceManagerResult.newCancelledResult();
            }

            // The model is still null here only when the first read failed and no later poll was
            // accepted.
            if (mediatraceModel == null) {
                LOGGER.debug("couldn't get the mediatrace results: {}", response);
                return MediatraceManagerResult.newErrorResult("Unable to obtain mediatrace results");
            }

            return MediatraceManagerResult.newValidResult(mediatraceModel);
        } catch (NoSuchObjectException e) {
            // Both login exceptions come from the connection lookups above and map to the same
            // result.
            LOGGER.error("user not logged on", e);
            return MediatraceManagerResult.newErrorResult("Invalid login");
        } catch (NotLoggedInException e) {
            LOGGER.error("user not logged on", e);
            return MediatraceManagerResult.newErrorResult("Invalid login");
        }
    }

    /**
     * Rejects a null model, a model with no request, and a request whose status is not
     * "Completed". It also rejects a request that reports at least one hop with no data when that
     * count equals the number of responders whose metric collection failed. Example: 2 hops with
     * no data and 2 failing responders is rejected, while 2 and 3, or 0 and any number, is
     * accepted.
     */
    static boolean isAcceptableMediatraceModel(final MediatraceModel mediatraceModel) {
        if (mediatraceModel == null) return false;

        if (mediatraceModel.getMediatraceRequest() == null) return false;
        if (!mediatraceModel.getMediatraceRequest().getStatus().equals("Completed")) return false;

        int failedCount = 0;
        for (MediatraceResponder responder : mediatraceModel.getHopData()) {
            if (!responder.isSuccessfulMetricCollection()) {
                ++failedCount;
            }
        }

        if (mediatraceModel.getMediatraceRequest().getNumberHopsWithNoData() > 0 &&
            mediatraceModel.getMediatraceRequest().getNumberHopsWithNoData() == failedCount) {
            return false;
        }

        return true;
    }

    /**
     * Sends the whole configuration in one exclusive CLI session. It removes earlier sessions,
     * then defines a profile, a path, a flow and session parameters under fixed names, binds them
     * into one session and schedules it. After each command the reported CLI mode must equal the
     * mode that command should enter, so an unexpected prompt stops the sequence with
     * IllegalModelException before later commands are sent.
     */
    private void sendConfigMessages(CliConnectionInfo cliConnectionInfo,
                                    final IpAddress sourceIpAddress,
                                    final int sourcePort,
                                    final IpAddress destinationIpAddress,
                                    final int destinationPort,
                                    final int sessionLifeTime,
                                    final String systemName) throws Exception {

        final ConnectionInfoCliMessenger cliMessenger = new ConnectionInfoCliMessenger(cliConnectionInfo, serverSettings.getCliLogFileDir());
        final CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        final CiscoDeviceCli ciscoDeviceCli = cliMessenger.getExclusiveDeviceCli();

        try {
            ciscoDeviceCli.addCliLogger(compoundLogger);
            ciscoDeviceCli.connect();
            ciscoDeviceCli.enable();
            ciscoDeviceCli.toConfigMode();
            ciscoDeviceCli.send("no mediatrace 2");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            ciscoDeviceCli.send("no mediatrace 8092");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            ciscoDeviceCli.send("mediatrace profile perf-monitor LA_PROFILE");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PROFILE_MODE);
            ciscoDeviceCli.send("admin-params");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PROFILE_PARAMS_MODE);
            ciscoDeviceCli.send("sampling-interval 10");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PROFILE_PARAMS_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PROFILE_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            ciscoDeviceCli.send("mediatrace path-specifier LA_PATH destination ip " + destinationIpAddress.format());
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PATH_MODE);
            ciscoDeviceCli.send("source ip " + sourceIpAddress.format());
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_PATH_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            ciscoDeviceCli.send("mediatrace flow-specifier LA_FLOW");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_FLOWSPEC_MODE);
            ciscoDeviceCli.send("source-ip " + sourceIpAddress.format() + " source-port " + sourcePort);
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_FLOWSPEC_MODE);
            ciscoDeviceCli.send("dest-ip " + destinationIpAddress.format() + " dest-port " + destinationPort);
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_FLOWSPEC_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            ciscoDeviceCli.send("mediatrace session-params LA_SESSION_PARAMS");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESPARAM_MODE);
            ciscoDeviceCli.send("response-timeout 5");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESPARAM_MODE);
            ciscoDeviceCli.send("history data-sets-kept 10");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESPARAM_MODE);
            ciscoDeviceCli.send("frequency 10 inactivity-timeout 30");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESPARAM_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);
            // This session block refers to LA_PROFILE, LA_PATH, LA_FLOW and LA_SESSION_PARAMS by
            // name, so those blocks are sent first. sendShowCommand later reads back data for this
            // same session number.
            ciscoDeviceCli.send("mediatrace 8092");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESSION_MODE);
            ciscoDeviceCli.send("description LA_MEDIATRACE");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESSION_MODE);
            ciscoDeviceCli.send("path-specifier LA_PATH");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESSION_MODE);
            ciscoDeviceCli.send("session-params LA_SESSION_PARAMS");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESSION_MODE);
            ciscoDeviceCli.send("profile perf-monitor LA_PROFILE flow-specifier LA_FLOW");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.MEDIATRACE_SESSION_MODE);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.CONFIG_MODE);

            // The schedule command itself is not mode-checked; only the closing exit is, and it
            // must leave the CLI in enable mode.
            String sessionCommand = MediatraceTaskUtils.getScheduleSessionCommand(sessionLifeTime);
            ciscoDeviceCli.send(sessionCommand);
            ciscoDeviceCli.send("exit");
            checkCliMode(ciscoDeviceCli.getCliMode(), CiscoCliModes.ENABLE_MODE);
        } finally {
            // Runs on failure too, so the CLI log of a partial configuration still reaches logging
            // and alerting before the messenger is shut down.
            ciscoDeviceCli.close();
            ciscoDeviceCli.removeCliLogger(compoundLogger);
            // systemName comes from the DeviceInfo that call() looked up, so no second lookup is
            // needed here.
            DeviceId deviceId = new DeviceId(deviceSerial, systemName);
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(
                    "Configure Mediatrace",
                    compoundLogger,
                    deviceId,
                    cliMessenger.getConnectionInfo().getAddress(),
                    cliConnectionInfo.getUsername(),
                    cliConnectionInfo.getLaUsername(),
                    alertsManager
            );
            cliMessenger.shutDown();
        }
    }

    /**
     * Compares enum constants by identity; a mismatch is logged and thrown, so sendConfigMessages
     * stops at the first unexpected mode.
     */
    private static void checkCliMode(CiscoCliModes actual, CiscoCliModes expected) throws IllegalModelException {
        if (actual != expected) {
            LOGGER.debug("actual: {}, expected: {}", actual, expected);
            throw new IllegalModelException("invalid mode; actual: " + actual + ", expected: " + expected);
        }
    }

    /**
     * Returns null for a null or empty reply and for one the XML parser rejects, so the caller
     * treats all three as "no result yet" and keeps polling.
     */
    private MediatraceModel getMediatraceModel(final String xmlResponse) {

        if (xmlResponse == null || xmlResponse.length() == 0) return null;

        try {
            return MediatraceManagerFileUtils.getMediatraceModel(new ByteArrayInputStream(xmlResponse.getBytes()));
        } catch (DocumentException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Opens a new messenger on each call and shuts it down afterwards. It returns the raw reply
     * only when the message completed and the reply contains no "% Invalid" text; otherwise, and
     * on any exception, it returns null.
     */
    private String sendShowCommand(CliConnectionInfo cliConnectionInfo) {
        ConnectionInfoCliMessenger cliMessenger = new ConnectionInfoCliMessenger(cliConnectionInfo, serverSettings.getCliLogFileDir());
        String xmlResponse = null;
        try {
            // The reply to this command is what getMediatraceModel parses; its session number
            // matches the one configured in sendConfigMessages.
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show mediatrace session data 8092 | format");
            CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();

            try {
                cliMessenger.sendMessage(message, compoundCliLogger);
            } finally {
                // The device is looked up again for the log entry; if it no longer exists, the
                // DeviceId passed on is null.
                DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
                DeviceId deviceId = deviceInfo != null ? new DeviceId(deviceSerial, deviceInfo.getSystemName()) : null;
                CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(
                    "Get Mediatrace Data",
                    compoundCliLogger,
                    deviceId,
                    cliMessenger.getConnectionInfo().getAddress(),
                    cliMessenger.getConnectionInfo().getUsername(),
                    cliMessenger.getConnectionInfo().getLaUsername(),
                    alertsManager
                );
            }

            if (message.getStatus() == Message.MessageStatus.COMPLETED && !message.getResponse().contains("% Invalid")) {
                xmlResponse = message.getResponse();
            } else {
                LOGGER.trace(() -> message.getResponse());
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        // The messenger is shut down whether sending succeeded or an exception was caught above.
        cliMessenger.shutDown();
        return xmlResponse;
    }
}
