/*
 * Bundles an added interface with its input and output service policies and its route map. The
 * event stores the result of each non-null argument's copy() rather than the argument itself, and
 * missing parts stay null. Getters return the stored objects directly without copying again.
 * equals and hashCode are built from all four parts.
 */
package com.melritix.lanet.commons.monitormodel;

import java.io.Serializable;
import java.util.Objects;

public class MonitorModelInterfaceAddedEvent implements Serializable {

	private final InterfaceMonitorModel interfce;
	private final ServicePolicyMonitorModel inPolicy;
	private final ServicePolicyMonitorModel outPolicy;
	private final RouteMapMonitorModel routeMap;

	public MonitorModelInterfaceAddedEvent(InterfaceMonitorModel interfce, ServicePolicyMonitorModel inPolicy, ServicePolicyMonitorModel outPolicy, RouteMapMonitorModel routeMap) {
		if (interfce != null) {
			this.interfce = interfce.copy();
		} else {
			this.interfce = null;
		}
		if (inPolicy != null) {
			this.inPolicy = inPolicy.copy();
		} else {
			this.inPolicy = null;
		}
		if (outPolicy != null) {
			this.outPolicy = outPolicy.copy();
		} else {
			this.outPolicy = null;
		}
		if (routeMap != null) {
			this.routeMap = routeMap.copy();
		} else {
			this.routeMap = null;
		}
	}

	public InterfaceMonitorModel getInterface() {
		return interfce;
	}

	public ServicePolicyMonitorModel getInputServicePolicy() {
		return inPolicy;
	}

	public ServicePolicyMonitorModel getOutputServicePolicy() {
		return outPolicy;
	}

	public RouteMapMonitorModel getRouteMap() {
		return routeMap;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires the exact class, so null and any subclass instance are never equal; the four
		// parts are compared with null-aware equality.
		if (obj != null && obj.getClass() == MonitorModelInterfaceAddedEvent.class) {
			MonitorModelInterfaceAddedEvent imm = (MonitorModelInterfaceAddedEvent) obj;
			return Objects.equals(interfce, imm.interfce) &&
					Objects.equals(inPolicy, imm.inPolicy) &&
					Objects.equals(outPolicy, imm.outPolicy) &&
					Objects.equals(routeMap, imm.routeMap);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// XOR of the four part hashes. A null part contributes 0, so an event with all four parts
		// null hashes to 0.
		return Objects.hashCode(interfce) ^
				Objects.hashCode(inPolicy) ^
				Objects.hashCode(outPolicy) ^
				Objects.hashCode(routeMap);
	}
}
