/*
 * Edits the application's outgoing-mail settings: it loads the stored configuration from the
 * client services' app mailer, shows it in a form, and writes it back when changes are applied.
 * Every edit to a form field goes through Updater to updateConfig, which rebuilds config from the
 * field text and then calls updateButtons. updateButtons compares config against initialConfig to
 * set the inherited hasChange flag and to enable the apply and test-email controls. updateForm
 * writes a configuration into the fields while updatingFormCount is raised, so the listener events
 * from its own setText calls do not rebuild config. The fields exist only after createContentPane
 * has run, so updateForm, updateConfig and both actions depend on it having been called first.
 */
package com.melritix.lanet.client.ui.options;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.SmtpConfig;
import com.melritix.lanet.commons.email.SmtpSecurity;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EmailOptionsPage extends AbstractOptionsPage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int DEFAULT_SMTP_PORT = 25;
    private JTextField smtpServerNameField;
    private JFormattedTextField smtpServerPortField;
    private JTextField smtpUsernameField;
    private JTextField smtpPasswordField;
    private JComboBox smtpSecurityField;

    private JTextField fromNameField;
    private JTextField fromAddressField;

    private Action clearAction;
    private Action sendTestEmailAction;

    /**
     * Configuration last read from or written to the app mailer, and the baseline for hasChange; a
     * null value stands for no configuration and shows as an empty form.
     */
    private AppMailerConfig initialConfig;
    /**
     * Configuration built from the current form contents; it is null when the form has no host
     * name, or when building it failed, in which case valid is also false.
     */
    private AppMailerConfig config;
    private boolean valid = true;
    /**
     * Non-zero while updateForm is writing the fields, and Updater ignores events during that
     * time; it is a counter that updateForm raises and lowers in a finally block, so an exception
     * cannot leave it stuck.
     */
    private int updatingFormCount;
    private final ClientServices services;
    private final boolean haveAccessToConfigureEmail;

    public EmailOptionsPage(Window parent, ClientServices services, boolean haveAccessToConfigureEmail) throws Exception {
        super(OptionDialogPages.EMAIL.toString(), SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_email.png"));

        if (services == null) { throw new IllegalArgumentException("services is null"); }
        this.services = services;
        this.haveAccessToConfigureEmail = haveAccessToConfigureEmail;

        // The stored configuration is read once here behind a progress window over parent, before
        // any form exists.
        this.initialConfig = UiUtils.runWithProgressWindow(new Callable<AppMailerConfig>() {

            @Override
            public AppMailerConfig call() {
                return services.getAppMailer().getAppMailerConfig();
            }
        }, parent, "Loading mail configuration...");
        // Both references start equal, so hasChange starts out false.
        this.config = initialConfig;

        clearAction = new ActionBean()
                .setName("Clear").setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Empty form
                        config = null;
                        // An empty form counts as valid, so applying after Clear passes a null
                        // configuration to setAppMailerConfig when one was stored before.
                        valid = true;
                        // updateForm suppresses the listener events its own writes cause, so the
                        // buttons must be refreshed explicitly here.
                        updateForm(config);
                        updateButtons();
                    }
                });

        sendTestEmailAction = new ActionBean()
                .setName("Send a test email").setActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        boolean sendTest = true;

                        // Pending edits must be applied before the test is sent; if the user
                        // cancels the prompt, no test is sent.
                        if (hasChange) {
                            String title = "Send a Test Email";
                            String message = "Before sending a test email, the current changes must be applied.";

                            if (JOptionPane.showConfirmDialog(UiUtils.getParentWindow(EmailOptionsPage.this), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                                // applyChanges returns false without configure access, and it also
                                // reverts the form, so the test is skipped.
                                sendTest = applyChanges();
                            } else {
                                sendTest = false;
                            }
                        }

                        if (sendTest) {
                            UiUtils.runWithProgressWindow(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        AppMailerConfig config = EmailOptionsPage.this.config;
                                        // The test mail goes to the configured sender address; if
                                        // config is null, the exception is caught below and
                                        // reported the same way as a send failure.
                                        Address toAddress = config.getFromAddress();
                                        services.getAppMailer().sendTestMail(toAddress);
                                    } catch (Exception e) {
                                        LOGGER.error("Error sending test email", e);
                                        final String title = "Test email failed";
                                        final String message = "An error occurred sending test email. Please fix your email account settings.";

                                        // invokeLater posts the error dialog onto the Swing event
                                        // thread instead of showing it from inside the
                                        // progress-window task.
                                        SwingUtilities.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                JOptionPane.showMessageDialog(EmailOptionsPage.this, message, title, JOptionPane.ERROR_MESSAGE);
                                            }
                                        });
                                    }
                                }
                            }, UiUtils.getParentWindow(EmailOptionsPage.this), "Sending a test email...");
                        }
                    }
                });
    }

    @Override
    protected JComponent createContentPane() {
        //
        // Create controls
        //
        smtpServerNameField = new JTextField(25);
        // The range arguments are 0 and 0xFFFF (65535).
        smtpServerPortField = new JFormattedTextField(Formatters.getIntegerFormatter(0, 0xFFFF));
        smtpUsernameField = new JTextField(25);
        smtpPasswordField = new JPasswordField(25);
        smtpSecurityField = new JComboBox(SmtpSecurity.values());

        fromNameField = new JTextField(25);
        fromAddressField = new JTextField(25);

        smtpServerPortField.setColumns(5);

        // This sets the starting state directly on the button; after that, updateButtons controls
        // it through the action.
        JButton sendTestEmailButton = new JButton(sendTestEmailAction); sendTestEmailButton.setEnabled(config != null && haveAccessToConfigureEmail);
        JButton clearButton = new JButton(clearAction);

        // The fields are filled before the listeners are attached, so this first fill does not
        // trigger updateConfig.
        updateForm(config);

        //
        // Setup listeners
        //
        Updater updater = new Updater();
        smtpServerNameField.getDocument().addDocumentListener(updater);
        smtpServerPortField.getDocument().addDocumentListener(updater);
        smtpUsernameField.getDocument().addDocumentListener(updater);
        smtpPasswordField.getDocument().addDocumentListener(updater);
        smtpSecurityField.addItemListener(updater);
        fromNameField.getDocument().addDocumentListener(updater);
        fromAddressField.getDocument().addDocumentListener(updater);

        //
        // Make panels
        //
        JPanel panel = new JPanel(new MigLayout("fillx", "[]", ""));

        JPanel smtpServerPanel = new JPanel(new MigLayout("", "[align right][][][]", ""));
        panel.add(smtpServerPanel, "span, growx, wrap");
        smtpServerPanel.setBorder(BorderFactory.createTitledBorder("SMTP Server"));

        smtpServerPanel.add(new JLabel("Host name *:"), "");
        smtpServerPanel.add(smtpServerNameField, "");
        smtpServerPanel.add(new JLabel("Port *:"), "");
        smtpServerPanel.add(smtpServerPortField, "wrap");
        smtpServerPanel.add(new JLabel("Username:"), "");
        smtpServerPanel.add(smtpUsernameField, "wrap");
        smtpServerPanel.add(new JLabel("Password:"), "");
        smtpServerPanel.add(smtpPasswordField, "wrap");
        smtpServerPanel.add(new JLabel("Security:"), "");
        smtpServerPanel.add(smtpSecurityField, "wrap");

        JPanel emailSettingsPanel = new JPanel(new MigLayout("", "[align right][]", ""));
        panel.add(emailSettingsPanel, "span, growx, wrap");
        emailSettingsPanel.setBorder(BorderFactory.createTitledBorder("Email Settings"));

        emailSettingsPanel.add(new JLabel("Sender address *:"), "");
        emailSettingsPanel.add(fromAddressField, "wrap");
        emailSettingsPanel.add(new JLabel("Sender name:"), "");
        emailSettingsPanel.add(fromNameField, "wrap");

        panel.add(sendTestEmailButton, "split 2");
        panel.add(clearButton, "wrap");

        //
        // Return
        //
        return panel;
    }

    @Override
    protected void updateOptions() {
        // The boolean result is not needed here; without access the form simply reverts.
        applyChanges();
    }

    private boolean applyChanges() {
        boolean applied = true;
        // Nothing is sent when the form matches the stored configuration or holds invalid input,
        // because hasChange is false in both cases.
        if (hasChange) {
            if (haveAccessToConfigureEmail) {
                services.getAppMailer().setAppMailerConfig(config);
                // This becomes the new baseline, so updateButtons below finds no change and
                // disables Apply.
                initialConfig = config;
            } else {
                // Without configure access, pending edits are discarded and the form reverts to
                // the stored configuration.
                this.config = initialConfig;
                applied = false;
            }
            // The form is refilled from the resulting configuration, so for example trimmed text
            // is shown without its surrounding spaces.
            updateForm(config);
            updateButtons();
        }
        return applied;
    }

    private void updateForm(AppMailerConfig config) {
        updatingFormCount++;
        try {
            if (config == null) {
                smtpServerNameField.setText("");
                // An empty configuration shows the default port 25 and no security.
                smtpServerPortField.setText(String.valueOf(DEFAULT_SMTP_PORT));
                smtpUsernameField.setText("");
                smtpPasswordField.setText("");
                smtpSecurityField.setSelectedItem(SmtpSecurity.NONE);

                fromNameField.setText("");
                fromAddressField.setText("");
            } else {
                SmtpConfig smtpConfig = config.getSmtpConfig();
                Address from = config.getFromAddress();

                smtpServerNameField.setText(smtpConfig.getServerAddress());
                // setValue is used here so the field holds an Integer value.
                smtpServerPortField.setValue(smtpConfig.getServerPort());
                smtpUsernameField.setText(smtpConfig.getUsername());
                smtpPasswordField.setText(smtpConfig.getPassword());
                smtpSecurityField.setSelectedItem(smtpConfig.getSmtpSecurity());

                fromNameField.setText(from.getName());
                fromAddressField.setText(from.getAddress());
            }
        } finally {
            updatingFormCount--;
        }
    }

    private void updateConfig() {
        // Text other than the password is trimmed and blank becomes null, so whitespace-only
        // fields other than the password count as absent.
        String serverName = getNonEmptyString(smtpServerNameField.getText().trim());
        // This is null when the formatter rejects the port text, and null is passed on to
        // SmtpConfig unchanged.
        Integer serverPort = getPortFieldValue();
        String fromName = getNonEmptyString(fromNameField.getText().trim());
        String fromAddress = getNonEmptyString(fromAddressField.getText().trim());
        String smtpUsername = getNonEmptyString(smtpUsernameField.getText().trim());
        // The password is not trimmed, so leading and trailing spaces are kept; only an empty
        // password becomes null.
        String smtpPassword = getNonEmptyString(smtpPasswordField.getText());
        SmtpSecurity smtpSecurity = (SmtpSecurity) smtpSecurityField.getSelectedItem();

        // Without a host name, every other field is ignored and the form means no configuration.
        if (serverName == null) {
            // Empty form means no configuration at all (nothing is required).
            config = null;
            valid = true;
        } else {
            try {
                // Any exception from building SmtpConfig, Address or AppMailerConfig marks the
                // form invalid instead of reaching the listener.
                SmtpConfig smtpConfig = new SmtpConfig(serverName, serverPort, smtpUsername, smtpPassword, smtpSecurity);
                Address from = new Address(fromAddress, fromName);

                config = new AppMailerConfig(smtpConfig, from);
                valid = true;
            } catch (Exception e) {
                // Seems invalid.
                config = null;
                valid = false;
            }
        }
        updateButtons();
    }

    private void updateButtons() {
        // Invalid input never counts as a change; for example, with nothing stored and the form
        // emptied, config and initialConfig are both null, so there is no change.
        hasChange = valid && !Objects.equals(initialConfig, config);
        if (hasChange && haveAccessToConfigureEmail) {
            enableApplyButton();
        } else {
            disableApplyButton();
        }

        // Testing needs a buildable configuration and access, even when that configuration is not
        // applied yet; the action then asks to apply it first.
        sendTestEmailAction.setEnabled(config != null && haveAccessToConfigureEmail);
    }

    private static String getNonEmptyString(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    private Integer getPortFieldValue() {
        try {
            // This parses the current text through the formatter because the field's value only
            // updates when an edit is committed.
            return (Integer) smtpServerPortField.getFormatter().stringToValue(smtpServerPortField.getText());
        } catch (ParseException e) {
            return null;
        }
    }

    //==================================================================================================================

    private class Updater implements DocumentListener, ItemListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            // Events caused by updateForm's own writes are skipped.
            if (updatingFormCount == 0) {
                updateConfig();
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            if (updatingFormCount == 0) {
                updateConfig();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            if (updatingFormCount == 0) {
                updateConfig();
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // A combo box selection change fires a DESELECTED event and then a SELECTED event;
            // only SELECTED rebuilds, so each change causes one rebuild.
            if (e.getStateChange() == ItemEvent.SELECTED && updatingFormCount == 0) {
                updateConfig();
            }
        }
    }
}
