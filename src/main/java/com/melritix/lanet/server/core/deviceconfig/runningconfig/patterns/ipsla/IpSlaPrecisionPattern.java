/*
 * Handles the bare " precision microseconds" line for jitter IP SLA entries: the entry found by
 * the IpSlaTypeContext id gets micro precision turned on and is written back through a
 * ReplaceIpSlaOp. Non-jitter entries, unknown ids, other contexts and other lines are ignored with
 * a null result.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaPrecisionPattern implements IRunningConfigPattern {
    private static final String REG_EX = "^\\s+precision\\smicroseconds$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                if (ipSla instanceof JitterIpSla) {
                    JitterIpSla jitterIpSla = (JitterIpSla) ipSla;

                    // A stored request size below 64 is cleared before precision is set, so size
                    // 32 becomes null while 64 stays. A request-data-size line applied later sets
                    // the size again, so line order decides the final size.
                    if (jitterIpSla.getSize() < 64) {
                        jitterIpSla = jitterIpSla.setSize(null);
                    }

                    // Both setters' results are chained through the reassigned variable, and that
                    // final object is what ReplaceIpSlaOp receives.
                    jitterIpSla = jitterIpSla.setMicroPrecision(true);

                    changer.performChange(new ReplaceIpSlaOp(jitterIpSla));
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
