/*
 * Attaches a policy map from indented "service-policy [type qos|queuing|performance-monitor]
 * input|output <name>" lines, either to an interface or to a VLAN range under an interface. Either
 * an InterfaceContext or an InterfaceVlanRangeContext is accepted, and the interface name is read
 * from whichever one is present. The service port follows the context: an InterfaceServicePort
 * with direction and policy type, or a PerPortVlanRangeServicePort with the context's VLAN name
 * and direction. The ServicePolicy is added only when the interface already exists in the model.
 * Change failures are logged, and the incoming context is returned unchanged on a match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceVlanRangeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
service-policy [type {qos | queuing | performance-monitor}] {input | output} policy-map-name
 */

public class InterfaceServicePolicyPattern implements IRunningConfigPattern {
    /**
     * The policy name must be 1 to 40 printable non-space ASCII characters (0x21 to 0x7e) with
     * nothing after it. A trailing space or a 41-character name therefore fails to match. E.g. "
     * service-policy output SHAPE" gives type null, direction "output" and name "SHAPE".
     */
    private static final String REG_EX = "^\\s+service-policy\\s+(?:type\\s+(qos|queuing|performance-monitor)\\s+)?(?:(input|output))\\s+([\\x21-\\x7e]{1,40})$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // The context is checked before the regex runs, so lines outside interface or VLAN-range
        // blocks are rejected early with null.
        if (!(context instanceof InterfaceContext) && !(context instanceof InterfaceVlanRangeContext)) {
            return null;
        }

        Matcher m = PATTERN.matcher(line);

        if (!m.matches()) {
            return null;
        }

        ServicePolicy<?> servicePolicy = null;
        try {

            // A missing type group, as in the example above, leaves QOS in place.
            PolicyMapType type = PolicyMapType.QOS; // Default value
            if (m.group(1) != null) {
                type = PolicyMapType.getPolicyMapTypeFromType(m.group(1));
            }

            String interfaceName;

            if (context instanceof InterfaceContext) {
                interfaceName = ((InterfaceContext) context).getInterfaceName();
            } else if (context instanceof InterfaceVlanRangeContext) {
                interfaceName = ((InterfaceVlanRangeContext) context).getInterfaceName();
            } else {
                // The guard at the top already excludes other contexts, so this branch is only a
                // fallback that logs and keeps the context.
                LOGGER.error("Trying to add a service policy from an invalid context: " + context);
                return context;
            }

            // Group 2 is never null here, because the regex requires either "input" or "output".
            InterfaceDirection direction = InterfaceDirection.getEnumForDisplayName(m.group(2));
            String policyName = new String(m.group(3)).intern();

            if (changer.getConfigModel().hasInterface(interfaceName)) {

                if (context instanceof InterfaceContext) {
                    // Only the interface-level port carries the policy type; the VLAN-range port
                    // below is built without it.
                    servicePolicy = new ServicePolicy<>(new InterfaceServicePort(interfaceName, direction, type), policyName);
                } else if (context instanceof InterfaceVlanRangeContext) {
                    InterfaceVlanRangeContext interContext = (InterfaceVlanRangeContext) context;
                    // The VLAN name comes from the context, so the same service-policy text gives
                    // a different port in each vlan-range block.
                    servicePolicy = new ServicePolicy<>(new PerPortVlanRangeServicePort(interfaceName, interContext.getVlanName(), direction), policyName);
                }

                // A raw cast lets the wildcard-typed policy be passed to the op.
                changer.performChange(new AddServicePolicyOp((ServicePolicy) servicePolicy));
            }
        } catch (InvalidChangeException e) {
            LOGGER.error("Invalid change operation for service policy: " + servicePolicy, e);
        }

        // The context is returned whether or not the interface exists or the change failed, so
        // later lines stay in the same block.
        return context;
    }


    public Pattern getPattern() {
        return PATTERN;
    }
}
