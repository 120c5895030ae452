/*
 * Builds and runs the modal "Configure PfRv3" wizard. One PfrConfigurationObject is shared by all
 * seven pages, so each page works on the data the earlier pages saved. When the hub router
 * selection page finds no devices, a warning is shown and the dialog is disposed without ever
 * showing a page. The dialog is an anonymous WizardDialog subclass, chosen by the parent's type,
 * that adds a Help button to the standard button panel.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardStyle;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ConfigurePfrWizard {
    static {
        // Runs once, when the class loads, so every dialog built here uses this style.
        WizardStyle.setStyle(2);
    }

    public static WizardDialog createWizardDialog(Window parent, ClientServices services) {
        WizardDialog dialog = initWizardDialog(parent, "Configure PfRv3");

        // This single object carries state between pages and into the results page.
        PfrConfigurationObject configObject = new PfrConfigurationObject();

        HubRouterSelectionPage hubRouterSelectionPage = new HubRouterSelectionPage(services, configObject);
        // The device check comes first, so no other page is built when there is nothing to
        // configure.
        if (hubRouterSelectionPage.hasDevices()) {
            PageList pages = new PageList();
            pages.append(hubRouterSelectionPage);
            pages.append(new HubMasterControllerSettingsPage(services, configObject));
            pages.append(new HubBorderRouterSettingsPage(services, configObject));
            pages.append(new ConfigurationPolicyPage(services, configObject));
            pages.append(new BranchRouterSelectionPage(services, configObject));
            pages.append(new ConfirmationPage(services, configObject));
            // The order of the appended pages is the order the wizard steps through them.
            pages.append(new ReviewResultsPage(configObject));

            showWizard(dialog, pages);
        }
        else {
            String warningMessage = "There are currently no PfRv3 devices available to be used as the Hub Master Controller and/or Border Routers. Please try again later.";
            JOptionPane.showMessageDialog(parent, warningMessage, "Missing PfRv3 Devices", JOptionPane.WARNING_MESSAGE);
            dialog.dispose();
        }

        // In both branches the dialog has already been closed and disposed by this point.
        return dialog;
    }

    private static void showWizard(WizardDialog wizard, PageList pages) {
        wizard.setPageList(pages);
        // The minimum size is 720 by 800, and the wizard opens at 900 by 800.
        wizard.setMinimumSize(new Dimension(720, 800));
        wizard.setSize(900, 800);
        wizard.setResizable(true);
        UiUtils.centerWindow(wizard);
        // The dialog is modal, so setVisible blocks until the wizard closes; only then is it
        // disposed.
        wizard.setVisible(true);
        wizard.dispose();
    }

    private static WizardDialog initWizardDialog(Window parent, String title) {
        // Anonymous subclasses add a Help button to the wizard's button panel.
        WizardDialog wizard = null;
        // Only a Dialog or JFrame parent produces a wizard; for any other parent, including null,
        // this method returns null.
        if (parent instanceof Dialog) {
            wizard = new WizardDialog((Dialog) parent, title, true) {
                @Override
                public ButtonPanel createButtonPanel() {
                    ButtonPanel panel = super.createButtonPanel();

                    JButton helpButton = new JButton("Help");
                    helpButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                        }
                    });
                    // The name and the "HELP" constraint let the button panel place this button in
                    // its help slot.
                    helpButton.setName("HELP");
                    panel.add(helpButton, "HELP");

                    return panel;
                }
            };
        }
        else if (parent instanceof JFrame) {
            wizard = new WizardDialog((JFrame) parent, title, true) {
                @Override
                public ButtonPanel createButtonPanel() {
                    ButtonPanel panel = super.createButtonPanel();

                    JButton helpButton = new JButton("Help");
                    helpButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                        }
                    });
                    helpButton.setName("HELP");
                    panel.add(helpButton, "HELP");

                    return panel;
                }
            };
        }
        return wizard;
    }
}
