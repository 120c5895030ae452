package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Wizard page for choosing what is polled on each of several devices, and how often. The table
 * is filled from the validated devices whenever the page is entered, and written back to them when
 * the user goes on with NEXT.
 */
public class MultiDevicePollingPage extends AbstractDeviceModelPage {

    private static final String MULTI_DEVICE_POLLING_PAGE_TITLE = PollingPage.POLLING_PAGE_TITLE;
    private static final String MULTI_DEVICE_POLLING_PAGE_INSTRUCTION = "Select what to poll on each device and "
            + "how often. Learn more about polling in the Help section.";

    private final AddDeviceWizardUtils wizardUtils;
    private final MultiDevicePollingPanel pollingPanel;

    public MultiDevicePollingPage(ClientServices clientServices, DiscoveryModel discoveryModel, AddDeviceWizardUtils wizardUtils,
            WizardDialog wizardDialog) {
        super(MULTI_DEVICE_POLLING_PAGE_TITLE, MULTI_DEVICE_POLLING_PAGE_INSTRUCTION, discoveryModel);

        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(wizardDialog);

        this.wizardUtils = wizardUtils;
        this.pollingPanel = new MultiDevicePollingPanel(clientServices);

        setupWizardButtons();
        addPageListener(new PageListener() {
            public void pageEventFired(final PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                String sourceName = source != null ? source.getName() : null;
                // JIDE page event ids: 3199 the page is shown, 3200 it is left.
                switch (pageEvent.getID()) {
                    case 3199:
                        initialFocus();
                        callUpdateForm();
                        break;
                    case 3200:
                        if (sourceName != null) {
                            // The table is written to the devices only when going on with NEXT.
                            if (sourceName.equals("NEXT")) {
                                pollingPanel.processPolling();
                            }
                            savePageRecord();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void showHelp() {
        SdfHelpUtil.getInstance().showHelp("System_QoS");
    }

    @Override
    public JComponent createWizardContent() {
        return pollingPanel;
    }

    /** Shows a row for every validated device, with its current polling settings. */
    @Override
    protected void updateForm() {
        pollingPanel.setValidatedDeviceList(discoveryModel.getValidatedDeviceModelsSorted());
    }

    private void savePageRecord() {
        PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.MULTI_DEVICE_POLLING_PAGE);
        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }
}
