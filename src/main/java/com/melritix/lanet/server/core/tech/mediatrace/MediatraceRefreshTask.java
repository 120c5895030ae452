/*
 * Fetches the data of one mediatrace session from a single device over the CLI and wraps the
 * outcome in a MediatraceManagerResult. call() looks up the device, takes the connection details
 * of its monitor CLI messenger and hands them to sendShowCommand. That method opens its own
 * messenger, sends MediatraceTaskUtils.SHOW_DATA and returns the raw text, which
 * getMediatraceModel parses into a MediatraceModel. cancel() only sets a flag, which call() checks
 * between steps, so a command already sent is not interrupted. Expected failures (unknown device,
 * refused or invalid command, unparsable text, missing login) come back as error results, not
 * exceptions.
 */
package com.melritix.lanet.server.core.tech.mediatrace;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerFileUtils;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.DocumentException;

public class MediatraceRefreshTask implements Cancellable<MediatraceManagerResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Written by cancel() and read by call(), possibly on different threads, so it is atomic; once
     * set it is never cleared, so a cancelled task stays cancelled.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final ConnectionManager connectionManager;
    private final ServerSettings serverSettings;

    private final DeviceSerial deviceSerial;
    private final IpAddress sourceIpAddress;

    // The source port.
    private final int sourcePort;

    // destination ip address
    private final IpAddress destinationIpAddress;

    // destination port
    private final int destinationPort;


    /**
     * The four collaborators are passed to ValidationUtils.checkNull, but the serial, addresses
     * and ports are stored unchecked.
     */
    MediatraceRefreshTask(SdfConfigManager configManager,
                          AlertsManager alertsManager,
                          ConnectionManager connectionManager,
                          ServerSettings serverSettings,
                          DeviceSerial deviceSerial, IpAddress sourceIpAddress, int sourcePort,
                          IpAddress destinationIpAddress, int destinationPort) {

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(connectionManager);
        ValidationUtils.checkNull(serverSettings);

        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.serverSettings = serverSettings;
        this.connectionManager = connectionManager;
        this.deviceSerial = deviceSerial;
        this.sourceIpAddress = sourceIpAddress;
        this.sourcePort = sourcePort;
        this.destinationIpAddress = destinationIpAddress;
        this.destinationPort = destinationPort;
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }

    @Override
    public MediatraceManagerResult call() throws Exception {
        // An unknown serial ends the task with an error result before any CLI connection is
        // opened.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            return MediatraceManagerResult.newErrorResult("Device does not exist (" + deviceSerial + ")");
        }
        Ipv4Address initiatorIpAddress = deviceInfo.getAddress();
        LOGGER.debug("initiatorIpAddress: {}", initiatorIpAddress);
        LOGGER.debug("device: {}", () -> deviceInfo.getSystemName());
        LOGGER.debug("sourceIpAddress: {}", sourceIpAddress);
        LOGGER.debug("sourcePort: {}", sourcePort);
        LOGGER.debug("destinationIpAddress: {}", destinationIpAddress);
        LOGGER.debug("destinationPort: {}", destinationPort);
        // Checked before any connection work, so a task cancelled early costs only the device
        // lookup.
        if (cancel.get()) {
            LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
            return MediatraceManagerResult.newCancelledResult();
        }
        try {
            // Only the connection info is taken from the monitor messenger; sendShowCommand builds
            // a separate messenger from it, so the monitor session itself is not used to send the
            // command.
            CliConnectionInfo cliConnectionInfo = connectionManager.getMonitorCliMessenger(deviceSerial).getConnectionInfo();
            String response = sendShowCommand(cliConnectionInfo);
            MediatraceModel mediatraceModel;
            LOGGER.trace("from device: {}", response);
            // Null here covers three cases: the command failed, the device answered with "%
            // Invalid", or the text could not be parsed.
            mediatraceModel = getMediatraceModel(response);
            LOGGER.trace("from device: {}", mediatraceModel);
            if (cancel.get()) {
                LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
                return MediatraceManagerResult.newCancelledResult();
            }
            if (cancel.get()) {
                LOGGER.debug("cancelling processing for {}", () -> deviceInfo.getHostName());
                return MediatraceManagerResult.newCancelledResult();
            }
            // This test comes after the cancel checks, so a task cancelled during the command
            // reports cancelled even if no model was obtained.
            if (mediatraceModel == null) {
                LOGGER.debug("couldn't get the mediatrace results: {}",  response);
                return MediatraceManagerResult.newErrorResult("Unable to obtain mediatrace results");
            }
            return MediatraceManagerResult.newValidResult(mediatraceModel);

        } catch (NoSuchObjectException e) {
            LOGGER.error("user not logged on", e);
            return MediatraceManagerResult.newErrorResult("Invalid login");
        }
    }

    /**
     * Returns null for null or empty input and when parsing throws DocumentException; the string
     * is turned into bytes with the platform default charset.
     */
    private MediatraceModel getMediatraceModel(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        try {
            return MediatraceManagerFileUtils.getMediatraceModel(new ByteArrayInputStream(s.getBytes()));
        } catch (DocumentException e) {
            LOGGER.error("", e);
        }
        return null;
    }

    /**
     * A messenger is created for each call and always shut down in the finally block. The result
     * is null unless the message completed and its response lacks "% Invalid". For example, a
     * completed reply that starts with "% Invalid input" gives null, and so does any exception,
     * which is logged and swallowed.
     */
    private String sendShowCommand(CliConnectionInfo cliConnectionInfo) {
        ConnectionInfoCliMessenger cliMessenger = new ConnectionInfoCliMessenger(cliConnectionInfo, serverSettings.getCliLogFileDir());
        String response = null;
        try {
            ContextMessage m = MessageFactory.makeGenericGlobalRequestMessage(MediatraceTaskUtils.SHOW_DATA);
            // The device id is only used for the logging and alerting done by the next call.
            DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, cliMessenger.getConnectionInfo());
            CliLoggerUtils.handleLoggingAndAlertingForCliMessengerSendMessage("Get Mediatrace Data",
                    cliMessenger, m, deviceId, cliMessenger.getConnectionInfo().getAddress(),
                    cliMessenger.getConnectionInfo().getUsername(), alertsManager);
            // The status and response are read from m itself once the send helper has returned.
            if ((m.getStatus() == Message.MessageStatus.COMPLETED) && !m.getResponse().contains("% Invalid")) {
                response = m.getResponse();
            } else {
                LOGGER.trace(() -> m.getResponse());
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            cliMessenger.shutDown();
        }
        return response;
    }
}
