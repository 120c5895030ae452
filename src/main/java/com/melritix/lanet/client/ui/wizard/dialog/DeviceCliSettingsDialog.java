/*
 * Shows a modal dialog where the user either enters CLI connection settings for one device or
 * chooses their stored default configuration CLI settings, then tests the chosen settings against
 * the device and returns them. showDialog loads the saved explicit settings, or a fallback built
 * from client preferences, together with the defaults, all behind a progress window, and then
 * builds the dialog; StandardDialog assembles the window from the create*Panel methods. Each form
 * edit goes through ModelUpdater into updateModel, which copies every widget into the shared
 * CliConnectionSettingsModel, records preferences and re-checks whether OK may be enabled. OK
 * tests the connection, saves when the user may store credentials and sets configured, so
 * showDialog returns the effective settings; Cancel releases the acquired capability access, and
 * any close without a successful OK yields null.
 */
package com.melritix.lanet.client.ui.wizard.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionParams;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.cli.CliCredentials;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManagerAsync;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.Action;
import javax.swing.BorderFactory;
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
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceCliSettingsDialog extends StandardDialog implements UserAccountManagerListener {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Bounds given to the port formatter; validateModel also requires the port to be strictly
     * greater than MIN_PORT_NUMBER, so a port of 0 keeps OK disabled.
     */
    private static final int MIN_PORT_NUMBER = 0;
    private static final int MAX_PORT_NUMBER = 65535;
    private final DeviceSerial serial;
    private final Ipv4Address address;
    /**
     * Shared state between the widgets and the OK logic: updateModel writes it on every edit, and
     * validateModel, the OK handler and getEffectiveCliConnectionSettings read it.
     */
    private final CliConnectionSettingsModel cliSettingsModel;
    private final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
    private JRadioButton enterSettingsRadio;
    private JRadioButton useDefaultSettingsRadio;
    private JComboBox connectionTypeCombo;
    private JTextField connectionPortField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JPasswordField enablePasswordField;
    private JButton editDefaultSettingsButton;
    private Action okAction;
    private final ClientServices services;
    private final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;
    /**
     * Volatile because userAccountManagerEvent replaces this snapshot, and the Swing event code
     * reads it whenever it checks canStoreCredentials.
     */
    private volatile UserDeviceAccess userDeviceAccess;
    /**
     * Null when the user may not store credentials or has no defaults, and default mode is then
     * never valid; updateHasDefaults refreshes it after the Edit dialog.
     */
    private CliConnectionSettings defaultCliConnectionSettings;
    /**
     * Set only by the OK handler after a successful connection test; showDialog returns null while
     * it is false.
     */
    private boolean configured;
    /**
     * Gates the Edit button; access holds whatever capabilities requireCapabilityAccess returned,
     * and Cancel releases them when the set is non-empty.
     */
    private final boolean haveCapabilityAccess;
    private final Set<Capability> access;

    /**
     * Blocks until the modal dialog closes. Returns the tested settings, or null for a virtual
     * device, Cancel or a plain close, and throws IllegalArgumentException for a null serial or
     * services.
     */
    public static CliConnectionSettings showDialog(Window parent, DeviceSerial serial, ClientServices services) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        // Checked before anything is loaded, so no progress window or capability request happens
        // for a virtual device.
        if (services.getSdfConfigManager().getDeviceSettings(serial).isVirtualDevice()) {
            JOptionPane.showMessageDialog(parent, "Sorry you cannot save a virtual device's config settings...\nThere is no SNMP connection available.", "Cannot Save Config Settings for Virtual Devices", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        final DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
        // The first element seeds the form; the second holds the user's defaults, or null when
        // they may not store credentials.
        final ImmutablePair<CliConnectionSettingsModel, CliConnectionSettings> initialSettings = loadSettings(parent, serial, services);

        final DeviceCliSettingsDialog dialog = makeDialog(parent, "CLI Connection Settings (Configuring)", serial, deviceInfo.getAddress(),
                initialSettings.getFirst(), services, initialSettings.getSecond());
        dialog.setSize(460, 360);
        dialog.setResizable(false);
        UiUtils.centerWindow(dialog);

        // The listener is attached only while the dialog is shown; setVisible(true) blocks because
        // the dialog is modal, and the finally block detaches it even if showing throws.
        services.getUserAccountManager().addUserAccountManagerListener(dialog);
        try {
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Focus goes to the user name once the window is open, since a request made
                    // before that would have no window to act on.
                    dialog.usernameField.requestFocusInWindow();
                }
            });

            dialog.setVisible(true);
        } finally {
            services.getUserAccountManager().removeUserAccountManagerListener(dialog);
        }

        // configured is true only when OK succeeded, so a closed or cancelled dialog returns null.
        if (dialog.configured) {
            return dialog.getEffectiveCliConnectionSettings();
        } else {
            return null;
        }
    }

    /**
     * A null parent fails the instanceof test and reaches the Frame constructor as a null owner;
     * any other Window that is not a Dialog must be a Frame or the cast throws ClassCastException.
     */
    private static DeviceCliSettingsDialog makeDialog(Window parent, String title, DeviceSerial serial, Ipv4Address address, CliConnectionSettingsModel cliSettingsModel, ClientServices services, CliConnectionSettings defaultCliConnectionSettings) {
        if (parent instanceof Dialog) {
            return new DeviceCliSettingsDialog((Dialog) parent, title, serial, address, cliSettingsModel, services, defaultCliConnectionSettings);
        } else {
            return new DeviceCliSettingsDialog((Frame) parent, title, serial, address, cliSettingsModel, services, defaultCliConnectionSettings);
        }
    }

    /**
     * Apart from the owner type, the two constructors are identical. They validate arguments, take
     * a snapshot of the device access and request the advanced-configuration capability, and they
     * build no widgets.
     */
    private DeviceCliSettingsDialog(Frame parent, String title, DeviceSerial serial, Ipv4Address address, CliConnectionSettingsModel cliSettingsModel, ClientServices services, CliConnectionSettings defaultCliConnectionSettings) {
        super(parent, title, true);

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (cliSettingsModel == null) {
            throw new IllegalArgumentException("cliSettingsModel is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        this.serial = serial;
        this.address = address;
        this.cliSettingsModel = cliSettingsModel;
        this.services = services;

        currentUserConnectionSettingsManager = services.getCurrentUserConnectionSettingsManager();
        // Initial snapshot; from here on only userAccountManagerEvent replaces it.
        userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();

        this.defaultCliConnectionSettings = defaultCliConnectionSettings;

        // The returned set is kept whole so that Cancel can release exactly what was granted;
        // haveCapabilityAccess is derived from it once and never recomputed.
        access = services.getClientActions().requireCapabilityAccess(parent, false, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
    }

    /**
     * Same steps as the Frame constructor, for dialogs owned by another dialog.
     */
    private DeviceCliSettingsDialog(Dialog parent, String title, DeviceSerial serial, Ipv4Address address, CliConnectionSettingsModel cliSettingsModel, ClientServices services, CliConnectionSettings defaultCliConnectionSettings) {
        super(parent, title, true);

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (cliSettingsModel == null) {
            throw new IllegalArgumentException("cliSettingsModel is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        this.serial = serial;
        this.address = address;
        this.cliSettingsModel = cliSettingsModel;
        this.services = services;

        currentUserConnectionSettingsManager = services.getCurrentUserConnectionSettingsManager();
        userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();

        this.defaultCliConnectionSettings = defaultCliConnectionSettings;

        access = services.getClientActions().requireCapabilityAccess(parent, false, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
    }

    /*
     * @return nothing
     *
     * (non-Javadoc)
     * @see com.jidesoft.dialog.AbstractDialog#createBannerPanel()
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /*
     *
     * (non-Javadoc)
     * @see com.jidesoft.dialog.AbstractDialog#createContentPanel()
     */
    public JComponent createContentPanel() {
        // Builds and lays out the form, then fills it from the model before any listeners are
        // attached. As a result, the initial values do not run updateModel or overwrite the saved
        // preferences.
        JLabel instructionsLabel = new JLabel("<html>Specify the CLI connection information used for configuring the device.  Required<br>fields are indicated with an asterisk (*).</html>");
        enterSettingsRadio = new JRadioButton("Enter connection settings for this device");
        useDefaultSettingsRadio = new JRadioButton("Use my default Configuration CLI connection settings.");
        // The default-settings choice is offered only when the user may store credentials for this
        // device.
        useDefaultSettingsRadio.setEnabled(userDeviceAccess.canStoreCredentials(serial));

        // The group makes the two radios mutually exclusive, so only one mode can be selected.
        ButtonGroup settingsGroup = new ButtonGroup();
        settingsGroup.add(enterSettingsRadio);
        settingsGroup.add(useDefaultSettingsRadio);

        editDefaultSettingsButton = new JButton("Edit...");
        // Needs both the capability and permission to store credentials; updateFormUseDefaults
        // later narrows this further to default mode.
        editDefaultSettingsButton.setEnabled(haveCapabilityAccess && userDeviceAccess.canStoreCredentials(serial));
        editDefaultSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // After the default-settings editor returns, the defaults are re-read and OK is
                // re-checked. A null default may now exist, or an existing one may have changed.
                DefaultCliSettingsDialog.showDialog(DeviceCliSettingsDialog.this, DefaultCliSettingsDialog.DefaultCliSettingsType.CONFIG, services);
                updateHasDefaults();
                updateOkButton();
            }
        });

        JLabel addressLabel = new JLabel("Name or IP Address of Device*");
        JLabel connectionTypeLabel = new JLabel("Connection Type");
        JLabel connectionPortLabel = new JLabel("Port*");
        JLabel usernameLabel = new JLabel("User name on Device");
        JLabel passwordLabel = new JLabel("Password on Device*");
        JLabel enablePasswordLabel = new JLabel("Enable Password");

        // The formatter limits the field to 0 through 65535.
        connectionPortField = new JFormattedTextField(Formatters.getIntegerFormatter(MIN_PORT_NUMBER, MAX_PORT_NUMBER, true, false));
        connectionPortField.setColumns(5);
        // 22 is only a placeholder; the model's port replaces it a few lines below.
        connectionPortField.setText(String.valueOf(22));

        JTextField addressField = new JTextField(address.format());
        addressField.setEditable(false);
        usernameField = new JTextField();
        passwordField = new JPasswordField();
        enablePasswordField = new JPasswordField();
        // Only SSH and TELNET can be chosen, which matches the two cases of the port-resetting
        // listener below.
        connectionTypeCombo = new JComboBox(new Object[]{CliConnectionType.SSH, CliConnectionType.TELNET});
        connectionTypeCombo.setRenderer(enumListCellRenderer);

        usernameField.setName("username");
        passwordField.setName("password");
        enablePasswordField.setName("enablePassword");
        connectionTypeCombo.setName("connectionType");

        // The combo's updater listener is added later, so this selection does not trigger
        // updateModel.
        connectionTypeCombo.setSelectedItem(cliSettingsModel.getConnectionType());
        connectionPortField.setText(cliSettingsModel.getConnectionPort());
        usernameField.setText(cliSettingsModel.getUsername());
        passwordField.setText(cliSettingsModel.getPassword());
        enablePasswordField.setText(cliSettingsModel.getEnablePassword());

        // A saved preference for defaults is honoured only when the user may still store
        // credentials; otherwise the form opens in enter mode.
        boolean useDefaults = cliSettingsModel.isUseDefaultSettings() && userDeviceAccess.canStoreCredentials(serial);
        ModelUpdater updater = new ModelUpdater();
        enterSettingsRadio.addActionListener(updater);
        useDefaultSettingsRadio.addActionListener(updater);
        if (useDefaults && useDefaultSettingsRadio.isEnabled()) {
            useDefaultSettingsRadio.setSelected(true);
        } else {
            enterSettingsRadio.setSelected(true);
        }

        // Disables or enables the entry fields to match the starting mode.
        updateFormUseDefaults(useDefaults);

        connectionTypeCombo.addActionListener(updater);
        // JFormattedTextField fires "value" when an edit is committed, not on each keystroke,
        // while the document listeners on the text fields fire for every edit.
        connectionPortField.addPropertyChangeListener("value", updater);
        usernameField.getDocument().addDocumentListener(updater);
        passwordField.getDocument().addDocumentListener(updater);
        enablePasswordField.getDocument().addDocumentListener(updater);

        SdfUiUtils.setupAutoTextSelection(connectionPortField);
        SdfUiUtils.setupAutoTextSelection(usernameField);
        SdfUiUtils.setupAutoTextSelection(passwordField);
        SdfUiUtils.setupAutoTextSelection(enablePasswordField);

        // Sets the initial OK state; this reads okAction, which createButtonPanel creates.
        updateOkButton();

        // Choosing a type overwrites any custom port with that protocol's standard port: TELNET
        // gives 23 and SSH gives 22.
        connectionTypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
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
        });

        JPanel panel = new JPanel(new MigLayout("insets dialog", "", ""));

        // address
        {
            panel.add(addressLabel, "");
            panel.add(addressField, "growx, wrap");
        }

        // cli settings
        JPanel cliSettingsPanel = new JPanel(new MigLayout("", "[30!][align right][]", ""));
        {
            panel.add(cliSettingsPanel, "span, growx, wrap");

            // Pins the HTML label's preferred size to the size computed now, so MigLayout uses
            // that size as is.
            instructionsLabel.setSize(instructionsLabel.getPreferredSize());
            instructionsLabel.setPreferredSize(instructionsLabel.getPreferredSize());
            cliSettingsPanel.add(instructionsLabel, "span, wrap");

            // cli settings
            cliSettingsPanel.add(enterSettingsRadio, "span, wrap");
            cliSettingsPanel.add(connectionTypeLabel, "skip");
            // "split 3" puts the combo, the Port label and the port field into a single cell.
            cliSettingsPanel.add(connectionTypeCombo, "split 3");
            cliSettingsPanel.add(connectionPortLabel, "");
            cliSettingsPanel.add(connectionPortField, "wrap");

            cliSettingsPanel.add(usernameLabel, "skip");
            cliSettingsPanel.add(usernameField, "growx, wrap");

            cliSettingsPanel.add(passwordLabel, "skip");
            cliSettingsPanel.add(passwordField, "growx, wrap");
            cliSettingsPanel.add(enablePasswordLabel, "skip");
            cliSettingsPanel.add(enablePasswordField, "growx, wrap");

            // use default settings
            cliSettingsPanel.add(useDefaultSettingsRadio, "span, split 2");
            cliSettingsPanel.add(editDefaultSettingsButton, "wrap");
        }

        return panel;
    }

    /**
     * @return the button panel with OK and Cancel buttons
     * @see com.jidesoft.dialog.StandardDialog#createButtonPanel()
     */
    public ButtonPanel createButtonPanel() {
        // Builds OK and Cancel and registers them as the dialog's default and cancel actions;
        // okAction starts disabled until updateOkButton validates the form.
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // The action is assigned to the field inline, because updateOkButton needs this reference
        // to enable or disable OK.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    // In default mode the stored defaults are tested; otherwise settings are built
                    // from the model. Any exception from building or testing is handled by the
                    // generic catch below, which shows an error dialog.
                    final CliConnectionSettings cliSettings = cliSettingsModel.isUseDefaultSettings() ?
                            defaultCliConnectionSettings : cliSettingsModel.getCliConnectionSettings();
                    Callable<String> testConnectionTask = new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // A null result means the connection succeeded; any other string is
                            // the error text shown to the user.
                            return currentUserConnectionSettingsManager.testCliConnectionSettings(serial, cliSettings);
                        }
                    };
                    // The test runs wrapped in AbandoningCancellable under a progress window.
                    // Cancelling it surfaces as CancellationException, which is caught below and
                    // leaves the dialog open.
                    String errorMessage = (String) UiUtils.runWithProgressWindow((Cancellable) new AbandoningCancellable<String>(testConnectionTask), DeviceCliSettingsDialog.this, "Connecting to Device ...");
                    if (errorMessage == null) {
                        // Settings are persisted only when the user may store credentials; a null
                        // value tells saveConfigCliSettings to switch the device to the defaults.
                        if (userDeviceAccess.canStoreCredentials(serial)) {
                            final CliConnectionSettings settings = cliSettingsModel.isUseDefaultSettings() ?
                                    null : cliSettingsModel.getCliConnectionSettings();
                            saveConfigCliSettings(DeviceCliSettingsDialog.this, serial, settings, services);
                        }

                        // saveConfigCliSettings works asynchronously, so the dialog closes without
                        // waiting for the save to finish.
                        configured = true;
                        setVisible(false);
                        dispose();
                    } else {
                        // On failure the dialog stays open so the user can correct the settings
                        // and try again.
                        JOptionPane.showMessageDialog(DeviceCliSettingsDialog.this, "Error connecting to the device.\n\n" + errorMessage, "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (CancellationException e) {
                    return;
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(DeviceCliSettingsDialog.this, "Error connecting to the device.\n\n" + e.getMessage(), "Error Connecting to Device", JOptionPane.ERROR_MESSAGE);
                }
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);

        Action cancelAction = null;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Capability access is released only when something was granted, and on a separate
                // thread, so the dialog closes without waiting for the release.
                if (access.size() > 0) {
                    ThreadManagement.performInThread(new Runnable() {
                        public void run() {
                            services.getCapabilityAccessService().releaseAccess(access);
                        }
                    }, "Releasing capability access...");
                }
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);

        // Starts disabled; only updateOkButton enables it.
        okAction.setEnabled(false);

        // Binds OK and Cancel as the dialog's default action and default cancel action.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Only a device-access change for the same user replaces the snapshot, and other event types
     * are ignored. Widget enabled states are not refreshed here; they pick up the new access the
     * next time updateModel runs.
     */
    public void userAccountManagerEvent(UserAccountManagerEvent event) {
        switch (event.getType()) {
            case USER_DEVICE_ACCESS_CHANGED:
                if (userDeviceAccess.getUsername().equals(event.getUsername())) {
                    userDeviceAccess = event.getUserDeviceAccess();
                }
                break;
        }
    }

    /**
     * Updates the model when the form changes.
     */
    private class ModelUpdater implements ActionListener, DocumentListener, PropertyChangeListener {
        /**
         * The event itself is ignored; updateModel re-reads every widget, so it makes no
         * difference which listener fired or in what order.
         */
        public void actionPerformed(ActionEvent e) {
            updateModel();
        }

        public void insertUpdate(DocumentEvent e) {
            updateModel();
        }

        public void removeUpdate(DocumentEvent e) {
            updateModel();
        }

        public void changedUpdate(DocumentEvent e) {
            updateModel();
        }

        public void propertyChange(PropertyChangeEvent e) {
            updateModel();
        }
    }

    /**
     * Copies every widget into the model on each call and stores the connection type, port and,
     * when allowed, the use-default choice as client preferences; loadSettings uses these for
     * devices without explicit settings. It then re-applies enabled states and re-checks OK.
     */
    private void updateModel() {
        cliSettingsModel.setUseDefaultSettings(useDefaultSettingsRadio.isSelected());

        cliSettingsModel.setConnectionType((CliConnectionType) connectionTypeCombo.getSelectedItem());
        if (cliSettingsModel.getConnectionType() != null) {
            services.getClientPreferences().putGeneralStringPreference("defaultCliPromptConnectionType", cliSettingsModel.getConnectionType().name());
        }

        // Reads the raw text, so a port typed but not yet committed still reaches the model when
        // any other field changes.
        cliSettingsModel.setConnectionPort(connectionPortField.getText());
        if (cliSettingsModel.getConnectionPort() != null) {
            try {
                // For example, port text "830" stores 830 as the preferred port; text that is not
                // a number logs a warning and leaves the stored preference unchanged.
                int port = Integer.parseInt(cliSettingsModel.getConnectionPort());
                services.getClientPreferences().putGeneralIntPreference("defaultCliPromptPort", port);
            } catch (NumberFormatException nfe) {
                LOGGER.warn("Unable to parse \"" + cliSettingsModel.getConnectionPort() + "' into a port value.", nfe);
            }
        }

        cliSettingsModel.setUsername(usernameField.getText());
        cliSettingsModel.setPassword(new String(passwordField.getPassword()));
        cliSettingsModel.setEnablePassword(new String(enablePasswordField.getPassword()));

        // Follows the radio on every change, so switching modes enables or disables the entry
        // fields immediately.
        updateFormUseDefaults(useDefaultSettingsRadio.isSelected());

        // The use-default preference is recorded only for users allowed to store credentials,
        // matching the check in createContentPanel.
        if (userDeviceAccess.canStoreCredentials(serial)) {
            services.getClientPreferences().putGeneralBooleanPreference("defaultCliPromptUseDefault", useDefaultSettingsRadio.isSelected());
        }

        updateOkButton();
    }

    /**
     * Makes the enter-settings radio the opposite of useDefaults and enables the entry fields only
     * in enter mode. Edit is enabled only in default mode, and only with both the capability and
     * permission to store credentials.
     */
    private void updateFormUseDefaults(boolean useDefaults) {
        enterSettingsRadio.setSelected(!useDefaults);
        connectionTypeCombo.setEnabled(!useDefaults);
        connectionPortField.setEnabled(!useDefaults);
        usernameField.setEnabled(!useDefaults);
        passwordField.setEnabled(!useDefaults);
        enablePasswordField.setEnabled(!useDefaults);
        editDefaultSettingsButton.setEnabled(useDefaults && haveCapabilityAccess && userDeviceAccess.canStoreCredentials(serial));
    }

    /**
     * OK is enabled only when validateModel passes and, in enter mode, the model can also build a
     * settings object. The built object is discarded, since building is only a check; an
     * IllegalStateException from it disables OK.
     */
    private void updateOkButton() {
        final boolean valid;
        try {
            valid = validateModel();
            if (!cliSettingsModel.isUseDefaultSettings()) {
                cliSettingsModel.getCliConnectionSettings();
            }
        } catch (IllegalStateException ise) {
            okAction.setEnabled(false);
            return;
        }

        okAction.setEnabled(valid);
    }

    /**
     * In default mode the form is valid only when defaults were loaded. In enter mode it needs a
     * non-empty password and a port above zero: port "22" with password "x" passes, port "0"
     * fails, and port "" logs an error and fails. The user name is never required.
     */
    private boolean validateModel() {
        try {
            if (cliSettingsModel.isUseDefaultSettings()) {
                return defaultCliConnectionSettings != null;
            } else {
                return cliSettingsModel.getPassword().length() > 0 &&
                        Integer.parseInt(cliSettingsModel.getConnectionPort()) > MIN_PORT_NUMBER;
            }
        } catch (NumberFormatException nfe) {
            LOGGER.error("Number format exception.", nfe);
            return false;
        }
    }

    /**
     * Fetches the defaults again behind a "Loading..." progress window and rethrows any failure as
     * RuntimeException. Unlike loadSettings it does not check canStoreCredentials, but the Edit
     * button that calls it is enabled only when storing is allowed.
     */
    private void updateHasDefaults() {
        try {
            UiUtils.runWithProgressWindow(new Runnable() {
                public void run() {
                    final CurrentUserConnectionSettingsManager connectionManager = services.getCurrentUserConnectionSettingsManager();
                    defaultCliConnectionSettings = connectionManager.getDefaultCliConnectionSettings();
                }
            }, this, "Loading...");
        } catch (Exception e) {
            throw new RuntimeException("load failed", e);
        }
    }

    /**
     * Makes the same choice the OK handler tested, so the value returned by showDialog is the one
     * that connected.
     */
    private CliConnectionSettings getEffectiveCliConnectionSettings() {
        return cliSettingsModel.isUseDefaultSettings() ?
                defaultCliConnectionSettings : cliSettingsModel.getCliConnectionSettings();
    }

    /**
     * Explicit settings saved for the device take priority. Without them, the use-default flag,
     * port and connection type come from the preferences written by updateModel, and the type
     * falls back to TELNET when that preference is missing or cannot be parsed. Any failure is
     * wrapped in RuntimeException and propagates out of showDialog.
     */
    private static ImmutablePair<CliConnectionSettingsModel, CliConnectionSettings> loadSettings(Window parent, final DeviceSerial serial, final ClientServices services) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        try {
            return UiUtils.runWithProgressWindow(new Callable<ImmutablePair<CliConnectionSettingsModel, CliConnectionSettings>>() {
                public ImmutablePair<CliConnectionSettingsModel, CliConnectionSettings> call() {
                    final CurrentUserConnectionSettingsManager connectionManager = services.getCurrentUserConnectionSettingsManager();

                    // This value is kept only when explicit settings exist; otherwise the
                    // preference read below replaces it.
                    boolean useDefaults = connectionManager.isUseDefaultCliConnectionSettings(serial);
                    CliConnectionSettings cliSettings = connectionManager.getExplicitCliConnectionSettings(serial);
                    if (cliSettings == null) {
                        useDefaults = services.getClientPreferences().getGeneralBooleanPreference("defaultCliPromptUseDefault");

                        final int port = services.getClientPreferences().getGeneralIntPreference("defaultCliPromptPort");

                        CliConnectionType connectionType = CliConnectionType.TELNET;
                        String connectionTypeString = services.getClientPreferences().getGeneralStringPreference("defaultCliPromptConnectionType");
                        if (connectionTypeString != null) {
                            try {
                                connectionType = CliConnectionType.valueOf(connectionTypeString);
                            } catch (Exception e) {
                                LOGGER.warn("Unable to parse \"" + connectionTypeString + "' into a connection type. Using the default connection type " + connectionType.name(), e);
                            }
                        }

                        CliConnectionParams params = new CliConnectionParams(port, connectionType);
                        // The fallback credentials start blank, so the user must at least enter a
                        // password before OK can be enabled in enter mode.
                        cliSettings = new CliConnectionSettings(params, new CliCredentials("", "", "", false, services.getCurrentUserManager().getUsername()));
                    }

                    CliConnectionSettingsModel model = new CliConnectionSettingsModel(
                            cliSettings, useDefaults);

                    final CliConnectionSettings defaultCliConnectionSettings;
                    // Defaults are loaded only for users who may store credentials; otherwise null
                    // keeps default mode invalid in validateModel.
                    if (services.getCurrentUserManager().getDeviceAccess().canStoreCredentials(serial)) {
                        defaultCliConnectionSettings = connectionManager.getDefaultCliConnectionSettings();
                    } else {
                        defaultCliConnectionSettings = null;
                    }

                    return ImmutablePair.makePair(model, defaultCliConnectionSettings);
                }

            }, parent, "Loading...");
        } catch (Exception e) {
            throw new RuntimeException("load failed", e);
        }
    }

    /**
     * A null cliSettings switches the device to the user's defaults; any other value is stored as
     * the device's explicit settings. Both calls return at once and report through chained
     * callbacks: a progress window, a failure log entry and an error dialog on the parent.
     */
    private static void saveConfigCliSettings(Window parent, final DeviceSerial serial, final CliConnectionSettings cliSettings, final ClientServices services) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        final CurrentUserConnectionSettingsManagerAsync connectionManager = services.getCurrentUserConnectionSettingsManagerAsync();
        if (cliSettings == null) {
            connectionManager.setUseDefaultCliConnectionSettings(serial, AsyncCallbacks.chainedCallback(
                    AsyncCallbacks.progressWindowCallback(parent, "Saving..."),
                    AsyncCallbacks.logFailureCallback("failed to save config cli settings"),
                    AsyncCallbacks.errorDialogCallback(parent, "Save Failed", "Failed to save connection settings.")
            ));
        } else {
            connectionManager.setExplicitCliConnectionSettings(serial, cliSettings, AsyncCallbacks.chainedCallback(
                    AsyncCallbacks.progressWindowCallback(parent, "Saving..."),
                    AsyncCallbacks.logFailureCallback("failed to save config cli settings"),
                    AsyncCallbacks.errorDialogCallback(parent, "Save Failed", "Failed to save connection settings.")
            ));
        }
    }
}
