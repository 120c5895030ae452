/*
 * Lets the user edit the default SNMP connection settings in a modal dialog and saves whatever
 * they accept. The current defaults are loaded through the client services' connection settings
 * manager, behind a progress window, when the dialog is constructed. The content panel fills the
 * fields from those settings and then registers a ModelUpdater. On every edit, that updater
 * rebuilds snmpConnectionSettings from the fields and re-runs validation to enable or disable OK.
 * OK copies the latest settings into snmpConnectionSettingsToSave; showDialog then saves them and
 * returns them, or returns null if OK was never pressed.
 */
package com.melritix.lanet.client.ui.wizard.dialog;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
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

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the JIDE StandardDialog, which supplies the banner, content and button areas through the
 * three overridden create methods below.
 */
public class DefaultSnmpInfoDialog extends StandardDialog {
    
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    /**
     * Shared by the OK button and updateOkButton, so enabling or disabling this action enables or
     * disables the button; it is also registered as the dialog's default action.
     */
    private final ActionBean okAction = new ActionBean();
    /**
     * Kept so the progress windows shown while loading and saving are owned by the caller's
     * window.
     */
    private final Window parent;
    /**
     * Holds the loaded defaults until the first edit, then whatever updateModel last built; null
     * when loading failed or the port field is empty, which validateModel treats as invalid.
     */
    private ConfiguredSnmpConnectionSettings snmpConnectionSettings;
    /**
     * Assigned only by the OK action, so a non-null value means the user accepted; showDialog uses
     * it both as that flag and as its result.
     */
    private ConfiguredSnmpConnectionSettings snmpConnectionSettingsToSave;
    /**
     * Remembers the last non-null settings seen by updateModel, so rebuilt settings keep the
     * loaded profile's id, name and rank even after the port was cleared once. Example: clearing
     * the port sets snmpConnectionSettings to null, but retyping 161 still builds settings with
     * the loaded id.
     */
    private ConfiguredSnmpConnectionSettings profileSettings;
    
    /**
     * One renderer instance is shared by the version, authentication and privacy combos.
     */
    private final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
    
    /**
     * Only one of these two panels is visible at a time, chosen by the selected SNMP version.
     */
    private JPanel version2Panel;
    private JPanel version3Panel;
    private JComboBox snmpVersionCombo;
    private JTextField communityStringField;
    private JTextField securityStringField;
    private JTextField portField;
    private JComboBox authProtocolCombo;
    private JPasswordField authPasswordField;
    private JComboBox encProtocolCombo;
    private JPasswordField encPasswordField;

    /**
     * Returns the settings the user accepted, after they have been saved, or null if the dialog
     * closed without OK. The save runs on the calling thread once the modal dialog has returned.
     */
    public static ConfiguredSnmpConnectionSettings showDialog(ClientServices clientServices, Window parent) { 
        DefaultSnmpInfoDialog dialog = makeDialog(clientServices, parent);
        dialog.setSize(500, 450);
        UiUtils.centerWindow(dialog);
        // Blocks until the dialog is hidden, because the constructors create it as modal.
        dialog.setVisible(true);
        if (dialog.snmpConnectionSettingsToSave != null) {
            LOGGER.info("Saving Default Snmp Settings");
            dialog.saveDefaultSnmpConnectionSettings(dialog.snmpConnectionSettingsToSave);
        }
        return dialog.snmpConnectionSettingsToSave;
    }

    /**
     * Chooses the constructor by parent type; any parent that is not a Frame is cast to Dialog, so
     * callers are expected to pass one of those two.
     */
    private static DefaultSnmpInfoDialog makeDialog(ClientServices services, Window parent) {
        if (parent instanceof Frame) {
            return new DefaultSnmpInfoDialog(services, parent);
        } else {
            return new DefaultSnmpInfoDialog(services, (Dialog) parent);
        }
    }

    /**
     * The two constructors differ only in the super call. clientServices and parent must be
     * assigned before getDefaultSnmpConnectionSettings, which uses both. Loading happens here,
     * before any content exists, so createContentPanel can fill the fields from the result.
     */
    private DefaultSnmpInfoDialog(ClientServices clientServices, Window parent) {
        super((Frame) parent, "Default SNMP Settings", true);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(parent);
        this.clientServices = clientServices;
        this.parent = parent;
        this.snmpConnectionSettings = getDefaultSnmpConnectionSettings();
        setResizable(false);
    }

    private DefaultSnmpInfoDialog(ClientServices clientServices, Dialog parent) {
        super(parent, "Default SNMP Settings", true);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(parent);
        this.clientServices = clientServices;
        this.parent = parent;
        this.snmpConnectionSettings = getDefaultSnmpConnectionSettings();
        setResizable(false);
    }

    @Override
    public JComponent createBannerPanel() {
        BannerPanel banner = new BannerPanel("Enter default SNMP connection settings", "These settings will be used" +
                "for monitoring all devices which have been set up to use the default" +
                "settings.");
        banner.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return banner;
    }

    /**
     * Builds the fields, wires the enable rules, fills the fields from the loaded settings and
     * only then attaches the ModelUpdater. Because of that order, filling the fields does not
     * rebuild the model, while setting a combo selection does fire the enable listeners registered
     * earlier.
     */
    @Override
    public JComponent createContentPanel() {

        // SNMP content.
        portField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535, true, false));
        portField.setColumns(6);
        portField.addFocusListener(new TextSelectingFocusAdapter(portField));
        // Standard SNMP agent port, kept when no settings with a version were loaded.
        portField.setText("161");
        communityStringField = new JTextField();
        communityStringField.addFocusListener(new TextSelectingFocusAdapter(communityStringField));
        securityStringField = new JTextField();
        securityStringField.addFocusListener(new TextSelectingFocusAdapter(securityStringField));
        authPasswordField = new JPasswordField();
        authPasswordField.setColumns(15);
        authPasswordField.addFocusListener(new TextSelectingFocusAdapter(authPasswordField));
        encPasswordField = new JPasswordField();
        encPasswordField.setColumns(15);
        encPasswordField.addFocusListener(new TextSelectingFocusAdapter(encPasswordField));
        communityStringField.setName("communityString");
        securityStringField.setName("securityName");
        authPasswordField.setName("authPassword");
        encPasswordField.setName("encPassword");
        snmpVersionCombo = new JComboBox(new Object[]{SnmpVersion.V2C, SnmpVersion.V3});
        authProtocolCombo = new JComboBox(new Object[]{SnmpAuthProtocol.NONE, SnmpAuthProtocol.MD5, SnmpAuthProtocol.SHA});
        authProtocolCombo.setMinimumSize(new Dimension(100, 20));
        encProtocolCombo = new JComboBox(new Object[]{SnmpEncProtocol.NONE, SnmpEncProtocol.CBC_DES, SnmpEncProtocol.TRIPLE_DES, SnmpEncProtocol.AES, SnmpEncProtocol.AES_192_NON_STD, SnmpEncProtocol.AES_256_NON_STD});
        encProtocolCombo.setMinimumSize(new Dimension(100, 20));
        snmpVersionCombo.setName("snmpCombo");
        authProtocolCombo.setName("authProtocolCombo");
        encProtocolCombo.setName("encProtocolCombo");
        snmpVersionCombo.setRenderer(enumListCellRenderer);
        authProtocolCombo.setRenderer(enumListCellRenderer);
        encProtocolCombo.setRenderer(enumListCellRenderer);
        final JPanel authPanel = new JPanel();
        final JPanel encPanel = new JPanel();
        authPanel.setBorder(BorderFactory.createTitledBorder("Authentication"));
        authPanel.setLayout(new JideBoxLayout(authPanel, JideBoxLayout.X_AXIS, 5));
        JLabel authPLabel = new JLabel("Protocol");
        authPanel.add(authPLabel, JideBoxLayout.FIX);
        authPanel.add(authProtocolCombo, JideBoxLayout.FLEXIBLE);
        JLabel authPassLabel = new JLabel("Password*");
        authPanel.add(authPassLabel, JideBoxLayout.FIX);
        authPanel.add(authPasswordField, JideBoxLayout.FLEXIBLE);
        encPanel.setBorder(BorderFactory.createTitledBorder("Privacy"));
        encPanel.setLayout(new JideBoxLayout(encPanel, JideBoxLayout.X_AXIS, 5));
        JLabel encPLabel = new JLabel("Protocol");
        encPanel.add(encPLabel, JideBoxLayout.FIX);
        encPanel.add(encProtocolCombo, JideBoxLayout.FLEXIBLE);
        JLabel encPassLabel = new JLabel("Password ");
        encPanel.add(encPassLabel, JideBoxLayout.FIX);
        encPanel.add(encPasswordField, JideBoxLayout.FLEXIBLE);
        // Authentication NONE clears and disables its password and forces privacy to NONE. That
        // selection fires the privacy listener, which in turn clears and disables the privacy
        // password, matching the validation rule that privacy requires authentication. Choosing a
        // protocol again re-enables the fields but does not restore cleared text.
        authProtocolCombo.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                SnmpAuthProtocol authPro = (SnmpAuthProtocol) authProtocolCombo.getSelectedItem();
                if (authPro == SnmpAuthProtocol.NONE) {
                    authPasswordField.setText("");
                    authPasswordField.setEnabled(false);
                    encProtocolCombo.setSelectedItem(SnmpEncProtocol.NONE);
                    encProtocolCombo.setEnabled(false);
                } else {
                    authPasswordField.setEnabled(true);
                    encProtocolCombo.setEnabled(true);
                }
            }
        });
        // Privacy NONE clears and disables the privacy password; any other protocol re-enables it.
        encProtocolCombo.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                SnmpEncProtocol encPro = (SnmpEncProtocol) encProtocolCombo.getSelectedItem();
                if (encPro == SnmpEncProtocol.NONE) {
                    encPasswordField.setText("");
                    encPasswordField.setEnabled(false);
                } else {
                    encPasswordField.setEnabled(true);
                }
            }
        });

            // Fills the fields from the loaded defaults; the port is only taken from them when a
            // version is present.
            if (snmpConnectionSettings != null) {
                SnmpVersion snmpVersion = snmpConnectionSettings.getSettings().getSnmpVersion();
                if (snmpVersion != null) {
                    snmpVersionCombo.setSelectedItem(snmpVersion);
                    portField.setText("" + snmpConnectionSettings.getSettings().getPort());
                    switch (snmpVersion) {
                        case V2C:
                            // The casts rely on V2C settings carrying Snmp2ConnectionParams and V3
                            // settings carrying Snmp3ConnectionParams and Snmp3Credentials.
                            final Snmp2ConnectionParams s2cp = (Snmp2ConnectionParams) snmpConnectionSettings.getSettings().getParams();
                            communityStringField.setText(s2cp.getCommunityString());
                            break;
                        case V3:
                            final Snmp3ConnectionParams s3cp = (Snmp3ConnectionParams) snmpConnectionSettings.getSettings().getParams();
                            final Snmp3Credentials s3c = (Snmp3Credentials) snmpConnectionSettings.getSettings().getCredentials();
                            securityStringField.setText(s3cp.getSecurityName());
                            // Each protocol is selected before its password is written, so a NONE
                            // selection clears the field first and the loaded password is then put
                            // back. The enable state is re-applied further down.
                            authProtocolCombo.setSelectedItem(s3cp.getAuthProtocol());
                            authPasswordField.setText(s3c.getAuthPassword());
                            encProtocolCombo.setSelectedItem(s3cp.getEncProtocol());
                            encPasswordField.setText(s3c.getEncPassword());
                            break;
                    }
                    // Loaded V3 settings are kept; for any other version the V3 fields are reset.
                    if (snmpVersion != SnmpVersion.V3) {
                        securityStringField.setText("");
                        authProtocolCombo.setSelectedIndex(0);
                        authPasswordField.setText("");
                        encProtocolCombo.setSelectedIndex(0);
                        encPasswordField.setText("");
                    }
                } else {
                    // Settings without a version fall back to V2C with an empty community string
                    // and port 161, so OK stays disabled until a community string is typed.
                    snmpVersionCombo.setSelectedItem(SnmpVersion.V2C);
                    communityStringField.setText("");
                }
            } else {
                snmpVersionCombo.setSelectedItem(SnmpVersion.V2C);
                communityStringField.setText("");
            }
        
        // Applies the two protocol listeners' enable rules to the V3 fields as filled. The same
        // check is repeated when the user switches to V3, since the listeners only run on a
        // selection.
        final SnmpVersion version = (SnmpVersion) snmpVersionCombo.getSelectedItem();
        if (version == SnmpVersion.V3) {
            if (authProtocolCombo.getSelectedItem() == SnmpAuthProtocol.NONE) {
                authPasswordField.setEnabled(false);
                encPasswordField.setEnabled(false);
                encProtocolCombo.setEnabled(false);
            }
            
            if (encProtocolCombo.getSelectedItem() == SnmpEncProtocol.NONE) {
                encPasswordField.setEnabled(false);
            }
        }

        // A single updater listens to text edits, to the port's committed "value" property and to
        // all three combos. Typing in the port field therefore only rebuilds the model once the
        // formatted field commits its value.
        final ModelUpdater updater = new ModelUpdater();
        communityStringField.getDocument().addDocumentListener(updater);
        securityStringField.getDocument().addDocumentListener(updater);
        portField.addPropertyChangeListener("value", updater);
        authPasswordField.getDocument().addDocumentListener(updater);
        encPasswordField.getDocument().addDocumentListener(updater);
        snmpVersionCombo.addActionListener(updater);
        authProtocolCombo.addActionListener(updater);
        encProtocolCombo.addActionListener(updater);
        // Validates the loaded settings as they came from the manager, before any rebuild from the
        // fields.
        updateOkButton();

        version2Panel = new JPanel();
        version2Panel.setMinimumSize(new Dimension(500, 220));
        version2Panel.setAutoscrolls(true);
        final JPanel csPanel = new JPanel();
        csPanel.setLayout(new JideBoxLayout(csPanel, JideBoxLayout.X_AXIS, 5));
        JLabel csLabel = new JLabel("Community String");
        csLabel.setMinimumSize(new Dimension(100, 20));
        csPanel.add(csLabel, JideBoxLayout.FLEXIBLE);
        csPanel.add(communityStringField, JideBoxLayout.VARY);
        version2Panel.setLayout(new JideBoxLayout(version2Panel, JideBoxLayout.Y_AXIS, 5));
        version2Panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0));
        version2Panel.add(csPanel, JideBoxLayout.FIX);
        version3Panel = new JPanel();
        version3Panel.setMinimumSize(new Dimension(500, 220));
        version3Panel.setLayout(new JideBoxLayout(version3Panel, JideBoxLayout.Y_AXIS, 5));
        version3Panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0));
        final JPanel userPanel = new JPanel();
        userPanel.setLayout(new JideBoxLayout(userPanel, JideBoxLayout.X_AXIS, 5));
        JLabel usLabel = new JLabel("User Name");
        usLabel.setMinimumSize(new Dimension(100, 20));
        userPanel.add(usLabel, JideBoxLayout.FLEXIBLE);
        userPanel.add(securityStringField, JideBoxLayout.VARY);
        version3Panel.add(userPanel, JideBoxLayout.FIX);
        version3Panel.add(authPanel, JideBoxLayout.FIX);
        version3Panel.add(encPanel, JideBoxLayout.FIX);
        version3Panel.add(new JLabel("* Passwords must be at least 8 characters long."), JideBoxLayout.FIX);
        
        final JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
        panel.add(createVersionChooserPanel(), JideBoxLayout.FIX);
        panel.add(version2Panel, JideBoxLayout.FIX);
        panel.add(version3Panel, JideBoxLayout.FLEXIBLE);
        // version is never null here, because every branch above selects an item in the version
        // combo.
        final boolean isSnmpVersionV2c = version.equals(SnmpVersion.V2C);
        version2Panel.setVisible(isSnmpVersionV2c);
        version3Panel.setVisible(!isSnmpVersionV2c);
        // Switching version swaps the visible panel and re-applies the V3 enable rules. The other
        // version's field contents stay in place, but only the selected version's fields go into
        // the model.
        snmpVersionCombo.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                SnmpVersion version = (SnmpVersion) snmpVersionCombo.getSelectedItem();
                final boolean isSnmpVersionV2c = version.equals(SnmpVersion.V2C);
                version2Panel.setVisible(isSnmpVersionV2c);
                version3Panel.setVisible(!isSnmpVersionV2c);
                if (version == SnmpVersion.V3) {
                    if (authProtocolCombo.getSelectedItem() == SnmpAuthProtocol.NONE) {
                        authPasswordField.setEnabled(false);
                        encPasswordField.setEnabled(false);
                        encProtocolCombo.setEnabled(false);
                    }
                    if (encProtocolCombo.getSelectedItem() == SnmpEncProtocol.NONE) {
                        encPasswordField.setEnabled(false);
                    }
                }
            }
        });
        return panel;
    }

    /**
     * Lays out one row: the version label and combo, then the target port label and field.
     */
    private JPanel createVersionChooserPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS, 10));
        JLabel verLabel = new JLabel("SNMP Version");
        verLabel.setMinimumSize(new Dimension(95, 20));
        panel.add(verLabel, JideBoxLayout.FLEXIBLE);
        panel.add(snmpVersionCombo, JideBoxLayout.VARY);
        panel.add(new JLabel("Target Port"), JideBoxLayout.FIX);
        panel.add(portField, JideBoxLayout.FIX);
        return panel;
    }

    /**
     * OK starts disabled and is only enabled by updateOkButton, through the ModelUpdater, once
     * validateModel passes. Cancel is registered as the dialog's default cancel action.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        okAction.setName("OK");
        okAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // Accepts the settings last built by updateModel, or the loaded ones unchanged if
                // nothing was edited.
                snmpConnectionSettingsToSave = snmpConnectionSettings;
                setVisible(false);
                dispose();
            }
        });
        buttonPanel.add(new JButton(okAction), "AFFIRMATIVE");

        final ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Cancel leaves snmpConnectionSettingsToSave null, so showDialog neither saves nor
                // returns anything.
                setVisible(false);
                dispose();
            }
        });
        buttonPanel.add(new JButton(cancelAction), "CANCEL");

        okAction.setEnabled(false);
        super.setDefaultAction(okAction);
        super.setDefaultCancelAction(cancelAction);

        return buttonPanel;

    }

    /**
     * Rebuilds the settings from scratch from every field on each call, and does not merge them
     * into earlier settings. Example: with no defaults loaded, port "161" and community "public"
     * produce V2C settings named "0" with id "0", rank 0, port 161 and community "public".
     */
    private void updateModel() {
        final String portString = this.portField.getText();
        if (snmpConnectionSettings != null) {
            profileSettings = snmpConnectionSettings;
        }
        // An empty port yields null settings, which validateModel rejects.
        if (portString == null || portString.isEmpty()) {
            snmpConnectionSettings = null;
        } else {
            final int portNum = Integer.parseInt(portString);
            String id = "0";
            String profileName = "0";
            long rank = 0l;
            if (profileSettings != null) {
                id = profileSettings.getId();
                profileName = profileSettings.getName();
                rank = profileSettings.getRank();
            }
            final SnmpVersion version = (SnmpVersion) snmpVersionCombo.getSelectedItem();

            // The default branch builds V2C settings for every version other than V3; V3 takes the
            // user name, both protocols and both passwords converted to Strings.
            switch (version) {
                default:
                    snmpConnectionSettings = new ConfiguredSnmpConnectionSettings(profileName, id, rank,
                            new Snmp2ConnectionSettings(portNum, communityStringField.getText()));
                    break;
                case V3:
                    snmpConnectionSettings = new ConfiguredSnmpConnectionSettings(profileName, id, rank,
                            new Snmp3ConnectionSettings(portNum,
                                    securityStringField.getText(), (SnmpAuthProtocol) authProtocolCombo.getSelectedItem(),
                                    (SnmpEncProtocol) encProtocolCombo.getSelectedItem(),
                                    new String(authPasswordField.getPassword()),
                                    new String(encPasswordField.getPassword())));
                    break;
            }
        }
    }

    /**
     * Called after every model rebuild and once when the content is built, so the OK state always
     * reflects the current snmpConnectionSettings.
     */
    private void updateOkButton() {
        okAction.setEnabled(validateModel());
    }

    /**
     * OK rules. The port must be above 0 (the formatter limits it to 1..65535). V2C needs a
     * non-empty community string. V3 needs a non-empty user name, a password of at least 8
     * characters for each protocol that is not NONE, and authentication whenever privacy is used.
     * Example: MD5 with password "abcdefgh", privacy NONE, user "u" passes. AES with auth NONE fails.
     */
    private boolean validateModel() {
        // Null here means the port field is empty or loading the defaults failed.
        if (snmpConnectionSettings == null) {
            return false;
        }

        final SnmpConnectionSettings snmpConnectionSettings = this.snmpConnectionSettings.getSettings();
        if (snmpConnectionSettings == null) {
            return false;
        }
        final SnmpVersion snmpVersionInfo = snmpConnectionSettings.getSnmpVersion();
        switch (snmpVersionInfo) {
            case V2C:
                final Snmp2ConnectionParams snmp2params = (Snmp2ConnectionParams) snmpConnectionSettings.getParams();
                return snmpConnectionSettings.getPort() > 0 && snmp2params.getCommunityString().length() > 0;
            case V3:
                final Snmp3ConnectionParams snmp3params = (Snmp3ConnectionParams) snmpConnectionSettings.getParams();
                final Snmp3Credentials snmp3credentials = (Snmp3Credentials) snmpConnectionSettings.getCredentials();
                return snmpConnectionSettings.getPort() > 0
                        && (snmp3params.getSecurityName().length() > 0)
                        && (snmp3params.getAuthProtocol() == SnmpAuthProtocol.NONE || snmp3credentials.getAuthPassword().length() >= 8)
                        && (snmp3params.getEncProtocol() == SnmpEncProtocol.NONE || snmp3credentials.getEncPassword().length() >= 8)
                        && (snmp3params.getEncProtocol() == SnmpEncProtocol.NONE || snmp3params.getAuthProtocol() != SnmpAuthProtocol.NONE);
        }
        // Only V2C and V3 are handled; any other version throws instead of returning a result.
        throw new RuntimeException("unhandled snmp version: " + snmpVersionInfo);
    }
    
    /**
     * Loads the defaults behind a progress window owned by the parent. Any exception gives null,
     * so the dialog then opens with V2C, port 161 and empty fields.
     */
    private ConfiguredSnmpConnectionSettings getDefaultSnmpConnectionSettings() {
        try {
            return UiUtils.runWithProgressWindow(
                    (Callable<ConfiguredSnmpConnectionSettings>) () -> clientServices.getConnectionSettingsManager().getDefaultConfiguredSnmpConnectionSettings(),
                    parent, "Loading default SNMP settings...");
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Called by showDialog after the modal dialog has closed, and only when OK was pressed; the
     * manager call runs behind a progress window owned by the parent.
     */
    private void saveDefaultSnmpConnectionSettings(final ConfiguredSnmpConnectionSettings connectionSettings) {
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                clientServices.getConnectionSettingsManager().setDefaultSnmpConnectionSettings(connectionSettings);
            }
        }, parent, "Saving default SNMP settings...");
    }

    /**
     * Adapter registered as a document, property-change and action listener, with every event
     * routed to update. The model is rebuilt before the OK state is set, because validateModel
     * reads the rebuilt settings.
     */
    private class ModelUpdater extends AbstractModelUpdater {

        @Override
        public void update() {
            updateModel();
            updateOkButton();
        }
    }

}
