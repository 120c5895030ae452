/*
 * Runs an eight-page wizard that edits an existing IP SLA system test, with every page sharing the
 * one model built from that test. The window close button, Cancel and Finish all go through
 * close(). close() sends the edited model to the system test manager only when the current page is
 * the one titled "Configuration Results". On every close it then stores the window size under the
 * same preference key it reads at start-up, and disposes the dialog.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.TestDoesNotExistException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wizard for editing IP SLA system tests.
 * 
 */
public class EditIpSlaSystemTestWizard extends WizardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private javax.swing.AbstractAction finishAction;

    private final static String TITLE = "IP SLA System Test Edit Wizard";

    private final ClientServices services;

    private final IpSlaSystemTestWizardModel model;

    private final boolean haveCapabilityAccess;

    /**
     * Creates a new wizard dialog with the specified owner and test.
     * 
     * @param parent the owner frame for this dialog
     * @param services the client services
     * @param systemTest the test to edit
     * @param haveCapabilityAccess whether the user has capability access
     */
    public EditIpSlaSystemTestWizard(Frame parent, ClientServices services, IpSlaSystemTest systemTest, boolean haveCapabilityAccess) {
        super(parent, true);
        // The test is checked before the model is built from it, since every page reads its
        // starting values from that model.
        ValidationUtils.checkNull(systemTest);
        this.services = services;
        // The second argument is true here, while the creation wizard passes false when copying a
        // test; the completion page branches on model.isEdit() to show the original settings
        // alongside the edited ones.
        model = new IpSlaSystemTestWizardModel(systemTest, true);
        this.haveCapabilityAccess = haveCapabilityAccess;
        init();
    }

    /**
     * Creates a new wizard dialog with the specified owner and test.
     * 
     * @param parent the owner dialog for this dialog
     * @param services the client services
     * @param systemTest the test to edit
     * @param haveCapabilityAccess whether the user has capability access
     */
    public EditIpSlaSystemTestWizard(Dialog parent, ClientServices services, IpSlaSystemTest systemTest, boolean haveCapabilityAccess) {
        super(parent, true);
        ValidationUtils.checkNull(systemTest);
        this.services = services;
        model = new IpSlaSystemTestWizardModel(systemTest, true);
        this.haveCapabilityAccess = haveCapabilityAccess;
        init();
    }

    /**
     * Initialize the wizard editing.
     */
    private void init() {
        setTitle(TITLE);
        setPageList(createPageList());
        initCancelAction();
        initFinishAction();
        // Routing the title-bar close through close() means closing the window on the results page
        // still sends the update and saves the window size, exactly as the buttons do.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // The minimum is set before pack() so the packed layout respects it.
        setMinimumSize(new Dimension(700, 640));
        pack();
        setResizable(true);
        // setSize after pack() replaces the packed size with the stored one, or 800 by 640 when
        // nothing is stored. The key "IpSlaSystemTestWizard" is shared with the creation wizard,
        // so both remember one size.
        ClientPreferences preferences = services.getClientPreferences();
        int width = preferences.getWindowPreference("IpSlaSystemTestWizard", "Width", 800);
        int height = preferences.getWindowPreference("IpSlaSystemTestWizard", "Height", 640);
        setSize(width, height);
    }

    /**
     * Close this wizard.
     */
    private void close() {
        // The decision rests on the page title matching the string given to the completion page in
        // createPageList; renaming either one stops the update from being sent.
        boolean last = getCurrentPage().getTitle().equals("Configuration Results");
        if (last) {
            IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
            // This local shadows the field but refers to the same model object the pages have been
            // editing.
            IpSlaSystemTestWizardModel model = this.model;
            try {
                manager.updateTest(IpSlaSystemTestImpl.newInstance(model));
            } catch (TestDoesNotExistException taee) {
                LOGGER.warn(taee.getMessage());
                SdfUiUtils.showMessage(getOwner(), "IP SLA System Test Does Not Exist", taee.getMessage(), JOptionPane.WARNING_MESSAGE);
            }
        }

        // The size is saved on every close, including Cancel on the first page.
        ClientPreferences preferences = services.getClientPreferences();
        preferences.putWindowPreference("IpSlaSystemTestWizard", "Width", getWidth());
        preferences.putWindowPreference("IpSlaSystemTestWizard", "Height", getHeight());
        dispose();
    }

    /**
     * Initialize the "Cancel" button action.
     */
    private void initCancelAction() {
        // Cancel and Finish share close(), so the button pressed does not matter; only the current
        // page decides. For example, Cancel pressed on the results page still calls updateTest.
        setCancelAction(new javax.swing.AbstractAction("Cancel") {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                close();
            }

        });
    }

    /**
     * Initialize the "Finish" button action.
     */
    private void initFinishAction() {
        // The action is kept in a field as well as handed to setFinishAction.
        finishAction = new javax.swing.AbstractAction("Finish") {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                close();
            }

        };
        setFinishAction(finishAction);
    }

    /**
     * Creates the whole page list.
     * 
     * @return the new page list instance
     */
    private PageList createPageList() {
        // The pages run in this order and all share the model. The devices page also gets this
        // dialog as its owner, and only the confirmation page receives haveCapabilityAccess.
        final PageList pageList = new PageList();
        pageList.addElement(new IpSlaSystemTestTypeSelectionPage("Select System Test Type", "Select the type of system test to create:", model));
        pageList.addElement(new IpSlaSystemTestNamePage("System Test Name", "Type in the name that will identify the system test:", model, services));
        pageList.addElement(new IpSlaSystemTestSlaTestSelectPage("Select IP SLA Test Types", "Select the IP SLA test types and the number of each test to use in the system test:", model));
        pageList.addElement(new IpSlaSystemTestTopologyPage("Select Network Topology", "Select the type of network topology to use for the system test:", model));
        pageList.addElement(new IpSlaSystemTestDevicesSelectionPage("Select Test Source and Destinations", "Select the devices and IP addresses to be used as sources and destinations in the system test:", model, services, this));
        pageList.addElement(new IpSlaSystemTestSchedulePage("Schedule the System Test", "Specify the schedule settings:", model));
        pageList.addElement(new IpSlaSystemTestConfirmationPage("Confirm System Test Settings", "Confirm the settings for the IP SLA system test by clicking \"Next\" to save the configurations to the devices.", model, services, haveCapabilityAccess));
        pageList.addElement(new IpSlaSystemTestCompletionPage("Configuration Results", "The IP SLA system test has been added and configured on the devices with green status indicators. Any errors that occurred can be viewed using the \"View Errors \" button.", model, services));
        return pageList;
    }

}
