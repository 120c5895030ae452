/*
 * Records a NetFlow export collector from a top-level "ip flow-export destination" line that names
 * an IPv4 address. The context is returned unchanged, so the line is accepted in any context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records the collector named by an "ip flow-export destination <ipv4> <udp-port> [vrf ...]" line.
 * A destination given by host name is not recorded.
 */
public class IpFlowExportDestinationPattern implements IRunningConfigPattern {

    /**
     * No leading whitespace is allowed, so only unindented lines match. Group 2 takes up to five
     * digits, so values above 65535, such as 70000, also match. Anything after the port, such as
     * "vrf MGMT", is ignored.
     */
    private static final String REG_EX = "^ip\\s+flow-export\\s+destination\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+(\\d{1,5})(\\s+.*)?$";

    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    public IpFlowExportDestinationPattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            changer.performChange(new AddNetFlowExportDestinationOp(new Ipv4Address(matcher.group(1)), Integer.parseInt(matcher.group(2))));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
