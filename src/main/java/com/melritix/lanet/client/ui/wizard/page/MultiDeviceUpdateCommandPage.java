/*
 * Generates configuration update commands for the validated devices in a DiscoveryModel, shows
 * them in a table, and lets the user apply them or choose manual configuration. Event 3199 from
 * NEXT resets config properties, fetches commands through AddDeviceWizardUtils, and copies the
 * results back onto the model's devices by unique id. It then sets each device's status flags and
 * warns about NetFlow export limits. Pressing the send button runs runUpdate, which applies the
 * commands and reports failures. updatesDone, set by both paths, gates validateModelEarly unless
 * manual configuration is selected. Event 3200 from NEXT writes that manual choice onto every
 * validated device.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceUpdateCommandPage extends AbstractDeviceModelPage {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MULTI_DEVICE_UPDATE_PAGE_TITLE = "Update Device";
    private static final String MULTI_DEVICE_UPDATE_PAGE_INSTRUCTION
            = "The selected devices will be updated based on the configuration changes if necessary.\n"
            + " You may choose to manually configure the devices.\n\n"
            + "Warning: once update processes have been started you will not be able to return to earlier screens. Learn more about each feature in the Help section.";

    private final WizardDialog wizardDialog;
    private final ClientServices clientServices;
    private final boolean qosMonitorLicenseSupport;
    private final boolean netflowLicenseSupport;
    private final AddDeviceWizardUtils wizardUtils;
    private final MultiDeviceUpdateCommandPanel multiDeviceUpdateCommandPanel;

    /**
     * True when generation found no device needing updates, or when the last runUpdate result
     * completed; validateModelEarly ignores it while manual configuration is selected.
     */
    private boolean updatesDone = false;
    /**
     * Rebuilt in sorted order each time generation completes, and handed to the panel table.
     */
    private ArrayList<DeviceModel> validatedDeviceModels = new ArrayList<DeviceModel>();

    public MultiDeviceUpdateCommandPage(final DiscoveryModel discoveryModel, final WizardDialog wizardDialog, final ClientServices clientServices) {
        super(MULTI_DEVICE_UPDATE_PAGE_TITLE, MULTI_DEVICE_UPDATE_PAGE_INSTRUCTION, discoveryModel);
        ValidationUtils.checkNull(wizardDialog);
        ValidationUtils.checkNull(clientServices);

        this.wizardDialog = wizardDialog;
        // The utils object is built here from clientServices, not passed in as on the SNMP page.
        this.wizardUtils = new AddDeviceWizardUtils(clientServices);
        this.qosMonitorLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        this.netflowLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        this.clientServices = clientServices;

        this.multiDeviceUpdateCommandPanel = new MultiDeviceUpdateCommandPanel(wizardDialog);
        this.multiDeviceUpdateCommandPanel.addRadioButtonListener(new ConfigureRadioActionListeners());
        this.multiDeviceUpdateCommandPanel.addSendButtonListener(new SendConfigActionListeners());

        super.addPageListener(new PageListener() {
            @Override
            public void pageEventFired(final PageEvent pageEvent) {
                final Component source = (Component) pageEvent.getSource();
                final String sourceName = (source != null ? source.getName() : null);
                switch (pageEvent.getID()) {

                    case 3199:
                        initialFocus();
                        callUpdateForm();

                        setupWizardButtons();
                        // Generation only happens when the source name contains NEXT; any other
                        // arrival keeps the existing table, flags and updatesDone.
                        if (sourceName != null && sourceName.contains("NEXT")) {
                            multiDeviceUpdateCommandPanel.setSendUpdateCommands();

                            int devicesNeededToBeUpdated = 0;
                            final ArrayList<Pair<String, Ipv4Address>> exportExceededList = new ArrayList<>();
                            discoveryModel.getDiscoveryModelState().setCancelled(false);

                            // Config properties are reset before regeneration, so devices missing
                            // from the result do not keep flags from an earlier pass.
                            discoveryModel.resetConfigProperties();
                            multiDeviceUpdateCommandPanel.resetPanel();// make a blank table
                            // The table is first filled in model order so it shows devices while
                            // commands are generated; it is rebuilt from the sorted list once the
                            // result completes.
                            multiDeviceUpdateCommandPanel.setupDeviceTable(discoveryModel.getValidatedDeviceModels()); // populate the table with the valid devices

                            final DiscoveryManagerResult discoveryManagerResult = wizardUtils.getDeviceUpdateCommands(discoveryModel.getNodeId(), discoveryModel.getValidatedDeviceModels(), wizardDialog);

                            // Result devices are matched to the model's own instances by unique
                            // id, so the table and later steps see the new properties.
                            for (final DeviceModel deviceModel : discoveryManagerResult.getDiscoveredDevices()) {
                                final DeviceModel localDevice = discoveryModel.getDeviceByUID(deviceModel.getUniqueId());
                                localDevice.setConfigProperties(deviceModel.getConfigProperties());
                            }

                            // An incomplete result forces manual configuration; the page then
                            // fires 3306 for NEXT after warning the user.
                            if (!discoveryManagerResult.isCompleted()) { // CANCELED?
                                multiDeviceUpdateCommandPanel.setManualConfigOnly();
                                JOptionPane.showMessageDialog(wizardDialog, "Generating Updates Canceled. \nDevices must be manually configured",
                                        "Device will not be Configured.", JOptionPane.WARNING_MESSAGE);
                                updateNextAndFinishButton();
                                fireButtonEvent(3306, "NEXT");
                            }
                            else {
                                // Cleared first so that entering this page again does not add the
                                // same devices twice.
                                validatedDeviceModels.clear();
                                for (final DeviceModel deviceModel : discoveryModel.getValidatedDeviceModelsSorted()) {
                                    if (deviceModel.getConfigProperties().getNetflowProperties().isNetFlowExportExceeded()) {
                                        exportExceededList.add(new ImmutablePair<>(deviceModel.getDeviceInfoModel().getSystemName(),
                                                deviceModel.getDeviceInfoModel().getAddress()));
                                    }
                                    validatedDeviceModels.add(deviceModel);

                                    // A null command list marks UPDATE_ERRORS and is not counted,
                                    // so if both of 2 devices have null commands the count stays
                                    // 0. In that case updatesDone becomes true.
                                    if (deviceModel.getConfigProperties().getUpdateCommands() == null) {
                                        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_ERRORS, true));
                                    }
                                    else if (deviceModel.getConfigProperties().getStatusFlag(ConfigProperties.ConfigStatusFlag.HAS_UPDATES)) { // update is necessary
                                        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL, false));
                                        devicesNeededToBeUpdated++;
                                    }
                                    else { // no updates were needed
                                        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL, true));
                                    }
                                }
                                // warn about devices whose NetFlow export limit is exceeded
                                if (!exportExceededList.isEmpty()) {
                                    final int netflowPort = discoveryModel.getNetflowExportPort();
                                    wizardUtils.showNetflowExportExceededWarningDialog(UiUtils.getParentWindow(MultiDeviceUpdateCommandPage.this), netflowPort,
                                            exportExceededList);
                                }

                                multiDeviceUpdateCommandPanel.setupDeviceTable(validatedDeviceModels);
                                multiDeviceUpdateCommandPanel.saveUpdateCommands();
                                // updatesDone is true when the count stays at zero.
                                updatesDone = (devicesNeededToBeUpdated == 0); // all devices are already updated!
                                // Receives updatesDone as its argument.
                                multiDeviceUpdateCommandPanel.enableUpdateControls(updatesDone);
                            }
                            updateNextAndFinishButton();
                        }
                        break;
                    case 3200:
                        if (sourceName != null && sourceName.equals("NEXT")) {
                            // Read once, so every validated device gets the same MANUAL_CONFIG
                            // setting.
                            final boolean manualConfig = multiDeviceUpdateCommandPanel.isManualConfig();
                            for (final DeviceModel device : discoveryModel.getValidatedDeviceModels()) {
                                device.setConfigProperties(device.getConfigProperties()
                                        .withSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG, manualConfig));
                            }
                            // Only NEXT grants closing here; other named sources leave the closing
                            // permission unchanged.
                            setAllowClosing(true);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected boolean validateModelEarly() {
        // Manual configuration lets the user proceed at once; otherwise the user must wait until
        // updates are done or none were needed.
        if (multiDeviceUpdateCommandPanel.isManualConfig()) {
            return true;
        } else {
            return (updatesDone);
        }
    }

    private void runUpdate() {
        final DiscoveryManagerResult discoveryManagerResult = wizardUtils.updateDeviceConfig(discoveryModel.getNodeId(), discoveryModel.getValidatedDeviceModels(),
                wizardDialog);
        // A cancelled or incomplete run leaves updatesDone false, so NEXT stays gated unless
        // manual configuration is selected.
        updatesDone = discoveryManagerResult.isCompleted();
        int failures = 0;

        for (final DeviceModel deviceModel : discoveryManagerResult.getDiscoveredDevices()) {
            final DeviceModel localdevice = discoveryModel.getDeviceByUID(deviceModel.getUniqueId());
            // The model's own instance gets the new properties before the panel status and message
            // are set from it.
            localdevice.setConfigProperties(deviceModel.getConfigProperties());
            multiDeviceUpdateCommandPanel.setDeviceStatus(localdevice);
            multiDeviceUpdateCommandPanel.setDeviceMessage(localdevice, deviceModel.getErrorMessage());

            final ConfigProperties configProp = deviceModel.getConfigProperties();
            // A failure is counted only for a device in UPDATE_COMPLETED without
            // UPDATE_SUCCESSFUL. For example, with 4 devices, 2 completed with 1 unsuccessful and
            // 2 not completed, failures is 1 and the text is the singular warning.
            final boolean updateComplete = configProp.isState(ConfigProperties.ConfigureState.UPDATE_COMPLETED);
            if (updateComplete) {
                final boolean successful = configProp.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL);
                if (!successful) {
                    failures++;
                }
            }
        }

        String text = "";
        if (failures == 1) {
            text += "Warning: " + Integer.toString(failures)+ " device failed to update.";
        }
        else if (failures > 1) {
            text += "Warning: " + Integer.toString(failures)+ " devices failed to update.";
        }
        else {
            // No failures gives an empty text, which clears any earlier warning on the panel.
            text = "";
        }

        multiDeviceUpdateCommandPanel.setErrorText(text);
        multiDeviceUpdateCommandPanel.populateResultMap();
    }

    @Override
    public void showHelp() {
        SdfHelpUtil.getInstance().showHelp("Configuring_Overview");
    }

    public JComponent createWizardContent() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout());
        // The update panel spans the width; the export button sits at the bottom below it.
        panel.add(multiDeviceUpdateCommandPanel, "wrap, growx, pushx");
        JButton button = new JButton("");
        // The export action is bound to the update panel, which supplies the commands it exports.
        button.setAction(new ExportDeviceUpdateCommandAction(button, multiDeviceUpdateCommandPanel, clientServices));
        button.setText("Export Update Commands...");
        panel.add(button, "pushy, aligny bottom, gaptop 5");
        return panel;
    }

    class ConfigureRadioActionListeners implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Only radio button events refresh the buttons, because switching manual configuration
            // changes what validateModelEarly returns.
            if (e.getSource() instanceof JRadioButton) {
                updateNextAndFinishButton();
            }
        }
    }

    class SendConfigActionListeners implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if (e.getSource() instanceof JButton) {
                // Fired before runUpdate, so BACK and CANCEL are handled before the update starts.
                fireButtonEvent(3302, "BACK");	// can't go back now
                fireButtonEvent(3302, "CANCEL");
                runUpdate();
                // Called with true whatever the outcome of runUpdate.
                multiDeviceUpdateCommandPanel.enableUpdateControls(true);
            }
            // Runs for any event source, so the NEXT state is recomputed from the new updatesDone
            // even when no update ran.
            updateNextAndFinishButton();
            fireButtonEvent(3306, "NEXT");
        }
    }

}
