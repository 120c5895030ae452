/*
 * Dialog that resets the node admin password. The user types a user name and the new password
 * twice, and OK is enabled only while both password fields are non-empty and equal.
 * StandardDialog's factory methods build the content and button panels, and those methods fill the
 * field and button references that the document listener and OK handler later read. Pressing OK
 * lower-cases the name, accepts only "admin", checks the password constraints locally and then
 * calls the management service. Success closes the dialog and shows a confirmation; any exception
 * is logged and its message shown.
 */
package com.melritix.lanet.node.console;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.LimitDocument;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.node.console.actor.NodeConsoleServices;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementService;

import java.awt.BorderLayout;
import java.awt.Frame;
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

public class ResetNodeAdminPassword extends StandardDialog implements ActionListener {
    private static final String USER_NAME_LABEL = "Username:";
    private static final String NEW_PASSWORD_LABEL = "Choose a password:";
    private static final String RE_ENTER_NEW_PASSWORD_LABEL = "Re-enter your password:";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Taken once from the services passed in; this performs the actual reset.
     */
    private final NodeConsoleManagementService nodeConsoleManagementService;

    private JTextField userNameText;
    private JPasswordField newPassText;
    private JPasswordField reEnterNewPassText;
    private JButton okButton;

    /**
     * The only user name accepted, compared after the typed name is lower-cased.
     */
    private static final String USERNAME = "admin";
    /**
     * Shared default constraints; each check builds a new PasswordValidator around them.
     */
    private static final PasswordConstraints PASSWORD_CONSTRAINTS = new PasswordConstraints();

    private ResetNodeAdminPassword(NodeConsoleServices services) {
        ValidationUtils.checkNull(services);
        nodeConsoleManagementService = services.getNodeConsoleManagementService();
    }

    /**
     * Package-private entry point. pack sizes the dialog to its content before it is centred on
     * the parent, and setVisible comes last so layout is complete before display.
     */
    static void showPasswordResetDialog(Frame parent, NodeConsoleServices services) {
        ResetNodeAdminPassword resetPassword = new ResetNodeAdminPassword(services);
        resetPassword.pack();
        resetPassword.setLocationRelativeTo(parent);
        resetPassword.setResizable(false);
        resetPassword.setTitle("Reset Password");
        resetPassword.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dispose();
    }

    @Override
    public JComponent createBannerPanel() {
        BorderLayout layout = new BorderLayout();
        layout.setHgap(0);
        layout.setVgap(0);
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        userNameText = new JTextField(20);
        newPassText = new JPasswordField(20);
        // Caps each password at 20 characters. The document is replaced before the listener is
        // attached below, so the listener sits on the limited document rather than the discarded
        // default.
        newPassText.setDocument(new LimitDocument(20));
        reEnterNewPassText = new JPasswordField(20);
        reEnterNewPassText.setDocument(new LimitDocument(20));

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

            // Re-reads both fields on every edit. "abc" and "ab" keep OK disabled, "abc" twice
            // enables it, and two empty fields keep it disabled. It assumes createButtonPanel has
            // already created okButton by the time the user types.
            private void updateOkButton() {
                String password1 = new String(newPassText.getPassword());
                String password2 = new String(reEnterNewPassText.getPassword());
                okButton.setEnabled(!password1.isEmpty() && password1.equals(password2));
            }
        };
        newPassText.getDocument().addDocumentListener(listener);
        reEnterNewPassText.getDocument().addDocumentListener(listener);

        JPanel fields = new JPanel();
        fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Two columns with right-aligned labels; each "wrap" ends a row, giving three label-field
        // rows.
        fields.setLayout(new MigLayout("", "[align right][]", ""));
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
        // Starts disabled because both password fields start empty; only the document listener
        // enables it.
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
                // Lower-casing here is what lets "Admin" or "ADMIN" match the fixed user name.
                String userName = userNameText.getText().toLowerCase();
                // Only the first field is read; OK can be pressed only when the second field
                // matches it.
                String password = String.valueOf(newPassText.getPassword());
                resetPassword(userName, password);
            }
        });
    }

    private void resetPassword(String userName, String password) {
        try {
            resetAdminPassword(userName, password);
            setVisible(false);
            dispose();
            JOptionPane.showMessageDialog(
                    this,
                    "Password for user " + userName + " is successfully reset.",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // Catches validation failures, the unknown-user case and service errors alike. The
            // dialog is not disposed on this path, so the user can correct the input and retry.
            LOGGER.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void resetAdminPassword(String userName, String password) throws Exception {
        // Empty user name or password are rejected before any other check.
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(password);
        if (USERNAME.equals(userName)) {
            // Constraints are checked locally, so a password that fails them never reaches the
            // management service.
            String constraintsViolationMessage = getPasswordConstraintsViolationString(password);
            if (constraintsViolationMessage != null)
                throw new PasswordConstraintsException(constraintsViolationMessage);
            nodeConsoleManagementService.resetAdminPassword(userName, password);
        } else {
            throw new NoSuchUserException(userName + " doesn't exist");
        }
    }

    private String getPasswordConstraintsViolationString(String password) {
        ValidationUtils.checkNull(password, "password is null");
        PasswordValidator validator = new PasswordValidator(PASSWORD_CONSTRAINTS);
        // Returns null when the password passes; otherwise the validator's scan results, which
        // become the message shown to the user.
        return validator.scanPasswordForValidity(password) ? null : validator.getScanResults();
    }
}
