/*
 * Wizard page that chooses the CLI connection settings used only to monitor the devices being
 * added, from three sources: the stored defaults, the previous page's settings, or values typed
 * into the form. A shared ModelUpdater listens to every input, and updateModel rebuilds
 * monitorCliConnectionSettings from the selected source; validateModelEarly accepts it only with a
 * password and a positive port. On one handled page event the page reloads the previous
 * credentials, fills the form and refreshes its buttons. On the other, pressing Next stores a
 * monitor-only copy of the chosen settings in the discovery model and, for a single device, runs a
 * CLI connection test and then validation tests whose outcome decides whether the page may close.
 * The chosen source is saved as a page record, and updateForm reads it back when the page is shown
 * again.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.client.ui.wizard.dialog.DefaultCliSettingsDialog;
import com.melritix.lanet.client.ui.wizard.dialog.TestResultDialog;
import com.melritix.lanet.client.ui.wizard.discover.TextSelectingFocusAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.CliProperties;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The radio buttons, fields and combo are assigned only in createWizardContent, so savePageRecord,
 * updateForm, updateModel and the page listener need that method to have run first.
 */
public class CliMonitorInfoPage extends AbstractDeviceModelPage {

    /**
     * Control keys that savePageRecord writes to the page record and that updateForm matches to
     * restore which radio was chosen.
     */
    private static final String DEFAULT_SETTINGS = "Default";
    private static final String ENTER_SETTINGS = "Enter";
    private static final String PREVIOUS_SETTINGS = "Previous";

    private static final Logger LOGGER = LogManager.getLogger();

    static final String CLI_MONITOR_PAGE_TITLE = "CLI Settings (Monitoring)";

    private static final String CLI_MONITOR_PAGE_INSTRUCTIONS = "Specify the CLI connection information shared by all users.  " +
            "This information will only be used to monitor this device.  Required fields are indicated with an asterisk (*).";

    private static final String CLI_MONITOR_SETTINGS_TITLE = "Monitor-only CLI Connection Settings";
    private static final String CLI_MONITOR_INSTRUCTIONS = "Enter Command Line Interface (CLI) connection settings used to monitor this device.";

    private static final String DEFAULT_LABEL_TEXT = "Use the default Monitor-only CLI connection settings";

    private final ClientServices clientServices;
    private final AddDeviceWizardUtils wizardUtils;

    private final WizardDialog wizardDialog;
    private final Window parent;

    private ConnectionSettingsManager connectionSettingsManager;
    /**
     * Settings currently offered for monitoring, rebuilt by updateModel from the selected source;
     * null when that source has nothing, which makes validateModelEarly fail.
     */
    private CliConnectionSettings monitorCliConnectionSettings = null;
    private CliConnectionSettings defaultCliConnectionSettings = null;
    /**
     * Reloaded from the discovery model each time the page-show event is handled, so it follows
     * whatever was last stored there.
     */
    private CliConnectionSettings previousCliConnectionSettings = null;

    private JRadioButton useDefaultSettingsRadio;

    private JButton editDefaultSettingsButton;

    private JRadioButton usePreviousSettingsRadio;

    private JRadioButton enterSettingsRadio;

    private JComboBox connectionTypeCombo;
    private JTextField connectionPortField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JPasswordField enablePasswordField;

    /**
     * Set only in the constructor; the Edit button reloads defaultCliConnectionSettings but not
     * this flag, so updateForm's fallback choice depends on the defaults present at construction.
     */
    private boolean hasDefaultMonitorCliSettings = false;
    /**
     * Result of the last Next processing, written by processSingleDevice or processMultipleDevices
     * and read back to decide whether the page may close.
     */
    private boolean okToContinue = false;

    /**
     * Initialises the page. Sets the properties of the page so that it can be displayed on the wizard screen.
     * Sets up the action listener to process events on the page.
     *
     * @param theWizardDialog - Instance of <code>WizardDialog</code> for this page.
     * @param theParent       Parent window of this page.
     * @param theManager      Class that manages the wizard.
     */
    public CliMonitorInfoPage(final DiscoveryModel discoveryModel, final WizardDialog theWizardDialog, final Window theParent,
                              final AddDeviceWizardUtils theManager, final ClientServices clientServices) {

        super(CLI_MONITOR_PAGE_TITLE, CLI_MONITOR_PAGE_INSTRUCTIONS, discoveryModel);

        // Construction stops at once if any collaborator is missing, because the handlers below
        // dereference these fields without further checks.
        ValidationUtils.checkNull(theWizardDialog);
        ValidationUtils.checkNull(theParent);
        ValidationUtils.checkNull(theManager);
        ValidationUtils.checkNull(clientServices);

        wizardDialog = theWizardDialog;
        parent = theParent;
        this.clientServices = clientServices;
        wizardUtils = theManager;
        connectionSettingsManager = clientServices.getConnectionSettingsManager();
        // Loading the defaults here runs the lookup during construction; a failure surfaces as a
        // RuntimeException thrown from the constructor.
        defaultCliConnectionSettings = getDefaultCliMonitorConnectionSettings();

        // For example, with no stored defaults this is false, and updateForm later selects the
        // previous-settings radio instead of the default one.
        hasDefaultMonitorCliSettings = (defaultCliConnectionSettings != null) ? true : false;

        setName(CLI_MONITOR_PAGE_TITLE);
        addPageListener(new PageListener() {
            public void pageEventFired(final PageEvent pageEvent) {

                // The source name tells Next apart from other actions; a null source gives a null
                // name.
                final Component source = (Component) pageEvent.getSource();
                final String sourceName = (source != null) ? source.getName() : null;

                switch (pageEvent.getID()) {

                    // This event ID prepares the page for display: focus, then fresh previous
                    // credentials before the form is filled, because updateModel may copy them
                    // into monitorCliConnectionSettings.
                    case 3199:

                        initialFocus();

                        previousCliConnectionSettings = getPreviousCredentials();
                        callUpdateForm();
                        if (discoveryModel.isSingleDevice()) {
                            final DeviceModel deviceModel = discoveryModel.getSingleDevice();
                            // Clears the single device's update flags each time the page is shown.
                            deviceModel.resetUpdateFlags();
                        }

                        updateNextAndFinishButton();

                        break;
                    // This event ID handles leaving the page. Only a source named NEXT stores
                    // settings and runs tests; any other named source may close freely, and a
                    // nameless source leaves the closing permission untouched. The page record is
                    // saved in every case.
                    case 3200:

                        if (sourceName != null) {
                            if (sourceName.equals("NEXT")) {
                                // Stores a monitor-only form of the chosen settings and whether
                                // defaults were picked, before any testing starts.
                                discoveryModel.setGlobalCliMonitorConnectionSettings(CliConnectionSettings.toMonitorOnly(monitorCliConnectionSettings));
                                discoveryModel.getDiscoveryModelState().setUseDefaultCliMonitorSettings(useDefaultSettingsRadio.isSelected());
                                okToContinue = false;

                                // Single Device needs a Validation Test
                                if (discoveryModel.isSingleDevice()) {
                                    processSingleDevice();
                                } else {
                                    processMultipleDevices();
                                }
                                // A failed test or validation leaves okToContinue false, so
                                // closing is refused and the user stays on this page.
                                setAllowClosing(okToContinue);
                            } else {
                                setAllowClosing(true);
                            }
                        }
                        savePageRecord();
                        break;

                    default:
                        break;
                }
            }
        });

    }

    /**
     * Runs the CLI connection test and then the validation tests on the single device, merging
     * each result back into the device model and showing a dialog for each failure. okToContinue
     * ends true only if the device is manageable, the CLI connection succeeded and the test
     * properties report that it is ok to continue.
     */
    private void processSingleDevice() {
        final DeviceModel deviceModel = discoveryModel.getSingleDevice();

        // Starts from fresh or reset config properties so status from an earlier attempt is not
        // read as this attempt's result.
        if (deviceModel.getConfigProperties() == null) {
            deviceModel.setConfigProperties(new ConfigProperties());
        } else {
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().resetStatus());
        }

        // Closing is blocked up front so the page stays open if any step below returns early.
        setAllowClosing(false);
        okToContinue = false;

        // Connection CLI Test
        LOGGER.info("Connection CLI Test");
        // A null result means the test was cancelled; the CLI properties are then replaced with
        // empty ones so no earlier outcome remains.
        DeviceModel newDeviceModel = wizardUtils.cliConnectionTestForDevice(discoveryModel.getNodeId(), deviceModel, DeviceConnectionType.CLI_MONITOR, wizardDialog);
        if (newDeviceModel == null) {
            final String errorMessage = "CLI connection test cancelled.";
            JOptionPane.showMessageDialog(wizardDialog, errorMessage, "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
            okToContinue = false;
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(new CliProperties()));
            return;
        }

        // Copies the test's findings onto the device model this page got from getSingleDevice
        // instead of swapping in the new instance.
        deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
        deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
        deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
        deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());

        // Now check the result of the Connection CLI test:
        okToContinue = deviceModel.isManageable() && deviceModel.getConfigProperties().getCliProperties().isCliConnectionSuccessful();

        // Each failure flag appends its own sentence. For example, a timeout plus an invalid host
        // yields "Unable to connect to the device. Connection timed out to the device. The host
        // name is invalid. "; the device's own error message is added on a new line only when the
        // no-connection flag is set.
        if (!okToContinue) {
            String errorMessage = "Unable to connect to the device. ";

            if (deviceModel.getConfigProperties().getCliProperties().isHasErrors()) {
                errorMessage += "Connection information was invalid. ";
            }

            if (deviceModel.getConfigProperties().getCliProperties().isHasTimeout()) {
                errorMessage += "Connection timed out to the device. ";
            }

            if (deviceModel.getConfigProperties().getCliProperties().isInvalidHost()) {
                errorMessage += "The host name is invalid. ";
            }

            if (deviceModel.getConfigProperties().getCliProperties().isInvalidEnablePassword()) {
                errorMessage += "The enable password is invalid. ";
            }

            if (deviceModel.getConfigProperties().getCliProperties().isInvalidUserNameOrPassword()) {
                errorMessage += "Invalid username or password. ";
            }

            if (deviceModel.getConfigProperties().getCliProperties().isNoConnection()) {
                errorMessage += "\n" + deviceModel.getErrorMessage();
            }

            JOptionPane.showMessageDialog(wizardDialog, errorMessage, "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
            // Resets the CLI properties after reporting so a retry starts without this failure's
            // flags.
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(new CliProperties()));
            return;
        }

        // Validation Tests
        if (okToContinue) {

            LOGGER.info("Validation Tests");
            // Validation runs only after a successful connection, and the edit-config mode is
            // passed through to it.
            newDeviceModel = wizardUtils.validateDevice(discoveryModel.getNodeId(), discoveryModel.isEditConfigMode(), deviceModel, wizardDialog);
            if (newDeviceModel != null) {

                deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
                deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
                // Device properties are not copied from the validation result, unlike after the
                // connection test.
                deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());

                // Now check the result of the Validation tests:
                LOGGER.debug("deviceModel.getDeviceSettingsModel().isMonitorOnly(): {}", () -> deviceModel.getDeviceSettingsModel().isMonitorOnly());

                // When the critical tests did not all succeed, the user sees either a warning that
                // the test map is empty or the per-test result dialog; in both cases the code goes
                // on to mark testing complete.
                TestProperties testProps = deviceModel.getConfigProperties().getTestProperties();
                if (!testProps.isCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL)) {
                    if (testProps.getTestMap().isEmpty()) {
                        JOptionPane.showMessageDialog(
                                parent,
                                "Test Status Map Unavailable.",
                                "Cannot Continue, Error Testing Device Configuration",
                                JOptionPane.WARNING_MESSAGE);
                    } else {
                        // Notify the user that some tasks had one or more errors.
                        TestResultDialog.showResultDlg(testProps.getTestMap(), parent);
                    }
                }

                // Marks testing complete; the final decision then comes from the test properties'
                // own isOkToContinue, not from the critical-test check above.
                deviceModel.setConfigProperties(deviceModel.getConfigProperties()
                        .withTestProperties(testProps.withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)));

                okToContinue = deviceModel.getConfigProperties().getTestProperties().isOkToContinue();
            } else {
                // A null validation result means testing was cancelled.
                JOptionPane.showMessageDialog(
                        parent,
                        "Testing device configuration canceled",
                        "Cannot Continue, Error Testing Device Configuration",
                        JOptionPane.WARNING_MESSAGE);
                okToContinue = false;
            }
        }
        // One summary error follows any failure that reaches this point, on top of the specific
        // dialogs already shown.
        if (!okToContinue) {
            JOptionPane.showMessageDialog(wizardDialog, "Unable to continue configuring this device", "Error testing device configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Several devices are not tested on this page, so Next always succeeds for them.
     */
    private void processMultipleDevices() {
        //We don't test multiple devices we only validate single devices by testing the devices for correctness.
        okToContinue = true;
    }

    /**
     * Records which of the three radios is selected under its control key; if none is selected the
     * record holds no control. The record is handed to wizardUtils under this page's key.
     */
    private void savePageRecord() {
        /* Save page specific data. */
        final PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_MONITOR_PAGE);

        if (useDefaultSettingsRadio.isSelected()) {
            pageRecord.setControlRecord(DEFAULT_SETTINGS, true);
        } else if (enterSettingsRadio.isSelected()) {
            pageRecord.setControlRecord(ENTER_SETTINGS, true);
        } else if (usePreviousSettingsRadio.isSelected()) {
            pageRecord.setControlRecord(PREVIOUS_SETTINGS, true);
        }

        wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
    }

    /**
     * Builds the controls, wires their listeners and lays them out in one titled panel.
     */
    @Override
    public JComponent createWizardContent() {

        String defaultLabelText = DEFAULT_LABEL_TEXT;

        final JLabel instructionsLabel = new JLabel(
                CLI_MONITOR_INSTRUCTIONS);

        enterSettingsRadio = new JRadioButton("Enter connection settings for this device");
        useDefaultSettingsRadio = new JRadioButton(defaultLabelText);
        usePreviousSettingsRadio = new JRadioButton("Use the previous page connection settings");

        // Traditional button group setup
        final ButtonGroup settingsGroup = new ButtonGroup();
        // Grouping keeps the three sources mutually exclusive, which savePageRecord and
        // updateModel rely on when they test the radios in order.
        settingsGroup.add(enterSettingsRadio);
        settingsGroup.add(useDefaultSettingsRadio);
        settingsGroup.add(usePreviousSettingsRadio);

        editDefaultSettingsButton = new JButton("Edit");
        // After the defaults dialog closes, the defaults are reloaded and the model and buttons
        // recomputed, so edits made there apply at once while the default radio is selected.
        editDefaultSettingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {

                DefaultCliSettingsDialog.showDialog(wizardDialog, DefaultCliSettingsDialog.DefaultCliSettingsType.MONITOR, clientServices);
                defaultCliConnectionSettings = getDefaultCliMonitorConnectionSettings();
                updateModel();
                updateNextAndFinishButton();
            }
        });

        final JLabel usernameLabel = new JLabel("User name on Device");
        final JLabel passwordLabel = new JLabel("Password on Device*");
        final JLabel enablePasswordLabel = new JLabel("Enable Password");
        final JLabel connectionTypeLabel = new JLabel("Connection Type");
        final JLabel connectionPortLabel = new JLabel("Port*");

        usernameField = new JTextField();
        usernameField.addFocusListener(new TextSelectingFocusAdapter(usernameField));

        passwordField = new JPasswordField();
        passwordField.addFocusListener(new TextSelectingFocusAdapter(passwordField));

        enablePasswordField = new JPasswordField();
        enablePasswordField.addFocusListener(new TextSelectingFocusAdapter(enablePasswordField));

        // The formatter bounds the port from 1 to 0xffff, which is 65535; the field starts at 22,
        // the usual SSH port, matching the combo's first item.
        connectionPortField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 0xffff, true, false));
        connectionPortField.setColumns(5);
        connectionPortField.setText(String.valueOf(22));
        connectionPortField.addFocusListener(new TextSelectingFocusAdapter(connectionPortField));

        // SSH is listed first, so it is the initial selection and agrees with the starting port of
        // 22.
        connectionTypeCombo = new JComboBox(new Object[]{CliConnectionType.SSH, CliConnectionType.TELNET});
        connectionTypeCombo.setRenderer(enumListCellRenderer);

        // Setup listeners
        final ModelUpdater updater = new ModelUpdater();
        enterSettingsRadio.addActionListener(updater);
        useDefaultSettingsRadio.addActionListener(updater);
        usePreviousSettingsRadio.addActionListener(updater);
        connectionTypeCombo.addActionListener(updater);
        connectionPortField.addPropertyChangeListener("value", updater);
        usernameField.getDocument().addDocumentListener(updater);
        passwordField.getDocument().addDocumentListener(updater);
        enablePasswordField.getDocument().addDocumentListener(updater);

        usernameField.setName("username");
        passwordField.setName("password");
        enablePasswordField.setName("enablePassword");
        connectionTypeCombo.setName("connectionType");

        // Switch the port to the default of the chosen connection type
        connectionTypeCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Skipped while the form is being filled, so a port restored by updateForm is not
                // replaced by the type's default. Otherwise TELNET sets 23 and SSH sets 22.
                if (!isUpdatingForm()) {
                    final CliConnectionType connectionType = (CliConnectionType) connectionTypeCombo.getSelectedItem();
                    switch (connectionType) {
                        case TELNET:
                            connectionPortField.setText(String.valueOf(23));
                            break;
                        case SSH:
                            connectionPortField.setText(String.valueOf(22));
                            break;
                        default:
                            throw new RuntimeException("unsupported connection type: " + connectionType);
                    }
                }
            }
        });

        final JPanel panel = new JPanel(new MigLayout("", "", ""));

        // Three columns: a fixed 30-pixel indent, right-aligned labels, then the inputs; labels
        // use skip to pass over the indent column.
        final JPanel cliSettingsPanel = new JPanel(new MigLayout("", "[30!][align right][]", ""));
        final String settingsTitle = CLI_MONITOR_SETTINGS_TITLE;
        cliSettingsPanel.setBorder(new TitledBorder(settingsTitle));
        panel.add(cliSettingsPanel, "span, growx, wrap");

        cliSettingsPanel.add(instructionsLabel, "span, wrap");

        // split 2 puts the Edit button in the same cell as the default radio.
        cliSettingsPanel.add(useDefaultSettingsRadio, "span, split 2");

        cliSettingsPanel.add(editDefaultSettingsButton, "wrap");
        cliSettingsPanel.add(usePreviousSettingsRadio, "wrap");
        cliSettingsPanel.add(enterSettingsRadio, "span, wrap");

        cliSettingsPanel.add(connectionTypeLabel, "skip");
        // split 3 keeps the combo, the port label and the port field on one row.
        cliSettingsPanel.add(connectionTypeCombo, "split 3");
        cliSettingsPanel.add(connectionPortLabel, "");
        cliSettingsPanel.add(connectionPortField, "wrap");

        cliSettingsPanel.add(usernameLabel, "skip");
        cliSettingsPanel.add(usernameField, "growx, wrap");
        cliSettingsPanel.add(passwordLabel, "skip");
        cliSettingsPanel.add(passwordField, "growx, wrap");
        cliSettingsPanel.add(enablePasswordLabel, "skip");
        cliSettingsPanel.add(enablePasswordField, "growx, wrap");

        setInitialFocusComponent(usernameField);

        return panel;
    }

    /**
     * Updates the form with the field values obtained from the page record or the device model associated with the page.
     */
    @Override
    protected void updateForm() {

        // A saved page record takes precedence over the device and the defaults. DEFAULT_SETTINGS
        // and ENTER_SETTINGS reselect their radios; a record with PREVIOUS_SETTINGS or no control
        // selects nothing here and leaves the radios as they were.
        if (wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_MONITOR_PAGE)) {
            final PageRecord pageRecord = wizardUtils.getPageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_MONITOR_PAGE);
            if (pageRecord.hasControl(DEFAULT_SETTINGS)) {
                useDefaultSettingsRadio.setSelected(true);
                // The enabled state set here is recomputed by updateModel at the end of this
                // method.
                updateFormUseDefaults(true);
            } else if (pageRecord.hasControl(ENTER_SETTINGS)) {
                enterSettingsRadio.setSelected(true);
            }
        } else {
            // For a single device in edit-config mode the stored choice is restored: defaults are
            // reloaded if the model state says they were used; otherwise the device's effective
            // settings fill the form, and when there are none the previous-settings radio is
            // chosen.
            if (discoveryModel.isSingleDevice() && discoveryModel.isEditConfigMode()) {
                final DeviceModel deviceModel = discoveryModel.getSingleDevice();
                final DeviceSerial deviceSerial = deviceModel.getDeviceInfoModel().getSerial();
                boolean useCliDefaults = false;
                try {
                    useCliDefaults = discoveryModel.getDiscoveryModelState().isUseDefaultCliMonitorSettings();
                    if (useCliDefaults) {
                        useDefaultSettingsRadio.setSelected(true);
                        defaultCliConnectionSettings = getDefaultCliMonitorConnectionSettings();
                    } else {
                        CliConnectionSettings cliInfo = getEffectiveCliMonitorConnectionSettings(deviceSerial);
                        if (cliInfo != null) {
                            enterSettingsRadio.setSelected(true);
                            connectionTypeCombo.setSelectedItem(cliInfo.getType());
                            connectionPortField.setText("" + cliInfo.getPort());
                            usernameField.setText(cliInfo.getUsername());
                            passwordField.setText(cliInfo.getPassword());
                            enablePasswordField.setText(cliInfo.getEnablePassword());
                        } else {
                            usePreviousSettingsRadio.setSelected(true);
                        }
                    }
                } catch (AuthorizationException ex) {
                    // An authorization failure is only logged, leaving the radios unchanged.
                    LOGGER.debug("Un authorized access: This should never happen as the Capability checks guard this");
                }
            } else if (hasDefaultMonitorCliSettings) {
                useDefaultSettingsRadio.setSelected(true);
                updateFormUseDefaults(true);
            } else {
                usePreviousSettingsRadio.setSelected(true);
            }
        }

        // Rebuilds the model from whatever selection resulted above.
        updateModel();
    }

    /**
     * Returns the configure-level CLI settings kept in the discovery model, which the
     * previous-settings radio reuses for monitoring.
     */
    private CliConnectionSettings getPreviousCredentials() {
        CliConnectionSettings previousCredentials = discoveryModel.getGlobalCliConfigureConnectionSettings();
        return previousCredentials;
    }

    /**
     * Fetches the default settings through UiUtils.runWithProgressWindow with a loading message;
     * any exception is rethrown wrapped in a RuntimeException, so callers face no checked
     * exception.
     */
    private CliConnectionSettings getDefaultCliMonitorConnectionSettings() {

        try {
            return UiUtils.runWithProgressWindow(new Callable<CliConnectionSettings>() {
                public CliConnectionSettings call() throws Exception {
                    return connectionSettingsManager.getDefaultCliConnectionSettings();
                }
            }, parent, "Loading default CLI connection settings...");
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * Same pattern for the effective settings of one device serial; a null result makes updateForm
     * fall back to the previous-settings radio.
     */
    private CliConnectionSettings getEffectiveCliMonitorConnectionSettings(final DeviceSerial serial) {

        try {
            return UiUtils.runWithProgressWindow(new Callable<CliConnectionSettings>() {
                public CliConnectionSettings call() throws Exception {
                    return connectionSettingsManager.getEffectiveCliConnectionSettings(serial);
                }
            }, parent, "Loading user CLI connection settings...");
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }

    }

    /**
     * Updates the model with the values of the form fields.
     */
    @Override
    protected void updateModel() {

        // Sources are tested in order: default, previous, then the typed fields. Example: with
        // Enter selected, TELNET chosen and the port field at 23, the result is new settings with
        // port 23, the typed user name and both passwords, and the current user's name as the last
        // argument.
        if (useDefaultSettingsRadio.isSelected()) {
            monitorCliConnectionSettings = defaultCliConnectionSettings;
        } else if (usePreviousSettingsRadio.isSelected()) {
            monitorCliConnectionSettings = previousCliConnectionSettings;
        } else {
            final int port = Integer.parseInt(connectionPortField.getText());
            monitorCliConnectionSettings = new CliConnectionSettings(
                    port,
                    (CliConnectionType) connectionTypeCombo.getSelectedItem(),
                    usernameField.getText(),
                    new String(passwordField.getPassword()),
                    new String(enablePasswordField.getPassword()),
                    true,
                    clientServices.getCurrentUserManager().getUsername());
        }
        // Refreshes which controls are enabled to match the selection just read.
        updateFormUseDefaults(useDefaultSettingsRadio.isSelected());
    }

    /**
     * Updates the enabled state of the various components according to the selected settings source.
     * Used as a sub-method of updateForm().
     *
     * @param useDefaults - If true, only the edit button for the default settings is enabled; otherwise the
     *                    entry fields are enabled unless the previous settings are selected.
     */
    private void updateFormUseDefaults(final boolean useDefaults) {

        // Example: with the previous radio selected both flags stay false, so the fields and Edit
        // are disabled; with defaults only Edit is enabled; with Enter only the fields are.
        boolean enableMe = false;
        boolean enableButton = false;
        if (!useDefaults && !usePreviousSettingsRadio.isSelected()) {
            enableMe = true;
        }
        if (useDefaults) {
            enableButton = true;
        }

        // enable or disable everything
        enterSettingsRadio.setSelected(enableMe);
        // The connection type, port, user name and both password inputs share one enabled state,
        // set from enableMe.
        connectionTypeCombo.setEnabled(enableMe);
        connectionPortField.setEnabled(enableMe);
        usernameField.setEnabled(enableMe);
        passwordField.setEnabled(enableMe);
        enablePasswordField.setEnabled(enableMe);

        editDefaultSettingsButton.setEnabled(enableButton);
    }

    /**
     * Validation function. Called to check if data entered on the form by the user
     * is valid. If any'required' field is empty, or the data entered is invalid, then the "Next" button
     * is disabled.
     *
     * @return validateStatus - false if any of the data is invalid.
     */
    @Override
    protected boolean validateModelEarly() {

        // A null selection fails, for example the default radio when no defaults were found, or
        // the previous radio when the discovery model holds no configure settings.
        if (monitorCliConnectionSettings == null) {
            return false;
        }

        // Example: an empty password fails even with port 22, and a non-empty password with port 0
        // also fails.
        return monitorCliConnectionSettings.getPassword().length() > 0 && monitorCliConnectionSettings.getPort() > 0;
    }

    /**
     * Display help for the Page.
     */
    @Override
    public void showHelp() {

        // Opens the help topic under the fixed key shown, through the shared SdfHelpUtil instance.
        SdfHelpUtil.getInstance().showHelp("Login_Screen");

    }

}
