/*
 * Reads the NBAR port maps from a device with "show ip nbar port-map" and turns each reply line
 * into an add or replace change on the config model held by a ConfigChanger. The two public entry
 * points send the command through the messenger. One builds its own compound logger and always
 * runs logging and alerting afterwards, while the other uses the caller's logger. Both then pass
 * the raw reply to parse. Communication failures become ConfigureException, except
 * ConnectionUnavailableException, which propagates unchanged. Errors raised while parsing are not
 * wrapped.
 */
package com.melritix.lanet.server.core.deviceconfig.parse;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NbarPortMapParser {
    private static final Logger LOGGER = LogManager.getLogger();

    private NbarPortMapParser() {
    }

    private static String COMMAND = "show ip nbar port-map";
    /**
     * Group 1 is the protocol name of 1 to 24 characters, group 2 is "tcp" and group 3 is "udp".
     * Groups 4 to 19 hold up to sixteen single ports, and groups 20 and 21 hold the start and end
     * of an optional trailing "a - b" range. parse depends on these exact indices.
     */
    private static final String REG_EX = "^port-map\\s+([A-Za-z0-9-_+]{1,24})\\s+(?:(tcp)|(udp))(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+)\\s+-\\s+(\\d+))?\\s*$";
    /**
     * Names made of "custom-" followed by exactly two digits are typed BUILT_IN_CUSTOM; every
     * other new name is typed BUILT_IN_PREDEFINED.
     */
    private static final Pattern CUSTOM_NAME_PATTERN = Pattern.compile("custom-[0-9]{2}");

    public static void main(String... args) throws Exception {

    }

    /**
     * The finally block makes the device-id lookup and the logging and alerting run even when
     * sending fails. An exception from either the send or that block, other than
     * ConnectionUnavailableException, reaches the outer catch and is wrapped as
     * ConfigureException.
     */
    public static void getNbarPortMaps(ConfigChanger changer, CliMessenger messenger
            , SdfConfigManager configManager, AlertsManager alertsManager, DeviceSerial deviceSerial) throws IOException
    , ConfigureException, UnsupportedOperationException, ParseException, InvalidChangeException
    , ConfigureAuthenticationException, ConnectionUnavailableException
    {

        ContextMessage getPortMapQuery = MessageFactory.makeGenericGlobalRequestMessage(COMMAND);
        try {
            CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
            try {
                messenger.sendMessage(getPortMapQuery, compoundCliLogger);
            } finally {
                DeviceId  deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());

                CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(
                        "Get NBAR Port Maps", compoundCliLogger, deviceId,
                        messenger.getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(),
                        messenger.getConnectionInfo().getLaUsername(), alertsManager);
            }
        }   catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (Exception e) {
            throw new ConfigureException("Error communicating with router.", e);
        }

        parse(changer, getPortMapQuery.getResponse(), messenger.getConnectionInfo().getAddress());
    }


    /**
     * No logging or alerting handler runs here; the caller's logger only receives what sendMessage
     * writes to it.
     */
    public static void getNbarPortMaps(ConfigChanger changer, CliMessenger messenger
            , CompoundCliLogger compoundLogger)
            throws IOException, ConfigureException, UnsupportedOperationException, ParseException
            , InvalidChangeException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        ValidationUtils.checkNull(changer);
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(compoundLogger);

        ContextMessage getPortMapQuery = MessageFactory.makeGenericGlobalRequestMessage(COMMAND);

        try {
            messenger.sendMessage(getPortMapQuery, compoundLogger);
        } catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (Exception e) {
            throw new ConfigureException("Error communicating with router.", e);
        }

        parse(changer, getPortMapQuery.getResponse(), messenger.getConnectionInfo().getAddress());
    }

    /**
     * Null arguments raise IllegalArgumentException. A reply that is recognised as unsupported, or
     * in which no line matches, raises UnsupportedOperationException. Changes for lines that
     * matched earlier are already performed by the time a later line throws ParseException.
     */
    private static void parse(ConfigChanger changer, String portMapString, Ipv4Address address) throws
            InvalidChangeException, UnsupportedOperationException, ParseException
    {
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        } else if (portMapString == null) {
            throw new IllegalArgumentException("portMapString is null");
        } else if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        //some sort of check for invalid or unrecognized command
        if (portMapString.startsWith(COMMAND)) {
            throw new UnsupportedOperationException();
        }

        //check for invalid command message.
        final Pattern pattern = Pattern.compile(".*(% Invalid command|This CLI is deprecated).*", Pattern.DOTALL);
        final Matcher m = pattern.matcher(portMapString);
        if (m.matches()) {
            throw new UnsupportedOperationException();
        }


        final Pattern portMapPattern = Pattern.compile(REG_EX);
        boolean matchFound = false;
        List<String> failedLines = new ArrayList<>();

        // Empty lines are skipped. Lines that do not match are collected for a single warning at
        // the end rather than failing the parse.
        for (String line : portMapString.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }

            Matcher m2 = portMapPattern.matcher(line);
            if (!m2.matches()) {
                failedLines.add(line);
                continue;
            }

            matchFound = true;
            try {
                String name = new String(m2.group(1).trim().intern());
                boolean tcp = m2.group(2) != null;
                // The optional port groups fill from the left, so a null group 4 means the line
                // has no single ports at all.
                boolean portsSpecified = m2.group(4) != null;
                boolean rangeSpecified = m2.group(20) != null;

                // For example, "port-map foo tcp" matches the regex but has neither ports nor a
                // range, so it fails here with a ParseException.
                if (!portsSpecified && !rangeSpecified) {
                    throw new ParseException(String.format("%s failed to parse port map: \"%s\"", address.format(), line));
                }

                List<Integer> ports;
                if (portsSpecified) {
                    //build list of ports, ignoring unused (matched, but empty) tokens
                    String portString;
                    ports = new ArrayList<Integer>();
                    //start at the unique index of the first port specifier group in matcher
                    for (int i = 4; i < 20 && (portString = m2.group(i)) != null; i++) {
                        if (Integer.parseInt(portString) > 0) {
                            ports.add(Integer.parseInt(portString));
                        }
                    }
                } else {
                    ports = Collections.emptyList();
                }

                PortRange range = null;
                if (rangeSpecified) {
                    int from = Integer.parseInt(m2.group(20));
                    int to = Integer.parseInt(m2.group(21));
                    range = new PortRange(from, to);
                }

                NbarProtocol protocol;
                // The model is fetched for each line, so it reflects changes made for earlier
                // lines. For example, a tcp line followed by a udp line for the same name takes
                // the replace path on the second line.
                ConfigModel model = changer.getConfigModel();

                //protocol exists, modify with new map
                if (model.hasNbarProtocol(name)) {
                    protocol = model.getNbarProtocol(name);
                    if (tcp) {
                        // setEquals compares the two port collections as sets, so order does not
                        // matter. When there is no range and the sets are equal, the protocol is
                        // left as it was but is still submitted as a replace below.
                        if (range != null || !CollectionUtils.setEquals(new Collection[]{ports, protocol.getRemappedTcpPorts()})) {
                            protocol = protocol.setTcpSettings(new NbarProtocolEntry(ports, range, NbarProtocolEntry.MatchDirection.BOTH));
                        }
                    } else {
                        if (range != null || !CollectionUtils.setEquals(new Collection[]{ports, protocol.getRemappedUdpPorts()})) {
                            protocol = protocol.setUdpSettings(new NbarProtocolEntry(ports, range, NbarProtocolEntry.MatchDirection.BOTH));
                        }
                    }
                } else { //protocol does not exist, create it
                    // The single entry goes on the transport named by the line, and the other
                    // transport gets null.
                    NbarProtocolEntry entry = new NbarProtocolEntry(ports, range, NbarProtocolEntry.MatchDirection.BOTH);
                    NbarProtocolEntry tcpEntry = tcp ? entry : null;
                    NbarProtocolEntry udpEntry = tcp ? null : entry;
                    NbarProtocol.Type type = CUSTOM_NAME_PATTERN.matcher(name).matches() ? NbarProtocol.Type.BUILT_IN_CUSTOM : NbarProtocol.Type.BUILT_IN_PREDEFINED;
                    protocol = new NbarProtocol(name, type, tcpEntry, udpEntry, Collections.emptyList(), Collections.emptyList());

                }

                // do not include custom NBAR applications if ports list is empty
                if (NbarProtocol.Type.BUILT_IN_CUSTOM.equals(protocol.getType())) {
                    if (tcp) {
                        NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
                        if (tcpSettings != null && tcpSettings.getPorts().isEmpty()) {
                            continue;
                        }
                    } else {
                        NbarProtocolEntry udpSettings = protocol.getUdpSettings();
                        if (udpSettings != null && udpSettings.getPorts().isEmpty()) {
                            continue;
                        }
                    }
                }

                // do change

                if (model.hasNbarProtocol(name)) {
                    changer.performChange(new ReplaceNbarProtocolOp(protocol));
                } else {
                    changer.performChange(new AddNbarProtocolOp(protocol));
                }
            } catch (NumberFormatException nfe) {
                // should only occur when parsing the group indices for TCP/UDP ports
                throw new ParseException(String.format("%s failed to parse port map: %s", address.format(), line), nfe);
            }

        }

        // Every non-matching line goes into one warning, each on its own tab-indented line. The
        // warning is logged before the no-match check below, so it also appears when the whole
        // reply is rejected.
        if (!failedLines.isEmpty()) {
            LOGGER.warn("parts of the response could not be parsed. It may be the result of certain system commands: \n\t{}", StringUtils.join(failedLines, "\n\t"));
        }

        // When no line matched, no change has been made, and the reply is treated as coming from a
        // device without this command.
        if (!matchFound) {
            throw new UnsupportedOperationException();
        }

    }
}
