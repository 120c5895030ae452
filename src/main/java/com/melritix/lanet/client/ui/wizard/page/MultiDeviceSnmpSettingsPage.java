/*
 * Collects one set of SNMP connection settings for a group of devices in a wizard and stores it on
 * the shared DiscoveryModel. The constructor wraps a SnmpCredentialPanel and registers the page as
 * its listener, so each panel edit runs updateModel and refreshes the wizard buttons. Event 3199
 * refreshes the form and captures the panel state. Event 3200 from a named button validates the
 * panel when NEXT is pressed, writes the chosen spec into the model, then saves a PageRecord so
 * updateForm can restore the panel later. snmpConnectSettings is the state shared by updateModel,
 * the NEXT handler and savePageRecord.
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
import com.melritix.lanet.client.ui.wizard.component.SnmpCredentialPanel;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelEvent;
import com.melritix.lanet.client.ui.wizard.component.WizardPanelListener;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDeviceSnmpSettingsPage extends AbstractDeviceModelPage implements WizardPanelListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SNMP_SETTINGS_PAGE_TITLE = "SNMP Settings";
    private static final String SNMP_SETTINGS_PAGE_INSTRUCTIONS = "Enter the SNMP connection information used for monitoring the selected devices.";
    private static final String SNMP_SETTINGS = "Snmp Connection Settings";
    private static final String USE_DEFAULT_SETTINGS = "Default Snmp Settings";

    /**
     * Last valid settings read from the panel; it stays null until updateModel sees valid input,
     * and validateModelEarly returns false while it is null.
     */
    private SnmpConnectionSettings snmpConnectSettings;
    private final WizardDialog wizardDialog;
    private final ClientServices clientServices;
    private final AddDeviceWizardUtils wizardUtils;
    private final Window parent;
    private final SnmpCredentialPanel snmpCredentialPanel;

    public MultiDeviceSnmpSettingsPage(final DiscoveryModel discoveryModel, final WizardDialog wizardDialog, Window parent, final AddDeviceWizardUtils wizardUtils, final ClientServices clientServices) {
        super(SNMP_SETTINGS_PAGE_TITLE, SNMP_SETTINGS_PAGE_INSTRUCTIONS, discoveryModel);
        ValidationUtils.checkNull(wizardDialog);
        ValidationUtils.checkNull(wizardUtils);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;
        this.wizardDialog = wizardDialog;
        this.wizardUtils = wizardUtils;
        this.parent = parent;

        this.snmpCredentialPanel = new SnmpCredentialPanel(this.clientServices, this.parent);
        // With this registration, every panel change reaches panelUpdateEvent, which keeps
        // snmpConnectSettings and the button states current.
        this.snmpCredentialPanel.addWizardPanelListener(this);

        this.snmpConnectSettings = null;

        this.addPageListener(new PageListener() {
            public void pageEventFired(PageEvent pageEvent) {
                final Component source = (Component) pageEvent.getSource();
                final String sourceName = (source != null ? source.getName() : null);
                switch (pageEvent.getID()) {
                    case 3199:
                        initialFocus();
                        callUpdateForm();

                        // Called after the form refresh so snmpConnectSettings reflects the
                        // restored panel contents.
                        updateModel();
                        break;

                    case 3200:

                        // An event whose source is null or unnamed is ignored, so closing
                        // permission and the page record are left as they were.
                        if (sourceName != null) {
                            boolean okToContinue = false;

                            if (sourceName.equals("NEXT")) {
                                okToContinue = snmpCredentialPanel.validInfo();
                                if (okToContinue) {
                                    // With default settings chosen, the shared default spec
                                    // instance is stored; otherwise the last captured
                                    // snmpConnectSettings is converted, with the default spec as
                                    // the second argument.
                                    SnmpConnectionSettingsSpec snmpConnectionSettingsSpec
                                            = snmpCredentialPanel.usingDefaultSettings()
                                            ? DefaultSnmpConnectionSettingsSpec.getInstance()
                                            : SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectSettings, DefaultSnmpConnectionSettingsSpec.getInstance());

                                    discoveryModel.setGlobalSnmpConnectionSettingsSpec(snmpConnectionSettingsSpec);
                                    discoveryModel.getDiscoveryModelState().setUseDefaultSnmpSettings(snmpCredentialPanel.usingDefaultSettings());
                                }
                            } else {
                                // Any other named button, such as BACK, may leave without
                                // validation, and the page record below is still saved.
                                okToContinue = true;
                            }

                            // When the panel is invalid, closing is refused and the wizard stays
                            // on this page.
                            setAllowClosing(okToContinue);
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
        SdfHelpUtil.getInstance().showHelp("SNMP_Screen");
    }

    public JComponent createWizardContent() {
        return snmpCredentialPanel;
    }

    @Override
    protected boolean validateModelEarly() {
        // Reports ready only when settings were captured and the panel is still valid at this
        // moment.
        if (snmpConnectSettings == null) {
            return false;
        }
        if (snmpCredentialPanel == null) {
            return false;
        }
        return snmpCredentialPanel.validInfo();
    }

    @Override
    public void updateModel() {
        // Invalid panel input keeps the previously captured settings rather than clearing them.
        if (snmpCredentialPanel.validInfo()) {
            snmpConnectSettings = snmpCredentialPanel.getSnmpConnectionSettings();
        }
    }

    @Override
    public void updateForm() {
        // get values from page records
        if (wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE)) {
            final PageRecord pageRecord = wizardUtils.getPageRecord(AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE);
            // savePageRecord writes only one of the two controls, so a saved record restores
            // either default mode, through a null credential update, or explicit settings.
            if (pageRecord.hasControl(USE_DEFAULT_SETTINGS)	&& (Boolean) pageRecord.getControlValue(USE_DEFAULT_SETTINGS)) {
                snmpCredentialPanel.updateSnmpCredentials(null);
            }
            if (pageRecord.hasControl(SNMP_SETTINGS)) {
                final SnmpConnectionSettings snmpInfo = (SnmpConnectionSettings) pageRecord.getControlValue(SNMP_SETTINGS);
                snmpCredentialPanel.updateSnmpCredentials(snmpInfo);
            }
        }
        updateModel();	// update the model based on our known page records
    }

    public void savePageRecord() {
        final AddDeviceWizardBuilder.PageListEnum page = AddDeviceWizardBuilder.PageListEnum.SNMP_CONNECTION_PAGE;
        final PageRecord pageRecord = new PageRecord(page);

        // Only one control is stored: the default flag, which is always true in this branch, or
        // the explicit settings; the record then replaces whatever was kept for
        // SNMP_CONNECTION_PAGE.
        if (snmpCredentialPanel.usingDefaultSettings()) {
            pageRecord.setControlRecord(USE_DEFAULT_SETTINGS, Boolean.valueOf(snmpCredentialPanel.usingDefaultSettings()));
        } else {
            pageRecord.setControlRecord(SNMP_SETTINGS, snmpConnectSettings);
        }
        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }

    @Override
    public void panelUpdateEvent(WizardPanelEvent event) {
        // Capture first so that updateNextAndFinishButton judges the new panel state.
        updateModel();
        updateNextAndFinishButton();
    }
}
