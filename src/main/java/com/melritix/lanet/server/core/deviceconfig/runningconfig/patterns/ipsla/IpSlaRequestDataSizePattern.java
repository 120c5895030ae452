/*
 * Sets the request data size on the IP SLA entry named by the current IpSlaTypeContext, for five
 * entry types: jitter, UDP echo, ICMP echo, path jitter and path echo. Each type has its own
 * branch because setSize is called on the concrete class. Each branch submits the updated entry as
 * a ReplaceIpSlaOp and returns the context. Any other entry type, an unknown id, another context
 * or a non-matching line returns null without a change.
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

public class IpSlaRequestDataSizePattern implements IRunningConfigPattern {
    /**
     * Group 1 is everything after one separator, so " request-data-size 64" yields "64"; the value
     * is parsed separately in each branch.
     */
    private static final String REG_EX = "^\\s+request-data-size\\s(.*)$";
    private static Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);

        if (m.matches() && (context instanceof IpSlaTypeContext)) {
            String id = ((IpSlaTypeContext) context).getId();

            if (changer.getConfigModel().hasIpSla(id)) {
                IpSla ipSla = changer.getConfigModel().getIpSla(id);

                // The instanceof tests run in this order and the first that fits handles the
                // entry, so at most one ReplaceIpSlaOp is issued per line.
                if (ipSla instanceof JitterIpSla) {
                    JitterIpSla jitterIpSla = (JitterIpSla) ipSla;

                    // new Integer throws NumberFormatException for non-numeric text such as "64
                    // bytes" before any change is performed; the same holds in every branch below.
                    jitterIpSla = jitterIpSla.setSize(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(jitterIpSla));
                    return context;
                } else if (ipSla instanceof UdpEchoIpSla) {
                    UdpEchoIpSla echoIpSla = (UdpEchoIpSla) ipSla;

                    // The variable is reassigned to the setter's result, so the updated object is
                    // what the replace op carries.
                    echoIpSla = echoIpSla.setSize(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(echoIpSla));
                    return context;
                } else if (ipSla instanceof IcmpEchoIpSla) {
                    IcmpEchoIpSla echoIpSla = (IcmpEchoIpSla) ipSla;

                    echoIpSla = echoIpSla.setSize(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(echoIpSla));
                    return context;
                } else if (ipSla instanceof PathJitterIpSla) {
                    PathJitterIpSla pathJitterIpSla = (PathJitterIpSla) ipSla;

                    pathJitterIpSla = pathJitterIpSla.setSize(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(pathJitterIpSla));
                    return context;
                } else if (ipSla instanceof PathEchoIpSla) {
                    PathEchoIpSla echoIpSla = (PathEchoIpSla) ipSla;

                    echoIpSla = echoIpSla.setSize(new Integer(m.group(1)));

                    changer.performChange(new ReplaceIpSlaOp(echoIpSla));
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
