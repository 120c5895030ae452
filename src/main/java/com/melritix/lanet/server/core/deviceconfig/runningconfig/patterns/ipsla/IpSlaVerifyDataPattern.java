/*
 * Turns a bare verify-data line from an IP SLA block into setVerifyData(true) on the IpSla named
 * by the current IpSlaTypeContext. The stored object is tested against five operation types in
 * turn: JitterIpSla, UdpEchoIpSla, IcmpEchoIpSla, PathJitterIpSla and PathEchoIpSla. The first
 * type it is an instance of decides the cast and the update, which is applied as a ReplaceIpSlaOp.
 * A matching line for any other IpSla kind, another context or an unknown id changes nothing and
 * returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaVerifyDataPattern implements IRunningConfigPattern {

    /**
     * The line carries no argument, so nothing is captured and the flag is always set to true; no
     * path here clears it.
     */
    private static final String REG_EX = "^\\s+verify-data$";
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
                // An id missing from the model skips every branch and ends at null.
                if (changer.getConfigModel().hasIpSla(id)) {
                    IpSla ipSla = changer.getConfigModel().getIpSla(id);
                    // Checks run in this order, so an object that is an instance of several of
                    // these types takes the first matching branch only.
                    if (ipSla instanceof JitterIpSla) {
                        // Each branch casts to its own type, calls setVerifyData on it, and
                        // replaces the model entry with the returned object before returning the
                        // context.
                        JitterIpSla jitterIpSla = (JitterIpSla) ipSla;
                        jitterIpSla = jitterIpSla.setVerifyData(true);
                        changer.performChange(new ReplaceIpSlaOp(jitterIpSla));
                        return context;
                    }
                    else if (ipSla instanceof UdpEchoIpSla) {
                        UdpEchoIpSla udpEchoIpSla = (UdpEchoIpSla)ipSla;
                        udpEchoIpSla = udpEchoIpSla.setVerifyData(true);
                        changer.performChange(new ReplaceIpSlaOp(udpEchoIpSla));
                        return context;
                    }
                    else if (ipSla instanceof IcmpEchoIpSla) {
                        IcmpEchoIpSla icmpEchoIpSla = (IcmpEchoIpSla)ipSla;
                        icmpEchoIpSla = icmpEchoIpSla.setVerifyData(true);
                        changer.performChange(new ReplaceIpSlaOp(icmpEchoIpSla));
                        return context;
                    }
                    else if (ipSla instanceof PathJitterIpSla) {
                        PathJitterIpSla pathJitterIpSla = (PathJitterIpSla)ipSla;
                        pathJitterIpSla = pathJitterIpSla.setVerifyData(true);
                        changer.performChange(new ReplaceIpSlaOp(pathJitterIpSla));
                        return context;
                    }
                    else if (ipSla instanceof PathEchoIpSla) {
                        PathEchoIpSla pathEchoIpSla = (PathEchoIpSla)ipSla;
                        pathEchoIpSla = pathEchoIpSla.setVerifyData(true);
                        changer.performChange(new ReplaceIpSlaOp(pathEchoIpSla));
                        return context;
                    }
                }
            }
        }
        // Reached when the line does not match, the context is not an IpSlaTypeContext, the id is
        // missing, or the IpSla is none of the five types.
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
