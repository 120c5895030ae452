/*
 * Builds the right-click popup menu for one device's flow topology view, choosing its contents by
 * the kind of graph element under the mouse: the device or empty canvas, an interface, a flow
 * endpoint, or a flow segment. Each branch gathers items from NFMenuUtils and
 * DisplayFilterMenuUtils, tied to the device controller resolved once in the constructor and to
 * the shared device view id. When the license reports historical flow support, a Reports submenu
 * is added, built with the current flex search text if a vendor has been set. Flow segments
 * carrying exactly one cached flow can also get a path analysis item at the very top.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFDeviceLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateAclAction;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.menus.DisplayFilterMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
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
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bound to a single device serial and its controller for its whole lifetime, so a separate handler
 * is needed for each device's topology.
 */
public class NetflowDeviceTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Classifies cached flow entries into a technology type, falling back to the UNKNOWN definition
   * when no known definition matches; only the flow endpoint branch uses it, to choose which
   * endpoint reports to offer.
   */
  private final FlowTechnologyTypeEntryMatcher flowTechMatcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
      FlowTechnologyType.UNKNOWN.getDefinition());

  private final Window parent;
  private final ClientServices services;
  private final ObjectWrapper<Controllers> controllers;
  private final NetflowTopology topology;
  private final NFDeviceController deviceController;
  private final DeviceSerial deviceSerial;
  /**
   * Device-scoped view id passed with every controller lookup and filter item, so cached entries
   * and filters are read from the device view.
   */
  private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.DEVICE);
  /**
   * Optional and mutable: stays null until setFlexSearchVendor is called, and menus built before
   * then use an empty search string.
   */
  private FlexSearchVendor flexSearchVendor;

  public NetflowDeviceTopologyPopupHandler(Window parent, NetflowTopology topology, DeviceSerial deviceSerial,
                                           ClientServices services,
                                           ObjectWrapper<Controllers> controllers) {
    // The checks run before any field is assigned, so a null topology, serial, services or
    // controllers fails construction instead of failing later while a popup is being built.
    ValidationUtils.checkNull(topology);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(controllers);

    this.parent = parent;
    this.topology = topology;
    this.deviceSerial = deviceSerial;
    this.services = services;
    this.controllers = controllers;

    // The casts require the controllers wrapper to hold an NFControllerMediator under
    // NETFLOW_MEDIATOR and the mediator to return an NFDeviceController for this serial; anything
    // else throws ClassCastException here, at construction time.
    NFControllerMediator mediator = (NFControllerMediator) this.controllers.get(Controllers.NETFLOW_MEDIATOR);
    deviceController = (NFDeviceController) mediator.getController(NFControllerType.DEVICE, deviceSerial);
  }

  @Override
  public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
    // A null element, meaning the click missed every vertex and edge, is treated as a click on the
    // device itself; elements of any type not tested below leave the popup untouched.
    Object element = context.getGraphElementObject();
    if (element == null || element instanceof DeviceSerial) {
      populateMenu(context, deviceSerial, popup);
    } else if (element instanceof InterfaceId) {
      InterfaceId iid = (InterfaceId) element;
      populateMenu(context, (InterfaceId) element, popup);
    } else if (element instanceof FlowEndPoint) {
      populateMenu(context, (FlowEndPoint) element, popup);
    } else if (element instanceof FlowSegment) {
      populateMenu(context, (FlowSegment) element, popup);
    }
  }

  /**
   * The Reports submenu is added to the popup before the Flow submenu, so when both exist Reports
   * comes first, followed by a separator and then Flow.
   */
  private void populateMenu(JungMouseContext<Object, Object> context, DeviceSerial deviceSerial, JPopupMenu popup) {
    List<JMenuItem> menuItems = NFMenuUtils.getDeviceDeviceMenuItems(deviceSerial, NFViewId.getInstance(NFViewId.Type.DEVICE), SdfUiUtils.getParentFrame(popup), services, controllers);
    menuItems.add(null); // separator
    // A null LicenseFeatures is treated the same as a license without historical flow support, so
    // no Reports submenu is built.
    LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
    if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
      TimeService timeService = services.getTimeService();
      // The resolver is created fresh for each popup from the device controller and time service,
      // so reports see the controller's state at the moment the menu opens.
      NFDeviceLastCachedDataTimestampResolver timestampResolver = new NFDeviceLastCachedDataTimestampResolver(NFViewId.getInstance(NFViewId.Type.DEVICE), deviceController, timeService);
      String flexSearchString = getFlexSearchString();
      List<JMenuItem> deviceReportMenuItems = NFMenuUtils.getDeviceReportMenuItems(deviceSerial, timestampResolver, flexSearchString, services);
      if (!deviceReportMenuItems.isEmpty()) {
        MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, deviceReportMenuItems, popup);
        // The separator is added only when reports were actually added, which avoids a stray
        // separator at the top of the popup.
        popup.add(new JPopupMenu.Separator());
      }
    }
    // Appended after the null separator, so the no-display-filter item ends the Flow submenu.
    menuItems.add(DisplayFilterMenuUtils.getNoDisplayFilterMenuItem(services, viewId));
    MenuUtils.populateSubmenu(MenuStrings.Flow.FLOW, menuItems, popup);
  }

  /**
   * Same layout as the device menu, except interface display filter items are appended to the Flow
   * items and a pause and resume hook is attached to the first item.
   */
  private void populateMenu(JungMouseContext<Object, Object> context, InterfaceId interfaceId, JPopupMenu popup) {
    List<JMenuItem> menuItems = NFMenuUtils.getDeviceDeviceMenuItems(deviceSerial, NFViewId.getInstance(NFViewId.Type.DEVICE), SdfUiUtils.getParentFrame(popup), services, controllers);
    List<JMenuItem> displayFilterMenuItems = DisplayFilterMenuUtils.getDeviceRightClickInterfaceFilterMenuItems(parent, services, deviceController, viewId, interfaceId);
    // A null or empty filter list adds neither the separator nor any items.
    if (displayFilterMenuItems != null && displayFilterMenuItems.size() > 0) {
      menuItems.add(null);
      menuItems.addAll(displayFilterMenuItems);
    }
    LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
    if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
      TimeService timeService = services.getTimeService();
      NFDeviceLastCachedDataTimestampResolver timestampResolver = new NFDeviceLastCachedDataTimestampResolver(NFViewId.getInstance(NFViewId.Type.DEVICE), deviceController, timeService);
      String flexSearchString = getFlexSearchString();
      List<JMenuItem> flowReportMenu = NFMenuUtils.getInterfaceReportMenuItems(interfaceId, timestampResolver, flexSearchString, services);
      if (!flowReportMenu.isEmpty()) {
        MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReportMenu, popup);
        popup.add(new JPopupMenu.Separator());
      }
    }
    // The size check keeps get(0) from throwing when the device menu utilities returned no items.
    if (menuItems.size() > 0) {
      NFMenuUtils.attachNFTimerPauseResume(menuItems.get(0), deviceController, deviceSerial, viewId, services);
    }
    MenuUtils.populateSubmenu(MenuStrings.Flow.FLOW, menuItems, popup);
  }

  /**
   * Only IP endpoints get display filter and IP-based items; for any other endpoint type the item
   * list stays empty and the popup can only receive the Reports submenu. Items go straight into
   * the popup rather than into a Flow submenu.
   */
  private void populateMenu(JungMouseContext<Object, Object> context, FlowEndPoint<?> flowSegmentFlowEndPoint, JPopupMenu popup) {
    List<JMenuItem> menuItems = new ArrayList<>();

    List<JMenuItem> displayFilterMenuItemsList = null;

    if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {

      IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;

      List<IpAddressRange> ipRangeList = ipFlowEndPoint.getAllSortedIpRanges();

      // The endpoint's sorted IP ranges are handed to the filter builder; a null result is
      // tolerated and simply adds nothing.
      displayFilterMenuItemsList = DisplayFilterMenuUtils.getDeviceRightClickEndPointFilterMenuItems(parent, services, deviceController, viewId, ipRangeList);
      if (displayFilterMenuItemsList != null) {
        menuItems.addAll(displayFilterMenuItemsList);
      }

      List<JMenuItem> ipBasedMenuItems = NFMenuUtils.getIpBasedMenuItems(services, flowSegmentFlowEndPoint, topology);
      if (ipBasedMenuItems.size() > 0) {
        // The separator is added only when IP-based items follow it, so filter items are never
        // trailed by an empty section.
        menuItems.add(null);
        menuItems.addAll(ipBasedMenuItems);
      }
    }
    if (menuItems.size() > 0) {
      NFMenuUtils.attachNFTimerPauseResume(menuItems.get(0), deviceController, deviceSerial, viewId, services);
    }
    MenuUtils.populateMenu(menuItems, popup);
    LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
    if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
      // Each flow id of the endpoint is looked up in the controller's cache, and uncached flows
      // are skipped. The LinkedHashSet keeps one entry per technology type in first-seen order;
      // for example, three flow ids where two match the same definition and one is not cached give
      // a one-element set.
      Set<UUID> flowIds = flowSegmentFlowEndPoint.getFlowIds();
      Set<FlowTechnologyType> flowTechnologyTypes = new LinkedHashSet<>();
      for (UUID flowId : flowIds) {
        NetFlowEntry entry = deviceController.getCachedNetFlowEntry(viewId, flowId);
        if (entry != null) {
            FlowTechnologyTypeDefinition flowTechType = flowTechMatcher.getType(entry);
            flowTechnologyTypes.add(flowTechType.getTechnologyType());
        }
      }
      // If none of the endpoint's flows are cached, the set stays empty and no Reports submenu is
      // built.
      if (!flowTechnologyTypes.isEmpty()) {
        String currentFlexSearch = getFlexSearchString();
        List<JMenuItem> flowReports = NFMenuUtils.getDeviceFlowEndpointReportMenuItems(this.deviceSerial, flowSegmentFlowEndPoint, services,
            flowTechnologyTypes, currentFlexSearch);
        if (!flowReports.isEmpty()) {
          // Index 0 puts the Reports submenu above the filter and IP items already in the popup.
          MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReports, popup, 0);
        }
      }
    }
  }

  private void populateMenu(JungMouseContext<Object, Object> context, FlowSegment flowSegment, JPopupMenu popup) {
    // The returned list is used without a null check and has the ACL item added to it, so this
    // call must return a non-null, mutable list.
    List<JMenuItem> displayFilterMenuItemsList = DisplayFilterMenuUtils.getDeviceRightClickFlowsFilterMenuItems(parent, services, deviceController, viewId, flowSegment.getFlowIds());
    JMenuItem aclItem = MenuUtils.addAclItem();
    aclItem.addActionListener(new DeviceCreateAclAction(services.getClientActions().getMainFrame(), services, deviceController, viewId, flowSegment.getFlowIds()));
    // The ACL item is still shown for monitor-only devices, but it is disabled.
    aclItem.setEnabled(!services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial));
    displayFilterMenuItemsList.add(aclItem);
    if (displayFilterMenuItemsList.size() > 0) {
      NFMenuUtils.attachNFTimerPauseResume(displayFilterMenuItemsList.get(0), deviceController, deviceSerial, viewId, services);
    }
    MenuUtils.populateMenu(displayFilterMenuItemsList, popup);
    NFSystemController nfSystemController = services.getNFSystemController();
    DeviceSerial serial = null;
    FlowSegmentEndPoint firstEndPoint = flowSegment.getFromEndPoint();
    FlowSegmentEndPoint secondEndPoint = flowSegment.getToEndPoint();
    if(isFlowSegmentInterfaceEndPoint(firstEndPoint) || isFlowSegmentInterfaceEndPoint(secondEndPoint)) {
      if (isFlowSegmentInterfaceEndPoint(firstEndPoint)) {
        serial = ((FlowSegmentInterfaceEndPoint) firstEndPoint).getDeviceSerial();
      } else if (isFlowSegmentInterfaceEndPoint(secondEndPoint)) {
        serial = ((FlowSegmentInterfaceEndPoint) secondEndPoint).getDeviceSerial();
      } else {
        LOGGER.info("First and Second End Points are not interfaces.");
      }
    }
    LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
    Set<UUID> flowIds = flowSegment.getFlowIds();
    // Reports and path analysis need exactly one flow; segments with no flows or with several
    // flows stop after the filter and ACL items.
    if (flowIds.size() == 1) {
      UUID flowUuid = flowIds.iterator().next();
      if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
        List<JMenuItem> flowReportMenuItems = NFMenuUtils.getDeviceFlowReportMenuItems(parent, this.deviceSerial, services, deviceController, viewId, flowUuid, getFlexSearchString());
        if (!flowReportMenuItems.isEmpty()) {
          MenuUtils.populateSubmenu(MenuStrings.Reports.REPORTS, flowReportMenuItems, popup, 0);
        }
      }
      // When the flow has left the controller's cache, the method returns before path analysis,
      // though any Reports submenu has already been inserted.
      NetFlowEntry entry = deviceController.getCachedNetFlowEntry(viewId, flowUuid);
      if (entry == null) {
        return;
      }
      // A null descriptor means the entry cannot be described for path analysis, so no path
      // analysis item is offered.
      FlowDescriptor flowDescriptor = FlowDescriptorFactory.getPathAnalysisFlowDescriptor(entry);
      if (flowDescriptor != null) {
        // This local shadows the constructor's parent field; the dialog owner here is the window
        // that contains the topology component.
        Window parent = SwingUtilities.getWindowAncestor(topology);

        long flowTimestamp;
        NFDeviceStateSnapshot deviceSnapshot = deviceController.getDeviceState();
        // When the device state carries a query time range, the path is analysed at the end of
        // that range; otherwise it uses the entry's localized last switch time. For example, a
        // range ending at time T gives flowTimestamp T whatever the entry's own times are.
        if(deviceSnapshot.hasQueryTimeRange()) {
          flowTimestamp = deviceSnapshot.getQueryTimeRange().getEnd();
        }
        else {
          flowTimestamp = NFEntryUtil.getLastSwitchTimeLocalized(entry);
        }

        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        AlertsManagerService alertsManager = services.getAlertsManager();
        ThreadManager threadManager = services.getThreadManager();
        ClientPreferences clientPreferences = services.getClientPreferences();
        TimeService timeService = services.getTimeService();
        QosQueryEngine qosQueryEngine = services.getQosQueryEngine();
        QosQueryEngineAsync qosQueryEngineAsync = services.getQosQueryEngineAsync();

        JMenuItem menuItem = NFMenuUtils.getShowFlowPathAnalysisMenuItem(this.getClass().getName(), parent, flowTimestamp, flowDescriptor, licenseFeatures, nfSystemController, monitorModel, services, historicalDeviceInfoService, alertsManager, threadManager,
            clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync);
        // Both inserts go to index 0 in this order, so the final layout is path analysis item,
        // separator, Reports submenu, then the filter and ACL items.
        if(menuItem != null) {
          popup.insert(new JPopupMenu.Separator(), 0);
          popup.insert(menuItem, 0);
        }
      }
    }
  }
  private boolean isFlowSegmentInterfaceEndPoint(FlowSegmentEndPoint endPoint) {
    if(endPoint instanceof FlowSegmentInterfaceEndPoint) {
      return true;
    }
    return false;
  }

  /**
   * Can be called at any time; getFlexSearchString reads the vendor each time a menu is built, so
   * later popups pick up the new vendor.
   */
  public void setFlexSearchVendor(FlexSearchVendor flexSearchVendor) {
    this.flexSearchVendor = flexSearchVendor;
  }

  /**
   * Returns an empty string rather than null when no vendor is set, so report builders always
   * receive a string.
   */
  private String getFlexSearchString() {
    return flexSearchVendor != null ? flexSearchVendor.getSearchString() : "";
  }

}
