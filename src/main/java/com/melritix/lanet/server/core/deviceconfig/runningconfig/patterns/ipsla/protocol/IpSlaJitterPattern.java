/*
 * Parses an indented UDP jitter line inside an IP SLA block into a JitterIpSla entry. The entry
 * carries the destination and port, optional source address and port, a control flag, a codec and
 * numeric tuning values. Packet count, interval and size start from the IpSlaConstants defaults. A
 * named codec replaces those defaults with its own values, and explicit numbers on the line then
 * override either. As in the other IP SLA patterns, the entry is submitted as an AddIpSlaOp, and
 * an IpSlaTypeContext for the same id is returned only when the line matches inside an
 * IpSlaContext.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaJitterPattern implements IRunningConfigPattern {
    /**
     * Both the destination and the destination port are required; the "dest-ipaddr" and
     * "dest-port" keywords are optional. The remaining parts are recognised only in the order
     * source-ip, source-port, control disable, codec, packet count, interval, codec-size,
     * advantage-factor. Group 1 is the destination, 2 the port, 3 the source address, 4 the source
     * port, 5 the control flag, 6 the codec, 7 the packets, 8 the interval, 9 the size and 10 the
     * advantage factor.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:udp-jitter|jitter)(?:\\s+dest-ipaddr)?(?:\\s+(\\S+))(?:\\s+dest-port)?(?:\\s+(\\d+))(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?(?:\\s+(?:source-port)\\s(\\S+))?(?:\\s+(control\\sdisable))?(?:\\s+(?:codec\\s+(\\S+)))?(?:\\s+(?:codec-numpackets|num-packets)\\s+(\\d+))?(?:\\s+(?:codec-interval|interval)\\s+(\\d+))?(?:\\s+(?:codec-size)\\s+(\\d+))?(?:\\s+(?:advantage-factor)\\s+(\\d+))?(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    /**
     * These names are compared case-sensitively by getCodecType, so "G729A" on a line maps to
     * UNKNOWN.
     */
    private static final String G711ULAW = "g711ulaw";
    private static final String G711ALAW = "g711alaw";
    private static final String G729A = "g729a";


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = pattern.matcher(line);

        if (matcher.matches() && (context instanceof IpSlaContext)) {

            String id = ((IpSlaContext) context).getId();
            String destinationIp = new String(matcher.group(1).trim());
            // Group 2 holds only digits, so only a value beyond int range can make this throw
            // NumberFormatException.
            Integer destinationPort = new Integer(matcher.group(2).trim());

            String sourceIp = null;
            Integer sourcePort = null;

            Integer packets = IpSlaConstants.JITTER_NUMBER_OF_PACKETS;
            Integer interval = IpSlaConstants.JITTER_PACKET_INTERVAL;
            Integer size = IpSlaConstants.JITTER_SIZE_DEFAULT;
            Integer advantage = null;

            if (matcher.group(3) != null) {
                sourceIp = new String(matcher.group(3).trim());
            }

            if (matcher.group(4) != null) {
                // Unlike the destination port, the source port is captured as \S+, so a
                // non-numeric token makes new Integer throw NumberFormatException out of matches.
                sourcePort = new Integer(matcher.group(4).trim());
            }

            // Control stays enabled unless the literal words "control disable" appear.
            boolean isControl = true;
            if (matcher.group(5) != null) {
                isControl = false;
            }


            // NONE marks a line without any codec, as distinct from UNKNOWN, which getCodecType
            // returns for an unrecognised codec name.
            JitterIpSla.CodecType codecType = JitterIpSla.CodecType.NONE;

            // a codec sets its own defaults, which explicit values below may override
            if (matcher.group(6) != null) {
                codecType = getCodecType(matcher.group(6).trim());
                interval = codecType.getInterval();
                packets = codecType.getNumberOfPackets();
                size = codecType.getPacketSize();
                // The advantage factor therefore ends up as 0 when a codec is given without an
                // explicit factor, and as null when there is no codec.
                advantage = 0;
            }

            // Example "  udp-jitter dst 5000 codec g729a codec-interval 40": the codec supplies
            // packets, interval and size, then group 8 replaces the interval with 40, while
            // packets and size keep the codec's values.
            if (matcher.group(7) != null) {
                packets = new Integer(matcher.group(7).trim());
            }

            if (matcher.group(8) != null) {
                interval = new Integer(matcher.group(8).trim());
            }

            if (matcher.group(9) != null) {
                size = new Integer(matcher.group(9).trim());
            }

            if (matcher.group(10) != null) {
                advantage = new Integer(matcher.group(10).trim());
            }

            JitterIpSla jitterIpSla = new JitterIpSla(id, destinationIp, destinationPort,
                    sourceIp, sourcePort, isControl, codecType, packets, interval, size, advantage);

            changer.performChange(new AddIpSlaOp(jitterIpSla));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Maps the codec text by exact match; any other name yields UNKNOWN rather than an exception,
     * and the caller still takes the interval, packets and size from that UNKNOWN value.
     */
    private JitterIpSla.CodecType getCodecType(String codec) {
        if (G711ALAW.equals(codec)) {
            return JitterIpSla.CodecType.G711ALAW;
        } else if (G711ULAW.equals(codec)) {
            return JitterIpSla.CodecType.G711ULAW;
        } else if (G729A.equals(codec)) {
            return JitterIpSla.CodecType.G729A;
        } else {
            return JitterIpSla.CodecType.UNKNOWN;
        }
    }
}
