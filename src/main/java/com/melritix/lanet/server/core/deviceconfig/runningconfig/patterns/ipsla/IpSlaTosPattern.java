/*
 * Applies a tos line from an IP SLA block as an integer type-of-service value on the IpSla named
 * by the current IpSlaTypeContext, replacing the model entry through a ReplaceIpSlaOp. Any IpSla
 * kind accepts it. Other contexts, unknown ids and non-matching lines return null.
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

public class IpSlaTosPattern implements IRunningConfigPattern {

    /**
     * Group 1 is the text after one whitespace, e.g. "  tos 32" captures "32".
     */
    private static final String REG_EX = "^\\s+tos\\s(.*)$";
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
                    // parseInt reads decimal only, so a hex form such as "0x20" raises
                    // NumberFormatException.
                    ipSla = ipSla.setTos(Integer.parseInt(matcher.group(1)));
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
