/*
 * Builds the Swing menu items for device, interface and group context menus, returned as lists or
 * as single items. Most builders read the device's state once, from the config manager, monitor
 * model, license features or node status, and use it to decide which items are added and which are
 * enabled. Each item's anonymous listener captures the final arguments and, when clicked,
 * delegates to ClientActions, AddDeviceClientActions or ClientGroupService; the web-page item
 * instead opens the browser itself. Some returned lists contain null entries between groups of
 * items.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.actions.AddDeviceClientActions;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.model.GroupCollapseStateMode;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonDeviceMenuUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Private so the class is used only through its static builders.
	 */
	private CommonDeviceMenuUtils() {

	}

	/**
	 * Returns the device-editing items in order: Edit Device Settings, an optional Configure Cisco
	 * Device, Add or Remove Interfaces, Refresh Device and Remove Device. Each listener captures
	 * the final arguments and calls its handler only when clicked.
	 */
	public static List<JMenuItem> getEditDeviceMenuItems(final Window parent,
														 final DeviceSerial deviceSerial,
														 final SdfConfigManager configManager,
														 final ClientActions clientActions,
														 final AddDeviceClientActions addDeviceClientActions) {

		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(clientActions);
		ValidationUtils.checkNull(addDeviceClientActions);


		List<JMenuItem> result = new ArrayList<JMenuItem>();

		final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);

		// Resolved once at build time and captured by the listeners, so every dialog opened from
		// this menu gets the same label; a device with no info gets "Unknown".
		final String systemNameAndAddress;
		if(deviceInfo != null) {
			systemNameAndAddress = deviceInfo.getSystemNameAndAddress();
		}
		else {
			systemNameAndAddress = "Unknown";
		}

		JMenuItem menuItem;

		menuItem = new JMenuItem("Edit Device Settings");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addDeviceClientActions.handleEditDeviceSettings(parent, deviceSerial, systemNameAndAddress);
			}
		});
		result.add(menuItem);

		// The Cisco item appears only when device info exists, the vendor name matches "Cisco"
		// ignoring case, and the config manager reports the device as monitor-only; e.g. vendor
		// "CISCO" on a monitor-only device yields five items, any other case four.
		if(deviceInfo != null && "Cisco".equalsIgnoreCase(deviceInfo.getVendorProduct().getVendor().getVendorName()) && configManager.isMonitorOnlyDevice(deviceSerial)) {
			menuItem = new JMenuItem("Configure Cisco Device");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addDeviceClientActions.handleAdvanceDeviceSettings(parent, deviceSerial, systemNameAndAddress);
				}
			});
			result.add(menuItem);
		}

		menuItem = new JMenuItem("Add or Remove Interfaces");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addDeviceClientActions.handleEditDeviceInterfaceSettings(parent, deviceSerial, systemNameAndAddress);
			}
		});
		result.add(menuItem);

		menuItem = new JMenuItem("Refresh Device");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleRefreshDevice(deviceSerial);
			}
		});
		result.add(menuItem);

		menuItem = new JMenuItem("Remove Device");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleRemoveDevice(parent, deviceSerial);
			}
		});
		result.add(menuItem);

		return result;
	}

	/**
	 * Builds the device-tools list; the license features and device settings read here decide both
	 * which items exist and which are enabled. Example: a developer edition that also has QoS
	 * configuration returns six entries: save, web page, null, PfRv3, null, ACLs.
	 */
	public static List<JMenuItem> getDeviceToolsMenuItems(final Window parent, final DeviceSerial deviceSerial, HierarchyMonitorModel monitorModel, String interfaceName, final ClientServices services, ObjectWrapper<Controllers> controllers) {
		final ClientActions clientActions = services.getClientActions();
		List<JMenuItem> result = new ArrayList<JMenuItem>();


		RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);

		JMenuItem menuItem;

		menuItem = new JMenuItem(MenuStrings.DeviceTools.SAVE_TO_STARTUP_CONFIG);

		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

		DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);
		// Saving to startup needs settings for the device, a device that is not monitor-only, and
		// at least one of four licensed features; when that fails the item is added disabled and
		// with no listener.
		if(deviceSettings != null && !deviceSettings.isMonitorOnly() && (licenseFeatures.isQosConfigurationEnabled()  || licenseFeatures.isNetFlowEnabled() || licenseFeatures.isRoutingEnabled() || licenseFeatures.isIpSlaEnabled())) {
			try {
				menuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						clientActions.handleSaveRunningConfigToStartup(parent, deviceSerial, false);
					}
				});
			}
			catch (ServiceUnavailableException e1) {
			}
			menuItem.setEnabled(true);
		}
		else {
			menuItem.setEnabled(false);
		}

		result.add(menuItem);

		menuItem = new JMenuItem(MenuStrings.DeviceTools.OPEN_DEVICE_WEB_PAGE);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleOpenDeviceWebPage(parent, deviceSerial);
			}
		});
		result.add(menuItem);

		// A null entry is added before each optional block, between groups of items, so callers of
		// this list must accept null elements.
		if(licenseFeatures.isDeveloperEdition()) {
			result.add(null);

			menuItem = new JMenuItem("Manage PfRv3 Policy");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleManagePfrv3ConfigurationPolicy(parent, deviceSerial);
				}
			});
			// Enabled from device settings alone; the license only decides whether the item is
			// present at all.
			menuItem.setEnabled(deviceSettings != null && !deviceSettings.isMonitorOnly());
			result.add(menuItem);
		}

		if(licenseFeatures.isQosConfigurationEnabled()) {
			result.add(null);
			menuItem = new JMenuItem(MenuStrings.DeviceTools.MANAGE_ACLS);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleCreateACL(parent, deviceSerial);
				}
			});
			menuItem.setEnabled(deviceSettings != null && !deviceSettings.isMonitorOnly());
			result.add(menuItem);
		}

		return result;
	}

	/**
	 * Returns six entries: interface details, CBQoS MIB viewer, ACL statistics, custom OID charts,
	 * a null entry, and custom OID polling.
	 */
	public static List<JMenuItem> getStatisticsMenuItems(final Window parent, final DeviceSerial deviceSerial, HierarchyMonitorModel monitorModel, final String interfaceName, final ClientServices services, ObjectWrapper<Controllers> controllers) {
		final ClientActions clientActions = services.getClientActions();
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
		List<JMenuItem> result = new ArrayList<JMenuItem>();

		JMenuItem menuItem = new JMenuItem(MenuStrings.Statistics.VIEW_INTERFACE_DETAILS);
		boolean monitorOnly = NFViewUtils.isMonitorOnlyDevice(services, deviceSerial);
		// Interface details need a device that is not monitor-only, a serial, and an interface
		// name that is non-empty and not "Local" or "Other"; e.g. interfaceName "Other" leaves the
		// item disabled with no listener attached.
		if (!monitorOnly && deviceSerial != null && interfaceName != null && !"".equals(interfaceName) && !"Local".equals(interfaceName) && !"Other".equals(interfaceName)) {
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleShowInterfaceConsole(parent, deviceSerial, interfaceName, true);
				}
			});
			menuItem.setEnabled(true);
		}
		else {
			menuItem.setEnabled(false);
		}

		result.add(menuItem);

		menuItem = new JMenuItem(MenuStrings.Statistics.CBQOS_MIB_VIEWER);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleViewMIBViewer(parent, deviceSerial);
			}
		});
		// These items keep their listener but are disabled for monitor-only devices, so a click
		// cannot reach the handler.
		menuItem.setEnabled(!monitorOnly);
		result.add(menuItem);

		menuItem = new JMenuItem(MenuStrings.Statistics.VIEW_ACL_STATISTICS);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleViewAclStatistics(parent, deviceSerial);
			}
		});
		menuItem.setEnabled(!monitorOnly);
		result.add(menuItem);

		menuItem = new JMenuItem(MenuStrings.Statistics.SHOW_CUSTOM_OID_CHARTS);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleMiscOidCharting(parent);
			}
		});
		// Both custom OID items depend only on the QoS monitoring license, not on the device, and
		// the chart handler receives no serial.
		menuItem.setEnabled(licenseFeatures.isQosMonitoringEnabled());
		result.add(menuItem);

		result.add(null);

		menuItem = new JMenuItem(MenuStrings.Statistics.CONFIGURE_CUSTOM_OID_POLLING);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleConfigureMiscPolling(parent, deviceSerial);
			}
		});

		menuItem.setEnabled(licenseFeatures.isQosMonitoringEnabled());
		result.add(menuItem);

		return result;
	}

	/**
	 * Builds a single Edit Device Settings item; the label comes from the monitor model's device
	 * info, not from the config manager as in getEditDeviceMenuItems, and falls back to "Unknown".
	 */
	public static List<JMenuItem> getTopologyViewMenuItems(final Window parent, final DeviceSerial deviceSerial, HierarchyMonitorModel monitorModel, String interfaceName, final ClientServices services, ObjectWrapper<Controllers> controllers) {
		services.getClientActions();
		final AddDeviceClientActions addDeviceClientActions = services.getAddDeviceClientActions();
		List<JMenuItem> result = new ArrayList<JMenuItem>();


		RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);

		final String systemNameAndAddress;

		if(deviceModel != null && deviceModel.getDeviceInfo() != null) {
			systemNameAndAddress = deviceModel.getDeviceInfo().getSystemNameAndAddress();
		}
		else {
			systemNameAndAddress = "Unknown";
		}

		JMenuItem menuItem = new JMenuItem("Edit Device Settings");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addDeviceClientActions.handleEditDeviceSettings(parent, deviceSerial, systemNameAndAddress);
			}
		});
		result.add(menuItem);

		return result;
	}

	/**
	 * Produces the same single item as getTopologyViewMenuItems, with the label taken from the
	 * monitor model.
	 */
	public static List<JMenuItem> getGroupManagementMenuItems(final Window parent, final DeviceSerial deviceSerial, HierarchyMonitorModel monitorModel, String interfaceName, final ClientServices services, ObjectWrapper<Controllers> controllers) {
		final AddDeviceClientActions addDeviceClientActions = services.getAddDeviceClientActions();
		List<JMenuItem> result = new ArrayList<JMenuItem>();


		RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);

		final String systemNameAndAddress;

		if(deviceModel != null && deviceModel.getDeviceInfo() != null) {
			systemNameAndAddress = deviceModel.getDeviceInfo().getSystemNameAndAddress();
		}
		else {
			systemNameAndAddress = "Unknown";
		}

		JMenuItem menuItem = new JMenuItem("Edit Device Settings");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addDeviceClientActions.handleEditDeviceSettings(parent, deviceSerial, systemNameAndAddress);
			}
		});
		result.add(menuItem);

		return result;
	}


	/**
	 * Returns a list holding one Group Management submenu; JMenu is a JMenuItem subclass, so it
	 * fits the list type, and its only child expands the given group.
	 */
	public static List<JMenuItem> getCollapsedGroupMenuItems(final GroupIdentifier groupId, final ClientGroupService groupService, NetworkTopology topology) {
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

		JMenu groupMenu = new JMenu(MenuStrings.Groups.GROUP_MANAGEMENT);
		JMenuItem menuItem = new JMenuItem("Expand This Group");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Sends a non-persistent change with collapsed set to false for this one group
				// only, the inverse of what CollapseGroupsAction sends.
				List<GroupChangeOp> expandGroupChangeOps = new ArrayList<GroupChangeOp>();

				expandGroupChangeOps.add(GroupChangeOpFactory.createCollapsedStateGroupChangeOp(Collections.singleton(groupId), false, GroupCollapseStateMode.NON_PERSISTENT));
				groupService.handleGroupChangeRequest(expandGroupChangeOps);
			}
		});
		groupMenu.add(menuItem);

		menuItems.add(groupMenu);

		return menuItems;
	}


	/**
	 * For a monitor-only device the list is empty; otherwise it has one interface-details item,
	 * enabled by the same name filter as in getStatisticsMenuItems.
	 */
	public static List<JMenuItem> getInterfaceMenuItems(final Window parent, final ClientServices services, final DeviceSerial deviceSerial, final String interfaceName) {
		final ClientActions clientActions = services.getClientActions();
		List<JMenuItem> result = new ArrayList<JMenuItem>();
		boolean monitorOnly = NFViewUtils.isMonitorOnlyDevice(services, deviceSerial);

		if (!monitorOnly) {
			JMenuItem menuItem = new JMenuItem(MenuStrings.Statistics.VIEW_INTERFACE_DETAILS);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleShowInterfaceConsole(parent, deviceSerial, interfaceName, true);
				}
			});
			// Here the item always gets its listener and the filter only sets enabled state, so
			// e.g. interfaceName "Local" shows a disabled item.
			menuItem.setEnabled(deviceSerial != null && interfaceName != null && !"".equals(interfaceName) && !"Local".equals(interfaceName) && !"Other".equals(interfaceName));
			result.add(menuItem);
		}

		return result;
	}

	/**
	 * The client actions are looked up from services at click time, not at build time, and the
	 * terminal handler is given a null parent window.
	 */
	public static JMenuItem getCliMenuItem(final ClientServices services, final DeviceSerial deviceSerial, final String deviceName) {
		JMenuItem result = new JMenuItem("Open Command Line");

		result.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				services.getClientActions().handleViewTerminal(null, deviceSerial, deviceName);
			}
		});

		return result;
	}

	/**
	 * Returns null rather than an item when the monitor model has no entry or no device info for
	 * the serial, logging the reason at debug level; callers must check for null.
	 */
	public static JMenuItem getOpenDeviceWebPageMenuItem(final DeviceSerial deviceSerial, final HierarchyMonitorModel monitorModel, final Container parent) {
		JMenuItem result = null;

		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(monitorModel);

		RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);

		if (deviceModel != null) {
			DeviceInfo deviceInfo = deviceModel.getDeviceInfo();
			if(deviceInfo != null){

				final Ipv4Address deviceAddress = deviceInfo.getAddress();
				// The parent container is resolved to its window once, at build time, and reused
				// for any error dialog.
				final Window finalParent = SdfUiUtils.getParentWindow(parent);

				result = new JMenuItem(MenuStrings.DeviceTools.OPEN_DEVICE_WEB_PAGE);
				result.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Always plain HTTP to the device's formatted IPv4 address; no port or
						// path is added.
						String url = "http://" + deviceAddress.format();

						LOGGER.info("Invoking URL: " + url);

						try {
							// Desktop.getDesktop throws UnsupportedOperationException where
							// desktop APIs are missing, which the first handler turns into the
							// platform-unsupported message.
							Desktop desktop = Desktop.getDesktop();

							desktop.browse(new URI(url));
						} catch (UnsupportedOperationException uoe) {
							LOGGER.error("Unable to invoke URL: " + url, uoe);

							SdfUiUtils.showMessage(finalParent, "Error Occurred While Invoking URL",
									"This operation is not supported on this platform.", JOptionPane.ERROR_MESSAGE);
						} catch (IOException ioe) {
							LOGGER.error("Unable to invoke URL: " + url, ioe);

							SdfUiUtils.showMessage(finalParent, "Error Occurred While Invoking URL",
									"An error occurred while invoking the default browser.", JOptionPane.ERROR_MESSAGE);
						} catch (SecurityException se) {
							LOGGER.error("Unable to invoke URL: "+ url, se);

							SdfUiUtils.showMessage(finalParent, "Error Occurred While Invoking URL",
									"Java security manager restrictions are preventing this operation from executing.", JOptionPane.ERROR_MESSAGE);
						} catch (Exception ex) {
							// The broad handler comes last so the specific cases keep their own
							// messages; it also catches URISyntaxException from building the URI
							// and shows the exception text in an expandable details dialog.
							LOGGER.error("Unable to invoke URL: "+ url, ex);

							ExpandableDetailsDialog.showDetailsDlg(finalParent, "Error Occurred While Invoking URL",
									"An unexpected error occurred while invoking the device URL",
									ex.getMessage(), Severity.getIcon(Severity.ERROR));
						}
					}
				});
			} else {
				// The method reference defers building the serial string until debug logging is
				// enabled.
				LOGGER.debug("Could not get DeviceInfo for {}", deviceSerial::getSerialString);
			}
		} else {
			LOGGER.debug("Could not get device model for {}", deviceSerial::getSerialString);
		}

		return result;
	}

	/**
	 * Returns the QoS items (Manage Application Recognition and Show NBAR Unknown Ports) only when
	 * isQosConfigurationSupported is true, then Manage ACLs and View ACL Statistics.
	 */
	public static List<JMenuItem> getAclAndPortsMenuItems(final Window parent, final ClientServices services, final DeviceSerial deviceSerial, HierarchyMonitorModel monitorModel, final boolean isQosConfigurationSupported) {
		final ClientActions clientActions = services.getClientActions();
		List<JMenuItem> result = new ArrayList<JMenuItem>();

		RouterMonitorModel deviceModel = monitorModel.getRouter(deviceSerial);
		// Defaults to NORMAL so that a device missing from the monitor model leaves every item
		// enabled, with the router name "Unknown"; e.g. QoS unsupported and no model gives two
		// enabled items.
		QosNodeStatus status = QosNodeStatus.NORMAL;

		final String routerName;

		if(deviceModel != null) {
			routerName = deviceModel.getHostName();
			status = deviceModel.getTrueStatus();
		}
		else {
			routerName = "Unknown";
		}

		JMenuItem menuItem;

		if(isQosConfigurationSupported) {
			menuItem = new JMenuItem(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleManageApplications(parent, deviceSerial);
				}
			});
			// Every item in this list uses the same rule: disabled only when the device's true
			// status is DOWN; e.g. a DOWN device with QoS support gives four disabled items.
			menuItem.setEnabled(!QosNodeStatus.DOWN.equals(status));
			result.add(menuItem);

			menuItem = new JMenuItem("Show NBAR Unknown Ports");
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clientActions.handleViewUnknownPorts(parent, deviceSerial, routerName);
				}
			});
			menuItem.setEnabled(!QosNodeStatus.DOWN.equals(status));
			result.add(menuItem);
		}

		menuItem = new JMenuItem(MenuStrings.DeviceTools.MANAGE_ACLS);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleCreateACL(parent, deviceSerial);
			}
		});
		menuItem.setEnabled(!QosNodeStatus.DOWN.equals(status));
		result.add(menuItem);

		menuItem = new JMenuItem(MenuStrings.Statistics.VIEW_ACL_STATISTICS);
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clientActions.handleViewAclStatistics(parent, deviceSerial);
			}
		});
		menuItem.setEnabled(!QosNodeStatus.DOWN.equals(status));
		result.add(menuItem);

		return result;
	}
}
