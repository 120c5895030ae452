/*
 * Runs the add/edit device wizard page that collects a node and SNMP connection details, tests the
 * device and decides whether the wizard may move on. SnmpConnectionPanel holds the user's input.
 * panelUpdateEvent and updateModel copy it into the page's fields. The page listener acts when the
 * page opens and when NEXT closes it. Devices that do not use SNMP are handed to the vtap add/edit
 * dialog, and the wizard is then disposed. Other devices have their settings written into the
 * DiscoveryModel and their connection tested, and the page may close only if the device is
 * identified. savePageRecord stores the node and settings through wizardUtils, so updateForm can
 * restore them when the page is shown again.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.client.ui.wizard.AddEditVtapDialog;
import com.melritix.lanet.client.ui.wizard.component.SnmpConnectionPanel;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpConnectionPage extends AbstractDeviceModelPage implements WizardPanelListener {

    private static final Logger LOGGER = LogManager.getLogger();

    // constants
    private static final String SNMP_SETTINGS = "Snmp Connection Settings";
    /**
     * Keys under which savePageRecord stores values in the page record and updateForm reads them
     * back; both methods must use the same strings.
     */
    private static final String NODE_ID = "Node ID";

    // services
    private final ClientServices clientServices;
    private final AddDeviceWizardUtils wizardUtils;

    // local fields
    private final WizardDialog wizardDialog;
    private final Window parent;
    /**
     * Passed unchanged to wizardUtils.snmpConnectionTestForDevice when NEXT is pressed.
     */
    private final boolean isInterfacesNeeded;

    // panels
    private final SnmpConnectionPanel snmpConnectionPanel;

    // data entered
    private NodeId nodeId = null;
    /**
     * These hold the last valid panel input: updateModel only overwrites them while the panel
     * reports validInfo, so invalid edits leave the previous values in place.
     */
    private SnmpConnectionInfo snmpConnectionInfo = null;
    private SnmpConnectionSettings snmpConnectionSettings = null;
    /**
     * When true, savePageRecord stores null for the settings, and updateForm reads a null back as
     * "use defaults".
     */
    private boolean useDefaults = false;
    /**
     * panelUpdateEvent sets this from panel validity, and the NEXT handling then overwrites it
     * with the identification result; validateModelEarly and setAllowClosing both read it.
     */
    private boolean okToContinue = false;

    /**
     * allowNoSnmpOption only reaches the panel. The four checked arguments are rejected when null,
     * while discoveryModel is handed straight to the superclass.
     */
    public SnmpConnectionPage(final DiscoveryModel discoveryModel, WizardDialog wizardDialog, Window parent, AddDeviceWizardUtils wizardUtils,
                              ClientServices clientServices, boolean isInterfacesNeeded, boolean allowNoSnmpOption) {

        super("Device Connection Information", "Enter the SNMP connection information. ", discoveryModel);

        ValidationUtils.checkNull(wizardDialog);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(clientServices);

        // data members
        this.wizardDialog = wizardDialog;
        this.parent = parent;
        this.clientServices = clientServices;
        this.wizardUtils = wizardUtils;
        this.isInterfacesNeeded = isInterfacesNeeded;

        this.snmpConnectionPanel = new SnmpConnectionPanel(this.clientServices, this.parent, allowNoSnmpOption);
        // Registers this page so that every panel edit reaches panelUpdateEvent and keeps the
        // fields current.
        this.snmpConnectionPanel.addWizardPanelListener(this);

        addPageListener(new PageListener() {
            public void pageEventFired(PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                // The source may be null; its name is compared with the "BACK" and "NEXT" button
                // names below.
                String sourceName = source != null ? source.getName() : null;

                switch (pageEvent.getID()) {
                // page opened
                case 3199:
                    // nodeId is refreshed from the panel before the form update, so the edit-mode
                    // lookup below uses the panel's current node.
                    nodeId = snmpConnectionPanel.getNodeId();
                    initialFocus();
                    callUpdateForm();
                    // Returning via BACK in add mode discards the device models, so the next NEXT
                    // builds a fresh one from the current address.
                    if (sourceName != null && sourceName.equals("BACK") && discoveryModel.isAddConfigureMode()) {
                        LOGGER.debug("clearing device models");
                        discoveryModel.clearVaildatedDeviceModels();
                        discoveryModel.clearAllDeviceModels();
                    }
                    // In edit mode the device serial is found from node and IP, and the panel's
                    // no-SNMP flag follows the device's virtual setting; a badly formatted IP
                    // skips this step.
                    if (discoveryModel.isEditConfigMode()) {
                        SdfConfigManager configManager = clientServices.getSdfConfigManager();
                        if (Ipv4Address.checkIsFormatted(snmpConnectionPanel.getIpAddressText())) {
                            Ipv4Address editDevIp = new Ipv4Address(snmpConnectionPanel.getIpAddressText());
                            DeviceSerial deviceSerial = configManager.getDeviceSerialForAddress(nodeId, editDevIp);
                            boolean isVtap = clientServices.getSdfConfigManager().getDeviceSettings(deviceSerial).isVirtualDevice();

                            snmpConnectionPanel.setNotUsingSnmpSettings(isVtap);
                        }
                    }
                    break;

                // page closing
                case 3200:
                    // Only NEXT triggers testing; any other closing source leaves the page's state
                    // untouched.
                    if (sourceName != null && sourceName.equals("NEXT")) {
                        // prevent move to next until the device has been tested successfully
                        setAllowClosing(false);

                        // Every branch of this no-SNMP path returns, so the SNMP steps below never
                        // run for it and closing stays disallowed.
                        if (isNotUsingSnmpSettings()) {
                            String ipAddrString = snmpConnectionPanel.getIpAddressText();
                            // A malformed address returns silently with closing still blocked.
                            if (!Ipv4Address.checkIsFormatted(ipAddrString)) {
                                return;
                            }
                            Ipv4Address ipAddress = new Ipv4Address(ipAddrString);
                            SdfConfigManager configManager = clientServices.getSdfConfigManager();

                            NodeId nodeIdForVtap = snmpConnectionPanel.getNodeId();
                            final DeviceSerial deviceSerial = configManager.getDeviceSerialForAddress(nodeIdForVtap, ipAddress);
                            final NodeInfo nodeInfo = clientServices.getNodeManager().getNodeInfo(nodeIdForVtap);
                            final NodeState state = nodeInfo != null ? nodeInfo.getState() : null;
                            // A missing node, or one whose state is not STARTED, stops the move.
                            // The warning is queued with invokeLater so it appears after this
                            // event is handled.
                            if (nodeInfo == null || !NodeState.STARTED.equals(state)) {

                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = "Selected Node Unavailable";
                                        String msg = nodeInfo != null
                                                ? String.format("The node '%s' is unavailable.\nState: %s", nodeInfo.getName(), state)
                                                : "The selected node does not exist anymore.";
                                        JOptionPane.showMessageDialog(wizardDialog, msg, title, JOptionPane.WARNING_MESSAGE);
                                    };
                                });

                                return;
                            }

                            // In add mode, an address already known on the node only shows a
                            // notice. An unknown address opens the add-vtap dialog for it on the
                            // chosen node.
                            if (discoveryModel.isAddConfigureMode()) {
                                if (deviceSerial != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            JOptionPane.showMessageDialog(wizardDialog,
                                                    "Device: " + ipAddress.format() + " already exists within the application.", "Device Already Exists",
                                                    JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                    return;
                                } else {
                                    AddEditVtapDialog.showAddVtapDialog(clientServices.getClientActions().getMainFrame(), clientServices, ipAddress,
                                            nodeIdForVtap);
                                }
                            } else if (discoveryModel.isEditConfigMode()) {
                                AddEditVtapDialog.showEditVtapDialog(clientServices.getClientActions().getMainFrame(), clientServices, deviceSerial,
                                        nodeIdForVtap);
                            }
                            // The wizard is disposed once the vtap dialog call returns; any page
                            // records are left as they were.
                            wizardDialog.dispose();
                            return;
                        }

                        DeviceModel deviceModel = null;

                        // The global spec comes from useDefaults and the last valid settings, and
                        // the default flag is mirrored into the model state.
                        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils.resolveSettingsToSpec(useDefaults,
                                snmpConnectionSettings);
                        discoveryModel.setGlobalSnmpConnectionSettingsSpec(snmpConnectionSettingsSpec);
                        discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(useDefaults);

                        // Add mode refuses an address that already has a device serial on this
                        // node, resets the title and keeps the page open.
                        if (discoveryModel.isAddConfigureMode()) {
                            SdfConfigManager configManager = clientServices.getSdfConfigManager();

                            DeviceSerial deviceSerialForAddress = configManager.getDeviceSerialForAddress(nodeId, snmpConnectionInfo.getAddress());

                            if (deviceSerialForAddress != null) {
                                JOptionPane.showMessageDialog(wizardDialog,
                                        "Device: " + snmpConnectionInfo.getAddress().format() + " already exists within the application.", "Unable to Continue",
                                        JOptionPane.INFORMATION_MESSAGE);
                                wizardDialog.setTitle("Add Device");
                                return;
                            }

                            // A fresh model replaces whatever device models were there, so only
                            // this address is tested.
                            deviceModel = DeviceModel.buildModelCiscoAdd(snmpConnectionInfo.getAddress());

                            // A separate final copy exists because the lambda below cannot capture
                            // deviceModel, which is reassigned.
                            DeviceModel deviceModelFinal = deviceModel;
                            LOGGER.debug("adding device to discoveryModel: {}", () -> deviceModelFinal.getDeviceInfoModel().getAddress());
                            discoveryModel.clearAllDeviceModels();
                            discoveryModel.addToAllDeviceModels(deviceModel);

                        } else {
                            // Edit mode reuses the single device already held by the discovery
                            // model.
                            deviceModel = discoveryModel.getSingleDevice();
                        }

                        discoveryModel.setNodeId(nodeId);
                        // The port is fetched behind a progress window. Any exception is logged
                        // and stored as null, so a missing port does not stop the test.
                        try {
                            Integer netflowExportPort = UiUtils.runWithProgressWindow(new Callable<Integer>() {
                                @Override
                                public Integer call() {
                                    return clientServices.getRemotePropertiesService().getNetflowExportPort(nodeId);
                                }
                            }, parent, "Retrieving netflow export port from node...");

                            discoveryModel.setNetflowExportPort(netflowExportPort);
                        } catch (Exception e) {
                            LOGGER.error("", e);
                            discoveryModel.setNetflowExportPort(null);
                        }

                        // A checked Live Sensor box turns off QoS, IPSLA, routing and LAN polling.
                        // An unchecked box turns QoS polling back on and leaves the other flags as
                        // they are.
                        if (snmpConnectionPanel.isLiveSensorDevice()) {
                            // set device isLiveDevice to true when Live Sensor box is checked
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withLiveSensor(true));
                            // also set the other polling flags to false for Live Sensor devices
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableQosPoll(false));
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(false));
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableRoutingPoll(false));
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableLanPoll(false));
                        } else {
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withLiveSensor(false));
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableQosPoll(true));
                        }

                        // A null result ends the handling here with closing still disallowed and
                        // no page record saved.
                        DeviceModel newDeviceModel = wizardUtils.snmpConnectionTestForDevice(nodeId, deviceModel, isInterfacesNeeded, wizardDialog);

                        if (newDeviceModel == null) {
                            return;
                        }

                        // The tested model's info, settings and properties are copied only when
                        // the test reports finished. The virtual-device flag is set from the
                        // panel's no-SNMP state.
                        boolean deviceId = newDeviceModel.getDeviceProperties().getSnmpProperties().isConnectionTestFinished();

                        if (deviceId) {
                            LOGGER.debug("device identified");
                            deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
                            deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
                            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withIsVirtualDevice(isNotUsingSnmpSettings()));
                            deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
                        }

                        // Continuing depends on isIdentified, which is checked separately from
                        // isConnectionTestFinished above.
                        okToContinue = newDeviceModel.getDeviceProperties().isIdentified();

                        // On failure the message joins the address and the model's error text. In
                        // add mode the device models are cleared so a retry rebuilds them.
                        if (!okToContinue) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(String.format("Error while testing the device at %s.", snmpConnectionInfo.getAddress().format()));
                            sb.append("\n").append(newDeviceModel.getErrorMessage());

                            JOptionPane.showMessageDialog(wizardDialog, sb.toString(), "Error While Testing the Device",
                                    JOptionPane.ERROR_MESSAGE);
                            if (discoveryModel.isAddConfigureMode()) {
                                LOGGER.debug("clearing device models");
                                discoveryModel.clearVaildatedDeviceModels();
                                discoveryModel.clearAllDeviceModels();
                                wizardDialog.setTitle("Add Device");
                            }
                        }

                        if (discoveryModel.isAddConfigureMode()) {
                            wizardDialog.setTitle("Add Device - " + deviceModel.getDeviceInfoModel().getSystemName() + " ("
                                    + deviceModel.getDeviceInfoModel().getAddress().format() + ")");
                        }

                        // Closing is allowed only when the device was identified.
                        setAllowClosing(okToContinue);

                        // The record is saved whether or not the test succeeded, so BACK and NEXT
                        // keep the entered node and settings.
                        savePageRecord();

                        // In add mode, a non-Cisco device without Live Sensor gets "Select
                        // Interfaces" on the next button. A successful Live Sensor device gets
                        // "Enable Polling" in either mode. For Cisco devices without Live Sensor
                        // the label is not changed here.
                        if (okToContinue && discoveryModel.isAddConfigureMode() && !newDeviceModel.getDeviceInfoModel()
                                .getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco") && !snmpConnectionPanel.isLiveSensorDevice()) {
                            updateNextPageButton("Select Interfaces");
                        }

                        if (okToContinue && snmpConnectionPanel.isLiveSensorDevice()) {
                            updateNextPageButton("Enable Polling");
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        });
    }

    /**
     * A no-SNMP device only needs a formatted IPv4 address. Otherwise the page needs okToContinue
     * and settings captured from valid input.
     */
    @Override
    protected boolean validateModelEarly() {
        if (isNotUsingSnmpSettings() && Ipv4Address.checkIsFormatted(snmpConnectionPanel.getIpAddressText())) {
            return true;
        }

        return (okToContinue && snmpConnectionSettings != null);
    }

    /**
     * Update form when needed
     *
     */
    @Override
    public void updateForm() {

        // A saved page record takes precedence; its node and SNMP info are pushed back into the
        // panel, and a null SNMP info marks defaults.
        if (wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE)) {
            PageRecord pageRecord = wizardUtils.getPageRecord(AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE);

            if (pageRecord.hasControl(NODE_ID)) {
                NodeId nodeId = (NodeId) pageRecord.getControlValue(NODE_ID);
                snmpConnectionPanel.updateNodeId(nodeId, discoveryModel.isEditConfigMode());
            }

            if (pageRecord.hasControl(SNMP_SETTINGS)) {
                SnmpConnectionInfo snmpInfo = (SnmpConnectionInfo) pageRecord.getControlValue(SNMP_SETTINGS);
                boolean usingDefaults = snmpInfo == null;
                DeviceModel deviceModel = discoveryModel.getSingleDevice();
                boolean isLiveSensor = snmpConnectionPanel.isLiveSensorDevice();
                snmpConnectionPanel.updateSnmpConnectInfo(snmpInfo, usingDefaults, isLiveSensor, discoveryModel.isEditConfigMode(), deviceModel.getIpAddress());
            }
        } else if (discoveryModel.isSingleDevice() && discoveryModel.isEditConfigMode()) {
            final DeviceModel deviceModel = discoveryModel.getSingleDevice();

            boolean isLiveSensor = deviceModel.getDeviceSettingsModel().isLiveSensor();
            boolean useDefault = discoveryModel.getDiscoveryModelState().isUseDefaultSnmpSettings();
            final NodeId nodeId = discoveryModel.getNodeId();

            try {
                final SnmpConnectionSettings snmpConnectionSettings = UiUtils.runWithProgressWindow(
                        () -> clientServices.getConnectionSettingsManager().getEffectiveSnmpConnectionSettings(deviceModel.getSnmpConnectionSettingsSpec()),
                        parent,
                        "Resolving SNMP connection settings...");

                final SnmpConnectionInfo snmpConnectionInfo = snmpConnectionSettings.getConnectionInfo((Ipv4Address) deviceModel.getIpAddress());

                snmpConnectionPanel.updateNodeId(nodeId, true);
                snmpConnectionPanel.updateSnmpConnectInfo(snmpConnectionInfo, useDefault, isLiveSensor, true, deviceModel.getIpAddress());
            } catch (Exception e) {
                LOGGER.warn("Unable to acquire SNMP connection settings", e);
            }
        }

        // updateModel runs on every path, so the fields match whatever the panel now shows.
        updateModel();
    }

    @Override
    public void updateModel() {

        // For a no-SNMP device the fields keep their previous values.
        if (isNotUsingSnmpSettings()) {
            return;
        }

        // Checking Live Sensor marks the single device, if any; unchecking it does not clear the
        // flag here.
        if (snmpConnectionPanel.isLiveSensorDevice()) {
            DeviceModel device = discoveryModel.getSingleDevice();
            if (device != null) {
                device.setDeviceSettingsModel(device.getDeviceSettingsModel().withLiveSensor(true));
            }
        }

        // nodeId is refreshed even when the connection input is invalid.
        nodeId = snmpConnectionPanel.getNodeId();

        if (snmpConnectionPanel.validInfo()) {
            snmpConnectionInfo = snmpConnectionPanel.getSnmpConnectionInfo();
            snmpConnectionSettings = snmpConnectionInfo.getSettings();

            useDefaults = snmpConnectionPanel.usingDefaultSettings();
        }
    }

    /**
     * Delegates to the panel; the NEXT handling, validateModelEarly and updateModel all read this
     * value.
     */
    public boolean isNotUsingSnmpSettings() {
        return snmpConnectionPanel.isNotUsingSnmpSettings();
    }

    @Override
    public JComponent createWizardContent() {
        return snmpConnectionPanel;
    }

    @Override
    public void showHelp() {
        SdfHelpUtil.getInstance().showHelp("SNMP_Screen");
    }

    /**
     * Each call builds a new record, which is stored under its page key, from the current nodeId
     * and either null (defaults) or the last valid SNMP info.
     */
    public void savePageRecord() {
        PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE);
        pageRecord.setControlRecord(NODE_ID, nodeId);

        if (useDefaults) {
            pageRecord.setControlRecord(SNMP_SETTINGS, null);
        } else {
            pageRecord.setControlRecord(SNMP_SETTINGS, snmpConnectionInfo);
        }

        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }

    @Override
    public void panelUpdateEvent(WizardPanelEvent event) {
        // okToContinue follows panel validity before updateModel refreshes the fields; the buttons
        // are updated last, after the fields are current.
        okToContinue = snmpConnectionPanel.validInfo();
        updateModel();
        updateNextAndFinishButton();
    }
}
