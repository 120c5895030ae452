/*
 * Fills the right-click menu of a device's Netflow topology during historical playback, choosing
 * entries by the kind of graph element under the mouse: an empty spot or the device, an interface,
 * an IP flow end point, or a flow segment. The constructor resolves the device's playback
 * controller once through the Netflow mediator in the shared controllers wrapper, and populateMenu
 * reads that controller's current playback state on every call. For interfaces, end points and
 * segments, the flow, report and display-filter entries appear only when a playback state exists
 * and playback is paused or running at a frame rate other than 10000.0. Edit, tools, statistics,
 * view and group entries for devices and interfaces do not depend on that state. An optional
 * search vendor, set through the setter, supplies the search text handed to report items.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFPlaybackLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateAclAction;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.menus.CommonDeviceMenuUtils;
import com.melritix.lanet.client.ui.menus.CommonTopologyMenuUtils;
import com.melritix.lanet.client.ui.menus.DisplayFilterMenuUtils;
import com.melritix.lanet.client.ui.menus.GroupManagementMenuBuilder;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Popup menu for Netflow in playback mode.
 */
public class NetflowHistoricalTopologyPopupHandler implements
        PopupHandler<JungMouseContext<Object, Object>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Gives the technology definition for a cached flow entry, built from all registered
     * definitions with the UNKNOWN type's definition as the default; used only to collect the
     * technology types passed to IP end point reports.
     */
    private final FlowTechnologyTypeEntryMatcher flowTechMatcher = new FlowTechnologyTypeEntryMatcher(
            FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
            FlowTechnologyType.UNKNOWN.getDefinition());

    /**
     * Owner window handed to the menu builders and actions; unlike the other constructor arguments
     * it is not null-checked, so it may be null.
     */
    private final Window parent;
    private final NetflowTopology topology;
    /**
     * Shared controller lookup, read at construction for the Netflow mediator and on each device
     * or interface menu for the system topology controller.
     */
    private final ObjectWrapper<Controllers> controllers;
    /**
     * Playback controller for this device, fixed for the handler's lifetime; it supplies the
     * playback state, the cached flow entries and the source of the report timestamp resolvers.
     */
    private final NFPlaybackController playbackController;
    /**
     * Taken from services once at construction and passed to the device tools and statistics
     * builders.
     */
    private final HierarchyMonitorModel monitorModel;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final ClientServices services;
    /**
     * Always the historical playback view, so each comparison against HISTORICAL_PLAYBACK in
     * populateMenu is true and the first half of each gating condition never passes on its own.
     */
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
    /**
     * Null until setFlexSearchVendor is called; getFlexSearchString handles that case.
     */
    private FlexSearchVendor flexSearchVendor;

    /**
     * Creates a new popup handler for the specified topology within the given device topology.
     */
    public NetflowHistoricalTopologyPopupHandler(Window parent, NetflowTopology topology,
            ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial,
            String deviceInfoSystemName, ClientServices services) {
        // Validates every argument except the parent window before any field is assigned.
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(services);

        this.parent = parent;
        this.topology = topology;
        this.controllers = controllers;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.services = services;
        this.monitorModel = services.getHierarchyMonitorModel();

        // get controllers
        NFControllerMediator mediator =
                (NFControllerMediator) this.controllers.get(Controllers.NETFLOW_MEDIATOR);
        // The mediator returns the historical playback controller registered for this device
        // serial; both casts throw ClassCastException if the registered objects have other types.
        this.playbackController = (NFPlaybackController) mediator
                .getController(NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);
    }

    /**
     * Populates the menu with the actions to add to the menu prior to showing. The mouse context with which this is
     * invoked provides all relevant context of the context menu item. That context includes the actual coordinates of
     * the mouse, allowing menu items that know more about the popup to display with context for the user.
     *
     * @param context The context used to display the selected menu items.
     * @param popup   The popup menu to populate.
     */
    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
        // Read once and shared by all branches; it may be null, which the gating conditions check
        // before it is used.
        NFHistoricalPlaybackStateBean playbackState = this.playbackController.getHistoricalPlaybackState();

        Object element = context.getGraphElementObject();
        // A click on empty space yields a null element and gets the same full device menu as a
        // click on the device itself.
        if ((element == null) || (element instanceof DeviceSerial)) {
            MenuUtils.addDevicePopupMenuHeaderLabel(this.deviceInfoSystemName, popup);
            // Index 1 puts the separator directly below the first popup entry, which on a freshly
            // built popup is the header label.
            popup.add(new JPopupMenu.Separator(), 1);

            // Add historical flow report filtering capabilities
            LicenseFeatures licenseFeatures =
                    this.services.getClientLicensePropertiesService().getLicenseFeatures();
            // Report entries require the historical-flow license feature; a null feature set is
            // treated as unlicensed, and the rest of the device menu is still built.
            if ((licenseFeatures != null) && licenseFeatures.isHistoricalFlowSupported()) {
                NFPlaybackLastCachedDataTimestampResolver timestampResolver =
                        new NFPlaybackLastCachedDataTimestampResolver(this.playbackController);
                List<JMenuItem> deviceReportMenuItems = NFMenuUtils.getDeviceReportMenuItems(
                        this.deviceSerial, timestampResolver, this.getFlexSearchString(),
                        this.services);
                // The Reports submenu and its trailing separator are added only when the builder
                // returned at least one item, so no empty submenu appears.
                if (!deviceReportMenuItems.isEmpty()) {
                    MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, deviceReportMenuItems,
                            popup);
                    popup.add(new JPopupMenu.Separator());
                }
            }

            // Passes a fresh HISTORICAL_PLAYBACK view id instead of the field; both carry the same
            // type.
            List<JMenuItem> menuItems = NFMenuUtils.getDeviceDeviceMenuItems(this.deviceSerial,
                    NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK), SdfUiUtils.getParentFrame(popup),
                    this.services, this.controllers);
            // A null entry is placed between the device flow items and the no-filter item, and
            // populateSubmenu receives the list with it in place.
            menuItems.add(null);
            menuItems.add(DisplayFilterMenuUtils.getNoDisplayFilterMenuItem(this.services,
                    this.viewId));

            MenuUtils.populateSubmenu(MenuStrings.Flow.FLOW, menuItems, popup);
            popup.addSeparator();

            // The edit, Device Tools, Statistics, View and group sections below are repeated
            // unchanged in the interface branch, so a change here has a twin there.
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getEditDeviceMenuItems(this.parent,
                    this.deviceSerial, this.services.getSdfConfigManager(),
                    this.services.getClientActions(), this.services.getAddDeviceClientActions()),
                    popup);
            popup.addSeparator();

            // Each section builds its own JMenu, fills it through MenuUtils.populateMenu and only
            // then adds it to the popup, followed by a separator.
            JMenu deviceTools = new JMenu("Device Tools");
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getDeviceToolsMenuItems(this.parent,
                    this.deviceSerial, this.monitorModel, null, this.services, this.controllers),
                    deviceTools);
            popup.add(deviceTools);
            popup.addSeparator();

            JMenu statsMenu = new JMenu("Statistics");
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getStatisticsMenuItems(this.parent,
                    this.deviceSerial, this.monitorModel, null, this.services, this.controllers),
                    statsMenu);
            popup.add(statsMenu);
            popup.addSeparator();

            JMenu viewMenu = new JMenu("View");
            // Tells the view item builder that this is a playback topology and hands it this
            // handler's topology instance.
            CommonTopologyMenuUtils.TopologyResolver topologyResolver =
                    new CommonTopologyMenuUtils.TopologyResolver() {

                        @Override
                        public boolean isPlaybackTopology() {
                            return true;
                        }

                        @Override
                        public NetworkTopology getTopology() {
                            return NetflowHistoricalTopologyPopupHandler.this.topology;
                        }
                    };

            // Fetched from the shared controllers on every menu build and cast to the system
            // topology controller the view items take.
            SystemTopologyController systemTopologyController =
                    (SystemTopologyController) this.controllers
                            .get(Controllers.COMMON_SYSTEM_TOPOLOGY);
            MenuUtils.populateMenu(
                    CommonTopologyMenuUtils.getStandardMenuItems(this.parent, this.services,
                            systemTopologyController, topologyResolver, false, false), viewMenu);
            popup.add(viewMenu);
            popup.addSeparator();

            // The current vertex selection is passed to the group builder together with this
            // device's serial.
            Set<Object> selectedDevices = this.topology.getSelectedVertices();
            GroupManagementMenuBuilder groupManagementMenu =
                    new GroupManagementMenuBuilder(this.topology, this.controllers,
                            selectedDevices, this.deviceSerial, false, this.services);
            popup.add(groupManagementMenu.createGroupManagementMenu());
        } else if (element instanceof InterfaceId) {
            InterfaceId interfaceId = (InterfaceId) element;

            // The header names both the device and the clicked interface.
            MenuUtils.addInterfacePopupMenuHeaderLabel(this.deviceInfoSystemName,
                    interfaceId.getInterfaceName(), popup);
            popup.add(new JPopupMenu.Separator(), 1);

            // Starts from the merged-flows and color-mapping items; they are shown only inside the
            // Flow submenu, which is built inside the playback gate below, so a failed gate hides
            // them too.
            List<JMenuItem> menuItems =
                    this.getStandardNetflowMenuItems(SdfUiUtils.getParentFrame(popup));
            // Null entry placed between the standard items and the interface filter items appended
            // later.
            menuItems.add(null);

            // With the fixed view id this reduces to: a playback state exists and it is either not
            // playing or playing at a frame rate other than 10000.0. Example: a state playing at
            // 10000.0 skips reports and the Flow submenu, while the same state paused shows them.
            if (!this.viewId.equals(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK))
                    || (this.viewId.equals(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK))
                    && (playbackState != null)
                    && (!playbackState.isPlaying() || (playbackState.isPlaying()
                    && (playbackState.getFrameRate() != 10000.0))))) {
                LicenseFeatures licenseFeatures =
                        this.services.getClientLicensePropertiesService().getLicenseFeatures();
                if ((licenseFeatures != null) && licenseFeatures.isHistoricalFlowSupported()) {
                    NFPlaybackLastCachedDataTimestampResolver timestampResolver =
                            new NFPlaybackLastCachedDataTimestampResolver(this.playbackController);
                    List<JMenuItem> deviceReportMenuItems = NFMenuUtils.getInterfaceReportMenuItems(
                            interfaceId, timestampResolver, this.getFlexSearchString(),
                            this.services);
                    if (!deviceReportMenuItems.isEmpty()) {
                        MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, deviceReportMenuItems,
                                popup);
                        popup.add(new JPopupMenu.Separator());
                    }
                }

                // Filter items follow the null entry, so the Flow submenu lists the standard
                // items, the break, then the interface filters.
                menuItems.addAll(DisplayFilterMenuUtils.getDeviceRightClickInterfaceFilterMenuItems(
                        this.parent, this.services, this.playbackController, this.viewId,
                        interfaceId));
                MenuUtils.populateSubmenu(MenuStrings.Flow.FLOW, menuItems, popup);
                popup.addSeparator();
            }

            // From here the interface menu repeats the device branch's edit, tools, statistics,
            // view and group sections, and they appear whatever the playback state.
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getEditDeviceMenuItems(this.parent,
                    this.deviceSerial, this.services.getSdfConfigManager(),
                    this.services.getClientActions(), this.services.getAddDeviceClientActions()),
                    popup);
            popup.addSeparator();

            JMenu deviceTools = new JMenu("Device Tools");
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getDeviceToolsMenuItems(this.parent,
                    this.deviceSerial, this.monitorModel, null, this.services, this.controllers),
                    deviceTools);
            popup.add(deviceTools);
            popup.addSeparator();

            JMenu statsMenu = new JMenu("Statistics");
            MenuUtils.populateMenu(CommonDeviceMenuUtils.getStatisticsMenuItems(this.parent,
                    this.deviceSerial, this.monitorModel, null, this.services, this.controllers),
                    statsMenu);
            popup.add(statsMenu);
            popup.addSeparator();

            JMenu viewMenu = new JMenu("View");
            // Same resolver as in the device branch: it reports a playback topology and returns
            // this handler's topology.
            CommonTopologyMenuUtils.TopologyResolver topologyResolver =
                    new CommonTopologyMenuUtils.TopologyResolver() {

                        @Override
                        public boolean isPlaybackTopology() {
                            return true;
                        }

                        @Override
                        public NetworkTopology getTopology() {
                            return NetflowHistoricalTopologyPopupHandler.this.topology;
                        }
                    };

            SystemTopologyController systemTopologyController =
                    (SystemTopologyController) this.controllers
                            .get(Controllers.COMMON_SYSTEM_TOPOLOGY);
            MenuUtils.populateMenu(
                    CommonTopologyMenuUtils.getStandardMenuItems(this.parent, this.services,
                            systemTopologyController, topologyResolver, false, false), viewMenu);
            popup.add(viewMenu);
            popup.addSeparator();

            Set<Object> selectedDevices = this.topology.getSelectedVertices();
            GroupManagementMenuBuilder groupManagementMenu =
                    new GroupManagementMenuBuilder(this.topology, this.controllers,
                            selectedDevices, this.deviceSerial, false, this.services);
            popup.add(groupManagementMenu.createGroupManagementMenu());
        } else if (element instanceof IpFlowSegmentFlowEndPoint) {
            // Same gate as the interface branch; when it fails, a click on an end point adds
            // nothing to the popup.
            if (!this.viewId.equals(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK))
                    || (this.viewId.equals(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK))
                    && (playbackState != null)
                    && (!playbackState.isPlaying() || (playbackState.isPlaying()
                    && (playbackState.getFrameRate() != 10000.0))))) {
                IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) element;
                // The sorted ranges decide whether reports are offered and also feed the end point
                // filter items.
                List<IpAddressRange> ipRangeList = ipFlowEndPoint.getAllSortedIpRanges();

                // Add historical flow report filtering capabilities
                LicenseFeatures licenseFeatures =
                        this.services.getClientLicensePropertiesService().getLicenseFeatures();
                if ((licenseFeatures != null) && licenseFeatures.isHistoricalFlowSupported()) {
                    NFPlaybackLastCachedDataTimestampResolver timestampResolver =
                            new NFPlaybackLastCachedDataTimestampResolver(this.playbackController);

                    // only a single address, not a range, gets report items
                    if ((ipRangeList.size() == 1) && (!ipRangeList.get(0).isRange())) {
                        // Taking element 0 is valid because the check above proved the list holds
                        // exactly one entry.
                        IpAddress ipAddress = ipRangeList.get(0).getValue();

                        // get technology filter
                        Set<UUID> flowIds = ipFlowEndPoint.getFlowIds();
                        // LinkedHashSet drops duplicate technology types but keeps the order in
                        // which flows first produced them; for example, flows of types A, B and A
                        // yield [A, B].
                        Set<FlowTechnologyType> flowTechnologyTypes = new LinkedHashSet<FlowTechnologyType>();

                        for (UUID flowId : flowIds) {
                            // Each flow of the end point is looked up in the playback cache for
                            // this view and then classified by the matcher.
                            NetFlowEntry entry = this.playbackController
                                    .getCachedNetFlowEntry(this.viewId, flowId);
                            FlowTechnologyTypeDefinition flowTechType =
                                    this.flowTechMatcher.getType(entry);

                            flowTechnologyTypes.add(flowTechType.getTechnologyType());
                        }

                        // Reports are scoped to this device, the single address under the combined
                        // IPv4 address element id, and the technology types gathered above.
                        List<JMenuItem> deviceReportMenuItems = NFMenuUtils
                                .getDeviceIpFlowReportMenuItems(this.deviceSerial, ipAddress,
                                        SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(),
                                        this.services, timestampResolver, flowTechnologyTypes);
                        if (!deviceReportMenuItems.isEmpty()) {
                            MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS,
                                    deviceReportMenuItems, popup);
                            popup.add(new JPopupMenu.Separator());
                        }
                    }
                }

                List<JMenuItem> displayFilterMenuItems =
                        DisplayFilterMenuUtils.getDeviceRightClickEndPointFilterMenuItems(
                                this.parent, this.services, this.playbackController, this.viewId,
                                ipRangeList);

                // Filter items go directly into the popup, not into a submenu, after any Reports
                // submenu.
                MenuUtils.populateMenu(displayFilterMenuItems, popup);

                // The size check guards get(0); pause/resume handling is attached to the first
                // filter item only.
                if (displayFilterMenuItems.size() > 0) {
                    NFMenuUtils.attachNFTimerPauseResume(displayFilterMenuItems.get(0),
                            this.playbackController, this.deviceSerial, this.viewId, this.services);
                }

                List<JMenuItem> ipMappingBlacklistMenuItems =
                        NFMenuUtils.getIpBasedMenuItems(this.services, ipFlowEndPoint, this.parent);

                // The separator is added only when there are IP-based items, so the popup never
                // ends in a dangling separator.
                if (ipMappingBlacklistMenuItems.size() > 0) {
                    popup.addSeparator();
                    MenuUtils.populateMenu(ipMappingBlacklistMenuItems, popup);
                }
            }
        } else if (element instanceof FlowSegment) {
            // Same gate written with getType() instead of equals; with the fixed view id it
            // likewise requires a non-null state that is paused or not at frame rate 10000.0,
            // which is what makes dereferencing playbackState further down valid.
            if (!this.viewId.getType().equals(NFViewId.Type.HISTORICAL_PLAYBACK) ||
                    (this.viewId.getType().equals(NFViewId.Type.HISTORICAL_PLAYBACK) &&
                            (playbackState != null) &&
                            (!playbackState.isPlaying() ||
                                    (playbackState.isPlaying() &&
                                            (playbackState.getFrameRate() != 10000.0))))) {
                FlowSegment flowSegment = (FlowSegment) element;
                // The filter items cover every flow id carried by the segment.
                List<JMenuItem> displayFilterMenuItems =
                        DisplayFilterMenuUtils.getDeviceRightClickFlowsFilterMenuItems(this.parent,
                                this.services, this.playbackController, this.viewId,
                                flowSegment.getFlowIds());

                JMenuItem aclItem = MenuUtils.addAclItem();
                // The ACL action receives the segment's flow ids and uses the main frame from
                // client actions rather than the parent window.
                aclItem.addActionListener(
                        new DeviceCreateAclAction(this.services.getClientActions().getMainFrame(),
                                this.services, this.playbackController, this.viewId,
                                flowSegment.getFlowIds()));
                // disable menu if the device is monitor-only
                aclItem.setEnabled(!this.services.getSdfConfigManager()
                        .isMonitorOnlyDevice(this.deviceSerial));
                // Because this item is always appended, the list holds at least one entry from
                // here on.
                displayFilterMenuItems.add(aclItem);

                MenuUtils.populateMenu(displayFilterMenuItems, popup);

                if (displayFilterMenuItems.size() > 0) {
                    NFMenuUtils.attachNFTimerPauseResume(displayFilterMenuItems.get(0),
                            this.playbackController, this.deviceSerial, this.viewId, this.services);
                }

                // Add historical flow report functionality
                Set<UUID> flowIds = flowSegment.getFlowIds();
                // Reports and path analysis apply only when the segment carries exactly one flow;
                // with two or more, only the filter and ACL items appear.
                if (flowIds.size() == 1) {
                    UUID flowUuid = flowIds.iterator().next();

                    List<JMenuItem> flowReportMenuItems =
                            NFMenuUtils.getDeviceFlowReportMenuItems(this.parent, this.deviceSerial,
                                    this.services, this.playbackController, this.viewId, flowUuid,
                                    this.getFlexSearchString());
                    if (!flowReportMenuItems.isEmpty()) {
                        // Index 0 places the Reports submenu at the top of the popup, above the
                        // filter items.
                        MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReportMenuItems,
                                popup, 0);
                    }

                    // The entry may be absent from the playback cache, in which case no
                    // path-analysis item is offered.
                    NetFlowEntry entry =
                            this.playbackController.getCachedNetFlowEntry(this.viewId, flowUuid);
                    if (entry != null) {
                        // The factory may also return null for this entry, which likewise
                        // suppresses the item.
                        FlowDescriptor flowDescriptor =
                                FlowDescriptorFactory.getPathAnalysisFlowDescriptor(entry);

                        if (flowDescriptor != null) {
                            // The current playback time becomes the timestamp of the path
                            // analysis.
                            long flowTimestamp = playbackState.getCurrentPlaybackTime();
                            LicenseFeatures licenseFeatures = this.services
                                    .getClientLicensePropertiesService().getLicenseFeatures();
                            NFSystemController nfSystemController = this.services.getNFSystemController();
                            // This local shadows the field of the same name; both come from
                            // services.getHierarchyMonitorModel().
                            HierarchyMonitorModel monitorModel = this.services.getHierarchyMonitorModel();
                            HistoricalDeviceInfoService historicalDeviceInfoService =
                                    this.services.getHistoricalDeviceInfoService();
                            AlertsManagerService alertsManager = this.services.getAlertsManager();
                            ThreadManager threadManager = this.services.getThreadManager();
                            ClientPreferences clientPreferences = this.services.getClientPreferences();
                            TimeService timeService = this.services.getTimeService();
                            QosQueryEngine qosQueryEngine = this.services.getQosQueryEngine();
                            QosQueryEngineAsync qosQueryEngineAsync =
                                    this.services.getQosQueryEngineAsync();

                            // The item builder receives the class name, the parent window, the
                            // flow timestamp and descriptor, and each service handle gathered
                            // above; it may return null.
                            JMenuItem menuItem = NFMenuUtils.getShowFlowPathAnalysisMenuItem(
                                    this.getClass().getName(), this.parent, flowTimestamp, flowDescriptor,
                                    licenseFeatures, nfSystemController, monitorModel, this.services,
                                    historicalDeviceInfoService, alertsManager, threadManager,
                                    clientPreferences, timeService, qosQueryEngine,
                                    qosQueryEngineAsync);

                            // Inserting the separator first and then the item, both at index 0,
                            // leaves the item at the very top, then the separator, then any
                            // Reports submenu and the filter items.
                            if (menuItem != null) {
                                popup.insert(new JPopupMenu.Separator(), 0);
                                popup.insert(menuItem, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the standardized popup menu items for a netflow topology that may be used across multiple views.
     *
     * @param parent The parent frame for which to create the menu.
     *
     * @return A list of menu items that can be filled in to a given menu.
     */
    public List<JMenuItem> getStandardNetflowMenuItems(Frame parent) {
        // Returns a new mutable list so callers such as the interface branch can append to it. The
        // merged-flows item needs the current playback time and polling interval, so it is skipped
        // when no playback state exists, while the color mapping item is always added.
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

        // Use the current playback time and polling interval, when a playback state exists.
        NFHistoricalPlaybackStateBean playbackState = this.playbackController.getHistoricalPlaybackState();
        if (playbackState != null) {
            menuItems.add(NFMenuUtils.getDeviceShowMergedFlowsMenuItem(this.services,
                    this.playbackController, this.viewId,
                    playbackState.getCurrentPlaybackTime(),
                    playbackState.getPollingInterval()));
        }

        menuItems.add(NFMenuUtils.getColorMappingMenuItem(parent, this.viewId, this.deviceSerial,
                this.services));

        return menuItems;
    }

    /**
     * Optional; until it is set, report items receive an empty search string.
     */
    public void setFlexSearchVendor(FlexSearchVendor flexSearchVendor) {
        this.flexSearchVendor = flexSearchVendor;
    }

    private String getFlexSearchString() {
        // Falls back to an empty string when no vendor is set, so report builders never get null
        // here.
        return (this.flexSearchVendor != null) ? this.flexSearchVendor.getSearchString() : "";
    }
}
