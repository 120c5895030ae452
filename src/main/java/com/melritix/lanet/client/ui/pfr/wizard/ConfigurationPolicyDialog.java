/*
 * Shows a modal dialog for editing the class policies of an existing PfRv3 domain's master
 * controller hub, previewing the resulting CLI, and saving it. The constructor fills one
 * ConfigurationPolicyPanel from the previous domain entity's hub classes and path preferences,
 * plus any extra target service providers. Saving runs in a fixed order: it validates and saves
 * app groups first, then builds a new domain entity from the panel and sends its CLI to the device
 * under a progress window. The preview builds that same entity but only renders the CLI. Every
 * setting other than the class policies is copied unchanged from previousDomainEntity.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubClassSequence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationPolicyDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final ConfigModel configModel;
    private final DeviceSerial deviceSerial;
    private final ConfigurationPolicyPanel panel;
    /**
     * Source of each non-policy setting copied into the entity built by getIwanDomainEntityFromUi;
     * the constructor also reads its hub classes and path preferences.
     */
    private final IwanDomainEntity previousDomainEntity;
    /**
     * Only decides whether the Save button is enabled; Preview CLI and Cancel stay usable either
     * way.
     */
    private final boolean userCanSaveChanges;


    public ConfigurationPolicyDialog(Window owner, ClientServices services, ConfigModel configModel,
            IwanDomainEntity previousDomainEntity, DeviceSerial deviceSerial, List<String> targetServiceProviders,
            boolean userCanSaveChanges) {
        super(owner);

        this.services = services;
        this.configModel = configModel;
        this.previousDomainEntity = previousDomainEntity;
        this.deviceSerial = deviceSerial;
        this.userCanSaveChanges = userCanSaveChanges;

        // The domain must have a master controller hub, because its classes and path preferences
        // are read here without a null check.
        IwanDomainMCHubEntity mcHubEntity = previousDomainEntity.getMasterControllerHub();
        Set<IwanDomainMCHubClassSequence> entityClasses = mcHubEntity.getClassesSet();
        List<ClassPolicy> classPolicies = PfrUiCliConverterUtils.convertEntityClassesToUiClasses(entityClasses);

        // This list is added to and sorted in place below, so the converter must return a mutable
        // list.
        List<String> availablePathPreferences = PfrUiCliConverterUtils.getServiceProvidersFromPathPreferences(mcHubEntity);
        if (targetServiceProviders != null) {
            // add to path preferences available so they can be included in class policies if necessary
            for (String target : targetServiceProviders) {
                // Duplicates are skipped, so existing [A] with targets [A, B] gives [A, B] rather
                // than [A, A, B].
                if (!availablePathPreferences.contains(target)) {
                    availablePathPreferences.add(target);
                }
            }
        }
        // Sorts by natural String order, which is case-sensitive, so "B" comes before "a".
        Collections.sort(availablePathPreferences);

        panel = new ConfigurationPolicyPanel(services);
        panel.setAvailablePathPreferences(availablePathPreferences);
        panel.setClassPolicies(classPolicies);
        // set this as the class policies previously saved to be the same as the new ones being loaded
        panel.setClassPoliciesToSave(classPolicies);

        setTitle("PfRv3 Configuration Policy");
    }

    /**
     * Builds, sizes and shows the dialog; because it is modal, setVisible(true) blocks the caller
     * until the dialog is hidden by Save or Cancel.
     */
    public static void showDialog(Window owner, ClientServices services, ConfigModel configModel,
            IwanDomainEntity previousDomainEntity, DeviceSerial deviceSerial, List<String> targetServiceProviders, boolean userCanSaveChanges) {
        ConfigurationPolicyDialog dialog = new ConfigurationPolicyDialog(owner, services, configModel,
                previousDomainEntity, deviceSerial, targetServiceProviders, userCanSaveChanges);
        // pack() lays out the components first; the explicit 700x500 size then replaces the packed
        // size, and the same value becomes the minimum so the window cannot be shrunk below it.
        dialog.pack();
        dialog.setMinimumSize(new Dimension(700, 500));
        dialog.setSize(new Dimension(700, 500));
        dialog.setModal(true);

        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves out the banner area, so the dialog shows only the content panel
        // and the buttons.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton cliButton = new JButton();
        cliButton.setAction(new ActionBean().setName("Preview CLI").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showCliPreview();

            }
        }));

        JButton saveButton = new JButton();
        saveButton.setAction(new ActionBean().setName("Save Configuration").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only after a full success; on a validation failure, a declined
                // confirmation or a send error it stays open so the user can correct and retry.
                boolean saved = saveEntireConfiguration();
                if (saved) {
                    // close the dialog
                    ConfigurationPolicyDialog.this.setVisible(false);
                    ConfigurationPolicyDialog.this.dispose();
                }
            }
        }));
        // Disabling only this button still lets users without save permission preview the CLI.
        saveButton.setEnabled(userCanSaveChanges);


        final JButton cancelButton = new JButton();
        cancelButton.setAction(new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // close the dialog
                ConfigurationPolicyDialog.this.setVisible(false);
                ConfigurationPolicyDialog.this.dispose();
            }
        }));

        // The string constraints place each button in its ButtonPanel slot, so the preview sits
        // apart from the Save and Cancel pair.
        buttonPanel.add(cliButton, "ALTERNATIVE");
        buttonPanel.add(saveButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");

        return buttonPanel;
    }

    /**
     * Returns true only if app groups were saved and the device reported no command errors. App
     * groups are saved before any CLI is sent, so a later send failure leaves the saved app groups
     * in place.
     */
    private boolean saveEntireConfiguration() {
        boolean saved = saveAppGroups();
        if (saved) {
            List<ImmutablePair<UpdateCommand, String>> errors = sendCliToDevice();
            // A null list means the send failed with an exception, which sendCliToDevice logs and
            // turns into null; an empty list means every command succeeded.
            if (errors == null) {
                JOptionPane.showMessageDialog(this, "There was an issue in sending the CLI to the device", "Error in Sending CLI", JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (!errors.isEmpty()) {
                StringBuffer errorBuffer = new StringBuffer();
                for (ImmutablePair<UpdateCommand, String> error : errors) {
                    // Only the message part of each pair is shown, and messages are joined with no
                    // separator, so any line breaks must come from the messages themselves.
                    errorBuffer.append(error.getSecond());
                }
                SdfUiUtils.showModalTextDialog(this, "Error in CLI Commands", errorBuffer.toString());
                return false;
            } else {
                JOptionPane.showMessageDialog(this, "CLI Commands have been successfully sent", "Success!", JOptionPane.PLAIN_MESSAGE);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * @return true if the app groups were saved successfully
     */
    private boolean saveAppGroups() {
        // Validates and saves the panel's to-save list, which is kept apart from the class
        // policies used to build the CLI.
        List<ClassPolicy> allClassPoliciesToSave = panel.getClassPoliciesToSave();
        if (validateAppGroupsCanBeSaved(allClassPoliciesToSave)) {
            // Definitions are fetched again here, after the user confirmed any overwrite, so the
            // save works against the current server state.
            List<ApplicationGroupDefinition> currentAppGroupDefinitions = ClassPolicyAppGroupUtils.getCurrentApplicationGroupDefinitions(services);
            ClassPolicyAppGroupUtils.saveAppGroups(allClassPoliciesToSave, services, currentAppGroupDefinitions);
            return true;

        } else {
            // something failed to validate
            return false;
        }
    }

    /**
     * Returns the per-command errors from the send, or null if it threw. The listed configuration,
     * authorization and connection exceptions are caught inside the task, and anything else thrown
     * through runWithProgressWindow is caught outside it. Both are only logged, so the caller
     * cannot tell the failure types apart.
     */
    private List<ImmutablePair<UpdateCommand, String>> sendCliToDevice() {
        // Built before the task starts and held in a final local so the anonymous Callable can use
        // it.
        final IwanDomainEntity iwanDomainEntity = getIwanDomainEntityFromUi();

        List<ImmutablePair<UpdateCommand, String>> errors = null;

        try {
            errors = UiUtils.runWithProgressWindow(new Callable<List<ImmutablePair<UpdateCommand, String>>>() {
                @Override
                public List<ImmutablePair<UpdateCommand, String>> call() throws Exception {
                    List<ImmutablePair<UpdateCommand, String>> error = null;
                    try {
                        error = PfrConfigEditor.sendCliCommands(services, deviceSerial, iwanDomainEntity, configModel);
                    } catch (CliConfigureException | InvalidConfigException | AuthorizationException
                            | IncompatibleConfigException | StaleConfigException | ConnectionUnavailableException | ConnectionUnconfiguredException | NodeUnavailableException e) {
                        LOGGER.error(String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
                    }
                    return error;
                }
            }, this, "Sending CLI to device...");
        } catch (Exception e) {
            LOGGER.error(String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
        return errors;
    }

    /**
     * Stops at the first class with no matches and shows an error without checking the rest.
     * Otherwise it gathers name and DSCP conflicts with existing app groups across all classes and
     * asks one OK/Cancel question. For example, two classes where only one clashes by name still
     * produce a single prompt.
     */
    private boolean validateAppGroupsCanBeSaved(List<ClassPolicy> classPolicies) {
        List<ApplicationGroupDefinition> definitions = ClassPolicyAppGroupUtils.getCurrentApplicationGroupDefinitions(services);
        boolean nameFailureExists = false;
        boolean dscpFailureExists = false;
        for (ClassPolicy classPolicy : classPolicies) {
            // Null and empty match lists are treated alike.
            if (classPolicy.getMatches() == null || classPolicy.getMatches().isEmpty()) {
                String warningMessage = "One or more classes are have no matches. Please remove this class or add a match statement.";
                JOptionPane.showMessageDialog(this,
                        "<html><body><p style='width: 300px;'>" + warningMessage + "</body></html>",
                        "Missing matches",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (!ClassPolicyAppGroupUtils.containsUniqueName(classPolicy, definitions)) {
                nameFailureExists = true;
            }
            if (!ClassPolicyAppGroupUtils.containsOnlyUnusedDscpValues(classPolicy, definitions)) {
                dscpFailureExists = true;
            }
        }

        if (nameFailureExists || dscpFailureExists) {
            // create warning about appgroups already existing being overwritten
            String warningMessage = "It looks like there are some app groups which already exist which will be overriden by the class policy values. Is this ok?";
            int result = JOptionPane
                    .showConfirmDialog(this,
                            "<html><body><p style='width: 300px;'>"
                                    + warningMessage + "</body></html>",
                            "Save to App Group Conflicts",
                            JOptionPane.OK_CANCEL_OPTION);
            // Cancel and closing the prompt (CLOSED_OPTION) both count as refusal and stop the
            // save.
            if (result == JOptionPane.OK_OPTION) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The preview needs only the device serial, the entity and the config model. A generation
     * exception yields null and is shown as an error text; an empty result means the device needs
     * no new CLI.
     */
    private void showCliPreview() {
        IwanDomainEntity iwanDomainEntity = getIwanDomainEntityFromUi();
        String cli = null;

        try {
            cli = PfrConfigEditor.getCliPreview(deviceSerial, iwanDomainEntity, configModel);
        } catch (CliConfigureException | InvalidConfigException | InvalidChangeException e) {
            LOGGER.warn(String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }

        if (cli == null) {
            cli = "There was an error generating the CLI to send to the device";
        } else if (cli.isEmpty()) {
            cli = "N/A - No new CLI is necessary";
        }

        SdfUiUtils.showModalTextDialog(this, "Preview CLI", cli);
    }

    /**
     * Only the class policies come from the panel; domain name, VRF, source interface, collector
     * IP and port, load balancing and password are taken from previousDomainEntity, so this dialog
     * cannot change them.
     */
    private IwanDomainEntity getIwanDomainEntityFromUi() {
        String domain = previousDomainEntity.getName();
        String vrf = previousDomainEntity.getVrf();

        String sourceInterface = previousDomainEntity.getMasterControllerHub().getSourceInterface();
        Ipv4Address collectorIp = previousDomainEntity.getMasterControllerHub().getCollectorIp();
        Integer collectorPort = previousDomainEntity.getMasterControllerHub().getCollectorPort();
        boolean loadBalance = previousDomainEntity.getMasterControllerHub().isLoadBalance();
        String password = previousDomainEntity.getMasterControllerHub().getPassword();

        // Uses the panel's class policies, not the to-save list that the app-group save uses.
        List<ClassPolicy> classPolicies = panel.getClassPolicies();

        IwanDomainEntity iwanDomainEntity = PfrUiCliConverterUtils.createHubMcDomainEntity(sourceInterface, collectorIp, collectorPort, loadBalance, password,
                classPolicies, domain, vrf);
        return iwanDomainEntity;
    }

    @Override
    public JComponent createContentPanel() {
        // Returns the single panel built in the constructor, which already holds the loaded
        // policies.
        return panel;
    }
}
