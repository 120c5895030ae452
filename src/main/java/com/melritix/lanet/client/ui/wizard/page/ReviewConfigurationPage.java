/*
 * Shows the CLI commands the wizard plans to send to the single discovered device and lets the
 * user either send them or configure the device by hand. A page listener drives the flow. On event
 * 3199 it rebuilds the update commands through the wizard utilities, refreshes the text through
 * updateForm, may warn about the NetFlow export limit, then fires button events. On event 3200
 * from a component named "NEXT" it may push the commands through saveToDevice. The radio buttons
 * record the user's choice as the MANUAL_CONFIG flag through updateModel, and the push path reads
 * that flag back; every method works on discoveryModel.getSingleDevice().
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.MultilineLabel;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReviewConfigurationPage extends AbstractDeviceModelPage {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These three fields stay null until createWizardContent runs, so updateForm and updateModel
     * must not be called before the content is built.
     */
    private JRadioButton sendConfigurationsCommands;
    private JRadioButton manuallyConfigureButton;
    private JTextArea textArea;

    /**
     * Both license flags are read once in the constructor, so a later license change is not seen
     * by this page.
     */
    private final boolean qosLicenseSupported;
    private final boolean netflowLicenseSupported;
    private final ClientServices clientServices;
    private final AddDeviceWizardUtils wizardUtils;
    /**
     * Used as the parent of every message dialog and passed to each wizard utility call.
     */
    private WizardDialog wizardDialog;

    public ReviewConfigurationPage(final DiscoveryModel discoveryModel, final WizardDialog wizardDialog, final AddDeviceWizardUtils wizardUtils, final ClientServices clientServices) {
        super("Review Configuration", "The following commands will be sent to the device. Or you can choose to manually configure the device yourself.", discoveryModel);
        ValidationUtils.checkNull(wizardDialog);
        ValidationUtils.checkNull(discoveryModel);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(clientServices);
        this.wizardDialog = wizardDialog;
        this.clientServices = clientServices;
        this.qosLicenseSupported = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        this.netflowLicenseSupported = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        this.wizardUtils = wizardUtils;

        setupWizardButtons();
        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(final PageEvent pageEvent) {
                // The event source is cast to Component, so a source of another type throws
                // ClassCastException; a null source is allowed and checked below.
                final Component source = (Component) pageEvent.getSource();
                final DeviceModel deviceModel = ReviewConfigurationPage.this.discoveryModel.getSingleDevice();

                switch (pageEvent.getID()) {
                case 3199:
                    initialFocus();
                    callUpdateForm();

                    final String continueButton = "NEXT";
                    // This button event fires before the null-source check, so it runs even when
                    // the rebuild steps are skipped.
                    fireButtonEvent(3302, continueButton);

                    if (source != null) {

                        //only rebuild if successfully modified
                        if (deviceModel.getConfigProperties().getTestProperties().isOkToContinue()) {
                            // Emptying the command list first makes updateForm show the "No
                            // configuration command(s)" text and disable both radio buttons while
                            // the commands are rebuilt.
                            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withUpdateCommands(Collections.emptyList()));
                            updateForm();

                            // The validated list is reduced to just this device, and its update
                            // flags are reset, before new commands are requested for it.
                            discoveryModel.clearVaildatedDeviceModels();
                            discoveryModel.addToValidatedDeviceModels(deviceModel);
                            deviceModel.resetUpdateFlags();
                            final DeviceModel newDeviceModel = wizardUtils.getDeviceUpdateCommandsForDevice(discoveryModel.getNodeId(), deviceModel, wizardDialog);

                            // With a null result the device keeps its current config properties
                            // with the update commands cleared; otherwise the returned device's
                            // whole config properties replace the current ones.
                            if (newDeviceModel == null) {
                                deviceModel.setConfigProperties(deviceModel.getConfigProperties().clearUpdateCommands());
                            } else {
                                deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());
                            }
                        }

                        //warn if the NetFlow export limit has been exceeded
                        if (deviceModel.getConfigProperties().getNetflowProperties().isNetFlowExportExceeded()) {
                            // The port and the one-entry name/address list feed only the warning
                            // dialog, which is shown only when a NetFlow collector is configured
                            // on the device.
                            final int netflowPort = discoveryModel.getNetflowExportPort();
                            final List<Pair<String, Ipv4Address>> ipList = new ArrayList<>();
                            ipList.add(new ImmutablePair<>(deviceModel.getDeviceInfoModel().getSystemName(), deviceModel.getDeviceInfoModel().getAddress()));

                            if (deviceModel.isNetFlowCollectorConfigured()) {
                                wizardUtils.showNetflowExportExceededWarningDialog(wizardDialog, netflowPort, ipList);
                            }
                        }

                        // Closing is allowed again, and the form is refreshed with the rebuilt
                        // commands before the model is marked finished and the two final button
                        // events are fired.
                        setAllowClosing(true);
                        updateForm();

                        discoveryModel.getDiscoveryModelState().setFinished(true);
                        fireButtonEvent(3301, continueButton);
                        fireButtonEvent(3307, continueButton);

                    }
                    break;
                case 3200:
                    // The name is read only when a source exists, so a null source or a nameless
                    // source never reaches the push path.
                    final String sourceName = source != null ? source.getName() : null;
                    if (source != null) {
                        if (sourceName != null && sourceName.equals("NEXT")) {
                            discoveryModel.getDiscoveryModelState().setFinished(true);

                            //check if user selected manual config
                            DeviceModel device = discoveryModel.getSingleDevice();

                            final ConfigProperties configProp = device.getConfigProperties();

                            // A push needs a non-null, non-empty command list with MANUAL_CONFIG
                            // off; for example, after the user picks the manual radio button,
                            // updateModel has set the flag to true and nothing is sent.
                            if (configProp.getUpdateCommands() != null && !configProp.getUpdateCommands().isEmpty() && !configProp
                                    .getSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG)) {

                                final NetflowProperties netflowProp = configProp.getNetflowProperties();
                                final QosProperties qosProperties = configProp.getQosProperties();

                                // The push runs only when NBAR enabling has not succeeded, or when
                                // NetFlow is licensed and its enabling has not succeeded. For
                                // example, NBAR successful plus NetFlow licensed and successful
                                // skips the push; without a NetFlow license only the NBAR result
                                // decides.
                                if (!qosProperties.isEnableNbarSuccessful() || (netflowLicenseSupported && !netflowProp.isNetFlowEnableSuccesful())) {
                                    // Closing stays blocked while saving. saveToDevice re-allows
                                    // it when it returns.
                                    setAllowClosing(false);
                                    saveToDevice(device);
                                }
                            }
                        }
                    }
                    break;
                default:
                }
            }
        });
    }

    @Override
    public JComponent createWizardContent() {
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font("Courier", Font.PLAIN, 12));

        // The vertical scrollbar is always shown, and long command lines wrap at word boundaries.
        final JScrollPane textPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        textArea.setEnabled(true);
        // When the text area is disabled for manual configuration, its text is drawn in the page
        // background colour over the white area.
        textArea.setDisabledTextColor(super.getBackground());
        textArea.setBackground(Color.WHITE);

        //Set up radio button selection
        sendConfigurationsCommands = new JRadioButton("Send the configuration commands to device.");
        manuallyConfigureButton = new JRadioButton("I will manually configure the device myself.");
        final ButtonGroup group = new ButtonGroup();
        group.add(sendConfigurationsCommands);
        group.add(manuallyConfigureButton);
        // Sending is the default choice. Calling setSelected fires no action event, so
        // MANUAL_CONFIG is not written until the user clicks a button.
        sendConfigurationsCommands.setSelected(true);

        sendConfigurationsCommands.addActionListener(new ActionBean().setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                // The choice is written to the model before the text area is switched, so
                // MANUAL_CONFIG always matches the clicked button.
                updateModel();

                if (sendConfigurationsCommands.isSelected()) {
                    textArea.setEnabled(true);
                }
            }
        }));

        manuallyConfigureButton.addActionListener(new ActionBean().setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                updateModel();

                if (manuallyConfigureButton.isSelected()) {
                    textArea.setEnabled(false);
                }
            }
        }));

        final JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new JideBoxLayout(commandPanel, JideBoxLayout.Y_AXIS));
        commandPanel.add(sendConfigurationsCommands, JideBoxLayout.FIX);
        commandPanel.add(manuallyConfigureButton, JideBoxLayout.FIX);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.add(textPane, BorderLayout.CENTER);
        panel.add(commandPanel, BorderLayout.SOUTH);
        // Focus starts on the scroll pane holding the commands.
        setInitialFocusComponent(textPane);

        return panel;
    }

    /**
     * Pushes the update commands to the device, copies the returned config properties onto the
     * single device and reports a failure. A failure means the update completed but is not flagged
     * successful. A null result aborts with the cursor restored and closing re-allowed.
     */
    private void saveToDevice(final DeviceModel device) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        final DeviceModel deviceModel = discoveryModel.getSingleDevice();

        // The wait cursor stays up until this update returns; the cursor is restored and closing
        // re-allowed on both exit paths.
        final DeviceModel newDeviceModel = wizardUtils.updateDeviceConfigForDevice(discoveryModel.getNodeId(), deviceModel, wizardDialog);
        if (newDeviceModel == null) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            setAllowClosing(true);
            return;
        }

        LOGGER.debug("deviceModel: {}", deviceModel);
        LOGGER.debug("newDeviceModel: {}", newDeviceModel);

        deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());

        // The result is read back through the device parameter; the only caller passes
        // discoveryModel.getSingleDevice().
        final ConfigProperties configProperties = device.getConfigProperties();
        //report errors if failed update
        if (configProperties.isState(ConfigProperties.ConfigureState.UPDATE_COMPLETED) && !configProperties.getStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL)) {

            if (device.getErrorMessage().isEmpty() && configProperties.getConfigMessages().isEmpty()) {
                JOptionPane.showMessageDialog(wizardDialog, "Unreported configuration error occured. See system administrator.", "Error configuring device", JOptionPane.WARNING_MESSAGE);
            } else {
                final String title = "Error Executing Commands";
                // Configuration messages take priority, and the device error message is shown only
                // when there are none.
                final String message = configProperties.getConfigMessages().isEmpty() ? device.getErrorMessage() : configProperties.getConfigMessages();
                final JPanel messagePanel = new JPanel();
                messagePanel.setLayout(new BorderLayout());
                messagePanel.add(new JLabel("The following errors have been encountered:"), BorderLayout.NORTH);
                final JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
                // A fixed 400 by 300 scroll area keeps a long error list from stretching the
                // dialog.
                scrollPane.setPreferredSize(new Dimension(400, 300));
                messagePanel.add(scrollPane, BorderLayout.CENTER);
                JOptionPane.showMessageDialog(wizardDialog, messagePanel, title, JOptionPane.WARNING_MESSAGE);
            }
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setAllowClosing(true);
    }

    @Override
    protected void updateForm() {
        // This default text stays for an empty command list, and it also stays when CLI generation
        // throws.
        String content = "No configuration command(s) will be sent to the device.";
        final DeviceModel deviceModel = discoveryModel.getSingleDevice();

        // A null command list leaves only manual configuration, selected and locked. MANUAL_CONFIG
        // is not updated here because setSelected fires no action event.
        if (deviceModel.getConfigProperties().getUpdateCommands() == null) {
            content = "Build update commands cancelled. No configuration command(s) will be sent to the device. \n\nPlease configure your device manually.";
            sendConfigurationsCommands.setEnabled(false);
            manuallyConfigureButton.setSelected(true);
            manuallyConfigureButton.setEnabled(false);
        } else if (deviceModel.getConfigProperties().getUpdateCommands().isEmpty()) {
            // With an empty list nothing is sent either way, so both buttons are locked with
            // sending selected.
            sendConfigurationsCommands.setEnabled(false);
            sendConfigurationsCommands.setSelected(true);
            manuallyConfigureButton.setEnabled(false);

        } else {
            try {
                final StringBuffer buffer = new StringBuffer();
                // The update commands are turned into CLI text in the buffer; on
                // CliConfigureException the buttons keep their previous enabled state.
                ConfigUtils.generateCliCommands(deviceModel.getConfigProperties().getUpdateCommands(), buffer);
                content = buffer.toString();

                sendConfigurationsCommands.setEnabled(true);
                manuallyConfigureButton.setEnabled(true);
                sendConfigurationsCommands.setEnabled(true);
            } catch (final CliConfigureException cce) {
                LOGGER.error("", cce);

                //show error message
                JOptionPane.showMessageDialog(wizardDialog, cce, "Cli Configure", JOptionPane.ERROR_MESSAGE);
            }
        }

        // The text area is enabled on every refresh, even when the manual button is selected.
        textArea.setEnabled(true);
        textArea.setText(content);
    }

    @Override
    protected void updateModel() {
        final DeviceModel deviceModel = discoveryModel.getSingleDevice();
        // MANUAL_CONFIG is set to exactly the manual button's selected state, and the result
        // replaces the device's config properties.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withSettingsFlag(ConfigProperties.ConfigSettingsFlag.MANUAL_CONFIG, manuallyConfigureButton.isSelected()));
    }

    @Override
    protected boolean validateModelEarly() {
        // Always passes, so this page adds no early validation.
        return true;
    }

    @Override
    public void showHelp() {
        // Help opens the fixed "Enable_NBAR_Screen" topic.
        SdfHelpUtil.getInstance().showHelp("Enable_NBAR_Screen");
    }
}
