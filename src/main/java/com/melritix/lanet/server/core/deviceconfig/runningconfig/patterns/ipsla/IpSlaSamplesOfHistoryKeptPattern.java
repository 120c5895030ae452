/*
 * Applies a samples-of-history-kept line from an IP SLA block to the config model. When the line
 * matches, the context is an IpSlaTypeContext, and its id names an existing PathEchoIpSla, the
 * parsed count is set on that object and the result is stored back through a ReplaceIpSlaOp on the
 * changer. Every other case leaves the model untouched and returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaSamplesOfHistoryKeptPattern implements IRunningConfigPattern {

    /**
     * Needs leading whitespace and exactly one whitespace after the keyword; group 1 takes the
     * rest, e.g. "  samples-of-history-kept 5" captures "5".
     */
    private static final String REG_EX = "^\\s+samples-of-history-kept\\s(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    /**
     * @throws InvalidChangeException thrown by perform change method
     */
    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            if (context instanceof IpSlaTypeContext) {
                String id = ((IpSlaTypeContext) context).getId();
                // The id must already exist in the model, so this line is applied only after the
                // entry for this id is there.
                if (changer.getConfigModel().hasIpSla(id)) {
                    IpSla ipSla = changer.getConfigModel().getIpSla(id);
                    // Only path-echo operations accept this setting; any other IpSla kind falls
                    // through to null with no change.
                    if (ipSla instanceof PathEchoIpSla) {
                        PathEchoIpSla echoIpSla = (PathEchoIpSla)ipSla;
                        // The captured text goes straight to parseInt, so a non-numeric argument
                        // raises NumberFormatException out of matches.
                        echoIpSla = echoIpSla.setSamplesOfHistoryKept(Integer.parseInt(matcher.group(1)));
                        changer.performChange(new ReplaceIpSlaOp(echoIpSla));
                        return context;
                    }
                }
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
