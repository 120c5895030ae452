/*
 * Builds and runs the modal JIDE wizard dialogs that add, edit or reconfigure network devices;
 * each entry point sets up a different ordered page list around one shared DiscoveryModel and one
 * AddDeviceWizardUtils. The edit entry points first turn the stored DeviceConfig into a
 * DeviceModel and register it in the discovery model. They then resolve the node that owns the
 * device and fetch that node's netflow export port behind a progress window. showWizard blocks
 * until the dialog closes, and only afterwards does the caller read the model's finished state and
 * hand the device to wizardUtils to produce a DeviceConfig. The interface-only editors test SNMP
 * (and, for Cisco, validate the device) before showing any page, and report failures in message
 * dialogs instead.
 */
package com.melritix.lanet.client.ui.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardStyle;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.page.AbstractDeviceModelPage;
import com.melritix.lanet.client.ui.wizard.page.CliConfigureInfoPage;
import com.melritix.lanet.client.ui.wizard.page.CliMonitorInfoPage;
import com.melritix.lanet.client.ui.wizard.page.ConfirmationPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDeviceCompletionPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDevicePollingPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDeviceSelectFeaturesPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDeviceSnmpSettingsPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDeviceUpdateCommandPage;
import com.melritix.lanet.client.ui.wizard.page.MultiDeviceValidationPage;
import com.melritix.lanet.client.ui.wizard.page.PollingPage;
import com.melritix.lanet.client.ui.wizard.page.ReviewConfigurationPage;
import com.melritix.lanet.client.ui.wizard.page.SelectFeaturePage;
import com.melritix.lanet.client.ui.wizard.page.SelectInterfacePage;
import com.melritix.lanet.client.ui.wizard.page.SelectVlanPage;
import com.melritix.lanet.client.ui.wizard.page.SnmpConnectionPage;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.node.NodeId;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddDeviceWizardBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String ADD_CISCO_DEVICE = "Add Device";

	/**
	 * Title prefixes for the edit and configure dialogs, each completed by appending the
	 * nameOrAddress argument, so "Edit Cisco - " with "sw-core-1" gives "Edit Cisco - sw-core-1";
	 * the multi-device title below is used as it stands.
	 */
	static final String EDIT_CISCO_DEVICE = "Edit Cisco - ";
	static final String UPDATE_CISCO_ADVANCE = "Configure Cisco Features for - ";
	static final String UPDATE_CISCO_ADV_DEVICES_DIALOG_TITLE = "Configure Cisco Devices";
	static final String EDIT_CISCO_MONITOR_DEVICE = "Edit Cisco (Monitor-Only) - ";
	static final String EDIT_CISCO_DEVICE_INTERFACES = "Add/Edit Interfaces for Cisco - ";
	static final String EDIT_CISCO_MONITOR_DEVICE_INTERFACES = "Add/Edit Interfaces for Cisco (Monitor-Only) - ";
	static final String EDIT_NON_CISCO_DEVICE = "Edit Non-Cisco - ";
	static final String EDIT_NON_CISCO_DEVICE_INTERFACES = "Add/Edit Interfaces for Non-Cisco - ";

	/**
	 *
	 * Class to hold references to pagelist enum values
	 */
	public static enum PageListEnum {
		CLI_CONFIG_PAGE,
		CLI_MONITOR_PAGE,
		COMPLETION_PAGE,
		CONFIRMATION_PAGE,
		MULTI_DEVICE_COMPLETION_PAGE,
		MULTI_DEVICE_POLLING_PAGE,
		MULTI_DEVICE_FEATURES_PAGE,
		MULTI_DEVICE_INTERFACE_PAGE,
		MULTI_DEVICE_UPDATE_COMMANDS_PAGE,
		POLLING_PAGE,
		REVIEW_CONFIG_PAGE,
		SELECT_FEATURE_PAGE,
		SELECT_INTERFACE_PAGE,
		SNMP_CONNECTION_PAGE,
		VALIDATION_PAGE
	}

	static {
		// Runs once when the class loads, so the JIDE wizard style is set before any of the static
		// methods below creates a WizardDialog.
		WizardStyle.setStyle(2);
	}

	/**
	 * Run Add Cisco device wizard dialog
	 */
	public static void showCiscoAddWizard(DiscoveryModel discoveryModel, Window parent, ClientServices clientServices) {
		// The same utils instance is passed to every page and is then used to process and add the
		// device after the dialog closes.
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(clientServices);

		// Returns only when the modal dialog has been closed, by finishing or cancelling.
		showStandardCiscoWizard(discoveryModel, ADD_CISCO_DEVICE, parent, wizardUtils, clientServices);

		// The device is added only when both the discovery model and its single device report
		// finished, so a cancelled or incomplete wizard adds nothing.
		if (discoveryModel.getDiscoveryModelState().isFinished()) {
			DeviceModel deviceModel = discoveryModel.getSingleDevice();

			if (deviceModel.isFinished()) {
				DeviceConfig deviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);
				NodeId nodeId = discoveryModel.getNodeId();
				wizardUtils.addDevice(parent, nodeId, deviceConfig, true);

			}
		}
	}

	/**
	 * Run Edit Cisco Device wizard dialog
	 */
	public static DeviceConfig showCiscoEditWizard(DeviceConfig deviceConfig, DiscoveryModel discoveryModel, String nameOrAddress, Window parent, ClientServices services) {
		// The edit model is built from the stored config, whereas the advanced-configure path uses
		// buildModelToEditOrConfigure and also marks the model as selected.
		DeviceModel deviceModel = DeviceModel.buildModelToEdit(deviceConfig);

		// Registering the model lets the pages and getSingleDevice reach it through the shared
		// discovery model.
		discoveryModel.addToAllDeviceModels(deviceModel);
		DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
		// The device's owning node, or the local node, is stored on the model so that later remote
		// calls target the right node.
		NodeId nodeId = getLocalNodeIdOrNodeIdForSerial(services, serial);
		discoveryModel.setNodeId(nodeId);

		try {
			// If the remote lookup fails, the error is logged and the port is cleared to null, so
			// the wizard still opens without it.
			Integer netflowExportPort = UiUtils.runWithProgressWindow(() -> services.getRemotePropertiesService().getNetflowExportPort(nodeId), parent, "Retrieving netflow export port from node...");
			discoveryModel.setNetflowExportPort(netflowExportPort);
		} catch (Exception e) {
			LOGGER.error("", e);
			discoveryModel.setNetflowExportPort(null);
		}
		// The title is formed by appending the device's name or address to the fixed prefix.
		String wizardDialogTitle = EDIT_CISCO_DEVICE + nameOrAddress;
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);
		showStandardCiscoWizard(discoveryModel, wizardDialogTitle, parent, wizardUtils, services);

		// Process and return the single updated Device
		return updateDevicesIfFinished(discoveryModel, wizardUtils, parent);
	}

	/**
	 * Run configure cisco advanced dialog
	 */
	public static DeviceConfig showCiscoAdvanceWizard(DeviceConfig deviceConfig, DiscoveryModel discoveryModel, String nameOrAddress, Window parent, ClientServices services) {
		DeviceModel deviceModel = DeviceModel.buildModelToEditOrConfigure(deviceConfig);

		discoveryModel.addToAllDeviceModels(deviceModel);
		discoveryModel.addToSelectedDeviceModels(deviceModel);
		DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
		NodeId nodeId = getLocalNodeIdOrNodeIdForSerial(services, serial);
		discoveryModel.setNodeId(nodeId);

		try {
			Integer netflowExportPort = UiUtils.runWithProgressWindow(() -> services.getRemotePropertiesService().getNetflowExportPort(nodeId), parent, "Retrieving netflow export port from node...");
			discoveryModel.setNetflowExportPort(netflowExportPort);
		} catch (Exception e) {
			LOGGER.error("", e);
			discoveryModel.setNetflowExportPort(null);
		}

		String wizardDialogTitle = UPDATE_CISCO_ADVANCE + nameOrAddress;
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);
		showStandardCiscoWizard(discoveryModel, wizardDialogTitle, parent, wizardUtils, services);

		// Process and return the single updated Device
		return updateDevicesIfFinished(discoveryModel, wizardUtils, parent);
	}

	/**
	 * Returns null unless the wizard left both the discovery model and its single device finished;
	 * in that case the device is processed into a new DeviceConfig, pushed through updateDevices,
	 * and returned to the caller.
	 */
	private static DeviceConfig updateDevicesIfFinished(DiscoveryModel discoveryModel, AddDeviceWizardUtils wizardUtils, Window parent) {
		DeviceConfig newDeviceConfig = null;

		if (discoveryModel.getDiscoveryModelState().isFinished()) {
			DeviceModel deviceModel = discoveryModel.getSingleDevice();

			if (deviceModel.isFinished()) {
				newDeviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);
				wizardUtils.updateDevices(parent, newDeviceConfig);
			}
		}

		return newDeviceConfig;
	}

	/**
	 * Full single-device page sequence: SNMP connection, CLI configure and monitor credentials,
	 * interface, VLAN and feature selection, polling, review and confirmation. Every page shares
	 * the same discovery model, dialog and utils.
	 */
	private static void showStandardCiscoWizard(DiscoveryModel discoveryModel, String wizardDialogTitle, Window parent, AddDeviceWizardUtils wizardUtils, ClientServices services) {
		WizardDialog wizard = initWizardDialog(parent, wizardDialogTitle);

		PageList pages = new PageList();

		pages.append(new SnmpConnectionPage(discoveryModel, wizard, parent, wizardUtils, services, false, true));
		pages.append(new CliConfigureInfoPage(discoveryModel, wizard, parent, wizardUtils, services));
		pages.append(new CliMonitorInfoPage(discoveryModel, wizard, parent, wizardUtils, services));
		pages.append(new SelectInterfacePage(discoveryModel, wizard, services));
		pages.append(new SelectVlanPage(discoveryModel, wizard, services));
		pages.append(new SelectFeaturePage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new PollingPage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new ReviewConfigurationPage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new ConfirmationPage(discoveryModel, services));

		showWizard(wizard, pages);
	}

	/**
	 * Edits interfaces of a Cisco device without the connection or CLI pages; the SNMP test and
	 * validation run here, before the wizard, and the wizard appears only when both succeed.
	 * Returns the processed config, or null when checks fail, the wizard is not finished, or the
	 * test returns null.
	 */
	public static DeviceConfig showCiscoEditInterfaceWizard(DeviceConfig deviceConfig, DiscoveryModel discoveryModel, String nameOrAddress, Window parent, ClientServices services) {
		DeviceConfig newDeviceConfig = null;

		// The dialog is created early because the pages take it as a constructor argument, even
		// though it may never be shown.
		WizardDialog wizard = initWizardDialog(parent, EDIT_CISCO_DEVICE_INTERFACES + nameOrAddress);

		PageList pages = new PageList();

		DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
		NodeId nodeId = getLocalNodeIdOrNodeIdForSerial(services, serial);

		DeviceModel deviceModel = DeviceModel.buildModelToEdit(deviceConfig);
		discoveryModel.addToAllDeviceModels(deviceModel);
		discoveryModel.setNodeId(nodeId);

		try {
			Integer netflowExportPort = UiUtils.runWithProgressWindow(() -> services.getRemotePropertiesService().getNetflowExportPort(nodeId), parent, "Retrieving netflow export port from node...");
			discoveryModel.setNetflowExportPort(netflowExportPort);
		} catch (Exception e) {
			LOGGER.error("", e);
			discoveryModel.setNetflowExportPort(null);
		}
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);

		pages.append(new SelectInterfacePage(discoveryModel, wizard, services));
		pages.append(new SelectVlanPage(discoveryModel, wizard, services));
		pages.append(new SelectFeaturePage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new PollingPage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new ReviewConfigurationPage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new ConfirmationPage(discoveryModel, services));

		// A null result ends the method immediately with null, without showing any message.
		DeviceModel newDeviceModel = wizardUtils.snmpConnectionTestForDevice(nodeId, deviceModel, false, parent);

		if (newDeviceModel == null) {
			return null;
		}

		// Test results are copied into the registered model only when the SNMP test finished, so
		// later steps see the refreshed info, settings and properties.
		boolean connectionTestFinished = newDeviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();

		if (connectionTestFinished) {
			LOGGER.debug("device identified");
			deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
			deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
			deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
		}

		// check validation without adding or updating
		boolean okToContinue = newDeviceModel.getDeviceProperties().isIdentified();

		// Reset so that only a non-null validation whose test properties allow continuing can open
		// the wizard.
		if (okToContinue) {
			okToContinue = false;
			newDeviceModel = wizardUtils.validateDevice(discoveryModel.getNodeId(), discoveryModel.isEditConfigMode(), deviceModel, parent);
			if (newDeviceModel != null) {
				deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
				deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
				deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());
				TestProperties testProps = deviceModel.getConfigProperties().getTestProperties();

				// The test status is marked complete only when validateDevice returned a model;
				// this is what the later message choice depends on.
				deviceModel.setConfigProperties(
						deviceModel.getConfigProperties().withTestProperties(
								testProps.withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)
						)
				);
				// Continuing now depends on the test properties returned by validation.
				okToContinue = deviceModel.getConfigProperties().getTestProperties().isOkToContinue();
			}

			if (okToContinue) {
				// Blocks until the dialog closes; the device is processed afterwards, and only when
				// the model and device report finished.
				showWizard(wizard, pages);
				// Processing runs only after the dialog has closed with both the model and the
				// device finished; otherwise the method returns null.
				if (discoveryModel.getDiscoveryModelState().isFinished() && deviceModel.isFinished()) {
					newDeviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);
				}
			} else {
				// When validation returned null, the status was not marked complete here, so the
				// running-configuration message is shown. When validation returned a model that is
				// not ok to continue, the status is complete and the connect/validate message is
				// shown.
				if (!deviceModel.getConfigProperties().getTestProperties().isTestProcessState(TestProperties.TestProcessState.TESTS_COMPLETE)) {
					JOptionPane.showMessageDialog(parent, "Unable to retrieve Running Configuration for " + nameOrAddress, "Load Failed", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(parent, "Unable to connect to and/or validate device " + nameOrAddress, "Load Failed", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			// SNMP identification failed; the message names the device and appends the error text
			// carried by the test result.
			StringBuilder sb = new StringBuilder();

			sb.append(String.format("Unable to connect to %s using SNMP.", nameOrAddress));
			if (newDeviceModel != null) {
				sb.append("\n").append(newDeviceModel.getErrorMessage());
			}
			JOptionPane.showMessageDialog(parent, sb.toString());
		}

		return newDeviceConfig;
	}

	/**
	 * Run configure cisco devices dialog
	 */
	public static List<DeviceConfig> showMultiCiscoAdvanceWizard(ClientServices services, Window parent, DiscoveryModel discoveryModel) {
		// Multi-device variant: one dialog with SNMP settings, CLI credentials, validation,
		// features, polling, update commands and completion pages. After the dialog, it returns a
		// config for each validated device model.
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);
		WizardDialog wizardDialog = initWizardDialog(parent, UPDATE_CISCO_ADV_DEVICES_DIALOG_TITLE);
		PageList pages = new PageList();

		pages.append(new MultiDeviceSnmpSettingsPage(discoveryModel, wizardDialog, parent, wizardUtils, services));
		pages.append(new CliConfigureInfoPage(discoveryModel, wizardDialog, parent, wizardUtils, services));
		pages.append(new CliMonitorInfoPage(discoveryModel, wizardDialog, parent, wizardUtils, services));
		pages.append(new MultiDeviceValidationPage(discoveryModel, wizardDialog, wizardUtils, services));
		pages.append(new MultiDeviceSelectFeaturesPage(services, discoveryModel, wizardUtils, wizardDialog));
		pages.append(new MultiDevicePollingPage(services, discoveryModel, wizardUtils, wizardDialog));
		pages.append(new MultiDeviceUpdateCommandPage(discoveryModel, wizardDialog, services));
		pages.append(new MultiDeviceCompletionPage(discoveryModel, wizardDialog));

		// Blocks until the modal dialog closes.
		showWizard(wizardDialog, pages);

		List<DeviceConfig> deviceList = new ArrayList<>();
		// No finished check gates this loop; each validated model is processed, null configs are
		// dropped, and the list is empty when no model was validated.
		List<DeviceModel> filteredDeviceList = discoveryModel.getValidatedDeviceModels();

		for (DeviceModel deviceModel : filteredDeviceList) {

			DeviceConfig deviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);

			if (deviceConfig != null) {
				deviceList.add(deviceConfig);
			}
		}

		return deviceList;
	}

	/**
	 * Run edit wizard for non-cisco and non-cisco monitor-only device
	 */
	public static DeviceConfig showNonCiscoEditWizard(DeviceConfig deviceConfig, DiscoveryModel discoveryModel, String nameOrAddress, Window parent, ClientServices services) {
		// Same setup as the Cisco edit path, but with a shorter page list and no update step; the
		// config is only returned to the caller.
		DeviceModel deviceModel = DeviceModel.buildModelToEdit(deviceConfig);
		discoveryModel.addToAllDeviceModels(deviceModel);

		DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
		NodeId nodeId = getLocalNodeIdOrNodeIdForSerial(services, serial);
		discoveryModel.setNodeId(nodeId);

		try {
			Integer netflowExportPort = UiUtils.runWithProgressWindow(() -> services.getRemotePropertiesService().getNetflowExportPort(nodeId), parent, "Retrieving netflow export port from node...");
			discoveryModel.setNetflowExportPort(netflowExportPort);
		} catch (Exception e) {
			LOGGER.error("", e);
			discoveryModel.setNetflowExportPort(null);
		}

		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);

		// The vendor name is compared to "Cisco" ignoring case: a Cisco device here gets the
		// monitor-only title, and any other vendor gets the non-Cisco title.
		String title = discoveryModel.getSingleDevice().getDeviceInfoModel().getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco") ? EDIT_CISCO_MONITOR_DEVICE : EDIT_NON_CISCO_DEVICE;
		title = title + nameOrAddress;
		WizardDialog wizard = initWizardDialog(parent, title);

		PageList pages = new PageList();

		// Unlike the standard Cisco wizard, there are no CLI, feature or review pages, and the
		// connection page gets true as its first flag.
		pages.append(new SnmpConnectionPage(discoveryModel, wizard, parent, wizardUtils, services, true, true));
		pages.append(new SelectInterfacePage(discoveryModel, wizard, services));
		pages.append(new SelectVlanPage(discoveryModel, wizard, services));
		pages.append(new PollingPage(discoveryModel, wizard, wizardUtils, services));
		pages.append(new ConfirmationPage(discoveryModel, services));

		showWizard(wizard, pages);

		// Runs once the dialog has closed, and only when the model and device report finished.
		DeviceConfig newDeviceConfig = null;
		if (discoveryModel.getDiscoveryModelState().isFinished() && deviceModel.isFinished()) {
			newDeviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);
		}

		return newDeviceConfig;
	}

	/**
	 * Handles the interface edit wizard for non-cisco and non-cisco monitor only devices
	 */
	public static DeviceConfig showNonCiscoEditInterfaceWizard(DeviceConfig deviceConfig, DiscoveryModel discoveryModel, String nameOrAddress, Window parent, ClientServices services) {
		// Interface editor for non-Cisco and monitor-only devices: it runs the SNMP test with true
		// as its flag and shows only the interface, VLAN and confirmation pages, with no
		// validation step.
		DeviceModel deviceModel = DeviceModel.buildModelToEdit(deviceConfig);
		discoveryModel.addToAllDeviceModels(deviceModel);

		DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
		NodeId nodeId = getLocalNodeIdOrNodeIdForSerial(services, serial);
		discoveryModel.setNodeId(nodeId);

		try {
			Integer netflowExportPort = UiUtils.runWithProgressWindow(() -> services.getRemotePropertiesService().getNetflowExportPort(nodeId), parent, "Retrieving netflow export port from node...");
			discoveryModel.setNetflowExportPort(netflowExportPort);
		} catch (Exception e) {
			LOGGER.error("", e);
			discoveryModel.setNetflowExportPort(null);
		}
		AddDeviceWizardUtils wizardUtils = new AddDeviceWizardUtils(services);

		String title = discoveryModel.getSingleDevice().getDeviceInfoModel().getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco") ? EDIT_CISCO_MONITOR_DEVICE_INTERFACES : EDIT_NON_CISCO_DEVICE_INTERFACES;
		title = title + nameOrAddress;
		DeviceConfig newDeviceConfig = null;
		WizardDialog wizard = initWizardDialog(parent, title);

		PageList pages = new PageList();

		pages.append(new SelectInterfacePage(discoveryModel, wizard, services));
		pages.append(new SelectVlanPage(discoveryModel, wizard, services));
		pages.append(new ConfirmationPage(discoveryModel, services));

		// A null test result aborts the method with null and no message.
		DeviceModel newDeviceModel = wizardUtils.snmpConnectionTestForDevice(nodeId, deviceModel, true, parent);

		if (newDeviceModel == null) {
			return null;
		}

		boolean connectionTestFinished = newDeviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();

		if (connectionTestFinished) {
			LOGGER.debug("device identified");
			deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
			deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
			deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
		}

		// check validation without adding and updating
		boolean okToContinue = newDeviceModel.getDeviceProperties().isIdentified();

		// Identification alone gates the wizard here; no device validation runs before it is
		// shown.
		if (okToContinue) {
			showWizard(wizard, pages);
			if (discoveryModel.getDiscoveryModelState().isFinished() && deviceModel.isFinished()) {
				newDeviceConfig = wizardUtils.processDevice(discoveryModel, deviceModel);
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("Error while testing the device: %s.", nameOrAddress));
			// Builds an error message from the device name plus the test's error text.
			if (newDeviceModel != null) {
				sb.append("\n").append(newDeviceModel.getErrorMessage());
			}
			JOptionPane.showMessageDialog(parent, sb.toString());
		}

		return newDeviceConfig;
	}

	/**
	 * Get the localNodeId or the Node it belongs to
	 */
	private static NodeId getLocalNodeIdOrNodeIdForSerial(ClientServices clientServices, DeviceSerial serial) {
		// A device without a serial, or one the config manager maps to no node, falls back to the
		// local node.
		if (serial == null) {
			return clientServices.getNodeManager().getLocalNodeId();
		} else {
			NodeId nodeId = clientServices.getSdfConfigManager().getNodeIdForDevice(serial);

			if (nodeId == null) {
				return clientServices.getNodeManager().getLocalNodeId();
			}

			return nodeId;
		}
	}

	/**
	 * Initialize the wizardDialog
	 */
	private static WizardDialog initWizardDialog(Window parent, String title) {
		// The constructor is chosen by parent type so the modal dialog is owned by the parent
		// window. Each anonymous subclass adds a Help button to the standard button panel.
		WizardDialog wizard = null;
		if (parent instanceof Dialog) {
			wizard = new WizardDialog((Dialog)parent, title, true) {
				@Override
				public ButtonPanel createButtonPanel() {
					ButtonPanel panel = super.createButtonPanel();
					JButton helpButton = new JButton("Help");
					// Help calls showHelp on whichever page is current, so every page placed in
					// these wizards is expected to be an AbstractDeviceModelPage.
					helpButton.addActionListener(e -> ((AbstractDeviceModelPage) getCurrentPage()).showHelp());
					helpButton.setName("HELP");
					// The button is added under the "HELP" constraint, and its component name is
					// set to the same value.
					panel.add(helpButton, "HELP");

					return panel;
				}

			};
		} else if (parent instanceof JFrame) {
			wizard = new WizardDialog((JFrame)parent, title, true) {
				@Override
				public ButtonPanel createButtonPanel() {
					ButtonPanel panel = super.createButtonPanel();
					JButton helpButton = new JButton("Help");
					helpButton.addActionListener(e -> ((AbstractDeviceModelPage) getCurrentPage()).showHelp());
					helpButton.setName("HELP");
					panel.add(helpButton, "HELP");

					return panel;
				}

			};
		}

		return wizard;
	}

	/**
	 * Run and show the wizard dialog with the given page list
	 */
	private static void showWizard(WizardDialog wizard, PageList pages) {
		// Fixed 720x540, non-resizable and centred on screen. setVisible blocks because the dialog
		// is modal, and dispose releases it once the user closes it.
		wizard.setPageList(pages);
		wizard.setSize(720, 540);
		wizard.setResizable(false);
		UiUtils.centerWindow(wizard);
		wizard.setVisible(true);
		wizard.dispose();
	}
}
