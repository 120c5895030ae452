/*
 * Shows a modal Swing dialog for editing an existing user account: the display name, the role, the
 * session timeout and the credentials for the user's directory (a new password for internal users,
 * or the LDAP authentication method for LDAP users). showDialog finds the user by username and
 * opens the dialog. The constructor loads the password constraints and the session timeouts behind
 * a progress window and registers a session settings listener. createContentPanel builds the form
 * and picks a DirectoryPanel that matches the user's directory, and each edit calls
 * updateOkAction, which enables OK only when something differs from the loaded values. The OK
 * handler checks roles, runs validation, sends each changed setting as its own async request, then
 * closes the dialog and removes the listener, which Cancel also removes.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ui.user.manager.SetLdapServerUserDialog;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.app.LiveActionConstants;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManagerAsync;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds on JIDE's StandardDialog, which assembles the dialog from the panels returned by
 * createBannerPanel, createContentPanel and createButtonPanel.
 */
public final class EditUserDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Server-wide default timeout. It is loaded in the constructor, replaced when the listener
     * reports a change, and only used to label the "System default (...)" choice in the timeout
     * combo.
     */
    private long globalSessionTimeoutInterval;
    /**
     * Formats timeout values for display. It is built from a one-entry map that pairs
     * Long.MAX_VALUE with the label "Never".
     */
    private final Format timeFormat = new TimeIntervalFormat(
            CollectionUtils.toImmutableMap(Arrays.asList(new ImmutablePair<>(Long.MAX_VALUE, "Never"))));

    private JTextField usernameField;
    private JTextField displayNameField;
    private JComboBox<Role> roleCombo;
    /**
     * Each interval is wrapped in an ImmutableSingleton, so the null "system default" entry is a
     * real item in the combo rather than an empty selection.
     */
    private JComboBox<ImmutableSingleton<Long>> sessionTimeoutCombo;
    /**
     * Only shows the user's directory as a disabled label. The panel that actually holds the
     * editable fields is directoryPanel.
     */
    private JComboBox<DirectoryPanel> directoryComboBox;
    /**
     * The panel for the user's own directory whose fields are on screen. updateOkAction and the OK
     * handler query it for validity and for the entered details.
     */
    private DirectoryPanel directoryPanel;

    private String username;
    private String displayName;
    private UserInfo userInfo;
    private Action okAction;
    private final ClientServices services;
    private final SessionSettingsManager sessionSettingsManager;
    /**
     * Written inside the loading Runnable and read when a new password is checked at OK time. It
     * is volatile so that the write is visible if that Runnable runs on another thread.
     */
    private volatile PasswordConstraints passwordConstraints;
    /**
     * The user's own timeout as loaded. A null value stands for "use the system default", matching
     * the null entry in the combo.
     */
    private Long originalSessionTimeoutInterval;
    /**
     * The timeout the user has currently picked. It starts equal to the original and is updated by
     * the combo's item listener. Any difference enables OK and is sent on save.
     */
    private Long sessionTimeoutInterval;
    private final SessionSettingsManagerListener sessionSettingsManagerListener = new SessionSettingsManagerListenerImpl();
    /**
     * Filled by LdapPanel.validateData each time it reloads the server's LDAP settings, and read
     * immediately afterwards to check for a configured server user.
     */
    private LdapAuthenticationProperties authProperties;

    /**
     * Looks up the user by exact username and, when found, builds, sizes, centres and shows the
     * dialog. Because the dialog is modal, setVisible blocks until OK or Cancel closes it.
     */
    public static void showDialog(Window parent, String title, String user, ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("ClientServices cannot be null");
        }

        UserInfo userInfo = null;
        UserAccountManager accountManager = services.getUserAccountManager();
        // Linear scan over every account, stopping at the first exact, case-sensitive username
        // match.
        for (UserInfo ui : accountManager.getUserInfos()) {
            if (ui.getUsername().equals(user)) {
                userInfo = ui;
                break;
            }
        }

        // If no account matches, only an error message is shown and no dialog is built, so no
        // listener is registered.
        if (userInfo == null) {
            JOptionPane.showMessageDialog(parent, "No user exists in User Manager", "Cannot find User",
                    JOptionPane.ERROR_MESSAGE);
            LOGGER.debug("No such user exists");
            return;
        }

        EditUserDialog createUserDialog = new EditUserDialog(parent, title, userInfo, services);
        createUserDialog.pack();
        createUserDialog.setResizable(false);

        UiUtils.centerWindow(createUserDialog);
        createUserDialog.setVisible(true);
    }

    /**
     * Private, so dialogs are only created through showDialog after the user is known to exist.
     * The listener registered here must be removed again, and both the OK and Cancel handlers do
     * that after disposing.
     */
    private EditUserDialog(Window parent, String title, UserInfo user, ClientServices services) {
        super(parent, title);

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        setModal(true);

        userInfo = user;
        username = user.getUsername();
        displayName = user.getDisplayName();

        this.services = services;
        sessionSettingsManager = services.getSessionSettingsManager();

        // All server reads happen here, before any panel is built. createContentPanel depends on
        // sessionTimeoutInterval to seed and select the timeout combo.
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                LoginSettingsManager loginSettingsManager = services.getLoginSettingsManager();
                passwordConstraints = loginSettingsManager.getPasswordConstraints();

                // May return null when the user has no timeout of their own. Copying it into
                // sessionTimeoutInterval means nothing counts as changed until the combo selection
                // moves.
                originalSessionTimeoutInterval = sessionSettingsManager
                        .getUserSessionTimeoutInterval(user.getUsername());
                sessionTimeoutInterval = originalSessionTimeoutInterval;
                globalSessionTimeoutInterval = sessionSettingsManager.getGlobalSessionTimeoutInterval();

                // From now on, global timeout changes keep the "System default" label up to date
                // while the dialog is open.
                sessionSettingsManager.addSessionSettingsManagerListener(sessionSettingsManagerListener);
            }
        }, parent, "Loading...");
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Directory panel for internal accounts. It collects a new password twice, and the password is
     * only changed when the first field is non-empty.
     */
    private class LocalPanel implements DirectoryPanel {
        private JPasswordField password1Field;
        private JPasswordField password2Field;

        @Override
        public UserDirectory getUserDirectory() {
            return UserDirectory.INTERNAL;
        }

        @Override
        public String getDisplayName() {
            return UserDirectory.INTERNAL.getDisplayName();
        }

        @Override
        public JComponent createContentPanel() {
            JLabel password1Label = new JLabel("Choose a password:");
            JLabel password2Label = new JLabel("Re-enter your password:");

            password1Field = new JPasswordField(20);
            // The 20-character LimitDocument replaces the field's default document. Listeners
            // attach to whatever document is installed, so applyValidationListeners must run after
            // this, and it does.
            password1Field.setDocument(new LimitDocument(20));

            password2Field = new JPasswordField(20);
            password2Field.setDocument(new LimitDocument(20));

            JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));
            JLabel noteLabel = new JLabel("Note:  Users will be required to change their password "
                    + "the first time they log in.");

            panel.add(password1Label, "");
            panel.add(password1Field, "wrap");
            panel.add(password2Label, "");
            panel.add(password2Field, "wrap");
            panel.add(noteLabel, "align center, span 2");

            return panel;
        }

        @Override
        public void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener) {
            // Both fields get the same listener, so typing in either one re-evaluates whether OK
            // can be pressed.
            password1Field.getDocument().addDocumentListener(documentListener);
            password2Field.getDocument().addDocumentListener(documentListener);
        }

        @Override
        public UserDetails getUserDetails() {
            // Only the password is filled in. The LDAP method and value stay null, so the OK
            // handler's LDAP branch never reads them for internal users.
            return new UserDetails(new String(password1Field.getPassword()), null, null);
        }

        @Override
        public boolean isUiDataValid() {
            // A cheap check run on every keystroke. For example, "abc" and "abc" gives true, "abc"
            // and "abd" gives false, and two empty fields give false, so a blank password alone
            // never enables OK.
            String password1 = new String(password1Field.getPassword());
            String password2 = new String(password2Field.getPassword());
            return !password1.isEmpty() && password1.equals(password2);
        }

        @Override
        public boolean validateData() {
            // Applies the server's password constraints, loaded in the constructor. On failure the
            // scan results are shown and false is returned, so the OK handler returns and the
            // dialog stays open with nothing sent.
            PasswordValidator validator = new PasswordValidator(passwordConstraints);
            if (!validator.scanPasswordForValidity(new String(password1Field.getPassword()))) {
                JOptionPane.showMessageDialog(EditUserDialog.this,
                        "Password does not meet the required specification.\nPlease choose another password.\nPassword will not be changed.\n\n"
                                + validator.getScanResults(),
                        "Invalid Password", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            return true;
        }
    }

    /**
     * Directory panel for LDAP accounts. It edits how the user authenticates against LDAP and the
     * extra value some methods need.
     */
    private class LdapPanel implements DirectoryPanel {
        private JComboBox<LdapAuthenticationMethod> authMethodCombobox;
        private JLabel authMethodLabel;
        private JTextField valueTextField;
        private JLabel valueLabel;

        @Override
        public UserDirectory getUserDirectory() {
            return UserDirectory.LDAP;
        }

        @Override
        public String getDisplayName() {
            return "LDAP Directory";
        }

        @Override
        public JComponent createContentPanel() {
            JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));
            authMethodLabel = new JLabel("Authentication Method");
            valueLabel = new JLabel("Value:");
            valueTextField = new JTextField(60);
            valueTextField.setDocument(new LimitDocument(200));

            authMethodCombobox = new JComboBox<>(new LdapAuthenticationMethod[]{
                    LdapAuthenticationMethod.ACCOUNT_NAME,
                    LdapAuthenticationMethod.FULL_DN,
                    LdapAuthenticationMethod.CUSTOM_ACCOUNT_NAME});

            authMethodCombobox.setRenderer(Renderers.getLabeledListCellRenderer());
            // Preselects the user's stored method. The value field's enabled state below is then
            // derived from that selection.
            authMethodCombobox.setSelectedItem(userInfo.getLdapUserProperties().getAuthenticationMethod());

            // The value field can only be edited when the chosen method needs an additional value.
            // The listener added below re-applies the same rule whenever the method changes.
            valueTextField.setEnabled(
                    ((LdapAuthenticationMethod) authMethodCombobox.getSelectedItem()).isAdditionalValueRequired());

            // The stored value is shown only when present, so a null value leaves the field empty.
            String valueText = userInfo.getLdapUserProperties().getAuthenticationMethodValue();
            if (valueText != null) {
                valueTextField.setText(valueText);
            }

            authMethodCombobox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean enableValue = ((LdapAuthenticationMethod) authMethodCombobox.getSelectedItem())
                            .isAdditionalValueRequired();
                    valueTextField.setEnabled(enableValue);
                }
            });

            panel.add(authMethodLabel, "");
            panel.add(authMethodCombobox, "wrap");
            panel.add(valueLabel, "");
            panel.add(valueTextField, "wrap");

            return panel;
        }

        @Override
        public void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener) {
            // Both typing in the value field and choosing a different method trigger the shared OK
            // re-check.
            valueTextField.getDocument().addDocumentListener(documentListener);
            authMethodCombobox.addActionListener(actionListener);
        }

        @Override
        public boolean isUiDataValid() {
            // True only when something changed and the result is usable. The value is compared
            // after trimming, so text that differs from the stored value only by surrounding
            // spaces counts as unchanged. Picking a method that needs a value while the field is
            // empty makes the result false.
            LdapAuthenticationUserProperties userProperties = userInfo.getLdapUserProperties();
            boolean dataChanged = userProperties.getAuthenticationMethod() != authMethodCombobox.getSelectedItem()
                    || !valueTextField.getText().trim().equals(userProperties.getAuthenticationMethodValue());
            boolean dataValid = !((LdapAuthenticationMethod) authMethodCombobox.getSelectedItem()).isAdditionalValueRequired() || !valueTextField.getText().isEmpty();
            return dataChanged && dataValid;
        }

        @Override
        public boolean validateData() {
            // Reads the selected method before any other dialog can open, and always reloads the
            // server settings so the check below sees current data.
            LdapAuthenticationMethod authMethod = (LdapAuthenticationMethod) authMethodCombobox.getSelectedItem();
            // Reload the LDAP authentication properties from the server.
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    authProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
                }
            }, EditUserDialog.this, "Checking settings...");

            // The ACCOUNT_NAME method needs a server LDAP user to be configured. If there is none,
            // the admin is asked to set one, the settings are reloaded, and the result reports
            // whether a server user now exists. Any other method passes.
            if (authMethod == LdapAuthenticationMethod.ACCOUNT_NAME) {
                if (authProperties.getLdapUser() == null || authProperties.getLdapUser().isEmpty()) {
                    SetLdapServerUserDialog.showDialog(EditUserDialog.this, services);
                    // Reload the properties after the server user dialog has closed.
                    UiUtils.runWithProgressWindow(new Runnable() {
                        @Override
                        public void run() {
                            authProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
                        }
                    }, EditUserDialog.this, "Checking settings...");
                    return !(authProperties.getLdapUser() == null || authProperties.getLdapUser().isEmpty());
                }
            }

            return true;
        }

        @Override
        public UserDetails getUserDetails() {
            LdapAuthenticationMethod authMethod = (LdapAuthenticationMethod) authMethodCombobox.getSelectedItem();
            // The value is sent only for methods that need one, trimmed. Otherwise it is null,
            // which drops any previously stored value.
            String value = (((LdapAuthenticationMethod) authMethodCombobox
                    .getSelectedItem())
                    .isAdditionalValueRequired() ?
                            valueTextField.getText().trim() :
                            null);
            return new UserDetails(null, authMethod, value);
        }
    }

    @Override
    public JComponent createContentPanel() {
        JLabel usernameLabel = new JLabel("Username:");
        JLabel displayNameLabel = new JLabel("Display Name");
        JLabel roleLabel = new JLabel("Role:");
        JLabel directoryLabel = new JLabel("Authentication Directory:");
        JLabel noteLabel = new JLabel("<html>Note:  Users will be required to change their<br>"
                + "password the first time they log in, excluding<br>" + "users with the role Demo User.</html>");

        // The username is displayed but can't be edited. It is the key that every save request
        // uses.
        usernameField = new JTextField(20);
        usernameField.setDocument(new LimitDocument(20));
        usernameField.setText(username);
        usernameField.setEditable(false);

        displayNameField = new JTextField(50);
        displayNameField.setDocument(new LimitDocument(50));
        displayNameField.setText(displayName);
        // Fires when Enter is pressed in the field, which is an extra path into the OK re-check
        // besides the document listener.
        displayNameField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateOkAction();

            }
        });

        roleCombo = new JComboBox<>(Role.values());

        roleCombo.setRenderer(Renderers.getLabeledListCellRenderer());

        // Users can't change their own role, so the combo is disabled when the edited account is
        // the signed-in user.
        final String currentUsername = services.getCurrentUserManager().getUsername();
        roleCombo.setEnabled(!currentUsername.equals(username));
        // The stored role is selected before the listener is attached. updateOkAction needs
        // okAction, which does not exist until createButtonPanel runs.
        roleCombo.setSelectedItem(userInfo.getRole());
        roleCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateOkAction();
            }
        });

        // These two panel instances serve only as labelled entries for the disabled combo. Their
        // createContentPanel is not called.
        directoryComboBox = new JComboBox<>(new DirectoryPanel[]{new LocalPanel(), new LdapPanel()});
        directoryComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

        switch (userInfo.getDirectory()) {
            case INTERNAL:
                directoryComboBox.setSelectedIndex(0);
                break;
            case LDAP:
                directoryComboBox.setSelectedIndex(1);
                // LDAP users can't edit their display name here. Because the text is never
                // changed, displayNameChanged stays false for them.
                displayNameField.setEditable(false);
                break;
            default:
                break;
        }

        // The directory can't be switched in this dialog. The combo only shows it.
        directoryComboBox.setEnabled(false);

        // A single listener is shared by the directory panel fields and the display name, so every
        // edit re-evaluates the OK button.
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateOkAction();
            }
        };

        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateOkAction();
            }
        };

        // The active panel is chosen by the user's directory. Any directory without a panel stops
        // the dialog from being built.
        switch (userInfo.getDirectory()) {
            case INTERNAL:
                directoryPanel = new LocalPanel();
                break;
            case LDAP:
                directoryPanel = new LdapPanel();
                break;
            default:
                throw new RuntimeException("Unhandled directory type:" + userInfo.getDirectory());
        }

        // createContentPanel creates the fields that applyValidationListeners attaches to, so this
        // order is required. Reversing it would dereference fields that are still null.
        JComponent directoryPanelComponent = directoryPanel.createContentPanel();
        directoryPanel.applyValidationListeners(documentListener, actionListener);

        directoryPanelComponent.setBorder(BorderFactory.createTitledBorder("Directory Details"));

        // The listener is attached after setText, so filling in the stored display name does not
        // call updateOkAction.
        displayNameField.getDocument().addDocumentListener(documentListener);

        JLabel sessionTimeoutLabel = new JLabel("Session timeout:");
        // Starts from the standard interval list and adds the user's own value if it is not
        // already there, so it can be shown and kept. For example, [5, 10, 30] with a user value
        // of 20 becomes [5, 10, 20, 30].
        Vector<Long> intervals = new Vector<>(LiveActionConstants.getInactivityTimeoutIntervals());

        if (sessionTimeoutInterval != null && !intervals.contains(sessionTimeoutInterval)) {
            intervals.add(sessionTimeoutInterval);
            Collections.sort(intervals);
        }

        // The null "system default" entry goes at the front only after sorting, because sorting
        // Longs with a null in the list would throw. With the example above the result is [null,
        // 5, 10, 20, 30].
        intervals.add(0, null);

        Vector<ImmutableSingleton<Long>> wrappedIntervals = new Vector<>(intervals.size());
        for (Long interval : intervals) {
            wrappedIntervals.add(ImmutableSingleton.makeSingleton(interval));
        }

        ImmutableSingleton<Long> selectedInterval = ImmutableSingleton.makeSingleton(sessionTimeoutInterval);

        sessionTimeoutCombo = new JComboBox<>(wrappedIntervals);
        // The selection is made before the item listener is attached, so the initial choice does
        // not trigger updateOkAction.
        sessionTimeoutCombo.setSelectedItem(selectedInterval);
        sessionTimeoutCombo.setRenderer(Renderers.getListCellRenderer(new SessionTimeoutFormat()));
        sessionTimeoutCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A JComboBox fires DESELECTED for the old item as well as SELECTED for the new
                // one, so only the new selection is stored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    @SuppressWarnings("unchecked")
                    ImmutableSingleton<Long> value = (ImmutableSingleton<Long>) e.getItem();
                    sessionTimeoutInterval = value.get();
                    updateOkAction();
                }
            }
        });

        JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));

        panel.add(usernameLabel, "");
        panel.add(usernameField, "wrap");
        panel.add(displayNameLabel, "");
        panel.add(displayNameField, "wrap");
        panel.add(roleLabel, "");
        panel.add(roleCombo, "wrap");
        panel.add(directoryLabel, "");
        panel.add(directoryComboBox, "wrap");
        panel.add(directoryPanelComponent, "span 2, wrap");

        // The timeout row only appears for users with the session settings capability. Without it,
        // the combo keeps the loaded value, so no timeout change is ever sent.
        if (services.getCurrentUserManager().hasCapabilities(Capability.CONFIGURE_SESSION_SETTINGS)) {
            panel.add(sessionTimeoutLabel, "");
            panel.add(sessionTimeoutCombo, "wrap");
        }

        return panel;
    }

    /**
     * OK is enabled when the directory panel reports a valid change or the role, timeout or
     * display name differs from the loaded values. Display name edits are noticed as they are
     * typed, and also through the field's action event, which fires on Enter.
     */
    private void updateOkAction() {

        // Reads okAction and directoryPanel, so it may only run once both panels exist. In
        // createContentPanel every initial selection and text is set before the listeners are
        // attached.
        boolean roleChanged = (roleCombo.getSelectedItem() != userInfo.getRole());
        boolean sessionTimeoutIntervalChanged = !Objects.equals(originalSessionTimeoutInterval,
                sessionTimeoutInterval);
        // Objects.equals is used because the stored display name may be null, which would make a
        // plain equals call fail.
        boolean displayNameChanged = !Objects.equals(displayNameField.getText(), userInfo.getDisplayName());

        okAction.setEnabled(directoryPanel.isUiDataValid() || roleChanged || sessionTimeoutIntervalChanged
                || displayNameChanged);
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Steps on OK: check the role change, validate the directory data, then send each changed
        // setting as its own async request. Each request reports failures through its own progress
        // window, log entry and error dialog, and the dialog then closes.
        okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                UserAccountManager accountManager = services.getUserAccountManager();
                UserAccountManagerAsync accountManagerAsync = services.getUserAccountManagerAsync();

                UserDetails userDetails = directoryPanel.getUserDetails();
                Role role = (Role) roleCombo.getSelectedItem();

                // Guards against removing the last account manager. The check only applies when
                // the role changes from one that can manage other accounts to one that can't. For
                // example, with managers A and B, demoting A is allowed because B remains, but
                // demoting a sole manager is refused.
                if (!role.equals(userInfo.getRole())) {
                    if (userInfo.getRole().hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
                        if (!role.hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
                            boolean capabilityExists = false;

                            // Every other account's role is checked until one with the capability
                            // is found. An account whose role lookup throws NoSuchUserException is
                            // logged and treated as lacking the capability.
                            for (String username : accountManager.getUsers()) {
                                try {
                                    if (!userInfo.getUsername().equals(username) && accountManager.getRole(username)
                                            .hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
                                        capabilityExists = true;
                                        break;
                                    }
                                } catch (NoSuchUserException nsue) {
                                    LOGGER.error("", nsue);
                                }
                            }

                            // When no other manager remains, the error is shown and the handler
                            // returns before anything has been sent, leaving the dialog open.
                            if (!capabilityExists) {
                                String title = String
                                        .format("The role for the given user cannot be changed to %s, because there \n"
                                                + "would be no remaining users with the ability to manage user accounts.", role.getDisplayName());
                                String message = "Can't Change Role";
                                JOptionPane.showMessageDialog(EditUserDialog.this, title, message,
                                        JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }
                }

                // For LDAP users, validation runs only when the panel reports a valid change. A
                // failure, such as still having no server user for ACCOUNT_NAME, returns before
                // any request is sent.
                if (userInfo.getDirectory() == UserDirectory.LDAP && directoryPanel.isUiDataValid()
                        && !directoryPanel.validateData()) {
                    return;
                }

                // Only LocalPanel supplies a password. For LDAP users it is null, so this branch
                // is skipped.
                String password = userDetails.password;

                // An empty password means "leave it unchanged". A non-empty one must pass the
                // password constraints before the reset request goes out.
                if (password != null && !password.isEmpty()) {
                    if (!directoryPanel.validateData()) {
                        return;
                    }

                    accountManagerAsync.resetPassword(userInfo.getUsername(), password, AsyncCallbacks.chainedCallback(
                            AsyncCallbacks.progressWindowCallback(EditUserDialog.this, "Updating user..."),
                            AsyncCallbacks.logFailureCallback("failed to update user"),
                            AsyncCallbacks.errorDialogCallback(EditUserDialog.this, "User Update Failed",
                                    "Failed to change the user's password.")));
                }

                if (!role.equals(userInfo.getRole())) {
                    ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
                    // Describes the acting client's session (the signed-in user, their role, the
                    // current time and the JAVA_CLIENT type) for the role change request. A
                    // UserActivitySource naming the old and new roles goes with it.
                    SessionInfo sessionInfo = new SessionInfo(new SessionId(clientSessionInfo.getSessionId()),
                            clientSessionInfo.getUsername(), services.getCurrentUserManager().getRole(),
                            Instant.now().toEpochMilli(), SessionInfo.SessionType.JAVA_CLIENT,
                            clientSessionInfo.getServerAddress(), null, null);
                    accountManagerAsync.setRole(userInfo.getUsername(), role, sessionInfo,
                            new UserActivitySource("Java Client", String.format("User role changed to %s from %s", role,
                                    userInfo.getRole())),
                            AsyncCallbacks.chainedCallback(AsyncCallbacks.progressWindowCallback(EditUserDialog.this, "Updating user..."),
                                    AsyncCallbacks.logFailureCallback("failed to update user"),
                                    AsyncCallbacks.errorDialogCallback(EditUserDialog.this, "User Update Failed",
                                            "Failed to change the user's role.")));
                }

                String displayName = displayNameField.getText();

                // Compared with a plain equals against the stored name. The field text is never
                // null, so a null stored name also counts as a change here.
                if (!displayName.equals(userInfo.getDisplayName())) {
                    accountManagerAsync.setDisplayName(userInfo.getUsername(), displayName,
                            AsyncCallbacks.chainedCallback(AsyncCallbacks.progressWindowCallback(EditUserDialog.this, "Updating user..."),
                                    AsyncCallbacks.logFailureCallback("failed to update user"),
                                    AsyncCallbacks.errorDialogCallback(EditUserDialog.this, "User Update Failed",
                                            "Failed to change the user's display name")));
                }

                // A null interval may be sent, which stands for the system default when the user
                // picks that entry.
                if (!Objects.equals(sessionTimeoutInterval, originalSessionTimeoutInterval)) {
                    services.getSessionSettingsManagerAsync()
                            .setUserSessionTimeoutInterval(username,
                                    sessionTimeoutInterval, AsyncCallbacks.chainedCallback(
                                            AsyncCallbacks.progressWindowCallback(EditUserDialog.this, "Updating user..."),
                                            AsyncCallbacks.logFailureCallback("failed to update user"),
                                            AsyncCallbacks.errorDialogCallback(EditUserDialog.this, "User Update Failed",
                                                    "Failed to change the user's session timeout.")));
                }

                if (userInfo.getDirectory() == UserDirectory.LDAP) {
                    // Rebuilt from the panel's method and value, with the last two properties
                    // passed as null. The request is only sent when the result differs from the
                    // stored properties.
                    LdapAuthenticationUserProperties userProperties = new LdapAuthenticationUserProperties(
                            userDetails.authMethod, userDetails.authMethodValue, null, null);
                    if (!Objects.equals(userProperties, userInfo.getLdapUserProperties())) {
                        accountManagerAsync.setLdapUserProperties(userInfo.getUsername(), userProperties,
                                AsyncCallbacks.chainedCallback(
                                        AsyncCallbacks.progressWindowCallback(EditUserDialog.this, "Updating user..."),
                                        AsyncCallbacks.logFailureCallback("failed to update user"), AsyncCallbacks.errorDialogCallback(
                                                EditUserDialog.this, "User Update Failed",
                                                "Failed to change LDAP authentication settings.")));
                    }
                }

                // Closing without the listener removal would leave the manager notifying a
                // disposed dialog.
                setVisible(false);
                dispose();
                sessionSettingsManager.removeSessionSettingsManagerListener(sessionSettingsManagerListener);
            }
        });

        panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

        // Cancel sends nothing. It only closes the dialog and unregisters the listener added in
        // the constructor.
        Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
                sessionSettingsManager.removeSessionSettingsManagerListener(sessionSettingsManagerListener);
            }
        });

        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        // We'll disable the "OK" action because nothing was changed yet.
        okAction.setEnabled(false);

        // Make OK the default action for the dialog
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Keeps the "System default (...)" label current. A global timeout change replaces the cached
     * value and repaints, so the combo renderer shows the new value. All other event types are
     * ignored.
     */
    private class SessionSettingsManagerListenerImpl implements SessionSettingsManagerListener {
        @Override
        public void sessionSettingsManagerEvent(SessionSettingsManagerEvent event) {
            switch (event.getType()) {
                case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED:
                    globalSessionTimeoutInterval = event.getSessionTimeoutInterval();
                    repaint();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders timeout combo entries. The null entry becomes "System default" with the current
     * global interval in brackets, and any other value goes through timeFormat. It is only used
     * for display, so parsing is not supported.
     */
    private class SessionTimeoutFormat extends Format {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
            @SuppressWarnings("unchecked")
            Long value = ((ImmutableSingleton<Long>) object).get();
            if (value == null) {
                buffer.append(String.format("System default (%s)", timeFormat.format(globalSessionTimeoutInterval)));
            } else {
                timeFormat.format(value, buffer, position);
            }
            return buffer;
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Contract between the dialog and its per-directory editors. createContentPanel must run
     * first, because implementations create their fields there. isUiDataValid is a cheap check
     * made on every edit, while validateData runs only at OK time and may open dialogs.
     */
    private interface DirectoryPanel extends Labeled {
        public UserDirectory getUserDirectory();

        public JComponent createContentPanel();

        public void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener);

        public boolean isUiDataValid(); // All required fields are filled, etc.

        public boolean validateData(); // Data is complete, but should we do
        // something with it? Example: Password
        // validator

        public UserDetails getUserDetails();
    }

    /**
     * Result of one directory panel. LocalPanel sets only the password, and LdapPanel sets only
     * the method and its value, leaving the other fields null.
     */
    private class UserDetails {

        public String password;
        public LdapAuthenticationMethod authMethod;
        public String authMethodValue;

        public UserDetails(
                String password,
                LdapAuthenticationMethod authMethod,
                String authMethodValue) {
            this.password = password;
            this.authMethod = authMethod;
            this.authMethodValue = authMethodValue;
        }
    }
}
