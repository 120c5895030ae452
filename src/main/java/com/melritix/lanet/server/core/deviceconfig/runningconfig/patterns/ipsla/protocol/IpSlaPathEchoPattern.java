/*
 * Converts an indented path echo line inside an IP SLA block into a PathEchoIpSla entry. matches
 * requires both a pattern match and an IpSlaContext, whose id names the entry. It reads the
 * destination and an optional source address, submits the entry to the changer as an AddIpSlaOp
 * and returns an IpSlaTypeContext for that id. Otherwise it returns null and leaves the changer
 * untouched.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaPathEchoPattern implements IRunningConfigPattern {
    /**
     * Accepts "path-echo" or "pathEcho", an optional "protocol ipIcmpEcho" with a single space
     * inside, a required destination and an optional source. For "  pathEcho protocol ipIcmpEcho
     * dst source-ipaddr src", group 1 is "dst" and group 2 is "src"; any further text goes to the
     * unused trailing group.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:path-echo|pathEcho)(?:\\s+protocol\\sipIcmpEcho)?(?:\\s+(\\S+))(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = pattern.matcher(line);

        if (matcher.matches() && (context instanceof IpSlaContext)) {

            String id = ((IpSlaContext) context).getId();
            String destinationIp = new String(matcher.group(1).trim());

            String sourceIp = null;
            if (matcher.group(2) != null) {
                sourceIp = new String(matcher.group(2).trim());
            }

            // Only the destination and the source come from the line; no other settings are taken
            // here.
            PathEchoIpSla pathEcho = new PathEchoIpSla(id, destinationIp, sourceIp);

            changer.performChange(new AddIpSlaOp(pathEcho));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }
        return null;
    }

    /**
     * Returns the same static compiled pattern that matches uses.
     */
    public Pattern getPattern() {
        return pattern;
    }
}
