/*
 * Modal Swing dialog that gathers a username, display name, role and authentication directory,
 * then asks the server asynchronously to add that user. showDialog builds the dialog for a Frame
 * or Dialog parent, and each constructor loads the server's password constraints under a progress
 * window. The content panel swaps in a LocalPanel or LdapPanel as the directory changes. Shared
 * document and action listeners re-run updateOkAction so OK is enabled only when the visible
 * fields pass the cheap checks. Pressing OK runs the selected panel's heavier validateData, builds
 * a SessionInfo and calls addUser. Only a successful reply sets userCreated and closes the dialog.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ui.user.manager.SetLdapServerUserDialog;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;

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

public final class CreateNewUserDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private JTextField usernameField;
    private JTextField displayNameField;
    private JComboBox<Role> roleCombo;
    private JComboBox<DirectoryPanel> directoryComboBox;
    private Action okAction;

    private ClientServices services;

    /**
     * Written inside the Runnable given to runWithProgressWindow and read later by
     * LocalPanel.validateData; volatile makes that write visible even if the task runs on another
     * thread.
     */
    private volatile PasswordConstraints passwordConstraints;

    /**
     * The Swing component built by currentDirectoryPanel; it is kept so it can be removed from the
     * content panel when the directory changes.
     */
    private JComponent currentDirectoryPanelComponent;

    private DirectoryPanel currentDirectoryPanel;

    /**
     * Filled by LdapPanel.validateData from the login settings and re-read after the LDAP server
     * user dialog closes.
     */
    private LdapAuthenticationProperties authProperties;

    /**
     * Set only in the success callback of addUser; showDialog returns it once the modal dialog is
     * hidden.
     */
    private boolean userCreated = false;

    /**
     * Creates and displays a dialog used to create a new user. Returns true if user was created, and false otherwise.
     */
    public static boolean showDialog(Window parent, String title, final ClientServices services) {
        // Rejecting null here matters because both constructors call services immediately to load
        // password constraints.
        if (services == null) {
            throw new IllegalArgumentException("ClientServices Cannot be null");
        }

        CreateNewUserDialog createUserDialog;
        if (parent instanceof Frame) {
            createUserDialog = new CreateNewUserDialog((Frame)parent, title, services);
        }
        else {
            // A parent that is neither a Frame nor a Dialog, including null, gives the dialog a
            // null Dialog owner.
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog)parent;
            }
            createUserDialog = new CreateNewUserDialog(dialog, title, services);
        }

        createUserDialog.pack();
        createUserDialog.setResizable(false);
        UiUtils.centerWindow(createUserDialog);

        // The dialog is modal, so this call blocks until OK succeeds or Cancel hides it; only then
        // is userCreated read.
        createUserDialog.setVisible(true);

        return createUserDialog.userCreated;
    }

    /**
     * Blocks on loading the password constraints before the dialog is shown, so
     * LocalPanel.validateData has constraints to check against.
     */
    private CreateNewUserDialog(Frame parent, String title, final ClientServices services) {
        super(parent, title, true);

        this.services = services;

        // Load password requirements
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                LoginSettingsManager loginSettingsManager = services.getLoginSettingsManager();
                passwordConstraints = loginSettingsManager.getPasswordConstraints();
            }
        }, parent, "Loading...");

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Same as the Frame constructor; the two differ only in the owner type passed to
     * StandardDialog and to the progress window.
     */
    private CreateNewUserDialog(Dialog parent, String title, final ClientServices services) {
        super(parent, title, true);

        this.services = services;

        // Load password requirements
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                LoginSettingsManager loginSettingsManager = services.getLoginSettingsManager();
                passwordConstraints = loginSettingsManager.getPasswordConstraints();
            }
        }, parent, "Loading...");

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Returning null leaves the dialog without a banner area.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Each implementation supplies the fields for one UserDirectory. isUiDataValid is the cheap
     * check run on every edit to enable OK, validateData is the heavier check run when OK is
     * pressed, and getUserDetails packs the inputs for addUser.
     */
    private interface DirectoryPanel extends Labeled {
        UserDirectory getUserDirectory();
        JComponent createContentPanel();
        void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener);
        boolean isUiDataValid();
        boolean validateData();
        UserDetails getUserDetails();
    }

    /**
     * Internal-directory user: collects a password twice and checks it against the loaded password
     * constraints.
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
            return UserDirectory.INTERNAL.getDisplayName(); // TODO I18N
        }

        @Override
        public JComponent createContentPanel() {
            JLabel password1Label = new JLabel("Choose a password:"); // TODO I18N
            JLabel password2Label = new JLabel("Re-enter your password:"); // TODO I18N
            JLabel noteLabel = new JLabel("<html>Note:  Users will be required to change their<br>" // TODO I18N
                    + "password the first time they log in, excluding<br>"
                    + "users with the role Demo User.</html>");

            // Fresh fields are built on every call, so switching directories and back drops any
            // password already typed.
            password1Field = new JPasswordField(40);
            password1Field.setDocument(new LimitDocument(20));
            password2Field = new JPasswordField(40);
            password2Field.setDocument(new LimitDocument(20));

            JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));
            panel.add(password1Label, "");
            panel.add(password1Field, "wrap");
            panel.add(password2Label, "");
            panel.add(password2Field, "wrap");
            panel.add(noteLabel, "align center, span 2");

            return panel;
        }

        @Override
        public void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener) {
            // The action listener is unused here because the panel has no combo box; only edits to
            // the two password fields re-evaluate OK.
            password1Field.getDocument().addDocumentListener(documentListener);
            password2Field.getDocument().addDocumentListener(documentListener);
        }

        @Override
        public UserDetails getUserDetails() {
            // Only the password is set; the null auth method is how the OK handler tells a local
            // user from an LDAP one.
            return new UserDetails(new String(password1Field.getPassword()), null, null);
        }

        @Override
        public boolean isUiDataValid() {
            String password1 = new String(password1Field.getPassword());
            String password2 = new String(password2Field.getPassword());
            // Example: "abc" and "abc" gives true; "abc" and "abd" gives false; two empty fields
            // give false because an empty password never enables OK.
            return !password1.isEmpty() && password1.equals(password2);
        }

        @Override
        public boolean validateData() {
            // Constraints are checked only here, on OK, not on each keystroke; on failure the
            // dialog stays open with the scan results shown.
            PasswordValidator validator = new PasswordValidator(passwordConstraints);
            if (!validator.scanPasswordForValidity(new String(password1Field.getPassword()))) {
                JOptionPane.showMessageDialog(CreateNewUserDialog.this, // TODO I18N
                        "Password does not meet the required specification.\n" +
                        "Please choose another password.\n\n" + validator.getScanResults(),
                        "Invalid Password", JOptionPane.ERROR_MESSAGE); // TODO Alert?
                return false;
            }
            return true;
        }
    }

    /**
     * LDAP user: picks how the account is matched in LDAP and, for methods that need one, an extra
     * value such as a name or DN.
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
            return "LDAP Directory"; // TODO format
        }

        @Override
        public JComponent createContentPanel() {
            JPanel panel = new JPanel(new MigLayout("", "[align right]related[][]", ""));

            authMethodLabel = new JLabel("Authentication Method");
            valueTextField = new JTextField(60);
            valueTextField.setDocument(new LimitDocument(200));

            authMethodCombobox = new JComboBox<>(new LdapAuthenticationMethod[] {
                    LdapAuthenticationMethod.ACCOUNT_NAME, LdapAuthenticationMethod.FULL_DN, LdapAuthenticationMethod.CUSTOM_ACCOUNT_NAME
            });
            authMethodCombobox.setRenderer(Renderers.getLabeledListCellRenderer());

            // Keeps the value label and field in step with the chosen method. It reads valueLabel,
            // which is assigned below before any selection change can fire this listener.
            authMethodCombobox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean enableValue = ((LdapAuthenticationMethod)authMethodCombobox.getSelectedItem()).isAdditionalValueRequired();
                    valueLabel.setText(((LdapAuthenticationMethod)authMethodCombobox.getSelectedItem()).getValueFieldLabel() + ":");
                    valueLabel.invalidate();
                    valueTextField.setEnabled(enableValue);
                }
            });

            // The listener above fires only on later changes, so the label and field enablement
            // for the first method are set here by hand.
            valueLabel = new JLabel(((LdapAuthenticationMethod)authMethodCombobox.getSelectedItem()).getValueFieldLabel() + ":");
            boolean enableValue = ((LdapAuthenticationMethod)authMethodCombobox.getSelectedItem()).isAdditionalValueRequired();
            valueTextField.setEnabled(enableValue);

            panel.add(authMethodLabel, "");
            panel.add(authMethodCombobox, "span 2, wrap");
            panel.add(valueLabel, "");
            panel.add(valueTextField, "span 2, wrap");

            return panel;
        }

        @Override
        public void applyValidationListeners(DocumentListener documentListener, ActionListener actionListener) {
            valueTextField.getDocument().addDocumentListener(documentListener);
            // The combo's action listener is added after the enablement listener, so OK is
            // re-checked once the value field's enabled state matches the new method.
            authMethodCombobox.addActionListener(actionListener);
        }

        @Override
        public boolean isUiDataValid() {
            // True when the method needs no extra value, or when the value field is non-empty;
            // whitespace alone still counts as non-empty here.
            return (!((LdapAuthenticationMethod)authMethodCombobox.getSelectedItem()).isAdditionalValueRequired() || !valueTextField.getText().isEmpty());
        }

        @Override
        public boolean validateData() {
            final LdapAuthenticationMethod authMethod = (LdapAuthenticationMethod)authMethodCombobox.getSelectedItem();
            // Blocks on fetching the current LDAP settings before deciding whether account-name
            // matching can work.
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    authProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
                }
            }, CreateNewUserDialog.this, "Checking settings...");

            // Only ACCOUNT_NAME depends on a configured LDAP server user; every other method
            // passes at once.
            if (authMethod == LdapAuthenticationMethod.ACCOUNT_NAME) {
                if (authProperties.getLdapUser() == null || authProperties.getLdapUser().isEmpty()) {
                    SetLdapServerUserDialog.showDialog(CreateNewUserDialog.this, services);
                    UiUtils.runWithProgressWindow(new Runnable() {
                        @Override
                        public void run() {
                            authProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
                        }
                    }, CreateNewUserDialog.this, "Checking settings...");
                    // After the settings dialog the properties are reloaded, and OK proceeds only
                    // if a server user is now set; otherwise the handler returns and the dialog
                    // stays open.
                    return authProperties.getLdapUser() != null && !authProperties.getLdapUser().isEmpty();
                }
            }

            return true;
        }

        @Override
        public UserDetails getUserDetails() {
            LdapAuthenticationMethod authMethod = (LdapAuthenticationMethod)authMethodCombobox.getSelectedItem();
            // The value is trimmed, and sent as null when the method needs none, even if text
            // remains in the disabled field.
            String value = authMethod.isAdditionalValueRequired() ? valueTextField.getText().trim() : null;
            return new UserDetails(null, authMethod, value);
        }
    }

    /**
     * Builds the common fields plus the directory selector. The directory listener adds and
     * removes the panel-specific block below those fields.
     */
    public JComponent createContentPanel() {
        final JLabel usernameLabel = new JLabel("Choose a username:"); // TODO I18N
        final JLabel displayNameLabel = new JLabel("Display Name"); // TODO I18N
        final JLabel roleLabel = new JLabel("Role:"); // TODO I18N
        final JLabel directoryLabel = new JLabel("Authentication Directory:"); // TODO I18N

        usernameField = new JTextField(20);
        usernameField.setDocument(new LimitDocument(20));
        displayNameField = new JTextField(50);
        displayNameField.setDocument(new LimitDocument(50));

        roleCombo = new JComboBox<>(Role.values());
        roleCombo.setRenderer(Renderers.< Role >getLabeledListCellRenderer());

        // One instance of each panel lives for the dialog's lifetime; selecting an entry reuses it
        // but rebuilds its components.
        directoryComboBox = new JComboBox<>(new DirectoryPanel[] { new LocalPanel(), new LdapPanel() });
        directoryComboBox.setRenderer(Renderers.<DirectoryPanel>getLabeledListCellRenderer());

        // Any insert, removal or attribute change in a watched field re-evaluates whether OK is
        // enabled.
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

        // Captured by the directory listener so it can remove and add the directory block in
        // place.
        final JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));

        directoryComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DirectoryPanel selectedPanel = (DirectoryPanel)directoryComboBox.getSelectedItem();
                // Reselecting the current entry returns early, so the fields are not rebuilt and
                // listeners are not attached twice.
                if (selectedPanel == currentDirectoryPanel) {
                    return;
                }
                if (currentDirectoryPanelComponent != null) {
                    panel.remove(currentDirectoryPanelComponent);
                    panel.repaint();
                }
                currentDirectoryPanel = selectedPanel;
                // Builds new components, then attaches the shared listeners to them; the old
                // components are dropped together with their listeners.
                currentDirectoryPanelComponent = currentDirectoryPanel.createContentPanel();
                currentDirectoryPanel.applyValidationListeners(documentListener, actionListener);
                currentDirectoryPanelComponent.setBorder(BorderFactory.createTitledBorder("Directory Details")); // TODO I18N
                panel.add(currentDirectoryPanelComponent, "span 2, wrap");
                // Revalidates the whole dialog so the layout takes in the swapped block before OK
                // is re-checked.
                revalidate();
                updateOkAction();
            }
        });

        // Added after the swap listener, so OK is re-checked again once the new panel is in place.
        directoryComboBox.addActionListener(actionListener);

        usernameField.getDocument().addDocumentListener(documentListener);
        displayNameField.getDocument().addDocumentListener(documentListener);

        panel.add(usernameLabel, "");
        panel.add(usernameField, "wrap");
        panel.add(displayNameLabel, "");
        panel.add(displayNameField, "wrap");
        panel.add(roleLabel, "");
        panel.add(roleCombo, "wrap");
        panel.add(directoryLabel, "");
        panel.add(directoryComboBox, "wrap");

        // JComboBox fires its action listeners even when this index is already selected. That runs
        // the swap listener above, which installs the first directory panel, since
        // currentDirectoryPanel is still null.
        directoryComboBox.setSelectedIndex(0);

        return panel;
    }

    /**
     * OK needs a non-empty username and display name plus the current panel's isUiDataValid. It
     * relies on okAction and currentDirectoryPanel both existing by the time any listener fires.
     */
    private void updateOkAction() {
        okAction.setEnabled(!usernameField.getText().isEmpty() && !displayNameField.getText().isEmpty() && currentDirectoryPanel.isUiDataValid());
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK handler: reads the form, runs the panel's validateData, then submits addUser
        // asynchronously. The dialog closes only from the success callback.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() { // TODO I18N
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        final String username = usernameField.getText();
                        final String displayName = displayNameField.getText();
                        final Role role = (Role)roleCombo.getSelectedItem();
                        // Details are read before validateData, so LDAP settings changed during
                        // validation do not alter the method or value sent.
                        final UserDetails userDetails = currentDirectoryPanel.getUserDetails();

                        if (!currentDirectoryPanel.validateData()) {
                            return;
                        }

                        // Describes the acting session for the server: current session id, user
                        // name and role, the current time in epoch milliseconds, the Java client
                        // session type and the server address.
                        final ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
                        final SessionInfo sessionInfo = new SessionInfo(new SessionId(clientSessionInfo.getSessionId()), clientSessionInfo.getUsername(),
                                services.getCurrentUserManager().getRole(), Instant.now().toEpochMilli(), SessionInfo.SessionType.JAVA_CLIENT,
                                clientSessionInfo.getServerAddress(), null, null);

                        // LDAP properties are built only when the panel supplied an auth method,
                        // so a local user is added with null properties.
                        LdapAuthenticationUserProperties userProperties = (userDetails.authMethod != null ? new LdapAuthenticationUserProperties(userDetails.authMethod, userDetails.authMethodValue, null, null) : null);
                        // Add user and get response. upon success, close dialog window, otherwise show a message and do nothing
                        services.getUserAccountManagerAsync().addUser(username, userDetails.password, currentDirectoryPanel.getUserDirectory(),
                                role, userProperties, displayName, null, null, sessionInfo, new UserActivitySource("Java Client", "User added"), AsyncCallbacks.<Void> chainedCallback( //$NON-NLS-1$
                                        AsyncCallbacks.<Void>progressWindowCallback(CreateNewUserDialog.this, "Creating user..."), // TODO I18N
                                        AsyncCallbacks.<Void>logFailureCallback("failed to create user"), //$NON-NLS-1$
                                        new AbstractAsyncCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                // Flag first, then hide: hiding ends the modal wait
                                                // in showDialog, which reads userCreated straight
                                                // away.
                                                userCreated = true;
                                                setVisible(false);
                                                dispose();
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable) {
                                                // Each failure shows an error and leaves the dialog
                                                // open so the user can correct the input and press
                                                // OK again.
                                                if (throwable instanceof UserExistsException) {
                                                    JOptionPane.showMessageDialog(CreateNewUserDialog.this, // TODO I18N
                                                            "A user account with the given name already exists.",
                                                            "User Creation Failed", JOptionPane.ERROR_MESSAGE); // TODO Alert?
                                                }
                                                else if (throwable instanceof PasswordConstraintsException) {
                                                    JOptionPane.showMessageDialog(CreateNewUserDialog.this, // TODO I18N
                                                            "Password does not meet the required specification.\n" +
                                                                    "Please choose another password.\n" +
                                                                    "Password will not be changed.\n\n" + throwable.getMessage(),
                                                            "Invalid Password", JOptionPane.ERROR_MESSAGE); // TODO Alert?
                                                }
                                                else {
                                                    JOptionPane.showMessageDialog(CreateNewUserDialog.this, "The user could not be created.", "User Creation Failed", JOptionPane.ERROR_MESSAGE); // TODO Alert? I18N
                                                }
                                            }
                                        }));
                    }
                })),
                "AFFIRMATIVE");

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() { // TODO I18N
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Closes without touching userCreated, so showDialog returns false.
                        setVisible(false);
                        dispose();
                    }
                })),
                "CANCEL");

        // OK starts disabled until updateOkAction finds every required field filled.
        okAction.setEnabled(false);

        // Registers OK and Cancel as StandardDialog's default and cancel actions, so their
        // handlers also run when those dialog-level actions fire.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Carries the panel-specific part of an addUser request. A local panel fills only password,
     * and an LDAP panel fills only authMethod and authMethodValue.
     */
    private class UserDetails {
        public String password;
        public LdapAuthenticationMethod authMethod;
        public String authMethodValue;

        public UserDetails(String password, LdapAuthenticationMethod authMethod, String authMethodValue) {
            this.password = password;
            this.authMethod = authMethod;
            this.authMethodValue = authMethodValue;
        }
    }
}
