package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.acl.AclValues;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InsufficientBandwidthException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AbsoluteTimeRangeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless helpers that turn configuration changes into CLI messages and send each one through
 * the given CliMessenger. Each method checks its required arguments first, so a rejected argument
 * means nothing is sent to the device.
 */
public final class CliCommands {

    /**
     * Rule used only by removeAcl to give a standard ACL that holds only remarks something to
     * remove. It sets just the leading flag and a source wildcard. The same instance is reused on
     * every call.
     */
    private static final AclRule DUMMY_STANDARD_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), null, null, null, null,
            null, null, null, null, null, null, null);
    /**
     * Extended counterpart of the standard dummy rule: source and destination wildcards with
     * protocol TCP. The same instance is reused on every call.
     */
    private static final AclRule DUMMY_EXTENDED_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), new Ipv4WildcardAddress(),
            StandardIpProtocol.TCP.getIpProtocol(), null, null, null, null, null, null, null, null, null);

    //Change max reserved bandwidth on interfaceName to percent
    public static void changeMaxReservedBW(CliMessenger messenger, CliLogger cliLogger,
                                           String interfaceName, int percent)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, InsufficientBandwidthException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "max-reserved-bandwidth " + percent));
        }
        catch (CliConfigureException ex) {
            // The check order matters. Device output containing the "being reduced" notice counts
            // as success and is swallowed, even if it also contains the bandwidth error. Only
            // otherwise does the bandwidth error become InsufficientBandwidthException. Any other
            // failure is rethrown unchanged.
            if (ex.getMessage().indexOf("Reservable bandwidth is being reduced.") == -1) {
                if (ex.getMessage().indexOf("Not enough available bandwidth for all classes") != -1) {
                    throw new InsufficientBandwidthException("server reported: " + ex.getMessage());
                }
                else {
                    throw ex;
                }
            }
        }
    }

    //Add or replace a time range definition in the device configuration
    public static void addOrReplaceTimeRangeDef(CliMessenger messenger, CliLogger cliLogger,
                                                TimeRangeDefinition timeRangeDefinition)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        ValidationUtils.checkAllNull(messenger, timeRangeDefinition);
        // remove time range 1st, to make sure we add/update a clean value
        Message removeTimeRangeMessage = MessageFactory.makeGenericConfigurationMessage(
                "no time-range " + timeRangeDefinition.getName());
        // The old definition is removed before any statement is added. If a later send fails, the
        // device is left with only the statements sent so far, or with no time range at all if the
        // first add fails.
        sendMessage(messenger, cliLogger, removeTimeRangeMessage);
        // Periodic statements are sent in list order, and always before the optional absolute
        // statement.
        for (PeriodicTimeStatement periodicTimeStatement : timeRangeDefinition.getPeriodicTimeStatements()) {
            Message addPeriodicMessage = MessageFactory.makeTimeRangeDefinitionModeMessage(timeRangeDefinition.getName(),
                    periodicTimeStatement.getRawStatement());
            sendMessage(messenger, cliLogger, addPeriodicMessage);
        }
        AbsoluteTimeRangeStatement absoluteTimeRangeStatement = timeRangeDefinition.getAbsoluteTimeRangeStatement();
        if (absoluteTimeRangeStatement != null) {
            Message addAbsoluteMessage = MessageFactory.makeTimeRangeDefinitionModeMessage(timeRangeDefinition.getName(),
                    absoluteTimeRangeStatement.getRawStatement());
            sendMessage(messenger, cliLogger, addAbsoluteMessage);
        }
    }

    //Removes the acl
    public static void removeAcl(CliMessenger messenger, CliLogger cliLogger, Acl acl, List<AclCommand> aclCommands)
            throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {

        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(acl);
        ValidationUtils.checkNull(aclCommands);

        String aclCommand;
        boolean onlyRemarks = aclCommands.stream()
                .noneMatch(command -> command instanceof AclRule);

        // An empty command list also counts as remarks-only, since noneMatch is true on an empty
        // stream. Only the dummy rule is sent here, not the remarks. The ACL is created or
        // extended just so the removal below has a rule to act on.
        if (onlyRemarks) {
            List<AclCommand> aclCommandsForOnlyRemarks = new ArrayList<>();
            //acl should contain at least one AclRule, adding dummy to allow removal of acl containing only remarks
            aclCommandsForOnlyRemarks.add(acl.isExtended() ? DUMMY_EXTENDED_ACL_RULE : DUMMY_STANDARD_ACL_RULE);
            // This goes through createAcl, so the dummy is sent in the same mode, numbered or
            // named, that the ACL itself uses.
            createAcl(messenger, cliLogger, acl, aclCommandsForOnlyRemarks);
        }
        // Unnamed ACLs are removed with the global "no access-list <id>" form. Named ones need the
        // type-specific form, so isExtended decides between extended and standard.
        if (!acl.isNamed()) {
            aclCommand = "no access-list " + acl.getId();
        } else if (acl.isExtended()) {
            aclCommand = "no ip access-list extended " + acl.getId();
        } else {
            aclCommand = "no ip access-list standard " + acl.getId();
        }
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(aclCommand));

    }

    //Creates acl and all its rules
    public static void createAcl(CliMessenger messenger, CliLogger cliLogger, Acl acl, List<AclCommand> aclCommands)
            throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(acl);
        ValidationUtils.checkNull(aclCommands);
        // Unnamed ACLs get each command as a global configuration line. Named ACLs get it inside
        // the extended or standard named-ACL mode for the id. Commands go in list order, and a
        // failure stops the loop, leaving earlier lines applied.
        if (!acl.isNamed()) {
            for (AclCommand command : aclCommands) {
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(
                        command.getCliCommandString(acl, true)));
            }
        } else {
            String id = acl.getId();
            if (acl.isExtended()) {
                for (AclCommand command : aclCommands) {
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericExtendedNamedAclModeMessage(id,
                            command.getCliCommandString(acl, true)));
                }
            } else {
                for (AclCommand command : aclCommands) {
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericStandardNamedAclModeMessage(id,
                            command.getCliCommandString(acl, true)));
                }
            }
        }
    }

    //work with ACLs
    public static void addNumberedAclCommand(CliMessenger messenger, CliLogger cliLogger, Acl acl, AclCommand aclCommand)
            throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(acl);
        ValidationUtils.checkNull(aclCommand);
        // Sent as a plain global configuration line, without entering any ACL mode. Use this only
        // for ACLs that are not named.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(
                aclCommand.getCliCommandString(acl, true)));
    }

    public static void addNamedExtendedAclCommand(CliMessenger messenger, CliLogger cliLogger, Acl acl, AclCommand aclCommmand,
                                                  String id) throws ConfigureIOException, CliConfigureException,
            ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(acl);
        ValidationUtils.checkNull(aclCommmand);
        ValidationUtils.checkNull(id);
        // The id selects the named extended ACL mode. The acl is still passed to render the
        // command text.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericExtendedNamedAclModeMessage(id,
                aclCommmand.getCliCommandString(acl, true)));
    }

    @SuppressWarnings("unused")
    private static String getPortSpecWithNames(IpProtocol protocol, AclRule.PortSpec portSpec) {
        StringBuilder portBuf = new StringBuilder(portSpec.getMatchType().getCliCommand()).append(' ');
        boolean isTcp = (protocol.getValue() == StandardIpProtocol.TCP.getValue());
        boolean isUdp = (protocol.getValue() == StandardIpProtocol.UDP.getValue());
        for (Iterator<Integer> iter = portSpec.getPorts().iterator(); iter.hasNext(); ) {
            String portId;
            Integer port = iter.next();
            portId = "" + port;
            if (isTcp) {
                String tcpPort = AclValues.getTcpPortMap().get(port);
                if (tcpPort != null) {
                    portId = tcpPort;
                }
            } else if (isUdp) {
                String udpPort = AclValues.getUdpPortMap().get(port);
                if (udpPort != null) {
                    portId = udpPort;
                }
            }
            portBuf.append(portId);
            if (iter.hasNext()) {
                portBuf.append(' ');
            }
        }
        return portBuf.toString();
    }

    public static void addNamedStandardAclCommand(CliMessenger messenger, CliLogger cliLogger, Acl acl, AclCommand aclCommand,
                                                  String id) throws ConfigureIOException, CliConfigureException,
            ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(acl);
        ValidationUtils.checkNull(aclCommand);
        ValidationUtils.checkNull(id);
        // Same as the extended variant, but the line is sent inside the named standard ACL mode
        // for the id.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericStandardNamedAclModeMessage(id,
                aclCommand.getCliCommandString(acl, true)));
    }

    //change class description
    public static void editClassMapDescription(CliMessenger messenger, String classMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        addClassMapDescription(messenger, classMapName, description);
    }


    //change class-map filter
    public static void editClassMapMatchInfo(CliMessenger messenger, CliLogger cliLogger,
                                             com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
                                             MatchInfo matchInfo)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchInfo == null) {
            throw new IllegalArgumentException("matchInfo is null");
        }
        // Any other MatchInfo value is rejected before anything is sent. The message is sent in
        // class-map mode with no extra argument.
        if (matchInfo != MatchInfo.MATCH_ALL && matchInfo != MatchInfo.MATCH_ANY) {
            throw new IllegalArgumentException("matchInfo must be MATCH_ALL or MATCH_ANY");
        }
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericClassMapModeMessage(clazz, matchInfo.getCommandName(), null));
    }

    //change policy-map description
    public static void editPolicyMapDescription(CliMessenger messenger, String policyMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        addPolicyMapDescription(messenger, policyMapName, description);
    }

    //nest a policy map under a class of another policy map
    public static void nestPolicyMap(CliMessenger messenger,  CliLogger cliLogger, String upperPolicyName, String className,
                                     String nestedPolicyName, PolicyMapType policyType)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (upperPolicyName == null) {
            throw new IllegalArgumentException("upperPolicyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (nestedPolicyName == null) {
            throw new IllegalArgumentException("nestedPolicyName is null");
        }
        String command = "service-policy ";
        // Only QUEUING adds the "type queuing" qualifier. A nested policy "child" gives
        // "service-policy type queuing child". Any other type, including null, gives
        // "service-policy child".
        if (policyType == PolicyMapType.QUEUING) {
            command = command + "type queuing " + nestedPolicyName;
        } else {
            command = command + nestedPolicyName;
        }
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericClassModeMessage(upperPolicyName, className, command, policyType));
    }

    //enable/disable nbar
    public static void enableNbar(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        // Applied inside the interface's configuration mode, so it affects only that interface.
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                        "ip nbar protocol-discovery"));
    }

    public static void disableNbar(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("cli is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                        "no ip nbar protocol-discovery"));
    }

    //enable/disable Cef
    public static void enableCef(CliMessenger messenger, CliLogger cliLogger)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        // Global configuration line, with no interface scope.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip cef"));
    }

    public static void disableCef(CliMessenger messenger, CliLogger cliLogger)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip cef"));
    }

    //keep SNMP interface indexes persistent across reloads
    public static void enableSnmpServerIfIndexPersistence(CliMessenger messenger, CliLogger cliLogger)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        // Global configuration line. It is the only SNMP setting this class sends.
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericConfigurationMessage("snmp-server ifindex persist"));
    }

    //enable/disable netflow on interface
    public static void enableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // A null direction selects both ingress and egress in the overload.
        enableNetflow(messenger, cliLogger, interfaceName, null);
    }

    public static void enableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName,
                                     InterfaceDirection direction)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        // A null direction means both: egress is sent first, then ingress. If the egress send
        // throws, ingress is never sent.
        if (direction == null) {
            // 'both' directions
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "ip flow egress"));
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "ip flow ingress"));
        } else {
            switch (direction) {
                case INPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "ip flow ingress"));
                    break;
                case OUTPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "ip flow egress"));
                    break;
                // Reached only if InterfaceDirection has values other than INPUT and OUTPUT. A
                // null direction never gets here, because it takes the branch above.
                default:
                    throw new RuntimeException("unhandled interface direction: " + direction);
            }
        }
    }

    public static void disableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // A null direction disables both ingress and egress in the overload.
        disableNetflow(messenger, cliLogger, interfaceName, null);
    }

    public static void disableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName,
                                      InterfaceDirection direction)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        // A null direction disables both: egress is removed first, then ingress. A failure on the
        // first send leaves ingress enabled.
        if (direction == null) {
            // 'both' directions
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "no ip flow egress"));
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "no ip flow ingress"));
        } else {
            switch (direction) {
                case INPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "no ip flow ingress"));
                    break;
                case OUTPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "no ip flow egress"));
                    break;
                // Reached only for InterfaceDirection values other than INPUT and OUTPUT. This
                // throws before anything is sent for that value.
                default:
                    throw new RuntimeException("unhandled interface direction: " + direction);
            }
        }
    }

    //add the remap(overriding port map)
    public static void remapNbarProtocol(CliMessenger messenger, CliLogger cliLogger, PortMapInfo portMapInfo)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
        throw new IllegalArgumentException("messenger is null");
    }
        if (portMapInfo == null) {
        throw new IllegalArgumentException("portMapInfo is null");
    }
        String portString = "";
        for (com.melritix.lanet.commons.nbar.custom.PortRange portRange: portMapInfo.getPorts()) {
            // Only entries with a negative end port are written, each as its start port plus a
            // space. Starts 80 and 8080 give "80 8080 ". Entries with a non-negative end port
            // contribute nothing.
            if (portRange.getEndPort() < 0) {
                portString = portString + portRange.getStartPort() + " ";
            }
        }

        // portString keeps its trailing space, and it is empty when no entry qualified. The
        // layer-4 protocol is written as its toString value, lowercased.
        String command = String.format("ip nbar port-map %s %s %s",
                portMapInfo.getProtocolName(),
                portMapInfo.getL4protocol().toString().toLowerCase(),
                portString);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));

    }

    public static void removeClassFromPolicyMap(CliMessenger messenger, CliLogger cliLogger, String policyName,
                                                String className, PolicyMapType type, CiscoOsType osType)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        String command = "no class ";
        // A null osType throws NullPointerException from the switch, as does a null type on the
        // NX_OS path. IOS falls through to the send after the switch. NX_OS sends inside its own
        // cases and returns, so that final send only ever runs for IOS.
        switch (osType) {
            case IOS:
                command = command + className;
                break;

            case NX_OS:
                switch (type) {
                    // On NX_OS the class is qualified by its policy type. A class "c1" under QOS
                    // gives "no class type qos c1".
                    case QOS:
                        command = command + "type qos " + className;
                        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessage(policyName, type, command));
                        return;

                    case QUEUING:
                        command = command + "type queuing " + className;
                        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessage(policyName, type, command));
                        return;
                    default:
                        throw new IllegalArgumentException("Unsupported policy map type: " + type);
                }
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessage(policyName, type, command));
    }

}
