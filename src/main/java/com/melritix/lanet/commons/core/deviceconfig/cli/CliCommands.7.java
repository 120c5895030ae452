package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.ConfigurationReplacementMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.RenameClassMapMessage;
import com.melritix.lanet.commons.core.cli.managed.RenamePolicyMapMessage;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build Cisco CLI removal, restore and rename commands and send each one as a
 * message. Public entry points reject null required arguments with IllegalArgumentException before
 * anything is sent.
 */
public final class CliCommands {

    /**
     * Removes WRED thresholds from a class in a policy map. It sends one command per threshold and
     * then, where the type has one, a command that drops the whole random-detect mode.
     */
    public static void removeRandomDetect(CliMessenger messenger, CliLogger cliLogger,
                                          String policyName,
                                          String className,
                                          RandomDetect randomDetect) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (randomDetect == null) {
            throw new IllegalArgumentException("randomDetect is null");
        }

        List<RandomDetectThreshold> thresholds = randomDetect.getRandomDetectThresholds();

        switch (randomDetect.getType()) {

            case COS:

                for (RandomDetectThreshold rdt : thresholds) {
                    // Every threshold in the list must match the RandomDetect type. A mismatched
                    // subtype fails here with ClassCastException, and commands already sent for
                    // earlier thresholds stay applied.
                    CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) rdt;

                    List<Integer> intValues = new ArrayList<Integer>();
                    for (Cos c : threshold.getCosValues()) {
                        intValues.add(c.getValue());
                    }
                    String cosValues = EntityUtils.listToString(intValues);

                    boolean isPercent = threshold.isPercent();
                    int minThreshold = threshold.getMinThreshold();
                    CosRandomDetectThreshold.Unit unit = threshold.getUnit();
                    int maxThreshold = threshold.getMaxThreshold();

                    // The policy-map type depends only on className, so each iteration computes
                    // the same value. QUEUING class maps go to a QUEUING policy map, and every
                    // other class-map type goes to QOS.
                    final ClassMapType classMapType = ClassMapType.getClassMapTypeForClass(className);
                    PolicyMapType policyMapType = PolicyMapType.QOS;
                    if (classMapType == ClassMapType.QUEUING) {
                        policyMapType = PolicyMapType.QUEUING;
                    }

                    String command = "no random-detect ";

                    // Only a threshold with no CoS values, zero thresholds, no percent and no unit
                    // counts as a request to drop CoS-based WRED as a whole. Any other threshold
                    // is removed one entry at a time using its own values.
                    if (cosValues.isEmpty() && minThreshold == 0 && !isPercent && maxThreshold == 0 && unit == null) {
                        command += "cos-based";
                    } else {

                        // An empty CoS value list selects the aggregate form instead of a "cos
                        // <values>" list.
                        if (cosValues.isEmpty()) {
                            command += "cos-based aggregate ";
                        } else {
                            command += "cos " + cosValues + " ";
                        }

                        command += "minimum-threshold ";
                        // The "percent" keyword is written only when isPercent is set and no unit
                        // is given, and the unit name only when isPercent is clear and a unit is
                        // given. If isPercent is set and a unit is also given, neither appears.
                        // For example, an aggregate threshold at 10/40 percent builds "no
                        // random-detect cos-based aggregate minimum-threshold percent 10
                        // maximum-threshold percent 40".
                        if (isPercent && unit == null) {
                            command += "percent ";
                        }
                        command += minThreshold + " ";
                        if (!isPercent && unit != null) {
                            command += unit.getDisplayName() + " ";
                        }
                        command += "maximum-threshold ";
                        if (isPercent && unit == null) {
                            command += "percent ";
                        }
                        command += maxThreshold;
                        if (!isPercent && unit != null) {
                            command += " " + unit.getDisplayName();
                        }
                    }

                    // Only the CoS case passes the policy-map type. The other cases use the
                    // overload that takes no type.
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command, policyMapType));

                    // After a threshold with explicit CoS values is removed, CoS-based mode is
                    // also removed. This is sent once for every such threshold, so several
                    // thresholds send it several times.
                    if (!cosValues.isEmpty()) {
                        command = "no random-detect cos-based";
                        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command, policyMapType));
                    }

                }

                break;

            case DISCARD_CLASS:

                for (RandomDetectThreshold rdt : thresholds) {
                    DiscardClassRandomDetectThreshold threshold = (DiscardClassRandomDetectThreshold) rdt;
                    int discardClassValue = threshold.getDiscardClassValue();
                    int minThreshold = threshold.getMinThreshold();
                    int maxThreshold = threshold.getMaxThreshold();
                    Integer denominator = threshold.getMarkProbDenom();
                    // When no mark-probability denominator is set, the last %s becomes empty,
                    // which leaves a trailing space. For example, value 2 with thresholds 20 and
                    // 40 gives "no random-detect discard-class 2 20 40 ".
                    String command = String.format("no random-detect discard-class %s %s %s %s",
                            discardClassValue,
                            minThreshold,
                            maxThreshold,
                            (denominator == null ? "" : denominator));

                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // Discard-class-based mode is removed after the per-value entries. It is sent even
                // when the threshold list is empty.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect discard-class-based"));

                break;

            case PRECEDENCE:

                for (RandomDetectThreshold rdt : thresholds) {
                    PrecedenceRandomDetectThreshold threshold = (PrecedenceRandomDetectThreshold) rdt;
                    // A threshold that is not precedence-based is addressed with the "rsvp"
                    // keyword in place of a precedence number.
                    String precOrRsvp = threshold.isPrecedence() ? String.valueOf(threshold.getPrecedence().getValue()) : "rsvp";
                    int minThreshold = threshold.getMinThreshold();
                    int maxThreshold = threshold.getMaxThreshold();
                    Integer markProbDenominator = threshold.getMarkProbDenom();
                    String command = String.format("no random-detect precedence %s %s %s %s",
                            precOrRsvp, minThreshold, maxThreshold,
                            (markProbDenominator == null ? "" : markProbDenominator));

                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // Precedence-based WRED is removed with plain "no random-detect", with no "-based"
                // suffix.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect"));

                break;

            case DSCP:

                for (RandomDetectThreshold rdt : thresholds) {
                    DscpRandomDetectThreshold threshold = (DscpRandomDetectThreshold) rdt;
                    Dscp dscp = threshold.getDscp();
                    int minThreshold = threshold.getMinThreshold();
                    int maxThreshold = threshold.getMaxThreshold();
                    Integer denominator = threshold.getMarkProbDenom();
                    String command = String.format("no random-detect dscp %s %s %s %s",
                            dscp.getValue(), minThreshold, maxThreshold,
                            (denominator == null ? "" : denominator));
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // DSCP-based mode is removed after all per-DSCP entries, and is sent even when the
                // list is empty.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect dscp-based"));

                break;

            default:
                // Reached only for a type with no case above, after the null checks and before any
                // command is sent.
                throw new RuntimeException("Unhandled random detect type: " + randomDetect);
        }
    }


    public static void removeRmonAlarm(CliMessenger messenger, CliLogger cliLogger,
                                       String alarmIndex) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (alarmIndex == null) {
            throw new IllegalArgumentException("alarmIndex is null");
        }

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no rmon alarm " + alarmIndex));
    }


    public static void removeRmonEvent(CliMessenger messenger, CliLogger cliLogger,
                                       String eventIndex,
                                       String community) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (eventIndex == null) {
            throw new IllegalArgumentException("eventIndex is null");
        }
        if (community == null) {
            throw new IllegalArgumentException("community is null");
        }

        // The community is removed as a trap destination for this event index.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no rmon event " + eventIndex + " trap " + community));
    }


    public static void removeServicePolicy(CliMessenger messenger, CliLogger cliLogger,
                                           String interfaceName,
                                           InterfaceDirection direction,
                                           String policyName,
                                           PolicyMapType policyType,
                                           CiscoOsType osType) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (policyType == null) {
            throw new IllegalArgumentException("policyType is null");
        }
        if (osType == null) {
            throw new IllegalArgumentException("osType is null");
        }

        String command = "no service-policy ";

        // NX-OS always names the policy type. IOS names it only for PERFMON and MACE policies.
        // Other OS types never add "type".
        if (osType == CiscoOsType.NX_OS) {
            command += "type " + policyType.getType() + " ";
        }

        if (osType == CiscoOsType.IOS && (PolicyMapType.PERFMON.equals(policyType) || PolicyMapType.MACE.equals(policyType))) {
            command += "type " + policyType.getType() + " ";
        }

        // direction
        command += direction.getDisplayName().toLowerCase() + " ";

        // policy name
        command += policyName;

        // The command is wrapped so that it runs inside the given interface's configuration mode.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
    }


    public static void removeShaping(CliMessenger messenger, CliLogger cliLogger,
                                     String policyName,
                                     String className,
                                     Shaping shaping) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }

        final ClassMapType classMapType = ClassMapType.getClassMapTypeForClass(className);
        PolicyMapType policyMapType = PolicyMapType.QOS;
        if (classMapType == ClassMapType.QUEUING) {
            policyMapType = PolicyMapType.QUEUING;
        }

        // The policy-map type is derived from the class-map name in the same way
        // removeRandomDetect derives it.
        String shapingCommand = buildRemoveShapingString(policyName, className, shaping, policyMapType);


        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, shapingCommand, policyMapType));
    }

    /**
     * Builds the removal command without sending it. policyName and className appear only in the
     * null checks, so the result depends on shaping and policyType alone.
     */
    public static String buildRemoveShapingString(String policyName, String className,
                                                  Shaping shaping,
                                                  PolicyMapType policyType) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }

        if (policyType == null) {
            throw new IllegalArgumentException("policyType is null");
        }

        // Queuing policies choose their syntax from the shaping type, and the rate unit is read
        // only for AVERAGE. Other policy types choose their syntax from the rate unit, with the
        // shaping type's display name lowercased as the keyword.
        if (policyType == PolicyMapType.QUEUING) {

            String shapeString;
            switch (shaping.getType()) {
                case AVERAGE:
                    shapeString = "no shape average " + shaping.getRate() + " " + shaping.getRateUnit().getDisplayName();
                    break;
                case AVERAGE_PERCENT:
                    shapeString = "no shape average percent " + shaping.getRate();
                    break;
                case PERCENT:
                    shapeString = "no shape percent " + shaping.getRate();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid shaping type: " + shaping.getType());
            }

            return shapeString;
        } else {

            // For example, a type whose display name lowercases to "average" with a BPS rate of
            // 1000000 builds "no shape average 1000000". With a PERCENT unit and rate 50 it builds
            // "no shape average percent 50".
            String shapingCommand = "no shape " + shaping.getType().getDisplayName().toLowerCase() + " ";

            switch (shaping.getRateUnit()) {
                case BPS:
                    shapingCommand += shaping.getRate();
                    break;
                case PERCENT:
                    shapingCommand += "percent " + shaping.getRate();
                    break;
                default:
                    throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
            }

            return shapingCommand;
        }


    }

    public static void removeSnmpV2Host(CliMessenger messenger, CliLogger cliLogger, String ipAddress, String communityString, String port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }
        if (communityString == null) {
            throw new IllegalArgumentException("communityString is null");
        }
        if (port == null) {
            throw new IllegalArgumentException("port is null");
        }

        // The port is passed as a string and inserted into the command unchanged.
        String command = String.format("no snmp-server host %s traps %s udp-port %s", ipAddress, communityString, port);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }


    public static void removeSnmpV3Host(CliMessenger messenger, CliLogger cliLogger, String ipAddress, String securityModel, String username, String port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }
        if (securityModel == null) {
            throw new IllegalArgumentException("securityModel is null");
        }
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (port == null) {
            throw new IllegalArgumentException("port is null");
        }

        // The security model and username are inserted in that order after "version 3".
        String command = String.format("no snmp-server host %s traps version 3 %s %s udp-port %s", ipAddress, securityModel, username, port);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static void removeUserDefinedNbarProtocol(CliMessenger messenger, CliLogger cliLogger, String protocolName, String ipProtocol, NbarProtocolEntry settings) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");

        }
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }

        // Only lowercase "tcp" or "udp" is accepted, because the value is placed into the command
        // verbatim.
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }


        String command = buildRemoveUserDefinedNbarProtocolString(protocolName, ipProtocol, settings);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static String buildRemoveUserDefinedNbarProtocolString(String protocolName, String ipProtocol,
                                                                  NbarProtocolEntry settings) {

        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }

        // These checks repeat the caller's checks so that the builder fails the same way when it
        // is called directly.
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }

        List<Integer> ports = settings.getPorts();
        PortRange portRange = settings.getPortRange();

        // At least one of explicit ports or a port range must be present. Both may be given.
        if (ports.isEmpty() && (portRange == null)) {
            throw new IllegalArgumentException("no ports specified");
        }

        // ports OR range OR both
        String command = "no ip nbar custom " + protocolName;

        // BOTH is the CLI default and adds no direction keyword.
        switch (settings.getDirection()) {
            case SOURCE:
                command += " source";
                break;
            case DEST:
                command += " destination";
                break;
            case BOTH:
                // default
                break;
            default:
                throw new RuntimeException("unhandled match direction: " + settings.getDirection());
        }

        command += " " + ipProtocol;
        // The range is written before the explicit ports. For example, protocol "app1", DEST, udp,
        // range 1000 to 2000 and ports [3000, 3001] give "no ip nbar custom app1 destination udp
        // range 1000 2000 3000 3001".
        if (portRange != null) {
            command += String.format(" range %s %s", portRange.getFrom(), portRange.getTo());
        }
        if (!ports.isEmpty()) {
            command += " " + StringUtils.join(ports, " ");
        }
        return command;
    }


    public static void renameClassMap(CliMessenger messenger, CliLogger cliLogger, String oldName, String newName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {


        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }

        // Renames use a dedicated message type instead of a generic configuration line.
        sendMessage(messenger, cliLogger, new RenameClassMapMessage(oldName, newName));
    }


    public static void renamePolicyMap(CliMessenger messenger, CliLogger cliLogger, String oldName, String newName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {


        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }

        sendMessage(messenger, cliLogger, new RenamePolicyMapMessage(oldName, newName));
    }

    public static void restoreDefaultNbarProtocol(CliMessenger messenger, CliLogger cliLogger,
                                                  PortMapInfo portMapInfo) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (portMapInfo == null) {
            throw new IllegalArgumentException("portMapInfo is null");
        }

        // Only single ports (negative end port) are listed, so port ranges never appear in the
        // command. Each port is followed by a space. When there are no single ports, the command
        // ends after the L4 protocol plus two spaces.
        String portString = "";
        for (com.melritix.lanet.commons.nbar.custom.PortRange portRange : portMapInfo.getPorts()) {
            if (portRange.getEndPort() < 0) { // a negative end port marks a single port rather than a range
                portString += portRange.getStartPort() + " ";
            }
        }

        // The L4 protocol's toString is lowercased for the CLI keyword.
        String command = String.format("default ip nbar port-map %s %s %s",
                portMapInfo.getProtocolName(),
                portMapInfo.getL4protocol().toString().toLowerCase(),
                portString);

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static void restoreMaxReservedBW(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // Removes the interface's max-reserved-bandwidth setting.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no max-reserved-bandwidth"));
    }

    public static void configurationReplacement(CliMessenger messenger, CliLogger cliLogger, String configurationName) throws
            ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }

        if (configurationName == null) {
            throw new IllegalArgumentException("configurationName is null");
        }

        // configurationName is handed unchanged to the replacement message.
        sendMessage(messenger, cliLogger, new ConfigurationReplacementMessage(configurationName));
    }
}
