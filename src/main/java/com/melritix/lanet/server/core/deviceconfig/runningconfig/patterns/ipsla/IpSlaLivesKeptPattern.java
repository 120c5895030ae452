/*
 * Sets the number of lives kept on the IP SLA entry whose id the current IpSlaTypeContext holds,
 * then records it as a ReplaceIpSlaOp on the changer. Any entry type is accepted. The same context
 * is returned on success, and null means the line was not applied.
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

public class IpSlaLivesKeptPattern implements IRunningConfigPattern {
    /**
     * Accepts two spellings, " history lives-kept 3" (exactly one whitespace character between the
     * two words) and " lives-of-history-kept 3"; either way group 1 is the digits "3".
     */
    private static final String REG_EX = "^\\s+(?:(?:history\\slives-kept|lives-of-history-kept)\\s+(\\d+))$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                ipSla = ipSla.setLivesKept(Integer.parseInt(m.group(1)));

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
