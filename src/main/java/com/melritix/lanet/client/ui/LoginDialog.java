/*
 * Shows a modal login window that returns the credentials the user picked, or null if they closed
 * or cancelled it. The static entry point builds the dialog, packs it and blocks on setVisible
 * until a button hides it, then reads the loginParameters field that the OK or Single Sign On
 * handler filled in. The content, banner and button panels come from StandardDialog's three create
 * methods. The content panel's listeners switch the OK action that the button panel builds. The
 * Configure button reads and rewrites client.properties in sharedDataDir, and uses the shared
 * ServerConfigParams to tell which host and port values come from that file.
 */
package com.melritix.lanet.client.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.client.main.ServerConfigParams;
import com.melritix.lanet.client.util.KerberosSingleSignOnException;
import com.melritix.lanet.client.util.WindowsSsoUtil;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.security.login.UsernamePasswordLoginParameters;
import com.melritix.lanet.commons.core.security.login.WindowsDomainAccount;
import com.melritix.lanet.commons.core.security.login.WindowsLoginParameters;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every instance is built through showDialog, because the constructor is private.
 */
public final class LoginDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Optional text shown above the fields and passed on to the server configuration dialog; null
     * shows no message row.
     */
    private final String message;
    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Assigned in createButtonPanel and switched by the document listener from createContentPanel,
     * so the fields must not change before the button panel exists.
     */
    private Action okAction;
    /**
     * Result handed back to the caller; it stays null unless the OK or Single Sign On handler sets
     * it before the dialog is hidden.
     */
    private LoginParameters loginParameters;
    /**
     * Directory holding client.properties, which the Configure button reads and writes.
     */
    private File sharedDataDir;
    /**
     * Shared with the caller and changed in place when makePartialClientProperties loads host or
     * port values from the file or from a prompt.
     */
    private ServerConfigParams serverParams;

    public static LoginParameters showDialog(File sharedDataDir, ServerConfigParams serverParams, Window parent, String message) {
        return showDialogInternal(sharedDataDir, serverParams, parent, message);
    }

    private static LoginParameters showDialogInternal(File sharedDataDir, ServerConfigParams serverParams, Window parent, String message) {

        // A fresh JFrame gives the modal dialog an owner when the caller has no window.
        if (parent == null) {
            parent = new JFrame();
        }

        // The dialog is modal (the third argument to super), so setVisible(true) below returns
        // only after a button handler hides it or the window is closed.
        LoginDialog loginDialog = new LoginDialog(sharedDataDir, serverParams, (Frame) parent, message);
        loginDialog.pack();
        loginDialog.setResizable(false);
        UiUtils.centerWindow(loginDialog);
        loginDialog.setVisible(true);
        loginDialog.toFront();

        // Null when the user cancelled or closed the window; otherwise the parameters built by OK
        // or Single Sign On.
        return loginDialog.loginParameters;
    }

    private LoginDialog(File sharedDataDir, ServerConfigParams serverParams, Frame parent, String message) {
        super(parent, "Client Login", true);

        this.message = message;
        this.sharedDataDir = sharedDataDir;
        this.serverParams = serverParams;
    }

    @Override
    public JComponent createBannerPanel() {
        // Create a BorderLayout manager
        BorderLayout layout = new BorderLayout();
        layout.setHgap(0);
        layout.setVgap(0);

        // Construct the panel for image and title
        JPanel splashPanel = new JPanel(layout);

        // Add header label with logo
        splashPanel.add(new JLabel(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/header_logo_short.png")));

        return splashPanel;
    }

    @Override
    public JComponent createContentPanel() {

        JLabel usernameLabel = new JLabel("Username:");
        JLabel passwordLabel = new JLabel("Password:");

        usernameField = new JTextField(20);
        passwordField = new JPasswordField(20);

        // One listener serves both fields, so every insert, removal or attribute change in either
        // one re-checks whether OK may be enabled.
        DocumentListener listener = new DocumentListener() {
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

            // OK is enabled only when both fields are non-empty; for example username "a" with an
            // empty password leaves it disabled.
            private void updateOkAction() {
                String password = new String(passwordField.getPassword());
                LoginDialog.this.okAction.setEnabled(!usernameField.getText().isEmpty() && !password.isEmpty());
            }
        };
        usernameField.getDocument().addDocumentListener(listener);
        passwordField.getDocument().addDocumentListener(listener);


        // Two-column MigLayout: labels go in the first column and fields in the second, and "span,
        // wrap" rows fill the whole width.
        JPanel panel = new JPanel(new MigLayout("", "[][]", ""));
        if (message != null) {
            JLabel messageLabel = new JLabel(message);
            panel.add(messageLabel, "span, wrap");
        }

        // The Single Sign On button shows only on Windows, on a machine joined to a domain, and
        // when a Kerberos ticket was obtained.
        if(OsUtils.isWindowsOs()){
	        	if(WindowsSsoUtil.isConnectedToDomain()){
		        WindowsDomainAccount windowsDomainAccount = null;
		        try {
			    windowsDomainAccount = WindowsSsoUtil.singleSignOnUsingKerberos();
		        } catch (KerberosSingleSignOnException e) {
			    // A failed Kerberos lookup is only logged, so the account stays null, no SSO
			    // button is added and the user falls back to username and password.
			    LOGGER.error("Unable to get Kerberos Ticket",e);
		        }
		        if(windowsDomainAccount != null){
                // The lambda below needs an effectively final variable, and windowsDomainAccount
                // is reassigned inside the try, so its value is copied here.
                WindowsDomainAccount finalWindowsDomainAccount = windowsDomainAccount;
                JButton ssoButton = new JButton(new ActionBean()
                        .setName("Single Sign On")
                        .setActionListener(event-> {
                            // SSO login skips the text fields entirely and returns the domain
                            // account found when the panel was built.
                            loginParameters = new WindowsLoginParameters(LoginParameters.LoginType.SSO, finalWindowsDomainAccount);
                            LoginDialog.this.setVisible(false);
                            LoginDialog.this.dispose();
                    })
                );

                panel.add(ssoButton, "span, center, split 2, wrap");
                panel.add(new JLabel("OR"), "span, center, split 2, wrap");
		        }
	        }

        }

        // Username and password rows are always added, whether or not the SSO option appeared.
        panel.add(usernameLabel, "");
        panel.add(usernameField, "wrap");

        panel.add(passwordLabel, "");
        panel.add(passwordField, "wrap");

        JideLabel lbl = new JideLabel();
        lbl.setText("For first time use:");
        lbl.getFont();
        lbl.setForeground(new Color(100, 0, 0));

        panel.add(lbl, "spanx 2, wrap");

        JideLabel lblFirstTimeNote1 = new JideLabel();
        lblFirstTimeNote1.setText("       Username and password are \"admin\"");
        lblFirstTimeNote1.setForeground(new Color(100, 0, 0));
        panel.add(lblFirstTimeNote1, "spanx 2, wrap");

        JideLabel lblFirstTimeNote2 = new JideLabel();
        lblFirstTimeNote2.setText("       Click \"Configure\" to setup server address");
        lblFirstTimeNote2.setForeground(new Color(100, 0, 0));

        panel.add(lblFirstTimeNote2, "spanx 2, wrap");

        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        // The 6-pixel empty border pads the row of buttons away from the dialog's edges.
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        Action configAction;
        JButton configButton = new JButton(configAction = new ActionBean()
                .setName("Configure")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Current file contents are loaded first, so keys this handler does not
                        // touch are written back unchanged.
                        Properties serverProperties = makeClientProperties();
                        // This may itself prompt for a missing host or port and rewrite the file,
                        // and it ends the application if that prompt is cancelled.
                        ImmutablePair<String, Integer> serverPort = makePartialClientProperties();
                        ImmutablePair<String, Integer> newServerPort = ServerConfigDialog.showDialog(LoginDialog.this, message,serverParams);
                        // Nothing is written when the configuration dialog is cancelled (null) or
                        // returns the same host and port pair, for example ("host1", 8080) both
                        // before and after.
                        if (newServerPort != null && !newServerPort.equals(serverPort)) {
                            // Only values whose source is FILE are stored; values taken from
                            // another source are left out of the file.
                            if (serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                                serverProperties.setProperty("server.address", newServerPort.getFirst());
                                serverProperties.setProperty("server.ipaddresses", String.join(",", serverParams.getHostIpAddresses()));
                            }
                            if (serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                                serverProperties.setProperty("server.port", newServerPort.getSecond().toString());
                            }
                            File propertiesFile = FileUtils.getFileForPath(sharedDataDir, "client.properties");
                            // The file is rewritten only if it already exists;
                            // makePartialClientProperties above normally creates it when it is
                            // missing.
                            if (propertiesFile.exists()) {
                                OutputStream outputStream;
                                try {
                                    outputStream = new FileOutputStream(propertiesFile);
                                    serverProperties.store(outputStream, "live action client properties");
                                    outputStream.close();
                                } catch (IOException e) {
                                    // A write failure is only logged, so the new server settings
                                    // are lost silently for this run.
                                    LOGGER.error("", e);
                                }
                            }
                        }
                    }
                })
        );

        panel.add(configButton, ButtonPanel.HELP_BUTTON);
        // Configure is disabled when neither host nor port comes from the file, because its
        // handler would have nothing to store.
        configButton.setEnabled(serverParams.getHostSource() == ClientConfigurationSource.FILE || serverParams.getPortSource() == ClientConfigurationSource.FILE);

        JButton okButton = new JButton(okAction = new ActionBean()
                .setName("OK")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The username is lowercased, so "Admin" is sent as "admin"; the password
                        // is kept exactly as typed.
                        String username = usernameField.getText().toLowerCase();
                        String password = new String(passwordField.getPassword());
                        loginParameters = new UsernamePasswordLoginParameters(LoginParameters.LoginType.TRADITIONAL, username, password);
                        LoginDialog.this.setVisible(false);
                        LoginDialog.this.dispose();
                    }
                })
        );

        Action cancelAction;
        JButton cancelButton = new JButton(cancelAction = new ActionBean()
                .setName("Cancel")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Cancelling leaves loginParameters null, which showDialog returns to the
                        // caller.
                        LoginDialog.this.setVisible(false);
                        LoginDialog.this.dispose();
                    }
                })
        );

        panel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        // OK starts disabled because both fields are empty at first; the document listener turns
        // it on later.
        okAction.setEnabled(false);
        // Makes the cancel action the dialog's default cancel action, so dismissing the dialog
        // that way also leaves loginParameters null.
        setDefaultCancelAction(cancelAction);

        // This is a global UIManager setting, so from here on it applies to every button in the
        // application, not just this dialog.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        // Enter triggers OK as the root pane's default button; a disabled OK does nothing.
        getRootPane().setDefaultButton(okButton);

        return panel;
    }

    /**
     * Works like the instance method of the same name, but looks for client.properties in
     * fileLocations' app data directory instead of sharedDataDir.
     */
    private static ImmutablePair<String, Integer> makePartialClientProperties(FileLocations fileLocations, ServerConfigParams serverParams) {
        if (fileLocations == null)
            throw new IllegalArgumentException("fileLocations is null");

        Properties properties = new Properties();
        File propertiesFile = FileUtils.getFileForPath(fileLocations.getAppDataDir(), "client.properties");
        // A missing file is created empty so the load below finds it; if creation fails, the
        // FileNotFoundException that follows is swallowed and null is returned.
        if (!propertiesFile.exists()) {
            try {
                boolean ignored = propertiesFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

        ImmutablePair<String, Integer> partialServerPort = null;
        try {
            InputStream inputStream = new FileInputStream(propertiesFile);
            properties.load(inputStream);
            inputStream.close();

            boolean promptForHost = false;
            boolean promptForPort = false;

            // A FILE-sourced value is taken from the file when its key exists; a missing key marks
            // that value for a prompt.
            if (serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                if (properties.containsKey("server.address")) {
                    serverParams.setHostName(properties.getProperty("server.address"), ClientConfigurationSource.FILE);
                } else {
                    promptForHost = true;
                }
            } else {
                serverParams.getHostName();
            }

            if (serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                if (properties.containsKey("server.port")) {
                    // A non-numeric server.port throws NumberFormatException, which neither catch
                    // clause handles, so it reaches the caller.
                    serverParams.setHostPort(Integer.parseInt(properties.getProperty("server.port")), ClientConfigurationSource.FILE);
                } else {
                    promptForPort = true;
                }
            } else {
                serverParams.getHostPort();
            }

            if (promptForHost || promptForPort) {
                partialServerPort = ServerConfigDialog.showDialog(null, "You must set the location for your LiveNX server",serverParams);
                // Cancelling this prompt ends the whole JVM, because no host or port can be found
                // without it.
                if (partialServerPort == null)
                    System.exit(0);

                // Opening the stream truncates the file right away, before the new values are put
                // and stored.
                OutputStream outputStream = new FileOutputStream(propertiesFile);

                if (serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.address", partialServerPort.getFirst());
                    serverParams.setHostName(partialServerPort.getFirst(), ClientConfigurationSource.FILE);
                }
                if (serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.port", partialServerPort.getSecond().toString());
                    serverParams.setHostPort(partialServerPort.getSecond(), ClientConfigurationSource.FILE);
                }

                properties.store(outputStream, "live action client properties");
                outputStream.close();
            }

            // The returned pair always reflects serverParams after loading or prompting, whichever
            // source each value came from.
            partialServerPort = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
        } catch (FileNotFoundException ignored) {

        } catch (IOException ignored) {

        }

        return partialServerPort;
    }

    /**
     * Makes sure host and port are known. It reads them from sharedDataDir's client.properties
     * where their source is FILE, prompts for any missing one and saves the answer. It returns the
     * resulting host and port pair, or null after an I/O failure that happens before any prompt.
     */
    private ImmutablePair<String, Integer> makePartialClientProperties() {

        if (sharedDataDir == null)
            throw new IllegalArgumentException("sharedDataDir is null");

        Properties properties = new Properties();
        // Same file the Configure handler and makeClientProperties use, so all three see the same
        // settings.
        File propertiesFile = FileUtils.getFileForPath(sharedDataDir, new String[]{"client.properties"});
        if (!propertiesFile.exists()) {
            try {
                boolean ignored = propertiesFile.createNewFile();
            } catch (IOException ignored) {
            }
        }

        ImmutablePair<String, Integer> partialServerPort = null;
        try {
            InputStream inputStream = new FileInputStream(propertiesFile);
            properties.load(inputStream);
            inputStream.close();

            boolean promptForHost = false;
            boolean promptForPort = false;

            // Each of host and port is checked on its own; only the FILE-sourced ones are read
            // from the file or flagged for a prompt.
            if (serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                if (properties.containsKey("server.address")) {
                    serverParams.setHostName(properties.getProperty("server.address"), ClientConfigurationSource.FILE);
                } else {
                    promptForHost = true;
                }
            } else {
                serverParams.getHostName();
            }

            if (serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                if (properties.containsKey("server.port")) {
                    // A non-numeric server.port throws an uncaught NumberFormatException out of
                    // the Configure handler.
                    serverParams.setHostPort(Integer.parseInt(properties.getProperty("server.port")), ClientConfigurationSource.FILE);
                } else {
                    promptForPort = true;
                }
            } else {
                serverParams.getHostPort();
            }

            if (promptForHost || promptForPort) {
                // Whatever the user enters is applied below only for the values whose source is
                // FILE.
                partialServerPort = ServerConfigDialog.showDialog(null, "You must set the location for your LiveNX server", serverParams);
                // Cancelling ends the application instead of returning to the login dialog.
                if (partialServerPort == null)
                    System.exit(0);

                // The stream is opened before the new values are put, so the existing file is
                // truncated at this point.
                OutputStream outputStream = new FileOutputStream(propertiesFile);

                if (serverParams.getHostSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.address", partialServerPort.getFirst());
                    serverParams.setHostName(partialServerPort.getFirst(), ClientConfigurationSource.FILE);
                }
                if (serverParams.getPortSource() == ClientConfigurationSource.FILE) {
                    properties.put("server.port", partialServerPort.getSecond().toString());
                    serverParams.setHostPort(partialServerPort.getSecond(), ClientConfigurationSource.FILE);
                }

                properties.store(outputStream, "live action client properties");
                outputStream.close();
            }

            // If an IOException is thrown before this line, the method returns the prompt's pair
            // when a prompt was shown, or null otherwise.
            partialServerPort = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
        } catch (FileNotFoundException ignored) {

        } catch (IOException ignored) {

        }

        return partialServerPort;
    }

    /**
     * Returns the current contents of client.properties; a missing or unreadable file gives an
     * empty or partial Properties with no error.
     */
    private Properties makeClientProperties() {
        Properties properties = new Properties();

        File propertiesFile = FileUtils.getFileForPath(sharedDataDir, new String[]{"client.properties"});
        if (!propertiesFile.exists()) {

        }

        InputStream inputStream;
        try {
            // A missing file throws FileNotFoundException here, which is swallowed below, so the
            // empty Properties is returned.
            inputStream = new FileInputStream(propertiesFile);
            properties.load(inputStream);
            inputStream.close();
        } catch (FileNotFoundException ignored) {

        } catch (IOException ignored) {

        }
        return properties;
    }


}
