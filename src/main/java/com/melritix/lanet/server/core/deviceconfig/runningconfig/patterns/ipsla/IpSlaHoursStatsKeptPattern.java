/*
 * Applies an "hours-of-statistics-kept N" line to the IP SLA entry named by the current
 * IpSlaTypeContext, for any entry type, by setting the value and submitting a ReplaceIpSlaOp
 * through the changer. It returns the same context on success. It returns null when the line does
 * not match, the context is another kind, or the id is not in the model.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaHoursStatsKeptPattern implements IRunningConfigPattern {
    /**
     * The "history" word and the whitespace after it are both optional, so " history
     * hours-of-statistics-kept 2" and " hours-of-statistics-kept 2" both give group 1 "2"; only
     * digits are captured, so parseInt fails only on an out-of-range number.
     */
    private static final String REG_EX = "^\\s+(?:history)?(?:\\s)?(?:hours-of-statistics-kept)\\s+(\\d+)$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                ipSla = ipSla.setHoursOfStatsKept(Integer.parseInt(m.group(1)));

                changer.performChange(new ReplaceIpSlaOp(ipSla));
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
