/*
 * Builds the wizard page that validates the selected devices each time it opens and, when it
 * closes, decides which devices may go on. On opening, the page listener gives every selected
 * device fresh test properties, fills the table panel with those devices, and runs the discovery
 * manager's validation under a progress window. A process listener filtered by the generated
 * request id marks finished devices in the table. The results are then copied onto the local
 * device models by processResults, which also counts failures for the warning label, and
 * validationDone is set so that validateModelEarly returns true. Closing via NEXT keeps only the
 * devices whose test properties allow continuing, while closing via BACK resets every device's
 * config properties.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the page that shows the validation status of multiple devices.  It has a table
 * that contains one row per device that shows the device's validation status or results.
 */
public class MultiDeviceValidationPage extends AbstractDeviceModelPage {
    private static final Logger LOGGER = LogManager.getLogger();

    static final String VALIDATION_PAGE_TITLE = "Validating Devices";
    private static final String VALIDATION_PAGE_INSTRUCTION =
            "The following devices are being validated. You can review each device's status in the " +
                    "table below. If a validation issue occurs, click on the description field to view " +
                    "additional details.";

    /** Indicate if the validation has been run. It is used to control the enabling and
     * disabling of the next button. */
    private boolean validationDone;

    /**
     * Parent for the progress window and the error dialogs, and also handed to the table panel.
     */
    private final WizardDialog wizardDialog;

    private final ClientServices clientServices;

    /**
     * Created once and reused for every opening of the page; resetPanel clears it before each new
     * run, and createWizardContent places this same instance on screen.
     */
    private final MultiDeviceValidationPanel multiDeviceValidationPanel;
    private final AddDeviceWizardUtils wizardUtils;

    public MultiDeviceValidationPage(DiscoveryModel discoveryModel, WizardDialog wizardDialog,
                                     AddDeviceWizardUtils wizardUtils, ClientServices clientServices) {

        super(VALIDATION_PAGE_TITLE, VALIDATION_PAGE_INSTRUCTION, discoveryModel);

        // Each collaborator is checked for null before any field is assigned; the discovery model
        // is checked by the superclass constructor instead.
        ValidationUtils.checkNull(wizardDialog);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(clientServices);

        // Stays false until a run's results have been applied on the event thread, and
        // validateModelEarly returns it.
        this.validationDone = false;
        this.wizardDialog = wizardDialog;
        this.clientServices = clientServices;
        this.wizardUtils = wizardUtils;

        this.multiDeviceValidationPanel = new MultiDeviceValidationPanel(this.wizardDialog);

        this.setupWizardButtons();

        // Only the opening and closing cases do work; every other event id falls through to the
        // default case and is ignored.
        this.addPageListener(new PageListener() {
            public void pageEventFired(PageEvent pageEvent) {
                // The source component's name, such as NEXT or BACK, is only used in the closing
                // case to tell which button closed the page.
                final Component source = (Component) pageEvent.getSource();
                String sourceName = null;
                if (source != null) {
                    sourceName = source.getName();
                }
                switch (pageEvent.getID()) {

                    // Page is opening
                    case 3199: {
                        initialFocus();
                        callUpdateForm();

                        // Disable the next button while the validation runs
                        fireButtonEvent(3302, "NEXT");

                        // Reset here so that reopening the page after an earlier successful run
                        // reports not done until the new results arrive.
                        validationDone = false;

                        final List<DeviceModel> selectedList = discoveryModel.getSelectedDeviceModelsSorted();

                        // Reset the list of device in the UI
                        multiDeviceValidationPanel.resetPanel();

                        multiDeviceValidationPanel.setupDeviceTable(selectedList);

                        // Each selected device starts with empty test properties, so results from
                        // an earlier run cannot pass the isOkToContinue check when the page
                        // closes.
                        for (DeviceModel selectedDevice : selectedList) {

                            // Reset the test properties that will be stored in the device's properties
                            selectedDevice.setConfigProperties(selectedDevice.getConfigProperties().withTestProperties(new TestProperties()));
                        }

                        // One id ties the validation call, its cancellation and the listener
                        // together; the listener ignores events that carry any other id, such as
                        // events from another request.
                        final UUID requestId = clientServices.getDiscoveryManager().generateRequestId();

                        // Start events are only logged, while each end event moves that device's
                        // table row, keyed by IP address, into a waiting-for-results state.
                        final DeviceDiscoveryManagerProcessListener processListener = new DeviceDiscoveryManagerProcessListener() {

                            @Override
                            public void deviceStartEvent(UUID deviceStartEventId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
                                if (deviceStartEventId.equals(requestId)) {
                                    LOGGER.debug("validation started: {}", deviceStartDiscoveryEvent::getIpAddress);
                                }
                            }

                            @Override
                            public void deviceEndEvent(UUID deviceEndEventId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
                                if (deviceEndEventId.equals(requestId)) {
                                    LOGGER.debug("validation end: {}", deviceStartDiscoveryEvent::getIpAddress);
                                    multiDeviceValidationPanel.setTestCompleteWaitingForResults(deviceStartDiscoveryEvent.getIpAddress());
                                }
                            }
                        };

                        // Show the progress window

                        try {
                            // Cancelling from the progress window sends a cancel for the same
                            // request id through the asynchronous discovery manager.
                            final DiscoveryManagerResult discoveryManagerResult = UiUtils.runWithProgressWindow(new Cancellable<DiscoveryManagerResult>() {
                                @Override
                                public DiscoveryManagerResult call() throws Exception {
                                    // All device models are passed in sorted order, not only the
                                    // selected ones, together with the model's node id and
                                    // edit-config flag.
                                    return clientServices.getDiscoveryManager().validateDevices(requestId, discoveryModel.getNodeId(),
                                            discoveryModel.isEditConfigMode(),
                                            discoveryModel.getAllDeviceModelsSorted(), processListener);
                                }

                                @Override
                                public void cancel() {
                                    clientServices.getDiscoveryManagerAsync().cancelRequest(requestId, null);
                                }
                            }, wizardDialog, "Determining Device Capabilities");

                            // This must be executed after the progress window has finished

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Results are applied first, then validationDone is set, and
                                    // only then are the buttons updated, so the update runs with
                                    // the flag already true.
                                    processResults(discoveryManagerResult.getDiscoveredDevices());

                                    validationDone = true;

                                    updateNextAndFinishButton();

                                    // An incomplete result still has its devices applied above;
                                    // the panel is told about the cancellation afterwards.
                                    if (!discoveryManagerResult.isCompleted()) {
                                        multiDeviceValidationPanel.cancel();
                                    }
                                }
                            });
                        } catch (NodeUnavailableException nue) {
                            // The node name makes the message readable. For example, a node named
                            // lab1 gives "Node service unavailable for node lab1", and with no
                            // NodeInfo the node id's string is used instead.
                            String nodeName = null;
                            NodeId nodeId = discoveryModel.getNodeId();
                            NodeInfo nodeInfo = clientServices.getNodeManager().getNodeInfo(nodeId);
                            if (nodeInfo != null) {
                                nodeName = nodeInfo.getName();
                            }

                            final String errorMessage = "Node service unavailable for " +
                                    (nodeName == null ? nodeId.toString() : "node " + nodeName);

                            // In this path no results are applied and validationDone stays false,
                            // so the page does not count as validated.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(wizardDialog, errorMessage,
                                            "Error setting up devices", JOptionPane.ERROR_MESSAGE);
                                }
                            });

                        } catch (Exception e) {
                            // Any other failure is logged and reported to the user. No results are
                            // applied and validationDone stays false.
                            LOGGER.error("Device validation failed", e);

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(wizardDialog,
                                            "Device validation failed. See the log for details.",
                                            "Error validating devices", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }

                        // Re-enable the next button at the end of the validation process
                        fireButtonEvent(3301, "NEXT");
                        // These button events follow the try block, so they are sent on every
                        // path, including both failure handlers.
                        fireButtonEvent(3307, "NEXT");
                        fireButtonEvent(3306, "NEXT");
                        break;
                    }

                    // Page is closing
                    case 3200: {
                        // Closing is allowed by default; only the NEXT path with no validated
                        // devices turns it off again.
                        setAllowClosing(true);

                        if (sourceName != null) {
                            if (sourceName.equals("NEXT")) {
                                // The validated list is rebuilt from scratch on each NEXT, so
                                // devices kept on an earlier close do not pile up, and a device
                                // whose test properties are not ok to continue is left out.
                                discoveryModel.clearVaildatedDeviceModels();
                                List<DeviceModel> selectedDeviceList = discoveryModel.getSelectedDeviceModelsSorted();
                                for (DeviceModel deviceModel : selectedDeviceList) {
                                    TestProperties testProp = deviceModel.getConfigProperties().getTestProperties();
                                    if (testProp.isOkToContinue()) {
                                        discoveryModel.addToValidatedDeviceModels(deviceModel);
                                    }
                                }

                                // For example, with three selected devices and none ok to
                                // continue, the list is empty, the dialog is shown and the page
                                // stays open.
                                if (discoveryModel.getValidatedDeviceModels().isEmpty()) {
                                    JideOptionPane.showMessageDialog(wizardDialog, "No valid devices available to continue.",
                                            "Unable to Continue", JOptionPane.ERROR_MESSAGE);
                                    setAllowClosing(false);
                                }
                            } else if (sourceName.equals("BACK")) {
                                // BACK replaces the config properties of all devices, not only the
                                // selected ones, which discards every test result.
                                List<DeviceModel> deviceList = discoveryModel.getAllDeviceModels();
                                for (DeviceModel deviceModel : deviceList) {
                                    deviceModel.setConfigProperties(new ConfigProperties());
                                }
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        });
    }

    // This label is used to display error status while the wizard page panel is in scope
    private JLabel errorLabel = new JLabel("");

    /**
     * Each discovered model is matched to the local model by unique id, and its info, settings and
     * config properties are copied across for the later wizard pages. A device counts as failed
     * only when its critical test state is not completed or successful with errors.
     */
    private void processResults(List<DeviceModel> discoveredDeviceModels) {
        int failures = 0;

        for (DeviceModel discoveredDeviceModel : discoveredDeviceModels) {

            DeviceModel localModel = discoveryModel.getDeviceByUID(discoveredDeviceModel.getUniqueId());

            localModel.setDeviceInfoModel(discoveredDeviceModel.getDeviceInfoModel());
            localModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel());

            localModel.setConfigProperties(discoveredDeviceModel.getConfigProperties());

            TestProperties testProperties = discoveredDeviceModel.getConfigProperties().getTestProperties();
            TestProperties.CriticalTestsState state = testProperties.getCriticalTestState();
            if (state.equals(TestProperties.CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED) ||
                    state.equals(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS)) {
                failures++;
            }

            // The row is updated from the local model after the copy, so the table and the model
            // agree.
            multiDeviceValidationPanel.setDeviceStatus(localModel );
        }

        // With one failure the label reads "Warning: 1 device failed validation.", with three
        // failures it reads "Warning: 3 devices failed validation.", and with zero failures it is
        // hidden.
        if (failures == 1) {
            errorLabel.setText("Warning: " + failures + " device failed validation.");
            errorLabel.setVisible(true);
            errorLabel.setForeground(Color.RED);
        } else if (failures > 1) {
            errorLabel.setText("Warning: " + failures + " devices failed validation.");
            errorLabel.setVisible(true);
            errorLabel.setForeground(Color.RED);
        } else {
            errorLabel.setVisible(false);
        }
    }

    @Override
    protected boolean validateModelEarly() {
        // Stays false while a run is pending and after a run that threw, since only the successful
        // path sets the flag.
        return this.validationDone;
    }

    @Override
    public void showHelp() {
        // Opens the general user guide topic rather than a topic for this page.
        SdfHelpUtil.getInstance().showHelp("User_Guide");
    }

    public JComponent createWizardContent() {
        // Create a JPanel to contain the table and status label
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout());

        // The table takes the full width on its own row, and the warning label sits right-aligned
        // under it.
        panel.add(multiDeviceValidationPanel, "wrap, pushx, growx");

        panel.add(errorLabel, "wrap, align right");

        // Create the "Export..." button which is placed at the bottom of the panel
        JButton button = new JButton("Export");
        // setAction takes the button's text from the action, so the label is set again afterwards
        // to keep this wording.
        button.setAction(new ExportDeviceValidationInfoAction(button, multiDeviceValidationPanel, clientServices));
        button.setText("Export Validation Details...");
        // pushy takes up the spare height, which keeps the export button at the bottom of the
        // panel.
        panel.add(button, "pushy, aligny bottom");

        return panel;
    }

}
