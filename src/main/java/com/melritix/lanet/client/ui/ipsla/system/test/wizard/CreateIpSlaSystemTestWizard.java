package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageList;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.TestAlreadyExistsException;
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
 * Wizard for creating IP SLA system tests.
 * 
 */
public class CreateIpSlaSystemTestWizard extends WizardDialog {

    /**
     * Both constructor pairs build the model first and then call init(), because init() builds the
     * pages from model and services.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private javax.swing.AbstractAction finishAction;

    private final static String TITLE = "IP SLA System Test Creation Wizard";

    private final ClientServices services;

    private final IpSlaSystemTestWizardModel model;

    /**
     * This flag is only handed on to the confirmation page.
     */
    private final boolean haveCapabilityAccess;

    /**
     * Creates a new wizard dialog with a new model.
     * 
     * @param parent the owner frame for this dialog
     * @param services the client services
     * @param haveCapabilityAccess whether the user has capability access
     */
    public CreateIpSlaSystemTestWizard(Frame parent, ClientServices services, boolean haveCapabilityAccess) {
        super(parent, true);
        model = new IpSlaSystemTestWizardModel();
        this.services = services;
        this.haveCapabilityAccess = haveCapabilityAccess;
        init();
    }

    /**
     * Creates a new wizard dialog with an optional origin settings model on which settings will be
     * copied.
     * 
     * @param parent the owner frame for this dialog
     * @param systemTest if non-<code>null</code>, the origin settings for this test
     *        that will be copied over to the new wizard; otherwise this goes and creates the
     *        default settings.
     * @param services the client services
     * @param haveCapabilityAccess whether the user has capability access
     */
    public CreateIpSlaSystemTestWizard(Frame parent, IpSlaSystemTest systemTest, ClientServices services, boolean haveCapabilityAccess) {
        super(parent, true);
        // A given test only seeds the settings of a new test, and a null test gives the default
        // model. The second argument is false here and true in the edit wizard, where the
        // completion page reads model.isEdit().
        model = (systemTest != null) ? new IpSlaSystemTestWizardModel(systemTest, false) : new IpSlaSystemTestWizardModel();
        this.haveCapabilityAccess = haveCapabilityAccess;
        this.services = services;
        init();
    }

    /**
     * Creates a new wizard dialog with a new model.
     * 
     * @param parent the owner dialog for this dialog
     * @param services the client services
     * @param haveCapabilityAccess whether the user has capability access
     */
    public CreateIpSlaSystemTestWizard(Dialog parent, ClientServices services, boolean haveCapabilityAccess) {
        super(parent, true);
        model = new IpSlaSystemTestWizardModel();
        this.services = services;
        this.haveCapabilityAccess = haveCapabilityAccess;
        init();
    }

    /**
     * Creates a new wizard dialog with an optional origin settings model on which settings will be
     * copied.
     * 
     * @param parent the owner dialog for this dialog
     * @param systemTest if non-<code>null</code>, the origin settings for this test
     *        that will be copied over to the new wizard; otherwise this goes and creates the
     *        default settings.
     * @param services the client services
     * @param haveCapabilityAcces whether the user has capability access
     */
    public CreateIpSlaSystemTestWizard(Dialog parent, IpSlaSystemTest systemTest, ClientServices services, boolean haveCapabilityAcces) {
        super(parent, true);
        model = (systemTest != null) ? new IpSlaSystemTestWizardModel(systemTest, false) : new IpSlaSystemTestWizardModel();
        this.services = services;
        this.haveCapabilityAccess = haveCapabilityAcces;
        init();
    }

    /**
     * Initialize the wizard creation.
     */
    private void init() {
        setTitle(TITLE);
        setPageList(createPageList());
        initCancelAction();
        initFinishAction();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // The minimum is set before pack and setSize, so neither can shrink the dialog below 700
        // by 640.
        setMinimumSize(new Dimension(700, 640));
        pack();
        setResizable(true);
        ClientPreferences preferences = services.getClientPreferences();
        // The create and edit wizards share the "IpSlaSystemTestWizard" keys, so a size left by
        // one also opens the other. Without a stored value the size is 800 by 640.
        int width = preferences.getWindowPreference("IpSlaSystemTestWizard", "Width", 800);
        int height = preferences.getWindowPreference("IpSlaSystemTestWizard", "Height", 640);
        // The stored size is applied after pack, so it replaces the packed size. AWT enlarges
        // values below the minimum, so a stored width of 600 opens at 700.
        setSize(width, height);
    }

    /**
     * Close this wizard.
     */
    private void close() {
        // Cancel, Finish and closing the window all end here. The test is added only when the
        // current page's title is "Configuration Results", so this string must match the last page
        // built in createPageList. Cancel on that page therefore adds the test as well.
        boolean last = getCurrentPage().getTitle().equals("Configuration Results");
        if (last) {
            IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
            IpSlaSystemTestWizardModel model = this.model;
            try {
                // The test is built from the model's fields one by one, including the configured
                // tests that the completion page put into the model.
                manager.addTest(IpSlaSystemTestImpl.newInstance(model.getName(), model.getType(), model.getTopologyType(), model.getDirection(), model.getHubEndPoints(), model.getSpokeEndPoints(), model.getEnabledTestTypesSet(), model.getGenericTestSettings(), model.getGenericVrf(), model.getGenericSchedule(), model.getConfiguredTests(), model.getResponderSet(), model.getTestEditSequence()));
            } catch (TestAlreadyExistsException taee) {
                // A duplicate is logged and reported, but the dialog still stores its size and
                // closes, and the new test is not kept.
                LOGGER.warn(taee.getMessage());
                SdfUiUtils.showMessage(getOwner(), "IP SLA System Test Already Exists", taee.getMessage(), JOptionPane.WARNING_MESSAGE);
            }
        }
        // The size is stored on every close, whatever page the wizard was on.
        ClientPreferences preferences = services.getClientPreferences();
        preferences.putWindowPreference("IpSlaSystemTestWizard", "Width", getWidth());
        preferences.putWindowPreference("IpSlaSystemTestWizard", "Height", getHeight());
        dispose();
    }

    /**
     * Initialize the "Cancel" button action.
     */
    private void initCancelAction() {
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
        // The order matters. The completion page must stay last for close(). That page saves to
        // the devices when it is shown, so it must follow the confirmation page.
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
