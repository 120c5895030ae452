/*
 * Builds the alert settings dialog from the alerts manager's trigger descriptors. Each descriptor
 * with a static context, apart from the hidden PfR ones, gets a TriggerEditor keyed by its id, and
 * the editors are laid out in tabs by the fixed table of tabs and groups. Every edit calls
 * updateOkAction, which keeps OK disabled while any editor is invalid. OK runs save, which writes
 * only the editors whose config differs from their clean copy and passes the drop rate trigger's
 * flag and severity on to the hidden PfR triggers. The custom tab works on its list model and on
 * the manager directly, through CustomTriggerDialog, and showDialog blocks until the dialog closes
 * and then disposes it.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerSampleDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configures the alert triggers: one tab per area with the built-in triggers, each with its
 * enabled flag, threshold and syslog severity, and a tab of custom (per interface, class or flow)
 * triggers. OK saves the changed built-in triggers; custom triggers are saved as they are added,
 * edited or removed.
 */
public class ConfigureAlertsDialog extends StandardDialog {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The PfR threshold crossing triggers other than drop rate. They share the drop rate trigger's
     * editor: enabling drop rate alerts enables all PfR threshold crossing alerts.
     */
    public static final Set<TriggerDescriptor> HIDDEN_TRIGGERS = Collections.unmodifiableSet(new HashSet<TriggerDescriptor>(
            Arrays.asList(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY, Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN,
                    Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY)));

    /** The ids of HIDDEN_TRIGGERS. */
    public static final Set<TriggerId> HIDDEN_PFR_TRIGGER_IDS;

    static {
        // Built once when the class loads, so save can fetch the hidden triggers' stored configs
        // by id without going through the descriptors.
        final Set<TriggerId> ids = new HashSet<>();
        for (TriggerDescriptor descriptor : HIDDEN_TRIGGERS) {
            ids.add(descriptor.getId());
        }
        HIDDEN_PFR_TRIGGER_IDS = Collections.unmodifiableSet(ids);
    }

    /**
     * These titles are also what showDialog's tab name is matched against with indexOfTab, so a
     * name must equal one of them exactly to open that tab.
     */
    static final String DEVICE_QOS_TAB = "Device/QoS Triggers";
    static final String IPSLA_TAB = "IP SLA Triggers";
    static final String FLOW_TAB = "Flow Triggers";
    static final String OTHER_TAB = "Other Triggers";
    static final String CUSTOM_TAB = "Custom Triggers";

    /** The trigger groups of each tab of built-in triggers, in tab order. */
    private static final Map<String, List<TriggerGroup>> TAB_GROUPS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, and that order becomes the tab order. A group
        // absent from every list gets no panel, but its triggers still get editors, which still
        // count in updateOkAction and save.
        TAB_GROUPS.put(DEVICE_QOS_TAB, Arrays.asList(TriggerGroup.DEVICE_UP_DOWN, TriggerGroup.DEVICE_CPU_MEM,
                TriggerGroup.DEVICE_CONFIG_CHANGE_AND_ACCESS, TriggerGroup.INTERFACE_ERROR,
                TriggerGroup.INTERFACE_BANDWIDTH, TriggerGroup.QOS, TriggerGroup.QOS_DROPS, TriggerGroup.NBAR));
        TAB_GROUPS.put(IPSLA_TAB, Arrays.asList(TriggerGroup.IPSLA, TriggerGroup.IPSLA_VOICE, TriggerGroup.IPSLA_VIDEO));
        TAB_GROUPS.put(FLOW_TAB, Arrays.asList(TriggerGroup.NETFLOW, TriggerGroup.NETFLOW_PERFMON,
                TriggerGroup.NETFLOW_AVC, TriggerGroup.NETFLOW_PFR, TriggerGroup.NETFLOW_NSEL));
        TAB_GROUPS.put(OTHER_TAB, Arrays.asList(TriggerGroup.ROUTING, TriggerGroup.SPANNING_TREE, TriggerGroup.MSI,
                TriggerGroup.EXTERNAL));
    }

    private final ClientServices services;
    private final CSPAlertsManager alertsManager;
    private final String initialTabName;
    /**
     * Filled by createContentPanel in the manager's descriptor order, and read by updateOkAction
     * and save. It holds only built-in triggers that have a stored static config.
     */
    private final Map<TriggerId, TriggerEditor> editors = new LinkedHashMap<>();
    /**
     * Each add, edit and remove changes the manager and this model together, so the list mirrors
     * the manager's custom triggers.
     */
    private final DefaultListModel<ContextTriggerConfig> customModel = new DefaultListModel<>();
    /**
     * Null until createButtonPanel runs, which is why updateOkAction checks for it.
     * createButtonPanel then calls updateOkAction once, so OK starts in the right state.
     */
    private ActionBean okAction;

    /**
     * Private, so the dialog is created only through showDialog. Application modality blocks input
     * to the application's other windows while it is open.
     */
    private ConfigureAlertsDialog(Window parent, ClientServices services, String initialTabName) {
        super(parent, "Configure Alerts", Dialog.ModalityType.APPLICATION_MODAL);
        this.services = services;
        this.alertsManager = services.getAlertsManager();
        this.initialTabName = initialTabName;
    }

    /**
     * Shows the dialog on the tab with this title; an unknown or null name opens the first tab.
     */
    public static void showDialog(Window parent, ClientServices services, String tabName) {
        // Because the dialog is modal, setVisible(true) returns only after OK or Cancel hides it,
        // and dispose then releases the window.
        final ConfigureAlertsDialog dialog = new ConfigureAlertsDialog(parent, services, tabName);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        dialog.dispose();
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog with only the tabs and the button row.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        // Descriptors are grouped first, in the manager's order, so each group panel later lists
        // its triggers in that order.
        final Map<TriggerGroup, List<TriggerDescriptor>> descriptorsByGroup = new HashMap<>();
        for (TriggerDescriptor descriptor : alertsManager.getTriggerDescriptors()) {
            // Triggers without a static context have no static config to edit here. The hidden PfR
            // triggers get their flag and severity from the drop rate editor when it is saved.
            if (!descriptor.hasStaticContext() || HIDDEN_TRIGGERS.contains(descriptor)) {
                continue;
            }
            try {
                final TriggerConfig config = alertsManager.getStaticTriggerConfig(descriptor.getId());
                final TriggerEditor editor = new TriggerEditor(descriptor, config);
                // Every edit re-checks all editors, so OK follows the validity of the whole form
                // and not just of this row.
                editor.setChangeListener(e -> updateOkAction());
                editors.put(descriptor.getId(), editor);
                descriptorsByGroup.computeIfAbsent(descriptor.getGroup(), g -> new ArrayList<>()).add(descriptor);
            } catch (NoSuchObjectException e) {
                // A trigger with no stored config is only logged; it gets no editor and no place
                // in its group.
                LOGGER.warn("no configuration for trigger " + descriptor.getId());
            }
        }

        final JTabbedPane tabbedPane = new JTabbedPane();
        for (Map.Entry<String, List<TriggerGroup>> tab : TAB_GROUPS.entrySet()) {
            final JPanel tabPanel = new JPanel(new MigLayout("", "[grow]", ""));
            for (TriggerGroup group : tab.getValue()) {
                // Null when no editable trigger of this group came from the manager; the group is
                // then left out rather than shown as an empty box. A tab whose groups all lack
                // triggers is still added, empty.
                final List<TriggerDescriptor> descriptors = descriptorsByGroup.get(group);
                if (descriptors == null) {
                    continue;
                }
                // Each editor fills one row of this panel: a check box across two cells, then
                // either the threshold label and field or an empty two-cell spacer, then the
                // severity box, which ends the row.
                final JPanel groupPanel = new JPanel(new MigLayout("", "[][grow][][]", ""));
                groupPanel.setBorder(BorderFactory.createTitledBorder(group.getDisplayName()));
                for (TriggerDescriptor descriptor : descriptors) {
                    // Cannot be null: a descriptor reaches descriptorsByGroup only after its
                    // editor has been put in the map.
                    editors.get(descriptor.getId()).addComponents(groupPanel);
                }
                tabPanel.add(groupPanel, "growx, wrap");
            }
            // Each tab scrolls, since a tab's groups can be taller than the 750 by 550 preferred
            // size.
            tabbedPane.addTab(tab.getKey(), new JScrollPane(tabPanel));
        }
        // The custom tab always comes last, after the four built-in tabs.
        tabbedPane.addTab(CUSTOM_TAB, createCustomTriggerPanel());

        // indexOfTab gives -1 for an unknown title, the same as a null name, so both leave the
        // first tab selected. For example, CUSTOM_TAB gives index 4.
        final int initialIndex = initialTabName == null ? -1 : tabbedPane.indexOfTab(initialTabName);
        if (initialIndex >= 0) {
            tabbedPane.setSelectedIndex(initialIndex);
        }
        tabbedPane.setPreferredSize(new Dimension(750, 550));
        return tabbedPane;
    }

    private JComponent createCustomTriggerPanel() {
        // Loaded once, when the panel is built. After that the model only changes alongside the
        // manager.
        for (ContextTriggerConfig config : alertsManager.getContextTriggerConfigs()) {
            customModel.addElement(config);
        }
        final JList<ContextTriggerConfig> list = new JList<>(customModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Each custom trigger is shown by its configuration display string rather than its
                // toString.
                final Object shown = value instanceof ContextTriggerConfig
                        ? ((ContextTriggerConfig) value).getConfigurationDisplayString() : value;
                return super.getListCellRendererComponent(l, shown, index, isSelected, cellHasFocus);
            }
        });

        final JButton addButton = new JButton("Add...");
        // A null old config tells editCustomTrigger to add only, with nothing to replace.
        addButton.addActionListener(e -> editCustomTrigger(null));
        final JButton editButton = new JButton("Edit...");
        editButton.addActionListener(e -> {
            // With no selection the click does nothing; the selection listener also keeps the
            // button disabled then.
            if (list.getSelectedValue() != null) {
                editCustomTrigger(list.getSelectedValue());
            }
        });
        final JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> {
            final ContextTriggerConfig selected = list.getSelectedValue();
            // Only a Yes answer removes the trigger, from the manager first and then from the
            // list. This happens at once, not on OK, so Cancel does not bring it back.
            if (selected != null && JOptionPane.showConfirmDialog(this, "Remove the selected custom trigger?",
                    "Remove Custom Trigger", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                alertsManager.removeContextTriggerConfig(selected);
                customModel.removeElement(selected);
            }
        });
        // Both start disabled because the list starts with no selection; the listener below
        // enables them while a row is selected.
        editButton.setEnabled(false);
        removeButton.setEnabled(false);
        list.addListSelectionListener(e -> {
            editButton.setEnabled(list.getSelectedValue() != null);
            removeButton.setEnabled(list.getSelectedValue() != null);
        });

        final JPanel buttons = new JPanel(new MigLayout("insets 0", "[]", "[][][]"));
        buttons.add(addButton, "growx, wrap");
        buttons.add(editButton, "growx, wrap");
        buttons.add(removeButton, "growx");

        final JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    /** Adds a custom trigger, or replaces oldConfig with the edited one. */
    private void editCustomTrigger(ContextTriggerConfig oldConfig) {
        // The custom trigger dialog gets a copy of the current list rather than the model itself.
        final List<ContextTriggerConfig> current = new ArrayList<>();
        for (int i = 0; i < customModel.getSize(); i++) {
            current.add(customModel.get(i));
        }
        // A null result leaves both the manager and the list unchanged. A result may hold several
        // configs, and each is added.
        final List<ContextTriggerConfig> result = CustomTriggerDialog.showDialog(this, getInterfaceMap(), current,
                oldConfig, services);
        if (result == null) {
            return;
        }
        // On edit, the old config is removed from the manager and the model before the new ones
        // are added, so the edited trigger replaces it. The replacement is appended at the end of
        // the list rather than kept at its old position.
        if (oldConfig != null) {
            alertsManager.removeContextTriggerConfig(oldConfig);
            customModel.removeElement(oldConfig);
        }
        for (ContextTriggerConfig config : result) {
            alertsManager.addContextTriggerConfig(config);
            customModel.addElement(config);
        }
    }

    /** The host name of every device with its monitored interfaces. */
    private Map<String, List<String>> getInterfaceMap() {
        final SdfConfigManager configManager = services.getSdfConfigManager();
        final Map<String, List<String>> interfaceMap = new HashMap<>();
        // Devices lacking either their info or their settings are left out. Entries are keyed by
        // host name, so a later device with the same host name replaces an earlier one's entry.
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            final DeviceSettings settings = configManager.getDeviceSettings(serial);
            if (deviceInfo != null && settings != null) {
                // The names are copied into a new list, so the map holds its own list and not the
                // settings' collection.
                interfaceMap.put(deviceInfo.getHostName(), new ArrayList<>(settings.getSelectedInterfaceNames()));
            }
        }
        return interfaceMap;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // OK closes the dialog only when save succeeds. On failure the dialog stays open with the
        // edits kept, so the user can retry or cancel.
        okAction = new ActionBean().setName("OK").setActionListener(e -> {
            if (save()) {
                setDialogResult(RESULT_AFFIRMED);
                setVisible(false);
            }
        });
        // Cancel drops unsaved built-in edits. Custom trigger changes were already sent to the
        // manager and stay.
        final ActionBean cancelAction = new ActionBean().setName("Cancel").setActionListener(e -> {
            setDialogResult(RESULT_CANCELLED);
            setVisible(false);
        });
        buttonPanel.addButton(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.addButton(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
        // OK and Cancel are registered as the dialog's default and default cancel actions, so
        // keyboard confirm and dismiss use the same handlers as the buttons.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        // Sets OK's starting state from the editors built so far, so an invalid loaded threshold
        // can disable OK before any edit.
        updateOkAction();
        return buttonPanel;
    }

    private void updateOkAction() {
        if (okAction == null) {
            return;
        }
        // A single invalid editor is enough to disable OK. For example, a threshold typed as
        // "abc", or one outside the sample's range, makes isValid false.
        for (TriggerEditor editor : editors.values()) {
            if (!editor.isValid()) {
                okAction.setEnabled(false);
                return;
            }
        }
        okAction.setEnabled(true);
    }

    /** Saves every changed built-in trigger; false when the server refused one. */
    private boolean save() {
        // An exception coming out of runWithProgressWindow is logged and shown to the user, and
        // save returns false so OK keeps the dialog open.
        try {
            UiUtils.runWithProgressWindow(() -> {
                // Editors are written one at a time. If one fails, those before it are already
                // saved and marked clean while the rest stay changed, so a retry writes only the
                // remainder.
                for (TriggerEditor editor : editors.values()) {
                    if (!editor.isChanged()) {
                        continue;
                    }
                    final TriggerConfig config = editor.getConfig();
                    alertsManager.setStaticTriggerConfig(config);
                    // Saving a changed drop rate editor also copies its enabled flag and severity
                    // onto each hidden PfR trigger, whose stored thresholds stay as they were.
                    // Nothing is copied when drop rate itself is unchanged.
                    if (config.getId().equals(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId())) {
                        for (TriggerId hiddenId : HIDDEN_PFR_TRIGGER_IDS) {
                            alertsManager.setStaticTriggerConfig(alertsManager.getStaticTriggerConfig(hiddenId)
                                    .setEnabled(config.isEnabled()).setSyslogSeverity(config.getSyslogSeverity()));
                        }
                    }
                    // A row is marked clean only after its writes succeed, so a row that failed is
                    // written again on the next OK.
                    editor.markClean();
                }
                return null;
            }, this, "Saving alert settings...");
            return true;
        } catch (Exception e) {
            LOGGER.error("failed to save the alert trigger settings", e);
            JOptionPane.showMessageDialog(this, "The alert settings could not be saved.\n" + e.getMessage(),
                    "Configure Alerts", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * The editing row of one built-in trigger: whether it is enabled, its threshold (for triggers
     * that compare a sample against one) and the syslog severity of its alerts. getConfig gives
     * the trigger's configuration as currently edited.
     */
    public static class TriggerEditor {

        private final TriggerDescriptor descriptor;
        private final TriggerSampleDescriptor<?> sampleDescriptor;
        private final JCheckBox enabledCheckBox = new JCheckBox();
        private final JTextField thresholdField = new JTextField(8);
        private final JComboBox<SyslogSeverity> severityComboBox = new JComboBox<>(SyslogSeverity.values());
        /**
         * Captured before any edit, so an invalid field that turned pink can go back to its own
         * color.
         */
        private final Color normalBackground = thresholdField.getBackground();
        /**
         * baseConfig is what getConfig applies the row's current values to. cleanConfig is the
         * last saved result that isChanged compares against. markClean moves both forward
         * together.
         */
        private TriggerConfig baseConfig;
        private TriggerConfig cleanConfig;
        /**
         * Holds a single listener; a second call to setChangeListener replaces the first.
         */
        private ChangeListener changeListener;

        public TriggerEditor(TriggerDescriptor descriptor, TriggerConfig config) {
            this.descriptor = descriptor;
            // Null for triggers without a threshold. Such a trigger's field is disabled and left
            // out of its row, and it always passes isValid.
            this.sampleDescriptor = descriptor.getTriggerSampleDescriptor();
            this.baseConfig = config;
            enabledCheckBox.setText(descriptor.getName());
            enabledCheckBox.setSelected(config.isEnabled());
            severityComboBox.setRenderer(new javax.swing.DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    final Object shown = value instanceof SyslogSeverity ? ((SyslogSeverity) value).getDisplayName() : value;
                    return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
                }
            });
            // A null stored severity leaves the combo box on its first value, which getConfig then
            // applies as the severity.
            if (config.getSyslogSeverity() != null) {
                severityComboBox.setSelectedItem(config.getSyslogSeverity());
            }
            // A null threshold shows an empty field, which parses to nothing. A threshold trigger
            // with no stored value therefore starts out invalid, and OK starts disabled.
            thresholdField.setText(config.getThresholdValue() == null ? "" : config.getThresholdValue().toString());
            thresholdField.setEnabled(sampleDescriptor != null);
            if (sampleDescriptor != null) {
                thresholdField.setToolTipText("From " + sampleDescriptor.getMinValue() + " to " + sampleDescriptor.getMaxValue());
            }
            // cleanConfig comes from getConfig rather than from the stored config, so defaults
            // filled in above, such as the first severity, do not make a fresh row count as
            // changed.
            this.cleanConfig = getConfig();

            // Listeners are attached only after the initial values are set, so setting those
            // values fires no change events.
            enabledCheckBox.addItemListener(e -> fireChanged());
            severityComboBox.addActionListener(e -> fireChanged());
            thresholdField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    fireChanged();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    fireChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    fireChanged();
                }
            });
        }

        /** Adds the row to a panel laid out by MigLayout, ending the row. */
        public void addComponents(JPanel panel) {
            panel.add(enabledCheckBox, "span 2");
            if (sampleDescriptor != null) {
                panel.add(new JLabel("Threshold"));
                panel.add(thresholdField);
            } else {
                panel.add(new JLabel(), "span 2");
            }
            panel.add(severityComboBox, "wrap");
        }

        /** Told whenever the row is edited. */
        public void setChangeListener(ChangeListener changeListener) {
            this.changeListener = changeListener;
        }

        private void fireChanged() {
            // The field is pink while its text is not a valid threshold, and returns to its own
            // color once it is.
            thresholdField.setBackground(isValid() ? normalBackground : Color.PINK);
            if (changeListener != null) {
                changeListener.stateChanged(new ChangeEvent(this));
            }
        }

        public TriggerDescriptor getDescriptor() {
            return descriptor;
        }

        /** The configuration as edited; an unreadable threshold keeps the last saved one. */
        public TriggerConfig getConfig() {
            // Starts from baseConfig, so an empty or unreadable threshold keeps the base value.
            // For example, with a saved threshold of 80 and the field holding "x", the result
            // still has 80.
            TriggerConfig config = baseConfig.setEnabled(enabledCheckBox.isSelected());
            final SyslogSeverity severity = (SyslogSeverity) severityComboBox.getSelectedItem();
            if (severity != null) {
                config = config.setSyslogSeverity(severity);
            }
            final Comparable<?> threshold = parseThreshold();
            if (threshold != null) {
                config = config.setThresholdValue(threshold);
            }
            return config;
        }

        /** A trigger with a threshold is valid when the threshold is a number within its range. */
        public boolean isValid() {
            // For an Integer sample ranging from 0 to 100, "50" is valid, while "150" and "5.5"
            // are not.
            return sampleDescriptor == null || parseThreshold() != null;
        }

        public boolean isChanged() {
            // Depends on TriggerConfig equality, so a threshold typed back to its saved value
            // counts as unchanged.
            return !getConfig().equals(cleanConfig);
        }

        /** The edited configuration becomes the saved one. */
        public void markClean() {
            // baseConfig also takes the saved values, so a later unreadable threshold falls back
            // to this newly saved one.
            baseConfig = getConfig();
            cleanConfig = baseConfig;
        }

        /**
         * Changes made through these setters fire the same listeners as user edits, so the
         * highlighting and OK's state follow them.
         */
        public void setEnabled(boolean enabled) {
            enabledCheckBox.setSelected(enabled);
        }

        public void setSeverity(SyslogSeverity severity) {
            severityComboBox.setSelectedItem(severity);
        }

        public void setValue(String value) {
            thresholdField.setText(value);
        }

        /** The threshold entered, of the sample's type and within its range, or null. */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Comparable<?> parseThreshold() {
            if (sampleDescriptor == null) {
                return null;
            }
            // Surrounding spaces are ignored; for example, " 42 " reads as 42.
            final String text = thresholdField.getText().trim();
            final Class<?> type = sampleDescriptor.getSampleType();
            final Comparable value;
            try {
                // Only the six boxed number types are parsed. A sample of any other type never
                // gives a threshold, so its trigger can never be valid.
                if (type == Integer.class) {
                    value = Integer.valueOf(text);
                } else if (type == Long.class) {
                    value = Long.valueOf(text);
                } else if (type == Short.class) {
                    value = Short.valueOf(text);
                } else if (type == Byte.class) {
                    value = Byte.valueOf(text);
                } else if (type == Float.class) {
                    value = Float.valueOf(text);
                } else if (type == Double.class) {
                    value = Double.valueOf(text);
                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            // The raw Comparable casts let the parsed value be compared with the bounds. A null
            // bound leaves that side of the range open.
            final Comparable min = (Comparable) sampleDescriptor.getMinValue();
            final Comparable max = (Comparable) sampleDescriptor.getMaxValue();
            // Both bounds are inclusive: for a range of 1 to 10, 1 and 10 pass, while 0 and 11
            // give null.
            if ((min != null && value.compareTo(min) < 0) || (max != null && value.compareTo(max) > 0)) {
                return null;
            }
            return value;
        }
    }
}
