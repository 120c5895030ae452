/*
 * Reads a "hops-of-statistics-kept N" line inside an IP SLA entry and stores N on that entry, but
 * only when the entry found by the context's id is a PathEchoIpSla. The id comes from the current
 * IpSlaTypeContext. The entry is fetched from the changer's config model, updated through its
 * setter and written back with a ReplaceIpSlaOp. Any other case returns null.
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

public class IpSlaHopsOfStatsKeptPattern implements IRunningConfigPattern {
    /**
     * Needs at least one leading whitespace character and takes everything after a single
     * separator as the value: " hops-of-statistics-kept 5" gives group 1 "5".
     */
    private static final String REG_EX = "^\\s+hops-of-statistics-kept\\s(.*)$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                if (ipSla instanceof PathEchoIpSla) {
                    PathEchoIpSla pathEchoIpSla = (PathEchoIpSla) ipSla;

                    // new Integer throws NumberFormatException for a non-numeric value such as
                    // "five"; the setter's result, not the original reference, is what gets
                    // replaced.
                    pathEchoIpSla = pathEchoIpSla.setHopsOfStatsKept(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(pathEchoIpSla));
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
