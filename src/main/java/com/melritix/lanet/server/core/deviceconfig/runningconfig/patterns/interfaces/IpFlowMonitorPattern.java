/*
 * Attaches a named flow monitor to an interface in one direction, from indented "ip flow monitor
 * <name> <direction>" lines in an InterfaceContext. The change is made only when both the flow
 * monitor and the interface are already in the model, so the monitor definition must be parsed
 * before the interface block. A matching line always returns the context, even when it is ignored.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpFlowMonitorInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpFlowMonitorPattern implements IRunningConfigPattern {

    /**
     * Group 1 takes the whole remainder, which the method splits further. E.g. "  ip flow monitor
     * FM1 input" gives "FM1 input".
     */
    private static final String REG_EX = "^\\s+ip\\s+flow\\s+monitor\\s+(.*)$";
    private static final Pattern p = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = p.matcher(line);
        if (context instanceof InterfaceContext) {
            InterfaceContext ic = (InterfaceContext)context;
            if (m.matches()) {
                String restOfLine = m.group(1).trim();
                // The split is on a single space. "FM1 input" gives two sections, but "FM1 input
                // sampler S" or a double space gives a different count, and the line is consumed
                // without any change.
                String[] sections = restOfLine.split(" ");
                if (sections.length == 2) {
                    String flowMonitorName = sections[0];
                    String ingressEgress = sections[1];
                    if (changer.getConfigModel().hasFlowMonitor(flowMonitorName)
                            && changer.getConfigModel().hasInterface(ic.getInterfaceName())) {
                        // Any word other than "output" (case-insensitive) counts as INPUT,
                        // including "input" itself or a misspelling.
                        InterfaceDirection direction = InterfaceDirection.INPUT;
                        if (ingressEgress.trim().equalsIgnoreCase("output")) {
                            direction = InterfaceDirection.OUTPUT;
                        }
                        changer.performChange(new AddIpFlowMonitorInterfaceOp(flowMonitorName, ic.getInterfaceName(), direction));
                    }
                }
                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
