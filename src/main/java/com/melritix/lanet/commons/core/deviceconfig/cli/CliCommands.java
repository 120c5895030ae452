package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.cli.managed.PoliceMessage;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpMatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Helpers that send CLI configuration messages to a device and build the command text
 * for class maps, policy maps, match statements and policing.
 */
public final class CliCommands {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final AclRule DUMMY_STANDARD_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), null, null, null, null, null, null, null, null, null, null, null);
    private static final AclRule DUMMY_EXTENDED_ACL_RULE = new AclRule(true, new Ipv4WildcardAddress(), new Ipv4WildcardAddress(), StandardIpProtocol.TCP.getIpProtocol(), null, null, null, null, null, null, null, null, null);

    private CliCommands() {
    }

    /**
     * Every checked CLI failure from the messenger is mapped onto two families. Mode, response,
     * authentication and incompatibility problems become CliConfigureException, and timeouts, lost
     * connections and other I/O errors become ConfigureIOException. ConnectionUnavailableException
     * passes through unwrapped. An authentication failure surfaces here as CliConfigureException,
     * not ConfigureAuthenticationException.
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
            // Timeouts and lost connections get their own messages. The generic IOException
            // handler comes after them among the I/O cases.
            throw new ConfigureIOException("Connection to device timed out", iote);
        } catch (NotConnectedException nce) {
            throw new ConfigureIOException("Connection lost when sending message", nce);
        } catch (IOException ioe) {
            throw new ConfigureIOException("Connection error when sending message", ioe);
        } catch (AuthenticationException ae) {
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
        // Enters the class under the policy map named by the policy, using the policy's own type.
        // No extra command is added to that class.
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
        // The direction's display name is lower-cased into the command. For example, a display
        // name "Input" with policy P1 gives "service-policy input P1".
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericMapClassMessage(mapClassName, "service-policy " + direction.getDisplayName().toLowerCase() + " " + policyName));
    }

    public static void addNewClassMapV2(CliMessenger messenger, CliLogger cliLogger, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(newClass);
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
        String operation = matchOperator == null ? null : matchOperator.getCommandName();
        ClassMapType type = newClass.getType();
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassMapModeMessageV2(newClass.getName(), operation, type, null));
    }

    public static void addNewClassMap(CliMessenger messenger, CliLogger cliLogger, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (newClass == null) {
            throw new IllegalArgumentException("newClass is null");
        }
        MatchInfo operator = newClass.getMatchOperator();
        // Same operator rule as addNewClassMapV2: null, MATCH_ALL or MATCH_ANY. Both methods then
        // send the same V2 class-map message.
        if (operator != null
                && operator != MatchInfo.MATCH_ALL
                && operator != MatchInfo.MATCH_ANY) {
            throw new IllegalArgumentException("match operator must be null, MATCH_ALL, or MATCH_ANY");
        }
        String operation = operator == null ? null : operator.getCommandName();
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
        // The command text is built before anything is sent. An unsupported match type therefore
        // throws before any message reaches the device.
        String addMatchCommand = buildAddNewMatchStatementString(matchStatement);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassMapModeMessage(clazz, null, addMatchCommand));
    }

    /**
     * Builds the text of one class-map "match" line without sending it. The parts are added in a
     * fixed order: "match", optional "not", optional "ip", then the type-specific keywords and
     * values. For example, a negated IPv4-only DSCP match starts as "match not ip dscp ...".
     */
    public static String buildAddNewMatchStatementString(MatchStatement matchStatement) {
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        String addMatchCommand = "match ";
        // Negation must come directly after "match", ahead of the "ip" qualifier and the match
        // keywords.
        if (!matchStatement.isMatch()) {
            addMatchCommand += "not ";
        }
        // The "ip " qualifier is added only for IPv4-only IP match statements. It sits between the
        // negation and the type keyword.
        if (matchStatement instanceof IpMatchStatement
                && ((IpMatchStatement) matchStatement).isIpv4Only()) {
            addMatchCommand += "ip ";
        }
        switch (matchStatement.getType()) {
        case UNKNOWN: {
            // This replaces the whole string built so far rather than appending. The "match",
            // "not" and "ip" prefixes are dropped, and the stored unknown match string is returned
            // exactly as held.
            addMatchCommand = ((UnknownMatch) matchStatement).getUnknownMatchString();
            break;
        }
        case IP_PRECEDENCE: {
            addMatchCommand += "precedence ";
            IpPrecedenceMatch ipPrecMatch = (IpPrecedenceMatch) matchStatement;
            List<IpPrecedence> precedences = ipPrecMatch.getIpPrecedenceValues();
            ListType listType = ipPrecMatch.getListType();
            // Each value is followed by the list delimiter, so the loop always leaves one trailing
            // delimiter.
            for (IpPrecedence precedence : precedences) {
                addMatchCommand += precedence.getValue() + listType.getDelimiter();
            }
            // Cuts off the trailing delimiter left by the loop. With values 1 and 5 and a space
            // delimiter, "match precedence 1 5 " becomes "match precedence 1 5". This expects at
            // least one precedence value. With an empty list, the cut lands on an earlier
            // delimiter in the prefix, or substring throws when there is none.
            addMatchCommand = addMatchCommand.substring(0, addMatchCommand.lastIndexOf(listType.getDelimiter()));
            break;
        }
        case DSCP: {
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
            addMatchCommand += "protocol attribute " + npm.getAttributeName() + " ";
            addMatchCommand += npm.getGroupName() + " " + npm.getProtocolName();
            break;
        }
        case HTTP_PROTOCOL: {
            HttpProtocolMatch.HttpTrafficType trafficType = ((HttpProtocolMatch) matchStatement).getHttpTrafficType();
            // A null traffic type throws NullPointerException at this switch. Any value not listed
            // reaches the RuntimeException below.
            switch (trafficType) {
            case URL: {
                // replaceAll takes a regex, and "\\\"" is the regex \" that matches a literal
                // double quote. All double quotes are removed so the value can be wrapped in one
                // pair of quotes. For example, a"b becomes "ab". A null test string throws
                // NullPointerException.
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
                // Quotes are stripped from the payload string the same way as for the HTTP values
                // before it is wrapped in quotes.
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
            addMatchCommand += "cos " + ((CosMatch) matchStatement).getCosValuesAsString();
            break;
        }
        case MPLS: {
            // MPLS experimental values are joined with spaces. IP RTP, discard-class and default
            // packet-length values are joined with commas.
            addMatchCommand += "mpls experimental " + StringUtils.join(((MplsExpMatch) matchStatement).getMplsValues(), " ");
            break;
        }
        case MPLS_TOPMOST: {
            addMatchCommand += "mpls experimental topmost " + StringUtils.join(((MplsExpTopmostMatch) matchStatement).getMplsValues(), " ");
            break;
        }
        case MAC_SOURCE_ADDRESS: {
            addMatchCommand += "source-address mac " + ((MacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DOT);
            break;
        }
        case MAC_DESTINATION_ADDRESS: {
            addMatchCommand += "destination-address mac " + ((MacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DOT);
            break;
        }
        case INPUT_INTERFACE: {
            addMatchCommand += "input-interface " + ((InputInterfaceMatch) matchStatement).getInterfaceName();
            break;
        }
        case FRAME_RELAY_DLCI: {
            addMatchCommand += "fr-dlci " + ((FrameRelayDlciMatch) matchStatement).getDlciNumber();
            break;
        }
        case FRAME_RELAY_DE: {
            addMatchCommand += "fr-de";
            break;
        }
        case QOS_GROUP: {
            addMatchCommand += "qos-group " + ((QosGroupMatchV2) matchStatement).getQosGroupValuesAsString();
            break;
        }
        case CLASS: {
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
            if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
                // The default form lists every length comma-separated. For example, [64, 128]
                // gives "packet length 64,128".
                String packetLengths = StringUtils.join(plm.getPacketLengths(), ",");
                addMatchCommand += packetLengths;
            } else {
                switch (plm.getPacketLengthType()) {
                case MIN: {
                    // MIN and MAX read only the first list element, and any others are ignored.
                    addMatchCommand += "min " + plm.getPacketLengths().get(0);
                    break;
                }
                case MAX: {
                    addMatchCommand += "max " + plm.getPacketLengths().get(0);
                    break;
                }
                // MIN_AND_MAX reads index 0 as the minimum and index 1 as the maximum. For
                // example, [64, 1500] gives "packet length min 64 max 1500". A list with fewer
                // than two entries throws IndexOutOfBoundsException.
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
            String ipRtpValues = StringUtils.join(((IpRtpMatch) matchStatement).getIpRtpValues(), ",");
            addMatchCommand += "ip rtp " + ipRtpValues;
            break;
        }
        case DISCARD_CLASS: {
            String discardClassValues = StringUtils.join(((DiscardClassMatch) matchStatement).getDisardClassValues(), ",");
            addMatchCommand += "discard-class " + discardClassValues;
            break;
        }
        // Any match type without a case here fails instead of producing an incomplete command.
        default:
            throw new RuntimeException("unhandled match statement type: " + matchStatement.getType());
        }
        return addMatchCommand;
    }

    public static void addNewPolicyMapV2(CliMessenger messenger, CliLogger cliLogger, Policy policy) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(policy);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericPolicyMapModeMessageV2(policy, null));
    }

    public static void addNewPolicyMap(CliMessenger messenger, CliLogger cliLogger, Policy policy) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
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

        String policingCommand;
        // The policing text depends on the OS: IOS and NX_OS each use their own builder. Any other
        // OS type is rejected before anything is sent.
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
        // The message carries the policy name, class name and OS type along with the built command
        // text.
        PoliceMessage pm = new PoliceMessage(policyName, className, policingCommand, osType);
        sendMessage(messenger, cliLogger, pm);
    }
}
