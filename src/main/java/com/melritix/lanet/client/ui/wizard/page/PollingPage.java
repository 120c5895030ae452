/*
 * Wizard page where the user picks which polling features (NetFlow, IP SLA, QoS, routing, LAN) to
 * enable for the discovery model's single device, and sets the poll rate. The license flags are
 * read once, in the constructor. They decide which checkboxes are enabled and which features may
 * be written as on. updateForm loads the device settings into the selection fields and the panel.
 * updateModel writes those fields back, and panelUpdateEvent refreshes the fields from the panel
 * after every user change. The page listener refreshes the form when the page opens and saves a
 * page record when it closes; updateForm checks that record.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.Component;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PollingPage extends AbstractDeviceModelPage implements WizardPanelListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String POLLING_INITIALIZED = "Polling Initialized";
    static final String POLLING_PAGE_TITLE = "Enable Polling";
    private static final String POLLING_PAGE_INSTRUCTIONS =
            "Select the features you want to actively monitor and the polling rate for all the features " +
            "on this device. Learn more about polling in the Help section.";
    /**
     * These license flags are read only once, at construction, so a license change made while the
     * page exists has no effect on it.
     */
    private final AddDeviceWizardUtils wizardUtils;
    private final ClientServices clientServices;
    private final boolean qosLicenseEnabled;
    private final boolean netflowLicenseEnabled;
    private final boolean ipslaLicenseEnabled;
    private final boolean routingLicenseEnabled;
    private final boolean lanLicenseEnabled;
    private PollingPanel pollingPanel;
    /**
     * The selection fields mirror the panel's checkboxes. They start with QoS and NetFlow on, and
     * updateForm and panelUpdateEvent later overwrite them.
     */
    private boolean ipslaSelected = false;
    private boolean qosSelected = true;
    private boolean flowSelected = true;
    private boolean routingSelected = false;
    private boolean lanSelected = false;
    /**
     * Starts at the PollingInterval default. It is replaced by the stored interval in updateForm's
     * restore branch, or by the panel's rate on each panel event.
     */
    private long pollRate = PollingInterval.getDefaultIntervalInMillis();

    public PollingPage(final DiscoveryModel deviceModel, final WizardDialog dialog,
            final AddDeviceWizardUtils wizardUtils, final ClientServices clientServices) {
        super(POLLING_PAGE_TITLE, POLLING_PAGE_INSTRUCTIONS, deviceModel);
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(deviceModel);

        this.clientServices = clientServices;
        this.wizardUtils = wizardUtils;
        this.qosLicenseEnabled =
                clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        this.netflowLicenseEnabled =
                clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        this.ipslaLicenseEnabled =
                clientServices.getClientLicensePropertiesService().getLicenseFeatures().isIpSlaEnabled();
        this.routingLicenseEnabled =
                clientServices.getClientLicensePropertiesService().getLicenseFeatures().isRoutingEnabled();
        this.lanLicenseEnabled = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isLanEnabled();

        addPageListener(new PageListener() {

            public void pageEventFired(final PageEvent pageEvent) {
                final Component source = (Component) pageEvent.getSource();
                // A null source leaves sourceName null, so the name check below needs no further
                // null guard.
                final String sourceName = source != null ? source.getName() : null;

                switch (pageEvent.getID()) {
                case 3199: // page opened
                    // The form is loaded from the model before the wizard buttons are set up and
                    // the NEXT button event is fired.
                    initialFocus();
                    callUpdateForm();
                    setupWizardButtons();
                    fireButtonEvent(3306, "NEXT");
                    break;

                case 3200: // page closing
                    // With a null source, closing is neither allowed here nor recorded. Any
                    // non-null source saves the record, but only a source named NEXT also allows
                    // closing.
                    if (source != null) {
                        if (sourceName != null && sourceName.equals("NEXT")) {
                            setAllowClosing(true);
                        }

                        savePageRecord();
                    }
                    // Applies in add-configure mode when the vendor name is not Cisco (in any
                    // letter case) or the device is monitor-only. Because of short-circuit
                    // evaluation, isMonitorOnly is read only for Cisco devices.
                    if (discoveryModel.isAddConfigureMode() &&
                        (!discoveryModel.getSingleDevice().getDeviceInfoModel().getVendorProduct().getVendor()
                                .getVendorName().equalsIgnoreCase("Cisco") ||
                         discoveryModel.getSingleDevice().getDeviceSettingsModel().isMonitorOnly())) {
                        updateNextPageButton("Device Updated");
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


    public JComponent createWizardContent() {
        // pollingPanel stays null until this runs, and updateForm and panelUpdateEvent both use
        // it.
        pollingPanel = new PollingPanel(clientServices);
        pollingPanel.addWizardPanelListener(this);
        return pollingPanel;
    }

    @Override
    public void updateModel() {
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        // Each step re-reads the current settings and stores the result of the with-call. That way
        // each change builds on the ones before it.
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withPollInterval(pollRate));
        // When a feature is unlicensed, its poll flag is written as false whatever the selection
        // says.
        if (netflowLicenseEnabled) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
                    .withEnableNetflowPoll(flowSelected));
        } else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableNetflowPoll(false));
        }
        if (ipslaLicenseEnabled) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(ipslaSelected));
        } else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(false));
        }
        if (routingLicenseEnabled) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
                    .withEnableRoutingPoll(routingSelected));
        } else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableRoutingPoll(false));
        }
        if (qosLicenseEnabled) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableQosPoll(qosSelected));
        } else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableQosPoll(false));
        }
        if (lanLicenseEnabled) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableLanPoll(lanSelected));
        } else {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableLanPoll(false));
        }
        // This only ever turns enablePoll on; it never turns it off. It uses the raw selection
        // fields, not the license-gated values. For example, with enablePoll false and only
        // qosSelected true, enablePoll becomes true. If enablePoll is already true, it stays true
        // even when every feature is deselected.
        if (!deviceModel.getDeviceSettingsModel().isEnablePoll()) {
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnablePoll(
                qosSelected | ipslaSelected | flowSelected | routingSelected | lanSelected));
        }
    }

    @Override
    public void updateForm() {
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        DeviceSettingsModel deviceSettingsModel = deviceModel.getDeviceSettingsModel();

        // The NetFlow checkbox needs both a NetFlow polling type other than NONE and the NetFlow
        // license. The other checkboxes depend only on their license.
        boolean enableNetflowCheckBox =
                deviceSettingsModel.getNetflowPollingType() != NetflowPollingType.NONE && netflowLicenseEnabled;
        boolean enableQosCheckBox = qosLicenseEnabled;
        boolean enableIpslaCheckBox = ipslaLicenseEnabled;
        boolean enableRoutingCheckBox = routingLicenseEnabled;
        boolean enableLanCheckBox = lanLicenseEnabled;
        // For a live sensor, every checkbox except NetFlow is disabled, even when the feature is
        // licensed.
        if (deviceSettingsModel.isLiveSensor()) {
            enableRoutingCheckBox = false;
            enableLanCheckBox = false;
            enableQosCheckBox = false;
            enableIpslaCheckBox = false;
        }

        // A stored flag is kept only if its checkbox is enabled. For example, a live sensor with
        // QoS polling stored as on gets qosSelected false, and updateModel then writes QoS polling
        // as off.
        flowSelected = deviceSettingsModel.isEnableNetflowPoll() && enableNetflowCheckBox;
        ipslaSelected = deviceSettingsModel.isEnableIpslaPoll() && enableIpslaCheckBox;
        qosSelected = deviceSettingsModel.isEnableQosPoll() && enableQosCheckBox;
        routingSelected = deviceSettingsModel.isEnableRoutingPoll() && enableRoutingCheckBox;
        lanSelected = deviceSettingsModel.isEnableLanPoll() && enableLanCheckBox;

        // With no POLLING_PAGE record for a device being added, the panel gets only the enable
        // states and pollRate keeps its current value. Otherwise the stored poll interval and
        // settings are loaded into pollRate and the panel.
        if (!wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.POLLING_PAGE) && deviceModel.isAdding()) {
            pollingPanel.updatePanel(enableNetflowCheckBox, enableQosCheckBox, enableIpslaCheckBox,
                    enableRoutingCheckBox, enableLanCheckBox);
        } else {
            pollRate = deviceSettingsModel.getPollInterval();
            pollingPanel.updatePanel(deviceSettingsModel, enableNetflowCheckBox, enableQosCheckBox, enableIpslaCheckBox,
                    enableRoutingCheckBox, enableLanCheckBox);
        }
        // Writes the masked selections back, so features disabled above are also cleared in the
        // model.
        updateModel();
    }

    private void savePageRecord() {
        // The record is stored under the POLLING_PAGE key with POLLING_INITIALIZED set to false.
        // updateForm's hasPageRecord check for that key decides which branch runs.
        final PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.POLLING_PAGE);
        pageRecord.setControlRecord(POLLING_INITIALIZED, false);
        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }

    @Override
    public void panelUpdateEvent(WizardPanelEvent event) {
        // Every panel event re-reads all five selections and the rate, whichever control changed,
        // then rewrites the whole model.
        ipslaSelected = pollingPanel.getIpslaPollingEnabled();
        flowSelected = pollingPanel.getFlowPollingEnabled();
        qosSelected = pollingPanel.getQoSPollingEnabled();
        routingSelected = pollingPanel.getRoutingPollingEnabled();
        lanSelected = pollingPanel.getLanPollingEnabled();
        pollRate = pollingPanel.getPollingRate();
        updateModel();
    }
}
