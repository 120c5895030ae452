/*
 * Parses an indented ICMP jitter line inside an IP SLA block into an IcmpJitterIpSla entry. When
 * the line matches and the context is an IpSlaContext, matches takes the id from the context and
 * reads the destination, optional interval, packet count and source from the line. Missing numbers
 * are filled from the IpSlaConstants jitter defaults. The entry goes to the changer as an
 * AddIpSlaOp, and an IpSlaTypeContext for the same id is returned; otherwise the result is null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaIcmpJitterPattern implements IRunningConfigPattern {

    /**
     * The options are recognised only in the order interval, num-packets, source-ip. For "
     * icmp-jitter dst num-packets 20 interval 30", the packet count becomes 20 but " interval 30"
     * lands in the trailing group, so the interval keeps its default.
     */
    private static final String REGEX_STRING = "^\\s+(?:type\\s+)?(?:icmp-jitter)" +
            "(?:\\s+(\\S+))" +                          // destination ip
            "(?:\\s+(?:interval)\\s+(\\d+))?" +         // interval - optional
            "(?:\\s+(?:num-packets)\\s+(\\d+))?" +      // number of packets - optional
            "(?:\\s+(?:source-ip)\\s+(\\S+))?" +      // source IP - optional
            "(.*)$";
    private static final Pattern ICMP_JITTER_PATTERN = Pattern.compile(REGEX_STRING);


    @Override
    public IRunningConfigContext matches(final String line, final ConfigChanger changer,
                                            final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = ICMP_JITTER_PATTERN.matcher(line);
        if (matcher.matches() && (context instanceof IpSlaContext)) {

            final String id = ((IpSlaContext) context).getId();

            final String destination = matcher.group(1).trim();
            // The groups hold only digits, but a run too long for an int makes Integer.valueOf
            // throw NumberFormatException, which escapes matches unchecked.
            final Integer interval = matcher.group(2) != null ? Integer.valueOf(matcher.group(2)) : IpSlaConstants.JITTER_PACKET_INTERVAL;
            final Integer packets =  matcher.group(3) != null ? Integer.valueOf(matcher.group(3)) : IpSlaConstants.JITTER_NUMBER_OF_PACKETS;
            final String source = matcher.group(4) != null ? matcher.group(4).trim() : null;


            // The constructor receives the packet count before the interval, the reverse of the
            // order in which they appear on the line.
            final IcmpJitterIpSla icmpJitterIpSla = new IcmpJitterIpSla(id, destination, source, packets, interval);

            changer.performChange(new AddIpSlaOp(icmpJitterIpSla));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }

        return null;
    }

    /**
     * Returns the same static compiled pattern that matches uses.
     */
    public Pattern getPattern() {
        return ICMP_JITTER_PATTERN;
    }
}
