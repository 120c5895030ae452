/*
 * A change operation that stops one interface from being monitored by a named flow monitor, on
 * either the input or the output side. The constructor checks that both names are non-null and
 * non-empty and that the direction is non-null. performChange fetches the monitor by name, has it
 * drop the interface on the side chosen by the direction, and passes the result to
 * replaceFlowMonitor; that call's return is the new model. Equality and hash cover all three
 * fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT;
import static com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveIpFlowMonitorInterfaceOp implements ChangeOp {

	private final String flowMonitorName;
	private final String interfaceName;
	private final InterfaceDirection direction;

	public RemoveIpFlowMonitorInterfaceOp(final String flowMonitorName,
	                                      final String interfaceName,
	                                      final InterfaceDirection direction) {
		checkNull(flowMonitorName, "flowMonitorName can't be null!");
		checkEmptyString(flowMonitorName);
		checkNull(interfaceName, "interfaceName can't be null!");
		checkEmptyString(interfaceName);
		checkNull(direction, "direction can't be null!");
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
	public ConfigModel performChange(final ConfigModel model) {
		// INPUT maps to the ingress side and OUTPUT to the egress side. For example, direction
		// INPUT with interface name Gi0/1 calls removeIngressMonitoredInterface with that name.
		if (INPUT.equals(direction)) {
			// The monitor is read from the same model that is then updated, so the replacement is
			// based on the model's current state.
			return model.replaceFlowMonitor(model.getFlowMonitor(flowMonitorName).removeIngressMonitoredInterface(interfaceName));
		} else if (OUTPUT.equals(direction)) {
			return model.replaceFlowMonitor(model.getFlowMonitor(flowMonitorName).removeEgressMonitoredInterface(interfaceName));
		} else {
			// Any direction other than INPUT or OUTPUT leaves the model unchanged.
			return model;
		}
	}

	@Override
	public String toString() {
		return "RemoveIpFlowMonitorInterfaceOp[" //
				+ "flowMonitorName=" + flowMonitorName //
				+ ", interfacename=" + interfaceName //
				+ ", direction=" + direction //
				+ "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveIpFlowMonitorInterfaceOp)) {
			return false;
		}
		RemoveIpFlowMonitorInterfaceOp op = (RemoveIpFlowMonitorInterfaceOp) o;
		// Compares the same three fields the constructor stores, so ops differing only in
		// direction are not equal.
		return Objects.equals(interfaceName, op.interfaceName) //
				&& Objects.equals(flowMonitorName, op.flowMonitorName) //
				&& Objects.equals(direction, op.direction);
	}

	@Override
	public int hashCode() {
		// Combines the three field hashes with XOR. Ops that are equal have equal fields, so they
		// always produce the same hash.
		return Objects.hashCode(interfaceName) //
				^ Objects.hashCode(flowMonitorName) //
				^ Objects.hashCode(direction);
	}
}
