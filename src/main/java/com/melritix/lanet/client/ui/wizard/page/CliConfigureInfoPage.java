/*
 * Collects the CLI connection settings used to configure the devices in a discovery model, through
 * a choice of monitor-only, saved default settings, or settings typed in. createWizardContent
 * builds the controls and registers listeners on them, and updateModel rebuilds
 * cliConnectionSettings from the chosen source and enables only the fields that apply. When the
 * page closes through Next, the settings are stored in the discovery model and the devices are
 * checked: a single device gets a live connection test, a duplicate-serial check and an optional
 * configuration validation, while several devices are accepted as they are. The result lands in
 * okToContinue, which decides whether the page may close, and savePageRecord keeps the chosen
 * radio so updateForm can restore it when the page is shown again.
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
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.CliProperties;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
 * Provide CLI info for configuring device
 */
public class CliConfigureInfoPage extends AbstractDeviceModelPage {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Keys for the page record; savePageRecord writes exactly one of these keys for the selected
   * radio, and updateForm checks them in the same order to reselect it.
   */
  private static final String DEFAULT_SETTINGS = "Default";
  private static final String ENTER_SETTINGS = "Enter";
  private static final String READ_ONLY_SETTINGS = "Read Only";

  // Title of this page
  static final String CLI_CONFIG_PAGE_TITLE = "CLI Settings (Configuring)";

  // Instructions for this page
  private static final String CLI_CONFIG_PAGE_INSTRUCTIONS = "Specify the CLI connection information used for configuring these "
      + "devices. Required fields are indicated with an asterisk (*).";

  // Title of the settings panel
  private static final String CLI_CONFIG_SETTINGS_TITLE = "Configuration CLI Connection Settings";

  // Instructions for the settings panel
  private static final String CLI_CONFIG_SETTINGS_INSTRUCTIONS = "Enter Command Line Interface (CLI) connection settings used to " +
      "configure these devices.";

  // Instructions to enable monitoring
  private static final String READ_ONLY_LABEL_TEXT = "Add as monitor only device for non Cisco and unsupported Cisco OS (IOS, IOS-XE and NX-OS suppported)";

  // Instructions for using default settings
  private static final String DEFAULT_LABEL_TEXT = "Use my default Configuration CLI connection settings";
  private final ClientServices clientServices;
  private final AddDeviceWizardUtils wizardUtils;
  private final WizardDialog wizardDialog;
  private final Window parent;
  /**
   * Computed once in the constructor; the Edit button reloads defaultCliConnectionSettings but
   * does not recompute this flag.
   */
  private boolean hasDefaultConfigCliSettings = false;
  /**
   * Loaded when the page is built and reloaded after the default-settings dialog closes; it is
   * null when no defaults exist or loading failed.
   */
  private CliConnectionSettings defaultCliConnectionSettings = null;
  /**
   * The settings currently in effect, rebuilt by updateModel. It is null when the port field is
   * empty, or when defaults are chosen and none exist, and validateModelEarly then rejects the
   * page.
   */
  private CliConnectionSettings cliConnectionSettings = null;
  /**
   * Set by the close handling and the device-processing methods, then passed to setAllowClosing to
   * decide whether the page may close.
   */
  private boolean okToContinue = false;

  // Custom GUI components
  private JRadioButton monitorOnlyRadio;
  private JRadioButton enterSettingsRadio;
  private JRadioButton useDefaultSettingsRadio;
  private JTextField usernameField;
  private JPasswordField passwordField;
  private JPasswordField enablePasswordField;
  private JComboBox connectionTypeCombo;
  private JTextField connectionPortField;
  private JButton editDefaultSettingsButton;
  private JCheckBox useCredentialsForCliMonitor;

  public CliConfigureInfoPage(DiscoveryModel discoveryModel,
                              WizardDialog wizardDialog,
                              Window parent,
                              AddDeviceWizardUtils wizardUtils,
                              ClientServices clientServices) {
    super(CLI_CONFIG_PAGE_TITLE, CLI_CONFIG_PAGE_INSTRUCTIONS, discoveryModel);
    ValidationUtils.checkNull(wizardDialog);
    ValidationUtils.checkNull(parent);
    ValidationUtils.checkNull(wizardUtils);
    ValidationUtils.checkNull(clientServices);

    this.wizardDialog = wizardDialog;
    this.parent = parent;
    this.clientServices = clientServices;
    this.wizardUtils = wizardUtils;
    // The defaults are fetched here, so a failed load is logged and the page then behaves as if
    // the user had no defaults.
    defaultCliConnectionSettings = getDefaultCliConfigureConnectionSettings();
    hasDefaultConfigCliSettings = defaultCliConnectionSettings != null;
    cliConnectionSettings = null;

    addPageListener(new PageListener() {
      public void pageEventFired(PageEvent pageEvent) {
        // The event source can be null. In that case sourceName stays null, and the page cannot
        // close because setAllowClosing(false) is never lifted.
        Component source = (Component) pageEvent.getSource();
        String sourceName = source != null ? source.getName() : null;

        switch (pageEvent.getID()) {
          // Focus is placed before the form is refreshed from the page record or model.
          case 3199: // page opened
            initialFocus();
            callUpdateForm();
            break;
          case 3200: // page closing
            // Closing is blocked first and only reopened below once the button pressed and the
            // device checks allow it.
            setAllowClosing(false);
            if (sourceName != null) { // these finishing actions occur when the user click finish or next or cancel.

              if (sourceName.equals("NEXT")) {
                // The settings and the default-settings choice are written into the model before
                // testing, so the processing methods and later pages read the same values.
                discoveryModel.setGlobalCliConfigureConnectionSettings(cliConnectionSettings);
                discoveryModel.getDiscoveryModelState().setUseDefaultCliConfigSettings(useDefaultSettingsRadio.isSelected());
                if (discoveryModel.isSingleDevice()) {
                  processSingleDevice();
                } else {
                  processMultipleDevices();
                  LOGGER.debug("processMultipleDevices, size: {}",
                      () -> discoveryModel.getAllDeviceModels().size());
                }
              } else if (sourceName.equals("CANCEL") || sourceName.equals("BACK")) { // Cancel or Back button clicked
                // Going back or cancelling needs no validation, so closing is always allowed for
                // those buttons.
                okToContinue = true;
              }
              setAllowClosing(okToContinue);
            }
            // Runs on every closing event, including ones that end up blocked, so the radio choice
            // is remembered either way.
            savePageRecord();
            break;
          default:
            break;
        }  // end of switch
      } // end pageEventFired
    });
  }  // end ctor

  /**
   * Tests a device over SNMP for monitor-only use. The device must be identified and, in
   * add-configure mode, have a serial not already known to the config manager. If the test returns
   * null, nothing changes, okToContinue included.
   */
  private void processSingleMonitorOnlyDevice(DeviceModel deviceModel) {
    DeviceModel newDeviceModel;
    newDeviceModel = wizardUtils.snmpConnectionTestForDevice(discoveryModel.getNodeId(),
        deviceModel, true, wizardDialog);
    if (newDeviceModel != null) {
      okToContinue = newDeviceModel.getDeviceProperties().isIdentified();
      if (discoveryModel.isAddConfigureMode()) {
        DeviceSerial newSerial = newDeviceModel.getDeviceInfoModel().getSerial();
        if (clientServices.getSdfConfigManager().getDeviceSerials().contains(newSerial)) {
          okToContinue = false;
          JOptionPane.showMessageDialog(wizardDialog,
              "Device with serial: " + newSerial.getSerialString() + " already exists " +
                  "within the application.",
              "Unable to Continue",
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }
      }
      if (!okToContinue) {
        StringBuilder sb = new StringBuilder();
        // The message names the device IP and then adds the error text reported by the test on a
        // new line.
        sb.append(String.format("Error connecting to device: %s", deviceModel.getIpAddress().format()));
        sb.append("\n").append(newDeviceModel.getErrorMessage());

        JOptionPane.showMessageDialog(wizardDialog,
            sb.toString(), "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
        return;
      }
      okToContinue = true;
      // update the model device with the tested device's updated model information.
      deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
      deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
      deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
      deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());
      // Overrides whatever manageable flag the test returned, because a monitor-only device is
      // never marked manageable.
      deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(false));
      updateNextPageButton("Select Interfaces");
    }
  }

  /**
   * Handles Next for one device. It runs either the monitor-only path or a CLI configuration test,
   * rejects serials already present in add-configure mode, and copies the tested data into the
   * wizard's device model. If the CLI login fails, the user chooses between retrying and falling
   * back to monitor-only. Otherwise it may validate the configuration modes when the same
   * credentials are also used for monitoring.
   */
  private void processSingleDevice() {
    DeviceModel deviceModel = discoveryModel.getSingleDevice();
    DeviceModel newDeviceModel;
    if (monitorOnlyRadio.isSelected()) {
      processSingleMonitorOnlyDevice(deviceModel);
      return;
    } else {
      // Test the CLI connection to this device
      newDeviceModel = wizardUtils.cliConnectionTestForDevice(discoveryModel.getNodeId(),
          deviceModel,
          DeviceConnectionType.CLI_CONFIG,
          wizardDialog);
      // A null result means the test was cancelled. The CLI properties are reset so that stale
      // results are not carried into a later attempt.
      if (newDeviceModel == null) {
        String errorMessage = "CLI connection test cancelled.";
        JOptionPane.showMessageDialog(wizardDialog,
            errorMessage, "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
        okToContinue = false;
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(new CliProperties()));
        return;
      }
    }
    if (discoveryModel.isAddConfigureMode()) {
      DeviceSerial newSerial = newDeviceModel.getDeviceInfoModel().getSerial();
      SdfConfigManager configManager = clientServices.getSdfConfigManager();
      // A serial already known to the config manager means the device exists, so the wizard
      // refuses to add it twice.
      if (configManager.getDeviceSerials().contains(newSerial)) {
        okToContinue = false;
        JOptionPane.showMessageDialog(wizardDialog,
            "Device with serial: " + newSerial.getSerialString() + " already exists " +
                "within the application.",
            "Unable to Continue",
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
    }
    // update the model device with the tested device's updated model information.
    deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
    deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
    deviceModel.setDeviceProperties(newDeviceModel.getDeviceProperties());
    deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());
    // The device is marked manageable before the check below, which also requires a successful CLI
    // connection.
    deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));
    deviceModel.setErrorMessage(newDeviceModel.getErrorMessage());
    // now, make sure the device is valid for managing if we return okToContinue
    okToContinue = deviceModel.isManageable() && deviceModel.getConfigProperties().getCliProperties().isCliConnectionSuccessful();
    if (!okToContinue) {  // the device is not valid for managing so present user with options.
      // Each failure flag adds a sentence. For example, a timeout plus a bad enable password gives
      // "Unable to connect to the device. Connection timed out to the device. The enable password
      // is invalid. ", followed by the supported-OS note.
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
      if (deviceModel.getConfigProperties().getCliProperties().isEnablePasswordMissing()) {
        errorMessage += "The enable password is required, but not specified. ";
      }
      if (deviceModel.getConfigProperties().getCliProperties().isInvalidUserNameOrPassword()) {
        errorMessage += "Invalid username or password. ";
      }
      if (deviceModel.getConfigProperties().getCliProperties().isNoConnection()) {
        errorMessage += "\n" + deviceModel.getErrorMessage();
      }
      errorMessage += "\n\nCisco IOS, IOS-XE, NX-OS devices supported, add others as monitor only.";

      // The options are passed in the order Retry, then Add Monitor Only, so Retry returns index
      // 0, the same value as YES_OPTION. Closing the dialog returns CLOSED_OPTION, which takes the
      // monitor-only branch.
      int answer = JOptionPane.showOptionDialog(wizardDialog,
          errorMessage, "Error Connecting to Device", // title
          JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
          new Object[] {"Retry", "Add Monitor Only"}, null
      );
      if (answer == JOptionPane.YES_OPTION) {  // The user clicked the "Retry" option to try again
        okToContinue = false;
        // The CLI results are cleared so that the retry starts from empty properties and the page
        // stays open for new input.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(new CliProperties()));
      } else {  // The user clicked "Add Monitor Only"
        // This stays false unless the monitor-only test runs, identifies the device and finds its
        // serial is new.
        okToContinue = false;
        // The radio is switched so that later page-record saves and form updates reflect the
        // monitor-only choice.
        monitorOnlyRadio.setSelected(true);
        // Make sure all CLI fields are blank.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withCliProperties(new CliProperties()));
        processSingleMonitorOnlyDevice(deviceModel);
      }
      return;
    }  // if (!okToContinue)
    // We successfully connected to the device using the CLI settings.  So let's double check
    // if the user wanted to use these same credentials for CLI monitoring.
    processUseCredentialsForMonitor();

    // now, double-check if the credentials we were given will work with the
    // protected configuration modes of the device.
    if (useCredentialsForCliMonitor.isSelected() && enterSettingsRadio.isSelected() && okToContinue) {
      // The config properties are reset so that validateDevice starts from an empty test state
      // instead of the CLI test results.
      deviceModel.setConfigProperties(new ConfigProperties());
      newDeviceModel = wizardUtils.validateDevice(discoveryModel.getNodeId(),
          discoveryModel.isEditConfigMode(),
          deviceModel, wizardDialog);
      if (newDeviceModel != null) {
        // copy in all of the newly tested values.
        deviceModel.setDeviceInfoModel(newDeviceModel.getDeviceInfoModel());
        deviceModel.setDeviceSettingsModel(newDeviceModel.getDeviceSettingsModel());
        deviceModel.setConfigProperties(newDeviceModel.getConfigProperties());
        // make sure this device has cleared all of the required tests it needs to.
        TestProperties testProperties = deviceModel.getConfigProperties().getTestProperties();
        // When the critical tests did not all succeed, the user sees the per-test results, or a
        // warning if the map is empty. Whether the page may continue is still taken from the test
        // properties below.
        if (!testProperties.isCriticalTestState(TestProperties.CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL)) {
          if (testProperties.getTestMap().isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                "Test Status Map Unavailable.",
                "Cannot Continue, Error Testing Device Configuration", JOptionPane.WARNING_MESSAGE);
          } else {
            TestResultDialog.showResultDlg(testProperties.getTestMap(), parent);
          }
        }
        // Marks testing complete before reading isOkToContinue from the updated test properties.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withTestProperties(testProperties.withTestStatus(TestProperties.TestProcessState.TESTS_COMPLETE)));
        okToContinue = deviceModel.getConfigProperties().getTestProperties().isOkToContinue();
      } else {
        JOptionPane.showMessageDialog(parent,
            "Testing device configuration canceled",
            "Cannot Continue, Error Testing Device Configuration", JOptionPane.WARNING_MESSAGE);
        okToContinue = false;
      }
    } // end if force test configuration
    // One generic error covers every failure reaching this point, including a cancelled
    // validation.
    if (!okToContinue) {
      JOptionPane.showMessageDialog(wizardDialog,
          "Unable to continue configuring this device",
          "Error testing device configuration", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Several devices are not tested on this page, so closing is always allowed once the next page
   * has been chosen.
   */
  private void processMultipleDevices() {
    processUseCredentialsForMonitor();
    okToContinue = true;
  }

  /**
   * Chooses the page that follows. When typed-in credentials are also used for monitoring, the
   * monitor settings are derived from them through toMonitorOnly, and the next page skips the
   * monitoring CLI settings page. In every other case the monitoring CLI settings page comes next.
   */
  private void processUseCredentialsForMonitor() {
    // Here is where we use the credentials for this device also for
    // CLI Monitor if the user so chooses.
    if (useCredentialsForCliMonitor.isSelected() && enterSettingsRadio.isSelected()) {  // Enter Settings for Monitoring (same as Configuring))
      discoveryModel.setGlobalCliMonitorConnectionSettings(CliConnectionSettings.toMonitorOnly(cliConnectionSettings));
      // Clears the default-monitor flag so the copied settings are used instead of the user's
      // monitoring defaults.
      discoveryModel.getDiscoveryModelState().setUseDefaultCliMonitorSettings(false);
      if (discoveryModel.isSingleDevice()) {
        updateNextPageButton("Select Interfaces");
      } else {
        updateNextPageButton("Validating Devices");
      }
    } else {  // Use Default Settings, Manage Monitor Only, or not checked the box
      updateNextPageButton("CLI Settings (Monitoring)");
    }
  }

  /**
   * Stores which settings radio was selected so updateForm can restore it. If no radio is
   * selected, a record with no control entries is stored.
   */
  private void savePageRecord() {
    PageRecord pageRecord = new PageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_CONFIG_PAGE);
    // Save which setting type was selected
    if (useDefaultSettingsRadio.isSelected()) {
      pageRecord.setControlRecord(DEFAULT_SETTINGS, Boolean.TRUE);
    } else if (enterSettingsRadio.isSelected()) {
      pageRecord.setControlRecord(ENTER_SETTINGS, Boolean.TRUE);
    } else if (monitorOnlyRadio.isSelected()) {
      pageRecord.setControlRecord(READ_ONLY_SETTINGS, Boolean.TRUE);
    }

    wizardUtils.setPageRecords(pageRecord.getPage(), pageRecord);
  }

  @SuppressWarnings({"unchecked"})
  public JComponent createWizardContent() {
    JLabel instructionsLabel = new JLabel(CLI_CONFIG_SETTINGS_INSTRUCTIONS);
    // The three radios share one ButtonGroup, so selecting one deselects the others.
    monitorOnlyRadio = new JRadioButton(READ_ONLY_LABEL_TEXT);
    enterSettingsRadio = new JRadioButton("Enter connection settings for this device");
    useDefaultSettingsRadio = new JRadioButton(DEFAULT_LABEL_TEXT);
    ButtonGroup settingsGroup = new ButtonGroup();
    settingsGroup.add(monitorOnlyRadio);
    settingsGroup.add(enterSettingsRadio);
    settingsGroup.add(useDefaultSettingsRadio);
    editDefaultSettingsButton = new JButton("Edit");
    // After the default-settings dialog closes, the defaults are reloaded and the model rebuilt,
    // so edits made in the dialog take effect at once.
    editDefaultSettingsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        DefaultCliSettingsDialog.showDialog(wizardDialog, DefaultCliSettingsDialog.DefaultCliSettingsType.CONFIG, clientServices);
        defaultCliConnectionSettings = getDefaultCliConfigureConnectionSettings();
        updateModel();
        updateNextAndFinishButton();
      }
    });

    JLabel usernameLabel = new JLabel("User name on Device");
    JLabel passwordLabel = new JLabel("Password on Device*");
    JLabel enablePasswordLabel = new JLabel("Enable Password");
    JLabel connectionTypeLabel = new JLabel("Connection Type");
    JLabel connectionPortLabel = new JLabel("Port*");
    usernameField = new JTextField();
    passwordField = new JPasswordField();
    enablePasswordField = new JPasswordField();
    useCredentialsForCliMonitor = new JCheckBox("Also use these credentials for monitor mode.");
    // Accepts only integers from 1 to 65535, so a typed port outside that range is not taken as
    // the field's value.
    connectionPortField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535, true, false));
    connectionPortField.setColumns(5);
    // Default port is 22 (SSH)
    connectionPortField.setText(String.valueOf(22));
    connectionTypeCombo = new JComboBox(new Object[] {CliConnectionType.SSH, CliConnectionType.TELNET});
    connectionTypeCombo.setRenderer(enumListCellRenderer);
    setInitialFocusComponent(usernameField);
    new ContextHelpUpdater();
    ModelUpdater modelUpdater = new ModelUpdater();
    monitorOnlyRadio.addActionListener(modelUpdater);
    enterSettingsRadio.addActionListener(modelUpdater);
    useDefaultSettingsRadio.addActionListener(modelUpdater);
    connectionTypeCombo.addActionListener(modelUpdater);
    // JFormattedTextField fires "value" only when an edit is committed, so the model updates after
    // the port is committed rather than on each keystroke.
    connectionPortField.addPropertyChangeListener("value", modelUpdater);
    usernameField.getDocument().addDocumentListener(modelUpdater);
    passwordField.getDocument().addDocumentListener(modelUpdater);
    enablePasswordField.getDocument().addDocumentListener(modelUpdater);
    useCredentialsForCliMonitor.addActionListener(modelUpdater);

    SdfUiUtils.setupAutoTextSelection(connectionPortField);
    SdfUiUtils.setupAutoTextSelection(usernameField);
    SdfUiUtils.setupAutoTextSelection(passwordField);
    SdfUiUtils.setupAutoTextSelection(enablePasswordField);

    usernameField.setName("username");
    passwordField.setName("password");
    enablePasswordField.setName("enablePassword");
    connectionTypeCombo.setName("connectionType");

    // Switch to the default port of the selected connection type
    connectionTypeCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Skipped during form updates. When updateForm restores saved settings it sets the type
        // before the port, so the saved port wins even if this listener fires.
        if (!isUpdatingForm()) {
          CliConnectionType connectionType = (CliConnectionType) connectionTypeCombo.getSelectedItem();
          switch (connectionType) {
            case TELNET:
              connectionPortField.setText(String.valueOf(23));
              break;
            case SSH:
              connectionPortField.setText(String.valueOf(22));
              break;
            default:
              // The combo holds only SSH and TELNET, so other values reach here only if the combo
              // contents change.
              throw new RuntimeException("unsupported connection type: " + connectionType);
          }
        }
      }
    });

    JPanel panel = new JPanel(new MigLayout("", "", ""));

    // Column one is a fixed 30-pixel indent, column two holds the right-aligned labels and column
    // three the fields; "skip" on each label leaves the indent cell empty.
    JPanel cliSettingsPanel = new JPanel(new MigLayout("", "[30!][align right][]", ""));
    cliSettingsPanel.setBorder(new TitledBorder(CLI_CONFIG_SETTINGS_TITLE));
    panel.add(cliSettingsPanel, "span, growx, wrap");
    cliSettingsPanel.add(instructionsLabel, "span, wrap");
    cliSettingsPanel.add(monitorOnlyRadio, "span, split 2, wrap");
    // The default-settings radio and the Edit button share one row.
    cliSettingsPanel.add(useDefaultSettingsRadio, "span, split 2");
    cliSettingsPanel.add(editDefaultSettingsButton, "wrap");
    cliSettingsPanel.add(enterSettingsRadio, "span, wrap");
    cliSettingsPanel.add(connectionTypeLabel, "skip");
    cliSettingsPanel.add(connectionTypeCombo, "split 3");
    cliSettingsPanel.add(connectionPortLabel, "");
    cliSettingsPanel.add(connectionPortField, "wrap");
    cliSettingsPanel.add(usernameLabel, "skip");
    cliSettingsPanel.add(usernameField, "growx, wrap");
    cliSettingsPanel.add(passwordLabel, "skip");
    cliSettingsPanel.add(passwordField, "growx, wrap");
    cliSettingsPanel.add(enablePasswordLabel, "skip");
    cliSettingsPanel.add(enablePasswordField, "growx, wrap");
    cliSettingsPanel.add(useCredentialsForCliMonitor, "skip, span, alignx left, wrap");
    // The checkbox starts cleared each time the content is built.
    useCredentialsForCliMonitor.setSelected(false);
    return panel;
  }

  @Override
  protected void updateForm() {
    // Restores the state in three cases, in order of priority: a saved page record, then a single
    // device being edited, then a fresh add where defaults are chosen if any exist. updateModel
    // then rebuilds the settings and the field enable state.
    if (wizardUtils.hasPageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_CONFIG_PAGE)) {  // we were here before and saved off a page record
      PageRecord pageRecord = wizardUtils.getPageRecord(AddDeviceWizardBuilder.PageListEnum.CLI_CONFIG_PAGE);
      // Retrieve which button was selected
      if (pageRecord.hasControl(DEFAULT_SETTINGS)) {
        useDefaultSettingsRadio.setSelected(true);
        // Enables the Edit button and disables the entry fields straight away, before updateModel
        // reapplies the same state.
        updateFormFields(true, false);
      } else if (pageRecord.hasControl(ENTER_SETTINGS)) {
        enterSettingsRadio.setSelected(true);
      } else if (pageRecord.hasControl(READ_ONLY_SETTINGS)) {
        monitorOnlyRadio.setSelected(true);
      }
    } else if (discoveryModel.isSingleDevice() && discoveryModel.isEditConfigMode()) {  // editing config for a single device
      DeviceModel deviceModel = discoveryModel.getSingleDevice();
      DeviceSerial deviceSerial = deviceModel.getDeviceInfoModel().getSerial();
      if (discoveryModel.getDiscoveryModelState().isUseDefaultCliConfigSettings()) {  // uses default settings
        useDefaultSettingsRadio.setSelected(true);
      } else {  // not use global default settings
        // Loads the settings stored for this device's serial. If they are null, the fields keep
        // their current values, but typed entry is still selected.
        CliConnectionSettings cliConnectionSettings = getEffectiveCliConfigureConnectionSettings(deviceSerial);
        if (cliConnectionSettings != null) {
          connectionTypeCombo.setSelectedItem(cliConnectionSettings.getType());
          connectionPortField.setText("" + cliConnectionSettings.getPort());
          usernameField.setText(cliConnectionSettings.getUsername());
          passwordField.setText(cliConnectionSettings.getPassword());
          enablePasswordField.setText(cliConnectionSettings.getEnablePassword());
        }
        enterSettingsRadio.setSelected(true);
      }
    } else {
      if (hasDefaultConfigCliSettings) {
        useDefaultSettingsRadio.setSelected(true);
      } else {
        connectionTypeCombo.setSelectedItem(true);
      }
    }
    // Rebuilds cliConnectionSettings and the enabled fields from whichever radio ended up
    // selected.
    updateModel();
  }

  private CliConnectionSettings getDefaultCliConfigureConnectionSettings() {
    try {
      // The load runs through a progress window. Any exception is logged and turned into null,
      // which callers treat as having no defaults.
      return UiUtils.runWithProgressWindow(
          new Callable<CliConnectionSettings>() {
            @Override
            public CliConnectionSettings call() throws Exception {
              return clientServices.getCurrentUserConnectionSettingsManager().getDefaultCliConnectionSettings();
            }
          },
          parent,
          "Loading default CLI connection settings...");
    } catch (Exception e) {
      LOGGER.error("", e);
      return null;
    }
  }

  private CliConnectionSettings getEffectiveCliConfigureConnectionSettings(DeviceSerial serial) {
    try {
      // Same pattern as the defaults load, but asks for the settings in effect for one device
      // serial, returning null on failure.
      return UiUtils.runWithProgressWindow(
          new Callable<CliConnectionSettings>() {
            @Override
            public CliConnectionSettings call() throws Exception {
              return clientServices.getCurrentUserConnectionSettingsManager().getEffectiveCliConnectionSettings(serial);
            }
          },
          parent,
          "Loading user CLI connection settings...");
    } catch (Exception e) {
      LOGGER.error("", e);
      return null;
    }
  }

  @Override
  protected void updateModel() {
    // Monitor-only still builds settings from the fields, but validateModelEarly accepts that mode
    // without checking them.
    boolean useDefaults = useDefaultSettingsRadio.isSelected();
    boolean readOnly = monitorOnlyRadio.isSelected();

    if (useDefaults) {
      cliConnectionSettings = defaultCliConnectionSettings;
    } else {
      if (connectionPortField.getText().isEmpty()) {
        cliConnectionSettings = null;
      } else {
        // For example, port text "2222" with SSH selected gives settings on port 2222 with the
        // typed username and passwords, tagged with the current application user's name.
        int port = Integer.parseInt(connectionPortField.getText());
        cliConnectionSettings = new CliConnectionSettings(port,
            (CliConnectionType) connectionTypeCombo.getSelectedItem(),
            usernameField.getText(),
            new String(passwordField.getPassword()),
            new String(enablePasswordField.getPassword()),
            false,
            clientServices.getCurrentUserManager().getUsername());
      }
    }
    updateFormFields(useDefaults, readOnly);
  }

  /**
   * With neither defaults nor monitor-only chosen, typed entry is selected and its fields are
   * enabled. Otherwise the entry fields and the credentials-for-monitor checkbox are disabled, and
   * Edit is enabled only for defaults.
   */
  private void updateFormFields(boolean useDefaults, boolean readOnly) {
    // Passing false here does not select another radio; the ButtonGroup keeps the current default
    // or monitor-only choice.
    enterSettingsRadio.setSelected(!useDefaults && !readOnly);
    connectionTypeCombo.setEnabled(!useDefaults && !readOnly);
    connectionPortField.setEnabled(!useDefaults && !readOnly);
    usernameField.setEnabled(!useDefaults && !readOnly);
    passwordField.setEnabled(!useDefaults && !readOnly);
    enablePasswordField.setEnabled(!useDefaults && !readOnly);
    editDefaultSettingsButton.setEnabled(useDefaults);
    useCredentialsForCliMonitor.setEnabled(!useDefaults && !readOnly);
  }

  // Password and port are required unless the device is monitor only
  @Override
  protected boolean validateModelEarly() {
    // Monitor only is always okay
    if (monitorOnlyRadio.isSelected()) return true;
    // Null occurs when the port field is empty, or when defaults were chosen but none could be
    // loaded.
    if (cliConnectionSettings == null) return false;
    // The password must be non-empty and the port positive. For example, an empty password with
    // port 22 fails, and "x" with port 22 passes.
    return cliConnectionSettings.getPassword().length() > 0 && cliConnectionSettings.getPort() > 0;
  }

  @Override
  public void showHelp() {
    // Opens the help topic registered under this key.
    SdfHelpUtil.getInstance().showHelp("Login_Screen");
  }
}
