/*
 * Converts an indented ICMP echo line inside an IP SLA block into an IcmpEchoIpSla entry. matches
 * requires a pattern match and an IpSlaContext, whose id names the new entry. It reads the
 * destination and at most one kind of source from the line and submits the entry to the changer as
 * an AddIpSlaOp. It returns an IpSlaTypeContext for the same id, or null when the line or the
 * context does not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaIcmpEchoPattern implements IRunningConfigPattern {
    /**
     * Accepts either "icmp-echo" or the longer "echo protocol ipIcmpEcho" form, followed by a
     * required destination. At most one source may follow: an address after source-ip or
     * source-ipaddr, or an interface name after source-interface. Because these are alternatives,
     * groups 2 and 3 are never both set.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:icmp-echo|echo\\sprotocol\\sipIcmpEcho)(?:\\s+(\\S+))(?:\\s+(?:(?:source-ip|source-ipaddr)\\s(\\S+)|(?:source-interface)\\s(\\S+)))?(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = pattern.matcher(line);

        if (matcher.matches() && (context instanceof IpSlaContext)) {

            String id = ((IpSlaContext) context).getId();
            String destinationIp = new String(matcher.group(1).trim());

            String sourceIp = null;
            String sourceInterfaceName = null;
            // The address is checked first, so whenever group 2 holds a value the interface name
            // stays null.
            if (matcher.group(2) != null) {
                sourceIp = new String(matcher.group(2).trim());
            } else if (matcher.group(3) != null) {
                sourceInterfaceName = new String(matcher.group(3).trim());
            }

            // The packet size is not read from this line and always starts at
            // IpSlaConstants.SIZE_DEFAULT.
            IcmpEchoIpSla icmpIpSla = new IcmpEchoIpSla(id, destinationIp, sourceIp, sourceInterfaceName, IpSlaConstants.SIZE_DEFAULT, false);

            changer.performChange(new AddIpSlaOp(icmpIpSla));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }

        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
