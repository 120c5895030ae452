/*
 * Builds and shows a modal wizard for creating a policy from a template on a device configuration.
 * showWizard checks its arguments, builds the dialog, shows it and, once the user closes it,
 * reports whether the shared TemplateWizardModel recorded saved changes. The constructor picks a
 * service port, creates that one model for every page, and lays out two page branches after a
 * common template-type page: a monitoring branch and an advanced branch with a bandwidth shaping
 * step. Each branch has its own steps pane that lists its page titles.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.office2003.Office2003Painter;
import com.jidesoft.utils.SystemInfo;
import com.jidesoft.wizard.JavaStepsPane;
import com.jidesoft.wizard.StepsPane;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardStyle;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateWizardDialog extends WizardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String CHOOSE_TEMPLATE_TYPE_PAGE_TITLE = "Choose a Template Type";
    public static final String SELECT_MONITORING_TEMPLATE_PAGE_TITLE = "Select a Policy Template";
    public static final String REVIEW_MONITORING_POLICY_DETAILS_PAGE_TITLE = "Review Policy Details";
    public static final String MONITORING_FINISHED_PAGE_TITLE = "Finished";

    /**
     * The trailing spaces keep these advanced-branch titles distinct strings from the monitoring
     * titles that read the same, so each page in the shared page list has its own title.
     */
    public static final String SELECT_ADVANCED_TEMPLATE_PAGE_TITLE = "Select a Policy Template ";
    public static final String REVIEW_ADVANCED_POLICY_DETAILS_PAGE_TITLE = "Review Policy Details ";
    public static final String APPLY_BANDWIDTH_SHAPING_PAGE_TITLE = "Apply Bandwidth Shaping";
    public static final String ADVANCED_FINISHED_PAGE_TITLE = "Finished ";

    /**
     * Step lists shown in each branch's steps pane, in page order; both start with the shared
     * template-type title, and both lists are handed to the template-type page.
     */
    private static final ImmutableList<String> MONITORING_PAGE_TITLES = CollectionUtils.toImmutableList(
            Arrays.asList(CHOOSE_TEMPLATE_TYPE_PAGE_TITLE,
                    SELECT_MONITORING_TEMPLATE_PAGE_TITLE,
                    REVIEW_MONITORING_POLICY_DETAILS_PAGE_TITLE,
                    MONITORING_FINISHED_PAGE_TITLE));

    private static final ImmutableList<String> ADVANCED_PAGE_TITLES = CollectionUtils.toImmutableList(
            Arrays.asList(CHOOSE_TEMPLATE_TYPE_PAGE_TITLE,
                    SELECT_ADVANCED_TEMPLATE_PAGE_TITLE,
                    APPLY_BANDWIDTH_SHAPING_PAGE_TITLE,
                    REVIEW_ADVANCED_POLICY_DETAILS_PAGE_TITLE,
                    ADVANCED_FINISHED_PAGE_TITLE));

    /**
     * Shared by every page; showWizard reads isSavedChanges from it after the dialog has closed.
     */
    private final TemplateWizardModel model;

    /**
     * Standalone launcher: logging, the JIDE license and look and feel are set up before any
     * dialog is built, and the process exits once showWizard returns.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        JideLicense.install();
        initLookAndFeel();
        WizardStyle.setStyle(2);

        ConfigModel configModel = new ConfigModel();
        DeviceSerial deviceID = null;
        ClientServices services = null;
        List<String> selectedInterfaceNames = new ArrayList<>();
        boolean nbarCapable = true;
        InterfaceServicePort servicePort = new InterfaceServicePort("FastEthernet0", InterfaceDirection.INPUT);

        showWizard(null, "Create a Policy Using Templates", deviceID, services, selectedInterfaceNames, nbarCapable, configModel, servicePort, true);

        System.exit(0);
    }

    /**
     * Installs the JIDE default look and feel and extension, then the system look and feel, and
     * Aqua on macOS. Each failure is only logged, so the dialog still opens with whatever look and
     * feel was last installed.
     */
    private static void initLookAndFeel() {
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        Office2003Painter.setNative(SystemInfo.isWindowsXP());
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (SystemInfo.isMacOSX()) {
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException", e);
        } catch (InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        } catch (UnsupportedLookAndFeelException e) {
            LOGGER.error("UnsupportedLookAndFeelException", e);
        }
    }

    /**
     * Because the dialog is modal, setVisible blocks until the user closes the wizard. dispose
     * runs only after that, so the model is read once all pages are done with it. servicePort may
     * be null.
     */
    public static boolean showWizard(JFrame parent, String title, DeviceSerial serial, ClientServices services, List<String> selectedInterfaceNames, boolean nbarCapable, ConfigModel configModel, InterfaceServicePort servicePort,
            boolean haveCapabilityAccess) {

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }

        TemplateWizardDialog wizard = new TemplateWizardDialog(parent, title, serial, services, selectedInterfaceNames, nbarCapable, configModel, servicePort, haveCapabilityAccess);
        // Fixed size and not resizable, so the page layouts always get the same space.
        wizard.setSize(770, 570);
        wizard.setResizable(false);
        UiUtils.centerWindow(wizard);
        wizard.setVisible(true);
        wizard.dispose();
        return wizard.model.isSavedChanges();
    }

    private TemplateWizardDialog(JFrame parent, String title, DeviceSerial serial, ClientServices services, List<String> selectedInterfaceNames, boolean nbarCapable, ConfigModel configModel, InterfaceServicePort servicePort,
            boolean haveCapabilityAccess) {

        super(parent, title, true);

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }

        // A given port must exist on the config model. Otherwise the first interface name, in
        // collator order, among the names the config model returns for the selection is used in
        // the INPUT direction. For example, if both Serial0 and FastEthernet0 are returned,
        // FastEthernet0 sorts first and becomes the input port. If no name is returned, the port
        // stays null.
        if (servicePort != null) {
            if (!configModel.hasServicePort(servicePort)) {
                throw new IllegalArgumentException("no such service port on router");
            }
        } else {
            List<String> interfaceNames = configModel.getInterfaceNames(selectedInterfaceNames);
            if (!interfaceNames.isEmpty()) {
                // The list is copied before sorting, so the list returned by the config model is
                // left unchanged.
                interfaceNames = new ArrayList<>(interfaceNames);
                Collections.sort(interfaceNames, Utils.getPrimaryCollator());
                servicePort = new InterfaceServicePort(interfaceNames.get(0), InterfaceDirection.INPUT);
            }
        }

        // One pane per branch; every page of a branch receives that same pane.
        final StepsPane monitoringStepsPane = createStepsPane(MONITORING_PAGE_TITLES);
        final StepsPane advancedStepsPane = createStepsPane(ADVANCED_PAGE_TITLES);

        this.model = new TemplateWizardModel(serial, services, selectedInterfaceNames, nbarCapable, configModel);
        model.setServicePort(servicePort);

        // The append order must match the title lists. The template-type page comes first, then
        // the monitoring pages, then the advanced pages: select, shaping, review, finished.
        PageList pages = new PageList();
        // Add choose template type page
        pages.append(new ChooseTemplateTypePage(CHOOSE_TEMPLATE_TYPE_PAGE_TITLE, model, MONITORING_PAGE_TITLES, ADVANCED_PAGE_TITLES));
        // Add pages associated with monitoring templates
        pages.append(new ChooseMonitorTemplatePage(SELECT_MONITORING_TEMPLATE_PAGE_TITLE, model, monitoringStepsPane));
        // The details page gets this dialog as its owner, as does its advanced-branch twin below.
        pages.append(new PolicyDetailsPage(services, REVIEW_MONITORING_POLICY_DETAILS_PAGE_TITLE, model, monitoringStepsPane, haveCapabilityAccess, this));
        pages.append(new FinishedPage(MONITORING_FINISHED_PAGE_TITLE, model, monitoringStepsPane));
        // Add pages associated with advanced templates
        pages.append(new ChooseAdvancedTemplatePage(SELECT_ADVANCED_TEMPLATE_PAGE_TITLE, model, advancedStepsPane, services.getClientPreferences()));
        pages.append(new ApplyShapingPage(APPLY_BANDWIDTH_SHAPING_PAGE_TITLE, model, advancedStepsPane));
        pages.append(new PolicyDetailsPage(services, REVIEW_ADVANCED_POLICY_DETAILS_PAGE_TITLE, model, advancedStepsPane, haveCapabilityAccess, this));
        pages.append(new FinishedPage(ADVANCED_FINISHED_PAGE_TITLE, model, advancedStepsPane));
        setPageList(pages);
    }

    /**
     * Creates a white JavaStepsPane listing the given titles; null titles are rejected.
     */
    private static StepsPane createStepsPane(List<String> pageTitles) {
        if (pageTitles == null) {
            throw new IllegalArgumentException("pageTitles is null");
        }

        final StepsPane stepsPane = new JavaStepsPane();
        stepsPane.setPageList(pageTitles);
        stepsPane.setBackground(Color.WHITE);
        return stepsPane;
    }

    /**
     * Adds a Help button to the standard wizard buttons. On each click it casts whichever page is
     * current to AbstractTemplateWizardPage and calls its showHelp, so every page in the list must
     * extend that class.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = super.createButtonPanel();

        JButton helpButton = new JButton("Help");
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((AbstractTemplateWizardPage) getCurrentPage()).showHelp();
            }
        });
        // HELP is used both as the component name and as the ButtonPanel constraint that places
        // the button in the panel's help position.
        helpButton.setName("HELP");
        panel.add(helpButton, "HELP");

        return panel;
    }
}
