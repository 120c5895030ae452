/*
 * Runs as the wizard page where the user defines class policies stored in a shared
 * PfrConfigurationObject. loadPage fills the panel from the config object and takes its path
 * preferences from the hub border routers' service providers. isPageSettingsValid first checks
 * structure, then checks for conflicts with existing app groups. savePage writes both policy lists
 * back and saves app groups at once. A DSCP value repeated within one class is a hard error, while
 * name or DSCP clashes with existing app groups only trigger a confirmation.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ConfigurationPolicyPage extends PfrWizardPage {
    private static final String MISSING_CLASS = "At least one class policy with at least one match statement is required to continue the wizard.";
    private static final String MISSING_MATCHES = "One or more class policies have no match statements. At least one match statement is required per class policy.";

    private final ClientServices services;
    private final ConfigurationPolicyPanel panel;


    public ConfigurationPolicyPage(ClientServices services, PfrConfigurationObject configurationObject) {
        super("Configure Policy", "Configure the routing preferences based on different DSCP application based policies.", configurationObject);
        this.services = services;
        // The panel starts empty; loadPage fills it each time the page is loaded.
        panel = new ConfigurationPolicyPanel(services);
    }

    @Override
    public JComponent createWizardContent() {
        return panel;
    }

    @Override
    protected boolean isPageSettingsValid() {
        // The && short-circuits, so the app-group check and any confirmation prompt run only after
        // the structural checks pass.
        if (validateClassPolicies() && validateClassesCanBeSaved()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validateClassPolicies() {
        List<ClassPolicy> classPolicies = panel.getClassPolicies();

        if (classPolicies.isEmpty()) {
            // need minimum one class with one match statement
            setErrorMessage("Missing Policy Info", MISSING_CLASS);

            return false;
        }

        for (ClassPolicy classPolicy : classPolicies) {
            // Unlike the dialog's check, a null match list is not handled here; getMatches() must
            // return a list.
            if (classPolicy.getMatches().isEmpty()) {
                // need minimum one class with one match statement
                setErrorMessage("Missing Policy Info", MISSING_MATCHES);
                return false;
            }
        }

        return true;
    }

    /**
     * Collects three lists of policy names across every to-save policy, builds one HTML message
     * from them, and then decides on the outcome.
     */
    private boolean validateClassesCanBeSaved() {
        List<ClassPolicy> classPolicies = panel.getClassPoliciesToSave();
        List<ApplicationGroupDefinition> definitions = ClassPolicyAppGroupUtils.getCurrentApplicationGroupDefinitions(services);
        List<String> nameFailures = new ArrayList<String>();
        List<String> dscpFailures = new ArrayList<String>();
        List<String> dscpDuplicatesFailures = new ArrayList<String>();

        StringBuilder errorMessage = new StringBuilder();
        for (ClassPolicy classPolicy : classPolicies) {
            if (!ClassPolicyAppGroupUtils.containsUniqueName(classPolicy, definitions)) {
                nameFailures.add(classPolicy.getName());
            }
            if (!ClassPolicyAppGroupUtils.containsOnlyUnusedDscpValues(classPolicy, definitions)) {
                dscpFailures.add(classPolicy.getName());
            }
            if (!ClassPolicyAppGroupUtils.containsUniqueDscpValues(classPolicy)) {
                dscpDuplicatesFailures.add(classPolicy.getName());
            }
        }

        if (!nameFailures.isEmpty()) {
            errorMessage.append("The following class policies cannot be saved because an app group with the same name already exists:<br>");
            for (String name : nameFailures) {
                // Entries are appended with no separator, so failures "A" and "B" read - "A"- "B".
                errorMessage.append("- \"");
                errorMessage.append(name);
                errorMessage.append("\"");
            }
        }

        if (!dscpFailures.isEmpty()) {
            // A blank-line break goes in only when an earlier section has already added text.
            if (errorMessage.length() > 0) {
                errorMessage.append("<br><br>");
            }
            errorMessage.append("The following class policies cannot be saved because an app group with the DSCP value already exists:<br>");
            for (String name : dscpFailures) {
                errorMessage.append("- \"");
                errorMessage.append(name);
                errorMessage.append("\"");
            }
        }

        if (!dscpDuplicatesFailures.isEmpty()) {
            if (errorMessage.length() > 0) {
                errorMessage.append("<br><br>");
            }
            errorMessage.append("The following class policies cannot be saved because they contain the same DSCP value more than once:<br>");
            for (String name : dscpDuplicatesFailures) {
                errorMessage.append("- \"");
                errorMessage.append(name);
                errorMessage.append("\"");
            }
        }

        // Any duplicate DSCP is a hard error, and the message then also lists name and DSCP
        // clashes. With no failures the message is empty and the page passes. With only clashes
        // against existing app groups, the user is asked instead, e.g. one name clash and no
        // duplicates leads to the prompt.
        if (!dscpDuplicatesFailures.isEmpty() || (nameFailures.isEmpty() && dscpFailures.isEmpty())) {
            if (errorMessage.length() > 0) {
                setErrorMessage("Save to App Group Issue", errorMessage.toString());
                return false;
            } else {
                return true;
            }
        } else {
            // create warning about appgroups already existing being overwritten
            String warningMessage = "It looks like there are some app groups which already exist which will be overriden by the class policy values. Is this ok?";
            int result = JOptionPane
                    .showConfirmDialog(this,
                            "<html><body><p style='width: 300px;'>"
                                    + warningMessage + "</body></html>",
                            "Save to App Group Conflicts",
                            JOptionPane.OK_CANCEL_OPTION);
            // Cancel or closing the prompt keeps the user on the page.
            if (result == JOptionPane.OK_OPTION) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void loadPage() {
        // Every hub's service provider is added, so two hubs with the same provider give a
        // repeated entry in the path preferences.
        Map<DeviceInfo, HubBorderRouterSettings> hubDevicesWithSettings = getConfigObject().getHubBorderRouterSettings();

        panel.setClassPolicies(getConfigObject().getClassPolicies());
        panel.setClassPoliciesToSave(getConfigObject().getClassPoliciesToSaveAsAppGroups());

        List<String> pathPreferences = new ArrayList<String>();
        for (HubBorderRouterSettings hubSettings : hubDevicesWithSettings.values()) {
            pathPreferences.add(hubSettings.getServiceProvider());
        }
        Collections.sort(pathPreferences);
        panel.setAvailablePathPreferences(pathPreferences);
    }

    @Override
    protected void savePage() {
        // The to-save list is read back from the config object after being stored, and app groups
        // are saved to the services right away, not at the end of the wizard.
        getConfigObject().setClassPolicies(panel.getClassPolicies());
        getConfigObject().setClassPoliciesToSaveAsAppGroups(panel.getClassPoliciesToSave());

        List<ApplicationGroupDefinition> appGroupDefinitions = ClassPolicyAppGroupUtils.getCurrentApplicationGroupDefinitions(services);
        ClassPolicyAppGroupUtils.saveAppGroups(getConfigObject().getClassPoliciesToSaveAsAppGroups(), services, appGroupDefinitions);
    }
}
