/*
 * A Swing panel that lets the user choose how a device's SNMP connection is configured: no SNMP,
 * fixed LiveSensor settings, default settings fetched from the server, or V2C or V3 settings typed
 * in by hand. Every radio, combo and text field is wired to one ModelUpdater. On each change it
 * rebuilds snmpConnectionSettings from the chosen radio and the form (updateModel), checks the
 * result (validInfo) and tells registered WizardPanelListeners VALID_INFO or INVALID_INFO.
 * Separate action listeners keep the enabled state of fields and the visibility of the V2C and V3
 * subpanels in step with those choices. Public setters change radios in code and then call
 * updateButtonStatus and the updater themselves, because setting a radio in code fires no action
 * event.
 */
package com.melritix.lanet.client.ui.wizard.component;

import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.dialog.DefaultSnmpInfoDialog;
import com.melritix.lanet.client.ui.wizard.discover.TextSelectingFocusAdapter;
import com.melritix.lanet.client.ui.wizard.page.AbstractModelUpdater;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionParams;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3Credentials;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpCredentialPanel extends JPanel {
  private static final Logger LOGGER = LogManager.getLogger();
  private final ClientServices clientServices;
  private final Window parent;
  /**
   * One renderer instance is shared by the version, authentication and privacy combos so that
   * their enum items are drawn the same way.
   */
  private final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
  /**
   * firePanelUpdated notifies these in the order they were added, once per ModelUpdater.update
   * call.
   */
  private final List<WizardPanelListener> windowPanelListeners = new ArrayList<WizardPanelListener>();
  /**
   * The same instance is registered on every input control and is also called directly after any
   * change made in code.
   */
  private final ModelUpdater modelUpdater = new ModelUpdater();
  /**
   * Result of the last updateModel run. It is null before any update, when no SNMP is chosen, when
   * the port has no value, or when the default radio is chosen but no defaults were loaded.
   */
  private SnmpConnectionSettings snmpConnectionSettings = null;
  /**
   * Loaded once in the constructor and replaced by the Edit dialog. It stays null if loading
   * failed or returned nothing, in which case the enter-settings radio is preferred.
   */
  private SnmpConnectionSettings defaultSnmpConnectionSettings = null;
  /**
   * Fixed V2C settings on port 161, shared by every panel and assigned whenever the LiveSensor
   * radio is selected.
   */
  private static final Snmp2ConnectionSettings LIVESENSOR_SNMPSETTINGS = new Snmp2ConnectionSettings(161, "livesensor");
  /**
   * These two flags only decide whether the matching radios are added to the layout. The radios
   * are still created, grouped and wired either way.
   */
  private final boolean allowNoSnmpOption;
  private final boolean allowLiveSensorOption;

  public SnmpCredentialPanel(ClientServices clientServices, Window parent) {
    this(clientServices, parent, false, false);
  }

  /**
   * The order matters. Components must exist before customInitComponents fills the combos, and the
   * updater is wired last, so filling the combos fires no model rebuilds.
   */
  public SnmpCredentialPanel(ClientServices clientServices, Window parent, boolean allowNoSnmpOption, boolean allowLiveSensorOption) {
    ValidationUtils.checkNull(clientServices);
    ValidationUtils.checkNull(parent);
    this.clientServices = clientServices;
    this.parent = parent;
    this.allowNoSnmpOption = allowNoSnmpOption;
    this.allowLiveSensorOption = allowLiveSensorOption;
    initComponents();
    customInitComponents();
    setModelUpdater(modelUpdater);
    // This blocks behind a progress window. When defaults exist, the default radio is selected in
    // code; that fires no action event, so enablement and the first validity event are triggered
    // explicitly. Otherwise the enter-settings radio chosen in initComponents stays selected and
    // no event is sent.
    defaultSnmpConnectionSettings = getDefaultSnmpConnectionSettings();
    if (defaultSnmpConnectionSettings != null) {
      useDefaultRadio.setSelected(true);
      updateButtonStatus();
      modelUpdater.update();
    }
  }

  /**
   * A null argument means "use the defaults": the default radio is chosen if defaults were loaded,
   * otherwise the enter-settings radio is chosen and the form's current contents decide the
   * result.
   */
  public void updateSnmpCredentials(SnmpConnectionSettings passedSnmpConnectInfo) {
    boolean useDefaults = passedSnmpConnectInfo == null;
    if (useDefaults) {
      if (defaultSnmpConnectionSettings == null) {
        enterSnmpRadio.setSelected(true);
        snmpConnectionSettings = passedSnmpConnectInfo;
      } else {
        useDefaultRadio.setSelected(true);
        snmpConnectionSettings = defaultSnmpConnectionSettings;
      }
    } else {
      enterSnmpRadio.setSelected(true);
      snmpConnectionSettings = passedSnmpConnectInfo;
      SnmpVersion snmpVersion = snmpConnectionSettings.getSnmpVersion();
      // This and the field setters below fire the listeners wired in setModelUpdater. Each of
      // those rebuilds snmpConnectionSettings from the partly filled form, so the
      // modelUpdater.update call at the end is what leaves it matching the whole form.
      versionCombo.setSelectedItem(snmpVersion);
      // Only V2C and V3 fill fields, and the casts rely on the settings object's class matching
      // its reported version. The fields of the other version keep whatever they held before.
      switch (snmpVersion) {
        case V2C:
          Snmp2ConnectionSettings s2cs = (Snmp2ConnectionSettings) passedSnmpConnectInfo;
          commTxt.setText(s2cs.getCommunityString());
          break;
        case V3:
          Snmp3ConnectionSettings s3cs = (Snmp3ConnectionSettings) passedSnmpConnectInfo;
          authProtocolCombo.setSelectedItem(s3cs.getAuthProtocol());
          authPasswordTxt.setText(s3cs.getAuthPassword());
          privacyPasswordCombo.setSelectedItem(s3cs.getEncProtocol());
          privacyPasswordTxt.setText(s3cs.getEncPassword());
          userTxt.setText(s3cs.getSecurityName());
          break;
      }
      portTxt.setValue(passedSnmpConnectInfo.getPort());
    }
    // Selecting radios in code fires no action event, so enablement and the model are refreshed
    // here.
    updateButtonStatus();
    modelUpdater.update();
  }

  /**
   * Null is rejected. The same listener added twice is notified twice.
   */
  public void addWizardPanelListener(WizardPanelListener panelListener) {
    if (panelListener == null)
      throw new IllegalArgumentException("panelListener is null");
    windowPanelListeners.add(panelListener);
  }

  /**
   * Text fields are watched through their documents, so every keystroke triggers a rebuild and a
   * validity event. Combos and radios are watched through action events.
   */
  private void setModelUpdater(AbstractModelUpdater modelUpdater) {
    authPasswordTxt.getDocument().addDocumentListener(modelUpdater);
    authProtocolCombo.addActionListener(modelUpdater);
    commTxt.getDocument().addDocumentListener(modelUpdater);
    enterSnmpRadio.addActionListener(modelUpdater);
    portTxt.getDocument().addDocumentListener(modelUpdater);
    privacyPasswordCombo.addActionListener(modelUpdater);
    privacyPasswordTxt.getDocument().addDocumentListener(modelUpdater);
    useDefaultRadio.addActionListener(modelUpdater);
    noSnmpRadio.addActionListener(modelUpdater);
    liveSensorRadio.addActionListener(modelUpdater);
    userTxt.getDocument().addDocumentListener(modelUpdater);
    versionCombo.addActionListener(modelUpdater);
  }

  // @formatter:off
  private void initComponents() {
    // Grouping makes the four radios mutually exclusive, which updateModel relies on when it picks
    // exactly one branch.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    versionCombo = new JComboBox();
    // The formatter limits the port to 1 through 65535. setText only sets the displayed text; it
    // becomes the value when updateModel calls commitEdit.
    portTxt = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535, true, false));
    portTxt.setColumns(6);
    portTxt.addFocusListener(new TextSelectingFocusAdapter(portTxt));
    portTxt.setText("161");
    commTxt = new JTextField();
    commTxt.addFocusListener(new TextSelectingFocusAdapter(commTxt));
    userTxt = new JTextField();
    userTxt.addFocusListener(new TextSelectingFocusAdapter(userTxt));
    JPanel authPanel = new JPanel();
    authProtocolCombo = new JComboBox();
    authPasswordTxt = new JPasswordField();
    authPasswordTxt.setColumns(15);
    authPasswordTxt.addFocusListener(new TextSelectingFocusAdapter(authPasswordTxt));
    JPanel privacyPanel = new JPanel();
    privacyPasswordCombo = new JComboBox();
    privacyPasswordTxt = new JPasswordField();
    privacyPasswordTxt.setColumns(15);
    privacyPasswordTxt.addFocusListener(new TextSelectingFocusAdapter(privacyPasswordTxt));
    liveSensorRadio = new JRadioButton();
    noSnmpRadio = new JRadioButton();
    useDefaultRadio = new JRadioButton();
    useDefaultRadio.setMinimumSize(new Dimension(360, 20));
    enterSnmpRadio = new JRadioButton();
    editButton = new JButton("Edit");

    setAutoscrolls(true);
    // Placeholder items; setComboBoxes replaces them with the real enum values before any listener
    // that casts the selection is added.
    versionCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    version2Panel = new JPanel();
    version2Panel.setPreferredSize(new Dimension(420, 300));
    version2Panel.setAutoscrolls(true);
    
    JPanel csPanel = new JPanel();
    csPanel.setLayout(new JideBoxLayout(csPanel, JideBoxLayout.X_AXIS, 5));
    JLabel csLabel = new JLabel("Community String");
    csLabel.setMinimumSize(new Dimension(100, 20));
    csPanel.add(csLabel, JideBoxLayout.FLEXIBLE);
    csPanel.add(commTxt, JideBoxLayout.VARY);

    version2Panel.setLayout(new JideBoxLayout(version2Panel, JideBoxLayout.Y_AXIS, 5));
    version2Panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 0));
    version2Panel.add(csPanel, JideBoxLayout.FIX);
    authPanel.setBorder(BorderFactory.createTitledBorder("Authentication"));
    authProtocolCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    authProtocolCombo.setMinimumSize(new Dimension(100, 20));
    // Password fields and the privacy combo start disabled because NONE becomes the initial
    // authentication choice. customInitComponents disables them again once the combos hold real
    // items.
    authPasswordTxt.setEnabled(false);
    authPanel.setLayout(new JideBoxLayout(authPanel, JideBoxLayout.X_AXIS, 5));
    authPanel.add(new JLabel("Protocol"), JideBoxLayout.FIX);
    authPanel.add(authProtocolCombo, JideBoxLayout.FLEXIBLE);
    authPanel.add(new JLabel("Password*"), JideBoxLayout.FIX);
    authPanel.add(authPasswordTxt, JideBoxLayout.FLEXIBLE);
    privacyPanel.setBorder(BorderFactory.createTitledBorder("Privacy"));
    privacyPasswordCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    privacyPasswordCombo.setEnabled(false);
    privacyPasswordCombo.setMinimumSize(new Dimension(100, 20));
    privacyPasswordTxt.setEnabled(false);
    privacyPanel.setLayout(new JideBoxLayout(privacyPanel, JideBoxLayout.X_AXIS, 5));
    privacyPanel.add(new JLabel("Protocol"), JideBoxLayout.FIX);
    privacyPanel.add(privacyPasswordCombo, JideBoxLayout.FLEXIBLE);
    privacyPanel.add(new JLabel("Password "), JideBoxLayout.FIX);
    privacyPanel.add(privacyPasswordTxt, JideBoxLayout.FLEXIBLE);
    
    version3Panel = new JPanel();
    version3Panel.setPreferredSize(new Dimension(420, 300));
    version3Panel.setLayout(new JideBoxLayout(version3Panel, JideBoxLayout.Y_AXIS, 5));
    version3Panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 0));

    JPanel userPanel = new JPanel();
    userPanel.setLayout(new JideBoxLayout(userPanel, JideBoxLayout.X_AXIS, 5));
    JLabel usLabel = new JLabel("User Name");
    usLabel.setMinimumSize(new Dimension(100, 20));
    userPanel.add(usLabel, JideBoxLayout.FLEXIBLE);
    userPanel.add(userTxt, JideBoxLayout.VARY);

    version3Panel.add(userPanel, JideBoxLayout.FIX);
    version3Panel.add(authPanel, JideBoxLayout.FIX);
    version3Panel.add(privacyPanel, JideBoxLayout.FIX);
    version3Panel.add(new JLabel("* Passwords must be at least 8 characters long."), JideBoxLayout.FIX);
    
    radioButtonGroup.add(liveSensorRadio);
    liveSensorRadio.setText("LiveSensor");
    radioButtonGroup.add(noSnmpRadio);
    noSnmpRadio.setText("Non SNMP device such as NetFlow probes");
    radioButtonGroup.add(useDefaultRadio);
    useDefaultRadio.setText("Use the Default SNMP connection settings");
    radioButtonGroup.add(enterSnmpRadio);
    enterSnmpRadio.setSelected(true);
    enterSnmpRadio.setText("Enter SNMP connection settings for this device");

    // Only adding these radios depends on the flags. A radio that is not shown can still be
    // selected in code through the public setters.
    if (allowNoSnmpOption) {
      add(noSnmpRadio, "gapbefore 10, sizegroup radiobutton, wrap");
    }
    setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
    if (allowLiveSensorOption) {
        add(liveSensorRadio, JideBoxLayout.FIX);
    }
    add(createUseDefaultPanel(), JideBoxLayout.FIX);
    add(enterSnmpRadio, JideBoxLayout.FIX);
    add(createVersionChooserPanel(), JideBoxLayout.FIX);
    add(version2Panel, JideBoxLayout.FIX);
    add(version3Panel, JideBoxLayout.FLEXIBLE);
    // Starts hidden because the version combo starts on V2C. SnmpComboActionListener toggles the
    // two subpanels.
    version3Panel.setVisible(false);
  }

  /**
   * Places the default radio beside its Edit button, with a filler panel taking up the spare
   * width.
   */
  private JPanel createUseDefaultPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));
    panel.add(useDefaultRadio, JideBoxLayout.FLEXIBLE);
    panel.add(editButton, JideBoxLayout.FIX);
    panel.add(new JPanel(), JideBoxLayout.VARY);
    return panel;
  }

  /**
   * Version combo and port field share one row. The combo stretches and the port field keeps its
   * size.
   */
  private JPanel createVersionChooserPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 0));
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS, 10));
    JLabel verLabel = new JLabel("SNMP Version");
    verLabel.setMinimumSize(new Dimension(95, 20));
    panel.add(verLabel, JideBoxLayout.FLEXIBLE);
    panel.add(versionCombo, JideBoxLayout.VARY);
    panel.add(new JLabel("Target Port"), JideBoxLayout.FIX);
    panel.add(portTxt, JideBoxLayout.FIX);
    return panel;
  }
  // @formatter:on

  private void customInitComponents() {
    // The combos must hold enum items first, because the listeners added below cast the combo
    // selections to enums.
    setComboBoxes();
    // Refreshes enablement when the user clicks a radio; updates done in code call
    // updateButtonStatus directly.
    ActionListener radioActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateButtonStatus();
      }
    };
    ActionListener versionComboActionListener = new SnmpComboActionListener();
    versionCombo.addActionListener(versionComboActionListener);
    noSnmpRadio.addActionListener(radioActionListener);
    useDefaultRadio.addActionListener(radioActionListener);
    enterSnmpRadio.addActionListener(radioActionListener);
    liveSensorRadio.addActionListener(radioActionListener);
    // After setComboBoxes, NONE is the selected authentication and privacy protocol, so the
    // matching password fields and the privacy combo are disabled.
    authPasswordTxt.setEnabled(false);
    privacyPasswordTxt.setEnabled(false);
    privacyPasswordCombo.setEnabled(false);
    // Edit is only enabled while the default radio is selected, which updateButtonStatus
    // maintains.
    editButton.setEnabled(false);
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // When the dialog yields null, the old defaults stay. The update runs either way, so new
        // defaults reach snmpConnectionSettings at once if the default radio is selected.
        ConfiguredSnmpConnectionSettings newDefaultSnmpConnectionSettings = DefaultSnmpInfoDialog.showDialog(clientServices, parent);
        if (newDefaultSnmpConnectionSettings != null) {
          LOGGER.debug("setting new default snmp connection settings");
          defaultSnmpConnectionSettings = newDefaultSnmpConnectionSettings.getSettings();
        }
        modelUpdater.update();
      }
    });
  }

  private void setComboBoxes() {
    versionCombo.removeAllItems();
    versionCombo.addItem(SnmpVersion.V2C);
    versionCombo.addItem(SnmpVersion.V3);

    versionCombo.setRenderer(enumListCellRenderer);

    authProtocolCombo.removeAllItems();
    authProtocolCombo.addItem(SnmpAuthProtocol.NONE);
    authProtocolCombo.addItem(SnmpAuthProtocol.MD5);
    authProtocolCombo.addItem(SnmpAuthProtocol.SHA);
    authProtocolCombo.setRenderer(enumListCellRenderer);
    // A typed letter jumps straight to a fixed index, so these numbers must follow the order of
    // the addItem calls above. Returning -1 means no match.
    authProtocolCombo.setKeySelectionManager(new JComboBox.KeySelectionManager() {
      public int selectionForKey(char aKey, ComboBoxModel aModel) {
        switch (aKey) {
          case 'n':
          case 'N':
            return 0; // NONE
          case 'm':
          case 'M':
            return 1; // MD5
          case 's':
          case 'S':
            return 2; // SHA
          default:
            return -1;
        }
      }
    });

    privacyPasswordCombo.removeAllItems();
    privacyPasswordCombo.addItem(SnmpEncProtocol.NONE);
    privacyPasswordCombo.addItem(SnmpEncProtocol.CBC_DES);
    privacyPasswordCombo.addItem(SnmpEncProtocol.TRIPLE_DES);
    privacyPasswordCombo.addItem(SnmpEncProtocol.AES);
    privacyPasswordCombo.addItem(SnmpEncProtocol.AES_192_NON_STD);
    privacyPasswordCombo.addItem(SnmpEncProtocol.AES_256_NON_STD);

    privacyPasswordCombo.setRenderer(enumListCellRenderer);
    // 'd' selects CBC_DES at index 1 and 'a' selects AES at index 3. The other entries are
    // reachable only by mouse or arrow keys.
    privacyPasswordCombo.setKeySelectionManager(new JComboBox.KeySelectionManager() {
      public int selectionForKey(char aKey, ComboBoxModel aModel) {
        switch (aKey) {
          case 'n':
          case 'N':
            return 0; // NONE
          case 'd':
          case 'D':
            return 1; // DES
          case 'a':
          case 'A':
            return 3; // AES
          default:
            return -1;
        }
      }
    });

    // Choosing NONE clears and disables the authentication password and forces privacy to NONE.
    // That in turn triggers the privacy listener, which clears the privacy password. This keeps
    // the form within validInfo's rule that encryption needs authentication.
    authProtocolCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SnmpAuthProtocol protocol = (SnmpAuthProtocol) authProtocolCombo.getSelectedItem();
        if (protocol == SnmpAuthProtocol.NONE) {
          authPasswordTxt.setText("");
          authPasswordTxt.setEnabled(false);
          privacyPasswordCombo.setSelectedItem(SnmpEncProtocol.NONE);
          privacyPasswordCombo.setEnabled(false);
        } else {
          authPasswordTxt.setEnabled(true);
          privacyPasswordCombo.setEnabled(true);
        }
      }
    });

    // Turning privacy off clears its password, so a stale password is never carried into the
    // rebuilt V3 settings.
    privacyPasswordCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SnmpEncProtocol protocol = (SnmpEncProtocol) privacyPasswordCombo.getSelectedItem();
        if (protocol == SnmpEncProtocol.NONE) {
          privacyPasswordTxt.setText("");
          privacyPasswordTxt.setEnabled(false);
        } else {
          privacyPasswordTxt.setEnabled(true);
        }
      }
    });
  }

  /**
   * The no-SNMP option is always valid. Otherwise the port must be above zero. V2C also needs a
   * non-empty community string. V3 needs a non-empty user name, a password of at least 8 characters
   * for each protocol other than NONE, and authentication whenever encryption is used. Default and
   * fixed settings are checked the same way.
   */
  public boolean validInfo() {
    if (isNotUsingSnmpSettings()) {
      return true;
    }

    // A null here covers an empty port field and a default radio with no loaded defaults, so both
    // count as invalid.
    if (snmpConnectionSettings == null) {
      return false;
    }

    // The casts below rely on getParams and getCredentials returning the V2C or V3 types that
    // match the reported version. LiveSensor settings pass as V2C on port 161.
    SnmpVersion snmpVersionInfo = snmpConnectionSettings.getSnmpVersion();
    switch (snmpVersionInfo) {
      case V2C:
        Snmp2ConnectionParams snmp2params = (Snmp2ConnectionParams) snmpConnectionSettings.getParams();
        return snmpConnectionSettings.getPort() > 0 && snmp2params.getCommunityString().length() > 0;
      case V3:
        Snmp3ConnectionParams snmp3params = (Snmp3ConnectionParams) snmpConnectionSettings.getParams();
        Snmp3Credentials snmp3credentials = (Snmp3Credentials) snmpConnectionSettings.getCredentials();

        // Example: V3 with user "ops", SHA and a 7-character password fails the third test. AUTH
        // NONE with AES fails the last test, even with an 8-character privacy password.
        return (snmpConnectionSettings.getPort() > 0)
            && snmp3params.getSecurityName().length() > 0
            && (snmp3params.getAuthProtocol() == SnmpAuthProtocol.NONE || snmp3credentials.getAuthPassword().length() >= 8)
            && (snmp3params.getEncProtocol() == SnmpEncProtocol.NONE || snmp3credentials.getEncPassword().length() >= 8)
            && (snmp3params.getEncProtocol() == SnmpEncProtocol.NONE || snmp3params.getAuthProtocol() != SnmpAuthProtocol.NONE);
      // Reached for any version other than V2C or V3.
      default:
        throw new RuntimeException("unhandled snmp version: " + snmpVersionInfo);
    }
  }

  public boolean usingDefaultSettings() {
    return useDefaultRadio.isSelected();
  }

  /**
   * Returns null when the info is invalid. It also returns null when no SNMP is chosen, because
   * validInfo is then true but the settings are null.
   */
  public SnmpConnectionSettings getSnmpConnectionSettings() {
    if (validInfo()) {
      return snmpConnectionSettings;
    }
    return null;
  }

  /**
   * The fetch runs through UiUtils.runWithProgressWindow with a loading message. Any exception is
   * logged and turned into null, which makes the panel fall back to manual entry.
   */
  private SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
    try {
      SnmpConnectionSettings ret = UiUtils.runWithProgressWindow(new Callable<SnmpConnectionSettings>() {
        @Override
        public SnmpConnectionSettings call() {
          return clientServices.getConnectionSettingsManager().getDefaultSnmpConnectionSettings();
        }
      }, parent, "Loading default SNMP settings...");
      return ret;
    } catch (Exception e) {
      LOGGER.error("", e);
      return null;
    }
  }

  /**
   * Radios are checked in a fixed priority: default, no SNMP, manual entry, LiveSensor. If none is
   * selected, the previous value is kept.
   */
  private void updateModel() {
    if (useDefaultRadio.isSelected()) {
      snmpConnectionSettings = defaultSnmpConnectionSettings;
    } else if (isNotUsingSnmpSettings()) {
      snmpConnectionSettings = null;
    } else if (enterSnmpRadio.isSelected()) {
      try {
        // commitEdit moves the typed text into the value. If parsing fails, the last valid value
        // stays. For example, typing 70000 after 161 leaves the port at 161.
        portTxt.commitEdit();
      } catch (ParseException e) {
        LOGGER.debug("", e);
      }
      Integer port = (Integer) portTxt.getValue();
      // The value is null only if no port text has been committed yet.
      if (port == null) {
        snmpConnectionSettings = null;
      } else {
        int portNum = port.intValue();
        switch ((SnmpVersion) (versionCombo.getSelectedItem())) {
          case V2C:
            snmpConnectionSettings = new Snmp2ConnectionSettings(portNum, commTxt.getText());
            break;
          case V3:
            String securityName = userTxt.getText();
            SnmpAuthProtocol authProto = (SnmpAuthProtocol) authProtocolCombo.getSelectedItem();
            // Password fields return char arrays, which are copied into Strings for the settings
            // constructor.
            String authPassword = new String(authPasswordTxt.getPassword());
            SnmpEncProtocol encProto = (SnmpEncProtocol) privacyPasswordCombo.getSelectedItem();
            String encPassword = new String(privacyPasswordTxt.getPassword());
            snmpConnectionSettings = new Snmp3ConnectionSettings(portNum, securityName, authProto, encProto, authPassword, encPassword);
            break;
          default:
            throw new RuntimeException("unhandled snmp version: " + versionCombo.getSelectedItem());
        }
      }
    } else if (liveSensorRadio.isSelected()) {
      snmpConnectionSettings = LIVESENSOR_SNMPSETTINGS;
    }
  }

  /**
   * Listeners are called synchronously on the calling thread. An exception from one stops the
   * rest.
   */
  private void firePanelUpdated(WizardPanelEvent event) {
    for (WizardPanelListener panelListener : windowPanelListeners) {
      panelListener.panelUpdateEvent(event);
    }
  }

  public boolean isNotUsingSnmpSettings() {
    return noSnmpRadio.isSelected();
  }

  public boolean isLiveSensorDevice() {
    return liveSensorRadio.isSelected();
  }

  /**
   * Prefers the default radio when defaults were loaded, otherwise manual entry.
   */
  private void selectSnmpSettingsRadio() {
    if (defaultSnmpConnectionSettings == null) {
      enterSnmpRadio.setSelected(true);
    } else {
      useDefaultRadio.setSelected(true);
    }
  }

  /**
   * A selected radio in a ButtonGroup cannot be cleared by setSelected(false). Another radio is
   * selected first, so the call on the next line then changes nothing when turning the option off.
   */
  public void setNotUsingSnmpSettings(boolean noSnmpSettings) {
    if (!noSnmpSettings && noSnmpRadio.isSelected()) {
      selectSnmpSettingsRadio();
    }
    noSnmpRadio.setSelected(noSnmpSettings);
    updateButtonStatus();
    modelUpdater.update();
  }

  /**
   * Same pattern as setNotUsingSnmpSettings: another radio is chosen first, because clearing a
   * grouped radio directly has no effect.
   */
  public void setToLiveSensorSettings(boolean isLiveSensor) {
    if (!isLiveSensor && liveSensorRadio.isSelected()) {
      selectSnmpSettingsRadio();
    }
    liveSensorRadio.setSelected(isLiveSensor);
    updateButtonStatus();
    modelUpdater.update();
  }

  /**
   * Rebuild, validate, notify, in that order. An event is sent on every call, even when the
   * settings did not change.
   */
  public class ModelUpdater extends AbstractModelUpdater {
    @Override
    public void update() {
      updateModel();

      if (validInfo()) {
        firePanelUpdated(new WizardPanelEvent(SnmpCredentialPanel.this, WizardPanelEvent.Type.VALID_INFO));
      } else {
        firePanelUpdated(new WizardPanelEvent(SnmpCredentialPanel.this, WizardPanelEvent.Type.INVALID_INFO));
      }
    }
  }

  /**
   * Edit follows the default radio. All manual fields are enabled only while the enter-settings
   * radio is selected.
   */
  private void updateButtonStatus() {
    editButton.setEnabled(useDefaultRadio.isSelected());
    enableSNMPConnectionSetting(enterSnmpRadio.isSelected());
  }

  /**
   * Only the visible version's fields are switched. The fields of the hidden version keep their
   * last state.
   */
  private void enableSNMPConnectionSetting(boolean enable) {
    portTxt.setEnabled(enable);
    versionCombo.setEnabled(enable);
    
    SnmpVersion version = (SnmpVersion)versionCombo.getSelectedItem();
    if (version == SnmpVersion.V3) {
      enableSNMPV3Setting(enable);
    } else {
      enableSNMPV2Setting(enable);
    }
  }

  private void enableSNMPV2Setting(boolean enable) {
    commTxt.setEnabled(enable);
  }

  /**
   * Repeats the rules of the authentication and privacy combo listeners, because re-enabling the
   * panel fires none of those listeners. Example: with SHA and NONE chosen, the password field and
   * privacy combo are enabled but the privacy password is not.
   */
  private void enableSNMPV3Setting(boolean enable) {
    userTxt.setEnabled(enable);
    authProtocolCombo.setEnabled(enable);
    if(enable) {
      if(authProtocolCombo.getSelectedItem() == SnmpAuthProtocol.NONE) {
        authPasswordTxt.setEnabled(false);
        privacyPasswordTxt.setEnabled(false);
        privacyPasswordCombo.setEnabled(false);
      } else {
        authPasswordTxt.setEnabled(true);
        privacyPasswordCombo.setEnabled(true);
      }
      
      if(privacyPasswordCombo.getSelectedItem() == SnmpEncProtocol.NONE) {
        privacyPasswordTxt.setEnabled(false);
      } else {
        privacyPasswordTxt.setEnabled(true);
      }
    } else {
      authPasswordTxt.setEnabled(false);
      privacyPasswordTxt.setEnabled(false);
      privacyPasswordCombo.setEnabled(false);
    }
  }

  /**
   * Runs on every action event from the version combo, including setSelectedItem called from code.
   * It shows the matching subpanel and re-enables that version's fields.
   */
  private class SnmpComboActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JComboBox combo = (JComboBox) e.getSource();
      SnmpVersion version = (SnmpVersion) combo.getSelectedItem();
      switch (version) {
        case V2C:
          version2Panel.setVisible(true);
          version3Panel.setVisible(false);
          break;
        case V3:
          version2Panel.setVisible(false);
          version3Panel.setVisible(true);
          break;
      }
      enableSNMPConnectionSetting(true);
    }
  };

  // @formatter:off
  protected JButton editButton;
  /**
   * These controls are created in initComponents. Their values are read by updateModel and
   * updateSnmpCredentials, and their enabled state is managed by the enable methods above.
   */
  protected JRadioButton useDefaultRadio;
  protected JRadioButton enterSnmpRadio;
  protected JRadioButton noSnmpRadio;
  protected JRadioButton liveSensorRadio;
  private JPanel version2Panel;
  private JPanel version3Panel;
  protected JComboBox versionCombo;
  private JFormattedTextField portTxt;
  protected JTextField userTxt;
  protected JTextField commTxt;
  private JPasswordField authPasswordTxt;
  protected JComboBox authProtocolCombo;
  protected JComboBox privacyPasswordCombo;
  private JPasswordField privacyPasswordTxt;
}
