package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * HierarchyMonitorModel gathers {@link InterfaceMonitorModel} and {@link RouterMonitorModel}
 * into a hierarchical structure.
 * On example:
 * <br>{@code InterfaceMonitorModel interfaceModel = hierarchyModel.getInterface(routerSerial, interfaceName);}
 *
 */
@XmlRootElement
public interface HierarchyMonitorModel {

    /**
     * Listeners are added and removed on the whole hierarchy, not on single device or interface
     * models.
     */
    void addMonitorModelListener(MonitorModelListener listener);
    void removeMonitorModelListener(MonitorModelListener listener);

    List<RouterMonitorModel> getRouters();
    RouterMonitorModel getRouter(DeviceSerial routerSerial);

    /**
     * An interface is looked up by its device serial together with the interface name.
     */
    InterfaceMonitorModel getInterface(DeviceSerial routerSerial, String interfaceName);
    /**
     * Returns a list of the devices open {@link InterfaceMonitorModel}
     * @param routerSerial Device serial whose interface monitor models are requested
     */
    List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial routerSerial);
    /**
     * Returns all of the opened interface monitor models.
     * The returned map has keys of deviceSerial and interface name.
     * Inner map value is the {@link InterfaceMonitorModel} it self.
     */
    Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces();

    /**
     * A VLAN is identified by device serial and numeric VLAN id.
     */
    VlanMonitorModel getVlan(DeviceSerial deviceSerial, int vlanId);
    
    List<VlanMonitorModel> getVlansForRouter(DeviceSerial deviceSerial);

    /**
     * A service policy is identified by device, policy name and direction together.
     */
    ServicePolicyMonitorModel getServicePolicy(DeviceSerial deviceSerial, String servicePolicyName, InterfaceDirection direction);

    RouteMapMonitorModel getRouteMap(DeviceSerial deviceSerial, String routeMapName);

    /**
     * Interface connections are keyed by the device serial of the interface info and by ifIndex.
     */
    boolean containsInterfaceConnection(DeviceSerial ifInfoDeviceSerial, int ifIndex);
    InterfaceInfoConnection getInterfaceConnection(DeviceSerial ifInfoDeviceSerial, int ifIndex);
    /**
     * The inner maps are keyed by ifIndex, and the outer map is keyed by device serial.
     */
    Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial ifInfoDeviceSerial);
    Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap();

}
