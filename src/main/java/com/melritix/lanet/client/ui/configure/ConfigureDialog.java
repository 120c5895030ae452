/*
 * Loads one device's QoS configuration model from the config cache behind a cancellable progress
 * window, wraps it in a ConfigEditor built on a shared static change kit, and shows a modal dialog
 * with Policies, Classes and Interfaces tabs that all edit through that one editor. Listeners on
 * the editor's "clean" property and on its error and warning events keep the save, preview, error
 * and warning buttons in step with the model. Saving pushes the difference between the editor's
 * clean baseline and its current model to the device. If that fails, the dialog reloads the model
 * from the cache and resets the editor to it. Closing stores window preferences and, once any save
 * was attempted, hands the device serial to the QoS client actions to handle saving the running
 * config to startup.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.swing.EnhancedUndoManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal JIDE StandardDialog that overrides the createBannerPanel, createContentPanel and
 * createButtonPanel hooks to supply the toolbar, the tabs and the button row.
 */
public class ConfigureDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These three indices must match the order of the addTab calls in createContentPanel; the
     * tab-change listener and showHelp switch on them.
     */
    private static final int POLICY_TAB_INDEX = 0;
    private static final int CLASS_TAB_INDEX = 1;
    private static final int INTERFACE_TAB_INDEX = 2;

    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    /**
     * Combined with isConfigurationEnabled, this decides whether "Save to Device" can ever be
     * enabled.
     */
    private boolean haveCapabilityAccess = false;

    /**
     * Static, so it holds the license value read by the most recently constructed dialog, and
     * every instance's button logic reads that shared value.
     */
    private static boolean isConfigurationEnabled = false;

    /**
     * Built with an empty rule set (EnumSet.noneOf), unlike WARNING_CONFIG_VALIDATOR, which uses
     * the no-argument constructor; this one is passed both to UPDATE_GENERATOR and to
     * CONFIG_CHANGE_KIT.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet
            .noneOf(RuleBasedValidator.Rule.class));

    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = new RuleBasedValidator();

    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator();

    /**
     * complementOf means change validation applies every Rule except the ones listed. For example,
     * ENFORCE_MAX_PERCENT_BANDWIDTH is excluded here, and any Rule constant added later is enabled
     * automatically unless it is added to this list.
     */
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(EnumSet
            .complementOf(EnumSet.of(RuleBasedValidator.Rule.ENFORCE_MAX_PERCENT_BANDWIDTH,
                    RuleBasedValidator.Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
                    RuleBasedValidator.Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY,
                    RuleBasedValidator.Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER,
                    RuleBasedValidator.Rule.PROHIBIT_DROP_ON_DEFAULT_CLASS,
                    RuleBasedValidator.Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING,
                    RuleBasedValidator.Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY,
                    RuleBasedValidator.Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY,
                    RuleBasedValidator.Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY,
                    RuleBasedValidator.Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER,
                    RuleBasedValidator.Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT,
                    RuleBasedValidator.Rule.REQUIRE_VALID_QUEUEING,
                    RuleBasedValidator.Rule.REQUIRE_VALID_POLICING,
                    RuleBasedValidator.Rule.REQUIRE_VALID_SHAPING,
                    RuleBasedValidator.Rule.REQUIRE_VALID_RANDOM_DETECT,
                    RuleBasedValidator.Rule.REQUIRE_VALID_PPP_MULTILINK,
                    RuleBasedValidator.Rule.RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS,
                    RuleBasedValidator.Rule.PROHIBIT_RANDOM_DETECT_WITH_WFQ_QUEUE_LIMIT,
                    RuleBasedValidator.Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT,
                    RuleBasedValidator.Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT,
                    RuleBasedValidator.Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF,
                    RuleBasedValidator.Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF,
                    RuleBasedValidator.Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF,
                    RuleBasedValidator.Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF,
                    RuleBasedValidator.Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF,
                    RuleBasedValidator.Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF,
                    RuleBasedValidator.Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY,
                    RuleBasedValidator.Rule.ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH,
                    RuleBasedValidator.Rule.REQUIRE_SAME_USER_DEFINED_OFFSET)));

    /**
     * The cascading transformer is wrapped by the rule-based one; the pair goes into
     * CONFIG_CHANGE_KIT as its change transformer.
     */
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR,
            new GenericUpdateFactory());

    /**
     * A single static kit is shared by every ConfigEditor this class creates, so all dialogs use
     * the same validators and update generator.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR,
            CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

    /**
     * Minimum size of the content area only; showDialog adds the window insets. With insets of 30
     * top and 8 on the other sides, the minimum becomes 716 x 538.
     */
    private static final Dimension MIN_SIZE = new Dimension(700, 500);

    public static void showSampleConfigureDialog(Window parent, String title, ConfigModel model) {
        // The editor wraps the supplied model directly, with no cache load, no NBAR warning and an
        // empty interface selection, unlike the showConfigureDialog overloads.
        ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);
        Set<String> selectedInterfaceNames = Collections.emptySet();
        DeviceInfo deviceInfo = new DeviceInfo();
        showDialog(parent, new ConfigureDialog(parent, title, deviceInfo, selectedInterfaceNames, editor, null, false),
                null);
    }

    /**
     * Checks its arguments, then blocks until the modal dialog is closed. A CancellationException
     * ends the call quietly, a ConfigException passes through unchanged, and any other exception
     * is logged and wrapped with reason GENERAL.
     */
    public static void showConfigureDialog(Window parent, String title, DeviceInfo deviceInfo,
            Set<String> selectedInterfaceNames, ClientServices services, boolean haveCapabilityAccess)
            throws ConfigException {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        try {
            DeviceSerial serial = deviceInfo.getSerial();

            // Loads the model through the config model cache inside a progress window, passing
            // false as in every other cache load in this class; a CancellationException from here
            // is caught below and no dialog is shown.
            ConfigModel model = (ConfigModel) UiUtils.runWithProgressWindow(
                    (Cancellable) new AbandoningCancellable(
                            ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial,
                                    false)), parent, "Loading device configuration...");

            // Warn early to a customer if they do not have NBAR
            if ((model.getDeviceCapabilities() == null) || !model.getDeviceCapabilities().isShowIpNbarPortMap()) {
                // The preference key is the fixed prefix plus the device serial string, so the
                // choice is kept per device. For a serial string X the key is
                // "showCommandNotExistX", and the same key is passed to the confirm dialog.
                // Missing device capabilities are treated the same as a device without an NBAR
                // port map.
                boolean show = services.getClientPreferences().getConfirmDlgPreference(
                        "showCommandNotExist" + serial.getSerialString());
                if (show) {
                    String message = "\"Match Protocol\" statements cannot be configured because NBAR is unavailable on this device";
                    SDFConfirmDialog.showSDFConfirmationDialog(services.getClientPreferences(), parent,
                            "showCommandNotExist" + serial.getSerialString(), message, "Warning",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }

            // The editor wraps the freshly loaded model; all three tabs share this editor.
            ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);
            showDialog(parent, new ConfigureDialog(parent, title, deviceInfo, selectedInterfaceNames, editor, services,
                    haveCapabilityAccess), services.getClientPreferences());

        } catch (CancellationException e) {
            // report nothing
        } catch (ConfigException ce) {
            // This clause sits before the catch-all so a ConfigException keeps its own reason
            // instead of being wrapped as GENERAL.
            throw ce;
        } catch (Exception e) {
            LOGGER.error("Error in config dialog", e);
            // Anything other than cancellation or a ConfigException reaches the caller as a
            // ConfigException with reason GENERAL, after being logged.
            throw new ConfigException(e, ConfigException.Reason.GENERAL);
        }
    }

    /**
     * Same flow as the overload above, but it also opens the Policies tab with the named policy
     * selected. It does not check selectedInterfaceNames itself; the constructor still rejects a
     * null set.
     */
    public static void showConfigureDialog(Window parent, String title, DeviceInfo deviceInfo,
            Set<String> selectedInterfaceNames, String policyName, ClientServices services,
            boolean haveCapabilityAccess) throws ConfigException {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        try {
            DeviceSerial serial = deviceInfo.getSerial();

            ConfigModel model = (ConfigModel) UiUtils.runWithProgressWindow(
                    (Cancellable) new AbandoningCancellable(
                            ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial,
                                    false)), parent, "Loading device configuration...");

            // Warn early to a customer if they do not have NBAR
            if ((model.getDeviceCapabilities() == null) || !model.getDeviceCapabilities().isShowIpNbarPortMap()) {
                boolean show = services.getClientPreferences().getConfirmDlgPreference(
                        "showCommandNotExist" + serial.getSerialString());
                if (show) {
                    String message = "\"Match Protocol\" statements cannot be configured because NBAR is unavailable on this device";
                    SDFConfirmDialog.showSDFConfirmationDialog(services.getClientPreferences(), parent,
                            "showCommandNotExist" + serial.getSerialString(), message, "Warning",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }

            ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);
            ConfigureDialog dialog = new ConfigureDialog(parent, title, deviceInfo, selectedInterfaceNames, editor,
                    services, haveCapabilityAccess);

            // Must come before showPolicy, which uses tabbedPane and policyTab; those fields are
            // assigned only in createContentPanel.
            dialog.pack();

            dialog.showPolicy(policyName);

            // Window preferences are applied here, after pack, so a saved size and position
            // override the packed size.
            showDialog(parent, dialog, services.getClientPreferences());

        } catch (CancellationException e) {
            // report nothing
        } catch (ConfigException ce) {
            throw ce;
        } catch (Exception e) {
            LOGGER.error("Error in config dialog", e);
            throw new ConfigException(e, ConfigException.Reason.GENERAL);
        }
    }

    /**
     * Same flow as the other overloads, ending with the named class of the named policy selected
     * on the Policies tab.
     */
    public static void showConfigureDialog(Window parent, String title, DeviceInfo deviceInfo,
            Set<String> selectedInterfaceNames, String policyName, String className, ClientServices services,
            boolean haveCapabilityAccess) throws ConfigException {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        try {
            DeviceSerial serial = deviceInfo.getSerial();

            ConfigModel model = (ConfigModel) UiUtils.runWithProgressWindow(
                    (Cancellable) new AbandoningCancellable(
                            ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial,
                                    false)), parent, "Loading device configuration...");

            // Warn early to a customer if they do not have NBAR
            if ((model.getDeviceCapabilities() == null) || !model.getDeviceCapabilities().isShowIpNbarPortMap()) {
                boolean show = services.getClientPreferences().getConfirmDlgPreference(
                        "showCommandNotExist" + serial.getSerialString());
                if (show) {
                    String message = "\"Match Protocol\" statements cannot be configured because NBAR is unavailable on this device";
                    SDFConfirmDialog.showSDFConfirmationDialog(services.getClientPreferences(), parent,
                            "showCommandNotExist" + serial.getSerialString(), message, "Warning",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }

            ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);
            ConfigureDialog dialog = new ConfigureDialog(parent, title, deviceInfo, selectedInterfaceNames, editor,
                    services, haveCapabilityAccess);
            // Packing first ensures the tabs exist before showPolicyClass reaches into tabbedPane
            // and policyTab.
            dialog.pack();

            dialog.showPolicyClass(policyName, className);

            showDialog(parent, dialog, services.getClientPreferences());
        } catch (CancellationException e) {
            // report nothing
        } catch (ConfigException ce) {
            throw ce;
        } catch (Exception e) {
            LOGGER.error("Error in config dialog", e);
            throw new ConfigException(e, ConfigException.Reason.GENERAL);
        }
    }

    /**
     * Sets the minimum size, then either restores saved window bounds or uses a fixed 1024 x 768
     * centered on the parent. setVisible(true) blocks because the dialog is modal, so dispose only
     * runs after Close or a failed save has hidden the dialog.
     */
    private static void showDialog(Window parent, ConfigureDialog dialog, ClientPreferences preferences) {
        Insets insets = dialog.getInsets();
        // Insets are added so MIN_SIZE applies to the content inside the frame decorations, not to
        // the whole window.
        dialog.setMinimumSize(new Dimension(insets.left + insets.right + MIN_SIZE.width,
                insets.top + insets.bottom + MIN_SIZE.height));

        if (preferences != null) {
            ClientPreferencesUtils.loadWindowPreferences(preferences, dialog);
        } else {
            // Without preferences there are no saved bounds, so a fixed size is used.
            dialog.setSize(1024, 768);
            dialog.setLocationRelativeTo(parent);
        }

        dialog.setResizable(true);
        dialog.setVisible(true);
        dialog.dispose();
    }

    private final DeviceInfo deviceInfo;

    /**
     * Immutable copy of the caller's set, in that set's iteration order; it is handed to the
     * policy and interface tabs.
     */
    private final List<String> selectedInterfaceNames;

    private ConfigEditor editor;

    /**
     * Assigned only in createContentPanel; the show* and showHelp methods need it to be built
     * first.
     */
    private JTabbedPane tabbedPane;

    private JToolBar toolbar = new JToolBar();
    private PolicyTab policyTab;
    private ClassTab classTab;
    /**
     * The three tabs are assigned only in createContentPanel; processClosingWindow and the tab
     * listener dereference them.
     */
    private InterfaceTab interfaceTab;

    private Window parent;

    private String snapshotName = "";

    private String configTitle = "";
    private Action undoAction;
    private Action redoAction;

    /**
     * applyPolicy and removePolicy are single toolbar buttons shared by the Policies and
     * Interfaces tabs; the tab-change listener rebinds them to whichever of those tabs is
     * selected.
     */
    private JButton applyPolicy = new JButton();

    private JButton removePolicy = new JButton();

    /**
     * Set at the start of every save attempt, even one that fails. Once it is true, closing
     * triggers the running-to-startup handling.
     */
    private boolean everSavedToRouter;

    /**
     * Receives every undoable edit the editor reports, covering the whole config rather than a
     * single tab.
     */
    private EnhancedUndoManager undoManager = new EnhancedUndoManager();

    /**
     * Requires non-null deviceInfo, selectedInterfaceNames and editor. The parent must be a Frame
     * or null because it is cast for the superclass constructor, and the dialog is created modal.
     */
    private ConfigureDialog(Window parent, String title, DeviceInfo deviceInfo, Set<String> selectedInterfaceNames,
            ConfigEditor editor, ClientServices clientServices, boolean haveCapabilityAccess) {
        super((Frame) parent, title, true);

        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }

        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }
        this.clientServices = clientServices;
        this.preferences = clientServices.getClientPreferences();

        this.haveCapabilityAccess = haveCapabilityAccess;

        LicenseFeatures licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
        // The license is re-read on each construction and stored in the static field that the
        // button logic reads.
        isConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();

        configTitle = title;
        this.parent = parent;
        this.deviceInfo = deviceInfo;
        this.selectedInterfaceNames = CollectionUtils.toImmutableList(selectedInterfaceNames);
        this.editor = editor;

        editor.addConfigChangeListener(new ConfigChangeListener() {
            public void configChanged(ConfigChangeEvent e) {
                // ignored
            }
        });

        // manage undo/redo for the whole config
        editor.addUndoableEditListener(undoManager);
        undoManager.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
            }
        });

        // Closing from the title bar runs the same preference-saving and cleanup as the Close
        // button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ConfigureDialog.this.processClosingWindow();
            }
        });
    }

    /**
     * Returns the shared toolbar; its buttons are added in createContentPanel.
     */
    public JComponent createBannerPanel() {
        toolbar.setFloatable(false);

        return toolbar;
    }

    /**
     * Syncs the undo and redo actions' enabled state with the undo manager; both actions must be
     * assigned before this is called.
     */
    @SuppressWarnings("unused")
    private void updateUndoRedoButtons() {
        undoAction.setEnabled(undoManager.canUndo());
        redoAction.setEnabled(undoManager.canRedo());
    }

    /**
     * Builds the button row. Buttons with the "ALTERNATIVE" constraint form the main group and
     * Help uses "HELP". Three editor listeners keep enablement and visibility current after the
     * initial state is set below.
     */
    @SuppressWarnings("serial")
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton viewErrorsButton;
        // Shows the editor's current validation errors rendered against its current model in a
        // modal text dialog.
        panel.add(viewErrorsButton = new JButton(new ActionBean().setName("View Errors")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        SdfUiUtils.showModalTextDialog(ConfigureDialog.this, "View Validation Errors",
                                ConfigModelUtils.getValidationErrorsDisplayString(editor.getConfigModel(),
                                        editor.getValidationErrors()));
                    }
                })), "ALTERNATIVE");

        viewErrorsButton.setForeground(Color.RED);

        final JButton viewWarningsButton;
        // Same as View Errors, but renders the editor's validation warnings.
        panel.add(viewWarningsButton = new JButton(new ActionBean().setName("View Warnings")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        SdfUiUtils.showModalTextDialog(ConfigureDialog.this, "View Validation Warnings",
                                ConfigModelUtils.getValidationErrorsDisplayString(editor.getConfigModel(),
                                        editor.getValidationWarnings()));
                    }
                })), "ALTERNATIVE");

        viewWarningsButton.setForeground(Color.RED);

        final Action saveAction;
        panel.add(new JButton(saveAction = new ActionBean().setName("Save to Device").setActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        saveToRouter();
                    }
                })), "ALTERNATIVE");
        saveAction.setEnabled(isConfigurationEnabled && haveCapabilityAccess);

        // Always created and kept in step with canSave, but only added to the panel in test mode.
        final Action previewChangesAction = new ActionBean().setName("Preview Changes").setActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        try {
                            StringBuilder buffer = new StringBuilder();
                            // Each generated UpdateCommand is printed with its toString on its own
                            // line.
                            for (UpdateCommand update : editor.getUpdateCommands()) {
                                buffer.append(update.toString()).append("\n");
                            }
                            SdfUiUtils.showModalTextDialog(ConfigureDialog.this, "Preview Changes", buffer.toString());

                        } catch (Exception e) {
                            LOGGER.error("failed to generate changes", e);
                            String message = "An error occured while generating the changes.";
                            String title = "Preview Changes";
                            JOptionPane.showMessageDialog(ConfigureDialog.this, message, title,
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
        if (clientServices.getClientSettings().isTestMode()) {
            panel.add(new JButton(previewChangesAction), "ALTERNATIVE");
        }

        final Action previewCliAction;
        panel.add(new JButton(previewCliAction = new ActionBean().setName("Preview CLI").setActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        try {
                            StringBuffer buffer = new StringBuffer();
                            // CLI generation needs the device OS type. Missing capabilities or a
                            // missing OS type raise IllegalStateException, which the catch below
                            // logs and reports with the generic error dialog.
                            CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities() != null
                                    ? editor.getConfigModel().getDeviceCapabilities().getOsType() : null;
                            if (osType == null) {
                                throw new IllegalStateException("Unable to determine OS for device "
                                        + deviceInfo.getSerial().getSerialString());
                            }

                            // CLI text is generated from the same update commands that Preview
                            // Changes lists, rendered for the device's OS type.
                            ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);
                            SdfUiUtils.showModalTextDialog(ConfigureDialog.this, "Preview CLI", buffer.toString());
                        } catch (Exception e) {
                            LOGGER.error("failed to generate CLI commands", e);
                            String message = "An error occurred while generating the CLI commands.";
                            String title = "Preview CLI";
                            JOptionPane.showMessageDialog(ConfigureDialog.this, message, title,
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                })), "ALTERNATIVE");

        // Hides the dialog only if processClosingWindow allows it. Hiding returns control from the
        // modal setVisible in showDialog, which then disposes the dialog. The "clean" listener
        // relabels this button to "Cancel" while there are unsaved edits.
        final ActionBean closeAction = new ActionBean().setName("Close")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        if (processClosingWindow()) {
                            setVisible(false);
                        }
                    }
                });

        panel.add(new JButton(closeAction), "ALTERNATIVE");
        panel.add(new JButton(new ActionBean().setName("Help").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        })), "HELP");

        // Initial state, with canSave = valid and not clean. For example, with valid true, clean
        // false, the license enabled and no capability access, Save is disabled while Preview CLI
        // and Preview Changes are enabled. The close label starts as "Close" until the first
        // "clean" change.
        boolean valid = editor.isValidConfig();
        boolean canSave = valid && !editor.isClean();

        saveAction.setEnabled(canSave && isConfigurationEnabled && haveCapabilityAccess);
        previewCliAction.setEnabled(canSave && isConfigurationEnabled);
        previewChangesAction.setEnabled(canSave);

        viewErrorsButton.setVisible(!valid);
        viewWarningsButton.setVisible(editor.isHasWarnings());

        // Fires only for the "clean" property. Besides the shared enablement logic, this is the
        // only place the close button's label changes.
        editor.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                boolean valid = editor.isValidConfig();
                boolean clean = editor.isClean();
                boolean canSave = valid && !clean;
                saveAction.setEnabled(canSave && isConfigurationEnabled && haveCapabilityAccess);
                previewCliAction.setEnabled(canSave && isConfigurationEnabled);
                previewChangesAction.setEnabled(canSave);
                viewErrorsButton.setVisible(!valid);
                closeAction.setName(clean ? "Close" : "Cancel");
            }
        }, "clean");

        // Recomputes the same enablement as the "clean" listener when the error set changes, but
        // leaves the close label alone.
        editor.addErrorListener(new ValidationChangeListener() {
            public void validationChanged(ValidationChangeEvent e) {
                boolean valid = editor.isValidConfig();
                boolean clean = editor.isClean();
                boolean canSave = valid && !clean;
                saveAction.setEnabled(canSave && isConfigurationEnabled && haveCapabilityAccess);
                previewCliAction.setEnabled(canSave && isConfigurationEnabled);
                previewChangesAction.setEnabled(canSave);
                viewErrorsButton.setVisible(!valid);
            }
        });

        // Only the warnings button depends on warnings; warnings never affect whether saving is
        // allowed.
        editor.addWarningListener(new ValidationChangeListener() {
            public void validationChanged(ValidationChangeEvent e) {
                viewWarningsButton.setVisible(editor.isHasWarnings());
            }
        });

        return panel;
    }

    /**
     * Returns true on both paths. The class list subscriber is removed either way, so
     * createContentPanel must have run before this is called. The device serial is only passed on
     * for running-to-startup handling after a save was attempted.
     */
    private boolean processClosingWindow() {
        // save preferences
        if (preferences != null) {
            // Window bounds are stored here on every close, so showDialog can restore them next
            // time.
            ClientPreferencesUtils.saveWindowPreference(preferences, this);
        }

        if (!everSavedToRouter) {
            classTab.removeClassListViewSubscriber();
            return true;
        }

        boolean allowClose = true;

        // The final true argument is passed through as shown; the call runs on every close after
        // any save attempt, whether or not that save succeeded.
        clientServices.getQoSClientActions().handleSaveRunningConfigToStartup(parent, deviceInfo.getSerial(), true);

        classTab.removeClassListViewSubscriber();

        return allowClose;
    }

    /**
     * Builds the tabs in the order that defines the index constants, then fills the toolbar in
     * this order: the apply and remove buttons, the interface tab's policy tasks, a separator, and
     * the policy tab's device tasks.
     */
    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // build tabbed pane
        tabbedPane = new JTabbedPane();
        panel.add(tabbedPane, BorderLayout.CENTER);

        policyTab = new PolicyTab(this, deviceInfo, editor, selectedInterfaceNames, clientServices);
        tabbedPane.addTab("Policies", policyTab);

        classTab = new ClassTab(this, editor, deviceInfo);
        tabbedPane.addTab("Classes", classTab);

        interfaceTab = new InterfaceTab(preferences, this, editor, selectedInterfaceNames);
        tabbedPane.addTab("Interfaces", interfaceTab);

        // Must run after policyTab exists, because it binds the shared buttons to that tab.
        populatePolicyAndInterfaceTabTasks(toolbar);
        interfaceTab.populatePolicyTasks(toolbar);
        toolbar.addSeparator();

        policyTab.populateDeviceTasks(toolbar);

        // contextualize toolbar using change listener
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                switch (tabbedPane.getSelectedIndex()) {
                // On the Policies tab, the interface tab is also marked active, and the shared
                // buttons are enabled and rebound to the policy tab.
                case POLICY_TAB_INDEX:
                    classTab.setActive(false);

                    interfaceTab.setActive(true);
                    policyTab.setActive(true);

                    applyPolicy.setEnabled(true);
                    removePolicy.setEnabled(true);
                    policyTab.setApplyPolicyActionInTab(applyPolicy);
                    policyTab.setRemovePolicyActionInTab(removePolicy);

                    break;
                // The Classes tab has no use for the shared apply and remove buttons, so both are
                // disabled and left bound to their previous tab.
                case CLASS_TAB_INDEX:
                    policyTab.setActive(false);
                    interfaceTab.setActive(false);

                    classTab.setActive(true);

                    applyPolicy.setEnabled(false);
                    removePolicy.setEnabled(false);

                    break;
                // The policy and class tabs are deactivated, and the shared buttons are rebound to
                // the interface tab.
                case INTERFACE_TAB_INDEX:
                    policyTab.setActive(false);
                    classTab.setActive(false);

                    interfaceTab.setActive(true);

                    applyPolicy.setEnabled(true);
                    removePolicy.setEnabled(true);
                    interfaceTab.setApplyPolicyActionInTab(applyPolicy);
                    interfaceTab.setRemovePolicyActionInTab(removePolicy);

                    break;
                }

            }
        });

        return panel;
    }

    /**
     * Binds the shared buttons to the Policies tab first, matching the tab shown when the dialog
     * opens. The tooltips carry the description because the text is cleared.
     */
    private void populatePolicyAndInterfaceTabTasks(JToolBar toolBar) {
        applyPolicy.setText(null);
        applyPolicy.setToolTipText("Apply Policy To Interface...");
        policyTab.setApplyPolicyActionInTab(applyPolicy);
        toolBar.add(applyPolicy);

        removePolicy.setText(null);
        removePolicy.setToolTipText("Remove Policy from Interface...");
        policyTab.setRemovePolicyActionInTab(removePolicy);
        toolBar.add(removePolicy);
    }

    /**
     * The tab is selected before the policy. Changing the index fires the tab listener, which
     * activates the tabs and rebinds the buttons; if the index is already 0, no change event
     * fires.
     */
    public void showPolicy(String policyName) {
        tabbedPane.setSelectedIndex(POLICY_TAB_INDEX);
        policyTab.selectPolicy(policyName);
    }

    public void showPolicyClass(String policyName, String className) {
        tabbedPane.setSelectedIndex(POLICY_TAB_INDEX);
        policyTab.selectPolicyClass(policyName, className);
    }

    /**
     * Switches to the Classes tab, which deactivates the other tabs through the change listener,
     * and then selects the class.
     */
    public void showClass(String className) {
        tabbedPane.setSelectedIndex(CLASS_TAB_INDEX);
        selectClassTabClass(className);
    }

    /**
     * Package-private helper that selects a class on the Classes tab without changing the selected
     * tab.
     */
    void selectClassTabClass(String className) {
        classTab.selectClass(className);
    }

    /**
     * The help topic follows the selected tab; any other index shows nothing.
     */
    private void showHelp() {
        switch (tabbedPane.getSelectedIndex()) {
        case POLICY_TAB_INDEX:
            SdfHelpUtil.getInstance().showHelp("Configuring_Policy");
            break;
        case CLASS_TAB_INDEX:
            SdfHelpUtil.getInstance().showHelp("Configuring_Class_Maps");
            break;
        case INTERFACE_TAB_INDEX:
            SdfHelpUtil.getInstance().showHelp("Configuring_Interface");
            break;
        }
    }

    /**
     * Sets everSavedToRouter first, then runs the update in a progress window. The callable
     * returns null on success, or a pair of a freshly reloaded model and the exception to report.
     * Connection exceptions are rethrown so the outer handlers can show specific messages.
     * Anything else that escapes, including a failed reload, closes the dialog.
     */
    private void saveToRouter() {
        everSavedToRouter = true;
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));

            ImmutablePair<ConfigModel, Exception> result = UiUtils
                    .runWithProgressWindow(new Callable<ImmutablePair<ConfigModel, Exception>>() {
                        public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException,
                                ConnectionUnavailableException, ConnectionUnconfiguredException {
                            try {
                                // Sends the editor's clean model as the baseline and its current
                                // model as the target, along with the description "Save QoS
                                // Changes" and this dialog as owner.
                                clientServices.getDeviceConfigManager().updateConfig("Save QoS Changes",
                                        ConfigureDialog.this, deviceInfo.getSerial(), editor.getCleanConfigModel(),
                                        editor.getConfigModel(), true, false, true);
                                return null;
                            } catch (IncompatibleConfigException ice) {
                                LOGGER.error("failed to save config to router", ice);
                                // The failure is logged and the current device model is reloaded
                                // from the cache, so the editor can be reset to it below. An
                                // exception thrown by this reload propagates to the outer
                                // catch-all.
                                ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(
                                        clientServices.getConfigModelCache(), deviceInfo.getSerial(), false);

                                return ImmutablePair.makePair(routerModel,
                                        new Exception("The changes were incompatible with the current configuration"));
                            } catch (StaleConfigException sce) {
                                LOGGER.error("failed to save config to router", sce);
                                ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(
                                        clientServices.getConfigModelCache(), deviceInfo.getSerial(), false);
                                return ImmutablePair.makePair(routerModel, new Exception(
                                        "The device configuration has changed since you began making changes"));
                            } catch (ConnectionUnavailableException cue) {
                                // Connection failures skip the reload; the outer catches turn them
                                // into specific messages and leave the editor unchanged.
                                throw cue;
                            } catch (ConnectionUnconfiguredException cue) {
                                throw cue;
                            } catch (Exception ex) {
                                LOGGER.error("failed to save config to router", ex);
                                ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(
                                        clientServices.getConfigModelCache(), deviceInfo.getSerial(), false);
                                // For any other failure, the reloaded model is paired with the
                                // original exception, so its own message is shown to the user.
                                return ImmutablePair.makePair(routerModel, ex);
                            }
                        }
                    }, this, "Saving to device...");

            // A null result means updateConfig returned normally; marking the editor clean makes
            // the saved model the new baseline.
            if (result == null) {
                // update worked, reset clean model on success
                editor.markClean();
            } else {
                // update failed
                String title = "Save Device Configuration";
                String errorMessage = result.getSecond().getMessage();
                // A message containing "values accepted" is shown verbatim as a warning. Any other
                // message, including a null one (which concatenates as "null"), is shown wrapped
                // in an error message. Both paths then reset the editor.
                if (errorMessage != null && errorMessage.contains("values accepted")) {
                    String message = errorMessage;

                    JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
                } else {
                    String message = "Could not save changes to the device.\n" + errorMessage
                            + "\n\nThe updated configuration will be reloaded in the editor.";

                    JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
                }

                // try to reset from router config
                editor.setCleanConfigModel(result.getFirst());
                // The clean baseline is reset on the line above and then the working model too, so
                // the editor becomes clean and the user's unsaved edits are dropped.
                editor.setConfigModel(result.getFirst());
            }
        } catch (ConnectionUnavailableException cue) {
            JOptionPane.showMessageDialog(this, "Could not save changes to the device.\nThe device could not be reached.",
                    "Save Device Configuration", JOptionPane.ERROR_MESSAGE);
        } catch (ConnectionUnconfiguredException cue) {
            JOptionPane.showMessageDialog(this, "Could not save changes to the device.\nThe device connection is not configured.",
                    "Save Device Configuration", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            // Reached when something other than the connection exceptions escapes the progress
            // call, for example a failed reload inside the callable. The editor can no longer
            // match the device, so the dialog is hidden.
            LOGGER.error("failed to reload router config", e);
            String title = "Save to Device";

            String message = "Could not save changes to device.  Editor could not be re-synchronized"
                    + " with the current device state, and must be closed.";

            // The message is wrapped in a borderless scroll pane with a fixed 100 x 75 preferred
            // size so long text wraps inside the option pane.
            JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
            scrollPane.setBorder(null);
            scrollPane.setPreferredSize(new Dimension(100, 75));

            JOptionPane.showMessageDialog(this, scrollPane, title, JOptionPane.ERROR_MESSAGE);
            // Hiding returns control from the modal setVisible in showDialog, which then disposes
            // the dialog.
            setVisible(false);
        } finally {
            // Restores the cursor on every path, including the connection exceptions and
            // the close-on-failure path.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Defaults to an empty string until set.
     */
    protected void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    protected String getSnapshotName() {
        return snapshotName;
    }

    /**
     * Holds the title passed to the constructor.
     */
    protected String getConfigTitle() {
        return configTitle;
    }

    public ClientServices getClientServices() {
        return clientServices;
    }
}
