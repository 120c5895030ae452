/*
 * Forces a user to pick a new password before a login can continue, and returns that password to
 * the caller. showDialog checks its arguments, builds the modal dialog under a Frame or Dialog
 * parent, then sizes, centres and shows it, and reads newPassword once the dialog has closed.
 * createContentPanel builds the two password fields and a listener that turns the OK action on and
 * off; createButtonPanel creates that action. Pressing OK sends the username, the old password and
 * the new one to LoginService.changePassword behind a progress window, and each kind of failure is
 * mapped to its own message.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.security.login.LoginService;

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

/**
 * A dialog to change the password when logging in. When logging in with username/password the dialog should be shown.
 * If correctly changed then the new password should be used for the login session.
 * <p>
 * Usage: <code>String newPassword = ForceChangePasswordDialog.showDialog(this,
 * "Change password", "username", "oldpassword", loginService);
 * if(newPassword != null) {
 * // successful change of password
 * } else {
 * // change canceled, invalid, or communication error
 * }</code>
 *
 */
public class ForceChangePasswordDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Account name and current password are passed to changePassword on every attempt; both stay
     * fixed for the life of the dialog.
     */
    private final String username;
    private final String oldPassword;
    private JPasswordField password1Field;
    private JPasswordField password2Field;
    /**
     * Assigned in createButtonPanel and read by the document listener built in createContentPanel,
     * so the listener relies on the button panel existing before any text is typed.
     */
    private Action okAction;
    private final LoginService loginService;
    /**
     * Result handed back by showDialog; it stays null unless changePassword reports success, so
     * null covers cancel, refusal and error alike.
     */
    private String newPassword;

    public static String showDialog(final Window parent, final String title, final String username,
                                    final String oldPassword, final LoginService loginService) {

        // Arguments are checked before any window is built, so a null value fails at once with
        // IllegalArgumentException and no dialog appears.
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword is null");
        }

        if (loginService == null) {
            throw new IllegalArgumentException("loginService is null");
        }

        final ForceChangePasswordDialog changeDialog;

        // The parent chooses the constructor: a Dialog is cast as such and anything else is cast
        // to Frame. A Window that is neither type would fail with ClassCastException, while a null
        // parent passes the cast.
        if (parent instanceof Dialog) {
            changeDialog = new ForceChangePasswordDialog((Dialog) parent, title, username, oldPassword, loginService);
        } else {
            changeDialog = new ForceChangePasswordDialog((Frame) parent, title, username, oldPassword, loginService);
        }
        changeDialog.pack();
        changeDialog.setResizable(false);
        UiUtils.centerWindow(changeDialog);
        // The dialog is modal, so setVisible(true) blocks here until OK hides it or the user
        // closes it; only then is newPassword read.
        changeDialog.setVisible(true);
        return changeDialog.newPassword;
    }

    private ForceChangePasswordDialog(final Frame parent, final String title, final String username,
                                      final String oldPassword, final LoginService loginService) {
        // The modal flag set to true is what makes showDialog wait here for the result.
        super(parent, title, true);

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword is null");
        }

        if (loginService == null) {
            throw new IllegalArgumentException("loginService is null");
        }

        this.username = username;
        this.oldPassword = oldPassword;
        this.loginService = loginService;
    }

    private ForceChangePasswordDialog(final Dialog parent, final String title, final String username,
                                      final String oldPassword, final LoginService loginService) {
        super(parent, title, true);

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        if (oldPassword == null) {
            throw new IllegalArgumentException("oldPassword is null");
        }

        if (loginService == null) {
            throw new IllegalArgumentException("loginService is null");
        }

        this.username = username;
        this.oldPassword = oldPassword;
        this.loginService = loginService;
    }

    /**
     * No banner area: returning null leaves only the content and the buttons.
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {

        // The MigLayout constraints are empty; rows end where the components below carry a wrap
        // constraint.
        final JPanel panel = new JPanel(new MigLayout("", "", ""));

        final JLabel messageLabel = new JLabel("You must change your password to continue.");

        final JLabel password1Label = new JLabel("New password:");
        final JLabel password2Label = new JLabel("New password (confirm):");

        password1Field = new JPasswordField(20);
        password2Field = new JPasswordField(20);

        // One listener serves both fields, so a change in either field re-evaluates the pair.
        final DocumentListener listener = new DocumentListener() {

            @Override
            public void insertUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            // OK is enabled only when the first field is not empty and both fields hold the same
            // text. For example, 'abc' and 'ab' disable it, 'abc' and 'abc' enable it, and two
            // empty fields disable it.
            private void updateOkAction() {

                final String password1 = new String(password1Field.getPassword());
                final String password2 = new String(password2Field.getPassword());

                okAction.setEnabled(!(password1.isEmpty()) && password1.equals(password2));
            }
        };
        password1Field.getDocument().addDocumentListener(listener);
        password2Field.getDocument().addDocumentListener(listener);

        // 'span, wrap' lets the message take the whole first row; each label then shares a row
        // with its field.
        panel.add(messageLabel, "span, wrap");
        panel.add(password1Label, "");
        panel.add(password1Field, "wrap");
        panel.add(password2Label, "");
        panel.add(password2Field, "wrap");

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {

        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // okAction is assigned inline as the button is created; this is the same object the
        // document listener later enables and disables.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {
                boolean successful = false;

                // The new password is read once here as a char array, and that same array is used
                // for the request and, on success, for the stored result.
                final char[] newPassword = password1Field.getPassword();
                try {

                    // changePassword runs behind a progress window owned by this dialog, and its
                    // boolean result becomes successful. Exceptions that come back out of
                    // runWithProgressWindow land in the catch blocks below.
                    successful = UiUtils.runWithProgressWindow(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return loginService.changePassword(username, oldPassword.toCharArray(), newPassword);
                        }
                    }, ForceChangePasswordDialog.this, "Changing password...");

                } catch (final ReusedPasswordException rpe) {
                    // Each specific failure shows its own message and returns without closing, so
                    // the user can type a different password and press OK again. These catches
                    // must come before the generic Exception catch.
                    JOptionPane
                            .showMessageDialog(
                                    ForceChangePasswordDialog.this,
                                    "Password has been used previously. "
                                            + "\nPlease choose another password."
                                            + "\nPassword will not be changed.",
                                    "Password Change Failed", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (final PasswordConstraintsException pce) {
                    // The exception's own message is appended so the user sees which constraint
                    // failed.
                    JOptionPane
                            .showMessageDialog(
                                    ForceChangePasswordDialog.this,
                                    "Password does not meet the required specification."
                                            + "\nPlease choose another password."
                                            + "\nPassword will not be changed.\n\n" + pce.getMessage(),
                                    "Invalid Password", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (final PasswordChangeSuspendedException pce) {
                    JOptionPane
                            .showMessageDialog(
                                    ForceChangePasswordDialog.this,
                                    "You cannot change your password because it has been changed too recently."
                                            + "\nPassword will not be changed.\n\n" + pce.getMessage(),
                                    "Password Change Failed", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (final SameOldNewPasswordException sonpe) {
                    JOptionPane.showMessageDialog(ForceChangePasswordDialog.this,
                            "New password should not be the same as " + "old password.", "Password Change Failed",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (final Exception e) {
                    // Any other exception gets a generic message and also leaves the dialog open
                    // for another try.
                    JOptionPane.showMessageDialog(ForceChangePasswordDialog.this, "Password could not be changed.",
                            "Password Change Failed", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // A plain false result is handled differently from an exception: the user is told,
                // and the dialog closes with newPassword still null.
                if (successful) {
                    LOGGER.info("password change successful");

                    // newPassword is set before hiding, because hiding releases the blocked
                    // showDialog call that reads it.
                    ForceChangePasswordDialog.this.newPassword = new String(newPassword);
                    setVisible(false);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(ForceChangePasswordDialog.this, "Password could not be changed.",
                            "Password Change Failed", JOptionPane.ERROR_MESSAGE);

                    setVisible(false);
                    dispose();
                }
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
        // OK starts disabled because both fields are empty when the dialog first appears.
        okAction.setEnabled(false);

        // Registered as the dialog's default action, so it follows the same enablement rule as the
        // button.
        setDefaultAction(okAction);
        return panel;
    }
}
