/*
 * Builds Cisco-style CLI configuration text from the project's QoS, ACL, NetFlow, flow monitor,
 * route map, IP SLA and related model objects, and sends it to a device. A typical public method
 * checks its arguments and builds the command text, often through a public build or generate
 * method that returns the string without sending it. It then wraps that text with a MessageFactory
 * method naming the CLI context (global configuration, interface, class map, policy-map class,
 * flow monitor and so on) and passes the message to sendMessage, which turns messenger failures
 * into ConfigureIOException or CliConfigureException. The class keeps no per-call state; besides a
 * logger it holds only two placeholder ACL rules used by removeAcl. Several operations send a
 * fixed sequence of messages, a few accept particular device replies as success, and the flow
 * exporter, record and monitor methods collect CliConfigureExceptions from some commands and throw
 * them together at the end.
 */
package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.acl.AclValues;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.ConfigurationReplacementMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.PoliceMessage;
import com.melritix.lanet.commons.core.cli.managed.RenameClassMapMessage;
import com.melritix.lanet.commons.core.cli.managed.RenamePolicyMapMessage;
import com.melritix.lanet.commons.core.cli.managed.context.FlowExporterMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowMonitorMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowRecordConfigMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMode;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleCliConversionException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InsufficientBandwidthException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AbsoluteTimeRangeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFttClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpMatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainBREntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCBranchEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubClassSequence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubCustomPolicyThresholds;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedOutputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PeriodicTimeStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchUnknown;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetPrecedence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Helpers that send CLI configuration messages to a device and build the command text
 * for class maps, policy maps, match statements and policing.
 */
public final class CliCommands {

    /**
     * Used only by the three unit-conversion helpers further down, which log the calling method,
     * the unit and the description of the value before throwing
     * IncompatibleCliConversionException.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Placeholder rule for a standard ACL: the leading flag is true, a default Ipv4WildcardAddress
     * is the only address and every other argument is null. removeAcl sends it through createAcl
     * when the ACL to delete holds no AclRule, so the ACL has a rule line before the removal
     * command goes out.
     */
    private static final AclRule DUMMY_STANDARD_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), null, null, null, null, null, null, null, null, null, null, null);
    /**
     * Extended counterpart of the placeholder above. It carries a second wildcard address and the
     * TCP protocol number taken from StandardIpProtocol, giving it the extra fields an extended
     * rule line has over a standard one; removeAcl picks it when acl.isExtended() is true.
     */
    private static final AclRule DUMMY_EXTENDED_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), new Ipv4WildcardAddress(), StandardIpProtocol.TCP.getIpProtocol(), null, null, null, null, null, null, null, null, null);

    /**
     * Private and empty, so no instances can be created from outside; callers use the static
     * methods directly.
     */
    private CliCommands() {
    }

    /**
     * Every sending method in this class routes its message through here, so the mapping below
     * decides which exception type a caller sees. Mode and unexpected-response errors keep the
     * device's own message inside a CliConfigureException. Timeouts, lost connections and other IO
     * failures become ConfigureIOException with a fixed message. ConnectionUnavailableException
     * from the messenger is not caught and passes through unchanged.
     */
    public static void sendMessage(CliMessenger messenger, CliLogger cliLogger, Message message) throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {
        try {
            messenger.sendMessage(message, cliLogger);
        } catch (UnexpectedModeException ume) {
            throw new CliConfigureException(ume.getMessage(), ume);
        } catch (InvalidModeException ime) {
            throw new CliConfigureException(ime.getMessage(), ime);
        } catch (UnexpectedResponseException ure) {
            throw new CliConfigureException(ure.getMessage(), ure);
        } catch (IOTimeoutException iote) {
            // IOTimeoutException and NotConnectedException are caught ahead of the general
            // IOException, so each keeps its own fixed wording instead of the generic
            // connection-error text.
            throw new ConfigureIOException("Connection to device timed out", iote);
        } catch (NotConnectedException nce) {
            throw new ConfigureIOException("Connection lost when sending message", nce);
        } catch (IOException ioe) {
            throw new ConfigureIOException("Connection error when sending message", ioe);
        } catch (AuthenticationException ae) {
            // An authentication failure is reported as a CliConfigureException with a fixed
            // message. This method never throws the ConfigureAuthenticationException that many
            // callers declare.
            throw new CliConfigureException("Unable to authenticate with device.", ae);
        } catch (IncompatibleCliException ce) {
            throw new CliConfigureException("Incompatible device response.", ce);
        }
    }

    public static void addClassMapDescription(CliMessenger messenger, String classMapName, String description) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (classMapName == null) {
            throw new IllegalArgumentException("classMapName is null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description is null");
        }
    }

    /**
     * No command text is passed (the third argument is null), so the message carries only the
     * policy name, class name and policy type. cliLogger is not checked and is handed on as given.
     */
    public static void addClassToPolicyMap(CliMessenger messenger, CliLogger cliLogger, Policy policy, String className) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
                policy.getName(),
                className,
                null,
                policy.getType()));
    }

    public static void addFrameRelayMapClassServicePolicy(CliMessenger messenger, CliLogger cliLogger, String mapClassName, InterfaceDirection direction, String policyName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (mapClassName == null) {
            throw new IllegalArgumentException("mapClassName is null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        // The direction's display name is lower-cased. For an output direction and policy P1 the
        // map-class command is "service-policy output P1", assuming the display name reads Output.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericMapClassMessage(mapClassName, "service-policy " + direction.getDisplayName().toLowerCase() + " " + policyName));
    }

    public static void addNewClassMapV2(CliMessenger messenger, CliLogger cliLogger, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(newClass);
        // A null operator is allowed and means the class map is entered without a match-all or
        // match-any keyword.
        MatchInfo matchOperator = newClass.getMatchOperator();
        // Only match-all or match-any operators are accepted
        if (matchOperator != null) {
            switch (matchOperator) {
            case MATCH_ALL:
            case MATCH_ANY: {
                break;
            }
            default:
                throw new IllegalArgumentException("Match operator must be match-all or match-any.");
            }
        }
        // With MATCH_ANY the operation is that operator's command name; with null the factory
        // receives null and adds no operator.
        String operation = matchOperator == null ? null : matchOperator.getCommandName();
        ClassMapType type = newClass.getType();
        // The class type goes with the name so the factory can build the class-map header for that
        // type; the trailing null means no command is sent inside the class map.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassMapModeMessageV2(newClass.getName(), operation, type, null));
    }

    public static void addNewClassMap(CliMessenger messenger, CliLogger cliLogger, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (newClass == null) {
            throw new IllegalArgumentException("newClass is null");
        }
        // Same outcome as addNewClassMapV2; this version reports null arguments with explicit
        // messages and checks the operator with an if-chain instead of a switch.
        MatchInfo operator = newClass.getMatchOperator();
        if (operator != null
                && operator != MatchInfo.MATCH_ALL
                && operator != MatchInfo.MATCH_ANY) {
            throw new IllegalArgumentException("match operator must be null, MATCH_ALL, or MATCH_ANY");
        }
        String operation = operator == null ? null : operator.getCommandName();
        // Sends exactly the message addNewClassMapV2 sends for the same class, so the two can be
        // used interchangeably.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassMapModeMessageV2(newClass.getName(), operation, newClass.getType(), null));
    }

    public static void addNewMatchStatement(CliMessenger messenger, CliLogger cliLogger, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, MatchStatement matchStatement) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        // The text comes from the shared builder, so adding a new match type there is enough for
        // this method to support it.
        String addMatchCommand = buildAddNewMatchStatementString(matchStatement);
        // The null second argument is the slot where editClassMapMatchInfo passes the match
        // operator. Here it stays null, so only the match line is added to the class map.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassMapModeMessage(clazz, null, addMatchCommand));
    }

    /**
     * Builds the text in three steps. The prefix "match " gains "not " for negated statements and
     * "ip " for IPv4-only IP statements. A type-specific tail follows, and any type without a case
     * throws RuntimeException. A negated DSCP statement therefore gives "match not dscp " followed
     * by the statement's DSCP value text.
     */
    public static String buildAddNewMatchStatementString(MatchStatement matchStatement) {
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        String addMatchCommand = "match ";
        // isMatch() false marks a negated statement; the "not " keyword must come before any "ip "
        // qualifier, so this check runs first.
        if (!matchStatement.isMatch()) {
            addMatchCommand += "not ";
        }
        // Only IpMatchStatement instances that report IPv4-only get the "ip " word; other
        // statement types get no address-family word.
        if (matchStatement instanceof IpMatchStatement
                && ((IpMatchStatement) matchStatement).isIpv4Only()) {
            addMatchCommand += "ip ";
        }
        switch (matchStatement.getType()) {
        case UNKNOWN: {
            // UNKNOWN replaces the whole prefix built above, so any "not " or "ip " is discarded
            // and the stored raw text is sent as is.
            addMatchCommand = ((UnknownMatch) matchStatement).getUnknownMatchString();
            break;
        }
        case IP_PRECEDENCE: {
            addMatchCommand += "precedence ";
            IpPrecedenceMatch ipPrecMatch = (IpPrecedenceMatch) matchStatement;
            List<IpPrecedence> precedences = ipPrecMatch.getIpPrecedenceValues();
            ListType listType = ipPrecMatch.getListType();
            // Each value is followed by the list type's delimiter. With values 3 and 5 and a space
            // delimiter the loop gives "match precedence 3 5 ".
            for (IpPrecedence precedence : precedences) {
                addMatchCommand += precedence.getValue() + listType.getDelimiter();
            }
            // lastIndexOf finds the delimiter appended by the last loop pass and substring cuts it
            // off. "match precedence 3 5 " becomes "match precedence 3 5"; with one value 3 and a
            // comma delimiter, "match precedence 3," becomes "match precedence 3".
            addMatchCommand = addMatchCommand.substring(0, addMatchCommand.lastIndexOf(listType.getDelimiter()));
            break;
        }
        case DSCP: {
            // The DSCP values arrive already formatted by DscpMatch, so no joining happens here.
            addMatchCommand += "dscp " + ((DscpMatch) matchStatement).getDscpValuesAsString();
            break;
        }
        case ACL_NAME: {
            addMatchCommand += "access-group name " + ((AccessGroupNameMatch) matchStatement).getAclName();
            break;
        }
        case ACL_NUMBER: {
            addMatchCommand += "access-group " + ((AccessGroupNumberMatch) matchStatement).getAclNumber();
            break;
        }
        case PROTOCOL: {
            addMatchCommand += "protocol " + ((ProtocolMatch) matchStatement).getProtocolName();
            break;
        }
        case NBAR2_PROTOCOL: {
            Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) matchStatement;
            // NBAR2 attribute matches take three words after "protocol attribute": attribute name,
            // group name and protocol name. Attribute A, group G and protocol P give "match
            // protocol attribute A G P".
            addMatchCommand += "protocol attribute " + npm.getAttributeName() + " ";
            addMatchCommand += npm.getGroupName() + " " + npm.getProtocolName();
            break;
        }
        case HTTP_PROTOCOL: {
            HttpProtocolMatch.HttpTrafficType trafficType = ((HttpProtocolMatch) matchStatement).getHttpTrafficType();
            // The traffic type chooses url, host or mime; any other value throws RuntimeException
            // rather than producing an incomplete command.
            switch (trafficType) {
            case URL: {
                // replaceAll with the regular expression \" removes every double quote from the
                // test string, because the value is then wrapped in quotes. A test string a"b
                // gives: match protocol http url "ab".
                addMatchCommand += String.format("protocol http url \"%s\"", ((HttpProtocolMatch) matchStatement).getTestString().replaceAll("\\\"", ""));
                break;
            }
            case HOST: {
                addMatchCommand += String.format("protocol http host \"%s\"", ((HttpProtocolMatch) matchStatement).getTestString().replaceAll("\\\"", ""));
                break;
            }
            case MIME: {
                addMatchCommand += String.format("protocol http mime \"%s\"", ((HttpProtocolMatch) matchStatement).getTestString().replaceAll("\\\"", ""));
                break;
            }
            default:
                throw new RuntimeException("unhandled traffic type: " + trafficType);
            }
            break;
        }
        case RTP_PROTOCOL: {
            RtpProtocolMatch.RtpPayloadType payloadType = ((RtpProtocolMatch) matchStatement).getPayloadType();
            // ALL writes the bare "protocol rtp"; AUDIO and VIDEO add one keyword; PAYLOAD adds
            // the payload string quoted, after the same quote removal as the HTTP cases.
            switch (payloadType) {
            case ALL: {
                addMatchCommand += "protocol rtp";
                break;
            }
            case AUDIO: {
                addMatchCommand += "protocol rtp audio";
                break;
            }
            case PAYLOAD: {
                addMatchCommand += String.format("protocol rtp payload \"%s\"", ((RtpProtocolMatch) matchStatement).getPayloadString().replaceAll("\\\"", ""));
                break;
            }
            case VIDEO: {
                addMatchCommand += "protocol rtp video";
                break;
            }
            default:
                throw new RuntimeException("unhandled payload type: " + payloadType);
            }
            break;
        }
        case COS: {
            // COS values come preformatted from CosMatch, like the DSCP and QoS-group cases.
            addMatchCommand += "cos " + ((CosMatch) matchStatement).getCosValuesAsString();
            break;
        }
        case MPLS: {
            // MPLS experimental values are joined with a single space, whereas the IP RTP,
            // discard-class and default packet-length lists further down are joined with commas.
            addMatchCommand += "mpls experimental " + StringUtils.join(((MplsExpMatch) matchStatement).getMplsValues(), " ");
            break;
        }
        case MPLS_TOPMOST: {
            addMatchCommand += "mpls experimental topmost " + StringUtils.join(((MplsExpTopmostMatch) matchStatement).getMplsValues(), " ");
            break;
        }
        case MAC_SOURCE_ADDRESS: {
            // The MAC address is written in the DOT format of MacAddress; source and destination
            // MAC matches differ only in the leading keyword.
            addMatchCommand += "source-address mac " + ((MacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DOT);
            break;
        }
        case MAC_DESTINATION_ADDRESS: {
            addMatchCommand += "destination-address mac " + ((MacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DOT);
            break;
        }
        case INPUT_INTERFACE: {
            // The interface name is copied as given, with no check that it exists on the device.
            addMatchCommand += "input-interface " + ((InputInterfaceMatch) matchStatement).getInterfaceName();
            break;
        }
        case FRAME_RELAY_DLCI: {
            // Frame Relay DLCI matches carry a number; FRAME_RELAY_DE below takes no value at all.
            addMatchCommand += "fr-dlci " + ((FrameRelayDlciMatch) matchStatement).getDlciNumber();
            break;
        }
        case FRAME_RELAY_DE: {
            addMatchCommand += "fr-de";
            break;
        }
        case QOS_GROUP: {
            // QoS-group values are preformatted by QosGroupMatchV2.
            addMatchCommand += "qos-group " + ((QosGroupMatchV2) matchStatement).getQosGroupValuesAsString();
            break;
        }
        case CLASS: {
            // A nested class match names another class map, giving "match class-map NAME".
            addMatchCommand += "class-map " + ((ClassMatch) matchStatement).getClassName();
            break;
        }
        case ANY: {
            addMatchCommand += "any";
            break;
        }
        case PACKET_LENGTH: {
            PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
            addMatchCommand += "packet length ";
            // DEFAULT joins all lengths with commas. The other types read list positions directly:
            // MIN and MAX use entry 0, and MIN_AND_MAX uses entries 0 and 1, so it needs at least
            // two entries or get(1) throws IndexOutOfBoundsException. Min 64 and max 1500 give
            // "match packet length min 64 max 1500".
            if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
                String packetLengths = StringUtils.join(plm.getPacketLengths(), ",");
                addMatchCommand += packetLengths;
            } else {
                switch (plm.getPacketLengthType()) {
                case MIN: {
                    addMatchCommand += "min " + plm.getPacketLengths().get(0);
                    break;
                }
                case MAX: {
                    addMatchCommand += "max " + plm.getPacketLengths().get(0);
                    break;
                }
                case MIN_AND_MAX: {
                    addMatchCommand += "min " + plm.getPacketLengths().get(0) + " ";
                    addMatchCommand += "max " + plm.getPacketLengths().get(1);
                    break;
                }
                default:
                    String error = "Unsupported packet length type: " + plm.getPacketLengthType();
                    throw new IllegalArgumentException(error);
                }
            }
            break;
        }
        case IP_RTP: {
            // Values 100 and 200 give "match ip rtp 100,200", joined with commas.
            String ipRtpValues = StringUtils.join(((IpRtpMatch) matchStatement).getIpRtpValues(), ",");
            addMatchCommand += "ip rtp " + ipRtpValues;
            break;
        }
        case DISCARD_CLASS: {
            // Discard-class values are joined with commas, like the IP RTP values above.
            String discardClassValues = StringUtils.join(((DiscardClassMatch) matchStatement).getDisardClassValues(), ",");
            addMatchCommand += "discard-class " + discardClassValues;
            break;
        }
        default:
            // An unhandled type fails loudly instead of returning partial text.
            // buildRemoveMatchStatementString repeats this same list of cases, so a new type has
            // to be added to both builders.
            throw new RuntimeException("unhandled match statement type: " + matchStatement.getType());
        }
        return addMatchCommand;
    }

    public static void addNewPolicyMapV2(CliMessenger messenger, CliLogger cliLogger, Policy policy) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(policy);
        // The Policy object itself goes to the factory along with a null command, so only the
        // policy-map header is sent.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessageV2(policy, null));
    }

    public static void addNewPolicyMap(CliMessenger messenger, CliLogger cliLogger, Policy policy) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        // Sends the same message as addNewPolicyMapV2; only the way null arguments are reported
        // differs.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessageV2(policy, null));
    }

    public static void addPolicing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, Policing policing, CiscoOsType osType) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }
        if (osType == null) {
            throw new IllegalArgumentException("osType is null");
        }

        // The OS type picks the text format. IOS uses buildAddPolicingString, which converts
        // absolute values into bps and bytes. NX_OS uses buildAddPolicingStringV2, which keeps
        // each value with its unit word. Any other OS type throws. The null check above comes
        // first because a switch on a null enum throws NullPointerException.
        String policingCommand;
        switch (osType) {
        case IOS: {
            policingCommand = buildAddPolicingString(policyName, className, policing);
            break;
        }
        case NX_OS: {
            policingCommand = buildAddPolicingStringV2(policyName, className, policing);
            break;
        }
        default:
            throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
        // Policing goes out as a PoliceMessage that also carries the policy, class and OS type,
        // not as the generic class-mode message that removePolicing uses.
        PoliceMessage pm = new PoliceMessage(policyName, className, policingCommand, osType);
        sendMessage(messenger, cliLogger, pm);
    }

    /**
     * Generate the part of a QoS policy map class command specific to the addition of policing.
     *
     * @param policyName the name of the policy to which the class belongs
     * @param className  the name of the class to which the policing will be added
     * @param policing   the policing specifications
     * @return the CLI command
     */
    public static String buildAddPolicingStringV2(String policyName, String className, Policing policing) {

        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(policing);

        // Base string
        String command = "police ";

        // Only the CIR unit decides the layout of the rate part; the PIR unit is handled
        // separately further down.
        Policing.RateUnit rateUnit = policing.getCirRateUnit();

        // Absolute units keep the number and the unit's command word: a CIR of 100 in MBPS gives
        // "cir 100 " followed by the MBPS command string. PERCENT writes "percent 25 " with no
        // "cir" keyword. Any other unit throws IllegalArgumentException.
        switch (rateUnit) {

            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:

                command += "cir " + policing.getCirRate() + " " + policing.getCirRateUnit().getCommandString() + " ";
                break;

            case PERCENT:

                command += "percent " + policing.getCirRate() + " ";
                break;

            default:
                throw new IllegalArgumentException("Unsupported rate unit: " + rateUnit);
        }

        // Burst
        if (policing.getBurstSize() != null) {

            // Burst size takes precedence over burst time; both are written after "bc", and both
            // use the burst size unit. A size of 200 with unit KB gives "bc 200 " followed by the
            // KB command string; the unit is skipped when null.
            command += "bc " + policing.getBurstSize() + " ";

            if (policing.getBurstSizeUnit() != null) {

                command += policing.getBurstSizeUnit().getCommandString() + " ";
            }

        } else if (policing.getBurstTime() != null) {

            // Burst time is used only when no burst size is set, and reuses getBurstSizeUnit for
            // its unit word.
            command += "bc " + policing.getBurstTime() + " ";

            if (policing.getBurstSizeUnit() != null) {

                command += policing.getBurstSizeUnit().getCommandString() + " ";
            }
        }

        // PIR
        if (policing.getPirRate() != null) {

            Policing.RateUnit pirRateUnit = policing.getPirRateUnit();

            // Special case to accommodate CLI syntax
            if (pirRateUnit == Policing.RateUnit.PERCENT) {

                // For a percent PIR the unit word goes before the number: "pir ", then the PERCENT
                // command string, then the rate. Absolute PIR units put the rate first and the
                // unit after it.
                command += "pir " + policing.getPirRateUnit().getCommandString() + " " + policing.getPirRate() + " ";

            } else {

                // A PIR without a unit is written as a bare number.
                command += "pir " + policing.getPirRate() + " ";
                if (pirRateUnit != null) {

                    command += policing.getPirRateUnit().getCommandString() + " ";
                }
            }
        }

        // Excess burst
        if (policing.getExcessBurstSize() != null) {

            // Excess burst follows the same pattern as the committed burst, with size preferred
            // over time, the keyword "be" and the excess burst size unit for both.
            command += "be " + policing.getExcessBurstSize() + " ";

            if (policing.getExcessBurstSizeUnit() != null) {

                command += policing.getExcessBurstSizeUnit().getCommandString() + " ";
            }

        } else if (policing.getExcessBurstTime() != null) {

            command += "be " + policing.getExcessBurstTime() + " ";

            if (policing.getExcessBurstSizeUnit() != null) {

                command += policing.getExcessBurstSizeUnit().getCommandString() + " ";
            }
        }

        // Actions

        if (policing.getConformAction() != null) {

            // Actions are appended in the order conform, exceed, violate, each followed by a
            // space. Unlike the IOS builder, each one is added independently of the others. A CIR
            // of 25 PERCENT with conform TRANSMIT and exceed DROP gives "police percent 25 conform
            // transmit exceed drop".
            command += getConformActionString(policing.getConformAction()) + " ";
        }
        if (policing.getExceedAction() != null) {

            // Only DROP is accepted by getExceedActionString; any other exceed action type throws
            // IllegalArgumentException from there.
            command += getExceedActionString(policing.getExceedAction()) + " ";
        }
        if (policing.getViolateAction() != null) {

            command += getViolateActionString(policing.getViolateAction()) + " ";
        }

        // trim removes the trailing space left by the last piece, so "police percent 25 " becomes
        // "police percent 25".
        return command.trim();
    }

    /**
     * Get the command string for the conform action of a policy map; e.g. "conform set-cos-transmit 7".
     *
     * @param action the conform {@link PolicingAction}
     * @return the string representing the conform action; never null
     */


    private static String getConformActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        // DROP has no case here, so a conform DROP throws IllegalArgumentException in this
        // builder, while the IOS builder accepts it.
        switch (action.getType()) {

            case SET_COS_TRANSMIT:

                return "conform set-cos-transmit " + action.getCos().getValue();

            case SET_DISCARD_CLASS_TRANSMIT:

                return "conform set-discard-class-transmit " + action.getDiscardClass().getValue();

            case SET_DSCP:

                // A DSCP that maps to a standard DSCP is written by its lower-cased display name;
                // for example a standard DSCP displayed as EF gives "conform set-dscp-transmit
                // ef". Any other DSCP falls back to its numeric value.
                if (action.getDscp().getStandardDscp() != null) {

                    return "conform set-dscp-transmit " + action.getDscp().getStandardDscp().getDisplayName().toLowerCase();

                } else {

                    return "conform set-dscp-transmit " + action.getDscp().getValue();
                }

            case SET_IP_PRECEDENCE:

                // The NX-OS keyword for precedence is set-prec-transmit followed by the numeric
                // precedence value.
                return "conform set-prec-transmit " + action.getIpPrecedence().getValue();

            case SET_QOS_TRANSMIT:

                return "conform set-qos-transmit " + action.getQos().getValue();

            case TRANSMIT:

                // TRANSMIT needs no value, so the action is just the two words.
                return "conform transmit";

            default:
                throw new IllegalArgumentException("Unsupported conform action: " + action.getType());
        }
    }

    /**
     * Get the command string for the exceed action of a policy map; e.g. "exceed drop".
     *
     * @param action the exceed {@link PolicingAction}
     * @return the string representing the exceed action; never null
     */


    private static String getExceedActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        // DROP is the only exceed action this builder supports; any other type throws
        // IllegalArgumentException.
        if (action.getType() == PolicingAction.Type.DROP) {

            return "exceed drop";

        } else {

            throw new IllegalArgumentException("Unsupported exceed action: " + action.getType());
        }
    }

    /**
     * Get the command string for the violate action of a policy map; e.g. "violate drop".
     *
     * @param action the violate {@link PolicingAction}
     * @return the string representing the violate action; never null
     */


    private static String getViolateActionString(PolicingAction action) {

        ValidationUtils.checkNull(action);

        // Like the exceed helper, only DROP is accepted for the violate action.
        if (action.getType() == PolicingAction.Type.DROP) {

            return "violate drop";

        } else {

            throw new IllegalArgumentException("Unsupported violate action: " + action.getType());
        }
    }

    /**
     * Generate the part of a QoS policy map class command specific to the addition of policing.
     *
     * @param policyName the name of the policy to which the class belongs
     * @param className  the name of the class to which the policing will be added
     * @param policing   the policing specifications
     * @return the CLI command
     */
    public static String buildAddPolicingString(String policyName, String className, Policing policing) {

        if (policyName == null) {

            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {

            throw new IllegalArgumentException("className is null");
        }
        if (policing == null) {

            throw new IllegalArgumentException("policing is null");
        }

        // For IOS the result has the shape: police, CIR, optional bc and be, optional pir with its
        // own be, then nested conform, exceed and violate actions. Every piece after "police "
        // starts with a space, so no trim is needed at the end.
        String command = "police ";

        // A switch on the CIR unit picks between absolute values converted to bps and bytes, and
        // percent values with bursts in milliseconds.
        switch (policing.getCirRateUnit()) {

            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:

                // CIR absolute
                // Convert the rate to bps
                int cirConversionFactor = getRateUnitToBpsConversionFactor(policing.getCirRateUnit(), "the policing CIR rate");
                // The CIR is multiplied into bps: 512 with KBPS gives 512 × 1000 = 512000, so the
                // text so far is "police 512000".
                command += policing.getCirRate() * cirConversionFactor;

                // Burst size or time
                if (policing.getBurstSize() != null) {

                    // Convert the burst size to bytes
                    int burstConversionFactor = getUnitToBytesConversionFactor(policing.getBurstSizeUnit(), "the committed burst size");
                    // Burst size is converted to bytes with decimal factors: 8 with unit KB gives
                    // 8 × 1000 = 8000, appended as " 8000". getUnitToBytesConversionFactor rejects
                    // a null unit through checkNull.
                    command += " " + policing.getBurstSize() * burstConversionFactor;

                } else if (policing.getBurstTime() != null) {

                    // Convert the burst time to bytes
                    int burstConversionFactor = getUnitToBytesConversionFactor(policing.getBurstSizeUnit(), "the committed burst time");
                    // Burst time is converted with the same byte factor and its integer part is
                    // used, so 8.0 with unit KB also gives " 8000".
                    command += " " + policing.getBurstTime().intValue() * burstConversionFactor;
                }

                // Excess burst size or time, only when no PIR is given
                if (policing.getPirRate() == null) {

                    // When a PIR is present this block is skipped and the excess burst is written
                    // later after "be", so it never appears twice in the command.
                    if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        // Without a PIR the excess burst is the third positional value: for 512
                        // KBPS, 8 KB burst and 16 KB excess the text is "police 512000 8000
                        // 16000".
                        command += " " + policing.getExcessBurstSize() * excessBurstConversionFactor;

                    } else if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        command += " " + policing.getExcessBurstTime().intValue() * excessBurstConversionFactor;
                    }
                }

                // Ends the absolute branch; the PIR and action blocks below are shared with the
                // percent branch.
                break;

            case PERCENT:

                // CIR percentage

                // (CIR percent % ) [(BC in ms)] [(BE in ms)] [pir] pir percent % [be]

                command += "cir percent " + policing.getCirRate();

                // Burst size or time
                if (policing.getBurstTime() != null) {

                    // In the percent branch burst time takes precedence over burst size, the
                    // reverse of the absolute branch. A burst time of 250 with a null unit uses
                    // factor 1 and gives " 250 ms", so the text becomes "police cir percent 20 250
                    // ms"; the same time in US gives 250000 × 0.001 = 250.
                    double burstTimeConversionFactor = getUnitToMsConversionFactor(policing.getBurstSizeUnit(), "the committed burst time");
                    // Math.round turns the millisecond value into a whole number: 1500
                    // microseconds is 1.5 ms, which rounds to 2.
                    command += " " + Math.round(policing.getBurstTime().intValue() * burstTimeConversionFactor) + " ms";

                } else if (policing.getBurstSize() != null) {

                    // Burst size is also converted through the millisecond factor. A byte unit
                    // such as KB is not US, MS or null, so it throws
                    // IncompatibleCliConversionException.
                    double burstConversionFactor = getUnitToMsConversionFactor(policing.getBurstSizeUnit(), "the committed burst size");
                    command += " " + Math.round(policing.getBurstSize().longValue() * burstConversionFactor) + " ms";
                }

                // Excess burst size or time, only when no PIR is given
                if (policing.getPirRate() == null) {

                    // Excess burst time is preferred over excess size, mirroring the committed
                    // burst above, and it is written only when no PIR follows.
                    if (policing.getExcessBurstTime() != null) {

                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        command += " " + Math.round(policing.getExcessBurstTime().intValue() * excessBurstTimeConversionFactor) + " ms";

                    } else if (policing.getExcessBurstSize() != null) {

                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        command += " " + Math.round(policing.getExcessBurstSize().longValue() * excessBurstTimeConversionFactor) + " ms";
                    }
                }

                break;

            default:

                throw new RuntimeException("unhandled rate unit: " + policing.getCirRateUnit());
        }

        // Add the PIR rate, if present
        if (policing.getPirRate() != null) {

            // The leading space keeps the separation from the CIR part, giving for example "police
            // 512000 8000 pir ".
            command += " pir ";

            switch (policing.getPirRateUnit()) {

                case BPS:
                case KBPS:
                case MBPS:
                case GBPS:

                    // Convert the unit to bps
                    int pirConversionFactor = getRateUnitToBpsConversionFactor(policing.getPirRateUnit(), "the policing PIR rate");
                    // An absolute PIR is converted to bps like the CIR: 1 with MBPS gives 1 ×
                    // 1000000, so " pir 1000000".
                    command += policing.getPirRate() * pirConversionFactor;

                    // Add the excess burst size or time, if present
                    if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        // With a PIR, the excess burst moves here behind "be": 16 KB gives " be
                        // 16000". Size takes precedence over time in this branch.
                        command += " be " + Math.round(policing.getExcessBurstSize().longValue() * excessBurstConversionFactor);

                    } else if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to bytes
                        int excessBurstConversionFactor = getUnitToBytesConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        // Excess burst time is converted to bytes with the byte factor, like the
                        // committed burst time.
                        command += " be " + Math.round(policing.getExcessBurstTime().intValue() * excessBurstConversionFactor);
                    }

                    break;

                case PERCENT:

                    // NOTE: do not add "%" here
                    command += "percent " + policing.getPirRate();

                    // Add the excess burst size or time, if present
                    if (policing.getExcessBurstTime() != null) {

                        // Convert the excess burst time to ms
                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst time");
                        // A percent PIR takes its excess burst in milliseconds with time
                        // preferred: 500 with a null unit gives " be 500 ms".
                        command += " be " + Math.round(policing.getExcessBurstTime().intValue() * excessBurstTimeConversionFactor) + " ms";

                    } else if (policing.getExcessBurstSize() != null) {

                        // Convert the excess burst size to ms
                        double excessBurstTimeConversionFactor = getUnitToMsConversionFactor(policing.getExcessBurstSizeUnit(), "the policing excess burst size");
                        // Excess burst size under a percent PIR goes through the millisecond
                        // factor, so only US, MS or null units are accepted here.
                        command += " be " + Math.round(policing.getExcessBurstSize().longValue() * excessBurstTimeConversionFactor) + " ms";
                    }

                    break;

                default:

                    // Reached only for a PIR unit outside the cases above; the message names the
                    // CIR unit, not the PIR unit.
                    throw new RuntimeException("unhandled rate unit: " + policing.getCirRateUnit());
            }
        }

        // Add the conform action, if present
        PolicingAction conformAction = policing.getConformAction();
        if (conformAction != null) {

            // The actions nest: the exceed action is examined only when a conform action exists,
            // and the violate action only when an exceed action exists. A missing conform action
            // therefore suppresses the other two. For example: "police 512000 8000 conform-action
            // transmit exceed-action drop".
            command += " conform-action";

            // IOS accepts SET_DSCP, SET_IP_PRECEDENCE, TRANSMIT and DROP for each action; other
            // types throw RuntimeException.
            switch (conformAction.getType()) {

                case SET_DSCP:

                    // IOS always writes the numeric DSCP value here, whereas the NX-OS helper
                    // prefers a standard DSCP name.
                    command += " set-dscp-transmit " + conformAction.getDscp().getValue();
                    break;

                case SET_IP_PRECEDENCE:

                    command += " set-prec-transmit " + conformAction.getIpPrecedence().getValue();
                    break;

                case TRANSMIT:

                    command += " transmit";
                    break;

                case DROP:

                    command += " drop";
                    break;

                default:
                    throw new RuntimeException("unhandled policing action type: " + conformAction.getType());
            }

            // Add the exceed action, if present
            PolicingAction exceedAction = policing.getExceedAction();
            // Reached only after a conform action was written; a null exceed action ends the
            // action list here.
            if (exceedAction != null) {

                command += " exceed-action";

                switch (exceedAction.getType()) {

                    case SET_DSCP:

                        command += " set-dscp-transmit " + exceedAction.getDscp().getValue();
                        break;

                    case SET_IP_PRECEDENCE:

                        command += " set-prec-transmit " + exceedAction.getIpPrecedence().getValue();
                        break;

                    case TRANSMIT:

                        command += " transmit";
                        break;

                    case DROP:

                        command += " drop";
                        break;

                    default:
                        throw new RuntimeException("unhandled policing action type: " + exceedAction.getType());

                }

                // Add the violate action, if present
                PolicingAction violateAction = policing.getViolateAction();
                // The violate action is reached only when both a conform and an exceed action are
                // present.
                if (violateAction != null) {

                    command += " violate-action";

                    switch (violateAction.getType()) {

                        case SET_DSCP:

                            command += " set-dscp-transmit " + violateAction.getDscp().getValue();
                            break;

                        case SET_IP_PRECEDENCE:

                            command += " set-prec-transmit " + violateAction.getIpPrecedence().getValue();
                            break;

                        case TRANSMIT:

                            command += " transmit";
                            break;

                        case DROP:

                            command += " drop";
                            break;

                        default:
                            throw new RuntimeException("unhandled policing action type: " + violateAction.getType());

                    }
                }
            }
        }

        // Returned without trimming; since every appended piece starts with a space, no trailing
        // space is left.
        return command;
    }

    /**
     * Get the value with which to multiply a given rate unit to convert it to bps (bits per second).
     *
     * @param rateUnit        the rate unit
     * @param rateDescription the description of the rate
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static int getRateUnitToBpsConversionFactor(Policing.RateUnit rateUnit, String rateDescription) {

        // A null unit is rejected by ValidationUtils.checkNull before the switch.
        ValidationUtils.checkNull(rateUnit);

        // The factors are decimal powers of 1000: 1 for BPS, 1000 for KBPS, 1000000 for MBPS and
        // 1000000000 for GBPS, all within int range. PERCENT and other units fall to the default
        // branch.
        switch (rateUnit) {

            case BPS:

                return 1;

            case KBPS:

                return (int) Math.pow(1000, 1);

            case MBPS:

                return (int) Math.pow(1000, 2);

            case GBPS:

                // Math.pow returns a double, and the cast gives exactly 1000000000 for the GBPS
                // factor.
                return (int) Math.pow(1000, 3);

            default: {
                // In the stack trace, element 0 is the getStackTrace call, element 1 this helper
                // and element 2 its caller, so the log names the builder that asked for the
                // conversion. A shorter trace logs a fixed placeholder instead.
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to bps for {}.", classMethodName, rateUnit, rateDescription);
                // The exception text uses the unit's display name, while the log line above uses
                // the enum value itself.
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to bps for %s.", rateUnit.getDisplayName(), rateDescription));
            }
        }
    }

    /**
     * Get the value with which to multiply a given unit to convert it to bytes.
     *
     * @param unit            the unit
     * @param sizeDescription the description of the size
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static int getUnitToBytesConversionFactor(Policing.Unit unit, String sizeDescription) {

        // Byte factors are decimal (KB is 1000, not 1024). A null unit is rejected here, unlike
        // the millisecond helper, which treats null as milliseconds.
        ValidationUtils.checkNull(unit);

        switch (unit) {

            case BYTES:

                return 1;

            case KB:

                // Math.pow(1000, 1) is 1000, the factor for KB.
                return (int) Math.pow(1000, 1);

            case MB:

                return (int) Math.pow(1000, 2);

            case GB:

                return (int) Math.pow(1000, 3);

            default:

                // Time units such as US and MS, and any other non-byte unit, end here with a
                // logged warning and IncompatibleCliConversionException.
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to bytes for {}.", classMethodName, unit, sizeDescription);
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to bytes for %s.", unit.getDisplayName(), sizeDescription));
        }
    }

    /**
     * Get the value with which to multiply a given unit to convert it to milliseconds.
     *
     * @param unit            the unit
     * @param sizeDescription the description of the size
     * @return the conversion factor
     * @throws IncompatibleCliConversionException if the conversion fails
     */

    private static double getUnitToMsConversionFactor(Policing.Unit unit, String sizeDescription) {
        // null => ms
        if (unit == null) {

            return 1;
        }

        // US converts by 0.001, so 250000 microseconds becomes 250 ms; MS converts by 1. Byte
        // units and any other unit throw IncompatibleCliConversionException.
        switch (unit) {

            case US:

                return 1e-3;

            case MS:

                return 1;

            default:

                // The same caller lookup as in the other two helpers names the builder that asked
                // for the conversion.
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String classMethodName = (stackTraceElements.length > 2) ? stackTraceElements[2].toString()
                                                                        : "[unknown method call]";
                LOGGER.warn("{} Cannot convert {} to ms for {}.", classMethodName, unit, sizeDescription);
                throw new IncompatibleCliConversionException(String.format("Cannot convert %s to ms for %s.", unit.getDisplayName(), sizeDescription));
        }
    }

    /**
     * Checks the arguments for adding a description to an existing policy map; no command is sent.
     *
     * @param messenger     the messenger; cannot be null
     * @param policyMapName the existing policy map name; cannot be null
     * @param description   the description to add; cannot be null
     * @throws ConfigureIOException             if there is an IO related problem
     * @throws CliConfigureException            if a CLI related problem is encountered (e.g. CLI command rejected)
     * @throws ConfigureAuthenticationException if authentication fails on the device
     */
    public static void addPolicyMapDescription(CliMessenger messenger, String policyMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
                   ConnectionUnavailableException {

        if (messenger == null) {

            throw new IllegalArgumentException("messenger is null");
        }
        if (policyMapName == null) {

            throw new IllegalArgumentException("policyMapName is null");
        }
        if (description == null) {

            throw new IllegalArgumentException("description is null");
        }
    }


    /**
     * Add QoS Policy queueing in CLI mode "policy-map".
     *
     * @param messenger   a CliMessenger to talk on CLI
     * @param cliLogger   a CliLogger used to log success/failure in CLI
     * @param policyName  the name of the policy
     * @param className   the management compliant name of the class to which the queueing will be added
     * @param queueing    the queueing specifications
     * @throws CliConfigureException            if a CLI related problem is encountered (e.g. CLI command rejected)
     * @throws ConfigureAuthenticationException if authentication fails on the device
     */
    public static void addQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, NexusQueueing queueing)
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
        if (queueing == null) {

            throw new IllegalArgumentException("queueing is null");
        }

        // Add rate limit (bandwidth), if present
        if (queueing.getRate() != null && queueing.getRateUnit() != null) {

            String queueingCommand;

            queueingCommand = "bandwidth ";

            // Bandwidth is written only when both a rate and a rate unit are set; otherwise this
            // block sends nothing and only the priority and queue-limit parts can apply. Up to
            // three separate messages follow, each sent in class mode with PolicyMapType.QUEUING.
            switch (queueing.getRateUnit()) {

                case PERCENT:
                case PERCENT_REMAINING:

                    // The percent forms put the unit's command string before the number:
                    // "bandwidth ", then that string, then the rate, for example 20.
                    queueingCommand += queueing.getRateUnit().getCommandString() + " " + queueing.getRate();
                    break;

                case BPS:
                case KBPS:
                case MBPS:
                case GBPS: {

                    // Absolute units put the rate first and the unit word after it: 100 with MBPS
                    // gives "bandwidth 100 " followed by the MBPS command string.
                    String unit = queueing.getRateUnit().getCommandString();
                    queueingCommand += queueing.getRate() + " " + unit;
                    break;
                }

                case REMAINING_RATIO:

                    // A remaining ratio of 4 gives "bandwidth remaining ratio 4".
                    queueingCommand += "remaining ratio " + queueing.getRate();
                    break;

                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }

            // The bandwidth message goes out before the priority and queue-limit messages, so a
            // rejection here stops the rest.
            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        // Add priority level, if present
        if (queueing.getPriorityLevel() != null) {

            // Priority level 1 gives "priority level 1", sent as its own message.
            String queueingCommand = "priority level " + queueing.getPriorityLevel();
            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        // Add queue depth (queue-limit), if present
        QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {

            String command = "queue-limit ";
            // PACKETS writes the bare number ("queue-limit 64"). PERCENT writes the PERCENT unit's
            // write command, then the value. Every other unit writes the value, then that unit's
            // write command.
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    // The %d format requires getValue() to return an integral type.
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;

            }

            // Queue-limit is the last of the three possible messages.
            sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.QUEUING));
        }
    }


	/**
	 * Adds an class-based queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final ClassBasedQueueing queueing)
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
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// Class-based queueing always sends a bandwidth command; a null rate unit makes the switch
		// throw NullPointerException.
		String queueingCommand = "bandwidth ";
		// KBPS writes the number alone ("bandwidth 2000"); PERCENT gives "bandwidth percent 30";
		// PERCENT_REMAINING gives "bandwidth remaining percent 30"; REMAINING_RATIO gives
		// "bandwidth remaining ratio 4". Other units such as BPS or MBPS throw RuntimeException.
		switch (queueing.getRateUnit()) {
			case KBPS:
				queueingCommand += queueing.getRate();
				break;
			case PERCENT:
				queueingCommand += "percent " + queueing.getRate();
				break;
			case PERCENT_REMAINING:
				queueingCommand += "remaining percent " + queueing.getRate();
				break;
			case REMAINING_RATIO:
				queueingCommand += "remaining ratio " + queueing.getRate();
				break;
			default:
				throw new RuntimeException("unhandled rate unit: " + queueing.getRateUnit());
		}
		if (queueing.getUserDefinedOffset() != null) {
			// The optional overhead offset follows the rate: "bandwidth percent 30 account
			// user-defined 4".
			queueingCommand += " account user-defined " + queueing.getUserDefinedOffset();
		}

		// Sent through the three-argument class-mode message, which carries no policy type, unlike
		// the Nexus variant.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));

		// The queue-limit message, when present, goes out after the bandwidth; removeQueueing for
		// this type sends the two in the opposite order.
		final QueueLimit queueLimit = queueing.getQueueDepth();
		if (queueLimit != null) {
			String command = "queue-limit ";
			switch (queueLimit.getUnit()) {
				case PACKETS:
					command += queueLimit.getValue();
					break;
				case PERCENT:
					command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
					break;
				default:
					command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
					break;
			}

			// The queue-limit text is built with the same three-way rule as the Nexus variant.
			sendMessage(messenger, cliLogger,
					MessageFactory.makeGenericClassModeMessage(policyName, className, command));
		}
	}

	/**
	 * Adds an priority queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final PriorityQueueing queueing)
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
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// Level 2, PERCENT 10 and burst 1500 give "priority level 2 percent 10 1500"; KBPS 512
		// with no level and no burst gives "priority 512".
		String queueingCommand = "priority ";
		if (queueing.getPriorityLevel() != null) {
			queueingCommand += "level " + queueing.getPriorityLevel() + " ";
		}
		// A null rate unit means no rate is written; only KBPS and PERCENT are accepted, and other
		// units throw RuntimeException.
		if (queueing.getRateUnit() != null) {
			switch (queueing.getRateUnit()) {
				case KBPS:
					queueingCommand += queueing.getRate();
					break;
				case PERCENT:
					queueingCommand += "percent " + queueing.getRate();
					break;
				default:
					throw new RuntimeException("unhandled rate unit: " + queueing.getRateUnit());
			}
		}
		// The burst size is appended last, after a space.
		if (queueing.getBurstSize() != null) {
			queueingCommand += " " + queueing.getBurstSize();
		}

		// Priority queueing sends a single message; there is no queue-limit part for this type.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
	}

	/**
	 * Adds an fair queueing configuration to a class-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policyName  policyName
	 * @param className   className
	 * @param queueing    queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final FairQueueing queueing)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// numQueues 16 gives "fair-queue 16"; without a count the text is "fair-queue " with a
		// trailing space.
		String queueingCommand = "fair-queue ";
		if (queueing.getNumQueues() != null) {
			queueingCommand += queueing.getNumQueues();
		}

		// The fair-queue message goes first and the optional queue-limit message second.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));

		final QueueLimit queueLimit = queueing.getQueueDepth();
		if (queueLimit != null) {
			String command = "queue-limit ";
			switch (queueLimit.getUnit()) {
				case PACKETS:
					command += queueLimit.getValue();
					break;
				case PERCENT:
					command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
					break;
				default:
					command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
					break;
			}

			sendMessage(messenger, cliLogger,
					MessageFactory.makeGenericClassModeMessage(policyName, className, command));
		}
	}

	/**
	 * Adds an queueing configuration to a class-map.
	 *
	 * @param messenger    messenger
	 * @param cliLogger    cliLogger
	 * @param policyName   policyName
	 * @param className    className
	 * @param queueing     queueing
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addQueueing(final CliMessenger messenger, final CliLogger cliLogger, final String policyName,
								   final String className, final Queueing queueing)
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
		if (queueing == null) {
			throw new IllegalArgumentException("queueing is null");
		}

		// The case must match the object's concrete class: a type of CLASS_BASED on an object that
		// is not a ClassBasedQueueing throws ClassCastException. Each cast selects one of the
		// overloads above at compile time.
		switch (queueing.getType()) {
			case CLASS_BASED:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (ClassBasedQueueing) queueing);
				break;
			case PRIORITY:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (PriorityQueueing) queueing);
				break;
			case FAIR:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (FairQueueing) queueing);
				break;
			case NEXUS:
				CliCommands.addQueueing(messenger, cliLogger, policyName, className, (NexusQueueing) queueing);
				break;
			default:
				throw new RuntimeException("unhandled queueing type: " + queueing.getType());
		}
	}

	/**
	 * Adds a flow monitor to a class-map of a given policy-map.
	 *
	 * @param messenger   messenger
	 * @param cliLogger   cliLogger
	 * @param policy      policy
	 * @param clazz       clazz
	 * @param flowMonitorName name of the flow monitor
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addPolicyMapClassFlowMonitor(final CliMessenger messenger, final CliLogger cliLogger,
													final Policy policy,
													final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
													final String flowMonitorName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(policy, "policy is null");
		ValidationUtils.checkNull(clazz, "clazz is null");
		ValidationUtils.checkNull(flowMonitorName, "flowMonitorName is null");

		// The monitor name is appended as given: monitor FM gives "flow monitor FM".
		final String command = "flow monitor ".concat(flowMonitorName);

		// The policy's own type is passed, so the factory enters the class under the matching
		// policy-map type.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policy.getName(), clazz.getName(), command, policy.getType()));
	}

	/**
	 * Removes a flow monitor from a class-map of a given policy-map.
	 *
	 * @param messenger   	messenger
	 * @param cliLogger   	cliLogger
	 * @param policyName    name of the policy-map
	 * @param className		name of the class-map
	 * @param flowMonitorName name of the flow monitor
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void removePolicyMapClassFlowMonitor(final CliMessenger messenger, final CliLogger cliLogger,
													   final String policyName, final String className,
													   final String flowMonitorName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(policyName, "policyName is null");
		ValidationUtils.checkNull(className, "className is null");
		ValidationUtils.checkNull(flowMonitorName, "flowMonitorName is null");

		// Removing monitor FM gives "no flow monitor FM".
		final String command = "no flow monitor ".concat(flowMonitorName);

		// Removal always uses PolicyMapType.PERFMON, because only names are passed in and there is
		// no Policy to read a type from.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.PERFMON));
	}

	/**
	 * Enables or disables the mobile and application conversation exporter.
	 *
	 * @param messenger		messenger
	 * @param cliLogger		cliLogger
	 * @param interfaceName name of the interface to configure
	 * @param maceEnabled	true if mobile and application conversation exporter should be enabled
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void changeMaceEnabled(final CliMessenger messenger, final CliLogger cliLogger,
										 final String interfaceName, final boolean maceEnabled)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		ValidationUtils.checkNull(messenger, "messenger is null");
		ValidationUtils.checkNull(interfaceName, "interfaceName is null");

		// true gives "mace enable" and false gives "no mace enable", both sent in the interface's
		// mode.
		final String command = (maceEnabled ? "" : "no ") + "mace enable";

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Creates an RMON alarm for interface input discards
	 *
	 */
	public static void addRmonAlarmIfInDiscards(final CliMessenger messenger, final CliLogger cliLogger,
												final String ifIndex, final String alarmIndex, final String eventIndex)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ifIndex == null) {
			throw new IllegalArgumentException("ifIndex is null");
		}
		if (alarmIndex == null) {
			throw new IllegalArgumentException("alarmIndex is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}

		// The sampling interval is fixed at 10, and the variable is ifInDiscards with the
		// interface index appended.
		final String interval = "10";
		final String alarmVariable = "ifInDiscards.";

		// Alarm 1, ifIndex 3 and event 5 give "rmon alarm 1 ifInDiscards.3 10 delta
		// rising-threshold 1 5 falling-threshold 0 5"; the same event index is used for both
		// thresholds.
		final String command = String.format("rmon alarm %s %s%s %s delta rising-threshold 1 %s falling-threshold 0 %s",
				alarmIndex,
				alarmVariable,
				ifIndex,
				interval,
				eventIndex,
				eventIndex);

		// An RMON alarm is a global configuration line, so no interface context is used.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Creates an RMON alarm for interface output discards
	 *
	 */
	public static void addRmonAlarmIfOutDiscards(final CliMessenger messenger, final CliLogger cliLogger,
												 final String ifIndex, final String alarmIndex, final String eventIndex)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ifIndex == null) {
			throw new IllegalArgumentException("ifIndex is null");
		}
		if (alarmIndex == null) {
			throw new IllegalArgumentException("alarmIndex is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}

		// Same layout as the input-discards alarm, with ifOutDiscards as the variable.
		final String interval = "10";
		final String alarmVariable = "ifOutDiscards.";

		// With alarm 2, ifIndex 3 and event 5 the text is "rmon alarm 2 ifOutDiscards.3 10 delta
		// rising-threshold 1 5 falling-threshold 0 5".
		final String command = String.format("rmon alarm %s %s%s %s delta rising-threshold 1 %s falling-threshold 0 %s",
				alarmIndex,
				alarmVariable,
				ifIndex,
				interval,
				eventIndex,
				eventIndex);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Add an RMON event
	 *
	 */
	public static void addRmonEvent(final CliMessenger messenger, final CliLogger cliLogger,
									final String eventIndex, final String community)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (eventIndex == null) {
			throw new IllegalArgumentException("eventIndex is null");
		}
		if (community == null) {
			throw new IllegalArgumentException("community is null");
		}

		// Event 5 with community C gives "rmon event 5 trap C".
		sendMessage(messenger,
				cliLogger,
				MessageFactory.makeGenericConfigurationMessage("rmon event " + eventIndex + " trap " + community));
	}

	/**
	 * Changes the state of the basic ip sla responder service.
	 *
	 * @param isResponder			isResponder
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void changeBasicResponder(final CliMessenger messenger, final CliLogger cliLogger,
											final boolean isResponder, final boolean hasMonitor)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}

		// The text comes from buildChangeBasicResponderString, so both callers share one mapping.
		final String command = buildChangeBasicResponderString(isResponder, hasMonitor);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Returns the command corresponding to changing the basic responder mode.
	 *
	 * @param isResponder		    true if the basic responder should be enabled
	 * @return	the changeBasicResponder command
	 */
	public static String buildChangeBasicResponderString(final boolean isResponder, final boolean hasMonitor) {
		// Picks one of four fixed strings: hasMonitor inserts "monitor" before "responder", and
		// isResponder false adds the leading "no ". For example, false and true give "no ip sla
		// monitor responder".
		final String command;
		if (isResponder) {
			if (hasMonitor) {
				command = "ip sla monitor responder";
			} else {
				command = "ip sla responder";
			}
		} else {
			if (hasMonitor) {
				command = "no ip sla monitor responder";
			} else {
				command = "no ip sla responder";
			}
		}

		return command;
	}

	/**
	 * Adds a service-policy on a given interface.
	 *
	 *
	 * @param messenger 		messenger
	 * @param cliLogger			cliLogger
	 * @param interfaceName		name of the interface
	 * @param direction			direction
	 * @param policyName 		name of the policy
	 * @param policyType 		type of the policy
	 * @param osType			OS type of the device
	 *
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addServicePolicy(final CliMessenger messenger, final CliLogger cliLogger,
										final String interfaceName, final InterfaceDirection direction, final String policyName,
										final PolicyMapType policyType, final CiscoOsType osType)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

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

		// add the command, take the interface direction, keep it lowercase
		// so that the command is service-policy input|output $policyName
		String command = "service-policy ";
		// NX-OS always names the policy type; with direction input and policy P1 the command is
		// "service-policy type " plus the type string, then " input P1".
		if (osType == CiscoOsType.NX_OS) {
			command += "type " + policyType.getType() + " ";

		}
		// on IOS, the policy type is only given for performance-monitor and MACE policies
		if (osType == CiscoOsType.IOS && (PolicyMapType.PERFMON.equals(policyType) || PolicyMapType.MACE.equals(policyType))) {
			command += "type " + policyType.getType() + " ";
		}
		// The direction's display name is lower-cased and the policy name follows, so an IOS QoS
		// policy gives "service-policy input P1".
		command += direction.getDisplayName().toLowerCase() + " " + policyName;

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Adds an snmper v2c host
	 *
	 */
	public static void addSnmpV2Host(final CliMessenger messenger, final CliLogger cliLogger,
									 final String ipAddress, final String communityString, final String port)
		throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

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

		// Host H, community C and port P give "snmp-server host H traps C udp-port P".
		final String command = String.format("snmp-server host %s traps %s udp-port %s", ipAddress, communityString, port);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Adds an snmper v3 host
	 *
	 */
	public static void addSnmpV3Host(final CliMessenger messenger, final CliLogger cliLogger,
									 final String ipAddress, final String securityModel, final String username, final String port)
		throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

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

		// SNMPv3 puts the security model and user name after "traps version 3".
		final String command = String.format("snmp-server host %s traps version 3 %s %s udp-port %s",
				ipAddress, securityModel, username, port);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Adds a user-defined NBAR protocol.
	 *
	 * @param messenger 	messenger
	 * @param cliLogger		cliLogger
	 * @param protocolName 	name of the protocol
	 * @param ipProtocol	ip protocol, can be either "tcp" or "udp"
	 * @param settings 		settings of the rule itself
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void addUserDefinedNbarProtocol(final CliMessenger messenger, final CliLogger cliLogger,
												  final String protocolName, final String ipProtocol,
												  final NbarProtocolEntry settings)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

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
		// Only the exact lower-case strings tcp and udp pass; "TCP" is rejected. The builder
		// repeats the check, so it can also be called on its own.
		if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
			throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
		}

		// The text is built by buildAddUserDefinedNbarProtocolString and sent as a single global
		// configuration line.
		final String command = buildAddUserDefinedNbarProtocolString(protocolName, ipProtocol, settings);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
	}

	/**
	 * Returns the command corresponding to adding a user-defined NBAR protocol.
	 *
	 * @param protocolName 	    name of the protocol
	 * @param ipProtocol	    ip protocol, can be either "tcp" or "udp"
	 * @param settings 		    settings of the rule itself
	 * @return	the addUserDefinedNbarProtocol command
	 */
	public static String buildAddUserDefinedNbarProtocolString(final String protocolName, final String ipProtocol,
															   final NbarProtocolEntry settings)
	{
		if (protocolName == null) {
			throw new IllegalArgumentException("protocolName is null");
		}
		if (ipProtocol == null) {
			throw new IllegalArgumentException("ipProtocol is null");
		}
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}
		if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
			throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
		}

		// settings.getPorts() must return a list, even an empty one, because isEmpty() is called
		// on it directly.
		final List<Integer> ports = settings.getPorts();
		final PortRange portRange = settings.getPortRange();

		// At least one of the port list and the port range must be present; with neither there is
		// nothing to match on.
		if (ports.isEmpty() && portRange == null) {
			throw new IllegalArgumentException("No ports specified.");
		}

		String command = "ip nbar custom " + protocolName;

		// SOURCE and DEST add a direction keyword. BOTH adds none, so a protocol is matched in
		// both directions by leaving the keyword out.
		switch (settings.getDirection()) {
			case SOURCE:
				command += " source";
				break;
			case DEST:
				command += " destination";
				break;
			case BOTH:
				// Nothing here, source|destination are not set in this case
				break;
			default:
				throw new RuntimeException("unhandled match direction");
		}

		command += " " + ipProtocol;

		// The range comes before the single ports, and both may appear. Protocol app1, direction
		// DEST, tcp, range 8000 to 8010 and port 9000 give "ip nbar custom app1 destination tcp
		// range 8000 8010 9000".
		if (portRange != null) {
			command += " range " + portRange.getFrom() + " " + portRange.getTo();
		}
		if (!ports.isEmpty()) {
			command += " " + StringUtils.join(ports, " ");
		}

		return command;
	}

	/**
	 * Applies the service-ACL.
	 *
	 * @param messenger 		messenger
	 * @param cliLogger 		cliLogger
	 * @param interfaceName		name of the interface
	 * @param aclId				id of the service-ACL
	 * @param direction			direction
	 * @throws ConfigureIOException if an IO error occurred
	 * @throws CliConfigureException if something is wrong
	 * @throws ConfigureAuthenticationException if failed to authenticate to the device
	 * @throws ConnectionUnavailableException if no connection could be obtained to the device
	 */
	public static void applyServiceAcl(final CliMessenger messenger, final CliLogger cliLogger,
									   final String interfaceName, final String aclId,
									   final InterfaceDirection direction)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (aclId == null) {
			throw new IllegalArgumentException("aclId is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		// The interface-mode command comes from generateCreateServiceAclCommands, for example "ip
		// access-group 101 in".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
				generateCreateServiceAclCommands(aclId, direction)));
	}

	/**
	 * Removes the service-ACL.
	 *
	 * @param messenger			messenger
	 * @param cliLogger			cliLogger
	 * @param interfaceName		name of the interface
	 * @param aclId				id of the service-ACL
	 * @param direction			direction
	 *
	 * @throws ConfigureIOException				if an IO error occurred
	 * @throws CliConfigureException 			if something is wrong
	 * @throws ConfigureAuthenticationException	if failed to authenticate to the device
	 * @throws ConnectionUnavailableException	if no connection could be obtained to the device
	 */
	public static void unapplyServiceAcl(final CliMessenger messenger, final CliLogger cliLogger,
										 final String interfaceName, final String aclId,
										 final InterfaceDirection direction)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
				   ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (aclId == null) {
			throw new IllegalArgumentException("aclId is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		// The removal uses the same form with a leading "no", for example "no ip access-group 101
		// out".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
				generateRemoveServiceAclCommands(aclId, direction)));
	}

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
        // A rejected command is inspected below instead of being passed straight on.
        try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "max-reserved-bandwidth " + percent));
        }
        catch (CliConfigureException ex) {
            // A rejection whose message contains the reduction notice is treated as success and
            // the exception is dropped. A message about insufficient bandwidth becomes
            // InsufficientBandwidthException. Any other rejection is rethrown unchanged.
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
        // Both the messenger and the definition are passed to ValidationUtils.checkAllNull before
        // the definition is read.
        ValidationUtils.checkAllNull(messenger, timeRangeDefinition);
        // remove time range 1st, to make sure we add/update a clean value
        Message removeTimeRangeMessage = MessageFactory.makeGenericConfigurationMessage(
                "no time-range " + timeRangeDefinition.getName());
        sendMessage(messenger, cliLogger, removeTimeRangeMessage);
        // Each periodic statement is sent raw in the time-range's own mode, in list order; the
        // absolute statement, if any, comes last.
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
        // noneMatch is also true for an empty list, so an ACL with no commands at all gets the
        // placeholder rule too.
        boolean onlyRemarks = aclCommands.stream()
                .noneMatch(command -> command instanceof AclRule);

        if (onlyRemarks) {
            List<AclCommand> aclCommandsForOnlyRemarks = new ArrayList<>();
            //acl should contain at least one AclRule, adding dummy to allow removal of acl containing only remarks
            aclCommandsForOnlyRemarks.add(acl.isExtended() ? DUMMY_EXTENDED_ACL_RULE : DUMMY_STANDARD_ACL_RULE);
            // createAcl receives only the placeholder rule, not the remarks; the ACL is then
            // removed by the command below.
            createAcl(messenger, cliLogger, acl, aclCommandsForOnlyRemarks);
        }
        // An unnumbered (not named) ACL gives "no access-list ID". Named ACLs give "no ip
        // access-list extended ID" or "no ip access-list standard ID", depending on isExtended.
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
        // Numbered ACLs send each line as a global configuration command. Named ACLs send each
        // line inside the extended or standard named-ACL mode for the ACL's id. Lines go out one
        // message each, in list order.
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
        // Each numbered ACL line is a global command, so no ACL mode is entered.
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
        // The ACL mode is entered with the separate id argument, which is not compared with
        // acl.getId().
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
        // Same as the extended variant, but it enters standard named-ACL mode.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericStandardNamedAclModeMessage(id,
                aclCommand.getCliCommandString(acl, true)));
    }

    //change class description
    public static void editClassMapDescription(CliMessenger messenger, String classMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // Delegates with the same arguments; no CliLogger is taken here.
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
        // Only MATCH_ALL and MATCH_ANY are accepted; unlike addNewClassMap, null is also rejected.
        if (matchInfo != MatchInfo.MATCH_ALL && matchInfo != MatchInfo.MATCH_ANY) {
            throw new IllegalArgumentException("matchInfo must be MATCH_ALL or MATCH_ANY");
        }
        // The operator's command name goes in the operator slot with no command text, which is the
        // counterpart of addNewMatchStatement, where the operator slot is null and the match line
        // is set.
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericClassMapModeMessage(clazz, matchInfo.getCommandName(), null));
    }

    //change policy-map description
    public static void editPolicyMapDescription(CliMessenger messenger, String policyMapName, String description)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // Delegates with the same arguments; no CliLogger is taken here.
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
        // Only QUEUING adds the type keyword: child C under a queuing policy gives "service-policy
        // type queuing C", and any other or null type gives "service-policy C". policyType is not
        // checked for null.
        if (policyType == PolicyMapType.QUEUING) {
            command = command + "type queuing " + nestedPolicyName;
        } else {
            command = command + nestedPolicyName;
        }
        // The command goes into the class of the upper policy, entered with the given policy type.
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
        // Enabling discovery is an interface-mode command on the named interface.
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
        // Same interface-mode context as enableNbar, with the "no" form.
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
        // A global configuration line with no arguments.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip cef"));
    }

    public static void disableCef(CliMessenger messenger, CliLogger cliLogger)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        // The "no" form of the global CEF line.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip cef"));
    }

    //keep SNMP interface indexes persistent across reloads
    public static void enableSnmpServerIfIndexPersistence(CliMessenger messenger, CliLogger cliLogger)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        // A fixed global line; no removal counterpart is provided.
        sendMessage(messenger, cliLogger,
                MessageFactory.makeGenericConfigurationMessage("snmp-server ifindex persist"));
    }

    //enable/disable netflow on interface
    public static void enableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // A null direction means both directions.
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
        // For both directions two messages are sent, egress first, then ingress; a failure on the
        // first stops the second.
        if (direction == null) {
            // 'both' directions
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "ip flow egress"));
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "ip flow ingress"));
        } else {
            // INPUT maps to ingress and OUTPUT to egress; any other direction throws
            // RuntimeException.
            switch (direction) {
                case INPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "ip flow ingress"));
                    break;
                case OUTPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "ip flow egress"));
                    break;
                default:
                    throw new RuntimeException("unhandled interface direction: " + direction);
            }
        }
    }

    public static void disableNetflow(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws CliConfigureException, ConfigureIOException, ConfigureAuthenticationException,
            ConnectionUnavailableException {
        // A null direction removes both the ingress and egress settings.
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
        // For both directions, egress is removed first, then ingress, each in its own message.
        if (direction == null) {
            // 'both' directions
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "no ip flow egress"));
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                    "no ip flow ingress"));
        } else {
            // Same direction mapping as enableNetflow, with the "no" forms.
            switch (direction) {
                case INPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "no ip flow ingress"));
                    break;
                case OUTPUT:
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
                            "no ip flow egress"));
                    break;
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
            // Only entries with a negative end port, which are single ports, are written; entries
            // with a real end port are skipped. Ports 80 and 8080 plus a range 100 to 200 give
            // just "80 8080 ".
            if (portRange.getEndPort() < 0) {
                portString = portString + portRange.getStartPort() + " ";
            }
        }

        // The layer-4 protocol's toString is lower-cased. Each port is followed by a space, so the
        // command ends with a trailing space after the last port.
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
        // IOS writes "no class C" and sends it after the switch. NX-OS adds the policy type: "no
        // class type qos C" or "no class type queuing C", sent inside the inner switch, which then
        // returns.
        String command = "no class ";
        switch (osType) {
            case IOS:
                command = command + className;
                break;

            case NX_OS:
                // On NX-OS only QOS and QUEUING policy types are supported; others throw
                // IllegalArgumentException.
                switch (type) {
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
        // Reached only on the IOS path, since the NX-OS cases return and other OS types throw.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessage(policyName, type, command));
    }


	public static void removeClassMap(final CliMessenger messenger,
			final CliLogger cliLogger,
			final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class classMap,
			final CiscoOsType osType) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (classMap == null) {
			throw new IllegalArgumentException("classMap is null");
		}

		String command = "no class-map ";

		// nx-os has additional args to specify class map type
		if (osType == CiscoOsType.NX_OS) {

			// NX-OS names the class map type, giving "no class-map type " followed by the type
			// string.
			command += "type " + classMap.getType().getType() + " ";

			// Queuing class maps on NX-OS also need "match-any", giving "no class-map type <type>
			// match-any NAME"; IOS and other OS types just get "no class-map NAME".
			if (classMap.getType() == ClassMapType.QUEUING) {
				command += "match-any ";
			}
		}

		command += classMap.getName();

		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericConfigurationMessage(command));
	}

	/*
	 * Only validates its arguments; no command is sent.
	 */
	public static void removeClassMapDescription(CliMessenger messenger,
			String classMapName) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (classMapName == null) {
			throw new IllegalArgumentException("classMapName is null");
		}
	}

	public static void removeCompressionHeaderIp(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final CompressionHeaderIp compressionHeaderIp)
			throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}

		// compressionHeaderIp is not checked here, but the builder checks it and throws
		// IllegalArgumentException when it is null.
		final String compressionHeaderIpCommand = buildRemoveCompressionHeaderIpString(
				policyName, className, compressionHeaderIp);
		sendMessage(
				messenger,
				cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName,
						className, compressionHeaderIpCommand));
	}

	public static void removeDrop(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final Drop drop)
			throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (drop == null) {
			throw new IllegalArgumentException("drop is null");
		}

		// The Drop object is only null-checked; the command is always the fixed "no drop".
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassModeMessage(policyName,
						className, "no drop"));
	}

	public static void removeFrameRelayMapClassServicePolicy(
			final CliMessenger messenger, final CliLogger cliLogger,
			final String mapClassName, final InterfaceDirection direction,
			String policyName) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (mapClassName == null) {
			throw new IllegalArgumentException("mapClassName is null");
		}
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}

		// This produces, for example, "no service-policy input POLICY" inside the named map
		// class, with the direction's display name lower-cased as in the add form.
		sendMessage(messenger, cliLogger, MessageFactory
				.makeGenericMapClassMessage(mapClassName, "no service-policy "
						+ direction.getDisplayName().toLowerCase() + " " + policyName));
	}

	public static void removeLinkFragmentation(final CliMessenger messenger,
			final CliLogger cliLogger, final String interfaceName,
			final PppMultilink pppMultilink) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (pppMultilink == null) {
			throw new IllegalArgumentException("pppMultilink is null");
		}

		// Two separate interface commands are sent, fragment delay first, then interleave; the
		// PppMultilink contents are not read.
		sendMessage(
				messenger,
				cliLogger,
				MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
						"no ppp multilink fragment delay"));

		// This runs only if the fragment-delay removal was accepted.
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericInterfaceModeMessage(interfaceName,
						"no ppp multilink interleave"));

	}

	public static void removeMarking(final CliMessenger messenger,
			final CliLogger cliLogger, final String policyName,
			final String className, final Marking marking)
			throws ConfigureIOException, ConfigureAuthenticationException,
			CliConfigureException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (marking == null) {
			throw new IllegalArgumentException("marking is null");
		}

		// The text is built by buildRemoveMarkingString and sent in the policy-map class context.
		final String command = buildRemoveMarkingString(policyName, className, marking);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, command));
	}

	public static void addDbl(final CliMessenger messenger, final CliLogger cliLogger,
			      final String policyName, final String className)
			throws ConfigureIOException, ConfigureAuthenticationException,
			       CliConfigureException, ConnectionUnavailableException
	{
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}

		// A fixed "dbl" line in the class; removeDbl sends the "no" form.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, "dbl"));
	}

	public static void removeDbl(final CliMessenger messenger, final CliLogger cliLogger,
			      final String policyName, final String className)
			throws ConfigureIOException, ConfigureAuthenticationException,
			       CliConfigureException, ConnectionUnavailableException
	{
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}

		// Removes the setting that addDbl adds.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(
					policyName, className, "no dbl"));
	}

	public static String buildRemoveMarkingString(final String policyName,
	                                              final String className,
			                              final Marking marking) {

		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (marking == null) {
			throw new IllegalArgumentException("marking is null");
		}

		// Every removal starts with "no set " and then follows the same tail as
		// buildAddMarkingString, so the two builders must stay aligned.
		String command = "no set ";

		// ATMCLP and FRDE take no value; COS reads its value through getCos(); discard-class and
		// QoS-group values are appended directly.
		switch (marking.getType()) {
		case ATMCLP:
			command += "atm-clp";
			break;
		case FRDE:
			command += "fr-de";
			break;
		case COS:
			command += "cos " + ((CosMarking) marking).getCos().getValue();
			break;
		case DISCARD_CLASS:
			command += "discard-class " + ((DiscardClassMarking) marking).getDiscardClass();
			break;
		case QOS_GROUP:
			command += "qos-group " + ((QosGroupMarking) marking).getQosGroup();
			break;
		case IP_PRECEDENCE:
			final IpPrecedenceMarking ipPrecedenceMarking = (IpPrecedenceMarking) marking;
			// includeIp adds "ip " and tunnel adds " tunnel", giving four forms. For example,
			// includeIp false, tunnel true and value 5 give "no set precedence tunnel 5".
			if (ipPrecedenceMarking.isIncludeIp()) {
				if (ipPrecedenceMarking.isTunnel()) {
					command += "ip precedence tunnel ";
				} else {
					command += "ip precedence ";
				}
			} else {
				if (ipPrecedenceMarking.isTunnel()) {
					command += "precedence tunnel ";
				} else {
					command += "precedence ";
				}
			}
			// The precedence value is appended after whichever of the four prefixes was chosen.
			command += ipPrecedenceMarking.getIpPrecedenceValue();
			break;
		case DSCP:
			final DscpMarking dscpMarking = (DscpMarking) marking;
			if (dscpMarking.isIncludeIp()) {
				if (dscpMarking.isTunnel()) {
					command += "ip dscp tunnel ";
				} else {
					command += "ip dscp ";
				}
			} else {
				if (dscpMarking.isTunnel()) {
					command += "dscp tunnel ";
				} else {
					command += "dscp ";
				}
			}
			command += dscpMarking.getDscpValue();
			break;
		default:
			throw new RuntimeException("unhandled marking type: " + marking.getType());
		}
		return command;
	}

	public static void removeMatchStatement(final CliMessenger messenger,
			final CliLogger cliLogger,
			final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz,
			final MatchStatement matchStatement) throws ConfigureIOException,
			CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (clazz == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (matchStatement == null) {
			throw new IllegalArgumentException("matchStatement is null");
		}

		// The text comes from buildRemoveMatchStatementString and goes into the class-map context
		// with no operator.
		final String command = buildRemoveMatchStatementString(matchStatement);
		sendMessage(messenger, cliLogger,
				MessageFactory.makeGenericClassMapModeMessage(clazz, null,
						command));
	}

	public static String buildRemoveMatchStatementString(
			final MatchStatement matchStatement) {

		if (matchStatement == null) {
			throw new IllegalArgumentException("matchStatement is null");
		}

		// Mirrors buildAddNewMatchStatementString with "no match " in place of "match "; the "not
		// " and "ip " rules are the same.
		String command = "no match ";

		if (!matchStatement.isMatch()) {
			command += "not ";
		}

		// Same IPv4-only rule as the add builder, so the removal names the match exactly as it was
		// added.
		if ((matchStatement instanceof IpMatchStatement)
				&& ((IpMatchStatement) matchStatement).isIpv4Only()) {
			command += "ip ";
		}

		switch (matchStatement.getType()) {

		case UNKNOWN:
			// UNKNOWN discards the prefix built above and puts "no " in front of the stored raw
			// match text.
			command = "no "
					+ ((UnknownMatch) matchStatement).getUnknownMatchString();
			break;
		case IP_PRECEDENCE:
			command += "precedence ";
			final IpPrecedenceMatch ipPrecMatch = (IpPrecedenceMatch) matchStatement;
			final List<IpPrecedence> precedences = ipPrecMatch
					.getIpPrecedenceValues();

			final ListType listType = ipPrecMatch.getListType();

			for (final IpPrecedence precedence : precedences) {
				command += precedence.getValue() + listType.getDelimiter();
			}

			// The trailing delimiter is cut as in the add builder: values 3 and 5 with a space
			// delimiter give "no match precedence 3 5".
			command = command.substring(0, command.lastIndexOf(listType
					.getDelimiter()));

			break;
		case DSCP:
			command += "dscp "
					+ ((DscpMatch) matchStatement).getDscpValuesAsString();
			break;
		case ACL_NAME:
			command += "access-group name "
					+ ((AccessGroupNameMatch) matchStatement).getAclName();
			break;
		case ACL_NUMBER:
			command += "access-group "
					+ ((AccessGroupNumberMatch) matchStatement).getAclNumber();
			break;
		case PROTOCOL:
			command += "protocol "
					+ ((ProtocolMatch) matchStatement).getProtocolName();
			break;
		case NBAR2_PROTOCOL:
			final Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) matchStatement;
			command += "protocol attribute " + npm.getAttributeName() + " ";
			command += npm.getGroupName() + " " + npm.getProtocolName();
			break;
		case HTTP_PROTOCOL:
			final HttpProtocolMatch.HttpTrafficType trafficType = ((HttpProtocolMatch) matchStatement)
					.getHttpTrafficType();
			switch (trafficType) {
			case URL:
				// Quotes are stripped from the test string so the removal text matches the quoted
				// value sent on add.
				command += String
						.format("protocol http url \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			case HOST:
				command += String
						.format("protocol http host \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			case MIME:
				command += String
						.format("protocol http mime \"%s\"",
								((HttpProtocolMatch) matchStatement)
										.getTestString().replaceAll("\\\"", ""));
				break;
			default:
				throw new RuntimeException("unhandled traffic type: "
						+ trafficType);
			}
			break;
		case RTP_PROTOCOL:
			final RtpProtocolMatch.RtpPayloadType payloadType = ((RtpProtocolMatch) matchStatement)
					.getPayloadType();
			switch (payloadType) {
			case ALL:
				command += "protocol rtp";
				break;
			case AUDIO:
				command += "protocol rtp audio";
				break;
			case PAYLOAD:
				command += String
						.format("protocol rtp payload \"%s\"",
								((RtpProtocolMatch) matchStatement)
										.getPayloadString().replaceAll("\\\"",
												""));
				break;
			case VIDEO:
				command += "protocol rtp video";
				break;
			default:
				throw new RuntimeException("unhandled payload type: "
						+ payloadType);
			}
			break;
		case COS:
			command += "cos " + ((CosMatch) matchStatement).getCosValuesAsString();
			break;
		case MPLS:
			command += "mpls experimental "
					+ StringUtils.join(((MplsExpMatch) matchStatement).getMplsValues(), " ");
			break;
		case MPLS_TOPMOST:
			command += "mpls experimental topmost "
					+ StringUtils.join(((MplsExpTopmostMatch) matchStatement)
							.getMplsValues(), " ");
			break;
		case MAC_SOURCE_ADDRESS:
			command += "source-address mac "
					+ ((MacAddressMatch) matchStatement).getMacAddress()
							.format(MacAddress.Format.DOT);
			break;
		case MAC_DESTINATION_ADDRESS:
			command += "destination-address mac "
					+ ((MacAddressMatch) matchStatement).getMacAddress()
							.format(MacAddress.Format.DOT);
			break;
		case INPUT_INTERFACE:
			command += "input-interface "
					+ ((InputInterfaceMatch) matchStatement).getInterfaceName();
			break;
		case FRAME_RELAY_DLCI:
			command += "fr-dlci "
					+ ((FrameRelayDlciMatch) matchStatement).getDlciNumber();
			break;
		case FRAME_RELAY_DE:
			command += "fr-de";
			break;
		case QOS_GROUP:
			command += "qos-group "
					+ ((QosGroupMatchV2) matchStatement)
							.getQosGroupValuesAsString();
			break;
		case CLASS:
			command += "class-map "
					+ ((ClassMatch) matchStatement).getClassName();
			break;
		case ANY:
			command += "any";
			break;
		case PACKET_LENGTH:
			final PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
			command += "packet length ";
			if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
				final String packetLengths = StringUtils.join(plm.getPacketLengths(), ",");
				command += packetLengths;
			} else {
				// MIN_AND_MAX reads list entries 0 and 1, as the add builder does; for example "no
				// match packet length min 64 max 1500".
				switch (plm.getPacketLengthType()) {
				case MIN:
					command += "min " + plm.getPacketLengths().get(0);
					break;
				case MAX:
					command += "max " + plm.getPacketLengths().get(0);
					break;
				case MIN_AND_MAX:
					command += "min " + plm.getPacketLengths().get(0) + " ";
					command += "max " + plm.getPacketLengths().get(1);
					break;
				default:
					final String error = "Unsupported packet length type: "
							+ plm.getPacketLengthType();
					throw new IllegalArgumentException(error);
				}
			}
			break;
		case IP_RTP:
			// IP RTP values are joined with commas, matching the add form.
			final String ipRtpValues = StringUtils.join(((IpRtpMatch) matchStatement)
					.getIpRtpValues(), ",");
			command += "ip rtp " + ipRtpValues;
			break;
		case DISCARD_CLASS:
			final String discardClassValues = StringUtils.join(((DiscardClassMatch) matchStatement)
					.getDisardClassValues(), ",");
			command += "discard-class " + discardClassValues;
			break;
		default:
			throw new RuntimeException("unhandled match statement type: "
					+ matchStatement.getType());
		}
		return command;

	}

    /**
     * Removes a static mapping of a protocol for NBAR.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removeNbarProtocolMapping(CliMessenger messenger, CliLogger cliLogger, String protocolName, String ipProtocol, List<Integer> ports)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (protocolName == null) throw new IllegalArgumentException("protocolName is null");
        if (ipProtocol == null) throw new IllegalArgumentException("ipProtocol is null");
        if (ports == null) throw new IllegalArgumentException("ports is null");
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        // The empty-list check comes after the protocol check; the builder repeats both so it can
        // be used alone.
        if (ports.isEmpty()) throw new IllegalArgumentException("ports must not be empty");

        // The text is built by buildRemoveNbarProtocolMappingString and sent as a global line.
        final String command = buildRemoveNbarProtocolMappingString(protocolName, ipProtocol, ports);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static String buildRemoveNbarProtocolMappingString(String protocolName, String ipProtocol, List<Integer> ports)
    {
        if (protocolName == null) throw new IllegalArgumentException("protocolName is null");
        if (ipProtocol == null) throw new IllegalArgumentException("ipProtocol is null");
        if (ports == null) throw new IllegalArgumentException("ports is null");
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        if (ports.isEmpty()) throw new IllegalArgumentException("ports must not be empty");

        // Protocol app1, tcp and ports 8080 and 8081 give "no ip nbar port-map app1 tcp 8080
        // 8081".
        return String.format("no ip nbar port-map %s %s %s", protocolName, ipProtocol, StringUtils.join(ports, " "));
    }

    /**
     * Removes a policing rule.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, Policing policing, CiscoOsType osType)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (policing == null) throw new IllegalArgumentException("policing is null");
        if (osType == null) throw new IllegalArgumentException("osType is null");

        final String policingCommand;
        // The builder is chosen per OS as in addPolicing. Here the result goes out as a generic
        // class-mode message, not a PoliceMessage.
        switch (osType) {
            case IOS:
                policingCommand = buildRemovePolicingString(policyName, className, policing);
                break;
            case NX_OS:
                policingCommand = buildRemovePolicingStringV2(policyName, className, policing);
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        // Sent through the three-argument class-mode message without a policy type.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, policingCommand));
    }

    public static String buildRemovePolicingString(String policyName, String className, Policing policing)
    {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (policing == null) throw new IllegalArgumentException("policing is null");

        // The removal is the full IOS add text with "no " in front, so unit conversion and
        // validation are identical; for example "no police 512000 8000".
        return "no " + buildAddPolicingString(policyName, className, policing);
    }

    public static String buildRemovePolicingStringV2(final String policyName, final String className, final Policing policing)
    {
        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(policing);

        // The NX-OS removal likewise reuses the whole add text, for example "no police percent
        // 25".
        return "no " + buildAddPolicingStringV2(policyName, className, policing);
    }

    /**
     * Removes a policy map.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicyMap(CliMessenger messenger, CliLogger cliLogger, Policy policy, CiscoOsType osType)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(policy);

        String command = "no policy-map ";
        // Only NX-OS adds the policy type; any other or null OS type gives "no policy-map P1".
        if (osType == CiscoOsType.NX_OS) {
            command += "type " + policy.getType().getType() + " ";
        }
        command += policy.getName();

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(command));
    }

    /**
     * Validates the arguments for removing a policy map description; no command is sent.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removePolicyMapDescription(CliMessenger messenger, String policyMapName)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyMapName == null) throw new IllegalArgumentException("policyMapName is null");
    }

    /**
     * Removes QoS pre-classify.
     *
     * @throws ConfigureIOException           a low-level IO error occurred while communicating with the device
     * @throws CliConfigureException          CLI logic exception
     * @throws ConfigureAuthenticationException a problem occurred during the authentication process
     * @throws ConnectionUnavailableException when connection is unavailable
     */
    public static void removeQosPreClassify(CliMessenger messenger, CliLogger cliLogger, String interfaceName)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");

        // Removes the setting added by setQosPreClassify on the same interface.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no qos pre-classify"));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, Queueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // As in addQueueing, the type must match the object's class or the cast throws
        // ClassCastException; each case selects one removal overload.
        switch (queueing.getType()) {
            case CLASS_BASED:
                removeQueueing(messenger, cliLogger, policyName, className, ((ClassBasedQueueing) queueing));
                break;
            case PRIORITY:
                removeQueueing(messenger, cliLogger, policyName, className, ((PriorityQueueing) queueing));
                break;
            case FAIR:
                removeQueueing(messenger, cliLogger, policyName, className, ((FairQueueing) queueing));
                break;
            case NEXUS:
                removeQueueing(messenger, cliLogger, policyName, className, ((NexusQueueing) queueing));
                break;
            default:
                throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, NexusQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // As when adding, the bandwidth removal needs both a rate and a unit. Here the percent
        // forms are written with the literal words "percent" and "remaining percent" rather than
        // the unit's command string, for example "no bandwidth percent 20".
        if (queueing.getRate() != null && queueing.getRateUnit() != null) {
            String queueingCommand = "no bandwidth ";
            switch (queueing.getRateUnit()) {
                case PERCENT:
                    queueingCommand += "percent " + queueing.getRate();
                    break;
                case PERCENT_REMAINING:
                    queueingCommand += "remaining percent " + queueing.getRate();
                    break;
                case BPS:
                case KBPS:
                case MBPS:
                case GBPS:
                    String unit = queueing.getRateUnit().getCommandString();
                    queueingCommand += queueing.getRate() + " " + unit;
                    break;
                case REMAINING_RATIO:
                    queueingCommand += "remaining ratio " + queueing.getRate();
                    break;
                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }
            // The removal messages use PolicyMapType.QUEUING, as the Nexus add path does.
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        if (queueing.getPriorityLevel() != null) {
            // Priority level 1 gives "no priority level 1".
            String queueingCommand = "no priority level " + queueing.getPriorityLevel();
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand, PolicyMapType.QUEUING));
        }

        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            // The queue-limit removal follows the same three-way unit rule as the add path,
            // prefixed with "no ".
            String command = "no queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command, PolicyMapType.QUEUING));
        }
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, ClassBasedQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // The bandwidth removal text is built first, but it is sent last, after the queue-limit
        // removal; the add path uses the opposite order.
        String queueingCommand = "no bandwidth ";
        switch (queueing.getRateUnit()) {
            case KBPS:
                queueingCommand += queueing.getRate();
                break;
            case PERCENT:
                queueingCommand += "percent " + queueing.getRate();
                break;
            case PERCENT_REMAINING:
                queueingCommand += "remaining percent " + queueing.getRate();
                break;
            case REMAINING_RATIO:
                queueingCommand += "remaining ratio " + queueing.getRate();
                break;
            default:
                throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
        }
        // The offset clause is kept in the removal so it matches the line that was added.
        if (queueing.getUserDefinedOffset() != null)
            queueingCommand += " account user-defined " + queueing.getUserDefinedOffset();

        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            String command = "no queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            // The queue-limit removal goes out before the bandwidth removal.
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
        }

        // The bandwidth removal is the last message, for example "no bandwidth percent 30 account
        // user-defined 4".
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, PriorityQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // The same layout as the add path: level 2, PERCENT 10 and burst 1500 give "no priority
        // level 2 percent 10 1500".
        String queueingCommand = "no priority ";
        if (queueing.getPriorityLevel() != null)
            queueingCommand += "level " + queueing.getPriorityLevel() + " ";
        // Only KBPS and PERCENT are accepted; a null unit omits the rate.
        if (queueing.getRateUnit() != null) {
            switch (queueing.getRateUnit()) {
                case KBPS:
                    queueingCommand += queueing.getRate();
                    break;
                case PERCENT:
                    queueingCommand += "percent " + queueing.getRate();
                    break;
                default:
                    throw new RuntimeException("unhandled queueing rate unit: " + queueing.getRateUnit());
            }
        }
        if (queueing.getBurstSize() != null)
            queueingCommand += " " + queueing.getBurstSize();
        // A single message, as on the add path.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }

    public static void removeQueueing(CliMessenger messenger, CliLogger cliLogger, String policyName, String className, FairQueueing queueing)
            throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException
    {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (queueing == null) throw new IllegalArgumentException("queueing is null");

        // numQueues is appended when present; otherwise the text keeps a trailing space.
        String queueingCommand = "no fair-queue ";
        if (queueing.getNumQueues() != null)
            queueingCommand += queueing.getNumQueues();

        final QueueLimit queueLimit = queueing.getQueueDepth();
        if (queueLimit != null) {
            String command = "no queue-limit ";
            switch (queueLimit.getUnit()) {
                case PACKETS:
                    command += queueLimit.getValue();
                    break;
                case PERCENT:
                    command += String.format("%s %d", QueueLimit.Unit.PERCENT.getWriteCommand(), queueLimit.getValue());
                    break;
                default:
                    command += String.format("%d %s", queueLimit.getValue(), queueLimit.getUnit().getWriteCommand());
                    break;
            }
            // The queue-limit removal is sent first.
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
        }
        // "no fair-queue" goes out last, after any queue-limit removal.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, queueingCommand));
    }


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

        // Each type removes its thresholds one message at a time and then turns off its mode. For
        // COS the mode removal happens per threshold; for the other three it is sent once after
        // the loop.
        switch (randomDetect.getType()) {

            case COS:

                for (RandomDetectThreshold rdt : thresholds) {
                    // Each threshold must be a CosRandomDetectThreshold or the cast throws
                    // ClassCastException.
                    CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) rdt;

                    List<Integer> intValues = new ArrayList<Integer>();
                    for (Cos c : threshold.getCosValues()) {
                        intValues.add(c.getValue());
                    }
                    // COS enums are converted to their integer values before EntityUtils formats
                    // the list.
                    String cosValues = EntityUtils.listToString(intValues);

                    boolean isPercent = threshold.isPercent();
                    int minThreshold = threshold.getMinThreshold();
                    CosRandomDetectThreshold.Unit unit = threshold.getUnit();
                    int maxThreshold = threshold.getMaxThreshold();

                    // A class whose ClassMapType resolves to QUEUING is addressed under a QUEUING
                    // policy map; any other class uses QOS. The value depends only on className,
                    // so every pass of the loop gets the same result.
                    final ClassMapType classMapType = ClassMapType.getClassMapTypeForClass(className);
                    PolicyMapType policyMapType = PolicyMapType.QOS;
                    if (classMapType == ClassMapType.QUEUING) {
                        policyMapType = PolicyMapType.QUEUING;
                    }

                    String command = "no random-detect ";

                    // A threshold with no COS values, zero thresholds, no percent and no unit
                    // stands for the bare mode, so only "no random-detect cos-based" is sent.
                    if (cosValues.isEmpty() && minThreshold == 0 && !isPercent && maxThreshold == 0 && unit == null) {
                        command += "cos-based";
                    } else {

                        // Without COS values the aggregate form is used; otherwise the listed COS
                        // values are named.
                        if (cosValues.isEmpty()) {
                            command += "cos-based aggregate ";
                        } else {
                            command += "cos " + cosValues + " ";
                        }

                        command += "minimum-threshold ";
                        // "percent" is written only when isPercent is set and no unit is given.
                        // The unit's display name is written only when isPercent is false and a
                        // unit is given. A percent threshold with a unit gets neither. For
                        // example: "no random-detect cos-based aggregate minimum-threshold percent
                        // 20 maximum-threshold percent 40".
                        if (isPercent && unit == null) {
                            command += "percent ";
                        }
                        command += minThreshold + " ";
                        // The unit name follows the number for absolute thresholds.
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

                    // Sent under the policy-map type worked out above, unlike the other three
                    // types, which use the type-less message.
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command, policyMapType));

                    // When specific COS values were named, a second message also removes the
                    // cos-based mode itself.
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
                    // A null mark-probability denominator becomes an empty argument, leaving a
                    // trailing space: class 2 with thresholds 20 and 40 gives "no random-detect
                    // discard-class 2 20 40 ".
                    String command = String.format("no random-detect discard-class %s %s %s %s",
                            discardClassValue,
                            minThreshold,
                            maxThreshold,
                            (denominator == null ? "" : denominator));

                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // Sent once after the loop, even when there are no thresholds.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect discard-class-based"));

                break;

            case PRECEDENCE:

                for (RandomDetectThreshold rdt : thresholds) {
                    PrecedenceRandomDetectThreshold threshold = (PrecedenceRandomDetectThreshold) rdt;
                    // A threshold that is not a precedence threshold is written with the keyword
                    // rsvp in place of a number.
                    String precOrRsvp = threshold.isPrecedence() ? String.valueOf(threshold.getPrecedence().getValue()) : "rsvp";
                    int minThreshold = threshold.getMinThreshold();
                    int maxThreshold = threshold.getMaxThreshold();
                    Integer markProbDenominator = threshold.getMarkProbDenom();
                    String command = String.format("no random-detect precedence %s %s %s %s",
                            precOrRsvp, minThreshold, maxThreshold,
                            (markProbDenominator == null ? "" : markProbDenominator));

                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // The plain "no random-detect" line ends precedence-based detection after its
                // thresholds are removed.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect"));

                break;

            case DSCP:

                for (RandomDetectThreshold rdt : thresholds) {
                    DscpRandomDetectThreshold threshold = (DscpRandomDetectThreshold) rdt;
                    Dscp dscp = threshold.getDscp();
                    int minThreshold = threshold.getMinThreshold();
                    int maxThreshold = threshold.getMaxThreshold();
                    Integer denominator = threshold.getMarkProbDenom();
                    // DSCP 46, thresholds 20 and 40 and denominator 10 give "no random-detect dscp
                    // 46 20 40 10".
                    String command = String.format("no random-detect dscp %s %s %s %s",
                            dscp.getValue(), minThreshold, maxThreshold,
                            (denominator == null ? "" : denominator));
                    sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, command));
                }

                // Sent once after all DSCP thresholds.
                sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, "no random-detect dscp-based"));

                break;

            default:
                // The message contains the RandomDetect object's string form, not just its type.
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

        // Alarm 1 gives "no rmon alarm 1".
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

        // The removal repeats the community, for example "no rmon event 5 trap C".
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

        if (osType == CiscoOsType.NX_OS) {
            command += "type " + policyType.getType() + " ";
        }

        // Mirrors addServicePolicy: NX-OS always names the type, and IOS names it only for PERFMON
        // and MACE policies.
        if (osType == CiscoOsType.IOS && (PolicyMapType.PERFMON.equals(policyType) || PolicyMapType.MACE.equals(policyType))) {
            command += "type " + policyType.getType() + " ";
        }

        // direction
        command += direction.getDisplayName().toLowerCase() + " ";

        // policy name
        command += policyName;

        // For IOS QoS policy P1 in the input direction the interface command is "no service-policy
        // input P1".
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

        // As in setShaping, a queuing class is addressed under a QUEUING policy map and anything
        // else under QOS.
        final ClassMapType classMapType = ClassMapType.getClassMapTypeForClass(className);
        PolicyMapType policyMapType = PolicyMapType.QOS;
        if (classMapType == ClassMapType.QUEUING) {
            policyMapType = PolicyMapType.QUEUING;
        }

        // The same policy type is passed to the builder and used for the message, so the text
        // layout and the policy-map context match.
        String shapingCommand = buildRemoveShapingString(policyName, className, shaping, policyMapType);


        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(policyName, className, shapingCommand, policyMapType));
    }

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

        // Queuing policies use type-based forms. AVERAGE writes the rate and the unit's display
        // name; AVERAGE_PERCENT gives for example "no shape average percent 30"; PERCENT gives "no
        // shape percent 30". Other types throw IllegalArgumentException.
        if (policyType == PolicyMapType.QUEUING) {

            String shapeString;
            switch (shaping.getType()) {
                case AVERAGE:
                    // The unit's display name follows the rate, as in buildSetShapingString.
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

            // The shaping type's display name is lower-cased, so a type displayed as Average gives
            // "no shape average ".
            String shapingCommand = "no shape " + shaping.getType().getDisplayName().toLowerCase() + " ";

            // BPS writes the bare rate and PERCENT writes "percent N". Bursts and the offset are
            // not included, unlike in buildSetShapingString. Other units throw RuntimeException.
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

        // Removes the host line that addSnmpV2Host adds, with the same argument order.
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

        // The removal repeats the whole v3 host line, prefixed with "no".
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

        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }


        // The text comes from buildRemoveUserDefinedNbarProtocolString and is sent as a global
        // line.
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

        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }

        List<Integer> ports = settings.getPorts();
        PortRange portRange = settings.getPortRange();

        // As on the add path, the port list must not be null and at least one of the list and the
        // range must be given.
        if (ports.isEmpty() && (portRange == null)) {
            throw new IllegalArgumentException("no ports specified");
        }

        // ports OR range OR both
        String command = "no ip nbar custom " + protocolName;

        // The direction keyword mirrors the add builder: BOTH writes none.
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
        if (portRange != null) {
            // Protocol app1, SOURCE, udp and range 5000 to 5010 give "no ip nbar custom app1
            // source udp range 5000 5010".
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

        // Renaming goes through a dedicated RenameClassMapMessage, not a generic text message.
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

        // Policy maps are renamed through their own dedicated message type.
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

        // Collects single ports the same way remapNbarProtocol does.
        String portString = "";
        for (com.melritix.lanet.commons.nbar.custom.PortRange portRange : portMapInfo.getPorts()) {
            if (portRange.getEndPort() < 0) { // a negative end port marks a single port rather than a range
                portString += portRange.getStartPort() + " ";
            }
        }

        // The "default" form restores the built-in port mapping, for example "default ip nbar
        // port-map NAME tcp 80 "; the trailing space comes from the port loop.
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

        // The "no" form removes the value that changeMaxReservedBW set.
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

        // Configuration replacement goes through its own message type and carries only the
        // configuration name.
        sendMessage(messenger, cliLogger, new ConfigurationReplacementMessage(configurationName));
    }

    
    public static void setCompressionHeaderIp(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // The text is built by buildSetCompressionHeaderIpString and sent in the policy-map class
        // context.
        String compressionHeaderIpCommand = buildSetCompressionHeaderIpString(
                policyName,
                className,
                compressionHeaderIp);

        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        compressionHeaderIpCommand));
    }

    public static String buildSetCompressionHeaderIpString(
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // Only the compression type's CLI word follows the fixed prefix; the policy and class
        // names are checked for null but do not appear in the text.
        return "compression header ip " + compressionHeaderIp.getType().getCliCommand();
    }

    public static String buildRemoveCompressionHeaderIpString(
            final String policyName,
            final String className,
            final CompressionHeaderIp compressionHeaderIp) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        // The removal is the set text with "no " in front.
        return "no " + buildSetCompressionHeaderIpString(policyName, className, compressionHeaderIp);
    }

    public static void setDrop(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Drop drop
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (drop == null) {
            throw new IllegalArgumentException("drop is null");
        }

        // The Drop object is only null-checked; the command is always "drop".
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        "drop"));
    }

    public static void setLinkFragmentation(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String interfaceName,
            final PppMultilink pppMultilink
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (pppMultilink == null) {
            throw new IllegalArgumentException("pppMultilink is null");
        }

        // Exactly two messages are always sent. A delay of 10 gives "ppp multilink fragment delay
        // 10"; a null delay sends the removal instead, with a trailing space in the text.
        if (pppMultilink.getFragmentDelay() != null) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "ppp multilink fragment delay " + pppMultilink.getFragmentDelay()));
        } else {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "no ppp multilink fragment delay "));
        }

        // Interleave is then switched on or off to match isInterleave, so both settings follow the
        // object after the call.
        if (pppMultilink.isInterleave()) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "ppp multilink interleave"));
        } else {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericInterfaceModeMessage(
                            interfaceName,
                            "no ppp multilink interleave"));
        }
    }

    public static void addMarking(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Marking marking
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }

        // The text comes from buildAddMarkingString.
        String markingCommand = buildAddMarkingString(policyName, className, marking);
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        markingCommand));
    }

    public static String buildAddMarkingString(
            final String policyName,
            final String className,
            final Marking marking) {

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (marking == null) {
            throw new IllegalArgumentException("marking is null");
        }

        // Each marking type adds its own tail after "set ", and types without a case throw
        // RuntimeException. The same case list appears with "no set " in buildRemoveMarkingString.
        String markingCommand = "set ";
        switch (marking.getType()) {
            case DSCP:
                // includeIp and tunnel combine into four prefixes. includeIp true and tunnel false
                // give "set ip dscp " followed by the DSCP value.
                DscpMarking dscpMarking = (DscpMarking) marking;
                if (dscpMarking.isIncludeIp()) {
                    if (dscpMarking.isTunnel()) {
                        markingCommand += "ip dscp tunnel ";
                    } else {
                        markingCommand += "ip dscp ";
                    }
                } else {
                    if (dscpMarking.isTunnel()) {
                        markingCommand += "dscp tunnel ";
                    } else {
                        markingCommand += "dscp ";
                    }
                }
                markingCommand += dscpMarking.getDscpValue();
                break;

            case IP_PRECEDENCE:
                IpPrecedenceMarking ipPrecedenceMarking = (IpPrecedenceMarking) marking;
                if (ipPrecedenceMarking.isIncludeIp()) {
                    if (ipPrecedenceMarking.isTunnel()) {
                        markingCommand += "ip precedence tunnel ";
                    } else {
                        markingCommand += "ip precedence ";
                    }
                } else {
                    if (ipPrecedenceMarking.isTunnel()) {
                        markingCommand += "precedence tunnel ";
                    } else {
                        markingCommand += "precedence ";
                    }
                }
                markingCommand += ipPrecedenceMarking.getIpPrecedenceValue();
                break;

            case ATMCLP:
                markingCommand += "atm-clp";
                break;

            case FRDE:
                markingCommand += "fr-de";
                break;

            case COS:
                // COS markings write the value of the Cos object, for example "set cos 5".
                markingCommand += "cos " + ((CosMarking) marking).getCos().getValue();
                break;

            case DISCARD_CLASS:
                markingCommand += "discard-class " + ((DiscardClassMarking) marking).getDiscardClass();
                break;

            case QOS_GROUP:
                markingCommand += "qos-group " + ((QosGroupMarking) marking).getQosGroup();
                break;

            default:
                throw new RuntimeException("unhandled marking type: " + marking.getType());
        }

        return markingCommand;
    }

    public static void setNbarProtocolMapping(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String protocolName,
            final String ipProtocol,
            final List<Integer> ports) throws ConfigureIOException,
                                              CliConfigureException,
                                              ConfigureAuthenticationException,
                                              ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        }
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }
        if (ports.isEmpty()) {
            throw new IllegalArgumentException("ports must not be empty");
        }

        // Validation is repeated in the builder so it can be used without sending.
        String command = buildSetNbarProtocolMappingString(protocolName, ipProtocol, ports);
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericConfigurationMessage(command));
    }

    public static String buildSetNbarProtocolMappingString(
            final String protocolName,
            final String ipProtocol,
            final List<Integer> ports) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (ipProtocol == null) {
            throw new IllegalArgumentException("ipProtocol is null");
        }
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        }
        if (!ipProtocol.equals("tcp") && !ipProtocol.equals("udp")) {
            throw new IllegalArgumentException("ipProtocol must be either 'tcp' or 'udp'");
        }
        if (ports.isEmpty()) {
            throw new IllegalArgumentException("ports must not be empty");
        }

        // Protocol app1, tcp and ports 8080 and 8081 give "ip nbar port-map app1 tcp 8080 8081".
        final String command = String.format("ip nbar port-map %s %s %s",
                protocolName,
                ipProtocol,
                StringUtils.join(ports, " "));
        return command;
    }

    public static void setQosPreClassify(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String interfaceName
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // Enables pre-classification on the named interface; removeQosPreClassify undoes it.
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericInterfaceModeMessage(
                        interfaceName,
                        "qos pre-classify"));
    }

    public static void setRandomDetect(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final RandomDetect randomDetect
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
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

                for (RandomDetectThreshold threshold : thresholds) {
                    // Each threshold must be a CosRandomDetectThreshold or the cast throws
                    // ClassCastException.
                    CosRandomDetectThreshold cosThreshold = (CosRandomDetectThreshold) threshold;

                    List<Integer> intValues = new ArrayList<>();
                    for (Cos cos : cosThreshold.getCosValues()) {
                        intValues.add(cos.getValue());
                    }

                    String cosValues = EntityUtils.listToString(intValues);
                    boolean isPercent = cosThreshold.isPercent();
                    int minThreshold = cosThreshold.getMinThreshold();
                    CosRandomDetectThreshold.Unit unit = cosThreshold.getUnit();
                    int maxThreshold = cosThreshold.getMaxThreshold();

                    // The policy type is derived from the class name, as in removeRandomDetect and
                    // setShaping.
                    ClassMapType classType = ClassMapType.getClassMapTypeForClass(className);
                    PolicyMapType policyType = PolicyMapType.QOS;
                    if (classType == ClassMapType.QUEUING) {
                        policyType = PolicyMapType.QUEUING;
                    }

                    String command = "random-detect ";
                    // An all-empty threshold means only the mode, so "random-detect cos-based"
                    // alone is sent.
                    if (cosValues.isEmpty() && minThreshold == 0 && !isPercent && maxThreshold == 0 && unit == null) {
                        command += "cos-based";

                    } else {
                        if (cosValues.isEmpty()) {
                            command += "cos-based aggregate ";
                        } else {
                            command += "cos " + cosValues + " ";
                            // Before a threshold that names COS values, "random-detect cos-based"
                            // is sent to enable the mode. It is sent once per such threshold, so
                            // two of them send it twice.
                            String cmd = "random-detect cos-based";
                            sendMessage(messenger,
                                    cliLogger,
                                    MessageFactory.makeGenericClassModeMessage(
                                            policyName,
                                            className,
                                            cmd,
                                            policyType));
                        }

                        // The same percent and unit rules as the removal apply: "percent" only
                        // with isPercent and no unit, the unit name only without isPercent. For
                        // example "random-detect cos 3 minimum-threshold 20 packets
                        // maximum-threshold 40 packets", assuming the unit's display name is
                        // packets.
                        command += "minimum-threshold ";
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

                    // Sent under the derived policy type, after any mode-enabling message.
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command,
                                    policyType));
                }
                break;

            case DISCARD_CLASS:

                // For discard-class, the mode is enabled once before the thresholds, the reverse
                // of the removal order.
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect discard-class-based"));

                for (RandomDetectThreshold threshold : thresholds) {
                    int classValue = ((DiscardClassRandomDetectThreshold) threshold).getDiscardClassValue();
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    // Class 2, min 20, max 40 and denominator 10 give "random-detect discard-class
                    // 2 20 40 10"; a null denominator leaves a trailing space.
                    String command = String.format("random-detect discard-class %s %s %s %s",
                            classValue,
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }

                break;

            case PRECEDENCE:

                // The plain "random-detect" line is sent first for precedence-based detection.
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect"));

                for (RandomDetectThreshold threshold : thresholds) {
                    PrecedenceRandomDetectThreshold prdt = (PrecedenceRandomDetectThreshold) threshold;
                    // Non-precedence thresholds use rsvp in place of the precedence number.
                    String precedence = prdt.isPrecedence() ?
                            String.valueOf(prdt.getPrecedence().getValue()) :
                            "rsvp";
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    // Precedence 3, min 20 and max 40 with no denominator give "random-detect
                    // precedence 3 20 40 ".
                    String command = String.format("random-detect precedence %s %s %s %s",
                            precedence,
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }
                break;

            case DSCP:

                // DSCP-based mode is enabled once before any DSCP thresholds.
                sendMessage(messenger,
                        cliLogger,
                        MessageFactory.makeGenericClassModeMessage(
                                policyName,
                                className,
                                "random-detect dscp-based"));

                for (RandomDetectThreshold threshold : thresholds) {
                    Dscp dscp = ((DscpRandomDetectThreshold) threshold).getDscp();
                    int min = threshold.getMinThreshold();
                    int max = threshold.getMaxThreshold();
                    Integer mark = threshold.getMarkProbDenom();

                    // DSCP 46, min 20, max 40 and denominator 10 give "random-detect dscp 46 20 40
                    // 10".
                    String command = String.format("random-detect dscp %s %s %s %s",
                            dscp.getValue(),
                            min,
                            max,
                            mark != null ? mark : "");
                    sendMessage(messenger,
                            cliLogger,
                            MessageFactory.makeGenericClassModeMessage(
                                    policyName,
                                    className,
                                    command));
                }
                break;

            default:
                throw new IllegalArgumentException("unhandled random detect type: " + randomDetect.getType());
        }

        // ECN is turned on only after the thresholds are in place; a false flag sends nothing and
        // does not remove an existing ECN line.
        if (randomDetect.isEcn()) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericClassModeMessage(
                            policyName,
                            className,
                            "random-detect ecn"));
        }

        // A constant of 9 gives "random-detect exponential-weighting-constant 9"; null sends
        // nothing.
        if (randomDetect.getExpWeightedConstant() != null) {
            sendMessage(messenger,
                    cliLogger,
                    MessageFactory.makeGenericClassModeMessage(
                            policyName,
                            className,
                            "random-detect exponential-weighting-constant " + randomDetect.getExpWeightedConstant()));
        }
    }

    public static void setShaping(
            final CliMessenger messenger,
            final CliLogger cliLogger,
            final String policyName,
            final String className,
            final Shaping shaping
            ) throws ConfigureIOException,
                     CliConfigureException,
                     ConfigureAuthenticationException,
                     ConnectionUnavailableException
    {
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

        // The class name decides the policy type: QUEUING classes get a QUEUING policy, all others
        // QOS.
        ClassMapType classType = ClassMapType.getClassMapTypeForClass(className);
        PolicyMapType policyType = PolicyMapType.QOS;
        if (classType == ClassMapType.QUEUING) {
            policyType = PolicyMapType.QUEUING;
        }

        // The same derived type is used for the text and for the message, so the command layout
        // matches the policy-map context.
        String command = buildSetShapingString(policyName, className, shaping, policyType);

        // Sent with the derived policy type through the four-argument class-mode message.
        sendMessage(messenger,
                cliLogger,
                MessageFactory.makeGenericClassModeMessage(
                        policyName,
                        className,
                        command,
                        policyType));
    }


    public static String buildSetShapingString(String policyName, String className, Shaping shaping, PolicyMapType policyType) {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (shaping == null) throw new IllegalArgumentException("shaping is null");
        if (policyType == null) throw new IllegalArgumentException("policyType is null");

        // Queuing policies accept only the type-based forms and ignore bursts and the offset.
        // AVERAGE with 100 gives "shape average 100 " followed by the unit's display name; other
        // types throw IllegalArgumentException.
        if (policyType == PolicyMapType.QUEUING) {
            switch (shaping.getType()) {
                case AVERAGE:
                    // The rate unit is read only for AVERAGE; the percent forms do not use it.
                    return "shape average " +
                            shaping.getRate() +
                            " " + shaping.getRateUnit().getDisplayName();
                case AVERAGE_PERCENT:
                    return "shape average percent " + shaping.getRate();
                case PERCENT:
                    return "shape percent " + shaping.getRate();
                default:
                    throw new IllegalArgumentException("Invalid shaping type: " + shaping.getType());
            }
        }

        // The shaping type's display name is lower-cased to form the keyword, such as average for
        // a type displayed as Average.
        String command = "shape " + shaping.getType().getDisplayName().toLowerCase() + " ";

        // BPS takes byte burst sizes and PERCENT takes burst times in milliseconds; any other unit
        // throws RuntimeException.
        switch (shaping.getRateUnit()) {
            case BPS:
                command += shaping.getRate();
                // The excess burst is written only when a committed burst is present: rate
                // 1000000, burst 8000 and excess 8000 give "shape average 1000000 8000 8000".
                if (shaping.getBurstSize() != null) {
                    command += " " + shaping.getBurstSize();
                    if (shaping.getExcessBurstSize() != null)
                        command += " " + shaping.getExcessBurstSize();
                }
                break;
            case PERCENT:
                command += "percent " + shaping.getRate();
                // Percent shaping adds times with "ms": "shape average percent 20 250 ms 250 ms"
                // when both times are set.
                if (shaping.getBurstTime() != null) {
                    command += " " + shaping.getBurstTime() + " ms";
                    if (shaping.getExcessBurstTime() != null)
                        command += " " + shaping.getExcessBurstTime() + " ms";
                }
                break;
            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }
        // The offset is added for both BPS and PERCENT, for example " account user-defined 4".
        if (shaping.getUserDefinedOffset() != null) {
            command += " account user-defined " + shaping.getUserDefinedOffset();
        }
        return command;
    }

    public static void unnestPolicyMap(CliMessenger messenger, CliLogger cliLogger, String upperPolicyName, String className, String nestedPolicyName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (upperPolicyName == null) throw new IllegalArgumentException("upperPolicyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (nestedPolicyName == null) throw new IllegalArgumentException("nestedPolicyName is null");

        // No type keyword and no policy type are used, even for a queuing child, unlike
        // nestPolicyMap.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(upperPolicyName, className, "no service-policy " + nestedPolicyName));
    }

    public static void setInterfaceDescription(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String description) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        if (description == null) throw new IllegalArgumentException("description is null");

        // The description text is appended as given, with no quoting.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "description " + description));
    }

    public static void setInterfaceSpeed(CliMessenger messenger, CliLogger cliLogger, String interfaceName, long speed) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        // Zero is accepted; only negative speeds are rejected.
        if (speed < 0) throw new IllegalArgumentException("speed is less than 0");

        // Speed 10000 gives "bandwidth 10000" on the interface; resetInterfaceSpeed sends the "no"
        // form.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "bandwidth " + String.valueOf(speed)));
    }

    public static void setFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");

        // Three fixed settings are sent in order: top 200, cache timeout 10000 and sorting by
        // bytes.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("top 200"));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("cache-timeout 10000"));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("sort-by bytes"));
    }

    public static void setFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger, IpFlowTopTalkers flowTopTalkers) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (flowTopTalkers == null) throw new IllegalArgumentException("flowTopTalkers is null");

        int numFlowTopTalkers = flowTopTalkers.getNumTopTalkers();

        // The count must lie between 1 and 200 inclusive.
        if (numFlowTopTalkers < 1 || numFlowTopTalkers > 200) {
            throw new IllegalArgumentException("numFlowTopTalkers out of range");
        }

        boolean sortByPackets = flowTopTalkers.isSortByPackets();
        // isSortByPackets chooses between the packets and bytes sort keywords.
        String sortBy = sortByPackets ? "sort-by packets" : "sort-by bytes";

        // Only the count and the sort order are sent; no cache-timeout command is sent in this
        // variant.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("top " + Integer.valueOf(numFlowTopTalkers).toString()));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(sortBy));

    }

    public static void disableFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");

        // Removes the whole top-talkers configuration with one global line.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip flow-top-talkers"));
    }

    public static void addFlowTopTalkersMatch(CliMessenger messenger, CliLogger cliLogger, FlowTopTalkersMatch matchStatement) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (matchStatement == null) throw new IllegalArgumentException("FlowTopTalkersMatch object is null");

        // The text comes from buildAddFlowTopTalkersMatchString and goes into the top-talkers
        // context.
        String addMatch = buildAddFlowTopTalkersMatchString(matchStatement);

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(addMatch));
    }

    public static String buildAddFlowTopTalkersMatchString(FlowTopTalkersMatch matchStatement) {

        if (matchStatement == null) throw new IllegalArgumentException("FlowTopTalkersMatch object is null");
        // The text starts with "match " and each type adds its tail; UNKNOWN replaces the whole
        // string with the stored raw text.
        String addMatch = "match ";

        switch (matchStatement.getType()) {

            case UNKNOWN:
                addMatch = ((UnknownFlowTopTalkersMatch) matchStatement).getUnknownMatchString();
                break;
            case SRC_ADDRESS:
            case DST_ADDRESS:
            case NEXT_HOP_ADDRESS:
                // a prefix-length mask ("/24") follows the address directly, a dotted mask after a space
                String delimiter = ((AddressMatch) matchStatement).getMask().startsWith("/") ? "" : " ";
                // The three address types share one case, so the concrete class picks the keyword.
                // A next-hop address A with mask /24 gives "match nexthop-address A/24"; a dotted
                // mask M gives "match nexthop-address A M".
                if (matchStatement instanceof NextHopAddressMatch) {
                    addMatch += "nexthop-address ";
                } else if (matchStatement instanceof SourceAddressMatch) {
                    addMatch += "source address ";
                } else if (matchStatement instanceof DestinationAddressMatch) {
                    addMatch += "destination address ";
                } else {
                    throw new IllegalArgumentException("Unsupported address match type");
                }
                // Address and mask are read through AddressMatch, so each subclass supplies its
                // own values.
                addMatch += ((AddressMatch) matchStatement).getAddress() + delimiter + ((AddressMatch) matchStatement).getMask();
                break;
            case BYTE_RANGE:

                ByteRangeMatch m = (ByteRangeMatch) matchStatement;
                Long minLength = m.getMinByteNum(), maxLength = m.getMaxByteNum();
                // Both bounds are optional: min 100 and max 1500 give "match byte-range min 100
                // max 1500"; with neither set the text is "match byte-range".
                addMatch += "byte-range";

                if (minLength != null)
                    addMatch += " min " + minLength.toString();
                if (maxLength != null)
                    addMatch += " max " + maxLength.toString();

                break;
            case SRC_AS_NUMBER:
            case DST_AS_NUMBER:

                // Destination and source AS numbers are told apart by class. An object of neither
                // class adds nothing, leaving "match ".
                if (matchStatement instanceof DestinationAsMatch)
                    addMatch += "destination as " + ((DestinationAsMatch) matchStatement).getAsNum();
                else if (matchStatement instanceof SourceAsMatch)
                    addMatch += "source as " + ((SourceAsMatch) matchStatement).getAsNum();

                break;
            case DIRECTION:

                // The direction is appended in its string form.
                addMatch += "direction " + ((DirectionMatch) matchStatement).getDirection();
                break;
            case CLASS:
                // The class-map name is taken from the IpFttClassMatch.
                addMatch += "class-map " + ((IpFttClassMatch) matchStatement).getClassMap();
                break;
            case NUM_INPUT_INTERFACE:
                // Input and output interfaces use separate match types and keywords.
                addMatch += "input-interface " + ((NumberedInputInterfaceMatch) matchStatement).getInterfaceName();
                break;
            case NUM_OUTPUT_INTERFACE:
                addMatch += "output-interface " + ((NumberedOutputInterfaceMatch) matchStatement).getInterfaceName();
                break;
            case PACKET_RANGE:

                PacketRangeMatch prm = (PacketRangeMatch) matchStatement;
                // Packet range follows the same optional min and max layout as byte range.
                Long minPacketLength = prm.getMinPacketNum(), maxPacketLength = prm.getMaxPacketNum();
                addMatch += "packet-range";

                if (minPacketLength != null)
                    addMatch += " min " + minPacketLength.toString();
                if (maxPacketLength != null)
                    addMatch += " max " + maxPacketLength.toString();

                break;
            case SRC_PORT_RANGE:

                SourcePortRangeMatch sprm = (SourcePortRangeMatch) matchStatement;
                // Source port range: min 1024 and max 2048 give "match source port min 1024 max
                // 2048".
                Integer minSrcPort = sprm.getMinPortNum(), maxSrcPort = sprm.getMaxPortNum();
                addMatch += "source port";

                if (minSrcPort != null)
                    addMatch += " min " + minSrcPort.toString();
                if (maxSrcPort != null)
                    addMatch += " max " + maxSrcPort.toString();

                break;
            case DST_PORT_RANGE:

                DestinationPortRangeMatch dprm = (DestinationPortRangeMatch) matchStatement;
                Integer minDstPort = dprm.getMinPortNum(), maxDstPort = dprm.getMaxPortNum();
                addMatch += "destination port";

                if (minDstPort != null)
                    addMatch += " min " + minDstPort.toString();
                if (maxDstPort != null)
                    addMatch += " max " + maxDstPort.toString();

                break;
            // TCP and UDP are written by name with a trailing space, for example "match protocol
            // tcp "; other numbers are written as digits, for example "match protocol 47".
            case IP_FTT_PROTOCOL:
                // 6 and 17 are the IP protocol numbers of TCP and UDP
                if (((ProtocolIpFttMatch) matchStatement).getProtocol() == 6) addMatch += "protocol tcp ";
                else if (((ProtocolIpFttMatch) matchStatement).getProtocol() == 17) addMatch += "protocol udp ";
                else addMatch += "protocol " + ((ProtocolIpFttMatch) matchStatement).getProtocol();
                break;
            case SAMPLER:
                addMatch += "flow-sampler " + ((SamplerMatch) matchStatement).getSamplerName();
                break;
            case TOS:
                addMatch += "tos";
                // The plain TOS service writes only the value: "match tos 5". Other services
                // insert their lower-cased display name between tos and the value.
                if (((TosMatch) matchStatement).getService() != TosMatch.Service.TOS) {
                    addMatch += " " + ((TosMatch) matchStatement).getService().getDisplayName().toLowerCase();
                }
                addMatch += " " + ((TosMatch) matchStatement).getValue();
                break;
            default:
                throw new RuntimeException("unhandled flow top talkers match type" + matchStatement.getType());
        }
        return addMatch;
    }

    public static void removeFlowTopTalkersMatch(CliMessenger messenger, CliLogger cliLogger, FlowTopTalkersMatch matchStatement) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (matchStatement == null) throw new IllegalArgumentException("FlowTopTalkersMatch object is null");

        // The text comes from buildRemoveFlowTopTalkersMatchString.
        String addMatch = buildRemoveFlowTopTalkersMatchString(matchStatement);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(addMatch));
    }


    public static String buildRemoveFlowTopTalkersMatchString( FlowTopTalkersMatch matchStatement ) {
        if ( matchStatement == null ) {
            throw new IllegalArgumentException( "FlowTopTalkersMatch object is null" );
        }
        // Mirrors the add builder with "no match ". BYTE_RANGE and PACKET_RANGE reuse the add
        // builder and prefix its whole text with "no "; the other types are rebuilt here.
        String addMatch = "no match ";
        switch ( matchStatement.getType() ) {
            case UNKNOWN:
                // UNKNOWN puts "no " in front of the raw stored text, discarding the prefix.
                addMatch = "no " + ( ( UnknownFlowTopTalkersMatch ) matchStatement ).getUnknownMatchString();
                break;
            case SRC_ADDRESS:
            case DST_ADDRESS:
            case NEXT_HOP_ADDRESS:
                String delimiter;
                // A mask beginning with a slash follows the address directly; any other mask is
                // separated by a space.
                if ( ( ( AddressMatch ) matchStatement ).getMask().startsWith( "/" ) ) {
                    delimiter = "";
                } else {
                    delimiter = " ";
                }
                if ( matchStatement instanceof NextHopAddressMatch ) {
                    addMatch += "nexthop-address "
                                + ( ( NextHopAddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( NextHopAddressMatch ) matchStatement ).getMask();
                } else if ( matchStatement instanceof SourceAddressMatch ) {
                    addMatch += "source address "
                                + ( ( AddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( AddressMatch ) matchStatement ).getMask();
                } else if ( matchStatement instanceof DestinationAddressMatch ) {
                    addMatch += "destination address "
                                + ( ( DestinationAddressMatch ) matchStatement ).getAddress()
                                + delimiter
                                + ( ( DestinationAddressMatch ) matchStatement ).getMask();
                } else {
                    throw new IllegalArgumentException( "Unsupported address match type" );
                }
                break;
            case BYTE_RANGE:
                // Reusing the add text gives, for example, "no match byte-range min 100 max 1500".
                addMatch = "no " + buildAddFlowTopTalkersMatchString( matchStatement );
                break;
            case SRC_AS_NUMBER:
            case DST_AS_NUMBER:
                if ( matchStatement instanceof DestinationAsMatch ) {
                    addMatch += "destination as " + ( ( DestinationAsMatch ) matchStatement ).getAsNum();
                } else if ( matchStatement instanceof SourceAsMatch ) {
                    addMatch += "source as " + ( ( SourceAsMatch ) matchStatement ).getAsNum();
                }
                break;
            case DIRECTION:
                addMatch += "direction " + ( ( DirectionMatch ) matchStatement ).getDirection();
                break;
            case CLASS:
                addMatch += "class-map " + ( ( IpFttClassMatch ) matchStatement ).getClassMap();
                break;
            case NUM_INPUT_INTERFACE:
                addMatch += "input-interface " + ( ( NumberedInputInterfaceMatch ) matchStatement ).getInterfaceName();
                break;
            case NUM_OUTPUT_INTERFACE:
                addMatch += "output-interface " + ( ( NumberedOutputInterfaceMatch ) matchStatement ).getInterfaceName();
                break;
            case PACKET_RANGE:
                // Packet range is removed by the same reuse of the add text.
                addMatch = "no " + buildAddFlowTopTalkersMatchString( matchStatement );
                break;
            case SRC_PORT_RANGE:
                SourcePortRangeMatch sprm = ( SourcePortRangeMatch ) matchStatement;
                Integer minSrcPort = sprm.getMinPortNum();
                Integer maxSrcPort = sprm.getMaxPortNum();
                addMatch += "source port";
                if ( minSrcPort != null ) {
                    addMatch += " min " + minSrcPort.toString();
                }
                if ( maxSrcPort != null ) {
                    addMatch += " max " + maxSrcPort.toString();
                }
                break;
            case DST_PORT_RANGE:
                DestinationPortRangeMatch dprm = ( DestinationPortRangeMatch ) matchStatement;
                Integer minDstPort = dprm.getMinPortNum();
                Integer maxDstPort = dprm.getMaxPortNum();
                addMatch += "destination port";
                if ( minDstPort != null ) {
                    addMatch += " min " + minDstPort.toString();
                }
                if ( maxDstPort != null ) {
                    addMatch += " max " + maxDstPort.toString();
                }
                break;
            case IP_FTT_PROTOCOL:
                if ( ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol() == 6 ) {
                    addMatch += "protocol tcp ";
                } else if ( ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol() == 17 ) {
                    addMatch += "protocol udp ";
                } else {
                    addMatch += "protocol " + ( ( ProtocolIpFttMatch ) matchStatement ).getProtocol();
                }
                break;
            case SAMPLER:
                addMatch += "flow-sampler " + ( ( SamplerMatch ) matchStatement ).getSamplerName();
                break;
            case TOS:
                addMatch += "tos";
                if ( ( ( TosMatch ) matchStatement ).getService() != TosMatch.Service.TOS ) {
                    addMatch += " " + ( ( TosMatch ) matchStatement ).getService().getDisplayName().toLowerCase();
                }
                addMatch += " " + ( ( TosMatch ) matchStatement ).getValue();
                break;
            default:
                throw new RuntimeException( "unhandled flow top talkers match type" + matchStatement.getType() );
        }
        return addMatch;
    }

    public static void removeIwanDomain( CliMessenger messenger, CliLogger cliLogger, String domainName ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( domainName, "domainName can't be null!" );
        // An empty name is rejected as well as a null one, before the command is built.
        ValidationUtils.checkEmptyString( domainName );
        // The removal is "no " in front of the exact command IwanDomainMode uses to enter the
        // domain.
        String removeDomainCmd = "no " + IwanDomainMode.buildEnterIwanDomainModeCommand( domainName );
        sendMessage( messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage( removeDomainCmd ) );
    }

    public static void addIwanDomain( CliMessenger messenger, CliLogger cliLogger, IwanDomainEntity ide ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( ide, "iwanDomainEntity is null" );
        // The domain name and VRF are passed with every message, so each one enters its own
        // section context.
        String domainName = ide.getName();
        String vrf = ide.getVrf();
        // Border router settings are sent first, one message per non-null field: source interface,
        // collector, password, then master location.
        if ( ide.hasBorderRouter() ) {
            IwanDomainBREntity borderRouter = ide.getBorderRouter();
            String cmd = null;
            if ( borderRouter.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", borderRouter.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
            if ( borderRouter.getCollectorIp() != null ) {
                // The collector address is formatted and an optional port appended, for example
                // "collector X port 9995".
                cmd = String.format( "collector %s", borderRouter.getCollectorIp().format() );
                if ( borderRouter.getCollectorPort() != null ) {
                    cmd += " port " + borderRouter.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }

            // The password is sent as plain command text.
            if ( borderRouter.getPassword() != null ) {
                cmd = String.format( "password %s", borderRouter.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
            if ( borderRouter.getMasterLocation() != null ) {
                cmd = String.format( "master %s", borderRouter.getMasterLocation() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainBorderRouterMessage( domainName, vrf, cmd ) );
            }
        }

        // The branch master-controller section follows with the same field order, ending with the
        // hub location.
        if ( ide.hasMasterControllerBranch() ) {

            IwanDomainMCBranchEntity masterControllerBranch = ide.getMasterControllerBranch();
            String cmd = null;
            if ( masterControllerBranch.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", masterControllerBranch.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerBranch.getCollectorIp() != null ) {
                cmd = String.format( "collector %s", masterControllerBranch.getCollectorIp().format() );
                if ( masterControllerBranch.getCollectorPort() != null ) {
                    cmd += " port " + masterControllerBranch.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerBranch.getPassword() != null ) {
                cmd = String.format( "password %s", masterControllerBranch.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }
            if ( masterControllerBranch.getHubLocation() != null ) {
                // The hub location is an address formatted through its format() method.
                cmd = String.format( "hub %s", masterControllerBranch.getHubLocation().format() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerBranchMessage( domainName, vrf, cmd ) );
            }

        }

        // The hub master-controller section comes third; besides the shared fields it has load
        // balancing and per-class settings.
        if ( ide.hasMasterControllerHub() ) {

            IwanDomainMCHubEntity masterControllerHub = ide.getMasterControllerHub();
            String cmd = null;
            if ( masterControllerHub.getSourceInterface() != null ) {
                cmd = String.format( "source-interface %s", masterControllerHub.getSourceInterface() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerHub.getCollectorIp() != null ) {
                cmd = String.format( "collector %s", masterControllerHub.getCollectorIp().format() );
                if ( masterControllerHub.getCollectorPort() != null ) {
                    cmd += " port " + masterControllerHub.getCollectorPort();
                }
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            // load-balance is sent only when enabled; String.format with no arguments just returns
            // the literal.
            if ( masterControllerHub.isLoadBalance() ) {
                cmd = String.format( "load-balance" );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            if ( masterControllerHub.getPassword() != null ) {
                cmd = String.format( "password %s", masterControllerHub.getPassword() );
                sendMessage( messenger,
                             cliLogger,
                             MessageFactory.makeGenericIwanDomainMasterControllerHubMessage( domainName, vrf, cmd ) );
            }

            // Each class sequence sends its path preference, then its DSCP matches, each in the
            // context of that class's name and sequence number.
            Set<IwanDomainMCHubClassSequence> classesSet = masterControllerHub.getClassesSet();
            for ( IwanDomainMCHubClassSequence aClassSequence : classesSet ) {
                String className = aClassSequence.getName();
                Integer sequenceNumber = aClassSequence.getSequence();
                String pathPreference = aClassSequence.getPathPreference();
                List<String> fallbacks = aClassSequence.getPathPreferenceFallbacks();
                Set<IwanDomainMCHubMatchDscpStatements> matchesSet = aClassSequence.getMatchesSet();

                // A path preference with fallbacks gives "path-preference P1 fallback P2 P3"; the
                // fallback list must not be null, since isEmpty is called on it.
                if ( pathPreference != null ) {
                    cmd = String.format( "path-preference %s", pathPreference );
                    if ( !fallbacks.isEmpty() ) {
                        cmd += " fallback ";
                        Iterator<String> iter = fallbacks.iterator();
                        while ( iter.hasNext() ) {
                            String fallback = iter.next();
                            cmd += fallback;
                            if ( iter.hasNext() ) {
                                cmd += " ";
                            }
                        }
                    }
                    sendMessage( messenger,
                                 cliLogger,
                                 MessageFactory.makeGenericIwanDomainMasterControllerHubClassMessage( domainName,
                                                                                                      vrf,
                                                                                                      className,
                                                                                                      sequenceNumber,
                                                                                                      cmd ) );
                }
                for ( IwanDomainMCHubMatchDscpStatements matchStatement : matchesSet ) {
                    DSCPType dscpValue = matchStatement.getDscpValue();
                    IwanDomainMCHubMatchDscpStatements.Type policyType = matchStatement.getPolicyType();
                    Set<IwanDomainMCHubCustomPolicyThresholds> customThresholdsSet =
                                                                                   matchStatement.getCustomThresholdsSet();
                    // Non-custom policies send one line, "match dscp" with the DSCP description
                    // and "policy" with the policy's CLI word. Custom policies instead send one
                    // message per threshold.
                    if ( !policyType.isCustomType() ) {
                        cmd = String.format( "match dscp %s policy %s", dscpValue.description(), policyType.getCli() );
                        sendMessage( messenger,
                                     cliLogger,
                                     MessageFactory.makeGenericIwanDomainMasterControllerHubClassMessage( domainName,
                                                                                                          vrf,
                                                                                                          className,
                                                                                                          sequenceNumber,
                                                                                                          cmd ) );
                    } else {
                        // Custom threshold messages also carry the DSCP value and policy type, so
                        // they are entered beneath that match.
                        for ( IwanDomainMCHubCustomPolicyThresholds customThresh : customThresholdsSet ) {
                            Integer priorityNumber = customThresh.getPriorityNumber();
                            IwanDomainMCHubCustomPolicyThresholds.Type thresholdType = customThresh.getThresholdType();
                            Integer thresholdValue = customThresh.getThresholdValue();
                            // Priority 1 and value 50 give "priority 1 " followed by the threshold
                            // type's CLI word, then " threshold 50". Both numbers must be non-null
                            // for %d.
                            cmd = String.format( "priority %d %s threshold %d",
                                                 priorityNumber,
                                                 thresholdType.getCli(),
                                                 thresholdValue );
                            sendMessage( messenger,
                                         cliLogger,
                                         MessageFactory.makeGenericIwanDomainMasterControllerHubClassesCustomThresholdMessage( domainName,
                                                                                                                               vrf,
                                                                                                                               className,
                                                                                                                               sequenceNumber,
                                                                                                                               dscpValue,
                                                                                                                               policyType,
                                                                                                                               cmd ) );
                        }
                    }
                }
            }
        }

        // Interface path assignments are sent last, after the domain sections: each pair gives
        // "domain D path P" in the mode of its interface.
        if ( ide.hasBorderRouter() ) {
            IwanDomainBREntity br = ide.getBorderRouter();
            if ( !br.getInterfacePathPairs().isEmpty() ) {
                for ( ImmutablePair<String, String> ip : br.getInterfacePathPairs() ) {
                    String interfaceName = ip.getFirst();
                    String path = ip.getSecond();
                    String cmd = String.format( "domain %s path %s", domainName, path );
                    sendMessage( messenger,
                                 cliLogger,
                                 MessageFactory.makeGenericInterfaceModeMessage( interfaceName, cmd ) );
                }
            }
        }
    }

    public static void removeFlowExporter( CliMessenger messenger, CliLogger cliLogger, FlowExporter flowExporter ) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull( messenger, "messenger is null" );
        ValidationUtils.checkNull( flowExporter, "flow exporter can't be null!" );
        ValidationUtils.checkNull( flowExporter.getName(), "flow exporter must have a name!" );
        ValidationUtils.checkEmptyString( flowExporter.getName() );
        // The removal is "no " in front of the exporter's enter-mode command built from its name.
        String removeFlowExporterCmd = "no "
                                       + FlowExporterMode.buildEnterFlowExporterModeCommand( flowExporter.getName() );

        sendMessage( messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage( removeFlowExporterCmd ) );
    }


/* ------------------------ GLOBAL FLOW EXPORTER MANAGEMENT -------------------------- */

   public static void addEditFlowExporter(CliMessenger messenger, CliLogger cliLogger, FlowExporter fe) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fe, "flow exporter can\'t be null!");
      ValidationUtils.checkNull(fe.getName(), "flow exporter must have a name!");
      ValidationUtils.checkEmptyString(fe.getName());

      // The name is used as the context of every exporter message below.
      String feName = fe.getName();

      // Only failures of the option-table commands are collected here; failures of the earlier
      // commands propagate at once and stop the method.
      List<String> configExceptions = new ArrayList<>();

      if (fe.hasDescription()) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "description " + fe.getDescription()));
      }

      // NETFLOW_V9 sends no export-protocol line; any other export type sends its CLI word.
      if (fe.getExportType() != FlowExporter.ExportType.NETFLOW_V9) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "export-protocol " + fe.getExportType().getCli()));
      }

      if (fe.hasDestination()) {
         // The formatted destination address can be followed by a VRF, giving "destination A vrf
         // V".
         String dst = "destination " + fe.getDestination().format();
         if (fe.hasVrf()) {
            dst += (" vrf " + fe.getVrf());
         }
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, dst));
      }

      if (fe.hasSourceInterface()) {
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "source " + fe.getSourceInterface()));
      }

      if (fe.hasTransport()) {
         // The transport pair's first and second values are written with a space between them.
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "transport " + fe.getTransport().getFirst() + " " + fe.getTransport().getSecond()));
      }

      if (fe.hasTemplateDataTimeout()) {
         // The template data timeout is sent only when set.
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, "template data timeout " + fe.getTemplateDataTimeout()));
      }

      if (fe.hasOptionTables()) {
         // Each option table gives "option NAME", with " timeout N" added when a value is set. A
         // failed option is recorded and the loop moves on to the next one.
         for (Iterator<Map.Entry<String, Integer>> it = fe.getOptionTables().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> optionTableNameToTimeoutSet = it.next();

            String sb = "option " + optionTableNameToTimeoutSet.getKey();

            Integer timeoutValue = optionTableNameToTimeoutSet.getValue();
            if (timeoutValue != null) {
               sb = sb + " timeout " + timeoutValue;
            }
            try {
               sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowExporterMessage(feName, sb));
            } catch (CliConfigureException cce) {
               // A newline is appended to each message before it is stored.
               configExceptions.add(cce.getMessage() + "\n");
               // TODO: how to hanlde the cli exception?
            }
         }
      }

      // The stored messages are joined through List.toString, so the text reads like "multiple cli
      // configure exceptions:" followed by a newline and [msg1, msg2] in brackets.
      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException("multiple cli configure exceptions:\n" + configExceptions);
      }

   }

/* ------------------------------  FLOW RECORD CONFIG MANAGEMENT ----------------------------*/

   public static void removeFlowRecordConfig(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecordConfig) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecordConfig, "flowRecordConfig can\'t be null!");
      ValidationUtils.checkNull(flowRecordConfig.getName(), "flowRecordConfig must have a name!");
      ValidationUtils.checkEmptyString(flowRecordConfig.getName());

      // The enter-mode command is built from the whole config object, not just its name.
      String removeFlowRecordCmd = "no " + FlowRecordConfigMode.buildEnterFlowRecordConfigModeCommand(flowRecordConfig);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeFlowRecordCmd));
   }


   public static void addEditFlowRecordConfig(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecordConfig) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecordConfig, "flowRecordConfig can\'t be null!");
      ValidationUtils.checkNull(flowRecordConfig.getName(), "flowRecordConfig must have a name!");
      ValidationUtils.checkEmptyString(flowRecordConfig.getName());

      // cmd is reused for each line; the description is sent first and a failure there propagates
      // immediately.
      String cmd = null;

      // set description
      if (flowRecordConfig.hasDescription()) {
         cmd = "description " + flowRecordConfig.getDescription();
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
      }

      // From here on, CliConfigureExceptions are collected so every match and collect field is
      // still tried.
      List<String> configExceptions = new ArrayList<>();
      //set match fields
      for (String matchField : flowRecordConfig.getMatchFields()) {
         // Each match field is sent as its own line, for example "match ipv4 source address".
         cmd = "match " + matchField;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      //set collect fields
      for (String collectField : flowRecordConfig.getCollectFields()) {
         cmd = "collect " + collectField;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowRecordConfigMessage(flowRecordConfig, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // Thrown only after all match and collect fields have been attempted.
      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException("multiple cli configure exceptions:\n" + configExceptions);
      }

   }

/* ------------------FLOW MONITOR MANAGEMENT -----------------------------------------------*/

   public static void removeFlowMonitor(CliMessenger messenger, CliLogger cliLogger, FlowMonitor flowMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(flowMonitor.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(flowMonitor.getName());

      //first we remove it from all interfaces
      removeFlowMonitorFromAllInterfaces(messenger, cliLogger, flowMonitor);

      //then we remove if from global config
      String removeFlowMonitorCmd = "no " + FlowMonitorMode.buildEnterFlowMonitorModeCommand(flowMonitor);
      // The global removal is the "no" form of the monitor's enter-mode command.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeFlowMonitorCmd));
   }

   public static void addEditFlowMonitor(CliMessenger messenger, CliLogger cliLogger, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(fm.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());

      // cmd is reused for each line sent in the monitor's context.
      String cmd = "";

      // CliConfigureExceptions from the commands below are collected. IO and connection failures
      // still abort at once, and so does a failure of the description command.
      List<String> configExceptions = new ArrayList<>();
      // set description
      if (fm.hasDescription()) {
         cmd = "description " + fm.getDescription();
         sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
      }

      // set flow exporters
      for (String fe : fm.getExporters()) {
         // Each exporter is attached through addFlowExporterToFlowMonitor, whose own exception
         // text is collected here.
         try {
            addFlowExporterToFlowMonitor(messenger, cliLogger, fe, fm);
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // set cache mangement
      // inactive timeout
      if (fm.hasInactiveTimeout()) {
         // An inactive timeout of 15 gives "cache timeout inactive 15"; the active and update
         // timeouts follow the same pattern.
         cmd = "cache timeout inactive " + fm.getInactiveTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // active timeout
      if (fm.hasActiveTimeout()) {
         cmd = "cache timeout active " + fm.getActiveTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // update timeout
      if (fm.hasUpdateTimeout()) {
         cmd = "cache timeout update " + fm.getUpdateTimeout();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // cache size
      if (fm.hasMaxEntries()) {
         cmd = "cache entries " + fm.getMaxEntries();
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }

      }

      // set flow record
      if (fm.hasRecord()) {
         // The record is attached last, after the cache settings.
         try {
            addFlowRecordToFlowMonitor(messenger, cliLogger, fm.getRecord(), fm);
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage() + "\n");
         }
      }

      // All collected failures are reported together once every step has been tried.
      if (!configExceptions.isEmpty()) {
         throw new CliConfigureException("Multiple cli configure exceptions:\n" + configExceptions);
      }
   }

   public static void addFlowRecordToFlowMonitor(CliMessenger messenger, CliLogger cliLogger, String frcName, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(fm.getName(), "flowMonitor must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());

      // set flow record
      String cmd = "";

      // Collects at most one message, since only one command is sent.
      List<String> configExceptions = new ArrayList<>();
      // The record line is sent only when the monitor reports a record, even if frcName is given;
      // for example "record R1".
      if (fm.hasRecord()) {
         cmd = "record " + frcName;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage());
         }
      }

      if (!configExceptions.isEmpty()) {
         // The list's string form is the exception text, so a single failure reads [message].
         throw new CliConfigureException(configExceptions.toString());
      }
   }

   public static void addFlowExporterToFlowMonitor(CliMessenger messenger, CliLogger cliLogger, String feName, FlowMonitor fm) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(fm, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(feName, "flow exporter must have a name!");
      ValidationUtils.checkEmptyString(fm.getName());
      // Both the monitor name and the exporter name must be non-empty.
      ValidationUtils.checkEmptyString(feName);

      // set flow exporter
      String cmd = "";

      List<String> configExceptions = new ArrayList<>();
      // For exporter E the line is "exporter E" in the monitor's context.
      if (!feName.isEmpty()) {
         cmd = "exporter " + feName;
         try {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         } catch (CliConfigureException cce) {
            configExceptions.add(cce.getMessage());
         }
      }

      if (!configExceptions.isEmpty()) {
         // The message text is the list's string form.
         throw new CliConfigureException(configExceptions.toString());
      }
   }

   public static void addIpFlowMonitorToInterface(CliMessenger messenger, CliLogger cliLogger, String flowMonitor, String interfaceName, InterfaceDirection direction) throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {

      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(interfaceName, "interface can\'t be null!");
      ValidationUtils.checkNull(direction);


      // The command from buildAddIpFlowMonitorToInterfaceCommand is sent in the interface's mode.
      String cmd = buildAddIpFlowMonitorToInterfaceCommand(flowMonitor, direction);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, cmd));
   }

   public static void removeIpFlowMonitorFromInterfaceCommand(CliMessenger messenger, CliLogger cliLogger, String flowMonitor, String interfaceName, InterfaceDirection direction) throws ConfigureIOException, CliConfigureException, ConnectionUnavailableException {

      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");
      ValidationUtils.checkNull(interfaceName, "interface can\'t be null!");
      ValidationUtils.checkNull(direction);


      // The removal puts "no " in front of the same text, for example "no ip flow monitor FM
      // input".
      String cmd = "no " + buildAddIpFlowMonitorToInterfaceCommand(flowMonitor, direction);
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, cmd));
   }

   public static void removeFlowMonitorFromAllInterfaces(CliMessenger messenger, CliLogger cliLogger, FlowMonitor flowMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowMonitor, "flowMonitor can\'t be null!");

      String flowMonitorName = flowMonitor.getName();
      // The merged map is keyed by interface name; the first value of each pair is read as ingress
      // and the second as egress.
      final Map<String, Pair<Boolean, Boolean>> map = FlexibleNetflowUtils.mergeInterfaceIngressEgressList(flowMonitor.getIngressMonitoredInterfaces(), flowMonitor.getEgressMonitoredInterfaces());
      for (Map.Entry<String, Pair<Boolean, Boolean>> stringPairEntry : map.entrySet()) {
         // A true ingress flag removes the input attachment and a true egress flag the output one,
         // so an interface listed for both gets two messages.
         final boolean removeIngress = stringPairEntry.getValue().getFirst();
         final boolean removeEgress = stringPairEntry.getValue().getSecond();
         final String interfaceToRemove = stringPairEntry.getKey();
         if (removeIngress) {
            CliCommands.removeIpFlowMonitorFromInterfaceCommand(messenger, cliLogger, flowMonitorName, interfaceToRemove, InterfaceDirection.INPUT);
         }
         if (removeEgress) {
            CliCommands.removeIpFlowMonitorFromInterfaceCommand(messenger, cliLogger, flowMonitorName, interfaceToRemove, InterfaceDirection.OUTPUT);
         }
      }
   }

   public static void removeFlowRecordConfigFromAllMonitors(CliMessenger messenger, CliLogger cliLogger, FlowRecordConfig flowRecord, List<FlowMonitor> allExistingMonitors) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      ValidationUtils.checkNull(messenger, "messenger is null");
      ValidationUtils.checkNull(flowRecord, "flowRecord can\'t be null!");
      ValidationUtils.checkNull(flowRecord.getName(), "flow record name can\'t be null!");
      ValidationUtils.checkEmptyString(flowRecord.getName());

      // For each monitor name that uses the record, a "no record R" line is sent in that monitor's
      // context.
      for (String flowMonitorUsingRecord : flowRecord.getFlowMonitorsUsingRecord()) {

         String cmd = "no record ".concat(flowRecord.getName());

         FlowMonitor fm = null;
         // The first monitor with an exactly equal name is used; names that match no monitor are
         // skipped without error.
         for (FlowMonitor temp : allExistingMonitors) {
            if (temp.getName().equals(flowMonitorUsingRecord)) {
               fm = temp;
               break;
            }
         }
         // Skipped silently when no monitor with that name exists.
         if (fm != null) {
            sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowMonitorMessage(fm, cmd));
         }
      }
   }

   public static String buildAddIpFlowMonitorToInterfaceCommand(String flowMonitorName, InterfaceDirection direction) {
      // Any direction other than OUTPUT, including null, gives input: monitor FM with OUTPUT gives
      // "ip flow monitor FM output".
      String dirString = "input";
      if (InterfaceDirection.INPUT.equals(direction)) {
         dirString = "input";
      } else if (InterfaceDirection.OUTPUT.equals(direction)) {
         dirString = "output";
      }

      return String.format("ip flow monitor %s %s", flowMonitorName, dirString);
   }

   /**
    * Remove the bandidth parameter on an interface. The interface speed will be back to its default value.
    * <p>
    * The bandwidth parameter changes the speed of an interface. Its value is the default speed otherwise.
    * <p>
    *
    * @param messenger     Used to communicate with the device
    * @param cliLogger     Used to log the communication between the lanet and the device
    * @param interfaceName Targeted interface name where the bandwidth parameter will be removed
    * @throws IllegalArgumentException    If messenger is null
    * @throws IllegalArgumentException    If interfaceName is null
    * @throws ConfigureIOException            If an I/O error occurs while sending the configuration the device
    * @throws CliConfigureException           if cli command is non legit
    * @throws ConfigureAuthenticationException        in case of an authentification error with the device
    * @throws ConnectionUnavailableException if the connection to the device is unavailable
    */
   public static void resetInterfaceSpeed(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      // The "no bandwidth" form removes the value set by setInterfaceSpeed.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no bandwidth"));
   }

   public static void addNetFlowExportDestination(CliMessenger messenger, CliLogger cliLogger, Ipv4Address address, int port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      // Destination A and port 2055 give "ip flow-export destination A 2055"; the port is not
      // range-checked.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export destination " + address.format() + " " + port));
   }

   /**
    * @param messenger the messenger object use to wrie the CLI command to the device
    * @param address   the IPv4 of the destination
    * @param port      the udp port of the destination
    * @throws ConfigureIOException             Write timeout of messenger
    * @throws CliConfigureException            Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void removeNetFlowExportDestination(CliMessenger messenger, CliLogger cliLogger, Ipv4Address address, int port) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      // The removal names the same address and port that were added.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip flow-export destination " + address.format() + " " + port));
   }

   /**
    * @param messenger     the messenger object use to write the CLI command to the device
    * @param interfaceName target interface name
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void addNetFlowEgressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      // The same line that enableNetflow sends for OUTPUT.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip flow egress"));
   }

   /**
    * @param messenger     the messenger object use to write the CLI commands to the device
    * @param interfaceName the specific interface on which the configuration is done
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void removeNetFlowEgressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      // The same line that disableNetflow sends for OUTPUT.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip flow egress"));
   }

   /**
    * @param messenger     the messenger object use to write the CLI commands to the device
    * @param interfaceName the name of the interface on which we enable ip flow ingress
    * @throws ConfigureIOException Write timeout of messenger
    * @throws CliConfigureException Failure of the CLI command
    * @throws ConfigureAuthenticationException The CLI commands could not authenticate the authorization on the devices
    */
   public static void addNetFlowIngressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
      if (messenger == null) {
         throw new IllegalArgumentException("messenger is null");
      }
      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }
      // The same line that enableNetflow sends for INPUT.
      sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip flow ingress"));
   }


	public static void removeNetFlowIngressInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		// The same line that disableNetflow sends for INPUT.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip flow ingress"));
	}

	public static void addRouteCacheFlowInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		// Enables the route-cache flow setting in the interface's mode.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip route-cache flow"));
	}

	public static void removeRouteCacheFlowInterface(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		// The "no" form of the route-cache flow line.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip route-cache flow"));
	}

	public static void changeNetFlowExportVersion(CliMessenger messenger, CliLogger cliLogger, int netFlowExportVersion) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// Version 9 gives "ip flow-export version 9"; the number is not validated.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export version " + netFlowExportVersion));
	}

	public static String generateCreateServiceAclCommands(String aclId, InterfaceDirection direction) {
		String command = "ip access-group " + aclId + " ";
		// INPUT appends in and OUTPUT appends out, so ACL 101 with INPUT gives "ip access-group
		// 101 in". Any other direction, including null, leaves the text ending in a space.
		if (InterfaceDirection.INPUT == direction) {
			command = command + "in";
		} else if (InterfaceDirection.OUTPUT == direction) {
			command = command + "out";
		}
		return command;
	}

	/**
	 * The same direction rule as the create form, prefixed with "no".
	 */
	public static String generateRemoveServiceAclCommands(String aclId, InterfaceDirection direction) {
		String command = "no ip access-group " + aclId + " ";
		
		if (InterfaceDirection.INPUT == direction) {
			command = command + "in";
		} else if (InterfaceDirection.OUTPUT == direction) {
			command = command + "out";
		}
		
		return command;
	}

	public static void addNewRouteMapEntry(CliMessenger messenger, CliLogger cliLogger, RouteMapEntry entry) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		
		// The permit flag picks the operator keyword that opens the entry.
		String operator;
		if (entry.isPermit()) {
			operator = "permit";
		} else {
			operator = "deny";
		}
		
		// The null command means only the entry header, with its name, operator and sequence, is
		// sent.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(entry.getRouteMapName(), operator, entry.getSequence(), null));
	}

	public static void removeRouteMapEntry(CliMessenger messenger, CliLogger cliLogger, RouteMapEntry entry) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		
		// Sequence 10 of route map RM gives "no route-map RM 10" in global configuration.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no route-map " + entry.getRouteMapName() + " " + entry.getSequence()));
	}

	public static void addNewRouteMapMatch(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapMatch match) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		// The text comes from buildAddNewRouteMapMatchString.
		String command = buildAddNewRouteMapMatchString(name, sequence, match);
		
		// The operator is null here, so the entry is entered by name and sequence only, without
		// restating permit or deny.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	public static String buildAddNewRouteMapMatchString(String name, int sequence, RouteMapMatch match) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		// Each type writes its tail after "match "; types without a case throw
		// IllegalArgumentException.
		String command = "match ";
		
		switch (match.getType()) {
		case ADDRESS :
			RouteMapMatchAddress address = (RouteMapMatchAddress) match;
			command += "ip address ";
			// Each ACL name is followed by a space, so A1 and A2 give "match ip address A1 A2 "
			// with a trailing space.
			for (String acl : address.getAclNames()) {
				command += acl + " ";
			}
			break;
		case LENGTH :
			RouteMapMatchLength length = (RouteMapMatchLength) match;
			// Lengths 64 and 1500 give "match length 64 1500".
			command += "length " + length.getMinLength() + " " + length.getMaxLength();
			break;
		case UNKNOWN:
			RouteMapMatchUnknown unknown = (RouteMapMatchUnknown) match;
			// Unknown matches append their stored raw text after "match ".
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + match.getType());
		}
		
		return command;
	}
	
	public static void removeRouteMapMatch(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapMatch match) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		// The removal text comes from the matching builder below.
		String command = buildRemoveRouteMapMatchString(name, sequence, match);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	public static String buildRemoveRouteMapMatchString(String name, int sequence, RouteMapMatch match) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (match == null) {
			throw new IllegalArgumentException("match is null");
		}
		
		// Mirrors the add builder with "no match " as the prefix.
		String command = "no match ";
		
		switch (match.getType()) {
		case ADDRESS :
			RouteMapMatchAddress address = (RouteMapMatchAddress) match;
			command += "ip address ";
			for (String acl : address.getAclNames()) {
				command += acl + " ";
			}
			break;
		case LENGTH :
			RouteMapMatchLength length = (RouteMapMatchLength) match;
			command += "length " + length.getMinLength() + " " + length.getMaxLength();
			break;
		case UNKNOWN:
			RouteMapMatchUnknown unknown = (RouteMapMatchUnknown) match;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + match.getType());
		}
		
		return command;
	}

	public static void addNewRouteMapSet(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapSet set) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		// The text comes from buildAddNewRouteMapSetString.
		String command = buildAddNewRouteMapSetString(name, sequence, set);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	public static String buildAddNewRouteMapSetString(String name, int sequence, RouteMapSet set) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		// Each type writes its tail after "set "; unsupported types throw
		// IllegalArgumentException.
		String command = "set ";
		
		switch (set.getType()) {
		case DEFAULT_INTERFACE_TYPE :
			RouteMapSetDefaultInterface inter2 = (RouteMapSetDefaultInterface) set;
			command += "default interface " + inter2.getDefaultInterfaceName();
			break;
		case INTERFACE_TYPE :
			RouteMapSetInterface inter = (RouteMapSetInterface) set;
			command += "interface " + inter.getInterfaceName();
			break;
		case IP_DEFAULT_NEXT_HOP :
			RouteMapSetDefaultNextHop defaultNextHop = (RouteMapSetDefaultNextHop) set;
			command += "ip default next-hop ";
			// Each next hop is followed by a space, so hops A and B give "set ip default next-hop
			// A B ".
			for (Ipv4Address address : defaultNextHop.getDefaultNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_DEFAULT_NEXT_HOP_VERIFY :
			// The default next-hop verify form takes no arguments.
			command += "ip default next-hop verify-availability";
			break;
		case IP_NEXT_HOP :
			RouteMapSetNextHop nextHop = (RouteMapSetNextHop) set;
			command += "ip next-hop ";
			for (Ipv4Address address : nextHop.getNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_NEXT_HOP_VERIFY :
			RouteMapSetNextHopVerify nextHopVerify = (RouteMapSetNextHopVerify) set;
			// Each part depends on the one before: the sequence is written only when an address
			// exists, "track" only when a sequence exists, and the object only when tracking is
			// on. Address A, sequence 10, track true and object 5 give "set ip next-hop
			// verify-availability A 10 track 5".
			command += "ip next-hop verify-availability ";
			
			if (nextHopVerify.getNextHopAddress() != null) 
			{
				command += nextHopVerify.getNextHopAddress().format() + " ";
				if (nextHopVerify.getSequence() != null) 
				{
					command += nextHopVerify.getSequence().toString() + " ";
					// isTrack returns a Boolean, so null is checked before the comparison.
					if (nextHopVerify.isTrack() != null && nextHopVerify.isTrack() == true) {
						command += "track ";
						if (nextHopVerify.getObject() != null) {
							command += nextHopVerify.getObject().toString();
						}
					}
				}
			}
						
			break;
		case IP_PRECEDENCE:
			RouteMapSetPrecedence precedence = (RouteMapSetPrecedence) set;
			command += "ip precedence " + precedence.getIpPrecedence().getValue();
			break;
		case IP_TOS:
			RouteMapSetTos tos = (RouteMapSetTos) set;
			command += "ip tos " + tos.getTosValue().getValue();
			break;
		case UNKNOWN_SET_TYPE:
			RouteMapSetUnknown unknown = (RouteMapSetUnknown) set;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + set.getType());
		}
		
		return command;
	}
	public static void removeRouteMapSet(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, RouteMapSet set) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		// The removal text comes from buildRemoveRouteMapSetString.
		String command = buildRemoveRouteMapSetString(name, sequence, set);
		
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, null, sequence, command));
	}
	
	public static String buildRemoveRouteMapSetString(String name, int sequence, RouteMapSet set) {
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		if (set == null) {
			throw new IllegalArgumentException("set is null");
		}
		
		// Mirrors the add builder with "no set " as the prefix.
		String command = "no set ";
		
		switch (set.getType()) {
		case DEFAULT_INTERFACE_TYPE :
			RouteMapSetDefaultInterface inter2 = (RouteMapSetDefaultInterface) set;
			command += "default interface " + inter2.getDefaultInterfaceName();
			break;
		case INTERFACE_TYPE :
			RouteMapSetInterface inter = (RouteMapSetInterface) set;
			command += "interface " + inter.getInterfaceName();
			break;
		case IP_DEFAULT_NEXT_HOP :
			RouteMapSetDefaultNextHop defaultNextHop = (RouteMapSetDefaultNextHop) set;
			command += "ip default next-hop ";
			for (Ipv4Address address : defaultNextHop.getDefaultNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_DEFAULT_NEXT_HOP_VERIFY :
			command += "ip default next-hop verify-availability";
			break;
		case IP_NEXT_HOP :
			RouteMapSetNextHop nextHop = (RouteMapSetNextHop) set;
			command += "ip next-hop ";
			for (Ipv4Address address : nextHop.getNextHops()) {
				command += address.format() + " ";
			}
			break;
		case IP_NEXT_HOP_VERIFY :
			RouteMapSetNextHopVerify nextHopVerify = (RouteMapSetNextHopVerify) set;
			// The same nested address, sequence and track rules as the add form.
			command += "ip next-hop verify-availability ";
			
			if (nextHopVerify.getNextHopAddress() != null) 
			{
				command += nextHopVerify.getNextHopAddress().format() + " ";
				if (nextHopVerify.getSequence() != null) 
				{
					command += nextHopVerify.getSequence().toString() + " ";
					if (nextHopVerify.isTrack() != null && nextHopVerify.isTrack() == true) {
						command += "track ";
						if (nextHopVerify.getObject() != null) {
							command += nextHopVerify.getObject().toString();
						}
					}
				}
			}
			
			break;
		case IP_PRECEDENCE:
			RouteMapSetPrecedence precedence = (RouteMapSetPrecedence) set;
			command += "ip precedence " + precedence.getIpPrecedence().getValue();
			break;
		case IP_TOS:
			RouteMapSetTos tos = (RouteMapSetTos) set;
			command += "ip tos " + tos.getTosValue().getValue();
			break;
		case UNKNOWN_SET_TYPE:
			RouteMapSetUnknown unknown = (RouteMapSetUnknown) set;
			command += unknown.getUnknownString();
			break;
		default:
			throw new IllegalArgumentException("No support for " + set.getType());
		}
		
		return command;
	}
	
	public static void addNewRouteMapInstance(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String routeMapName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		if (routeMapName == null) {
			throw new IllegalArgumentException("routeMapName is null");
		}
		
		// The comparison ignores case, so Local and LOCAL also pick the global form; any other
		// name is taken as an interface.
		if ("local".equalsIgnoreCase(interfaceName)) {
			// global command for locally generated traffic: ip local policy route-map <route map name>
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip local policy route-map " + routeMapName));
		}
		else {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "ip policy route-map " + routeMapName));
		}
	}
	
	public static void removeRouteMapInstance(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String routeMapName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		
		if (routeMapName == null) {
			throw new IllegalArgumentException("routeMapName is null");
		}
		
		// The local case removes the global line; otherwise the policy is removed from the
		// interface.
		if ("local".equalsIgnoreCase(interfaceName)) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip local policy route-map " + routeMapName));
		} else {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "no ip policy route-map " + routeMapName));
		}
	}

	public static void setRouteMapEntryPermit(CliMessenger messenger, CliLogger cliLogger, String name, int sequence, boolean isPermit) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (sequence < 0) {
			throw new IllegalArgumentException("sequence is less than 0");
		}
		
		// The new operator is sent with the entry header, which sets the entry to permit or deny.
		String operator;
		if (isPermit) {
			operator = "permit";
		} else {
			operator = "deny";
		}
		
		// The null command means only the header with the new operator is sent.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericRouteMapEntryMessage(name, operator, sequence, null));
	}


	/**
	 * Add an IP SLA Schedule entry
	 */
	public static void addIpSlaScheduleEntry(CliMessenger messenger, CliLogger cliLogger, IpSlaScheduleEntity startEntity, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (startEntity == null) {
			throw new IllegalArgumentException("startEntity is null");
		}

		// The schedule id names the schedule context, and the text comes from the builder below.
		String id = startEntity.getId();
		String command = buildAddIpSlaScheduleEntryString(startEntity, hasMonitor);
		try {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, command));
		} catch (CliConfigureException ex) {
			// A rejection whose message mentions the past-time notice is treated as success; any
			// other failure is rethrown.
			if (!ex.getMessage().contains("Past time detected, operation will be started on the next day")) {
				throw ex;
			}
		}
	}

	/**
	 * Create the IP SLA schedule command and return the schedule command string.
	 */
	public static String buildAddIpSlaScheduleEntryString(IpSlaScheduleEntity startEntity, boolean hasMonitor) {

		if (startEntity == null) {
			throw new IllegalArgumentException("startEntity is null");
		}

		// hasMonitor inserts "monitor " after "ip sla ".
		String command = "ip sla ";
		if (hasMonitor) {
			command += "monitor ";
		}

		command += "schedule " + startEntity.getId() + " ";
		// life must be non-null, since isEmpty is called on it; an empty value omits the clause.
		String life = startEntity.getLife();
		if (!life.isEmpty()) {
			command += "life " + life + " ";
		}

		// Id 10, life forever, start time now, empty ageout and recurring give "ip sla schedule 10
		// life forever start-time now recurring"; a non-recurring schedule keeps a trailing space.
		command += "start-time " + startEntity.getStartTime() + " ";
		String ageout = startEntity.getAgeOut();
		if (!ageout.isEmpty()) {
			command += "ageout " + ageout + " ";
		}

		// The recurring keyword ends the command when set.
		if (startEntity.isRecurring()) {
			command += "recurring";
		}
		return command;
	}

	/**
	 * Remove an IP SLA Schedule entry.
	 */
	public static void removeIpSlaScheduleEntry(CliMessenger messenger, CliLogger cliLogger, String id, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		StringBuffer buf = new StringBuffer("no ip sla ");
		if (hasMonitor) {
			buf.append("monitor ");
		}
		buf.append("schedule ").append(id);

		// The removal text comes from buildRemoveIpSlaScheduleEntryString.
		String command = buildRemoveIpSlaScheduleEntryString(id, hasMonitor);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, command));
	}

	/**
	 * Create the remove IP SLA schedule command and return the command string.
	 */
	public static String buildRemoveIpSlaScheduleEntryString(String id, boolean hasMonitor) {
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		// Id 10 with hasMonitor true gives "no ip sla monitor schedule 10".
		StringBuffer buf = new StringBuffer("no ip sla ");
		if (hasMonitor) {
			buf.append("monitor ");
		}
		buf.append("schedule ").append(id);
		return buf.toString();
	}

	/**
	 * Create an IPSLA.
	 */
	public static void createIpSla(CliMessenger messenger, CliLogger cliLogger, IpSla ipSla, boolean hasMonitor) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSla == null) {
			throw new IllegalArgumentException("ipSla is null");
		}
		String id = ipSla.getId();
		IpSla.Type type = ipSla.getType();

		// create the IPSLAs protocol command
		String protocolCommand;
		List<String> basicCommands;
		// The protocol command is computed once and carried in every message, together with each
		// basic or specific command.
		protocolCommand = IpSlaCommandUtils.generateIpSlaProtocolCommands(ipSla, hasMonitor);
		basicCommands = IpSlaCommandUtils.generateBasicIpSlaCommands(ipSla, hasMonitor);
		int basicSize = basicCommands.size();
		// Basic commands go first, then the type-specific ones, each as its own message.
		for (String command : basicCommands) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, command));
		}

		// The type-specific commands go out only after all basic commands were accepted.
		List<String> secondaryCommands = IpSlaCommandUtils.generateSpecificIpSlaCommands(ipSla, hasMonitor);
		int secondSize = secondaryCommands.size();
		for (String command : secondaryCommands) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, command));
		}

		// When neither list has commands, one message with an empty command is still sent, so the
		// protocol command reaches the device.
		if (basicSize == 0 && secondSize == 0) {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaModeMessage(hasMonitor, id, type, protocolCommand, ""));
		}
	}

	/**
	 * Remove an IPSLA.
	 */
	public static void removeIpSla(CliMessenger messenger, CliLogger cliLogger, String id, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {

		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}

		// The removal text is built by IpSlaCommandUtils for the id and monitor flag, and sent as
		// a global line.
		String removeCommand = IpSlaCommandUtils.makeRemoveIpSlaCommand(id, hasMonitor);

		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage(removeCommand));
	}

	/**
	 * Create IPSLA group
	 */
	public static void createIpSlaGroupSchedule(CliMessenger messenger, CliLogger cliLogger, IpSlaGroupSchedule ipSlaGroup, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSlaGroup == null) {
			throw new IllegalArgumentException("ipSla is null");
		}

		String id = ipSlaGroup.getId();
		// The group schedule text is built by IpSlaCommandUtils and sent in the schedule context
		// for the group's id.
		String ipslaGroupCommand = IpSlaCommandUtils.getAddIpSlaGroupScheduleCommand(ipSlaGroup, hasMonitor);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, ipslaGroupCommand));
	}

	/**
	 * Remove IPSLA group schedule
	 */
	public static void removeIpSlaGroupSchedule(CliMessenger messenger, CliLogger cliLogger, IpSlaGroupSchedule ipSlaGroup, boolean hasMonitor) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (ipSlaGroup == null) {
			throw new IllegalArgumentException("ipSla is null");
		}

		String id = ipSlaGroup.getId();
		String ipslaGroupCommand = IpSlaCommandUtils.getRemoveIpSlaGroupScheduleCommand(ipSlaGroup, hasMonitor);
		try {
			sendMessage(messenger, cliLogger, MessageFactory.makeGenericIpSlaScheduleMessage(hasMonitor, id, ipslaGroupCommand));
		} catch (CliConfigureException ex) {
			// A rejection whose message reports that the group was deleted is treated as success;
			// any other failure is rethrown.
			if (!ex.getMessage().contains("All members of group schedule deleted, group deleted")) {
				throw ex;
			}
		}
	}

	public static void addNetFlowMlsCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// A fixed global line with no parameters.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls netflow"));
	}

	public static void addMlsNdeSenderVersionCommands(CliMessenger messenger, CliLogger cliLogger, int version) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// Version 5 gives "mls nde sender version 5"; the number is not validated.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls nde sender version " + version));
	}

	public static void addMlsAgingLongCommands(CliMessenger messenger, CliLogger cliLogger, int agingLong) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The long aging value is written as given.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls aging long " + agingLong));
	}

	public static void addMlsAgingNormalCommands(CliMessenger messenger, CliLogger cliLogger, int agingNormal) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The normal aging value is written as given.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls aging normal " + agingNormal));
	}

	public static void addMlsIpInterfaceFullCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// A fixed global flow-mask line.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls flow ip interface-full"));
	}

	public static void addMlsNdeInterfaceCommands(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// A fixed global line.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mls nde interface"));
	}

	/**
	 * IP flow cache timeout active command
	 */
	public static void addFlowCacheTimeoutActive(CliMessenger messenger, CliLogger cliLogger, int active) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// A value of 1 gives "ip flow-cache timeout active 1".
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-cache timeout active " + active));
	}

	/**
	 * IP flow cache timeout inactive command
	 */
	public static void addFlowCacheTimeoutInactive(CliMessenger messenger, CliLogger cliLogger, int inactive) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// The inactive timeout is written as given.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-cache timeout inactive " + inactive));
	}

	/**
	 * Add netflow export source interface
	 */
	public static void addNetFlowExportSource(CliMessenger messenger, CliLogger cliLogger, String interfaceName) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		// The interface name becomes the export source in global configuration.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("ip flow-export source " + interfaceName));
	}

	/**
	 * Add mediatrace initiator source IP
	 */
	public static void addMediatraceInitiator(CliMessenger messenger, CliLogger cliLogger, MediatraceInitiator mediatraceInitiator) throws ConfigureIOException, CliConfigureException,
			ConfigureAuthenticationException, ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		if (mediatraceInitiator == null) {
			throw new IllegalArgumentException("mediatraceInitiator is null");
		}
		// The initiator's IP address is formatted through its format() method.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mediatrace initiator source-ip " + mediatraceInitiator.getIpAddress().format()));
	}

	/**
	 * Add mediatrace responder
	 */
	public static void addMediatraceResponder(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
			ConnectionUnavailableException {
		if (messenger == null) {
			throw new IllegalArgumentException("messenger is null");
		}
		// A fixed global line with no parameters.
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("mediatrace responder"));
	}

	/**
	 * Add a tunnel interface service policy.
	 */
	public static void addDmvpnTunnelServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String groupName, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (groupName == null) {
			throw new IllegalArgumentException("groupName is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// Group G, output direction and policy P give "ip nhrp map group G service-policy output
		// P" in the tunnel interface's mode.
		String command = String.format("ip nhrp map group %s service-policy %s %s", groupName, interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Remove a tunnel interface service policy.
	 */
	public static void removeDmvpnTunnelServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String groupName, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (groupName == null) {
			throw new IllegalArgumentException("groupName is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The same layout with a leading "no".
		String command = String.format("no ip nhrp map group %s service-policy %s %s", groupName, interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, command));
	}

	/**
	 * Add a service policy to a VLAN range of an interface.
	 */
	public static void addPerPortVlanRangeServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String vlanRange, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (vlanRange == null) {
			throw new IllegalArgumentException("vlanRange is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The service-policy line is placed in the context of the interface's VLAN range, for
		// example "service-policy input P".
		String command = String.format("service-policy %s %s", interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceVlanRangeModeMessage(interfaceName, vlanRange, command));
	}

	/**
	 * Remove a service policy from a VLAN range of an interface.
	 */
	public static void removePerPortVlanRangeServicePolicy(CliMessenger messenger, CliLogger cliLogger, String interfaceName, InterfaceDirection interfaceDirection, String vlanRange, String policyName)
			throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (interfaceDirection == null) {
			throw new IllegalArgumentException("interfaceDirection is null");
		}
		if (vlanRange == null) {
			throw new IllegalArgumentException("vlanRange is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		// The removal uses the same VLAN range context with a leading "no".
		String command = String.format("no service-policy %s %s", interfaceDirection.getDisplayName().toLowerCase(), policyName);
		sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceVlanRangeModeMessage(interfaceName, vlanRange, command));
	}
}
