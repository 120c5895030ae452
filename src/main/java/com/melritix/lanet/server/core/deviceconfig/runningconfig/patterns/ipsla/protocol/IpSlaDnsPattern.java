/*
 * Recognises an indented DNS operation line inside an IP SLA block and records it as a new DNS
 * entry. matches tests the line against one precompiled pattern. Only when the current context is
 * an IpSlaContext does it take the entry id from that context, build a DnsIpSla from the captured
 * addresses and submit it to the ConfigChanger as an AddIpSlaOp. It then returns an
 * IpSlaTypeContext for the same id so that later lines attach to that entry; a null result means
 * this pattern did not consume the line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaDnsPattern implements IRunningConfigPattern {

    /**
     * Leading whitespace is required, so only lines nested under a block can match; "type" and
     * "target-addr" are optional keywords, while the target and the name-server value are
     * mandatory. For "  dns www name-server ns1 source-ip src", group 1 is "www", group 2 is "ns1"
     * and group 3 is "src". A source option placed before name-server stops the match, and one
     * placed after other text falls into the unused trailing group.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:dns)(?:\\s+target-addr)?(?:\\s+(\\S+))(?:\\s+name-server\\s+(\\S+))(?:\\s+(?:source-ip|source-ipaddr)\\s(\\S+))?(.*)$";
    private static final Pattern pattern = Pattern.compile(IpSlaDnsPattern.REG_EX);

    @Override
    public IRunningConfigContext matches(final String line, final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = IpSlaDnsPattern.pattern.matcher(line);
        // A matching line outside an IpSlaContext still yields null, exactly like a line that does
        // not match.
        if (matcher.matches() && context instanceof IpSlaContext) {
            final IpSlaContext iContext = (IpSlaContext) context;
            final String id = iContext.getId();
            String targetAddress = null;
            String nameServerAddress = null;
            String sourceAddress = null;
            if (matcher.group(1) != null) {
                targetAddress = new String(matcher.group(1).trim());
            }
            if (matcher.group(2) != null) {
                nameServerAddress = new String(matcher.group(2).trim());
            }
            if (matcher.group(3) != null) {
                sourceAddress = new String(matcher.group(3).trim());
            }
            final IpSla ipDns = new DnsIpSla(id, targetAddress, nameServerAddress, sourceAddress, Integer.valueOf(0));
            // An InvalidChangeException from the changer propagates, so no type context is
            // returned for a rejected entry.
            changer.performChange(new AddIpSlaOp(ipDns));
            final IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }
        return null;
    }

    public Pattern getPattern() {
        return IpSlaDnsPattern.pattern;
    }
}
