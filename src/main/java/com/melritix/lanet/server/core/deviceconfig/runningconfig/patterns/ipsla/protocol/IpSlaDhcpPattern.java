/*
 * Turns one DHCP probe line of an IP SLA block into a DhcpIpSla and submits it to the changer as
 * an AddIpSlaOp. The probe id comes from the enclosing IpSlaContext. The returned
 * IpSlaTypeContext, which carries that id, becomes the context for the lines that follow. A line
 * outside an IpSlaContext, or one that does not match, gives null so other patterns can try it.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an indented DHCP probe line inside an IP SLA block into a DhcpIpSla:
 * "dhcp <destination> [source-ipaddr <source>] [option-82 [circuit-id <id>] [remote-id <id>]
 * [subnet-mask <mask>]]".
 */
public class IpSlaDhcpPattern implements IRunningConfigPattern {

    /**
     * Groups: 1 is the destination, 2 the source, 3 the circuit id, 4 the remote id, 5 the subnet
     * mask and 6 the ignored remainder.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?dhcp\\s+(\\S+)(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?"
            + "(?:\\s+option-82(?:\\s+circuit-id\\s+(\\S+))?(?:\\s+remote-id\\s+(\\S+))?(?:\\s+subnet-mask\\s+(\\S+))?)?(.*)$";
    private static final Pattern pattern = Pattern.compile(IpSlaDhcpPattern.REG_EX);

    @Override
    public IRunningConfigContext matches(final String line, final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        // The line is matched before the context is checked, so the matcher runs on every line
        // offered.
        final Matcher matcher = IpSlaDhcpPattern.pattern.matcher(line);
        if (matcher.matches() && context instanceof IpSlaContext) {
            final String id = ((IpSlaContext) context).getId();
            final IpSla ipDhcp = new DhcpIpSla(id, group(matcher, 1), group(matcher, 2), group(matcher, 3), group(matcher, 4), group(matcher, 5));
            changer.performChange(new AddIpSlaOp(ipDhcp));
            // Later lines of this probe are read in the type context, not in the IpSlaContext.
            return new IpSlaTypeContext(id);
        }
        return null;
    }

    private static String group(Matcher matcher, int group) {
        // Absent optional groups stay null, so the DhcpIpSla gets null for each part the line
        // leaves out.
        return matcher.group(group) != null ? new String(matcher.group(group).trim()) : null;
    }

    public Pattern getPattern() {
        return IpSlaDhcpPattern.pattern;
    }
}
