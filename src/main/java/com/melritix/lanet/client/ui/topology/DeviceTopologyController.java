/*
 * Abstract base controller that binds a BaseTopologyController to one device and one topology. The
 * constructor maps the topology's class to a TechnologyType and registers the topology under it.
 * The protected helpers add or remove interface vertices on that topology and then invalidate it
 * so the view refreshes.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.PortAssociationType;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class DeviceTopologyController<T extends NetworkTopology> extends BaseTopologyController<T> {
    private final DeviceSerial deviceSerial;

    public DeviceTopologyController(DeviceSerial deviceSerial, ClientServices clientServices, T topology) {
        super(clientServices);
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;

        // Only NetflowTopology and RoutingDeviceTopology are accepted. A null topology fails both
        // instanceof tests and then throws NullPointerException from getClass() in the else
        // branch, not IllegalArgumentException.
        TechnologyType technologyType = null;
        if (topology instanceof NetflowTopology) {
            technologyType = TechnologyType.NETFLOW;
        } else if (topology instanceof RoutingDeviceTopology) {
            technologyType = TechnologyType.ROUTING;
        } else {
            throw new IllegalArgumentException("Topology type not currently supported: " + topology.getClass().getName());
        }
        addTopology(technologyType, topology);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * Returns the first entry of the list; the constructor registers exactly one topology through
     * addTopology.
     */
    public T getTopology() {
        List<T> topologies = super.getTopologies();
        return topologies.get(0);
    }

    protected void populateInitialSelectedInterfaces() {
        // Adds every interface from the selected-interfaces set, including non-selected VLANs; the
        // bandwidth in each wrapper is ignored here.
        Set<InterfaceIdBandwidthWrapper> interfaces = getSelectedInterfacesAndNonSelectedVlansWithBandwidths(deviceSerial);
        for (InterfaceIdBandwidthWrapper interfaceIdWrapper : interfaces) {
            getTopology().addInterface(interfaceIdWrapper.getInterfaceId());
        }
        // Invalidates once after the interfaces are added and again after the link pass, so the
        // view is refreshed after each stage.
        getTopology().invalidate();
        // Only tunnel and aggregated-port associations are linked; other PortAssociationType
        // values are left out.
        addDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
        getTopology().invalidate();
    }

    /**
     * Variant that takes the interface list from the caller; unlike the method above, it
     * invalidates only once, after the links are added.
     */
    protected void populateInitialSelectedInterfaces2(List<InterfaceId> selectedInterfaceList) {
        ValidationUtils.checkNull(selectedInterfaceList);
        for (InterfaceId interfaceId : selectedInterfaceList) {
            getTopology().addInterface(interfaceId);
        }
        addDevicePortAssociationLinks(deviceSerial, EnumSet.of(PortAssociationType.TUNNEL, PortAssociationType.AGGREGATED_PORT));
        getTopology().invalidate();
    }

    /**
     * The list is not validated, so a null argument throws NullPointerException at the for-each
     * loop.
     */
    protected void removeInterfaces(List<InterfaceId> interfaceList) {
        for (InterfaceId interfaceId : interfaceList) {
            getTopology().removeInterface(interfaceId);
        }
        getTopology().invalidate();
    }
}
