/*
 * Builds the right-click popup menus for a system topology graph view, choosing the menu contents
 * from the type of graph element under the mouse. The public populateMenu dispatches to a private
 * overload per element type (device, interface, network object, subnet, user-defined edge,
 * annotation, group), and handles an empty click or any other type with the create-object item and
 * a generic View menu. Most menus end with a View submenu built from the common system topology
 * controller, and with a group management submenu when a QoS system topology controller is
 * registered. All controllers are looked up by key in the shared controllers registry, so the
 * needed keys must be present when a popup opens.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.ZoomToDeviceAction;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.CommonDeviceMenuUtils;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.menus.GroupManagementMenuBuilder;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.action.InterfaceSubnetOverrideCheckBoxMenuItem;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup handler for the system topology view
 */
public class CommonSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {
    /**
     * Owner window passed to the menu item builders and actions; neither constructor checks it for
     * null.
     */
    private final Window parent;
    /**
     * The topology this handler was built for; it feeds the View menu resolvers, the
     * create-network-object item and arrow resizing, while several menus read their selection from
     * the QoS controller's topology instead.
     */
    private final NetworkTopology topology;
    /**
     * Used to look up a router by device serial for the menu header name and the interface
     * configuration.
     */
    private final HierarchyMonitorModel monitorModel;
    private final SdfConfigManager configManager;
    /**
     * Layout handed to the create-network-object menu item so it can place the new object.
     */
    private final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout;
    /**
     * Layout handed to the arrow resize action for annotations.
     */
    private final VertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout;
    private final LicenseFeatures licenseFeatures;
    /**
     * Selection context whose selection is read as a Set when collecting the selected network
     * object IDs for bulk delete.
     */
    private final BasicSelectionContext<Set> topologySelectionManager;
    private final SelectionManager selectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;
    /**
     * Registry of controllers looked up by key, here the common and QoS system topology
     * controllers and the animation controller.
     */
    private final ObjectWrapper<Controllers> controllers;
    private final ClientServices services;
    /**
     * Cached from services at construction; used by the interface subnet override item.
     */
    private final ClientActions clientActions;

    /**
     * Constructor
     *
     * @param parent
     *            parent component
     * @param topology
     *            target topology
     * @param monitorModel
     *            monitor model
     * @param configManager
     *            SDF configuration manager
     * @param genericNetworkObjectLayout
     *            generic network object layout
     * @param topologyAnnotationLayout
     *            topology annotation layout
     * @param licenseFeatures
     *            license features
     * @param topologySelectionManager
     *            topology selection manager
     * @param selectionManager
     *            selection manager
     * @param techTabSelectionManager
     *            tech tab selection manager
     * @param controllers
     *            controllers object
     * @param services
     *            services object
     */
    public CommonSystemTopologyPopupHandler(final Window parent, final NetworkTopology topology, final HierarchyMonitorModel monitorModel,
            final SdfConfigManager configManager, final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout,
            final VertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout, final LicenseFeatures licenseFeatures,
            final BasicSelectionContext<Set> topologySelectionManager, final SelectionManager selectionManager, final TechnologyTabSelectionManager techTabSelectionManager, final ObjectWrapper<Controllers> controllers,
            final ClientServices services) {
        // Only topology, monitorModel, configManager and licenseFeatures are checked; services is
        // dereferenced below, so a null services fails with a NullPointerException instead of an
        // IllegalArgumentException.
        if (topology == null) {
            throw new IllegalArgumentException("topology is null");
        }
        if (monitorModel == null) {
            throw new IllegalArgumentException("monitorModel is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (licenseFeatures == null) {
            throw new IllegalArgumentException("licenseFeatures is null");
        }

        this.parent = parent;
        this.topology = topology;
        this.monitorModel = monitorModel;
        this.configManager = configManager;
        this.genericNetworkObjectLayout = genericNetworkObjectLayout;
        this.topologyAnnotationLayout = topologyAnnotationLayout;
        this.licenseFeatures = licenseFeatures;
        this.topologySelectionManager = topologySelectionManager;
        this.selectionManager = selectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
        this.controllers = controllers;
        this.services = services;
        // Taken from services even though this constructor receives the other dependencies
        // directly.
        this.clientActions = services.getClientActions();
    }

    /**
     * Constructor
     *
     * @param parent
     *            parent component
     * @param topology
     *            target topology
     * @param genericNetworkObjectLayout
     *            generic network object layout
     * @param topologyAnnotationLayout
     *            topology annotation layout
     * @param topologySelectionManager
     *            topology selection manager
     * @param selectionManager
     *            selection manager
     * @param techTabSelectionManager
     *            tech tab selection manager
     * @param controllers
     *            controllers object
     * @param services
     *            services object
     */
    public CommonSystemTopologyPopupHandler(final Window parent, final NetworkTopology topology, final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout, final VertexLayout<Object, Object, TopologyAnnotation> topologyAnnotationLayout, 
            final BasicSelectionContext<Set> topologySelectionManager, final SelectionManager selectionManager, final TechnologyTabSelectionManager techTabSelectionManager, final ObjectWrapper<Controllers> controllers,
            final ClientServices services) {
        // This variant derives the monitor model, config manager and license features from
        // services, which is why services is validated here.
        if (topology == null) {
            throw new IllegalArgumentException("topology is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        if (controllers == null) {
            throw new IllegalArgumentException("controllers is null");
        }

        this.parent = parent;
        this.topology = topology;
        this.services = services;

        this.clientActions = services.getClientActions();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.configManager = services.getSdfConfigManager();
        // License features come through the client license properties service, so that service
        // must already be available when the handler is built.
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();


        this.genericNetworkObjectLayout = genericNetworkObjectLayout;
        this.topologyAnnotationLayout = topologyAnnotationLayout;
        this.topologySelectionManager = topologySelectionManager;
        this.selectionManager = selectionManager;
        this.techTabSelectionManager = techTabSelectionManager;

        // Controllers must not be null because every menu builder below calls get or has on it.
        this.controllers = controllers;

    }

    /**
     * Entry point called by the popup framework with the mouse context; the popup may already hold
     * items, which is why the helpers check the component count before adding a separator.
     */
    @Override
    public void populateMenu(final JungMouseContext<Object, Object> context, final JPopupMenu popup) {
        Object element = context.getGraphElementObject();
        // Dispatch on the runtime type of the clicked graph element; the order matters only if one
        // object could match several of these types.
        if (element instanceof DeviceSerial) {
            // handle single device
            populateMenu((DeviceSerial) element, popup);
        } else if (element instanceof InterfaceId) {
            populateMenu((InterfaceId) element, popup);
        } else if (element instanceof GenericNetworkObjectId) {
            populateMenu((GenericNetworkObjectId) element, popup);
        } else if (element instanceof Ipv4Subnet) {
            populateMenu((Ipv4Subnet) element, popup);
            // The subnet overload adds nothing, so a subnet click yields just this
            // create-network-object item.
            popup.add(CommonTopologyMenuUtils.getSystemCreateNetworkObjectMenuItem(popup, context, topology, this.selectionManager, this.techTabSelectionManager, genericNetworkObjectLayout, services));
        } else if (element instanceof UserDefinedEdge) {
            populateMenu((UserDefinedEdge) element, popup);
        } else if (element instanceof TopologyAnnotation) {
            populateMenu((TopologyAnnotation) element, context, popup);
        } else if (element instanceof TopologyGroup) {
            populateMenu(context, (TopologyGroup) element, popup);
        } else {
            // With no element at all, the create item is offered; a non-null element of an
            // unlisted type skips it and falls through to the View and group menus only.
            if (element == null) {
                // Adds a separator only when the popup has items and the last one is not already a
                // separator, so separators never appear twice in a row or at the top.
                if (popup.getComponents().length > 0 && !(popup.getComponent(popup.getComponents().length - 1) instanceof JPopupMenu.Separator)) {
                    popup.addSeparator();
                }
                popup.add(CommonTopologyMenuUtils.getSystemCreateNetworkObjectMenuItem(popup, context, topology, this.selectionManager, this.techTabSelectionManager, genericNetworkObjectLayout, services));
            }

            // handle topology
            if (popup.getComponents().length > 0
                    && !(popup.getComponent(popup.getComponents().length - 1) instanceof JPopupMenu.Separator)) {
                popup.addSeparator();
            }

            final JMenu viewMenu = new JMenu("View");
            // Resolver telling the shared menu builders that this is a live, non-playback view
            // backed by this handler's topology.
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
            // The cast throws ClassCastException if the registry holds a different controller type
            // under this key.
            SystemTopologyController systemTopologyController = (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);
            // The boolean true is passed to the view items builder here and in every other View
            // menu, while the preference items always get false.
            MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, true), viewMenu);
            viewMenu.addSeparator();
            MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
            popup.add(viewMenu);

            // Group management appears only when a QoS system topology controller is registered;
            // its selection comes from that controller's topology, not the handler's own.
            if (controllers.has(Controllers.QOS_SYSTEM_TOPOLOGY)) {
                popup.addSeparator();

                TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController)controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
                // This local shadows the topology field for the rest of the block.
                NetworkTopology topology = topologyController.getTopology();
                Set<Object> selectedDevices = topology.getSelectedVertices();
                GroupManagementMenuBuilder groupManagementMenu = new GroupManagementMenuBuilder(parent, controllers, selectedDevices, true, services);
                JMenu groupMenu = groupManagementMenu.createGroupManagementMenu();
                popup.add(groupMenu);
            }
        }
    }

    /**
     * Builds the device menu: edit items, zoom, Device Tools, Statistics, View, optional group
     * management, and finally a header with the router name.
     */
    private void populateMenu(final DeviceSerial serial, final JPopupMenu popup) {
        // A router missing from the monitor model still gets a menu, headed "Unknown".
        RouterMonitorModel routerMonitorModel = monitorModel.getRouter(serial);
        String routerName;
        if (routerMonitorModel != null) {
            routerName = routerMonitorModel.getHostName();
        } else {
            routerName = "Unknown";
        }

        // Separates these items from anything already in the popup; unlike the dispatcher, it does
        // not check whether the last item is a separator.
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }

        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getEditDeviceMenuItems(
                parent, serial, configManager, services.getClientActions(), services.getAddDeviceClientActions()
            ),
            popup
        );

        // tools
        popup.add(createZoomToButtonAction(serial)).setText("Zoom to Device");
        // The zoom item above is built by createZoomToButtonAction and relabeled for devices.
        popup.addSeparator();

        // The null argument is the interface name; the interface menu passes a real name here to
        // target a single interface.
        JMenu deviceTools = new JMenu("Device Tools");
        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getDeviceToolsMenuItems(parent, serial, monitorModel, null, services, controllers), deviceTools
        );
        popup.add(deviceTools);

        popup.addSeparator();

        JMenu statsMenu = new JMenu("Statistics");
        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getStatisticsMenuItems(parent, serial, monitorModel, null, services, controllers), statsMenu
        );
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
        // Same View menu as the empty-click case, built from the common system topology
        // controller.
        SystemTopologyController systemTopologyController = (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, true), viewMenu);
        viewMenu.addSeparator();
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
        popup.add(viewMenu);
        popup.addSeparator();

        // The serial is passed so group actions can apply to the clicked device as well as the QoS
        // topology selection.
        if (controllers.has(Controllers.QOS_SYSTEM_TOPOLOGY)) {
            TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController)controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
            NetworkTopology topology = topologyController.getTopology();
            Set<Object> selectedDevices = topology.getSelectedVertices();
            GroupManagementMenuBuilder groupManagementMenu = new GroupManagementMenuBuilder(parent, controllers, selectedDevices, serial, true, services);
            popup.add(groupManagementMenu.createGroupManagementMenu());
        }

        // The header is added last, after all items exist; the separator is then inserted at
        // position 1, directly after whatever now occupies the first slot of the popup.
        MenuUtils.addDevicePopupMenuHeaderLabel(routerName, popup);
        popup.add(new JPopupMenu.Separator(), 1);
    }

    /**
     * Builds the group menu; it reads the QoS controller without checking that it is registered,
     * so that controller must be present whenever a group can be clicked.
     */
    private void populateMenu(final JungMouseContext<Object, Object> context, TopologyGroup group, final JPopupMenu popup) {
        TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController)controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
        NetworkTopology topology = topologyController.getTopology();
        Set<Object> selectedVertices = topology.getSelectedVertices();
        GroupIdentifier groupId = group.getId();
        // The group itself is passed so the management actions target it together with the current
        // selection.
        GroupManagementMenuBuilder groupMenuBuilder = new GroupManagementMenuBuilder(parent, controllers, selectedVertices, group, true, services);
        JMenu groupMenu = groupMenuBuilder.createGroupManagementMenu();
        popup.add(groupMenu);

        // Only expanded groups offer creating a network object, since the create item is placed at
        // the click point inside the group.
        if (group instanceof ExpandedTopologyGroup) {
            popup.addSeparator();
            popup.add(CommonTopologyMenuUtils.getSystemCreateNetworkObjectMenuItem(popup, context, this.topology, this.selectionManager, this.techTabSelectionManager, genericNetworkObjectLayout, services));
        }

        popup.addSeparator();

        JMenu viewMenu = new JMenu("View");
        CommonTopologyMenuUtils.TopologyResolver topologyResolver = new CommonTopologyMenuUtils.TopologyResolver() {
            @Override
            public boolean isPlaybackTopology() {
                return false;
            }

            @Override
            public NetworkTopology getTopology() {
                // The explicit outer reference is required because the local variable topology
                // above shadows the field.
                return CommonSystemTopologyPopupHandler.this.topology;
            }
        };
        SystemTopologyController systemTopologyController = (SystemTopologyController) controllers.get(Controllers.COMMON_SYSTEM_TOPOLOGY);
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, true), viewMenu);
        viewMenu.addSeparator();
        // Zoom to Group sits inside the View submenu, unlike the device menus where zoom is a
        // top-level item.
        viewMenu.add(createZoomToButtonAction(group)).setText("Zoom to Group");
        viewMenu.addSeparator();
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
        popup.add(viewMenu);

        // The header shows the name the group service resolves for the group ID.
        String groupName = services.getGroupService().getGroupName(groupId);

        MenuUtils.addGroupPopupMenuHeaderLabel(groupName, popup);
    }

    /**
     * Builds the interface menu, which mirrors the device menu for the owning device but passes
     * the interface name to the tool and statistics builders and adds a subnet override toggle.
     */
    private void populateMenu(final InterfaceId interfaceId, final JPopupMenu popup) {
        // The same lookup result supplies both the header name and the interface configuration
        // used below.
        RouterMonitorModel routerMonitorModel = monitorModel.getRouter(interfaceId.getDeviceSerial());
        String routerName;
        if (routerMonitorModel != null) {
            routerName = routerMonitorModel.getHostName();
        } else {
            routerName = "Unknown";
        }

        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }

        // create popup menu

        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getEditDeviceMenuItems(
                parent, deviceSerial, configManager, services.getClientActions(), services.getAddDeviceClientActions()
            ),
            popup
        );

        // tools
        popup.add(createZoomToButtonAction(deviceSerial)).setText("Zoom to Device");
        popup.addSeparator();

        JMenu deviceTools = new JMenu("Device Tools");
        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getDeviceToolsMenuItems(parent, deviceSerial, monitorModel, interfaceId.getInterfaceName(), services, controllers),
            deviceTools
        );
        popup.add(deviceTools);

        popup.addSeparator();

        JMenu statsMenu = new JMenu("Statistics");
        MenuUtils.populateMenu(
            CommonDeviceMenuUtils.getStatisticsMenuItems(parent, deviceSerial, monitorModel, interfaceId.getInterfaceName(), services, controllers),
            statsMenu
        );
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
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getViewMenuItems(services, systemTopologyController, topologyResolver, true), viewMenu);
        viewMenu.addSeparator();
        MenuUtils.populateMenu(CommonTopologyMenuUtils.getPreferenceMenuItems(parent, services, topologyResolver, false), viewMenu);
        popup.add(viewMenu);

        popup.addSeparator();

        // Unlike the device menu, the selection here is read from this handler's own topology
        // field, since no local variable shadows it in this method.
        if (controllers.has(Controllers.QOS_SYSTEM_TOPOLOGY)) {
            TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController)controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
            Set<Object> selectedDevices = topology.getSelectedVertices();
            // The owning device serial, not the interface ID, is what group management receives.
            GroupManagementMenuBuilder groupManagementMenu = new GroupManagementMenuBuilder(parent, controllers, selectedDevices, interfaceId.getDeviceSerial(), true, services);
            JMenu groupMenu = groupManagementMenu.createGroupManagementMenu();
            popup.add(groupMenu);
        }

        // subnet override toggle for the interface
        InterfaceConfiguration ifConfig = routerMonitorModel != null ? routerMonitorModel.getInterfaceConfiguration() : null;
        // The override toggle appears only when TopologyUtils accepts the interface; an unknown
        // router gives a null configuration to that check.
        if (TopologyUtils.isSubnetOverrideCandidate(interfaceId, ifConfig)) {
            popup.addSeparator();
            JCheckBoxMenuItem interfaceMenuItem = new InterfaceSubnetOverrideCheckBoxMenuItem(parent, configManager, services
                    .getThreadManager(), clientActions, interfaceId);
            popup.add(interfaceMenuItem);
        }

        // The header shows both the router name and the interface name, with a separator inserted
        // at position 1 after whatever now occupies the first slot of the popup.
        MenuUtils.addInterfacePopupMenuHeaderLabel(routerName, interfaceId.getInterfaceName(), popup);
        popup.add(new JPopupMenu.Separator(), 1);
    }

    /**
     * Builds the network object menu: edit, delete, bulk delete of the selection, and MSI actions
     * for addressed objects when the user has the capability.
     */
    private void populateMenu(final GenericNetworkObjectId gnoId, final JPopupMenu popup) {
        // Uses the MenuUtils separator helper rather than adding one directly.
        if (popup.getComponentCount() > 0) {
            MenuUtils.addSeparator(popup);
        }

        JMenuItem menuItem = new JMenuItem(new EditGnoButtonAction(gnoId, services, topology, selectionManager, this.techTabSelectionManager));
        menuItem.setText("Edit Network Object");
        popup.add(menuItem);

        menuItem = new JMenuItem(new DeleteGnoButtonAction(gnoId, services));
        menuItem.setText("Delete Network Object");
        popup.add(menuItem);

        // Collects only network object IDs from the selection; other selected items are ignored
        // and a null selection leaves the list empty.
        List<GenericNetworkObjectId> gnoIds = new ArrayList<GenericNetworkObjectId>();
        if (topologySelectionManager.getSelection() != null) {
            for (Object object : (Set<?>) topologySelectionManager.getSelection()) {
                if (object instanceof GenericNetworkObjectId) {
                    gnoIds.add((GenericNetworkObjectId) object);
                }
            }
        }

        // Offered even when the list is empty, for example when the clicked object is not itself
        // selected.
        menuItem = new JMenuItem(new DeleteSelectedGnosButtonAction(gnoIds, services));
        menuItem.setText("Delete Selected Network Objects");
        popup.add(menuItem);

        // The object is dereferenced at once, so the ID must resolve in the config manager or a
        // NullPointerException follows.
        GenericNetworkObject gno = services.getSdfConfigManager().getGenericNetworkObject(gnoId);
        // MSI actions need an address, so objects without one get no MSI submenu.
        if (gno.getAddress() != null) {
            // Gated by the MANAGE_MSI_ENDPOINTS capability of the current user as well.
            if (services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_MSI_ENDPOINTS)) {
                MenuUtils.addSeparator(popup);

                JMenu msiSubMenu = new JMenu("MSI Actions");
                menuItem = new JMenuItem(new PerfmonGnoButtonAction(parent, gnoId, services));
                menuItem.setText("View Network Object Performance Monitors");
                msiSubMenu.add(menuItem);

                menuItem = new JMenuItem(new PerfmonCreateGnoButtonAction(parent, gnoId, services));
                menuItem.setText("Create Performance Monitor");
                msiSubMenu.add(menuItem);

                menuItem = new JMenuItem(new MediatraceGnoButtonAction(parent, gnoId, services));
                menuItem.setText("Execute Mediatrace");
                msiSubMenu.add(menuItem);
                popup.add(msiSubMenu);
            }
        }
    }

    /**
     * A user-defined edge offers only deletion.
     */
    private void populateMenu(final UserDefinedEdge userDefinedEdge, final JPopupMenu popup) {
        if (popup.getComponentCount() > 0) {
            MenuUtils.addSeparator(popup);
        }

        JMenuItem menuItem = new JMenuItem(new DeleteUserDefinedEdgeButtonAction(services, userDefinedEdge));
        menuItem.setText("Delete User Defined Edge");
        popup.add(menuItem);
    }

    /**
     * Builds the annotation menu; the bulk delete set holds the clicked annotation plus every
     * annotation selected in the QoS controller's topology.
     */
    private void populateMenu(TopologyAnnotation topologyAnnotation, final JungMouseContext<Object, Object> context, final JPopupMenu popup) {

        // Read without a has() check, so the QoS controller must be registered whenever an
        // annotation can be clicked.
        TechnologySystemTopologyController topologyController = (TechnologySystemTopologyController) controllers
                .get(Controllers.QOS_SYSTEM_TOPOLOGY);
        NetworkTopology topology = topologyController.getTopology();
        Set<Object> selectedObjects = topology.getSelectedVertices();
        // Being a HashSet, it keeps the clicked annotation only once when it is also selected,
        // assuming TopologyAnnotation compares by value.
        Set<TopologyAnnotation> topologyAnnotations = new HashSet<TopologyAnnotation>();
        topologyAnnotations.add(topologyAnnotation);
        for (Object object : selectedObjects) {
            if (object instanceof TopologyAnnotation) {
                TopologyAnnotation annotation = (TopologyAnnotation) object;
                topologyAnnotations.add(annotation);
            }
        }

        if (popup.getComponentCount() > 0) {
            MenuUtils.addSeparator(popup);
        }
        // Only annotations whose type equals "Arrow" get the resize item; it uses the handler's
        // own topology, not the QoS one.
        if ("Arrow".equals(topologyAnnotation.getType())) {
            JMenuItem menuItem = new JMenuItem(new ResizeArrowAnnotationButtonAction(topologyAnnotation,
                    topologyAnnotationLayout, this.topology));
            menuItem.setText("Resize Arrow");
            popup.add(menuItem);
        }
        // The owner window comes from the mouse context rather than the parent field.
        JMenuItem menuItem = new JMenuItem(new EditAnnotationButtonAction(context.getParentWindow(), services,
                topologyAnnotation));
        menuItem.setText("Edit Annotation");
        popup.add(menuItem);

        menuItem = new JMenuItem(new DeleteAnnotationButtonAction(services, topologyAnnotation));
        menuItem.setText("Delete Annotation");
        popup.add(menuItem);

        menuItem = new JMenuItem(new DeleteMultipleAnnotationsButtonAction(services, topologyAnnotations,
                this.topology));
        menuItem.setText("Delete Selected Annotations");
        popup.add(menuItem);
    }

    /**
     * Adds nothing, so subnet menus contain only what the dispatcher appends.
     */
    private void populateMenu(Ipv4Subnet subnet, JPopupMenu popup) {

    }

    /**
     * Builds an unlabeled zoom item; callers set the text for a device or a group.
     */
    private JMenuItem createZoomToButtonAction(Object target) {
        // The controller key comes from the technology type of this handler's topology, so zooming
        // runs against the topology of that technology's controller.
        Controllers controllerType = CommonTopologyMenuUtils.getActiveTopologyController(topology.getTechnologyType());
        // The cast throws ClassCastException if the chosen key maps to a different controller
        // type.
        TechnologySystemTopologyController controller = (TechnologySystemTopologyController) controllers.get(controllerType);
        NetworkTopology topology = controller.getTopology();

        // The animation controller lets the zoom action animate the move; the group service lets
        // it handle group targets.
        AnimationController animationController = (AnimationController) controllers.get(Controllers.ANIMATION);
        return new JMenuItem(new ZoomToDeviceAction(target, topology, services.getGroupService(), animationController));
    }
}
