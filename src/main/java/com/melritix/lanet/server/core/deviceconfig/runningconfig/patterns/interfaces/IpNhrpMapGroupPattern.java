/*
 * Handles the indented line "ip nhrp map group <group> service-policy <direction> <policy>" inside
 * an interface block. The interface must already be in the model. Each step is a change op sent
 * through the ConfigChanger, in this order: mark the interface as NHRP configured, make sure a
 * DMVPN service port exists for that interface, group and direction, then attach the named policy
 * to that port.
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
public class IpNhrpMapGroupPattern implements IRunningConfigPattern
{
    // ip nhrp map group SPOKE-GROUP service-policy output RealTime_Queuing
    private static final String REG_EX = "^\\s+ip\\s+nhrp\\s+map\\s+group\\s+(\\S+)\\s+service\\-policy\\s+(\\S+)\\s+(\\S+)$";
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
                    // The interface is replaced only when the flag is not yet set, so later NHRP
                    // lines on the same interface do not issue more ReplaceInterfaceOp changes.
                    if(!iface.isNhrpConfigured()) {
                        iface = iface.setNhrpConfigured(true);
                        changer.performChange(new ReplaceInterfaceOp(iface));
                    }

                    // For "  ip nhrp map group SPOKE-GROUP service-policy output RealTime_Queuing"
                    // the groups give SPOKE-GROUP, output and RealTime_Queuing. The direction can
                    // be any non-space token and is turned into an InterfaceDirection by name.
                    String groupName = m.group(1);
                    String direction = m.group(2);
                    String policyName = m.group(3);

                    DmvpnServicePort servicePort = new DmvpnServicePort(interfaceName, groupName, InterfaceDirection.getEnumForName(direction));

                    // The group op is issued only when the model lacks this port, and always
                    // before the policy that names the port is added. The policy op below is sent
                    // on every match, even when the port was already present.
                    if(!changer.getConfigModel().hasServicePort(servicePort)) {
                        changer.performChange(new AddNhrpInterfaceGroupOp(interfaceName, groupName));
                    } 
                    ServicePolicy<DmvpnServicePort> servicePolicy = new ServicePolicy<DmvpnServicePort>(servicePort, policyName);
                    changer.performChange(new AddServicePolicyOp(servicePolicy));
                }
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}
