/*
 * Reads a vrf line from an IP SLA block and sets the trimmed VRF name on the IpSla named by the
 * current IpSlaTypeContext, but only when that object is an IpSlaVrf. The updated object replaces
 * the model entry through a ReplaceIpSlaOp and the context is returned. Every other outcome
 * returns null without touching the model.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaVrf;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaVrfPattern implements IRunningConfigPattern {

    /**
     * One or more spaces may follow the keyword; the greedy separator takes them all, so group 1
     * starts at the name.
     */
    private static final String REG_EX = "^\\s+vrf\\s+(.*)$";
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
                    // IpSla kinds that are not IpSlaVrf do not take a VRF here and fall through to
                    // null.
                    if (ipSla instanceof IpSlaVrf) {
                        IpSlaVrf ipSlaVrf = (IpSlaVrf)ipSla;
                        // Trimming drops trailing spaces, e.g. "  vrf  BLUE  " captures "BLUE  "
                        // and stores "BLUE"; the result is then copied into a new String.
                        ipSlaVrf = ipSlaVrf.setVrf(new String(matcher.group(1).trim()));
                        changer.performChange(new ReplaceIpSlaOp(ipSlaVrf));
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
