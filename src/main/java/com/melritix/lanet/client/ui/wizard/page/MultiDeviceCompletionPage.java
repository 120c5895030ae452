/*
 * Shows the last wizard page, listing the devices whose test properties report ok to continue, and
 * marks them finished when the wizard ends through FINISH. A page listener does the work. Event
 * 3199 sets up the buttons, rebuilds the device list from the discovery model and loads it into
 * the completion panel. Event 3200 allows closing and flags each listed device as finished. Event
 * 3201 flags the whole discovery state as finished. Event 3200 walks the list that the last 3199
 * filled, so the order in which these events fire matters.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceCompletionPage extends AbstractDeviceModelPage {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MULTI_DEVICE_COMPLETION_PAGE_TITLE = "Devices Configured";
    private static final String MULTI_DEVICE_COMPLETION_PAGE_INSTRUCTION =
            "The following devices have been configured. Learn more about each feature in the Help section.";


    private final WizardDialog wizardDialog;
    /**
     * Built once and returned by createWizardContent, so each loadCompletedPanel call updates the
     * component the wizard already shows.
     */
    private final MultiDeviceCompletionPanel completedPanel;

    /**
     * Holds only the devices that pass the filter on event 3199, in the order of
     * getValidatedDeviceModelsSorted. It is cleared and refilled each time that event fires.
     */
    private final List<DeviceModel> validatedDeviceModels;

    public MultiDeviceCompletionPage(DiscoveryModel model, WizardDialog wizardDialog) {
        super(MULTI_DEVICE_COMPLETION_PAGE_TITLE, MULTI_DEVICE_COMPLETION_PAGE_INSTRUCTION, model);
        this.wizardDialog = wizardDialog;
        completedPanel = new MultiDeviceCompletionPanel();
        validatedDeviceModels = new ArrayList<>();

        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                // The source can be null or have no name; the FINISH checks below then fail, and
                // only setAllowClosing still runs for 3200.
                String sourceName = source != null ? source.getName() : null;

                switch (pageEvent.getID()) {
                    case 3199:
                        setupWizardButtons();
                        initialFocus();
                        callUpdateForm();
                        // Cleared before refilling, so re-entering the page does not duplicate
                        // devices from an earlier visit.
                        validatedDeviceModels.clear();

                        for (DeviceModel deviceModel : model.getValidatedDeviceModelsSorted()) {
                            TestProperties testProp = deviceModel.getConfigProperties().getTestProperties();
                            // Devices whose test properties do not report ok to continue are left
                            // out of the table and are never marked finished.
                            boolean testSuccessful = testProp.isOkToContinue();

                            if (testSuccessful) {
                                validatedDeviceModels.add(deviceModel);
                            }
                        }


                        loadCompletedPanel(validatedDeviceModels);
                        break;

                    case 3200:
                        // Runs for every 3200 event whatever its source; only the per-device
                        // finish flag below depends on FINISH.
                        setAllowClosing(true);

                        if ((sourceName != null) && sourceName.equals("FINISH")) {

                            for (DeviceModel deviceModel : validatedDeviceModels) {
                                // The device properties are replaced with a withIsFinished(true)
                                // copy and set back on the device, rather than changed in place.
                                deviceModel.setDeviceProperties(
                                        deviceModel.getDeviceProperties().withIsFinished(true));
                            }

                        }
                        break;

                    case 3201:
                        if ((sourceName != null) && sourceName.equals("FINISH")) {
                            // This event marks the discovery model state as finished, while 3200
                            // marks the individual devices.
                            discoveryModel.getDiscoveryModelState().setFinished(true);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void setupWizardButtons() {

        // The lambda builds the message only when debug logging is enabled.
        LOGGER.debug(() -> "MultiDeviceCompletionPage.setupWizardButtons - " + getSelectedStepIndex()
                + ", " + this.getClass().getName());

        // BACK and CANCEL each receive code 3302, and FINISH receives both 3307 and 3306, in that
        // order.
        fireButtonEvent(3302, "BACK");
        fireButtonEvent(3302, "CANCEL");
        fireButtonEvent(3307, "FINISH");
        fireButtonEvent(3306, "FINISH");
    }

    public void loadCompletedPanel(List<DeviceModel> validateDeviceModels) {
        this.completedPanel.loadDeviceTable(validateDeviceModels);
    }

    @Override
    protected boolean validateModelEarly() {
        // Always true, so this page applies no extra model check.
        return true;
    }

    @Override
    public void showHelp() {
        SdfHelpUtil.getInstance().showHelp("User_Guide");
    }

    public JComponent createWizardContent() {
        return completedPanel;
    }
}
