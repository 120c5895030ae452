/*
 * Implements the Oob replicable hierarchy monitor model with every method throwing
 * UnsupportedOperationException, so an instance fits wherever the interface type is required but
 * any real call fails at once. No state is kept. Listener registration, router, interface, VLAN,
 * policy and route map lookups, connection queries and replicable state requests all end in that
 * same exception. A caller that reaches this object at run time gets an unchecked exception, not a
 * null or empty result.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

import java.util.List;
import java.util.Map;

/**
 * No fields are declared, so instances hold nothing between calls and are interchangeable.
 */
public class MockOobReplicableHierarchyMonitorModel implements OobReplicableHierarchyMonitorModel {
    @Override
    public void addMonitorModelListener(final MonitorModelListener listener) {
        // Throws instead of storing the listener, so no MonitorModelListener is ever kept or
        // notified.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeMonitorModelListener(final MonitorModelListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<RouterMonitorModel> getRouters() {
        // Throws rather than returning an empty list, so callers cannot read this model as one
        // with no routers.
        throw new UnsupportedOperationException();
    }

    @Override
    public RouterMonitorModel getRouter(final DeviceSerial serial) {
        // Throws for any serial, including null, since the argument is never read.
        throw new UnsupportedOperationException();
    }

    @Override
    public InterfaceMonitorModel getInterface(final DeviceSerial serial, final String interfaceName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<InterfaceMonitorModel> getInterfacesForRouter(final DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
        // The bulk map getters throw too, so nothing can iterate this model's interfaces.
        throw new UnsupportedOperationException();
    }

    @Override
    public VlanMonitorModel getVlan(final DeviceSerial deviceSerial, final int vlanIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VlanMonitorModel> getVlansForRouter(final DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServicePolicyMonitorModel getServicePolicy(final DeviceSerial serial, final String interfaceName,
            final InterfaceDirection direction) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RouteMapMonitorModel getRouteMap(final DeviceSerial serial, final String interfaceName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsInterfaceConnection(final DeviceSerial deviceSerial, final int ifIndex) {
        // Throws instead of returning false, so presence checks fail as well.
        throw new UnsupportedOperationException();
    }

    @Override
    public InterfaceInfoConnection getInterfaceConnection(final DeviceSerial deviceSerial, final int ifIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(final DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addOobReplicableListener(
            final ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        // Replication listener registration also throws, so this model never feeds replication.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeOobReplicableListener(
            final ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReplicableState<MonitorModelDto> getOobReplicableState() {
        throw new UnsupportedOperationException();
    }

    /**
     * Both getOobReplicableState overloads throw, with or without a listener.
     */
    @Override
    public ReplicableState<MonitorModelDto> getOobReplicableState(
            final ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {
        throw new UnsupportedOperationException();
    }
}
