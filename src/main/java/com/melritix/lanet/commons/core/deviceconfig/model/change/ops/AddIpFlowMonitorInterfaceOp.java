/*
 * Records a change that attaches an interface, by name, to a named flow monitor for incoming or
 * outgoing traffic. The constructor validates all three values. performChange fetches the monitor
 * from the model and calls addIngressMonitoredInterface or addEgressMonitoredInterface on it, as
 * the direction requires. It then passes what that call returns to replaceFlowMonitor. Equality
 * and hashing use all three fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Add an interface to IPFlow monitoring on the device.
 */
@Immutable
public final class AddIpFlowMonitorInterfaceOp implements ChangeOp {

    private final String flowMonitorName;
    private final String interfaceName;
    private final InterfaceDirection direction;

    /**
     * Each name is checked for null before it is checked for emptiness, and the direction is
     * checked for null. Nothing here checks whether the monitor or the interface exists in any
     * model.
     */
    public AddIpFlowMonitorInterfaceOp(String flowMonitorName, String interfaceName, InterfaceDirection direction) {

        ValidationUtils.checkNull(flowMonitorName, "flowMonitorName can't be null!");
        ValidationUtils.checkEmptyString(flowMonitorName);
        ValidationUtils.checkNull(interfaceName, "interfaceName can't be null!");
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(direction, "direction can't be null!");


        this.flowMonitorName = flowMonitorName;
        this.interfaceName = interfaceName;
        this.direction = direction;
    }

    public String getFlowMonitorName() {
        return flowMonitorName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public InterfaceDirection getDirection() {
        return direction;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Putting the constant first keeps this test null-safe, although the constructor already
        // refuses a null direction. INPUT maps to the ingress list and OUTPUT to the egress list.
        if (InterfaceDirection.INPUT.equals(direction)) {
            return model.replaceFlowMonitor(model.getFlowMonitor(flowMonitorName)
                    .addIngressMonitoredInterface(interfaceName));
        } else if (InterfaceDirection.OUTPUT.equals(direction)) {
            return model.replaceFlowMonitor(model.getFlowMonitor(flowMonitorName)
                    .addEgressMonitoredInterface(interfaceName));
        }

        // Any direction other than INPUT or OUTPUT reaches this line, and the model is returned as
        // passed in, with no change.
        return model;
    }

    @Override
    public String toString() {
        return "AddIpFlowMonitorInterfaceOp[flowMonitorName="
                + flowMonitorName
                + ", interfacename="
                + interfaceName
                + ", direction="
                + direction
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddIpFlowMonitorInterfaceOp)) {
            return false;
        }

        AddIpFlowMonitorInterfaceOp op = (AddIpFlowMonitorInterfaceOp) o;

        // All three fields take part, so ops with the same monitor and interface but different
        // directions (INPUT and OUTPUT) are unequal.
        return Objects.equals(interfaceName, op.interfaceName)
                && Objects.equals(flowMonitorName, op.flowMonitorName)
                && Objects.equals(direction, op.direction);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName)
                ^ Objects.hashCode(flowMonitorName)
                ^ Objects.hashCode(direction);
    }
}
