/*
 * Builds the Swing menu items for the flow views' context menus. These cover polling, export
 * configuration, color mapping, merged-flow and historical toggles, and families of report entries
 * for devices, interfaces, subnets, IP endpoints and single flows. Composite builders such as
 * getSystemDeviceMenuItems and getDeviceDeviceMenuItems call the single-item builders and return
 * lists in which a null entry separates groups. Overloads that take a set of FlowTechnologyType
 * delegate to the single-type overload for a one-element set, and otherwise wrap each type's items
 * in a submenu named after it. attachNFTimerPauseResume pauses a device or playback view's timer
 * while a menu is open and restarts it from a hierarchy listener once the menu's innermost
 * component becomes undisplayable.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.geom.Vector2D;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.jung.layout.VertexLayout;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.FlowPathAnalysisUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFDeviceLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.data.NFPlaybackLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.data.NFSystemLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackTimerRequest;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlowUtils;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.NFClientActions;
import com.melritix.lanet.client.ui.dashboard.DashboardHistoricalFrameAction;
import com.melritix.lanet.client.ui.gno.GenericNetworkObjectDialog;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menu.TechnologyTabSelectionManager;
import com.melritix.lanet.client.ui.netflow.FlowPathAnalysisRefreshAction;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.configure.FlowConfigDialog;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.DeviceFlowReportAction;
import com.melritix.lanet.client.ui.topology.system.DeviceReportAction;
import com.melritix.lanet.client.ui.topology.system.DeviceSingleIdFilterReportAction;
import com.melritix.lanet.client.ui.topology.system.InterfaceReportAction;
import com.melritix.lanet.client.ui.topology.system.IpDeviceFlowEndpointReportAction;
import com.melritix.lanet.client.ui.topology.system.IpDeviceFlowReportAction;
import com.melritix.lanet.client.ui.topology.system.IpFlowEndpointReportAction;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.SubnetReportAction;
import com.melritix.lanet.client.ui.topology.system.SystemFlowReportAction;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.MergedCloudGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFMenuUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Maps a cached flow entry to its technology definition for both controller branches of
	 * getDeviceFlowReportMenuItems. It is built once when the class loads, from the registered
	 * definitions together with UNKNOWN's definition, and is shared by every call.
	 */
	private static final FlowTechnologyTypeEntryMatcher FLOW_TECHNOLOGY_MATCHER = new FlowTechnologyTypeEntryMatcher(
			FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
			FlowTechnologyType.UNKNOWN.getDefinition());

	/**
	 * Creates a check box menu item that enables/disables Flow polling.
	 *
	 * @param controller
	 *            The NFController to enable/disable polling for. If it is null or
	 *            has no DeviceSerial, the menu item is disabled.
	 * @param configManager
	 * @param nfClientActions
	 * @return the polling {@link JMenuItem}
	 */
	public static JMenuItem getEnablePollingMenuItem(NFController controller, final SdfConfigManager configManager,
			final NFClientActions nfClientActions) {
		// Both collaborators are validated up front even though the controller itself may be null,
		// because a missing controller is turned into a disabled item rather than an error.
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(nfClientActions);
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Enable Flow Polling");
		// A null controller or serial gives a disabled, unselected item with no listener, so
		// clicking it can never reach nfClientActions.
		if (controller == null || controller.getDeviceSerial() == null) {
			result.setEnabled(false);
		} else {
			// The check state shows whether polling is effectively enabled for the device.
			// Enablement depends separately on whether polling is supported at all, so an item can
			// be shown checked yet disabled.
			result.setSelected(NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(controller.getDeviceSerial(),
					configManager));
			result.setEnabled(NFStatusStateUtils.isNetflowPollingSupported(controller.getDeviceSerial(), configManager));
			result.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Swing toggles a check box item before firing its action, so isSelected here
					// is the new state the user asked for. It is forwarded with the
					// NETFLOW_DEVICE_VIEW status source.
					JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
					nfClientActions.setPollingEnabled(StatusMessageSource.NETFLOW_DEVICE_VIEW, controller,
							menuItem.isSelected());
				}
			});
		}
		return result;
	}

	/**
	 * Creates an item that opens the color mapping dialog for the given view. deviceSerial is not
	 * checked: the system-level menus pass null for it, and the device-level menus pass the
	 * device. Parent, view and serial are captured now and used only when the item is clicked.
	 */
	public static JMenuItem getColorMappingMenuItem(final Frame parent, final NFViewId viewId,
			final DeviceSerial deviceSerial, final ClientServices services) {
		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(services);
		JMenuItem result = new JMenuItem("Color Mapping");
		result.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				services.getClientActions().handleShowNeflowColorMappingDialog(parent, viewId, deviceSerial);
			}
		});
		return result;
	}

	/**
	 * Creates the item that opens the flow export configuration dialog for one device. The dialog
	 * is parented to the main frame taken from the client actions at click time.
	 */
	public static JMenuItem getFlowConfigMenuItem(final DeviceSerial deviceSerial, final ClientServices services) {
		ValidationUtils.checkNull(services);
		JMenuItem result = new JMenuItem(MenuStrings.Flow.CONFIGURE_FLOW_EXPORT);
		result.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog accepts a list of serials; this item always supplies a one-element
				// list holding the captured serial.
				FlowConfigDialog.showDialog(services.getClientActions().getMainFrame(), services,
						Arrays.asList(deviceSerial));
			}

		});
		// Devices that the config manager marks as monitor-only get a disabled item, so the dialog
		// is reachable only for the other devices.
		result.setEnabled(!services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial));
		return result;
	}

	/**
	 * Builds one historical item of the given type. It returns null when no device info exists for
	 * the controller's device, and getHistoricalMenuItems drops that null.
	 */
	private static JMenuItem getHistoricalMenuItem(HistoricalNetflowType type, final NFController nfController,
			final ClientServices services, final ObjectWrapper<Controllers> controllers) {
		JMenuItem menuItem = new JMenuItem(type.getDisplayName());
		NFHistoricalController historicalController = (NFHistoricalController) controllers
				.get(Controllers.NETFLOW_HISTORICAL);
		// While the historical frame or its launcher is already showing, the item is returned
		// disabled and without any action. A second historical window therefore cannot be started
		// from this menu.
		if (historicalController.isHistoricalFrameShowing() || historicalController.isHistoricalLauncherShowing()) {
			menuItem.setEnabled(false);
		} else {
			SdfConfigManager configManager = services.getSdfConfigManager();
			// The historical frame is always opened on the historical playback view id, whatever
			// view the menu was raised from.
			final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
			DeviceInfo deviceInfo = null;
			// A null config manager leaves deviceInfo null, which leads to the null return below.
			if (configManager != null) {
				if (!configManager.isMonitorOnlyDevice(nfController.getDeviceSerial())) {
					deviceInfo = services.getSdfConfigManager().getDeviceInfo(nfController.getDeviceSerial());
				} else {
					deviceInfo = configManager.getDeviceInfo(nfController.getDeviceSerial());
				}
			}

			if (deviceInfo == null) {
				// no device, so cannot add historical view
				LOGGER.debug("No device info for device with DeviceSerial \"{}\". Cannot invoke historical Flow view.",
						() -> nfController.getDeviceSerial().getSerialString());
				// Returning null rather than a disabled item lets getHistoricalMenuItems leave the
				// entry out of the menu entirely.
				return null;
			}

			// The action receives the menu item itself, the device's serial, system name and
			// formatted address, the historical view id and type, and the shared controllers.
			DashboardHistoricalFrameAction action = new DashboardHistoricalFrameAction(menuItem,
					deviceInfo.getSerial(), deviceInfo.getSystemName(), deviceInfo.getAddress().format(), viewId, type,
					services, controllers);
			menuItem.addActionListener(action);
		}
		return menuItem;
	}

	/**
	 * Gets historical menu items for Flow views.
	 *
	 * @param deviceSerial
	 *            The DeviceSerial associated with controller
	 * @param services
	 * @param controllers
	 * @return the historical {@link JMenuItem}s
	 */
	public static List<JMenuItem> getHistoricalMenuItems(DeviceSerial deviceSerial, final ClientServices services,
			final ObjectWrapper<Controllers> controllers) {
		// Returns an empty list unless the license reports historical flow support. Only the
		// playback type is offered, so the list holds at most one item.
		List<JMenuItem> result = new ArrayList<>();
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
		if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
			NFControllerMediator nfControllerMediator = (NFControllerMediator) controllers
					.get(Controllers.NETFLOW_MEDIATOR);
			// Fetching through getNetflowController creates a playback controller for the device
			// if the mediator has none yet, so merely building this menu may register a
			// controller.
			final NFController nfController = getNetflowController(nfControllerMediator,
					NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);
			JMenuItem menuItem = getHistoricalMenuItem(HistoricalNetflowType.PLAYBACK, nfController, services,
					controllers);
			// A null item means no device info was found for the device, and nothing is added in
			// that case.
			if (menuItem != null) {
				result.add(menuItem);
			}
		}
		return result;

	}

	/**
	 * Creates JMenuItem for a specific Flow report
	 *
	 * @param title
	 *            Title of the menu item
	 * @param services
	 * @param deviceSerial
	 *            The device serial to create the report for. If null, a
	 *            multi-device report will be created for all devices.
	 *
	 * @return JMenuItem corresponding to a specific Flow report
	 */
	public static JMenuItem createFlowReportMenuItem(String title, final ClientServices services,
			final DeviceSerial deviceSerial) {
		JMenuItem flowReportItem = new JMenuItem(title);

		flowReportItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The report window is computed when the item is clicked, not when the menu is
				// built. It covers the last 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms, which
				// still fits in an int.
				Date endDate = new Date();
				Date startDate = new Date(endDate.getTime() - 1000 * 60 * 60 * 24);
				// A non-null serial gives a single-device report. Null means all devices, and that
				// path first requires at least one known historical device.
				if (deviceSerial != null) {
					NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate,
							endDate);
					ClientNetFlowReportUtils.invokeReport(services, defaultParams);
				} else {
					Set<DeviceSerial> serials = services.getHistoricalDeviceInfoService()
							.getAllHistoricalDeviceSerials();
					// With no historical devices, an information dialog over the main frame is
					// shown instead and no report is started.
					if (serials.isEmpty()) {
						String msg = "No devices have been added to the application.";
						JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(), msg,
								"Unable to launch flow reports", JOptionPane.INFORMATION_MESSAGE);
						return;
					} else {
						// The all-devices report is keyed by the reserved ALL_DEVICES_SERIAL
						// rather than by a list of the serials just fetched.
						NetFlowReportParameters defaultParams = new NetFlowReportParameters(
								ReportingConstants.ALL_DEVICES_SERIAL, startDate, endDate);
						ClientNetFlowReportUtils.invokeReport(services, defaultParams);
					}
				}

			}
		});
		return flowReportItem;
	}

	/**
	 * Fetches pop-up menu items from context base on endpoint values
	 *
	 * @param services
	 * @param flowSegmentFlowEndPoint
	 * @param parent
	 * @return List of JMenuItems
	 */
	public static List<JMenuItem> getIpBasedMenuItems(final ClientServices services,
			FlowEndPoint<?> flowSegmentFlowEndPoint, Container parent) {
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
		List<IpAddressRange> ipRangeList;
		// Only IP endpoints carry selected ranges. Every other endpoint type is treated as having
		// none and therefore yields an empty list.
		if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
			IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
			ipRangeList = ipFlowEndPoint.getSelectedFlowIpRanges();
		} else {
			ipRangeList = Collections.EMPTY_LIST;
		}
		if (ipRangeList.size() == 1 && !ipRangeList.get(0).isRange() && !ipRangeList.get(0).hasMask()) {
			JFrame jFrameParent = (JFrame) SdfUiUtils.getParentFrame(parent);
			// PopupIpActionOptions fills a throwaway popup, and its JMenuItem children are then
			// collected into the returned list so the caller can place them in its own menu.
			// Children that are not JMenuItems are dropped.
			JPopupMenu internalPopup = new JPopupMenu();
			PopupIpActionOptions options = new PopupIpActionOptions(jFrameParent, internalPopup, null, services);
			// Only IPv4 and IPv6 addresses are formatted and passed on. Any other version leaves
			// the popup empty, and so the result is empty too.
			if (ipRangeList.get(0).getIpVersion().equals(IpAddress.IpAddressVersion.IPV4)
					|| ipRangeList.get(0).getIpVersion().equals(IpAddress.IpAddressVersion.IPV6)) {
				options.addItems(ipRangeList.get(0).format());
			}
			if (internalPopup.getComponentCount() > 0) {
				for (Component component : internalPopup.getComponents()) {
					if (component instanceof JMenuItem) {
						menuItems.add((JMenuItem) component);
					}
				}
			}
		}
		return menuItems;
	}

	/**
	 * Creates the system view's merged-flows check box. The check state and the value written on
	 * click both derive from useMergedFlows as read here. Clicking therefore stores the opposite
	 * of the setting as it stood when the menu was built.
	 */
	public static JMenuItem getSystemShowMergedFlowsMenuItem(ClientServices clientServices,
			NFSystemController nfSystemController) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(nfSystemController);

		final NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
		final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);

		boolean useMergedFlows = viewSettingsManager.getViewSettings(viewId).shouldUseMergedFlows();

		JCheckBoxMenuItem mergedFlowsMenuItem = new JCheckBoxMenuItem(MenuStrings.Flow.SHOW_MERGED_FLOWS);
		mergedFlowsMenuItem.setSelected(useMergedFlows);
		mergedFlowsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The settings object is fetched again at click time and written back through the
				// manager, so the other settings are taken as they are when the user clicks and
				// only the merged-flows flag is changed.
				NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);
				nfViewSettings.setUseMergedFlows(!useMergedFlows);
				viewSettingsManager.setViewSettings(viewId, nfViewSettings);
			}
		});

		return mergedFlowsMenuItem;
	}

	/**
	 * Builds the system view's general menu in a fixed order. It holds merged flows, then color
	 * mapping with no device, then a null, then the all-devices reports item and another null when
	 * historical flows are licensed, and finally the no-display-filter item.
	 */
	public static List<JMenuItem> getSystemGenericMenuItems(Frame parent, NFSystemController nfSystemController,
			ClientServices services, ObjectWrapper<Controllers> controllers) {
		ValidationUtils.checkNull(nfSystemController);
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controllers);

		NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);

		List<JMenuItem> result = new ArrayList<>();
		result.add(getSystemShowMergedFlowsMenuItem(services, nfSystemController));
		// Passing a null serial makes the color mapping item apply to the system view as a whole
		// rather than to one device.
		result.add(NFMenuUtils.getColorMappingMenuItem(parent, viewId, null, services));
		// A null entry marks the boundary between groups here and in the other list builders, so
		// code consuming these lists must handle null elements.
		result.add(null);
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
		if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
			result.add(createFlowReportMenuItem(MenuStrings.Reports.REPORTS, services, null));
			result.add(null);
		}
		result.add(DisplayFilterMenuUtils.getNoDisplayFilterMenuItem(services, viewId));
		return result;
	}

	/**
	 * Builds the menu for one device shown in the system view. The device controller is fetched,
	 * or created if absent, through the services' mediator rather than through the controllers
	 * wrapper.
	 */
	public static List<JMenuItem> getSystemDeviceMenuItems(DeviceSerial deviceSerial, Frame parent,
			ClientServices services, ObjectWrapper<Controllers> controllers) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controllers);

		List<JMenuItem> result = new ArrayList<>();
		NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
		NFSystemController nfSystemController = services.getNFSystemController();
		NFControllerMediator nfControllerMediator = services.getNFControllerMediator();
		// The cast relies on the mediator returning an NFDeviceController for the DEVICE
		// controller type.
		NFDeviceController nfController = (NFDeviceController) getNetflowController(nfControllerMediator,
				NFControllerType.DEVICE, deviceSerial);
		// Polling and configuration come first, then a null, then the merged-flows and color
		// mapping items, then historical items after another null when any exist.
		result.add(NFMenuUtils.getEnablePollingMenuItem(nfController, services.getSdfConfigManager(),
				services.getNFClientActions()));
		result.add(NFMenuUtils.getFlowConfigMenuItem(deviceSerial, services));
		result.add(null);
		result.add(getSystemShowMergedFlowsMenuItem(services, nfSystemController));
		result.add(getColorMappingMenuItem(parent, viewId, deviceSerial, services));
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
		if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
			// getHistoricalMenuItems repeats the license check internally. The separator is added
			// only when at least one historical item came back, so no trailing null is left when
			// none did.
			List<JMenuItem> historicalMenuItems = NFMenuUtils.getHistoricalMenuItems(deviceSerial, services,
					controllers);
			if (historicalMenuItems.size() > 0) {
				result.add(null);
				result.addAll(historicalMenuItems);
			}
		}

		return result;
	}

	/**
	 * Creates the merged-flows check box for a device or playback view identified by viewId. As in
	 * the system version, a click writes the opposite of the value read when the item was built,
	 * into settings fetched again at click time.
	 */
	public static JMenuItem getDeviceShowMergedFlowsMenuItem(ClientServices clientServices,
			NFController deviceController, NFViewId viewId, long startTime, long pollInterval) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(deviceController);
		ValidationUtils.checkNull(viewId);

		final NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
		boolean useMergedFlows = viewSettingsManager.getViewSettings(viewId).shouldUseMergedFlows();

		JCheckBoxMenuItem mergedFlowsMenuItem = new JCheckBoxMenuItem(MenuStrings.Flow.SHOW_MERGED_FLOWS);
		mergedFlowsMenuItem.setSelected(useMergedFlows);
		mergedFlowsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				NFViewSettings nfViewSettings = viewSettingsManager.getViewSettings(viewId);
				nfViewSettings.setUseMergedFlows(!useMergedFlows);
				viewSettingsManager.setViewSettings(viewId, nfViewSettings);
			}
		});

		return mergedFlowsMenuItem;
	}

	/**
	 * Builds the menu for a device view or a historical playback view. The view type picks the
	 * controller type, so the polling and merged-flows items act on the controller that backs the
	 * open view.
	 */
	public static List<JMenuItem> getDeviceDeviceMenuItems(DeviceSerial deviceSerial, NFViewId viewId, Frame parent,
			ClientServices services, ObjectWrapper<Controllers> controllers) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controllers);
		List<JMenuItem> result = new ArrayList<>();

		NFControllerMediator nfControllerMediator = (NFControllerMediator) controllers
				.get(Controllers.NETFLOW_MEDIATOR);
		NFControllerType controllerType;
		switch (viewId.getType()) {
		case DEVICE:
			controllerType = NFControllerType.DEVICE;
			break;
		case HISTORICAL_PLAYBACK:
			controllerType = NFControllerType.HISTORICAL_PLAYBACK;
			break;
		// Any other view type, such as the system view, is rejected with IllegalArgumentException
		// before any item is built.
		default:
			throw new IllegalArgumentException(viewId + " is not currently supported");
		}
		// This call creates the controller if the mediator lacks one, so the second lookup below
		// finds and returns the same controller.
		NFController nfController = getNetflowController(nfControllerMediator, controllerType,
				deviceSerial);

		result.add(
				NFMenuUtils.getEnablePollingMenuItem(nfController, services.getSdfConfigManager(), services.getNFClientActions()));
		result.add(NFMenuUtils.getFlowConfigMenuItem(deviceSerial, services));
		result.add(null);
		// The current time is taken from TimeService rather than the system clock. The polling
		// interval is resolved from the device's settings while the menu is being built.
		result.add(NFMenuUtils.getDeviceShowMergedFlowsMenuItem(services,
				getNetflowController(nfControllerMediator, controllerType, deviceSerial), viewId,
				services.getTimeService().getCurrentTimeMillis(),
				NFViewUtils.getPollingInterval(services, deviceSerial)));
		result.add(getColorMappingMenuItem(parent, viewId, deviceSerial, services));
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
		if (licenseFeatures != null && licenseFeatures.isHistoricalFlowSupported()) {
			List<JMenuItem> historicalMenuItems = NFMenuUtils.getHistoricalMenuItems(deviceSerial, services,
					controllers);
			if (historicalMenuItems.size() > 0) {
				result.add(null);
				result.addAll(historicalMenuItems);
			}
		}

		return result;
	}

	/**
	 * Fetches pop-up menu items from context based on genericNetworkObject values.
	 *
	 * @param context
	 * @param genericNetworkObjectLayout
	 * @param clientServices
	 * @param topology
	 *            The current NetworkTopology
	 * @param selectionManager
	 * @param techTabSelectionManager
	 * @param cspAnnotationManager
	 * @param flowSegmentFlowEndPoint
	 *            The current FlowEndPoint
	 * @param parent
	 * @return List of JMenuItems
	 */
	public static List<JMenuItem> getNetworkObjectMenuItems(final JungMouseContext<Object, Object> context,
			final VertexLayout<Object, Object, GenericNetworkObjectId> genericNetworkObjectLayout,
			final ClientServices clientServices, final NetworkTopology topology,
			final SelectionManager selectionManager, final TechnologyTabSelectionManager techTabSelectionManager,
			final CSPAnnotationManager cspAnnotationManager, FlowEndPoint<?> flowSegmentFlowEndPoint,
			final Frame parent) {
		// Only the mouse context and the endpoint are validated. clientServices is dereferenced on
		// the next line, and the remaining collaborators are first used inside the click handler.
		ValidationUtils.checkNull(context);
		ValidationUtils.checkNull(flowSegmentFlowEndPoint);

		// The network object is added to the local config manager, which is also where the handler
		// looks the object up again after the dialog closes.
		final SdfConfigManager configManager = clientServices.getSdfConfigManager().getLocalConfigManager();
		List<JMenuItem> result = new ArrayList<>();
		if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
			final IpFlowSegmentFlowEndPoint ipEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
			List<IpAddressRange> ipRangeList = ipEndPoint.getSelectedFlowIpRanges();
			// One selected range without a mask qualifies. getStart is used, so for a plain
			// address the item uses that address, and for an unmasked range it uses the range's
			// first address.
			if (ipRangeList.size() == 1 && !ipRangeList.get(0).hasMask()) {
				final IpAddress ipAddress = ipRangeList.get(0).getStart();
				// The handler is attached once at build time and captures the endpoint and the
				// address chosen here.
				JMenuItem convertToGno = new JMenuItem("Create Network Object");
				convertToGno.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Validate we have the appropriate capabilities. If not, we
						// cancel.
						ClientActions clientActions = clientServices.getClientActions();
						// This local frame shadows the method's parent parameter, so the
						// capability prompt and the later dialog are both parented to the main
						// frame.
						final JFrame parent = clientActions.getMainFrame();
						// Without the MANAGE_GNO capability, the click does nothing further and no
						// object is created.
						if (clientActions.requireCapabilities(parent, Capability.MANAGE_GNO)) {
							MappingAddress mappingAddress = ipEndPoint.getTopologyVertex();
							// The label defaults to the address in compressed form. When the
							// topology vertex has a host name, the host name becomes the label and
							// the address moves to the tooltip, which is otherwise empty.
							String label = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
							String tooltip = "";
							if (ipEndPoint.getTopologyVertex().hasHostName()) {
								tooltip = label;
								label = mappingAddress.getHostname();
							}
							// The shape comes from the IP endpoint type's default, whichever
							// address family the address belongs to.
							final GenericNetworkObject genericNetworkObject = new GenericNetworkObject(
									GenericNetworkObjectType.IP_END_POINT.getDefaultShapeType(), ipAddress, label,
									tooltip);
							// The object is stored before the dialog opens, so the dialog edits an
							// existing object and a later lookup by id can tell whether it still
							// exists.
							configManager.addGenericNetworkObject(genericNetworkObject);

							// The new vertex is placed at the layout position of the mouse event
							// that opened the menu.
							Point2D location = context.getLayoutLocation();
							genericNetworkObjectLayout.setPosition(genericNetworkObject.getId(),
									Vector2D.fromPoint(location));

							// The follow-up work runs off the event thread, in a thread named Add
							// Edge, and the click handler returns at once. That thread only posts
							// the dialog back to the event thread, and edge creation then runs on
							// yet another thread.
							Runnable addEdgeTask = new Runnable() {
								@Override
								public void run() {
									Runnable dialogTask = new Runnable() {
										@Override
										public void run() {
											GenericNetworkObjectDialog.showDialog(parent, genericNetworkObject, false,
													true, clientServices, topology, selectionManager,
													techTabSelectionManager);
											// After the dialog returns, the object is fetched
											// again by id. A null result means it no longer
											// exists, and in that case no edge is made.
											GenericNetworkObject gno = configManager
													.getGenericNetworkObject(genericNetworkObject.getId());
											if (gno != null) {
												// The edge kind follows the endpoint that the IP
												// endpoint is connected to. An interface endpoint is
												// joined by its interface id, and a subnet or
												// merged-cloud endpoint by its topology vertex, each
												// with an undirected edge. Any other endpoint type,
												// or none, adds no edge.
												Runnable createEdgeTask = new Runnable() {
													@Override
													public void run() {
														// After the dialog, connect the network object to the
														// FlowSegmentEndPoint if the object still exists.
														UserDefinedEdge userDefinedEdge = new UserDefinedEdge();
														FlowSegmentEndPoint flowSegmentEndPoint = ipEndPoint
																.getConnectedToSegmentEndPoint();
														if (flowSegmentEndPoint instanceof FlowSegmentInterfaceEndPoint) {
															FlowSegmentInterfaceEndPoint interfaceEndpoint = (FlowSegmentInterfaceEndPoint) flowSegmentEndPoint;
															cspAnnotationManager.addUserDefinedEdge(userDefinedEdge,
																	interfaceEndpoint.getInterfaceId(),
																	genericNetworkObject.getId(), EdgeType.UNDIRECTED);
														} else if (flowSegmentEndPoint instanceof FlowSegmentSubnetEndPoint) {
															FlowSegmentSubnetEndPoint subnetEndpoint = (FlowSegmentSubnetEndPoint) flowSegmentEndPoint;
															cspAnnotationManager.addUserDefinedEdge(userDefinedEdge,
																	subnetEndpoint.getTopologyVertex(),
																	genericNetworkObject.getId(), EdgeType.UNDIRECTED);
														} else if (flowSegmentEndPoint instanceof MergedCloudGnoFlowSegmentEndPoint) {
															MergedCloudGnoFlowSegmentEndPoint mergedCloudEndPoint = (MergedCloudGnoFlowSegmentEndPoint) flowSegmentEndPoint;
															cspAnnotationManager.addUserDefinedEdge(userDefinedEdge,
																	mergedCloudEndPoint.getTopologyVertex(),
																	genericNetworkObject.getId(), EdgeType.UNDIRECTED);
														}
													}
												};
												// A fresh single-thread executor runs the edge task
												// off the event thread. Calling shutdown still lets
												// the already submitted task finish, after which the
												// executor's thread ends.
												ExecutorService executor = Executors.newSingleThreadExecutor();
												executor.submit(createEdgeTask);
												executor.shutdown();
											}
										}
									};
									// Inside the Add Edge thread this check is false, so the
									// dialog is handed to invokeLater. The direct run covers the
									// task being executed on the event thread itself.
									if (SwingUtilities.isEventDispatchThread()) {
										dialogTask.run();
									} else {
										SwingUtilities.invokeLater(dialogTask);
									}
								};
							};

							ThreadManagement.performInThread(addEdgeTask, "Add Edge");
						}
					}

				});
				result.add(convertToGno);
			}
		}

		return result;
	}

	/**
	 * Builds the five system-view report items for IP ranges of one technology type, using a query
	 * time resolver supplied by the caller. Unlike the device versions, no Top Analysis entry is
	 * included.
	 */
	public static List<JMenuItem> getFlowEndpointReportMenuItems(FlowEndPoint<?> flowSegmentFlowEndPoint,
			ClientServices clientServices, NetflowSystemTopologyController systemTopologyController,
			List<IpAddressRange> ipRangeList, TimestampResolver queryTimeResolver,
			FlowTechnologyType flowTechnologyType, String prevFlexSearch) {
		ValidationUtils.checkNull(flowSegmentFlowEndPoint);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(systemTopologyController);
		ValidationUtils.checkNull(ipRangeList);
		ValidationUtils.checkNull(queryTimeResolver);
		ValidationUtils.checkNull(flowTechnologyType);

		List<JMenuItem> returnableList = new ArrayList<>();

		// When drill-down is not supported for these ranges, the list stays empty. Each item wraps
		// its own IpFlowEndpointReportAction that differs only in report type, and the setText
		// call after construction gives each item its visible label.
		if (NetFlowDrillDownUtils2.isFlowDrilldownSupported(ipRangeList)) {
			JMenuItem menuItem = new JMenuItem(new IpFlowEndpointReportAction(systemTopologyController,
					flowSegmentFlowEndPoint, ipRangeList, clientServices, ReportTypeDto.TOP_CONVERSATIONS,
					queryTimeResolver, flowTechnologyType, prevFlexSearch));
			menuItem.setText("Address Pairs");
			returnableList.add(menuItem);
			menuItem = new JMenuItem(new IpFlowEndpointReportAction(systemTopologyController, flowSegmentFlowEndPoint,
					ipRangeList, clientServices, ReportTypeDto.APPLICATION, queryTimeResolver, flowTechnologyType,
					prevFlexSearch));
			menuItem.setText("Application");
			returnableList.add(menuItem);
			menuItem = new JMenuItem(new IpFlowEndpointReportAction(systemTopologyController, flowSegmentFlowEndPoint,
					ipRangeList, clientServices, ReportTypeDto.DSCP, queryTimeResolver, flowTechnologyType,
					prevFlexSearch));
			menuItem.setText("DSCP");
			returnableList.add(menuItem);
			menuItem = new JMenuItem(new IpFlowEndpointReportAction(systemTopologyController, flowSegmentFlowEndPoint,
					ipRangeList, clientServices, ReportTypeDto.PROTOCOLS, queryTimeResolver, flowTechnologyType,
					prevFlexSearch));
			menuItem.setText("Protocol");
			returnableList.add(menuItem);
			menuItem = new JMenuItem(new IpFlowEndpointReportAction(systemTopologyController, flowSegmentFlowEndPoint,
					ipRangeList, clientServices, ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver,
					flowTechnologyType, prevFlexSearch));
			menuItem.setText("Interface Bandwidth");
			returnableList.add(menuItem);
		}

		return returnableList;
	}

	/**
	 * Derives the technology types from the endpoint's flows and then builds the report items.
	 * Non-IP endpoints, an empty selection, no flow ids, or flows with no known type all give an
	 * empty list. No argument is null-checked here.
	 */
	public static List<JMenuItem> getFlowEndpointReportMenuItems(FlowEndPoint<?> flowSegmentFlowEndPoint,
			ClientServices clientServices, NetflowSystemTopologyController systemTopologyController,
			String prevFlexSearch) {

		List<JMenuItem> returnableList = new ArrayList<>();

		if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
			IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
			List<IpAddressRange> ipRangeList = ipFlowEndPoint.getSelectedFlowIpRanges();

			if (!ipRangeList.isEmpty()) {
				Set<UUID> flowIds = ipFlowEndPoint.getFlowIds();
				if (!flowIds.isEmpty()) {
					// Flows are looked up through the topology controller's system controller,
					// while the time resolver below is built from the services' system controller.
					NFSystemController nfSystemController = systemTopologyController.getNetflowSystemController();

					// The LinkedHashSet keeps the first-seen order of types and drops repeats. For
					// example, three flows typed A, A and B yield the ordered set A, B, which
					// leads to two submenus.
					Set<FlowTechnologyType> flowTechnologyTypes = new LinkedHashSet<>();

					for (UUID flowId : flowIds) {
						SystemFlow systemFlow = nfSystemController.getSystemFlow(flowId);
						FlowTechnologyType flowFlowTechnologyType = SystemFlowUtils
								.getSystemFlowFlowTechnologyType(systemFlow);
						// Flows whose type cannot be determined come back null and are skipped
						// rather than counted.
						if (flowFlowTechnologyType != null) {
							flowTechnologyTypes.add(flowFlowTechnologyType);
						}
					}

					NFSystemController systemController = clientServices.getNFSystemController();
					TimeService timeService = clientServices.getTimeService();
					// One resolver instance is shared by every item built below, whatever the
					// technology type.
					TimestampResolver queryTimeResolver = new NFSystemLastCachedDataTimestampResolver(systemController,
							timeService);

					// A single type gives its items directly at the top level. Two or more types
					// give one submenu per type, titled with the type's display name and holding
					// that type's items.
					if (flowTechnologyTypes.size() == 1) {
						FlowTechnologyType flowTechnologyType = flowTechnologyTypes.iterator().next();
						returnableList.addAll(getFlowEndpointReportMenuItems(flowSegmentFlowEndPoint, clientServices,
								systemTopologyController, ipRangeList, queryTimeResolver, flowTechnologyType,
								prevFlexSearch));
					} else if (flowTechnologyTypes.size() > 1) {
						for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
							JMenu flowTechnologyTypeSubmenu = new JMenu(flowTechnologyType.getDisplayName());
							List<JMenuItem> menuItems = getFlowEndpointReportMenuItems(flowSegmentFlowEndPoint,
									clientServices, systemTopologyController, ipRangeList, queryTimeResolver,
									flowTechnologyType, prevFlexSearch);
							for (JMenuItem menuItem : menuItems) {
								flowTechnologyTypeSubmenu.add(menuItem);
							}
							returnableList.add(flowTechnologyTypeSubmenu);
						}
					}
				}
			}
		} else if (flowSegmentFlowEndPoint instanceof PortFlowEndPoint
				|| flowSegmentFlowEndPoint instanceof ProtocolApplicationNameFlowEndPoint) {
			// do nothing, for now
		}

		return returnableList;
	}

	/**
	 * Builds a context-sensitive menu of Flow reports appropriate for the specific
	 * IP fields on a specific flow entry
	 *
	 * @param serial
	 *            DeviceSerial of the device from which the NetFlowEntry was
	 *            received
	 * @param ipAddress
	 *            IpAddress object derived from the active field
	 * @param infoElementId
	 *            InfoElement describing the active field
	 * @param clientServices
	 * @param queryTimeResolver
	 *            Time resolver specifying the timeRange for the Flow report
	 * @param flowTechnologyType
	 *            FlowTechnologyType of the Flow entry for which the report
	 *            parameters are being established
	 */
	public static List<JMenuItem> getDeviceIpFlowReportMenuItems(DeviceSerial serial, IpAddress ipAddress,
			InfoElementId infoElementId, ClientServices clientServices, TimestampResolver queryTimeResolver,
			FlowTechnologyType flowTechnologyType) {
		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(ipAddress);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(queryTimeResolver);
		ValidationUtils.checkNull(flowTechnologyType);

		List<JMenuItem> returnableList = new ArrayList<>();

		// Builds six device report items for one address and field: Address Pairs, Application,
		// DSCP, Protocol, Interface Bandwidth and Top Analysis. The actions differ only in report
		// type, and each visible label is set after construction.
		JMenuItem menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId,
				clientServices, ReportTypeDto.TOP_CONVERSATIONS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId, clientServices,
				ReportTypeDto.APPLICATION, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId, clientServices,
				ReportTypeDto.DSCP, queryTimeResolver, flowTechnologyType));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId, clientServices,
				ReportTypeDto.PROTOCOLS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId, clientServices,
				ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new IpDeviceFlowReportAction(serial, ipAddress, infoElementId, clientServices,
				ReportTypeDto.TOP_ANALYSIS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Top Analysis");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Builds a context-sensitive menu of Flow reports appropriate for the specific
	 * IP fields on a specific flow entry
	 *
	 * @param serial
	 *            DeviceSerial of the device from which the NetFlowEntry was
	 *            received
	 * @param ipAddress
	 *            IpAddress object derived from the active field
	 * @param infoElementId
	 *            InfoElement describing the active field
	 * @param clientServices
	 * @param queryTimeResolver
	 *            Time resolver specifying the timeRange for the Flow report
	 * @param flowTechnologyTypes
	 *            FlowTechnologyTypes of the Flow entry for which the report
	 *            parameters are being established
	 */
	public static List<JMenuItem> getDeviceIpFlowReportMenuItems(DeviceSerial serial, IpAddress ipAddress,
			InfoElementId infoElementId, ClientServices clientServices, TimestampResolver queryTimeResolver,
			Set<FlowTechnologyType> flowTechnologyTypes) {
		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(ipAddress);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(queryTimeResolver);
		// An empty set is rejected by validation before anything is built, so the branches below
		// handle one type or several.
		ValidationUtils.checkEmptyCollection(flowTechnologyTypes);

		List<JMenuItem> returnableList = new ArrayList<>();

		if (ipAddress != null) {
			// A single type returns the flat list from the single-type overload. Several types
			// each get a submenu holding six items, in the set's iteration order.
			if (flowTechnologyTypes.size() == 1) {
				FlowTechnologyType flowTechnologyType = flowTechnologyTypes.iterator().next();
				return getDeviceIpFlowReportMenuItems(serial, ipAddress, infoElementId, clientServices,
						queryTimeResolver, flowTechnologyType);
			} else if (flowTechnologyTypes.size() > 1) {
				for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
					JMenu flowTechnologyTypeSubmenu = new JMenu(flowTechnologyType.getDisplayName());
					List<JMenuItem> menuItems = getDeviceIpFlowReportMenuItems(serial, ipAddress, infoElementId,
							clientServices, queryTimeResolver, flowTechnologyType);
					for (JMenuItem menuItem : menuItems) {
						flowTechnologyTypeSubmenu.add(menuItem);
					}
					returnableList.add(flowTechnologyTypeSubmenu);
				}
			}
		}

		return returnableList;
	}

	/**
	 * Builds six device report items for an IP endpoint. It uses all of the endpoint's sorted
	 * ranges, whereas the system-view version uses only the selected ones. Port, protocol and
	 * application-name endpoints give an empty list.
	 */
	public static List<JMenuItem> getDeviceFlowEndpointReportMenuItems(DeviceSerial serial,
			FlowEndPoint<?> flowSegmentFlowEndPoint, ClientServices clientServices,
			FlowTechnologyType flowTechnologyType, String currentFlexSearch) {

		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(flowSegmentFlowEndPoint);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(flowTechnologyType);

		List<JMenuItem> returnableList = new ArrayList<>();

		if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
			IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
			List<IpAddressRange> ipRangeList = ipFlowEndPoint.getAllSortedIpRanges();

			// Drill-down support is decided from the full range list. When it is not supported, no
			// items are built and the list is empty.
			if (NetFlowDrillDownUtils2.isFlowDrilldownSupported(ipRangeList)) {
				JMenuItem menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.TOP_CONVERSATIONS, flowTechnologyType,
						currentFlexSearch));
				menuItem.setText("Address Pairs");
				returnableList.add(menuItem);

				menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.APPLICATION, flowTechnologyType, currentFlexSearch));
				menuItem.setText("Application");
				returnableList.add(menuItem);

				menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.DSCP, flowTechnologyType, currentFlexSearch));
				menuItem.setText("DSCP");
				returnableList.add(menuItem);

				menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.PROTOCOLS, flowTechnologyType, currentFlexSearch));
				menuItem.setText("Protocol");
				returnableList.add(menuItem);

				menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.INTERFACE_BANDWIDTH, flowTechnologyType,
						currentFlexSearch));
				menuItem.setText("Interface Bandwidth");
				returnableList.add(menuItem);

				menuItem = new JMenuItem(new IpDeviceFlowEndpointReportAction(serial, flowSegmentFlowEndPoint,
						ipRangeList, clientServices, ReportTypeDto.TOP_ANALYSIS, flowTechnologyType, currentFlexSearch));
				menuItem.setText("Top Analysis");
				returnableList.add(menuItem);
			}
		} else if (flowSegmentFlowEndPoint instanceof PortFlowEndPoint
				|| flowSegmentFlowEndPoint instanceof ProtocolApplicationNameFlowEndPoint) {
			// do nothing, for now
		}

		return returnableList;
	}

	/**
	 * Set-based variant for device views: one type returns the flat list, and several types give
	 * one submenu each. Non-IP endpoints, and endpoints with no ranges, give an empty list.
	 */
	public static List<JMenuItem> getDeviceFlowEndpointReportMenuItems(DeviceSerial serial,
			FlowEndPoint<?> flowSegmentFlowEndPoint, ClientServices clientServices,
			Set<FlowTechnologyType> flowTechnologyTypes, String currentFlexSearch) {

		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(flowSegmentFlowEndPoint);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkEmptyCollection(flowTechnologyTypes);

		List<JMenuItem> returnableList = new ArrayList<>();

		if (flowSegmentFlowEndPoint instanceof IpFlowSegmentFlowEndPoint) {
			IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) flowSegmentFlowEndPoint;
			List<IpAddressRange> ipRangeList = ipFlowEndPoint.getAllSortedIpRanges();

			// This empty-range check is separate from the drill-down check inside the single-type
			// overload. With several types and unsupported drill-down, the submenus are still
			// created but hold no items.
			if (!ipRangeList.isEmpty()) {
				if (flowTechnologyTypes.size() == 1) {
					FlowTechnologyType flowTechnologyType = flowTechnologyTypes.iterator().next();
					return getDeviceFlowEndpointReportMenuItems(serial, flowSegmentFlowEndPoint, clientServices,
							flowTechnologyType, currentFlexSearch);
				} else if (flowTechnologyTypes.size() > 1) {
					for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
						JMenu flowTechnologyTypeSubmenu = new JMenu(flowTechnologyType.getDisplayName());
						List<JMenuItem> menuItems = getDeviceFlowEndpointReportMenuItems(serial,
								flowSegmentFlowEndPoint, clientServices, flowTechnologyType, currentFlexSearch);
						for (JMenuItem menuItem : menuItems) {
							flowTechnologyTypeSubmenu.add(menuItem);
						}
						returnableList.add(flowTechnologyTypeSubmenu);
					}
				}
			}
		}

		return returnableList;
	}

	/**
	 * Builds the five interface report items. Nothing is null-checked, and all five actions share
	 * the caller's resolver and flex search string.
	 */
	public static List<JMenuItem> getInterfaceReportMenuItems(InterfaceId interfaceId,
			TimestampResolver queryTimeResolver, String flexSearchString, ClientServices clientServices) {
		List<JMenuItem> returnableList = new ArrayList<>();

		JMenuItem menuItem = new JMenuItem(new InterfaceReportAction(interfaceId, clientServices, flexSearchString,
				ReportTypeDto.TOP_CONVERSATIONS, queryTimeResolver));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new InterfaceReportAction(interfaceId, clientServices, flexSearchString,
				ReportTypeDto.APPLICATION, queryTimeResolver));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(
				new InterfaceReportAction(interfaceId, clientServices, flexSearchString, ReportTypeDto.DSCP,
						queryTimeResolver));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new InterfaceReportAction(interfaceId, clientServices, flexSearchString,
				ReportTypeDto.PROTOCOLS, queryTimeResolver));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new InterfaceReportAction(interfaceId, clientServices, flexSearchString,
				ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Builds the five device-wide report items, all bound to the same serial, resolver and
	 * previous flex search string. Nothing is null-checked.
	 */
	public static List<JMenuItem> getDeviceReportMenuItems(DeviceSerial deviceSerial,
			TimestampResolver queryTimeResolver, String prevFlexSearch, ClientServices clientServices) {
		List<JMenuItem> returnableList = new ArrayList<>();

		JMenuItem menuItem = new JMenuItem(new DeviceReportAction(deviceSerial, clientServices,
				ReportTypeDto.TOP_CONVERSATIONS, queryTimeResolver, prevFlexSearch));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceReportAction(deviceSerial, clientServices, ReportTypeDto.APPLICATION,
				queryTimeResolver, prevFlexSearch));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceReportAction(deviceSerial, clientServices, ReportTypeDto.DSCP,
				queryTimeResolver, prevFlexSearch));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceReportAction(deviceSerial, clientServices, ReportTypeDto.PROTOCOLS,
				queryTimeResolver, prevFlexSearch));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceReportAction(deviceSerial, clientServices,
				ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver, prevFlexSearch));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Builds the five subnet report items for one technology type. The time resolver is always
	 * created here from the services' system controller and time service, so subnet reports follow
	 * the system view's cached-data time.
	 */
	public static List<JMenuItem> getSubnetReportMenuItems(Ipv4Subnet subnet, ClientServices clientServices,
			NetflowSystemTopologyController systemTopologyController, FlowTechnologyType flowTechnologyType,
			String currentFlexSearch) {

		ValidationUtils.checkNull(subnet);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(systemTopologyController);
		ValidationUtils.checkNull(flowTechnologyType);

		NFSystemController systemController = clientServices.getNFSystemController();
		TimeService timeService = clientServices.getTimeService();
		NFSystemLastCachedDataTimestampResolver timestampResolver = new NFSystemLastCachedDataTimestampResolver(
				systemController, timeService);

		List<JMenuItem> returnableList = new ArrayList<>();

		JMenuItem menuItem = new JMenuItem(new SubnetReportAction(subnet, clientServices, systemTopologyController,
				ReportTypeDto.TOP_CONVERSATIONS, timestampResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);

		menuItem = new JMenuItem(new SubnetReportAction(subnet, clientServices, systemTopologyController,
				ReportTypeDto.APPLICATION, timestampResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Application");
		returnableList.add(menuItem);

		menuItem = new JMenuItem(new SubnetReportAction(subnet, clientServices, systemTopologyController,
				ReportTypeDto.DSCP, timestampResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);

		menuItem = new JMenuItem(new SubnetReportAction(subnet, clientServices, systemTopologyController,
				ReportTypeDto.PROTOCOLS, timestampResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);

		menuItem = new JMenuItem(new SubnetReportAction(subnet, clientServices, systemTopologyController,
				ReportTypeDto.INTERFACE_BANDWIDTH, timestampResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Set-based variant for subnets. An empty set is rejected by validation, one type returns the
	 * flat list, and several types give a submenu per type named after it.
	 */
	public static List<JMenuItem> getSubnetReportMenuItems(Ipv4Subnet subnet, ClientServices clientServices,
			NetflowSystemTopologyController systemTopologyController, Set<FlowTechnologyType> flowTechnologyTypes,
			String currentFlexSearch) {

		ValidationUtils.checkNull(subnet);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(systemTopologyController);
		ValidationUtils.checkEmptyCollection(flowTechnologyTypes);

		List<JMenuItem> returnableList = new ArrayList<>();

		if (flowTechnologyTypes.size() == 1) {
			FlowTechnologyType flowTechnologyType = flowTechnologyTypes.iterator().next();
			return getSubnetReportMenuItems(subnet, clientServices, systemTopologyController, flowTechnologyType,
					currentFlexSearch);
		} else if (flowTechnologyTypes.size() > 1) {
			for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
				JMenu flowTechnologyTypeSubmenu = new JMenu(flowTechnologyType.getDisplayName());
				List<JMenuItem> menuItems = getSubnetReportMenuItems(subnet, clientServices, systemTopologyController,
						flowTechnologyType, currentFlexSearch);
				for (JMenuItem menuItem : menuItems) {
					flowTechnologyTypeSubmenu.add(menuItem);
				}
				returnableList.add(flowTechnologyTypeSubmenu);
			}
		}

		return returnableList;
	}

	/**
	 * Builds the five report items for a single system flow. Exactly one flow id is required;
	 * null, empty or multiple ids give an empty list, so a multi-flow selection shows no flow
	 * reports.
	 */
	public static List<JMenuItem> getSystemFlowReportMenuItems(Window parent, ClientServices clientServices,
			NFSystemController controller, DeviceSerial serial, Set<UUID> flowIds, String flexSearchString) {

		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(controller);

		List<JMenuItem> returnableList = new ArrayList<>();

		if (flowIds == null || flowIds.isEmpty() || flowIds.size() > 1) {
			// return early if the number of flow IDs is not 1
			return returnableList;
		}

		TimeService timeService = clientServices.getTimeService();
		UUID flowUuid = flowIds.iterator().next();
		// The flow is resolved once here, and the same SystemFlow is passed to all five actions
		// along with one shared resolver.
		SystemFlow systemFlow = controller.getSystemFlow(flowUuid);

		NFSystemLastCachedDataTimestampResolver timestampResolver = new NFSystemLastCachedDataTimestampResolver(
				controller, timeService);

		JMenuItem menuItem = new JMenuItem(new SystemFlowReportAction(parent, clientServices, controller, serial,
				systemFlow, ReportTypeDto.TOP_CONVERSATIONS, timestampResolver, flexSearchString));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new SystemFlowReportAction(parent, clientServices, controller, serial, systemFlow,
				ReportTypeDto.APPLICATION, timestampResolver, flexSearchString));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new SystemFlowReportAction(parent, clientServices, controller, serial, systemFlow,
				ReportTypeDto.DSCP, timestampResolver, flexSearchString));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new SystemFlowReportAction(parent, clientServices, controller, serial, systemFlow,
				ReportTypeDto.PROTOCOLS, timestampResolver, flexSearchString));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new SystemFlowReportAction(parent, clientServices, controller, serial, systemFlow,
				ReportTypeDto.INTERFACE_BANDWIDTH, timestampResolver, flexSearchString));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Builds the five report items for one flow entry in a device or playback view. The controller
	 * type picks both the time resolver and the cache the entry is read from. Any other
	 * controller, an entry not in the cache, or an entry whose technology type cannot be matched
	 * gives an empty list.
	 */
	public static List<JMenuItem> getDeviceFlowReportMenuItems(Window parent, DeviceSerial deviceSerial,
			ClientServices clientServices, NFController controller, NFViewId viewId, UUID flowId,
			String currentFlexSearch) {

		List<JMenuItem> returnableList = new ArrayList<>();

		NetFlowEntry netFlowEntry = null;

		// The resolver and the type stay null for unsupported controllers, which return early
		// before either would be used.
		TimeService timeService = clientServices.getTimeService();
		TimestampResolver queryTimeResolver = null;
		FlowTechnologyType flowTechnologyType = null;

		if (controller instanceof NFDeviceController) {
			NFDeviceController deviceController = (NFDeviceController) controller;
			// The device resolver is always built for the DEVICE view id, while the entry itself
			// is read from the cache of the viewId passed in.
			queryTimeResolver = new NFDeviceLastCachedDataTimestampResolver(NFViewId.getInstance(NFViewId.Type.DEVICE),
					deviceController, timeService);
			netFlowEntry = deviceController.getCachedNetFlowEntry(viewId, flowId);
			if (netFlowEntry != null) {
				// The shared matcher maps the cached entry to a technology definition. A null
				// definition leaves the type null and so ends in an empty list below.
				FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = FLOW_TECHNOLOGY_MATCHER.getType(netFlowEntry);
				if (flowTechnologyTypeDefinition != null) {
					flowTechnologyType = flowTechnologyTypeDefinition.getTechnologyType();
				}
			}
		} else if (controller instanceof NFPlaybackController) {
			NFPlaybackController playbackController = (NFPlaybackController) controller;
			// The playback resolver takes its time from the playback controller alone and needs no
			// TimeService.
			queryTimeResolver = new NFPlaybackLastCachedDataTimestampResolver(playbackController);
			netFlowEntry = playbackController.getCachedNetFlowEntry(viewId, flowId);
			if (netFlowEntry != null) {
				FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = FLOW_TECHNOLOGY_MATCHER.getType(netFlowEntry);
				if (flowTechnologyTypeDefinition != null) {
					flowTechnologyType = flowTechnologyTypeDefinition.getTechnologyType();
				}
			}
		} else {
			return returnableList;
		}

		// Items are built only when both the entry and its technology type are known; otherwise
		// the menu gets no flow report entries.
		if (netFlowEntry == null || flowTechnologyType == null) {
			return returnableList;
		}

		JMenuItem menuItem = new JMenuItem(new DeviceFlowReportAction(parent, deviceSerial, clientServices, controller,
				viewId, netFlowEntry, ReportTypeDto.TOP_CONVERSATIONS, queryTimeResolver, flowTechnologyType,
				currentFlexSearch));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceFlowReportAction(parent, deviceSerial, clientServices, controller, viewId,
				netFlowEntry, ReportTypeDto.APPLICATION, queryTimeResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceFlowReportAction(parent, deviceSerial, clientServices, controller, viewId,
				netFlowEntry, ReportTypeDto.DSCP, queryTimeResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceFlowReportAction(parent, deviceSerial, clientServices, controller, viewId,
				netFlowEntry, ReportTypeDto.PROTOCOLS, queryTimeResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceFlowReportAction(parent, deviceSerial, clientServices, controller, viewId,
				netFlowEntry, ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver, flowTechnologyType, currentFlexSearch));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);

		return returnableList;
	}

	/**
	 * Creates the flow path analysis item for a flow, or returns null when no technology type can
	 * be derived from the descriptor. Every argument except parent and flowTimestamp is
	 * null-checked, and all of them are handed to the refresh action that runs on click.
	 */
	public static JMenuItem getShowFlowPathAnalysisMenuItem(final String source, final Window parent,
			final long flowTimestamp, final FlowDescriptor flowDescriptor, final LicenseFeatures licenseFeatures,
			final NFSystemController nfSystemController, final HierarchyMonitorModel monitorModel,
			final ClientServices clientServices, final HistoricalDeviceInfoService historicalDeviceInfoService,
			final AlertsManagerService alertsManager, final ThreadManager threadManager,
			final ClientPreferences clientPreferences, final TimeService timeService,
			final QosQueryEngine qosQueryEngine, final QosQueryEngineAsync qosQueryEngineAsync) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(flowDescriptor);
		ValidationUtils.checkNull(licenseFeatures);
		ValidationUtils.checkNull(nfSystemController);
		ValidationUtils.checkNull(monitorModel);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(alertsManager);
		ValidationUtils.checkNull(threadManager);
		ValidationUtils.checkNull(clientPreferences);
		ValidationUtils.checkNull(timeService);
		ValidationUtils.checkNull(qosQueryEngine);
		ValidationUtils.checkNull(qosQueryEngineAsync);

		FlowTechnologyType flowTechType = FlowPathAnalysisUtils.getMostSpecificFlowTechnologyType(flowDescriptor);
		if (flowTechType != null) {
			String menuLabel;
			// NetFlow keeps the plain label, and any other type is named in it. For example, a
			// type whose display name is X gives the label Show X Flow Path Analysis.
			if (FlowTechnologyType.NETFLOW.equals(flowTechType)) {
				menuLabel = "Show Flow Path Analysis";
			} else {
				menuLabel = "Show " + flowTechType.getDisplayName() + " Flow Path Analysis";
			}
			JMenuItem menuItem = new JMenuItem(menuLabel);
			menuItem.addActionListener(new FlowPathAnalysisRefreshAction(source, parent, flowDescriptor, flowTimestamp,
					licenseFeatures, nfSystemController, monitorModel, clientServices, historicalDeviceInfoService,
					alertsManager, threadManager, clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync));
			return menuItem;
		}

		return null;
	}

	/**
	 * Utility method designed for doing quick retrievals of an NFController. This
	 * method creates the controller if it doesn't already exist.
	 *
	 * @param nfControllerMediator
	 * @param type
	 *            The type of controller to get
	 * @param serial
	 *            The DeviceSerial to get the controller for
	 * @return the NFController
	 * @see NFControllerMediator
	 */
	private static NFController getNetflowController(NFControllerMediator nfControllerMediator, NFControllerType type,
			DeviceSerial serial) {
		// Adding a controller only when hasController is false keeps one registration per type and
		// serial, so repeated menu builds reuse the same controller.
		if (!nfControllerMediator.hasController(type, serial)) {
			nfControllerMediator.addController(type, serial);
		}
		return nfControllerMediator.getController(type, serial);
	}

	/**
	 * A device view counts as refreshing only when its refreshing is not paused and polling is
	 * effectively enabled for its device. This decides whether a menu pauses the timer and whether
	 * a resume is attempted.
	 */
	private static boolean isDeviceViewRefreshing(NFDeviceController controller, SdfConfigManager configManager) {
		return !NFStatusStateUtils.isRefreshingPaused(controller)
				&& NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(controller.getDeviceSerial(), configManager);
	}

	/**
	 * The task is posted to the event thread and re-checks the refreshing state when it runs. A
	 * view that was paused, or had polling turned off while the menu was open, therefore stays
	 * stopped.
	 */
	private static void startDeviceViewTimer(final TimeService timeService, final NFDeviceController controller,
			final SdfConfigManager configManager, final NFViewSettingsManager nfViewSettingsManager) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The serial is read from the controller inside the task, at the time the task
				// runs.
				DeviceSerial deviceSerial = controller.getDeviceSerial();
				if (isDeviceViewRefreshing(controller, configManager)) {
					// The device view is refreshed at the current time before START_FLOW_TIMER is
					// sent for the controller's device.
					NFViewUtils.refreshDeviceView(getClass().getName(), NFViewId.getInstance(NFViewId.Type.DEVICE),
							nfViewSettingsManager, controller, timeService.getCurrentTimeMillis(), 0L, "", false);
					// The request names DisplayFilterMenuUtils as its source, as do the stop
					// requests below.
					NFTimerRequest timerRequest = new NFTimerRequest(DisplayFilterMenuUtils.class,
							NFCommands.START_FLOW_TIMER, new DeviceInfoRequestParameters(deviceSerial));
					controller.executeSync(timerRequest);
					LOGGER.debug("***NFDeviceView resuming device refresh timer");
				}
			}
		});
	}

	/**
	 * Sends STOP_FLOW_TIMER to the controller. It is called only when the view was refreshing at
	 * attach time, and startDeviceViewTimer is its counterpart.
	 */
	private static void stopDeviceViewTimer(NFController controller) {
		NFRequest request = new NFRequest(DisplayFilterMenuUtils.class, NFCommands.STOP_FLOW_TIMER);
		controller.executeSync(request);
		LOGGER.debug("***NFDeviceView pausing device refresh timer");
	}

	/**
	 * Resumes playback only if the state still reports playing when the task runs on the event
	 * thread. The timer starts one polling interval before the current playback time: with a
	 * current time of 600,000 ms and an interval of 60,000 ms, the request starts at 540,000 ms.
	 * That interval and the frame delay are passed along with it.
	 */
	private static void startPlaybackViewTimer(final NFPlaybackController controller, final DeviceSerial deviceSerial) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				NFHistoricalPlaybackStateBean playbackState = controller.getHistoricalPlaybackState();
				if (playbackState != null && playbackState.isPlaying()) {
					NFRequest timerRequest = new NFPlaybackTimerRequest(DisplayFilterMenuUtils.class.getName(),
							NFCommands.START_PLAYBACK_TIMER, new DeviceInfoRequestParameters(deviceSerial),
							playbackState.getCurrentPlaybackTime() - playbackState.getPollingInterval(),
							playbackState.getPollingInterval(), playbackState.getDelayBetweenFrames());
					controller.executeSync(timerRequest);
				}
			}
		});
	}

	/**
	 * Sends STOP_PLAYBACK_TIMER to the controller. It is called only when the playback state
	 * reports playing.
	 */
	private static void stopPlaybackViewTimer(NFController controller) {
		NFRequest request = new NFRequest(DisplayFilterMenuUtils.class, NFCommands.STOP_PLAYBACK_TIMER);
		controller.executeSync(request);
	}

	/**
	 * Walks down the first child at each level until it reaches a container with no children, or a
	 * component that is not a container, and returns that component. Every Swing component is a
	 * Container, so for Swing menus it stops at the first childless component; a JMenuItem with no
	 * added children is returned as itself.
	 */
	private static Component getComponentWithNoChildren(Container container) {
		Component component;
		if (container.getComponentCount() > 0) {
			component = container.getComponent(0);
			if (component instanceof Container) {
				return getComponentWithNoChildren((Container) component);
			} else {
				return component;
			}
		} else {
			return container;
		}
	}

	/**
	 * Pauses the view's timer and adds a {@link HierarchyListener} to the provided
	 * menuItem so that the timer is resumed when the innermost component of the
	 * menuItem is made undisplayable. The method handles the case where a chained
	 * menu structure is passed in, for example in instances of submenu structures.
	 *
	 * @param menuItem
	 * @param controller
	 * @param serial
	 *            The DeviceSerial corresponding to the controller
	 * @param viewId
	 * @param services
	 */
	public static void attachNFTimerPauseResume(Component menuItem, NFController controller, DeviceSerial serial,
			NFViewId viewId, final ClientServices services) {
		ValidationUtils.checkNull(menuItem);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(services);

		// The listener is attached to the outer component but reacts only to displayability
		// changes of this innermost component. Closing a nested menu structure therefore triggers
		// the resume check once, when its leaf goes away.
		final Component singleMenuItem;
		if (menuItem instanceof Container) {
			singleMenuItem = getComponentWithNoChildren((Container) menuItem);
		} else {
			singleMenuItem = menuItem;
		}

		// Only DEVICE and HISTORICAL_PLAYBACK views are handled; for any other type the method
		// returns without pausing anything or adding a listener. The casts below require the
		// controller to match the view type.
		if (viewId.getType().equals(NFViewId.Type.DEVICE)) {
			final NFDeviceController deviceController = (NFDeviceController) controller;
			// The refreshing state is captured once, at attach time. The listener resumes only if
			// the view was refreshing then, so a view that was already paused is not started by
			// closing a menu.
			final boolean isRefreshing = isDeviceViewRefreshing(deviceController, services.getSdfConfigManager());
			if (isRefreshing) {
				stopDeviceViewTimer(controller);
			}
			final SdfConfigManager configManager = services.getSdfConfigManager();
			final NFViewSettingsManager nfViewSettingsManager = services.getNFViewSettingsManager();
			menuItem.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					// The bit test picks displayability changes out of all hierarchy events, and
					// the identity check ignores changes reported for other components in the
					// hierarchy.
					if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == HierarchyEvent.DISPLAYABILITY_CHANGED
							&& e.getChanged() == singleMenuItem) {
						// Resuming goes through startDeviceViewTimer, which checks the refreshing
						// state again on the event thread before restarting anything.
						if (isRefreshing && !singleMenuItem.isDisplayable()) {
							// is the component being made un-displayable and it was previously refreshing
							LOGGER.debug("Restoring timer.");
							startDeviceViewTimer(services.getTimeService(), deviceController, configManager,
									nfViewSettingsManager);
						}
					}
				}
			});
		} else if (viewId.getType().equals(NFViewId.Type.HISTORICAL_PLAYBACK)) {
			final NFPlaybackController playbackController = (NFPlaybackController) controller;
			NFHistoricalPlaybackStateBean playbackState = playbackController.getHistoricalPlaybackState();
			// Playback is stopped only if it is playing now. Unlike the device branch, nothing is
			// captured here; the listener decides from the playback state at close time.
			if (playbackState != null && playbackState.isPlaying()) {
				stopPlaybackViewTimer(controller);
			}
			menuItem.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == HierarchyEvent.DISPLAYABILITY_CHANGED
							&& e.getChanged() == singleMenuItem) {
						if (!singleMenuItem.isDisplayable()) {
							// is the component being made un-displayable
							NFHistoricalPlaybackStateBean playbackState = playbackController.getHistoricalPlaybackState();
							// Resumes only when the state still reports playing and the leaf is
							// not showing. startPlaybackViewTimer checks the playing state once
							// more when it runs.
							if (playbackState != null && playbackState.isPlaying() && !singleMenuItem.isShowing()) {
								LOGGER.debug("Restoring playback timer.");
								startPlaybackViewTimer(playbackController, playbackController.getDeviceSerial());
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Builds a context-sensitive menu of Flow reports appropriate for the specific
	 * IP fields on a specific flow entry
	 *
	 * @param serial
	 *            DeviceSerial of the device from which the NetFlowEntry was
	 *            received
	 * @param entry
	 *            The NetFlowEntry from which infoElementId represents fields
	 * @param infoElementId
	 *            InfoElement describing the active field
	 * @param clientServices
	 * @param queryTimeResolver
	 *            Time resolver specifying the timeRange for the Flow report
	 * @param flowTechnologyType
	 *            FlowTechnologyType of the Flow entry for which the report
	 *            parameters are being established
	 */
	public static List<JMenuItem> getDeviceStandardReports(DeviceSerial serial, NetFlowEntry entry,
			InfoElementId infoElementId, ClientServices clientServices, TimestampResolver queryTimeResolver,
			FlowTechnologyType flowTechnologyType) {

		// Builds six report items that filter a device's report by one field of a flow entry: the
		// standard five plus Top Analysis. No argument is validated, and every action shares the
		// same entry, field, resolver and technology type.
		List<JMenuItem> returnableList = new ArrayList<>();
		JMenuItem menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId,
				clientServices, ReportTypeDto.TOP_CONVERSATIONS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Address Pairs");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId, clientServices,
				ReportTypeDto.APPLICATION, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Application");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId, clientServices,
				ReportTypeDto.DSCP, queryTimeResolver, flowTechnologyType));
		menuItem.setText("DSCP");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId, clientServices,
				ReportTypeDto.PROTOCOLS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Protocol");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId, clientServices,
				ReportTypeDto.INTERFACE_BANDWIDTH, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Interface Bandwidth");
		returnableList.add(menuItem);
		menuItem = new JMenuItem(new DeviceSingleIdFilterReportAction(serial, entry, infoElementId, clientServices,
				ReportTypeDto.TOP_ANALYSIS, queryTimeResolver, flowTechnologyType));
		menuItem.setText("Top Analysis");
		returnableList.add(menuItem);

		return returnableList;
	}

}
