/*
 * Sets the loose source route of a path-echo or path-jitter IP SLA that is already in the model.
 * The route comes from an indented "lsr-path" line read in that SLA's type context. The SLA
 * returned by setLsrPathList is passed to a replace operation.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "lsr-path <hop> [<hop> ...]", the loose source route of a path-echo or path-jitter IP SLA,
 * and stores the hops in order.
 */
public class IpSlaLsrPathPattern implements IRunningConfigPattern {

    /**
     * Everything after "lsr-path" becomes group 1 and is split into hops below; the hops are not
     * checked to be addresses.
     */
    private static final String REG_EX = "^\\s+lsr-path\\s+(.+)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches() && context instanceof IpSlaTypeContext) {
            String id = ((IpSlaTypeContext) context).getId();
            // An id that is not in the model leaves the line unmatched (null) rather than failing.
            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);
                List<String> hops = new ArrayList<>(Arrays.asList(matcher.group(1).trim().split("\\s+")));
                // Only the path types have a loose source route; other types keep the line
                // unmatched.
                if (ipSla instanceof PathEchoIpSla) {
                    changer.performChange(new ReplaceIpSlaOp(((PathEchoIpSla) ipSla).setLsrPathList(hops)));
                    return context;
                } else if (ipSla instanceof PathJitterIpSla) {
                    changer.performChange(new ReplaceIpSlaOp(((PathJitterIpSla) ipSla).setLsrPathList(hops)));
                    return context;
                }
            }
        }
        // Null for other contexts, for missing SLAs and for SLA types without a loose source
        // route.
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
