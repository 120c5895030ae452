/*
 * Handles the indented line "nhrp map group <group> service-policy <direction> <policy>", without
 * the "ip" prefix, in an interface block. The interface must be in the model. First the
 * NHRP-configured flag is set if it is not already. Next an NHRP interface group is added when the
 * model has no DMVPN service port for that interface, group and direction. Finally the policy is
 * attached to that port. Each step is a change op sent through the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNhrpInterfaceGroupOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Class to parse a specific statement in the running config that expresses association of an interface with an nhrp
 *  map group
 */
public class NhrpMapGroupPattern implements IRunningConfigPattern
{
    // parse:
    //    "nhrp map group SPOKE-GROUP service-policy output RealTime_Queuing"
    // or
    //    "nhrp map group SPOKE-GROUP service-policy input RealTime_Queuing"
    private static final String REG_EX = "^\\s+nhrp\\s+map\\s+group\\s+(\\S+)\\s+service\\-policy\\s+(\\S+)\\s+(\\S+)$";
    /**
     * Exactly four tokens must follow "group": the group name, the literal service-policy, a
     * direction and a policy name, with nothing after them. A line starting with "ip nhrp" does
     * not match, because "nhrp" must come straight after the leading whitespace.
     */
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        Matcher m = pattern.matcher(line);

        if(context instanceof InterfaceContext) {
            if(m.matches()) {
                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                if(changer.getConfigModel().hasInterface(interfaceName)) {

                    Interface iface = changer.getConfigModel().getInterface(interfaceName);
                    if(!iface.isNhrpConfigured()) {
                        iface = iface.setNhrpConfigured(true);
                        changer.performChange(new ReplaceInterfaceOp(iface));
                    }

                    String groupName = m.group(1);
                    String direction = m.group(2);
                    String policyName = m.group(3);

                    // The port is built from the interface, group and direction. hasServicePort
                    // checks that port value to decide whether the group op is needed.
                    DmvpnServicePort servicePort = new DmvpnServicePort(interfaceName, groupName, InterfaceDirection.getEnumForName(direction));

                    if(!changer.getConfigModel().hasServicePort(servicePort)) {
                        changer.performChange(new AddNhrpInterfaceGroupOp(interfaceName, groupName));
                    }

                    ServicePolicy<DmvpnServicePort> servicePolicy = new ServicePolicy<DmvpnServicePort>(servicePort, policyName);

                    // This op is sent on every match, even when the port already existed, so a
                    // repeated line reaches AddServicePolicyOp again.
                    changer.performChange(new AddServicePolicyOp(servicePolicy));
                }

                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}
