/*
 * Reads a threshold line from an IP SLA block and stores the parsed integer as the threshold of
 * the IpSla whose id comes from the current IpSlaTypeContext, applying it through a
 * ReplaceIpSlaOp. Any IpSla kind in the model accepts it. A line that does not match, a different
 * context type or an unknown id returns null.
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

public class IpSlaThresholdPattern implements IRunningConfigPattern {

    /**
     * Group 1 is all text after the single separator, e.g. "  threshold 5000" captures "5000".
     */
    private static final String REG_EX = "^\\s+threshold\\s(.*)$";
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
                if (changer.getConfigModel().hasIpSla(id)) {
                    IpSla ipSla = changer.getConfigModel().getIpSla(id);
                    // parseInt takes the captured text whole, so trailing spaces or non-digits
                    // raise NumberFormatException, which leaves matches uncaught.
                    ipSla = ipSla.setThreshold(Integer.parseInt(matcher.group(1)));
                    changer.performChange(new ReplaceIpSlaOp(ipSla));
                    return context;
                }
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
