/*
 * Shows a modal dialog in which the current user changes their own password. showDialog gates
 * entry: it refuses remotely managed accounts, requires the account-management capability, and
 * asks the server whether password changes are suspended before building, packing, centring and
 * showing the dialog. The content panel's shared document listener keeps okAction enabled only
 * while the old password is filled in and both new entries match. The OK action sends the change
 * asynchronously and closes on success, or after repeated rejections. The listener reads okAction,
 * which only createButtonPanel assigns, so it relies on the button panel existing before any text
 * is typed.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerAsync;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ChangePasswordDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Number of false results from changePassword after which the dialog closes itself; exceptions
     * reported through onFailure are not counted.
     */
    private static final int MAX_CHANGE_ATTEMPTS = 3;

    /**
     * The three password fields are created in createContentPanel and stay null until then; the
     * listener and the OK action both read them.
     */
    private JPasswordField oldPasswordField;
    private JPasswordField password1Field;
    private JPasswordField password2Field;
    /**
     * Created and initially disabled in createButtonPanel; afterwards enabled or disabled only by
     * the document listener.
     */
    private Action okAction;
    /**
     * Set once by either constructor, which rejects null, so the OK handler can use it without
     * checking.
     */
    private CurrentUserManagerAsync currentUserManagerAsync;

    /**
     * Throws IllegalArgumentException for null services; every other refusal returns without
     * opening the dialog.
     */
    public static void showDialog(Window parent, String title, ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        final CurrentUserManager currentUserManager = services.getCurrentUserManager();
        // A remotely managed account is rejected before any capability check or remote call.
        if (currentUserManager.isUsingLdap()) {
            JOptionPane.showMessageDialog(parent, "Cannot change your password. User account managed remotely.", "Change Password Denied.",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!services.getClientActions().requireCapabilities(parent, Capability.MANAGE_CURRENT_USER_ACCOUNT)) {
            return;
        }

        // check whether the current user account is suspended for password changes
        final boolean suspended;
        // Any exception from the suspension check is rethrown unchecked, so the dialog never opens
        // when the check cannot be completed.
        try {
            suspended = UiUtils.runWithProgressWindow(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return currentUserManager.isPasswordChangeSuspended();
                }
            }, parent, "Loading...");
        } catch (Exception e) {
            throw new RuntimeException("remote call failed", e);
        }
        // Checking here saves the user from typing passwords that would be refused; the server can
        // still report the same condition later as PasswordChangeSuspendedException.
        if (suspended) {
            JOptionPane.showMessageDialog(parent,
                    "Cannot change your password within the password restriction period.\nSee your system administrator.",
                    "Password Change Failed",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        final ChangePasswordDialog changePasswordDialog;
        // StandardDialog needs a Frame or a Dialog owner, so the matching constructor is chosen; a
        // parent that is neither, or null, yields a null Dialog owner.
        if (parent instanceof Frame) {
            changePasswordDialog = new ChangePasswordDialog((Frame) parent, title, services.getCurrentUserManagerAsync());
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            changePasswordDialog = new ChangePasswordDialog(dialog, title, services.getCurrentUserManagerAsync());
        }
        // pack sizes the dialog to its panels before centring. Because the dialog is modal,
        // setVisible(true) blocks until it is hidden.
        changePasswordDialog.pack();
        changePasswordDialog.setResizable(false);
        UiUtils.centerWindow(changePasswordDialog);
        changePasswordDialog.setVisible(true);
    }

    /**
     * Passing true to super makes the dialog modal; the Dialog-owner constructor below does the
     * same.
     */
    private ChangePasswordDialog(Frame parent, String title, CurrentUserManagerAsync currentUserManagerAsync) {
        super(parent, title, true);

        if (currentUserManagerAsync == null) {
            throw new IllegalArgumentException("currentUserManagerAsync is null");
        }
        this.currentUserManagerAsync = currentUserManagerAsync;
    }

    private ChangePasswordDialog(Dialog parent, String title, CurrentUserManagerAsync currentUserManagerAsync) {
        super(parent, title, true);

        if (currentUserManagerAsync == null) {
            throw new IllegalArgumentException("currentUserManagerAsync is null");
        }
        this.currentUserManagerAsync = currentUserManagerAsync;
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        // Each field's "wrap" constraint ends its row, giving a two-column grid with the label on
        // the left and the field on the right.
        final JPanel panel = new JPanel(new MigLayout("", "", ""));
        final JLabel oldPasswordLabel = new JLabel("Old password:");
        final JLabel password1Label = new JLabel("New password:");
        final JLabel password2Label = new JLabel("New password (confirm):");
        oldPasswordField = new JPasswordField(20);
        password1Field = new JPasswordField(20);
        password2Field = new JPasswordField(20);

        final DocumentListener listener = new DocumentListener() {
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

            // Example: old "a", new "x" and confirm "x" enables OK; confirm "xy" disables it; an
            // empty new password disables it even when both new fields match.
            private void updateOkAction() {
                final String password1 = new String(password1Field.getPassword());
                final String password2 = new String(password2Field.getPassword());
                okAction.setEnabled(!oldPasswordField.getText().isEmpty() && !password1.isEmpty() && password1.equals(password2));
            }
        };
        // One listener is shared by all three documents, so an edit in any field re-evaluates the
        // whole condition.
        oldPasswordField.getDocument().addDocumentListener(listener);
        password1Field.getDocument().addDocumentListener(listener);
        password2Field.getDocument().addDocumentListener(listener);

        panel.add(oldPasswordLabel, "");
        panel.add(oldPasswordField, "wrap");
        panel.add(password1Label, "");
        panel.add(password1Field, "wrap");
        panel.add(password2Label, "");
        panel.add(password2Field, "wrap");
        return panel;
    }

    @SuppressWarnings("serial")
    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        // A 6-pixel empty border separates the buttons from the dialog edges.
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK button
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            // Lives in the listener instance, so it counts rejections for this dialog only and is
            // never reset while the dialog is open.
            private int failedAttempts;

            @Override
            public void actionPerformed(ActionEvent event) {
                // Only the first new-password field is sent; the confirmation field matters only
                // for enabling OK.
                final String oldPassword = oldPasswordField.getText();
                final String password = new String(password1Field.getPassword());
                // The call returns immediately. The chained callbacks put up a progress window
                // over this dialog and log failures alongside the handler below, which decides
                // what the user sees.
                currentUserManagerAsync.changePassword(oldPassword, password, AsyncCallbacks.chainedCallback(
                        AsyncCallbacks.progressWindowCallback(ChangePasswordDialog.this, "Changing password..."),
                        AsyncCallbacks.logFailureCallback("failed to change password"),
                        new AbstractAsyncCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean successful) {
                                // Trace: true closes the dialog. With three false results,
                                // failedAttempts goes 1, 2, 3, and the third reaches
                                // MAX_CHANGE_ATTEMPTS, so the dialog closes after the message.
                                if (successful) {
                                    setVisible(false);
                                    dispose();
                                } else {
                                    JOptionPane.showMessageDialog(ChangePasswordDialog.this,
                                            "Invalid password.",
                                            "Password Change Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                    if (++failedAttempts >= MAX_CHANGE_ATTEMPTS) {
                                        setVisible(false);
                                        dispose();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Each recognised exception type gets its own message, and the
                                // dialog stays open for another try. Only the constraints message
                                // appends the server's own text.
                                if (throwable instanceof PasswordConstraintsException) {
                                    JOptionPane.showMessageDialog(
                                            ChangePasswordDialog.this,
                                            "Password does not meet the required specification.\nPlease choose another password.\nPassword will not be changed.\n\n" + throwable.getMessage(),
                                            "Invalid Password",
                                            JOptionPane.ERROR_MESSAGE);

                                } else if (throwable instanceof ReusedPasswordException) {
                                    JOptionPane.showMessageDialog(
                                            ChangePasswordDialog.this,
                                            "Password has been used previously. \nPlease choose another password.\nPassword will not be changed.",
                                            "Password Change Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                } else if (throwable instanceof PasswordChangeSuspendedException) {
                                    JOptionPane.showMessageDialog(
                                            ChangePasswordDialog.this,
                                            "Cannot change your password within the password restriction period.\nSee you system administrator.",
                                            "Password Change Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                } else if (throwable instanceof SameOldNewPasswordException) {
                                    JOptionPane.showMessageDialog(
                                            ChangePasswordDialog.this,
                                            "New password should not be the same as old password.",
                                            "Password Change Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                } else {
                                    // Any other failure, including remote errors, gets a generic
                                    // message; failedAttempts is not incremented.
                                    JOptionPane.showMessageDialog(ChangePasswordDialog.this,
                                            "Your password could not be changed.",
                                            "Password Change Failed",
                                            JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }));
            }

        })), "AFFIRMATIVE");

        // cancel button
        final Action cancelAction;
        // Cancel hides and disposes the dialog in the same way as a successful change.
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), "CANCEL");
        // Starts disabled because all fields are empty; the document listener enables it once the
        // condition holds.
        okAction.setEnabled(false);
        // Registers the OK and Cancel actions as the dialog's default and cancel actions, so
        // StandardDialog's key handling for those roles invokes them, and a disabled OK stays
        // inert.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }
}
