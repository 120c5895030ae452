/*
 * Fetches a device's NBAR unclassified-port statistics over the CLI and turns them into an
 * UnclassifiedProtocolsDebugStatus. refreshUnclassifiedProtocols sends one show command through
 * the CliMessenger, logs and alerts on the exchange whether or not the send threw, rejects an
 * errored message, and hands the raw response to parse. parse keeps each line that parseLine
 * recognizes as protocol, port and count. It sets the debug flag from a separate search of the
 * whole text. The factory keeps no state between calls.
 */
package com.melritix.lanet.commons.nbar.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * Reads the NBAR unclassified-port statistics of a device over its CLI. Each statistics line
 * names a port, its layer-4 protocol (tcp or udp) and the packets counted on it; the device says
 * the statistics are "not turned on" while unclassified-port debugging is off.
 */
public final class UnclassifiedProtocolsFactory {

    private static final String SHOW_UNCLASSIFIED_PORT_STATS = "show ip nbar unclassified-port-stats";

    /**
     * Sends the show command and parses its output. The exchange is logged, and alerted on
     * failure, like the other NBAR commands.
     *
     * @throws CliConfigureException if the device could not be reached or the command failed
     */
    public UnclassifiedProtocolsDebugStatus refreshUnclassifiedProtocols(DeviceSerial deviceSerial,
                                                                         CliMessenger messenger,
                                                                         SdfConfigManager configManager,
                                                                         AlertsManager alertsManager)
            throws ConnectionUnavailableException, UnexpectedModeException, InvalidModeException,
                   UnexpectedResponseException, IOException, AuthenticationException,
                   IncompatibleCliException, CliConfigureException {
        // Every collaborator is checked before anything is sent, since each is used later,
        // including in the finally block.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);

        // The message is both request and result holder: after sendMessage, its status and
        // response are read below.
        final ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_UNCLASSIFIED_PORT_STATS);
        final CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            // Only NotConnectedException is wrapped as CliConfigureException; the other CLI and
            // I/O exceptions pass through unchanged.
            messenger.sendMessage(message, compoundCliLogger);
        } catch (NotConnectedException e) {
            throw new CliConfigureException("not connected to the device", e);
        } finally {
            // Runs whether the send returned or threw, so a failed exchange is still logged and
            // alerted on; the device id is resolved from the serial, configuration manager and
            // connection info.
            final DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("NBAR Unclassified Ports", compoundCliLogger, deviceId,
                    messenger.getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(),
                    messenger.getConnectionInfo().getLaUsername(), alertsManager);
        }

        // A send that returned normally can still leave the message marked as errored; that case
        // also ends in CliConfigureException, after logging.
        if (message.getStatus() == Message.MessageStatus.MESSAGE_ERROR) {
            throw new CliConfigureException("error sending message: " + SHOW_UNCLASSIFIED_PORT_STATS);
        }
        return parse(message.getResponse());
    }

    /**
     * Lines other than statistics lines (headers, separators, the prompt echo) are skipped.
     */
    static UnclassifiedProtocolsDebugStatus parse(String response) {
        // A null response is treated as empty, which yields no ports and debugRunning true,
        // because the phrase is absent.
        final String text = response != null ? response : "";
        final List<UnknownPortInfo> unknownPorts = new ArrayList<>();
        // Accepts both CRLF and LF line endings.
        for (String line : text.split("\\r?\\n")) {
            // Trimming first stops leading spaces from producing an empty first field, e.g. "  tcp
            // 8080  42" becomes [tcp, 8080, 42].
            final UnknownPortInfo unknownPort = parseLine(line.trim().split("\\s+"));
            if (unknownPort != null) {
                unknownPorts.add(unknownPort);
            }
        }
        // The flag depends only on the text, not on whether any line parsed; lowercasing with
        // Locale.ROOT keeps the match independent of the default locale.
        final boolean debugRunning = !text.toLowerCase(Locale.ROOT).contains("not turned on");
        return new UnclassifiedProtocolsDebugStatus(new UnclassifiedProtocols(unknownPorts), debugRunning);
    }

    /**
     * Three fields: the protocol and two numbers, the port before the packet count.
     */
    private static UnknownPortInfo parseLine(String[] fields) {
        // Blank lines split into one empty field, so they and most headers are dropped here.
        if (fields.length != 3) {
            return null;
        }
        StandardIpProtocol protocol = null;
        final List<Long> numbers = new ArrayList<>();
        for (String field : fields) {
            // Digit-only fields are collected in the order they appear; one too long for a long
            // makes parseLong throw NumberFormatException.
            if (field.matches("\\d+")) {
                numbers.add(Long.parseLong(field));
            } else if (field.equalsIgnoreCase(StandardIpProtocol.TCP.name()) || field.equalsIgnoreCase(StandardIpProtocol.UDP.name())) {
                protocol = StandardIpProtocol.valueOf(field.toUpperCase(Locale.ROOT));
            }
        }
        // Field order is free, so "8080 tcp 42" also parses, but the first number must be a port:
        // "tcp 70000 5" is rejected because 70000 exceeds 65535.
        if (protocol == null || numbers.size() != 2 || numbers.get(0) > 65535) {
            return null;
        }
        // intValue is exact because the port was bounded to 65535 above; the packet count stays a
        // long.
        return new UnknownPortInfo(protocol, numbers.get(0).intValue(), numbers.get(1));
    }

    /**
     * The unclassified ports of a device and whether it is still collecting them.
     */
    @Immutable
    public static final class UnclassifiedProtocolsDebugStatus {
        private final UnclassifiedProtocols unclassifiedProtocols;
        /**
         * False when the response says the statistics are not turned on; the port list may be
         * empty either way.
         */
        private final boolean debugRunning;

        public UnclassifiedProtocolsDebugStatus(UnclassifiedProtocols unclassifiedProtocols, boolean debugRunning) {
            ValidationUtils.checkNull(unclassifiedProtocols);
            this.unclassifiedProtocols = unclassifiedProtocols;
            this.debugRunning = debugRunning;
        }

        public UnclassifiedProtocols getUnclassifiedProtocols() {
            return unclassifiedProtocols;
        }

        public boolean isDebugRunning() {
            return debugRunning;
        }
    }
}
