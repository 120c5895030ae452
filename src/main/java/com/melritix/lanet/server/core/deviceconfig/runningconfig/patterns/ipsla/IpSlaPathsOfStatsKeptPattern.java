/*
 * Stores a "paths-of-statistics-kept N" value on the current IP SLA entry, but only when that
 * entry is a PathEchoIpSla. Every other entry type, an unknown id, a context that is not an
 * IpSlaTypeContext, or a non-matching line leaves the model untouched and returns null. On success
 * the updated entry is submitted as a ReplaceIpSlaOp and the context is returned.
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

public class IpSlaPathsOfStatsKeptPattern implements IRunningConfigPattern {
    /**
     * Group 1 takes the rest of the line after one separator, so " paths-of-statistics-kept 4"
     * yields "4".
     */
    private static final String REG_EX = "^\\s+paths-of-statistics-kept\\s(.*)$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);

        if (m.matches() && context instanceof IpSlaTypeContext) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                if (ipSla instanceof PathEchoIpSla) {
                    PathEchoIpSla pathEchoIpSla = (PathEchoIpSla) ipSla;

                    // The cast is needed because the setter is called on PathEchoIpSla; parseInt
                    // throws NumberFormatException for text such as "4 paths".
                    ipSla = pathEchoIpSla.setPathsOfStatsKept(Integer.parseInt(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(ipSla));
                    return context;
                }
            }
        }

        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
