/*
 * Builds the right-click popup menu for a single-device topology view. The public populateMenu
 * looks at the graph element under the mouse. A click on empty space or on a DeviceSerial gets the
 * device menu, and an InterfaceId gets the interface menu; any other element adds nothing. Both
 * menus add the edit items, then Device Tools, Statistics and View submenus with separators
 * between them, and end with a header label and a separator inserted at index 1. The interface
 * menu also passes the interface name to the tool and statistics builders. It adds group
 * management only when a QoS system topology controller is registered, and a subnet-override
 * checkbox when the interface qualifies.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menus.CommonDeviceMenuUtils;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.menus.GroupManagementMenuBuilder;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.topology.action.InterfaceSubnetOverrideCheckBoxMenuItem;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Window;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonDeviceTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Device all menus are built for; the device branch uses this value even when a different
     * DeviceSerial was clicked.
     */
    private final DeviceSerial deviceSerial;
    /**
     * Text of the popup header label, so it is validated as a non-empty string rather than only
     * non-null.
     */
    private final String deviceInfoSystemName;
    private final NetworkTopology topology;
    private final HierarchyMonitorModel monitorModel;
    private final LicenseFeatures licenseFeatures;
    private final ObjectWrapper<Controllers> controllers;
    private final ClientServices services;
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);

    /**
     * All seven arguments are validated before any field is set, because every menu built later
     * reads them.
     */
    public CommonDeviceTopologyPopupHandler(DeviceSerial deviceSerial, String deviceInfoSystemName,
                                            NetworkTopology topology, HierarchyMonitorModel monitorModel,
                                            LicenseFeatures licenseFeatures,
                                            ObjectWrapper<Controllers> controllers,
                                            ClientServices services) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceInfoSystemName);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(services);
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.topology = topology;
        this.monitorModel = monitorModel;
        this.licenseFeatures = licenseFeatures;
        this.controllers = controllers;
        this.services = services;
    }

    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
        // A null element means the click hit no vertex or edge, and that case is handled like a
        // click on the device itself.
        Object element = context.getGraphElementObject();
        Window parent = context.getParentWindow();
        if (element == null || element instanceof DeviceSerial) {
            populateMenu(deviceSerial, popup, parent);
        } else if (element instanceof InterfaceId) {
            populateMenu((InterfaceId) element, popup, parent);
        }
    }

    /**
     * The parameter passed in is always the deviceSerial field, so serial and deviceSerial refer
     * to the same device here.
     */
    private void populateMenu(DeviceSerial serial, JPopupMenu popup, Window parent) {
        // Adds a separator only if earlier handlers already put items in the shared popup, which
        // avoids a leading separator on an empty menu.
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getEditDeviceMenuItems(parent,
                serial,
                services.getSdfConfigManager(),
                services.getClientActions(),
                services.getAddDeviceClientActions()), popup);
        popup.addSeparator();
        JMenu deviceTools = new JMenu("Device Tools");
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getDeviceToolsMenuItems(parent,
                serial,
                monitorModel, null,
                services, controllers), deviceTools);
        popup.add(deviceTools);
        popup.addSeparator();
        JMenu statsMenu = new JMenu("Statistics");
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getStatisticsMenuItems(parent,
                serial,
                monitorModel, null,
                services, controllers), statsMenu);
        popup.add(statsMenu);
        popup.addSeparator();
        JMenu viewMenu = new JMenu("View");
        // Tells the View and preference builders that this is a live topology, not a playback one,
        // and always resolves to this handler's topology.
        CommonTopologyMenuUtils.TopologyResolver topologyResolver = new CommonTopologyMenuUtils.TopologyResolver() {
            @Override
            public boolean isPlaybackTopology() {
                return false;
            }

            @Override
            public NetworkTopology getTopology() {
                return topology;
            }
        };

        // Cast to SystemTopologyController; a different object registered under
        // COMMON_SYSTEM_TOPOLOGY would throw ClassCastException.
        SystemTopologyController systemTopologyController = (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, false), viewMenu);
        viewMenu.addSeparator();
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
        popup.add(viewMenu);
        popup.addSeparator();
        // Group management works on whatever vertices are currently selected in this topology,
        // plus the device itself.
        Set<Object> selectedDevices = topology.getSelectedVertices();
        GroupManagementMenuBuilder groupManagementMenu = new GroupManagementMenuBuilder(topology, controllers, selectedDevices, serial, false, services);
        popup.add(groupManagementMenu.createGroupManagementMenu());
        // Must run after all other items are added, because the separator on the next line is
        // placed by index relative to what is already in the popup.
        MenuUtils.addDevicePopupMenuHeaderLabel(deviceInfoSystemName, popup);
        // Index 1 puts the separator directly after the popup's first component instead of at the
        // end.
        popup.add(new JPopupMenu.Separator(), 1);
    }

    private void populateMenu(InterfaceId interfaceId, JPopupMenu popup, Window parent) {
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        RouterMonitorModel router = monitorModel.getRouter(deviceSerial);
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getEditDeviceMenuItems(parent,
                deviceSerial,
                services.getSdfConfigManager(),
                services.getClientActions(),
                services.getAddDeviceClientActions()), popup);
        popup.addSeparator();
        JMenu deviceTools = new JMenu("Device Tools");
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getDeviceToolsMenuItems(parent,
                deviceSerial,
                monitorModel, interfaceId.getInterfaceName(),
                services, controllers), deviceTools);
        popup.add(deviceTools);
        popup.addSeparator();
        JMenu statsMenu = new JMenu("Statistics");
        MenuUtils.populateMenu(CommonDeviceMenuUtils.getStatisticsMenuItems(parent,
                deviceSerial,
                monitorModel, interfaceId.getInterfaceName(),
                services, controllers), statsMenu);
        popup.add(statsMenu);
        popup.addSeparator();
        JMenu viewMenu = new JMenu("View");
        CommonTopologyMenuUtils.TopologyResolver topologyResolver = new CommonTopologyMenuUtils.TopologyResolver() {
            @Override
            public boolean isPlaybackTopology() {
                return false;
            }

            @Override
            public NetworkTopology getTopology() {
                return topology;
            }
        };
        SystemTopologyController systemTopologyController = (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, false), viewMenu);
        viewMenu.addSeparator();
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
        popup.add(viewMenu);
        popup.addSeparator();
        // Group management for an interface is offered only when a QoS system topology controller
        // is registered; otherwise this section is skipped entirely.
        if (controllers.has(Controllers.QOS_SYSTEM_TOPOLOGY)) {
            TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController) controllers
                    .get(Controllers.QOS_SYSTEM_TOPOLOGY);

            // This local variable shadows the topology field, so the builder below has to use
            // this.topology explicitly. The selection is read from the QoS controller's topology,
            // while the builder receives this view's topology.
            NetworkTopology topology = topologyController.getTopology();
            Set<Object> selectedDevices = topology.getSelectedVertices();
            GroupManagementMenuBuilder groupManagementMenu = new GroupManagementMenuBuilder(this.topology, controllers, selectedDevices, interfaceId.getDeviceSerial(), false, services);
            popup.add(groupManagementMenu.createGroupManagementMenu());
        }
        // A missing router gives a null configuration, which is passed on to the candidacy check
        // unchanged.
        InterfaceConfiguration ifConfig = (router != null) ? router.getInterfaceConfiguration() : null;
        // TopologyUtils decides from the interface and its configuration whether the
        // subnet-override toggle applies; if not, no extra separator or item is added.
        if (TopologyUtils.isSubnetOverrideCandidate(interfaceId, ifConfig)) {
            popup.addSeparator();
            SdfConfigManager configManager = services.getSdfConfigManager();
            ClientActions clientActions = services.getClientActions();
            // The checkbox gets the config manager, thread manager and client actions so it can
            // apply the override itself when toggled.
            JCheckBoxMenuItem interfaceMenuItem = new InterfaceSubnetOverrideCheckBoxMenuItem(parent,
                    configManager,
                    services.getThreadManager(),
                    clientActions,
                    interfaceId);
            popup.add(interfaceMenuItem);
        }
        // The interface header shows both the system name and the interface name, unlike the
        // device header.
        MenuUtils.addInterfacePopupMenuHeaderLabel(deviceInfoSystemName, interfaceId.getInterfaceName(), popup);
        popup.add(new JPopupMenu.Separator(), 1);
    }
}
