/*
 * Copies the text after "owner" onto the IP SLA entry selected by the current IpSlaTypeContext id
 * and commits it with a ReplaceIpSlaOp. Entries of every type are updated. A non-matching line,
 * another context type or an unknown id yields null instead of the context.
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

public class IpSlaOwnerPattern implements IRunningConfigPattern {
    /**
     * Group 1 is everything after the single separator, kept verbatim: " owner net ops " gives
     * "net ops " with its trailing space, and " owner " gives an empty owner.
     */
    private static final String REG_EX = "^\\s+owner\\s(.*)$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();
            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                ipSla = ipSla.setOwner(new String(m.group(1)));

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
