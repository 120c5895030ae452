/*
 * Makes the routing variant of the technology document: the base class is built with the ROUTING
 * technology type, and the device-panel and interface-panel hooks both hand out one RoutingPanel
 * for the device shown last. A new panel is built only when the requested device differs from the
 * one in currentDevice, and close releases the held panel. Each device keeps its own topology
 * layout in a lazily filled map, so coming back to a device reuses its earlier layout even though
 * the panel around it is new.
 */
package com.melritix.lanet.client.ui.routing;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.routing.forwardingtable.RoutingPanel;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;

public class RoutingDocumentComponent extends TechnologyDocumentComponent {

    /**
     * Layouts keyed by device serial. A layout is created on the first lookup for a device and
     * kept for the life of this component, so it survives panel rebuilds and closes.
     */
    private final Map<DeviceSerial, Layout<Object, Object>> deviceRoutingTopologyLayoutMap;

    /**
     * Device whose panel is held in routingPanel; null before the first panel is built and after
     * close.
     */
    private DeviceSerial currentDevice;
    private RoutingPanel routingPanel;

    public RoutingDocumentComponent(ClientServices services,
                                    ObjectWrapper<Controllers> controllers,
                                    SelectionManager selectionManager,
                                    BasicSelectionContext<Set> topologySelectionManager,
                                    MultiRingInterfaceLayout2 sharedInterfaceLayout,
                                    ClientPreferences preferences,
                                    SystemTopologyPanel systemTopologyPanel) {
        super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences,
            TechnologyType.ROUTING, systemTopologyPanel);
        // LazyMap runs the factory for a missing key and stores the result, so get never returns
        // null here. Each new layout wraps a fresh MultiRingInterfaceLayout2 built over the
        // inherited sharedInterfaceLayout field.
        deviceRoutingTopologyLayoutMap = LazyMap.decorate(new HashMap<>(), (Factory) () -> TopologyLayouts
            .getRoutingDeviceLayout(new MultiRingInterfaceLayout2(this.sharedInterfaceLayout, services, false)));
    }

    @Override
    protected TechnologyPanel createDevicePanel(DeviceSerial deviceSerial,
                                                String routerName) {
        // When the same device is asked for again, the held panel is returned instead of a new
        // one. deviceSerial must be non-null, since equals is called on it.
        if (deviceSerial.equals(currentDevice)) {
            return routingPanel;
        }
        return createRoutingPanel(deviceSerial, routerName);
    }

    @Override
    protected TechnologyPanel createInterfacePanel(DeviceSerial deviceSerial,
                                                   String routerName, String interfaceName) {
        // interfaceName is not used, so a request for any interface of the current device returns
        // the same device-wide panel.
        if (deviceSerial.equals(currentDevice)) {
            return routingPanel;
        }
        return createRoutingPanel(deviceSerial, routerName);
    }

    @Override
    public void close() {
        // Clearing currentDevice first means the next create call builds a new panel, even for the
        // same device.
        currentDevice = null;
        // When a routing panel is held, only that panel is closed and super.close is not called;
        // the base close runs only when no panel is held.
        if (routingPanel != null) {
            routingPanel.close();
            routingPanel = null;
        } else {
            super.close();
        }
    }

    /**
     * Records the device before building, so later requests for it take the reuse branch. The
     * layout comes from the lazy map, so a device seen before gets the same layout object back.
     * The new panel is both returned and kept in routingPanel for close.
     */
    private TechnologyPanel createRoutingPanel(DeviceSerial deviceSerial, String routerName) {
        currentDevice = deviceSerial;
        Layout<Object, Object> layout = deviceRoutingTopologyLayoutMap.get(deviceSerial);
        routingPanel = new RoutingPanel(deviceSerial, routerName, layout, sharedInterfaceLayout, selectionManager, controllers, services);
        return routingPanel;
    }

}
