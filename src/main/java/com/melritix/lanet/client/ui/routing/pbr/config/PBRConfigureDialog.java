/*
 * Edits the route maps of one device and sends the edits to it. The static method loads the
 * device's configuration model behind a progress window and builds the modal dialog, then blocks
 * until the dialog is hidden. Every edit goes through one ConfigEditor, which wraps the loaded
 * model and the shared ConfigChangeKit. The configuration tab is given that editor. The editor's
 * "clean" property drives the Save button. Preview CLI turns the editor's pending update commands
 * into CLI text. Save sends the baseline model and the edited model to the device configuration
 * manager, and close() asks before unsaved edits are dropped.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the policy based routing (route maps) of one device: the route maps and where they are
 * applied are edited on a copy of the device's configuration, the CLI the edits would send can be
 * previewed, and Save to Device sends them. Without capability access the dialog is read-only.
 */
public class PBRConfigureDialog extends StandardDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This rule set is used by RULE_VALIDATOR. That one validator serves as the entity, change and
     * rule validator in CONFIG_CHANGE_KIT.
     */
    private static final EnumSet<RuleBasedValidator.Rule> RULES = EnumSet.of(
            RuleBasedValidator.Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_NAME,
            RuleBasedValidator.Rule.REQUIRE_VALID_ROUTE_MAP_ENTRY_SEQUENCE,
            RuleBasedValidator.Rule.REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH);
    private static final RuleBasedValidator RULE_VALIDATOR = new RuleBasedValidator(RULES);
    /**
     * The configuration validator is built with an empty rule set, unlike RULE_VALIDATOR. It is
     * also the validator handed to the update generator.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
    private static final EntityValidator ENTITY_VALIDATOR = RULE_VALIDATOR;
    private static final ChangeValidator CHANGE_VALIDATOR = RULE_VALIDATOR;
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());
    /**
     * The kit is static, so every dialog shares it. Each dialog wraps it in its own ConfigEditor.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR,
            CHANGE_VALIDATOR, CONFIG_VALIDATOR, RULE_VALIDATOR, UPDATE_GENERATOR);

    private final ClientServices services;
    private final DeviceInfo deviceInfo;
    private final ConfigEditor editor;
    private final boolean haveCapabilityAccess;
    private final Collection<String> monitoredInterfaceNames;
    /**
     * The button is created with the field, so the constructor's listener can refer to it before
     * createButtonPanel gives it an action.
     */
    private final JButton saveButton = new JButton();

    private PBRConfigureDialog(Frame parent, ClientServices services, String title, DeviceInfo deviceInfo,
            ConfigModel configModel, Collection<String> monitoredInterfaceNames, boolean haveCapabilityAccess) {
        // The true argument makes the dialog modal. This is why setVisible(true) in
        // showPBRConfigureDialog blocks until close() hides the dialog.
        super(parent, title, true);
        this.services = services;
        this.deviceInfo = deviceInfo;
        // The editor holds the working copy of the configuration. The tab, the preview and the
        // save all read from it or change it.
        this.editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);
        this.monitoredInterfaceNames = monitoredInterfaceNames;
        this.haveCapabilityAccess = haveCapabilityAccess;
        // Save is possible only with access and only while there are unsaved edits.
        editor.addPropertyChangeListener(evt -> saveButton.setEnabled(haveCapabilityAccess && !editor.isClean()),
                "clean");
    }

    /**
     * Loads the device's configuration and shows the dialog. Loading failures are thrown to the
     * caller, which reports them.
     *
     * @param interfaceNames the device's monitored interfaces, listed in the dialog for reference
     */
    public static void showPBRConfigureDialog(Frame parent, ClientServices services, String title, DeviceInfo deviceInfo,
            Collection<String> interfaceNames, boolean haveCapabilityAccess) throws Exception {
        final ConfigModel configModel = UiUtils.runWithProgressWindow(
                () -> ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceInfo.getSerial(), false),
                parent, "Loading device configuration...");
        // A null model means nothing was loaded. Throwing here stops before any editor is built
        // around a null model.
        if (configModel == null) {
            throw new IllegalStateException("no configuration was read from " + deviceInfo.getSystemNameAndAddress());
        }
        final PBRConfigureDialog dialog = new PBRConfigureDialog(parent, services, title, deviceInfo, configModel,
                interfaceNames, haveCapabilityAccess);
        // Packing uses the 800 by 600 preferred size that createContentPanel sets on the content
        // panel.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        // This line runs only after the modal dialog has been hidden, by close() or otherwise. The
        // window's resources are then released.
        dialog.dispose();
    }

    /** The text shown for a route map match command, as in the configuration tab. */
    public static String getMatchCommandDisplayString(RouteMapMatch match) {
        return PBRConfigurationTab.getMatchCommandDisplayString(match);
    }

    /** The text shown for a route map set command, as in the configuration tab. */
    public static String getSetCommandDisplayString(RouteMapSet set) {
        return PBRConfigurationTab.getSetCommandDisplayString(set);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new PBRConfigurationTab(this, editor), BorderLayout.CENTER);
        // A null or empty list adds no label, so callers may pass either.
        if (monitoredInterfaceNames != null && !monitoredInterfaceNames.isEmpty()) {
            final JLabel interfacesLabel = new JLabel("Monitored interfaces: " + String.join(", ", monitoredInterfaceNames));
            interfacesLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            panel.add(interfacesLabel, BorderLayout.SOUTH);
        }
        // Without access the Save button never becomes enabled, because the listener requires
        // haveCapabilityAccess. This label only tells the user why.
        if (!haveCapabilityAccess) {
            final JLabel readOnlyLabel = new JLabel("Read-only: another user is managing this configuration.");
            readOnlyLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
            panel.add(readOnlyLabel, BorderLayout.NORTH);
        }
        panel.setPreferredSize(new Dimension(800, 600));
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        saveButton.setAction(new ActionBean().setName("Save to Device").setActionListener(e -> saveToDevice()));
        // The listener reacts only to changes of "clean", so the starting state has to be set
        // here. The editor has no edits yet, so Save starts disabled.
        saveButton.setEnabled(false);
        buttonPanel.addButton(saveButton, ButtonPanel.OTHER_BUTTON);

        buttonPanel.addButton(new JButton(new ActionBean().setName("Preview CLI").setActionListener(e -> previewCli())),
                ButtonPanel.OTHER_BUTTON);

        final ActionBean closeAction = new ActionBean().setName("Close").setActionListener(e -> close());
        buttonPanel.addButton(new JButton(closeAction), ButtonPanel.CANCEL_BUTTON);
        // Registering the same action as the default cancel makes the dialog's cancel route
        // through close(), so its unsaved-edits prompt applies there too.
        setDefaultCancelAction(closeAction);
        return buttonPanel;
    }

    private void previewCli() {
        try {
            // The OS type used for the CLI comes from the capabilities. Checking them first turns
            // a missing value into the error dialog below, instead of a failure on the next lines.
            if (editor.getConfigModel().getDeviceCapabilities() == null) {
                throw new IllegalStateException("Unable to determine capabilities for device " + deviceInfo.getSerial());
            }
            final StringBuffer buffer = new StringBuffer();
            final CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
            ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);
            // An empty buffer means the pending updates produced no commands, so "No changes." is
            // shown instead of a blank area. The text area is 20 rows by 60 columns.
            final JTextArea textArea = new JTextArea(buffer.length() == 0 ? "No changes." : buffer.toString(), 20, 60);
            textArea.setEditable(false);
            JOptionPane.showMessageDialog(this, new JScrollPane(textArea), "Preview CLI", JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e) {
            LOGGER.error("failed to generate the PBR CLI preview", e);
            JOptionPane.showMessageDialog(this, "An error occurred while generating the CLI commands.", "Preview CLI",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveToDevice() {
        try {
            // The save runs behind a progress window. updateConfig receives both the editor's
            // clean model and its edited model.
            UiUtils.runWithProgressWindow(() -> {
                services.getDeviceConfigManager().updateConfig("Save Policy Based Routing Configuration", this,
                        deviceInfo.getSerial(), editor.getCleanConfigModel(), editor.getConfigModel(), false, false, false);
                return null;
            }, this, "Saving to device...");
            // This line is reached only if the save threw nothing. After a failure the editor is
            // not marked clean, so the edits stay pending and Save stays enabled.
            editor.markClean();
        } catch (Exception e) {
            LOGGER.error("failed to save the PBR configuration to " + deviceInfo.getSerial(), e);
            // The exception message is shown on a second line below the fixed text.
            JOptionPane.showMessageDialog(this, "Could not save the changes to the device.\n" + e.getMessage(),
                    "Save to Device", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Asks before dropping unsaved edits. */
    private void close() {
        // Without access the edits could never be saved, so closing does not ask about them.
        if (!editor.isClean() && haveCapabilityAccess) {
            final int answer = JOptionPane.showConfirmDialog(this, "Discard the changes that were not saved to the device?",
                    "Close", JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The result is cancelled even after a successful save. Hiding the dialog returns control
        // to showPBRConfigureDialog, which then disposes of it.
        setDialogResult(RESULT_CANCELLED);
        setVisible(false);
    }
}
