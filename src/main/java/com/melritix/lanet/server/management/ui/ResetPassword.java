/*
 * Modal dialog that sets a new password for an internal user, or creates an Admin account when the
 * typed user name is unknown. The content panel wires both password fields to one listener that
 * enables OK only when they match. Clicking OK lowercases the name and checks it against the
 * account manager's user list. It then goes to either the reset path or the create path. Both
 * paths check the password against the stored constraints first, and they close the dialog only on
 * success.
 */
package com.melritix.lanet.server.management.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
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

public class ResetPassword extends StandardDialog implements ActionListener {

    private static final String USER_NAME_LABEL = "Username:";
    private static final String NEW_PASSWORD_LABEL = "Choose a password:";
    private static final String RE_ENTER_NEW_PASSWORD_LABEL = "Re-enter your password:";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of the password constraints used by validatePassword.
     */
    private final StoredAuthenticationManager storedAuthenticationManager;
    /**
     * Used for the user lookup, the directory check and account creation.
     */
    private final UserAccountManager userAccountManager;
    /**
     * The reset path reaches the account manager through this object, not through the cached
     * field.
     */
    private ManagementServices services;

    private JTextField userNameText;
    private JPasswordField newPassText;
    private JPasswordField reEnterNewPassText;
    private JButton okButton;


    /**
     * Private, so callers go through showPasswordResetDialog.
     */
    private ResetPassword(ManagementServices services) {
        this.services = services;
        this.storedAuthenticationManager = services.getStoredAuthenticationManager();
        this.userAccountManager = services.getUserAccountManager();
    }


    /**
     * Packs the dialog to its preferred size, places it relative to the parent and fixes its size
     * before making it visible.
     */
    static void showPasswordResetDialog(Window parent, ManagementServices services) {
        ResetPassword resetPassword = new ResetPassword(services);
        resetPassword.pack();
        resetPassword.setLocationRelativeTo(parent);
        resetPassword.setResizable(false);
        resetPassword.setTitle("Reset Password");
        resetPassword.setVisible(true);
    }


    /**
     * Any action delivered to the dialog itself just disposes it.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        this.dispose();
    }


    /**
     * The banner is not needed.
     * @return null
     */
    public JComponent createBannerPanel() {
        BorderLayout layout = new BorderLayout();
        layout.setHgap(0);
        layout.setVgap(0);
        return null;
    }


    public JComponent createContentPanel() {

        // The user name has no length limit here, and its edits do not affect the OK button; an
        // empty name is caught only when OK is clicked.
        userNameText = new JTextField(20);

        newPassText = new JPasswordField(20);
        // The document is replaced before the listener is added further down, because listeners
        // belong to a document and would be lost if it were swapped afterwards.
        newPassText.setDocument(new LimitDocument(20));

        reEnterNewPassText = new JPasswordField(20);
        reEnterNewPassText.setDocument(new LimitDocument(20));

        // Each kind of edit in either password field runs the same check, so the OK state always
        // follows the current text of both fields.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkButton();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateOkButton();
            }

            private void updateOkButton() {
                String password1 = new String(newPassText.getPassword());
                String password2 = new String(reEnterNewPassText.getPassword());
                // Enabled only for a non-empty first password that equals the second: "abc" and
                // "abc" enable OK, while "abc" and "ab", or two empty fields, leave it disabled.
                okButton.setEnabled(!password1.isEmpty() && password1.equals(password2));
            }
        };

        newPassText.getDocument().addDocumentListener(listener);
        reEnterNewPassText.getDocument().addDocumentListener(listener);


        JPanel fields = new JPanel();
        fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Two columns, with the labels right-aligned in the first. The "wrap" on each field ends
        // its row.
        fields.setLayout( new MigLayout("",
                "[align right][]",
                ""));

        fields.add(new JLabel(USER_NAME_LABEL), "");
        fields.add(userNameText, "wrap");

        fields.add(new JLabel(NEW_PASSWORD_LABEL), "");
        fields.add(newPassText, "wrap");

        fields.add(new JLabel(RE_ENTER_NEW_PASSWORD_LABEL), "");
        fields.add(reEnterNewPassText, "wrap");

        return fields;
    }


    @Override
    public ButtonPanel createButtonPanel() {
        okButton = new JButton("OK");
        // Starts disabled until the password fields hold a matching non-empty value.
        okButton.setEnabled(false);
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.add(okButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        initButton();

        return buttonPanel;
    }


    private void initButton() {
        okButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Lowercased, so "Admin" and "admin" name the same account for both the lookup and
                // creation.
                String userName = userNameText.getText().toLowerCase();
                String password = String.valueOf(newPassText.getPassword());
                // This check runs only here, because the name field has no listener.
                if (userName.isEmpty()) {
                    JOptionPane.showMessageDialog(ResetPassword.this, "Please enter a username.",
                            "Invalid Username", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A name found in the user list goes to the reset path, whatever its directory.
                // Any other name is offered as a new Admin account.
                if (userAccountManager.getUsers().contains(userName)) {
                    resetPassword(userName, password);
                }
                else {
                    createAdminAccount(userName, password);
                }
            }
        });
    }


    private void createAdminAccount(String userName, String password) {
        // Nothing happens unless the user confirms with Yes; on No the dialog stays open.
        int response = JOptionPane.showConfirmDialog(this,
                "User " + userName + " does not exist.\nDo you wish to create this user with Admin role?", "New Admin Account",
                JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            try {
                // A rejected password has already been explained to the user by validatePassword,
                // so nothing more is done here.
                if (validatePassword(password)) {
                    // The account is created in the internal directory with the Admin role, and
                    // the change is recorded as a client action.
                    userAccountManager.addUser(userName, password, UserDirectory.INTERNAL, Role.ADMIN, null, userName, null, null, null,
                            new UserActivitySource("Java Client", "User created from reset password"));
                    // The dialog is closed before the success message is shown.
                    this.dispose();

                    JOptionPane.showMessageDialog (this, "User " + userName + " with Admin role is successfully created.",
                            "Success", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (UserExistsException | PasswordConstraintsException e) {
                // A duplicate user or a constraint failure is logged and shown. The dialog stays open
                // so the user can try again.
                LOGGER.error(e.getMessage(), e);
                JOptionPane.showMessageDialog(this, "User " + userName + " could not be created.\n" + e.getMessage(),
                        "New Admin Account", JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    private void resetPassword(String userName, String password) {
        try {
            // Only internal-directory users can be reset. Other directories get an error and the
            // dialog stays open.
            if (userAccountManager.getDirectory(userName) == UserDirectory.INTERNAL) {
                if (validatePassword(password)) {
                    // The password is reset first, and the account is then marked activated and
                    // recorded as a client action.
                    services.getUserAccountManager().resetPassword(userName, password);
                    services.getUserAccountManager().setUserActivated(userName, true, null,
                            new UserActivitySource("Java Client", "User status changed to activated"));
                    this.setVisible (false);
                    this.dispose();

                    JOptionPane.showMessageDialog (this, "Password for user " + userName + " is successfully reset.", "Success",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else {
                JOptionPane.showMessageDialog (this, "User " + userName + " is not a local user.\nOnly local user password reset is supported.",
                        "Invalid Username", JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (NoSuchUserException e) {
            // An unknown user is only logged here; no dialog is shown and the dialog stays open.
            LOGGER.error(e.getMessage(), e);
        }
    }


    private boolean validatePassword(String password) {
        // A new validator is built on each call from the constraints current at that moment.
        PasswordValidator validator = new PasswordValidator(storedAuthenticationManager.getPasswordConstraints());

        if (!validator.scanPasswordForValidity(password)) {
            // The validator's scan results are appended, so the user sees which rules failed.
            JOptionPane.showMessageDialog (this, "Password does not meet the required specification.\nPlease choose another password."
                    + "\n\n" + validator.getScanResults(), "Invalid Password", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

}
