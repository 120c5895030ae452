/*
 * Supplies layer-2 panels to the shared technology document component. Both panel hooks build a
 * LanDevicePanel for the device serial at the same minimum and preferred sizes. The interface hook
 * also parses a VLAN index from the interface name and hands it to the panel as the initial
 * selection. Two per-device maps keep a topology view state and a layer-2 layout for each serial.
 */
package com.melritix.lanet.client.ui.layer2;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.layer2.device.LanDevicePanel;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.AbstractTopology;
import com.melritix.lanet.client.ui.topology.layout.DeviceLayout;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;

public class LanDocumentComponent extends TechnologyDocumentComponent {

    private final Map<DeviceSerial, AbstractTopology.ViewState> deviceTopologyViewStateMap = new HashMap<>();
    /**
     * LazyMap makes a get on an unknown serial call the factory, store its result and return it,
     * so each device gets its own layout from a fresh DeviceLayout and a new
     * MultiRingInterfaceLayout2 over the shared interface layout. The lambda reads services and
     * sharedInterfaceLayout when a layout is first requested, not when this field is initialised.
     */
    private final Map<DeviceSerial, Layout<Object, Object>> deviceNetflowTopologyLayoutMap = LazyMap.decorate(
            new HashMap<>(), (Factory<Layout<Object, Object>>) () -> TopologyLayouts.getLayer2DeviceLayout(
            new DeviceLayout(), new MultiRingInterfaceLayout2(sharedInterfaceLayout, services, false))
    );

    public LanDocumentComponent(ClientServices services, ObjectWrapper<Controllers> controllers,
                                SelectionManager selectionManager, BasicSelectionContext<Set> topologySelectionManager,
                                MultiRingInterfaceLayout2 sharedInterfaceLayout, ClientPreferences preferences, SystemTopologyPanel systemTopologyPanel) {
        super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, TechnologyType.LAYER2, systemTopologyPanel);
    }

    /**
     * Panel for a whole device with no VLAN index given, at least 640 by 480 and preferring 700 by
     * 560.
     */
    @Override
    protected TechnologyPanel createDevicePanel(DeviceSerial deviceSerial, String routerName) {
        TechnologyPanel devicePanel;

        devicePanel = new LanDevicePanel(deviceSerial, services);
        devicePanel.setMinimumSize(new Dimension(640, 480));
        devicePanel.setPreferredSize(new Dimension(700, 560));
        return devicePanel;
    }

    private TechnologyPanel createDevicePanel(DeviceSerial deviceSerial, String routerName, String interfaceName) {
        TechnologyPanel devicePanel;
        // The VLAN index comes only from the interface name, so panels opened from two interfaces
        // of one VLAN start on the same selection.
        Integer selectedVlanIndex = Layer2Utils.parseVlanIndexFromName(interfaceName);
        devicePanel = new LanDevicePanel(deviceSerial, selectedVlanIndex, services);
        devicePanel.setMinimumSize(new Dimension(640, 480));
        devicePanel.setPreferredSize(new Dimension(700, 560));
        return devicePanel;
    }

    /**
     * An interface selection opens the device's LAN panel rather than a separate interface view,
     * focused on the VLAN named by the interface.
     */
    @Override
    protected TechnologyPanel createInterfacePanel(DeviceSerial deviceSerial, String routerName, String interfaceName) {
        return createDevicePanel(deviceSerial, routerName, interfaceName);
    }


}
