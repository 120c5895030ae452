/*
 * Final page of the PfRv3 wizard. It displays the domain, VRF, chosen routers and each device's
 * config model, asks for confirmation, and then pushes configuration to the devices. Processing
 * first saves the class policies as application groups. It then converts the configuration object
 * into one IwanDomainEntity per device serial. Finally it sends CLI to the hub master controller,
 * each hub border router and each branch router in turn, recording one RouterResults per device.
 * The results object is handed to the config object on save, so whatever processPage records later
 * is visible through that same instance.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfirmationPage extends PfrWizardPage {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;

    private final ConfirmationPanel panel;
    /**
     * Created once per page. Each run of sendCliCommands replaces all three of its result groups
     * through setters.
     */
    private final PfrWizardResults results;

    public ConfirmationPage(ClientServices services, PfrConfigurationObject configObject) {
        super("Review Configuration",
              "Review the configuration and CLI before sending it to the devices.",
              configObject);
        this.services = services;
        this.panel = new ConfirmationPanel(this.services, getConfigObject());
        this.results = new PfrWizardResults();
    }

    @Override
    public JComponent createWizardContent() {
        return panel;
    }

    @Override
    protected void loadPage() {
        // Copies the current shared configuration into the panel each time the page loads, so
        // edits made on earlier pages appear here.
        panel.setDomain(getConfigObject().getDomain());
        panel.setVrf(getConfigObject().getVrf());
        panel.setHubMasterController(getConfigObject().getHubMasterController());
        panel.setHubBorderRouters(getConfigObject().getHubBorderRouters());
        panel.setBranchBorderRouters(getConfigObject().getBranchRouters());
        panel.loadConfigModels(getConfigObject().getDeviceSerialToConfigModelMap());
    }

    @Override
    protected void savePage() {
        getConfigObject().setCliResults(results);
    }

    /**
     * Returns true only for OK; Cancel or closing the dialog returns false. The 300px paragraph
     * width makes the message wrap.
     */
    @Override
    protected boolean userApprovedPageClose() {
        String warningMessage = "Are you sure you want to send the CLI to all of the devices listed in this page?";
        int result = JOptionPane.showConfirmDialog(this,
                                                   "<html><body><p style='width: 300px;'>" + warningMessage + "</body></html>",
                                                   "Send CLI Confirmation",
                                                   JOptionPane.OK_CANCEL_OPTION);
        return (result == JOptionPane.OK_OPTION);
    }

    @Override
    protected void processPage() {
        // The window containing this page becomes the parent of both progress windows.
        Window parent = SwingUtilities.getWindowAncestor(this);
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                saveClassesAsAppGroups();
            }
        }, parent, "Saving class policies as app groups...");

        // The conversion runs on the calling thread, between the app group save and the device
        // configuration.
        Map<DeviceSerial, IwanDomainEntity> domainEntities = PfrUiCliConverterUtils.convertPfrConfigObjects(getConfigObject(),
                services);

        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                sendCliCommands(domainEntities);
            }
        }, parent, "Configuring the devices...");
    }

    private void saveClassesAsAppGroups() {
        List<ApplicationGroupDefinition> appGroupDefinitions = ClassPolicyAppGroupUtils.getCurrentApplicationGroupDefinitions(services);
        ClassPolicyAppGroupUtils.saveAppGroups(getConfigObject().getClassPoliciesToSaveAsAppGroups(),
                                               services,
                                               appGroupDefinitions);
    }

    private void sendCliCommands(Map<DeviceSerial, IwanDomainEntity> domainEntities) {
        // One map supplies the config model for every device, looked up by serial.
        Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap = getConfigObject().getDeviceSerialToConfigModelMap();

        // Send the CLI commands to the Hub Master Controller.
        DeviceInfo hubMasterController = getConfigObject().getHubMasterController();
        // The master controller is configured before any border router.
        results.setHubMasterControllerResults(sendCliCommandsAndGetResults(hubMasterController,
                                                                           domainEntities.get(hubMasterController.getSerial()),
                                                                           deviceSerialToConfigModelMap));

        // Send the CLI commands to the Hub Border Routers.
        List<PfrWizardResults.RouterResults> hubBorderRouterResults = new ArrayList<PfrWizardResults.RouterResults>();
        // Produces one result per hub border router, in the order the config object lists them.
        for (DeviceInfo deviceInfo : getConfigObject().getHubBorderRouters()) {
            hubBorderRouterResults.add(sendCliCommandsAndGetResults(deviceInfo,
                                                                    domainEntities.get(deviceInfo.getSerial()),
                                                                    deviceSerialToConfigModelMap));
        }
        results.setHubBorderRouterResults(hubBorderRouterResults);

        // Send the CLI commands to the Branch Routers.
        List<PfrWizardResults.RouterResults> branchRouterResults = new ArrayList<PfrWizardResults.RouterResults>();
        // Produces one result per branch router, in the order the config object lists them.
        for (DeviceInfo deviceInfo : getConfigObject().getBranchRouters()) {
            branchRouterResults.add(sendCliCommandsAndGetResults(deviceInfo,
                                                                 domainEntities.get(deviceInfo.getSerial()),
                                                                 deviceSerialToConfigModelMap));
        }
        results.setBranchRouterResults(branchRouterResults);
    }

    /**
     * Sends one device its CLI and reports the outcome as a RouterResults. It starts from a failed
     * "All CLI" entry, which every path that returns normally then overwrites.
     */
    private PfrWizardResults.RouterResults sendCliCommandsAndGetResults(DeviceInfo deviceInfo,
                                                                        IwanDomainEntity iwanDomainEntity,
                                                                        Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap) {
        DeviceSerial deviceSerial = deviceInfo.getSerial();
        // This local variable hides the results field; it holds only this device's outcome.
        PfrWizardResults.RouterResults results = new PfrWizardResults.RouterResults();
        results.setDeviceName(deviceInfo.getHostName());
        results.setSuccessful(false);
        results.setInnerResults(Arrays.asList(new PfrWizardResults.RouterResults.RouterResultsDetails("All CLI",
                                                                                                      false,
                                                                                                      "Error in sending the CLI Commands")));
        try {
            // Each returned pair links an UpdateCommand to a description. An empty list means the
            // device was configured with no errors.
            List<ImmutablePair<UpdateCommand,String>> sendCliCommands = PfrConfigEditor.sendCliCommands(services,
                                                                                                        deviceSerial,
                                                                                                        iwanDomainEntity,
                                                                                                        deviceSerialToConfigModelMap.get(deviceSerial));

            List<PfrWizardResults.RouterResults.RouterResultsDetails> innerResults = new ArrayList<PfrWizardResults.RouterResults.RouterResultsDetails>();
            // For example, two returned pairs become two failed detail rows, each labelled with
            // that command's pretty error message, and the router is marked unsuccessful. An empty
            // list marks it successful with no detail rows.
            if (!sendCliCommands.isEmpty()) {
                for (ImmutablePair<UpdateCommand,String> immutablePair : sendCliCommands) {
                    UpdateCommand command = immutablePair.getFirst();
                    String description = immutablePair.getSecond();
                    innerResults.add(new PfrWizardResults.RouterResults.RouterResultsDetails(command.getPrettyErrorMessage(),
                                                                                             false,
                                                                                             description));
                }
                results.setSuccessful(false);
                results.setInnerResults(innerResults);
            }
            else {
                results.setSuccessful(true);
                results.setInnerResults(innerResults);
            }
        }
        catch (CliConfigureException | InvalidConfigException | AuthorizationException | IncompatibleConfigException | StaleConfigException | ConnectionUnavailableException | ConnectionUnconfiguredException | NodeUnavailableException e) {
            LOGGER.error(e.getMessage());
            String exceptionMessage = e.getMessage();
            // When the message is null, only the exception's simple name is shown, e.g. "Error in
            // sending the CLI Commands; StaleConfigException". Otherwise ": " and the message
            // follow the name.
            String errorString = exceptionMessage == null ? String.format("Error in sending the CLI Commands; %s",
                                                                          e.getClass().getSimpleName())
                                                          : String.format("Error in sending the CLI Commands; %s: %s",
                                                                          e.getClass().getSimpleName(),
                                                                          e.getMessage());
            results.setSuccessful(false);
            // A single failed "All CLI" row replaces any details for this device.
            results.setInnerResults(Arrays.asList(new PfrWizardResults.RouterResults.RouterResultsDetails("All CLI", false, errorString)));
        }
        return results;
    }
}
