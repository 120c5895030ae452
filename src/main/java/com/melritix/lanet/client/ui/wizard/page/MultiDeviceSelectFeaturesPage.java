/*
 * Wizard page for adding several devices at once that lets the user pick features. It hosts one
 * MultiDeviceSelectFeaturesPanel, built in the constructor from the discovery model's NetFlow
 * export port. On page event 3199 the page sets focus and calls callUpdateForm; the updateForm
 * override here rebuilds each validated device's NBAR and NetFlow interface lists from current
 * interface state, then passes the sorted device list to the panel. On event 3200 from a named
 * source, a NEXT press first lets the panel process the chosen features, and any named source
 * stores this page's record in the wizard utilities.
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
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.QosProperties;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class for the page showing Features options when adding multiple devices
 *
 */
public class MultiDeviceSelectFeaturesPage extends AbstractDeviceModelPage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MULTI_DEVICE_SELECT_FEATURE_PAGE_TITLE = "Select Features";
    private static final String MULTI_DEVICE_SELECT_FEATURE_PAGE_INSTRUCTION = "Select the features you want to use " +
            "on the devices. Learn more about each feature in the Help section.";

    private final AddDeviceWizardUtils wizardUtils;

    private final WizardDialog wizardDialog;

    private final ClientServices clientServices;

    /**
     * License flags are read once in the constructor, so a license change while the page is open
     * is not reflected here.
     */
    private final boolean qosMonitorLicenseSupport;

    private final boolean netflowLicenseSupport;

    private final MultiDeviceSelectFeaturesPanel multipleDeviceFeaturePanel;

    /**
     * Replaced with the discovery model's current validated devices on every form update rather
     * than kept from construction.
     */
    private List<DeviceModel> validatedDeviceModels;

    public MultiDeviceSelectFeaturesPage(ClientServices clientServices, DiscoveryModel discoveryModel, AddDeviceWizardUtils wizardUtils, WizardDialog
            wizardDialog) {
        super(MULTI_DEVICE_SELECT_FEATURE_PAGE_TITLE, MULTI_DEVICE_SELECT_FEATURE_PAGE_INSTRUCTION, discoveryModel);

        // Each collaborator is checked before any of them is used to read the port, the license
        // features or build the panel.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(discoveryModel);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(wizardDialog);

        this.clientServices = clientServices;
        this.wizardDialog = wizardDialog;
        this.wizardUtils = wizardUtils;

        // Only the starting value for the panel; every form update passes the model's current
        // export port again.
        int netflowExportPort = discoveryModel.getNetflowExportPort();
        qosMonitorLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
        netflowLicenseSupport = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();

        // Created eagerly, so createWizardContent and the page listener always refer to this same
        // panel instance.
        multipleDeviceFeaturePanel = new MultiDeviceSelectFeaturesPanel(this.clientServices, netflowExportPort);

        setupWizardButtons();
        addPageListener(new PageListener() {
            public void pageEventFired(final PageEvent pageEvent) {
                Component source = (Component) pageEvent.getSource();
                String sourceName = source != null ? source.getName() : null;
                // JIDE page event ids
                switch (pageEvent.getID()) {
                    case 3199:
                        initialFocus();
                        // Rebuilds each device's interface lists before the user sees the page, so
                        // the panel shows state that matches the devices' current interfaces.
                        callUpdateForm();
                        break;
                    case 3200:
                        if (sourceName != null) {
                            // Only NEXT applies the panel's choices; other named buttons still
                            // reach savePageRecord below but leave the features unprocessed.
                            if (sourceName.equals("NEXT")) {
                                multipleDeviceFeaturePanel.processFeatures();
                            }
                            // Records this page under MULTI_DEVICE_FEATURES_PAGE, keyed by that
                            // enum value, so repeated visits overwrite one entry instead of adding
                            // more.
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
        SdfHelpUtil.getInstance().showHelp("Enable_NBAR_Screen");
    }

    /**
     * Creates the JComponent containing the main step content - called by the wizard dialog factory method.
     *
     * @return the MultipleDeviceFeaturesPanel object
     */
    @Override
    public JComponent createWizardContent() {
        // Returns the panel built in the constructor, never a new one, so state set by updateForm
        // stays visible.
        return multipleDeviceFeaturePanel;
    }

    /**
     * Updates the form to match the current DiscoveryModel data
     *
     * @see com.melritix.lanet.client.ui.wizard.page.AbstractDeviceModelPage#updateForm()
     */
    @Override
    protected void updateForm() {
        loadPreviouslySelectedInterfaces();
    }

    /**
     * put the previously selected netflow and nbar interfaces into the DeviceModels configproperties
     * this is needed because previously selected interfaces are saved per device
     */
    private void loadPreviouslySelectedInterfaces() {
        // The per-device updates below write back into these models through setConfigProperties,
        // so the discovery model sees the new properties.
        validatedDeviceModels = discoveryModel.getValidatedDeviceModels();
        for (DeviceModel deviceModel : validatedDeviceModels) {
            updatePreviouslySelectedInterfaces(deviceModel);
        }

        if (multipleDeviceFeaturePanel != null) {
            // The panel gets the sorted list while the loop above used the unsorted one; both come
            // from the same validated devices.
            multipleDeviceFeaturePanel.setSortedValidatedDeviceList(discoveryModel.getValidatedDeviceModelsSorted(), discoveryModel.getNetflowExportPort());
        }
    }

    /**
     * for a device put the previously selected netflow and nbar interfaces into the DeviceModels configproperties
     * this is needed because previously selected interfaces are saved per device
     *
     * @param deviceModel model of the device
     */
    private void updatePreviouslySelectedInterfaces(DeviceModel deviceModel) {
        // Interface nodes carry live NBAR state; the config properties carry what the user
        // configured, and this method merges the two.
        List<ImmutableInterfaceNode> interfaces = deviceModel.getDeviceSettingsModel().getInterfaceNodes();

        List<String> nbarNames = new ArrayList<>();
        List<String> netFlowNames = new ArrayList<>();

        // QoS and NetFlow properties are fetched once and then replaced by new values through
        // with-methods rather than changed in place.
        ConfigProperties configProperties = deviceModel.getConfigProperties();
        QosProperties qosProperties = configProperties.getQosProperties();
        NetflowProperties netflowProperties = configProperties.getNetflowProperties();
        if (configProperties != null) {
            for (ImmutableInterfaceNode interfac : interfaces) {
                String name = interfac.getName();
                // An interface joins the NBAR list only when CEF is enabled on it in the config
                // and NBAR is enabled on the node. Example: Gi0/1 with CEF and NBAR on, Gi0/2 with
                // CEF on but NBAR off, gives nbarNames = [Gi0/1].
                if (qosProperties.isInterCefEnabled(interfac.getName())) {
                    if (interfac.isNbarEnabled()) {
                        if (!qosProperties.isInterNBarEnabled(name)) {
                            qosProperties = qosProperties.withNbarInterface(name);
                        }
                        nbarNames.add(name);
                    }
                }

                // Either direction is enough: an interface with only ingress or only egress
                // NetFlow enabled is still listed.
                if (netflowProperties.isInterfaceNetFlowEgressEnabled(name) || netflowProperties.isInterfaceNetFlowIngressEnabled(name)) {
                    netFlowNames.add(name);
                }
            }
        }

        // The same list is stored as both current and previously enabled, so later steps can
        // compare the user's edits against what the device already had.
        qosProperties = qosProperties.withNbarEnabledInterfaces(nbarNames);
        qosProperties = qosProperties.withNbarPreviouslyEnabledInterfaces(nbarNames);
        configProperties = configProperties.withQosProperties(qosProperties);
        netflowProperties = netflowProperties.withNetFlowEnabledInterfaces(netFlowNames);
        netflowProperties = netflowProperties.withPreviouslyNetFlowEnabledInterfaces(netFlowNames);
        // Each with-call returns a new object, so the rebuilt QoS and NetFlow properties must be
        // attached to a new ConfigProperties and set on the device below.
        configProperties = configProperties.withNetflowProperties(netflowProperties);

        /**
         * upateddata to device model
         */
        deviceModel.setConfigProperties(configProperties);
    }

    private void savePageRecord() {
        // The record holds only the page identifier, which also serves as its key in the wizard
        // utilities.
        PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.MULTI_DEVICE_FEATURES_PAGE);
        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }
}
