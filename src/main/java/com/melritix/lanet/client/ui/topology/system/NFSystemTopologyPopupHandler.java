/*
 * Builds the right-click popup for the system flow topology graph. The public populateMenu checks
 * the type of the clicked graph element and hands it to one private overload per element kind.
 * Each overload adds display-filter and flow items, either flat or under a "Flow" submenu. When
 * the license reports historical flow support, the overload also puts a Reports submenu at index
 * 0, above everything else. Every overload reads from the same services, controllers and config
 * manager. The search string used by report actions comes from an optional vendor set through
 * setFlexSearchVendor; without one it is empty.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFSystemLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.SystemCreateAclAction;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlowUtils;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.menus.DisplayFilterMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.GnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Popup handler for a graph whose vertices and edges are plain Objects, so each popup request is
 * routed by runtime type checks rather than by generics.
 */
public class NFSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Owner window for the interface display-filter items and the flow report items; it may be
     * null, since the constructor does not check it.
     */
    private final Window parent;
    private final NFSystemController nfSystemController;
    /**
     * Only passed on to the network object menu items built for flow end points.
     */
    private final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout;
    private final NetflowTopology topology;
    private final SelectionManager selectionManager;
    private final TechnologyTabSelectionManager techTabSelectionManager;
    private final ClientServices services;
    private final ObjectWrapper<Controllers> controllers;
    private final SdfConfigManager configManager;
    private final CSPAnnotationManager annotationManager;
    /**
     * The only mutable field; it stays null until setFlexSearchVendor is called, and
     * getFlexSearchString treats null as no search.
     */
    private FlexSearchVendor flexSearchVendor;

    public NFSystemTopologyPopupHandler(Window parent,
                                        VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout,
                                        NetflowTopology topology, SelectionManager selectionManager,
                                        TechnologyTabSelectionManager techTabSelectionManager, ClientServices services,
                                        ObjectWrapper<Controllers> controllers) {
        // Every argument except parent must be non-null.
        ValidationUtils.checkNull(genericNetworkObjectLayout);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(selectionManager);
        ValidationUtils.checkNull(techTabSelectionManager);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controllers);

        this.parent = parent;
        this.topology = topology;
        this.selectionManager = selectionManager;
        this.techTabSelectionManager = techTabSelectionManager;
        this.services = services;
        this.controllers = controllers;

        // The controller is taken from services and is not checked here; every overload uses it
        // for filters, flows and timestamps.
        this.nfSystemController = this.services.getNFSystemController();

        // The license features must exist when the handler is built, but they are not kept: each
        // menu build reads them again and copes with null.
        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        ValidationUtils.checkNull(licenseFeatures);

        this.configManager = services.getSdfConfigManager();
        ValidationUtils.checkNull(this.configManager);

        this.annotationManager = services.getAnnotationManager();
        ValidationUtils.checkNull(this.annotationManager);

        this.genericNetworkObjectLayout = genericNetworkObjectLayout;
    }

    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
        // A null element fails every instanceof test below and so falls through to the generic
        // "Flow" branch at the end.
        Object element = context.getGraphElementObject();

        // Read once here and passed to the interface overload and the generic network object
        // reports; the other overloads read it again themselves.
        String flexSearchString = getFlexSearchString();

        // The tests run in order, so an element matching more than one type takes the first branch
        // that fits.
        if (element instanceof DeviceSerial) {
            populateMenu(context, (DeviceSerial) element, popup);
        } else if (element instanceof InterfaceId) {
            InterfaceId iid = (InterfaceId) element;
            populateMenu(context, iid, flexSearchString, popup);
        } else if (element instanceof Ipv4Subnet) {
            populateMenu(context, (Ipv4Subnet) element, popup);
            // Only the subnet branch adds a trailing separator at this level.
            popup.addSeparator();
        } else if (element instanceof FlowEndPoint) {
            populateMenu(context, (FlowEndPoint) element, popup);
        } else if (element instanceof FlowSegment) {
            populateMenu(context, (FlowSegment) element, popup);
        } else if (element instanceof GenericNetworkObjectId) {
            GenericNetworkObjectId gnoId = (GenericNetworkObjectId) element;
            // Unknown ids yield an empty popup, because nothing else is added before this return.
            GenericNetworkObject gno = configManager.getGenericNetworkObject(gnoId);

            if (gno == null) {
                return;
            }

            // An IP end point object is wrapped in a synthetic flow end point so the FlowEndPoint
            // overload can build its items.
            if (gno.getType() == GenericNetworkObjectType.IP_END_POINT) {

                IpAddress address = gno.getAddress();

                List<IpMapping.Type> types = services.getIpAddressProperties()
                        .getMatchedTypes(new MappingAddress(address));

                // Some of the endpoint parameters are seemingly random. This is because the endpoint is not
                // in an actual network segment at this point
                FlowSegmentEndPoint<?> dummyEndPoint = new FlowSegmentSubnetEndPoint(new Ipv4Subnet(new Ipv4Address("10.10.10.0"), 24));
                UUID dummyFlowId = UUID.randomUUID(); // Random UUID for matching with nothing
                // The label for the object's end point uses the address with zeros compressed, as
                // in IPv6 short form.
                GnoFlowSegmentEndPoint gnoEndPoint = new GnoFlowSegmentEndPoint(gnoId, address.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                // The same random id is passed for both flow ids; the display text is prefixed
                // with "<html>" so Swing renders it as HTML.
                IpGnoFlowSegmentEndPoint endPointSegment =
                        new IpGnoFlowSegmentEndPoint(gnoEndPoint, address, types, dummyEndPoint, dummyFlowId, dummyFlowId, "<html>" + address.format());

                // This call may already insert its own Reports submenu at index 0; the submenu
                // added below at index 0 then pushes that one down, so it ends up under the
                // separator at index 1.
                populateMenu(context, endPointSegment, popup);

                LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

                if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {

                    NetflowSystemTopologyController systemTopologyController =
                            (NetflowSystemTopologyController) controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);

                    // Five report actions are built for the same object and search string, one per
                    // report type, and each action's label is replaced by the setText call that
                    // follows.
                    JMenu flowReportSubmenu = new JMenu(MenuStrings.Reports.REPORTS);

                    JMenuItem menuItem =
                            new JMenuItem(new FlowReportGnoReportAction(
                                    gnoId, systemTopologyController, services, ReportTypeDto.TOP_CONVERSATIONS, flexSearchString));
                    menuItem.setText("Address Pairs");
                    flowReportSubmenu.add(menuItem);

                    menuItem =
                            new JMenuItem(new FlowReportGnoReportAction(
                                    gnoId, systemTopologyController, services, ReportTypeDto.APPLICATION, flexSearchString));
                    menuItem.setText("Application");
                    flowReportSubmenu.add(menuItem);

                    menuItem =
                            new JMenuItem(new FlowReportGnoReportAction(
                                    gnoId, systemTopologyController, services, ReportTypeDto.DSCP, flexSearchString));
                    menuItem.setText("DSCP");
                    flowReportSubmenu.add(menuItem);

                    menuItem =
                            new JMenuItem(new FlowReportGnoReportAction(
                                    gnoId, systemTopologyController, services, ReportTypeDto.PROTOCOLS, flexSearchString));
                    menuItem.setText("Protocol");
                    flowReportSubmenu.add(menuItem);

                    menuItem =
                            new JMenuItem(new FlowReportGnoReportAction(
                                    gnoId, systemTopologyController, services, ReportTypeDto.INTERFACE_BANDWIDTH, flexSearchString));
                    menuItem.setText("Interface Bandwidth");
                    flowReportSubmenu.add(menuItem);

                    // The reports submenu goes at the top of the popup, followed by a separator
                    popup.add(flowReportSubmenu, 0);
                    // Inserting at index 1 puts the separator straight under the submenu that was
                    // just put at index 0.
                    popup.add(new JPopupMenu.Separator(), 1);
                }
            } else { // Other end point types
                // Network objects that are not IP end points only get the generic system flow
                // items, with no reports.
                List<JMenuItem> menuItems = NFMenuUtils.getSystemGenericMenuItems(SdfUiUtils.getParentFrame(popup),
                        nfSystemController, services, controllers);
                MenuUtils.populateSubmenu("Flow", menuItems, popup);

                popup.addSeparator();
            }
        } else if (element instanceof UserDefinedEdge) {
            // have nothing to populate here
        } else { // Other kind of elements
            // Covers any element type not matched above, including null.
            List<JMenuItem> menuItems = NFMenuUtils.getSystemGenericMenuItems(SdfUiUtils.getParentFrame(popup),
                    nfSystemController, services, controllers);
            MenuUtils.populateSubmenu("Flow", menuItems, popup);

            popup.addSeparator();
        }
    }

    private void populateMenu(final JungMouseContext<Object, Object> context, final DeviceSerial deviceSerial,
                              final JPopupMenu popup) {
        // The device items come first, then a null entry, then the item that clears the system
        // view's display filter.
        List<JMenuItem> menuItems = NFMenuUtils.getSystemDeviceMenuItems(deviceSerial, SdfUiUtils.getParentFrame(popup),
                services, controllers);
        // This add needs the helper to return a modifiable list.
        menuItems.add(null);
        menuItems.add(DisplayFilterMenuUtils.getNoDisplayFilterMenuItem(services, NFViewId.getInstance(NFViewId.Type.SYSTEM)));
        MenuUtils.populateSubmenu("Flow", menuItems, popup);

        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

        if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
            // This overload gets no search string from its caller, so it reads the current one
            // itself.
            String flexSearchString = getFlexSearchString();

            TimeService timeService = services.getTimeService();
            // A new resolver is built for every popup from the controller and the time service,
            // then handed to the report item builder.
            NFSystemLastCachedDataTimestampResolver timestampResolver =
                    new NFSystemLastCachedDataTimestampResolver(nfSystemController, timeService);
            List<JMenuItem> deviceReportMenuItems =
                    NFMenuUtils.getDeviceReportMenuItems(deviceSerial, timestampResolver, flexSearchString, services);

            // An empty result adds no Reports submenu at all, not an empty one.
            if (!deviceReportMenuItems.isEmpty()) {
                // Put the reports submenu at the top of the popup.
                MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, deviceReportMenuItems, popup, 0);
            }
        }
    }

    private void populateMenu(final JungMouseContext<Object, Object> context, final InterfaceId interfaceId,
                              final String flexSearchString, final JPopupMenu popup) {
        List<JMenuItem> menuItems = NFMenuUtils.getSystemDeviceMenuItems(interfaceId.getDeviceSerial(),
                SdfUiUtils.getParentFrame(popup), services, controllers);

        // The interface filter items are the only ones here that use the parent window field.
        List<JMenuItem> displayFilterMenuItems =
                DisplayFilterMenuUtils.getSystemRightClickInterfaceFilterMenuItems(parent, services, nfSystemController,
                        interfaceId);

        // The null entry and the filter items are added only when there is at least one filter
        // item, so the submenu never ends with a lone null entry.
        if (displayFilterMenuItems != null && displayFilterMenuItems.size() > 0) {
            menuItems.add(null);
            menuItems.addAll(displayFilterMenuItems);
        }

        MenuUtils.populateSubmenu("Flow", menuItems, popup);

        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

        if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {

            TimeService timeService = services.getTimeService();
            NFSystemLastCachedDataTimestampResolver timestampResolver =
                    new NFSystemLastCachedDataTimestampResolver(nfSystemController, timeService);

            List<JMenuItem> flowReportMenuItems;
            String interfaceName = interfaceId.getInterfaceName();

            // An interface whose name is exactly "Other" (the match is case-sensitive) gets
            // device-wide reports for its device instead of per-interface reports.
            if ("Other".equals(interfaceName)) {
                DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                flowReportMenuItems =
                        NFMenuUtils.getDeviceReportMenuItems(deviceSerial, timestampResolver, flexSearchString, services);
            } else {
                flowReportMenuItems =
                        NFMenuUtils.getInterfaceReportMenuItems(interfaceId, timestampResolver, flexSearchString, services);
            }

            if (!flowReportMenuItems.isEmpty()) {
                MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReportMenuItems, popup, 0);
            }
        }
    }

    /**
     * Scans every current flow segment and keeps those whose from or to end point is a subnet end
     * point equal to the given subnet. Each flow id of a kept segment is resolved to its system
     * flow and mapped to a technology type. Null types are skipped, and the LinkedHashSet keeps
     * first-seen order while dropping repeats. For example, flows on the subnet with types X, Y, X
     * give {X, Y}. When nothing is found, an immutable singleton of NETFLOW is returned, so
     * callers must not modify the result.
     */
    private Set<FlowTechnologyType> getFlowTechnologyTypesForSubnet(Ipv4Subnet subnet) {
        NetflowSystemTopologyController systemTopologyController =
                (NetflowSystemTopologyController) controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);

        List<FlowSegment> flowSegments = systemTopologyController.getFlowSegments();

        Set<FlowTechnologyType> flowTechnologyTypes = new LinkedHashSet<>();

        for (FlowSegment flowSegment : flowSegments) {
            FlowSegmentEndPoint<?> endPoint1 = flowSegment.getFromEndPoint();
            FlowSegmentEndPoint<?> endPoint2 = flowSegment.getToEndPoint();

            // Either end of the segment may touch the subnet, so both ends are tested.
            if ((endPoint1 instanceof FlowSegmentSubnetEndPoint &&
                 subnet.equals(((FlowSegmentSubnetEndPoint) endPoint1).getTopologyVertex())) ||
                (endPoint2 instanceof FlowSegmentSubnetEndPoint &&
                 subnet.equals(((FlowSegmentSubnetEndPoint) endPoint2).getTopologyVertex()))) {
                Set<UUID> flowIds = flowSegment.getFlowIds();
                for (UUID flowId : flowIds) {
                    SystemFlow systemFlow = nfSystemController.getSystemFlow(flowId);
                    FlowTechnologyType flowFlowTechnologyType =
                            SystemFlowUtils.getSystemFlowFlowTechnologyType(systemFlow);
                    if (flowFlowTechnologyType != null) {
                        flowTechnologyTypes.add(flowFlowTechnologyType);
                    }
                }
            }
        }

        if (!flowTechnologyTypes.isEmpty()) {
            return flowTechnologyTypes;
        }

        return Collections.singleton(FlowTechnologyType.NETFLOW);
    }

    private void populateMenu(final JungMouseContext<Object, Object> context, final Ipv4Subnet ipv4Subnet,
                              final JPopupMenu popup) {
        // Subnet filter items always go under "Flow", even when the list is empty.
        List<JMenuItem> displayFilterMenuItemsList =
                DisplayFilterMenuUtils.getSystemRightClickSubnetFilterMenuItems(services, nfSystemController, ipv4Subnet);

        MenuUtils.populateSubmenu("Flow", displayFilterMenuItemsList, popup);

        String currentFlexSearch = getFlexSearchString();

        NetflowSystemTopologyController systemTopologyController =
                (NetflowSystemTopologyController) controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);

        // The technology types decide which subnet reports are offered; they are worked out even
        // when the license later hides the reports.
        Set<FlowTechnologyType> flowTechnologyTypes = getFlowTechnologyTypesForSubnet(ipv4Subnet);

        List<JMenuItem> subnetReportMenuItems =
                NFMenuUtils.getSubnetReportMenuItems(ipv4Subnet, services, systemTopologyController, flowTechnologyTypes,
                        currentFlexSearch);

        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

        // The report items are always built, but they are shown only with the license feature and
        // when at least one exists.
        if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported() && !subnetReportMenuItems.isEmpty()) {
            MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, subnetReportMenuItems, popup, 0);
        }
    }

    private void populateMenu(final JungMouseContext<Object, Object> context,
                              final FlowEndPoint<?> flowSegmentFlowEndPoint,
                              final JPopupMenu popup) {
        String flexSearchString = getFlexSearchString();

        // Only IP flow end points have selectable address ranges; every other end point filters
        // with an empty range list.
        final List<IpAddressRange> ipRangeList;
        if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
            IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
            ipRangeList = ipFlowEndPoint.getSelectedFlowIpRanges();
        } else {
            ipRangeList = Collections.emptyList();
        }

        final List<JMenuItem> displayFilterMenuItemsList =
                DisplayFilterMenuUtils.getSystemRightClickEndPointFilterMenuItems(services, nfSystemController, ipRangeList);
        // Unlike other element kinds, end point items are added flat to the popup rather than
        // under a "Flow" submenu.
        MenuUtils.populateMenu(displayFilterMenuItemsList, popup);

        List<JMenuItem> ipMappingBlacklistMenuItems = NFMenuUtils.getIpBasedMenuItems(services,
                flowSegmentFlowEndPoint, popup);
        // A separator is added only in front of a group that has items, so empty groups leave no
        // stray separators.
        if (ipMappingBlacklistMenuItems.size() > 0) {
            popup.addSeparator();
            MenuUtils.populateMenu(ipMappingBlacklistMenuItems, popup);
        }

        // Network object menu entries
        List<JMenuItem> networkObjectMenuItems =
                NFMenuUtils.getNetworkObjectMenuItems(context, genericNetworkObjectLayout, services, topology,
                        selectionManager, techTabSelectionManager, annotationManager, flowSegmentFlowEndPoint,
                        SdfUiUtils.getParentFrame(popup));
        if (networkObjectMenuItems.size() > 0) {
            popup.addSeparator();
            MenuUtils.populateMenu(networkObjectMenuItems, popup);
        }

        NetflowSystemTopologyController systemTopologyController =
                (NetflowSystemTopologyController) controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);

        LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

        // Report items are requested only with the historical flow feature, and they go on top of
        // everything added above.
        if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
            List<JMenuItem> flowReports =
                    NFMenuUtils.getFlowEndpointReportMenuItems(flowSegmentFlowEndPoint, services, systemTopologyController,
                            flexSearchString);
            if (!flowReports.isEmpty()) {
                MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReports, popup, 0);
            }
        }
    }

    // Do not show anything if it's a special FlowSegment like a user defined relationship.
    private void populateMenu(final JungMouseContext<Object, Object> context, final FlowSegment flowSegment, final JPopupMenu popup) {
        // This is an exact class check, so subclasses of FlowSegmentImpl are skipped as well, and
        // the popup stays empty for them.
        if (flowSegment.getClass() != FlowSegmentImpl.class) {
            return;
        }

        // The ACL item may be added to this list further down, so it must be modifiable.
        final List<JMenuItem> displayFilterMenuItemsList = DisplayFilterMenuUtils.getSystemRightClickFlowsFilterMenuItems(
                services, nfSystemController, flowSegment.getFlowIds());

        String flexSearchString = getFlexSearchString();

        DeviceSerial serial = null;
        FlowSegmentEndPoint firstEndPoint = flowSegment.getFromEndPoint();
        FlowSegmentEndPoint secondEndPoint = flowSegment.getToEndPoint();

        // If both ends are interfaces, the from end supplies the device serial; if neither is,
        // serial stays null and no ACL or report items are added.
        if (isFlowSegmentInterfaceEndPoint(firstEndPoint) || isFlowSegmentInterfaceEndPoint(secondEndPoint)) {
            if (isFlowSegmentInterfaceEndPoint(firstEndPoint)) {
                serial = ((FlowSegmentInterfaceEndPoint) firstEndPoint).getDeviceSerial();
            } else if (isFlowSegmentInterfaceEndPoint(secondEndPoint)) {
                serial = ((FlowSegmentInterfaceEndPoint) secondEndPoint).getDeviceSerial();
            } else {
                LOGGER.info("First and Second End Points are not interfaces.");
            }
        }

        if (serial != null) {
            JMenuItem aclItem = MenuUtils.addAclItem();
            aclItem.addActionListener(new SystemCreateAclAction(context.getParentWindow(), services, nfSystemController,
                    serial, flowSegment.getFlowIds()));
            // The ACL item is still listed for monitor-only devices, but it is disabled.
            aclItem.setEnabled(!configManager.isMonitorOnlyDevice(serial));
            displayFilterMenuItemsList.add(aclItem);
        }

        MenuUtils.populateMenu(displayFilterMenuItemsList, popup);

        // Flow reports need a device serial, so segments with no interface end get none.
        if (serial != null) {
            LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

            if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
                List<JMenuItem> flowReportMenuItems = NFMenuUtils.getSystemFlowReportMenuItems(parent, services,
                        nfSystemController, serial, flowSegment.getFlowIds(), flexSearchString);

                if (!flowReportMenuItems.isEmpty()) {
                    // Put the reports submenu at the top of the popup.
                    MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReportMenuItems, popup, 0);
                }
            }
        }

        Set<UUID> flowIds = flowSegment.getFlowIds();
        // Path analysis is offered only when the segment carries exactly one flow, because the
        // descriptor is built from that single flow.
        if (flowIds.size() == 1) {
            UUID systemFlowId = flowIds.iterator().next();

            // This local shadows the parent field; path analysis is parented to the window that
            // holds the topology component.
            Window parent = SwingUtilities.getWindowAncestor(topology);

            // The controller's last refresh time is used as the flow's timestamp for the analysis.
            long flowTimestamp = nfSystemController.getLastRefreshTimestamp();

            LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
            HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
            HistoricalDeviceInfoService historicalDeviceInfoService =
                    services.getHistoricalDeviceInfoService();
            AlertsManagerService alertsManager = services.getAlertsManager();
            ThreadManager threadManager = services.getThreadManager();
            ClientPreferences clientPreferences = services.getClientPreferences();
            TimeService timeService = services.getTimeService();
            QosQueryEngine qosQueryEngine = services.getQosQueryEngine();
            QosQueryEngineAsync qosQueryEngineAsync = services.getQosQueryEngineAsync();

            // A flow id with no system flow, or a flow with no path descriptor, adds nothing here.
            SystemFlow systemFlow = nfSystemController.getSystemFlow(systemFlowId);

            if (systemFlow != null) {
                FlowDescriptor flowDescriptor = FlowDescriptorFactory.getPathAnalysisFlowDescriptor(systemFlow);

                if (flowDescriptor != null) {
                    JMenuItem menuItem = NFMenuUtils.getShowFlowPathAnalysisMenuItem(this.getClass().getName(), parent,
                            flowTimestamp, flowDescriptor, licenseFeatures, nfSystemController, monitorModel, services,
                            historicalDeviceInfoService, alertsManager, threadManager, clientPreferences, timeService,
                            qosQueryEngine, qosQueryEngineAsync);
                    if (menuItem != null) {
                        // The separator is inserted first and the item after it, both at index 0,
                        // so the item ends up on top with the separator under it, above any
                        // Reports submenu.
                        popup.insert(new JPopupMenu.Separator(), 0);
                        popup.insert(menuItem, 0);
                    }
                }
            }
        }
    }

    /**
     * Null or any other end point type returns false.
     */
    private boolean isFlowSegmentInterfaceEndPoint(FlowSegmentEndPoint endPoint) {
        if (endPoint instanceof FlowSegmentInterfaceEndPoint) {
            return true;
        }

        return false;
    }

    /**
     * Called each time a menu is built, so the menu picks up the vendor's current search string.
     */
    private String getFlexSearchString() {
        if (flexSearchVendor != null) {
            return flexSearchVendor.getSearchString();
        }
        return "";
    }

    /**
     * May be called at any time; passing null goes back to an empty search string.
     */
    public void setFlexSearchVendor(FlexSearchVendor flexSearchVendor) {
        this.flexSearchVendor = flexSearchVendor;
    }
}
