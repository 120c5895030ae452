/*
 * Carries one change notification for the monitored device hierarchy. It holds a required type
 * plus whichever device serial, models, connection map or added-interface list apply, and any of
 * these may be null except the type. The connection map is copied at both levels into read-only
 * maps during construction, so later changes to the caller's maps do not reach receivers, while
 * every other reference is kept as given. Getters only read fields, and toString prints just the
 * type and the serial.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HierarchyMonitorModelEvent implements Serializable {

    /**
     * The type tells a receiver which optional fields apply; the constructor does not check that
     * the matching fields are set.
     */
    public enum Type {
        DEVICE_ADDED,
        DEVICE_REMOVED,
        INTERFACE_ADDED,
        INTERFACE_REMOVED,
        VLAN_ADDED,
        VLAN_REMOVED,
        DEVICE_STATUS_CHANGED,
        INTERFACE_STATUS_CHANGED,
        INTERFACE_INFO_CHANGED,
        VLAN_CHANGED,
        DEVICE_INTERACE_LIST_CHANGED,
        DEVICE_INTERFACE_CONNECTIONS_CHANGED,
        INPUT_SERVICE_POLICY_CHANGED,
        OUTPUT_SERVICE_POLICY_CHANGED,
        ROUTE_MAP_CHANGED
    }

    private final Type type;
    private final DeviceSerial deviceSerial;
    private final RouterMonitorModel routerModel;
    private final InterfaceMonitorModel interfaceModel;
    private final VlanMonitorModel vlanModel;
    private final ServicePolicyMonitorModel inputPolicyModel;
    private final ServicePolicyMonitorModel outputPolicyModel;
    private final RouteMapMonitorModel routeMapModel;
    /**
     * Never null: it is empty when nothing was given, and otherwise a two-level read-only copy.
     */
    private final Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections;
    private final List<MonitorModelInterfaceAddedEvent> addedInterfaces;
  

    public HierarchyMonitorModelEvent(Type type,
                                      DeviceSerial deviceSerial,
                                      RouterMonitorModel routerModel,
                                      InterfaceMonitorModel interfaceModel,
                                      VlanMonitorModel vlanModel,
                                      ServicePolicyMonitorModel inputPolicyModel,
                                      ServicePolicyMonitorModel outputPolicyModel,
                                      RouteMapMonitorModel routeMapModel,
                                      Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections,
                                      List<MonitorModelInterfaceAddedEvent> addedInterfaces)
    {
        // Only the type is required; every other argument may be null.
        ValidationUtils.checkNull(type, "type is null");
        this.type = type;
        this.deviceSerial = deviceSerial;
        this.routerModel = routerModel;
        this.interfaceModel = interfaceModel;
        this.vlanModel = vlanModel;
        this.inputPolicyModel = inputPolicyModel;
        this.outputPolicyModel = outputPolicyModel;
        this.routeMapModel = routeMapModel;
        // Stored as passed rather than copied, so it can be null and later changes to the caller's
        // list show through.
        this.addedInterfaces = addedInterfaces;
        
        // Null and empty inputs both become the shared empty map, so getChangedDeviceIfConnections
        // never returns null.
        if (changedDeviceIfConnections == null || changedDeviceIfConnections.isEmpty()) {
            this.changedDeviceIfConnections = Collections.emptyMap();
        } else {
            // LinkedHashMap keeps the caller's iteration order; for example, input {A:{2:c2,1:c1},
            // B:{5:c5}} is copied as A then B, with keys 2 then 1 under A.
            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsCopy = new LinkedHashMap<>();

            for (Map.Entry<DeviceSerial, Map<Integer, InterfaceInfoConnection>> entry : changedDeviceIfConnections.entrySet()) {
                DeviceSerial tempDeviceSerial = entry.getKey();
                Map<Integer, InterfaceInfoConnection> ifConnectionMap = entry.getValue();
                // Each inner map is copied and then wrapped; a null inner map makes the
                // LinkedHashMap copy constructor throw NullPointerException.
                changedDeviceIfConnectionsCopy.put(tempDeviceSerial, Collections.unmodifiableMap(new LinkedHashMap<>(ifConnectionMap)));
            }
            // Both levels are read-only, so put or remove on the returned map or on any inner map
            // throws UnsupportedOperationException.
            this.changedDeviceIfConnections = Collections.unmodifiableMap(changedDeviceIfConnectionsCopy);
        }

    }

    public Type getType() {
        return type;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public RouterMonitorModel getRouterModel() {
        return routerModel;
    }

    public InterfaceMonitorModel getInterfaceModel() {
        return interfaceModel;
    }

	/**
	 * Returns the list given to the constructor, which may be null.
	 */
	public List<MonitorModelInterfaceAddedEvent> getAddedInterfaces() {
		return addedInterfaces;
	}

    public VlanMonitorModel getVlanModel() {
        return vlanModel;
    }

    public ServicePolicyMonitorModel getInputPolicyModel() {
        return inputPolicyModel;
    }

    public ServicePolicyMonitorModel getOutputPolicyModel() {
        return outputPolicyModel;
    }

    public RouteMapMonitorModel getRouteMapModel() {
        return routeMapModel;
    }

    public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getChangedDeviceIfConnections() {
        return changedDeviceIfConnections;
    }

    @Override
    public String toString() {
        // The serial is printed via getSerialString, or as null when absent, for example
        // HierarchyMonitorModelEvent[type=DEVICE_ADDED, deviceSerial=null].
        return getClass().getSimpleName() + "[type=" + getType().name()
            + ", deviceSerial=" + (getDeviceSerial() != null ? getDeviceSerial().getSerialString() : "null") + "]";
    }
}
