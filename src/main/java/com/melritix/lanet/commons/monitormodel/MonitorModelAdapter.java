/*
 * Gives an empty body to each of the fourteen MonitorModelListener callbacks. A subclass can
 * therefore override only the events it needs and inherit no-ops for the rest. No method reads its
 * arguments or keeps any state, so an unmodified instance reacts to nothing.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;

import java.util.List;
import java.util.Map;

/**
 * Not abstract, so it can also be instantiated directly as a listener that ignores every event.
 */
public class MonitorModelAdapter implements MonitorModelListener {

	/**
	 * Receives one device's added interfaces as a list of events in a single call.
	 */
	@Override
	public void interfaceAdded(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> e) {}

	@Override
	public void interfaceRemoved(DeviceSerial deviceSerial, String ifName) {}

	@Override
	public void routerStatusChanged(RouterMonitorModel router, DeviceSerial deviceSerial) {}

	@Override
	public void interfaceStatusChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {}

	@Override
	public void interfaceInfoChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {}

	@Override
	public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {}

	@Override
	public void routerAdded(RouterMonitorModel router) {}

	@Override
	public void routerRemoved(DeviceSerial deviceSerial) {}

	/**
	 * The direction argument tells an override which of the interface's policies changed.
	 */
	@Override
	public void servicePolicyChanged(DeviceSerial deviceSerial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {}

	@Override
	public void routeMapChanged(DeviceSerial deviceSerial, String interfaceName, RouteMapMonitorModel routeMap) {}

	@Override
	public void vlanAdded(DeviceSerial deviceSerial, VlanMonitorModel vlan) {}

	@Override
	public void vlanRemoved(DeviceSerial deviceSerial, VlanMonitorModel vlan) {}

	@Override
	public void vlanChanged(DeviceSerial deviceSerial, VlanMonitorModel vlan) {}

	/**
	 * One call can carry changes for several devices. The outer key is the device serial, and each
	 * inner map is keyed by an Integer.
	 */
	@Override
	public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {}

}
