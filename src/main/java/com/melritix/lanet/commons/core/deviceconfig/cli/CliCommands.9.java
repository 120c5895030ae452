package com.melritix.lanet.commons.core.deviceconfig.cli;

import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFttClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedOutputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

/**
 * Static helpers that build and send device CLI commands for QoS shaping, policy maps,
 * interface settings and flow top-talkers matches.
 */
public final class CliCommands {

    public static String buildSetShapingString(String policyName, String className, Shaping shaping, PolicyMapType policyType) {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");
        if (className == null) throw new IllegalArgumentException("className is null");
        if (shaping == null) throw new IllegalArgumentException("shaping is null");
        if (policyType == null) throw new IllegalArgumentException("policyType is null");

        // Queuing policies take a fixed set of shape forms picked by shaping type, and they ignore
        // burst, excess burst and offset. Only AVERAGE writes the rate unit, so a rate of 512 with
        // a unit named "kbps" becomes "shape average 512 kbps".
        if (policyType == PolicyMapType.QUEUING) {
            switch (shaping.getType()) {
                case AVERAGE:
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

        // Other policy types start from the type's display name in lower case. For example, a type
        // shown as "Average" with a BPS rate of 64000 and a burst of 8000 gives "shape average
        // 64000 8000".
        String command = "shape " + shaping.getType().getDisplayName().toLowerCase() + " ";

        switch (shaping.getRateUnit()) {
            case BPS:
                command += shaping.getRate();
                // Burst values are positional, so the excess burst is written only when a normal
                // burst is present. Otherwise the device would read it as the normal burst.
                if (shaping.getBurstSize() != null) {
                    command += " " + shaping.getBurstSize();
                    if (shaping.getExcessBurstSize() != null)
                        command += " " + shaping.getExcessBurstSize();
                }
                break;
            case PERCENT:
                command += "percent " + shaping.getRate();
                // This follows the same positional rule as the BPS case, with times in
                // milliseconds. Rate 20 with burst times 10 and 20 gives "percent 20 10 ms 20 ms".
                if (shaping.getBurstTime() != null) {
                    command += " " + shaping.getBurstTime() + " ms";
                    if (shaping.getExcessBurstTime() != null)
                        command += " " + shaping.getExcessBurstTime() + " ms";
                }
                break;
            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }
        // The offset is appended after either rate form, so it always comes last on the line.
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

        // The nested policy is removed by sending "no service-policy" inside the class of the
        // upper policy. The nested policy map itself is left as it is.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericClassModeMessage(upperPolicyName, className, "no service-policy " + nestedPolicyName));
    }

    public static void setInterfaceDescription(CliMessenger messenger, CliLogger cliLogger, String interfaceName, String description) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        if (description == null) throw new IllegalArgumentException("description is null");

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "description " + description));
    }

    public static void setInterfaceSpeed(CliMessenger messenger, CliLogger cliLogger, String interfaceName, long speed) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        // Zero passes this check and is sent as "bandwidth 0".
        if (speed < 0) throw new IllegalArgumentException("speed is less than 0");

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericInterfaceModeMessage(interfaceName, "bandwidth " + String.valueOf(speed)));
    }

    public static void setFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");

        // These defaults are sent one command at a time, in this order: the top 200 flows, a cache
        // timeout of 10000 and sorting by bytes.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("top 200"));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("cache-timeout 10000"));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("sort-by bytes"));
    }

    public static void setFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger, IpFlowTopTalkers flowTopTalkers) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (flowTopTalkers == null) throw new IllegalArgumentException("flowTopTalkers is null");

        int numFlowTopTalkers = flowTopTalkers.getNumTopTalkers();

        // The allowed range of 1 to 200 has the same upper limit as the default "top 200" used by
        // the overload without arguments.
        if (numFlowTopTalkers < 1 || numFlowTopTalkers > 200) {
            throw new IllegalArgumentException("numFlowTopTalkers out of range");
        }

        boolean sortByPackets = flowTopTalkers.isSortByPackets();
        String sortBy = sortByPackets ? "sort-by packets" : "sort-by bytes";

        // This overload sends no cache-timeout command, so that setting is left as it was.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage("top " + Integer.valueOf(numFlowTopTalkers).toString()));
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(sortBy));

    }

    public static void disableFlowTopTalkers(CliMessenger messenger, CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {
        if (messenger == null) throw new IllegalArgumentException("messenger is null");

        // This runs in global configuration mode rather than flow top-talkers mode, because it
        // removes the whole top-talkers block.
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericConfigurationMessage("no ip flow-top-talkers"));
    }

    public static void addFlowTopTalkersMatch(CliMessenger messenger, CliLogger cliLogger, FlowTopTalkersMatch matchStatement) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException, ConnectionUnavailableException {

        if (messenger == null) throw new IllegalArgumentException("messenger is null");
        if (matchStatement == null) throw new IllegalArgumentException("FlowTopTalkersMatch object is null");

        // The command text is built separately from sending, so the same string can be produced
        // without a messenger.
        String addMatch = buildAddFlowTopTalkersMatchString(matchStatement);

        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(addMatch));
    }

    /**
     * The result is the text of one match command, without a mode prefix. Callers wrap it in a
     * flow top-talkers message before it is sent.
     */
    public static String buildAddFlowTopTalkersMatchString(FlowTopTalkersMatch matchStatement) {

        if (matchStatement == null) throw new IllegalArgumentException("FlowTopTalkersMatch object is null");
        String addMatch = "match ";

        switch (matchStatement.getType()) {

            // An unknown match is sent exactly as stored, replacing the whole string, so it gets
            // no "match " prefix and must already hold the full match command.
            case UNKNOWN:
                addMatch = ((UnknownFlowTopTalkersMatch) matchStatement).getUnknownMatchString();
                break;
            case SRC_ADDRESS:
            case DST_ADDRESS:
            case NEXT_HOP_ADDRESS:
                // a prefix-length mask ("/24") follows the address directly, a dotted mask after a space
                String delimiter = ((AddressMatch) matchStatement).getMask().startsWith("/") ? "" : " ";
                if (matchStatement instanceof NextHopAddressMatch) {
                    addMatch += "nexthop-address ";
                } else if (matchStatement instanceof SourceAddressMatch) {
                    addMatch += "source address ";
                } else if (matchStatement instanceof DestinationAddressMatch) {
                    addMatch += "destination address ";
                } else {
                    throw new IllegalArgumentException("Unsupported address match type");
                }
                addMatch += ((AddressMatch) matchStatement).getAddress() + delimiter + ((AddressMatch) matchStatement).getMask();
                break;
            case BYTE_RANGE:

                ByteRangeMatch m = (ByteRangeMatch) matchStatement;
                Long minLength = m.getMinByteNum(), maxLength = m.getMaxByteNum();
                // Both bounds are optional and each is written only when it is set. With no bounds
                // the command is just "match byte-range". With min 64 and max 1500 it is "match
                // byte-range min 64 max 1500".
                addMatch += "byte-range";

                if (minLength != null)
                    addMatch += " min " + minLength.toString();
                if (maxLength != null)
                    addMatch += " max " + maxLength.toString();

                break;
            case SRC_AS_NUMBER:
            case DST_AS_NUMBER:

                if (matchStatement instanceof DestinationAsMatch)
                    addMatch += "destination as " + ((DestinationAsMatch) matchStatement).getAsNum();
                else if (matchStatement instanceof SourceAsMatch)
                    addMatch += "source as " + ((SourceAsMatch) matchStatement).getAsNum();

                break;
            case DIRECTION:

                addMatch += "direction " + ((DirectionMatch) matchStatement).getDirection();
                break;
            case CLASS:
                addMatch += "class-map " + ((IpFttClassMatch) matchStatement).getClassMap();
                break;
            case NUM_INPUT_INTERFACE:
                addMatch += "input-interface " + ((NumberedInputInterfaceMatch) matchStatement).getInterfaceName();
                break;
            case NUM_OUTPUT_INTERFACE:
                addMatch += "output-interface " + ((NumberedOutputInterfaceMatch) matchStatement).getInterfaceName();
                break;
            case PACKET_RANGE:

                PacketRangeMatch prm = (PacketRangeMatch) matchStatement;
                Long minPacketLength = prm.getMinPacketNum(), maxPacketLength = prm.getMaxPacketNum();
                // Both bounds are optional here, following the same rule as byte-range.
                addMatch += "packet-range";

                if (minPacketLength != null)
                    addMatch += " min " + minPacketLength.toString();
                if (maxPacketLength != null)
                    addMatch += " max " + maxPacketLength.toString();

                break;
            case SRC_PORT_RANGE:

                SourcePortRangeMatch sprm = (SourcePortRangeMatch) matchStatement;
                Integer minSrcPort = sprm.getMinPortNum(), maxSrcPort = sprm.getMaxPortNum();
                // Both bounds are optional here too. Min 1024 alone gives "match source port min
                // 1024".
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
                // The plain TOS service writes no keyword of its own. Any other service adds its
                // display name in lower case between "tos" and the value.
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

        String addMatch = buildRemoveFlowTopTalkersMatchString(matchStatement);
        sendMessage(messenger, cliLogger, MessageFactory.makeGenericFlowTopTalkersMessage(addMatch));
    }

}
