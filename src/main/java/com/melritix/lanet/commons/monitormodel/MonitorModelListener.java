/*
 * Callback contract for changes in the monitored model. It covers routers being added, removed or
 * changing status or configuration, and interfaces being added, removed or changing status or
 * info. It also covers VLANs, route maps, service policies per direction, and interface
 * connections. Most callbacks name the device by DeviceSerial. routerAdded and
 * interfaceRouterMonitorModelConfigurationChanged pass only the router model, and
 * interfaceConnectionsChanged carries serials as map keys.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;

import java.util.List;
import java.util.Map;

public interface MonitorModelListener {

	void routerAdded(RouterMonitorModel routerMagt);

	void routerRemoved(DeviceSerial deviceSerial);

	void routerStatusChanged(RouterMonitorModel routerMagt, DeviceSerial deviceSerial);

	void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel routerMagt);

	/**
	 * A single call can report changes for several devices at once. Each device's inner map is
	 * keyed by an Integer.
	 */
	void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap);

	/**
	 * Delivers every interface added on one device as a list in one call, rather than one call per
	 * interface.
	 */
	void interfaceAdded(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> events);

	void interfaceRemoved(DeviceSerial deviceSerial, String ifName);

	void interfaceStatusChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce);

	void interfaceInfoChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce);

	void vlanAdded(DeviceSerial deviceSerial, VlanMonitorModel vlan);

	void vlanRemoved(DeviceSerial deviceSerial, VlanMonitorModel vlan);

	void vlanChanged(DeviceSerial deviceSerial, VlanMonitorModel vlan);

	void routeMapChanged(DeviceSerial deviceSerial, String interfaceName, RouteMapMonitorModel routeMap);

	/**
	 * The direction identifies which of the interface's policies the given policy model replaces.
	 */
	void servicePolicyChanged(DeviceSerial deviceSerial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction);

}
