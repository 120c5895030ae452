/*
 * Creates the NetFlow panels shown for a device or for one of its interfaces inside a technology
 * document. Each device's topology layout and interface layout are built once and cached by device
 * serial, so reopening a device panel reuses them. An interface gets a full NetFlow panel only
 * when its name is among the device's selected interfaces; otherwise a placeholder panel is
 * returned.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFPanel;
import com.melritix.lanet.client.ui.netflow.inter.NFInterfacePanel;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.technology.NoViewTechnologyPanel;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayouts;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetflowDocumentComponent extends TechnologyDocumentComponent {

    public static final long TOPOLOGY_REPAINT_INTERVAL = 10_000;

    /**
     * The two maps are filled together in createDevicePanel, so a serial found in the topology map
     * also has an entry in the interface map.
     */
    private final Map<DeviceSerial, Layout<Object, Object>> deviceNetflowTopologyLayoutMap = new HashMap<>();
    private final Map<DeviceSerial, MultiRingInterfaceLayout2> deviceInterfaceLayoutMap = new HashMap<>();
    /**
     * This reads the inherited services field. The super constructor runs before instance field
     * initialisers, so the field is already set here.
     */
    private final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new ClientFlexFlowTemplateConfigurationManager(services);

    public NetflowDocumentComponent(final ClientServices services, ObjectWrapper<Controllers> controllers, SelectionManager selectionManager, BasicSelectionContext<Set> topologySelectionManager, final MultiRingInterfaceLayout2 sharedInterfaceLayout, final ClientPreferences preferences, final SystemTopologyPanel systemTopologyPanel) {
        super(services, controllers, selectionManager, topologySelectionManager, sharedInterfaceLayout, preferences, TechnologyType.NETFLOW, systemTopologyPanel);
    }

    @Override
    protected TechnologyPanel createDevicePanel(final DeviceSerial deviceSerial, final String routerName) {
        // lookup dev ip
        DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(deviceSerial);
        // The device panel needs the formatted address, so a device without one stops panel
        // creation with an exception.
        Ipv4Address deviceIp = deviceInfo.getAddress();
        if (deviceIp == null) {
            throw new IllegalStateException("The device IP address is null");
        }

        // create (if necessary) the device topology layout
        Layout<Object, Object> layout = deviceNetflowTopologyLayoutMap.get(deviceSerial);
        final MultiRingInterfaceLayout2 interfaceLayout;
        // A missing topology layout is taken to mean the interface layout is missing too. Both are
        // built here, with the interface layout derived from the shared one and the topology
        // layout built from it.
        if (layout == null) {
            // create interface layout and controller
            interfaceLayout = new MultiRingInterfaceLayout2(sharedInterfaceLayout, services, false);
            deviceInterfaceLayoutMap.put(deviceSerial, interfaceLayout);

            // create a new one
            layout = TopologyLayouts.getNetflowDeviceLayout(interfaceLayout);
            deviceNetflowTopologyLayoutMap.put(deviceSerial, layout);
        } else {
            // On a later call for the same device, the interface layout cached beside the topology
            // layout is reused.
            interfaceLayout = deviceInterfaceLayoutMap.get(deviceSerial);
        }

        // create the netflow panel
        TechnologyPanel devicePanel = new NFPanel(
                SdfUiUtils.getParentWindow(this),
                services, controllers,
                deviceSerial, routerName, deviceIp.format(),
                layout, interfaceLayout, selectionManager,
                flexFlowTemplateConfigurationManager);

        return devicePanel;
    }

    @Override
    protected TechnologyPanel createInterfacePanel(final DeviceSerial deviceSerial, final String routerName, final String interfaceName) {
        // look up the selected interface names for the device
        DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);

        // Interfaces not in the device's selected names get no controller lookup and no NetFlow
        // view.
        if (deviceSettings.getSelectedInterfaceNames().contains(interfaceName)) {
            // lookup the interface controller and show the technology panel
            NFControllerMediator controllerMediator = (NFControllerMediator) controllers.get(Controllers.NETFLOW_MEDIATOR);
            NFInterfaceController controller = (NFInterfaceController) controllerMediator
                    .getController(NFControllerType.INTERFACE, deviceSerial);
            TechnologyPanel interfacePanel = new NFInterfacePanel(services, controller, interfaceName);
            // The minimum of 640x480 and the preferred 700x560 are fixed pixel sizes, set only on
            // the full interface panel, not on the placeholder.
            interfacePanel.setMinimumSize(new Dimension(640, 480));
            interfacePanel.setPreferredSize(new Dimension(700, 560));
            return interfacePanel;
        } else {
            // the interface was not selected, use the NoViewTechnologyPanel
            return new NoViewTechnologyPanel(TechnologyType.NETFLOW, interfaceName);
        }
    }
}
