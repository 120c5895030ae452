/*
 * Parses a statistics-distribution-interval line, with or without a history prefix, from an IP SLA
 * block and sets that interval on the IpSla named by the current IpSlaTypeContext. Any IpSla kind
 * in the model accepts it. The updated object is stored through a ReplaceIpSlaOp and the context
 * is returned; otherwise the result is null.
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

public class IpSlaStatsDistIntervalPattern implements IRunningConfigPattern {

    /**
     * Both prefix groups are optional, so "  statistics-distribution-interval 20" and "  history
     * statistics-distribution-interval 20" each capture "20". The value must be all digits, so
     * parseInt fails only past int range.
     */
    private static final String REG_EX = "^\\s+(?:history)?(?:\\s)?(?:statistics-distribution-interval)\\s+(\\d+)$";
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
                    // The setter's return value is kept and passed on, and that is what
                    // ReplaceIpSlaOp stores.
                    ipSla = ipSla.setStatsDistInterval(Integer.parseInt(matcher.group(1)));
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
