/*
 * Runs a modal dialog that adds or edits alert triggers tied to a context: an interface, a QoS
 * class, an NBAR protocol, or a named flow filter. A type combo box swaps in one of four
 * sub-panels, and each one builds ContextTriggerConfig objects from its own fields. Every field
 * listener calls the current sub-panel's isValidConfig and uses the result to enable or disable
 * one shared OK action. showDialog builds the dialog, fills it from the old config when editing,
 * and shows it modally. It returns the sub-panel's configs only if OK was pressed and the input
 * still validates; otherwise it returns null. Duplicates are checked against the ids and configs
 * the caller passed in.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabelBuilder;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerUtils;
import com.melritix.lanet.commons.core.alerts.trigger.DeviceInterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.FlowTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.InterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerSampleDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import net.miginfocom.swing.MigLayout;

public class CustomTriggerDialog extends StandardDialog {
    /**
     * Hint shown over an empty, unfocused filter field. It is markup for StyledLabelBuilder: the
     * backslash keeps the colon after "Example" as literal text, and the trailing annotation
     * styles the hint.
     */
    private static final String ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT = " { Example\\: device = router1 & wan:f:gray}";
    /**
     * Holds the type row in NORTH and the active sub-panel in CENTER. The type listener removes
     * and re-adds the CENTER component whenever the selection changes.
     */
    private JPanel contentPanel;
    /**
     * The sub-panel showDialog queries after the dialog closes. It is set in createContentPanel
     * and replaced on every type change, so it always matches the panel on screen.
     */
    private SubPanel currentSubPanel;
    /**
     * Null in add mode and non-null in edit mode. Every duplicate check branches on this, and so
     * do the dialog title and the flow editor preload.
     */
    private ContextTriggerConfig oldConfig;

    /**
     * The four kinds of trigger offered in the type combo. The label is what the labeled list
     * renderer shows.
     */
    private static enum TriggerType implements Labeled, Serializable {
        CLASS("Class"),
        NBAR("NBAR"),
        INTERFACE("Interface"),
        FLOW("Flow");

        private final String label;

        private TriggerType(final String label) {
            this.label = label;
        }

        public String getDisplayName() {
            return label;
        }
    }

    /**
     * The traffic choice for a class trigger. generateTriggerId turns PRE, POST and DROP into the
     * QoS class pre, post and drops-context trigger ids.
     */
    private static enum ClassTrafficType implements Labeled, Serializable {
        PRE("Pre"),
        POST("Post"),
        DROP("Drop");

        private final String label;

        private ClassTrafficType(final String label) {
            this.label = label;
        }

        public String getDisplayName() {
            return label;
        }

    }

    private static enum NbarTrafficType implements Labeled, Serializable {
        PRE("Pre"),
        POST("Post");

        private final String label;

        private NbarTrafficType(final String label) {
            this.label = label;
        }

        public String getDisplayName() {
            return label;
        }
    }

    /**
     * The constructor fills this before any listener exists. Items are added in a fixed order, so
     * INTERFACE is always first and is selected by default.
     */
    private final JComboBox<TriggerType> typeComboBox = new JComboBox<TriggerType>();
    /**
     * Set only by the OK action. Cancel and the confirmed window close leave it false, which makes
     * showDialog return null.
     */
    private boolean affirmativeAction = false;
    /**
     * Starts disabled and is switched only by the sub-panel listeners and the type listener. All
     * of those dereference it, so none of them may fire before createButtonPanel has run.
     */
    private Action okAction;
    /**
     * Ids of every config passed in, one per config and in the same order. triggerIdExists uses
     * them to reject a new id that collides with an existing trigger.
     */
    private List<ContextTriggerId> currentIds;
    /**
     * Maps device name to that device's interface names. It feeds the interface panel's two
     * combos.
     */
    private final Map<String, List<String>> interfaceMap;
    private final ClientServices clientServices;
    private CSPAlertsManager alertsManager;
    /**
     * Owner window for the "Loading..." progress windows the flow panel opens.
     */
    private Dialog parentDialog;
    /**
     * The configs passed by the caller. The flow panel scans them to find name clashes and to
     * reload the enabled editors of a flow being edited.
     */
    private final Collection<ContextTriggerConfig> currentConfigs;

    /**
     * Private, so showDialog is the only way in. This constructor only records state and fills the
     * type combo. The panels are built later by the StandardDialog create* callbacks.
     */
    private CustomTriggerDialog(final Dialog parentDialog, final Map<String, List<String>> interfaceMap, final Collection<ContextTriggerConfig> configs, final ContextTriggerConfig oldConfig, final ClientServices services) {

        // A null oldConfig gives the "Add" title; anything else gives the "Edit" title.
        super(parentDialog, (oldConfig == null) ? "Add Custom Trigger" : "Edit Custom Trigger");

        setModal(true);
        setResizable(true);
        // The window close button does nothing by itself. The listener below asks for confirmation
        // first.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.parentDialog = parentDialog;

        // INTERFACE is always offered. CLASS and NBAR appear only when the license enables QoS
        // monitoring, and FLOW only when it enables NetFlow. For example, a NetFlow-only license
        // gives the list INTERFACE, FLOW.
        typeComboBox.addItem(TriggerType.INTERFACE);
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled()) {
            typeComboBox.addItem(TriggerType.CLASS);
            typeComboBox.addItem(TriggerType.NBAR);
        }
        if (services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled()) {
            typeComboBox.addItem(TriggerType.FLOW);
        }

        // Closing the window asks before discarding. If the answer is No, the dialog stays open.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmCloseDialog();
            }
        });

        // Only the ids are kept, frozen into an immutable list. Three configs give three ids,
        // including repeats if two configs share an id.
        ImmutableListBuilder<ContextTriggerId> triggerListBuilder = new ImmutableListBuilder<ContextTriggerId>();
        for (ContextTriggerConfig config : configs) {
            triggerListBuilder.add(config.getId());
        }

        currentIds = triggerListBuilder.freeze();

        this.oldConfig = oldConfig;
        this.interfaceMap = interfaceMap;
        this.clientServices = services;
        this.currentConfigs = configs;
        this.alertsManager = services.getAlertsManager();
    }

    /**
     * Returns the sub-panel's configs on a confirmed, valid OK, or null on cancel, on a confirmed
     * close, or on input that is no longer valid. oldConfig selects edit mode and must be one of
     * the kinds getTriggerType recognises.
     */
    public static List<ContextTriggerConfig> showDialog(final Dialog parentDialog, final Map<String, List<String>> interfaceMap, final Collection<ContextTriggerConfig> configs, final ContextTriggerConfig oldConfig, final ClientServices services) {
        final CustomTriggerDialog dialog = new CustomTriggerDialog(parentDialog, interfaceMap, configs, oldConfig, services);
        // initializeForEdit uses currentSubPanel and the type listener that createContentPanel
        // sets up. This first pack has to come before it so those exist.
        dialog.pack();
        if (oldConfig != null) {
            // Selecting the old config's type may swap in a new sub-panel, and that panel is then
            // filled from oldConfig.
            dialog.initializeForEdit();
        }
        // Packs again so the window fits whichever sub-panel edit mode left in place.
        dialog.pack();
        UiUtils.centerWindow(dialog);
        // The dialog is modal, so this call blocks until OK, Cancel or a confirmed close hides it.
        dialog.setVisible(true);

        // Validation runs again after the dialog closes. Even after OK, input that no longer
        // validates makes the result null.
        if (dialog.affirmativeAction && dialog.currentSubPanel.isValidConfig()) {
            return dialog.currentSubPanel.getTriggerConfigs();
        }

        return null;
    }

    /**
     * Asks the user before discarding changes. A Yes answer hides and disposes the dialog, and the
     * method returns whether Yes was chosen. affirmativeAction is untouched, so showDialog returns
     * null afterwards.
     */
    private boolean confirmCloseDialog() {
        int result = JOptionPane.showConfirmDialog(this, "Proceeding will discard any changes. Proceed?", "Discard Changes", JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            setVisible(false);
            dispose();
        }
        return (result == JOptionPane.YES_OPTION);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();

        buttonPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

        okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                affirmativeAction = true;
                setVisible(false);
                dispose();
            }
        });

        // OK stays disabled until a sub-panel listener finds the input valid, so a blank form
        // cannot be confirmed.
        okAction.setEnabled(false);

        // Cancel closes at once, with no confirmation, unlike the window close button.
        final Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        buttonPanel.add(new JButton(okAction), "AFFIRMATIVE");
        buttonPanel.add(new JButton(cancelAction), "CANCEL");
        // These are registered as the dialog's default and default-cancel actions, so the
        // dialog-level bindings run the same OK and Cancel code.
        this.setDefaultAction(okAction);
        this.setDefaultCancelAction(cancelAction);

        return buttonPanel;
    }

    @Override
    public JComponent createContentPanel() {
        final BorderLayout layout = new BorderLayout();
        final JPanel panel = new JPanel(layout);
        contentPanel = panel;
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Builds a fresh sub-panel for the reported item, so fields typed under another type are
        // dropped. For FLOW this includes the editor loading done in createFlowTriggersPanel.
        typeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                final SubPanel newPanel;
                switch ((TriggerType) e.getItem()) {
                    case CLASS:
                        newPanel = makeClassTriggerPanel();
                        break;
                    case INTERFACE:
                        newPanel = makeInterfaceTriggerPanel();
                        break;
                    case NBAR:
                        newPanel = makeNbarTriggerPanel();
                        break;
                    case FLOW:
                        newPanel = makeFlowTriggerPanel();
                        break;
                    default:
                        // Only reachable if a TriggerType constant were added to the enum without
                        // a case here.
                        throw new IllegalArgumentException("unhandled trigger type: " + e.getItem());
                }
                // Removes the old panel before adding the new one, so CENTER never holds two
                // panels at once.
                if (currentSubPanel != null) {
                    contentPanel.remove(currentSubPanel);
                }
                contentPanel.add(newPanel, BorderLayout.CENTER);
                contentPanel.invalidate();
                currentSubPanel = newPanel;
                // The new panel starts empty, so OK is disabled until its own listeners validate
                // it. pack then resizes the window to the new panel.
                okAction.setEnabled(false);
                pack();
            }
        });

        typeComboBox.setRenderer(Renderers.<TriggerType>getLabeledListCellRenderer());

        // The initial sub-panel is built here. In edit mode, choosing INTERFACE again fires no
        // change, so this same panel is the one filled from oldConfig.
        currentSubPanel = makeInterfaceTriggerPanel();

        final JPanel typePanel = new JPanel(new BorderLayout());
        final JLabel typeLabel = new JLabel("Type");
        typeLabel.setBorder(new EmptyBorder(6, 6, 6, 6));
        typePanel.add(typeLabel, BorderLayout.WEST);
        typePanel.add(typeComboBox, BorderLayout.CENTER);
        panel.add(typePanel, BorderLayout.NORTH);

        panel.add(currentSubPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Selects the type matching oldConfig, which may replace currentSubPanel through the type
     * listener, and then fills whichever panel is current. The order matters, because filling
     * before selecting would fill a panel that is about to be thrown away.
     */
    private void initializeForEdit() {
        final TriggerType triggerType = getTriggerType(oldConfig);
        typeComboBox.setSelectedItem(triggerType);
        currentSubPanel.initializeForEdit(oldConfig);
    }

    /**
     * Works out the panel type from the trigger id string, or, for flow triggers, from the
     * context's class. For example, id "QOS_CLASS_DROPS_CONTEXT" gives CLASS, while an id matching
     * none of the strings but carrying a FlowTriggerContext gives FLOW. Anything else throws
     * IllegalArgumentException.
     */
    private TriggerType getTriggerType(final ContextTriggerConfig triggerConfig) {
        String id = triggerConfig.getId().getTriggerId().getIdString();
        if (id.equals("QOS_CLASS_PRE") || id.equals("QOS_CLASS_POST") || id.equals("QOS_CLASS_DROPS_CONTEXT")) {
            return TriggerType.CLASS;
        } else if (id.equals("NBAR")) {
            return TriggerType.NBAR;
        } else if (id.equals("INTERFACE")) {
            return TriggerType.INTERFACE;
        } else if (triggerConfig.getId().getContext() instanceof FlowTriggerContext) {
            return TriggerType.FLOW;
        } else {
            throw new IllegalArgumentException("unknown trigger id: " + id);
        }
    }

    private SubPanel makeClassTriggerPanel() {
        return new ClassTriggerPanel();
    }

    private SubPanel makeInterfaceTriggerPanel() {
        return new InterfaceTriggerPanel();
    }

    private SubPanel makeNbarTriggerPanel() {
        return new NbarTriggerPanel();
    }

    private SubPanel makeFlowTriggerPanel() {
        return new FlowTriggerPanel();
    }

    /**
     * Returns true when the id equals any id in currentIds. The class, NBAR and interface panels
     * use this for duplicate checks.
     */
    private boolean triggerIdExists(final ContextTriggerId triggerId) {
        return currentIds.contains(triggerId);
    }

    /**
     * Contract for each trigger panel: getTriggerConfigs builds the result, isValidConfig drives
     * the OK action, and initializeForEdit loads an existing config. It also provides the shared
     * hint overlay for filter fields.
     */
    private abstract class SubPanel extends JPanel {

        public abstract List<ContextTriggerConfig> getTriggerConfigs();
        public abstract boolean isValidConfig();
        public abstract void initializeForEdit(ContextTriggerConfig config);

        /**
         * Wraps the filter field in an overlay that shows the example hint only while the field is
         * empty. Callers must add the returned wrapper to their layout in place of the field.
         */
        public DefaultOverlayable setupOverlayForFlexSearchField(final FlexSearchTextField flexSearchTextField) {
            final DefaultOverlayable overlayTextField = new DefaultOverlayable(flexSearchTextField);

            flexSearchTextField.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(final FocusEvent e) {
                    // The hint always hides while the field has focus, so it never covers the
                    // caret.
                    overlayTextField.setOverlayVisible(false);
                }

                @Override
                public void focusLost(final FocusEvent e) {
                    // On focus loss the hint reappears only if the field is empty. For example,
                    // typing "a" and tabbing away keeps it hidden.
                    overlayTextField.setOverlayVisible(flexSearchTextField.getDocument().getLength() == 0);
                }
            });

            flexSearchTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    // Deleting down to zero characters shows the hint again, even while the field
                    // still has focus.
                    if (flexSearchTextField.getDocument().getLength() == 0) {
                        overlayTextField.setOverlayVisible(true);
                    }
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    if (flexSearchTextField.getDocument().getLength() > 0) {
                        overlayTextField.setOverlayVisible(false);
                    }
                }

                // Changes to attributes alone do not alter the length, so the hint state stays as
                // it is.
                @Override
                public void changedUpdate(DocumentEvent e) {
                    //no-op
                }
            });

            // The hint label is anchored at the field's left edge, where typed text would begin.
            overlayTextField.addOverlayComponent(StyledLabelBuilder.createStyledLabel(ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT), SwingConstants.WEST);

            return overlayTextField;
        }
    }


     /**
      * Builds a new model for each call so every operator combo keeps its own selection. ALWAYS is
      * left out, so users must pick a real comparison. The flow panel falls back to ALWAYS only
      * when a trigger has no sample descriptor.
      */
     private ComboBoxModel<ComparisonFunction> getValues() {
        final DefaultComboBoxModel<ComparisonFunction> defaultComboBoxModel = new DefaultComboBoxModel<ComparisonFunction>();
        for (ComparisonFunction function : ComparisonFunction.values()) {
            if (function != ComparisonFunction.ALWAYS) {
                defaultComboBoxModel.addElement(function);
            }
        }
        return defaultComboBoxModel;
    }

    /**
     * Panel for a QoS class trigger: class name, filter, direction, traffic type, threshold,
     * operator and severity. It always produces exactly one config.
     */
    private class ClassTriggerPanel extends SubPanel {
        /**
         * Both text fields use the same pair of float formatters, the first as the default and the
         * second for display.
         */
        private final DefaultFormatterFactory floatFormatterFactory = new DefaultFormatterFactory(Formatters.getFloatFormatter(0, 2, true, false), Formatters.getFloatFormatter(0, 2, true, true));
        /**
         * Accepts 1 to 40 printable, non-space ASCII characters. For example, "gold" passes, while
         * "gold class" fails because of the space. The same validator backs the field's formatter
         * and isValidConfig.
         */
        private final Validator<String> classNameValidator = (Validator) new RegexValidator("[\\x21-\\x7e]{1,40}");
        private final DefaultFormatter classNameFormatter = Formatters.getStringFormatter(classNameValidator);
        private final JFormattedTextField classNameTextField = new JFormattedTextField(classNameFormatter);
        /**
         * Lower bound 0 and a null upper bound. isValidConfig rejects any threshold below 0.
         */
        private final Validator<Float> valueValidator = new RangeValidator<Float>(Float.valueOf(0.0F), null);

        private final FlexSearchTextField filterTextField;
        private final JComboBox<InterfaceDirection> directionComboBox = new JComboBox<InterfaceDirection>(InterfaceDirection.values());
        private final JComboBox<ClassTrafficType> trafficTypeComboBox = new JComboBox<ClassTrafficType>(ClassTrafficType.values());
        private final JComboBox<ComparisonFunction> operatorComboBox = new JComboBox<ComparisonFunction>(getValues());
        private final JFormattedTextField valueTextField = new JFormattedTextField(floatFormatterFactory);
        private final JComboBox<SyslogSeverity> severityComboBox = new JComboBox<SyslogSeverity>(SyslogSeverity.values());
        private final JLabel unitLabel;

        /**
         * The overlay wrapper goes into the layout; the bare filterTextField does not.
         */
        private DefaultOverlayable filterTextFieldOverlay;

        public ClassTriggerPanel() {
            super();

            // The filter field is white and 20 columns wide like the other text fields. It is
            // wrapped in the hint overlay before the layout refers to it.
            filterTextField = new FlexSearchTextField(clientServices, false, true, true);
            filterTextField.setBackground(Color.white);
            filterTextFieldOverlay = setupOverlayForFlexSearchField(filterTextField);

            classNameTextField.setColumns(20);
            filterTextField.setColumns(20);
            valueTextField.setColumns(20);
            // The "value" property changes only when the formatter commits the text. An empty name
            // or an empty threshold field disables OK without running the full check.
            classNameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    String value = (String) e.getNewValue();
                    if ((value == null) || value.isEmpty() || valueTextField.getText().isEmpty()) {
                        okAction.setEnabled(false);
                    } else {
                        okAction.setEnabled(isValidConfig());
                    }
                }
            });

            // Filter edits re-validate on every keystroke, because the filter is part of the
            // trigger id and is also checked by isValidInput.
            filterTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });

            valueTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            directionComboBox.setRenderer(Renderers.<InterfaceDirection>getLabeledListCellRenderer());
            directionComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });

            trafficTypeComboBox.setRenderer(Renderers.<ClassTrafficType>getLabeledListCellRenderer());
            // The traffic type picks the trigger id, so changing it can create or clear a
            // duplicate. That is why it re-validates.
            trafficTypeComboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    unitLabel.setText("kbps");
                    okAction.setEnabled(isValidConfig());
                }
            });
            operatorComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

            // New class triggers default to WARNING severity.
            severityComboBox.setSelectedItem(SyslogSeverity.WARNING);
            severityComboBox.setRenderer(Renderers.<SyslogSeverity>getLabeledListCellRenderer());

            final JLabel classNameLabel = new JLabel("Class name");
            final JLabel filterLabel = new JLabel("Filter");
            final JLabel directionLabel = new JLabel("Direction");
            final JLabel trafficTypeLabel = new JLabel("Traffic type");
            final JLabel operatorLabel = new JLabel("Operator");
            final JLabel valueLabel = new JLabel("Value");
            final JLabel severityLabel = new JLabel("Syslog Severity");
            unitLabel = new JLabel("kbps");

            // Two columns: labels on the left, editors on the right, with the kbps unit beside the
            // threshold field. The vertical group lines up each label with its editor row by row.
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                            .addComponent(filterLabel)
                            .addComponent(classNameLabel)
                            .addComponent(directionLabel)
                            .addComponent(trafficTypeLabel)
                            .addComponent(operatorLabel)
                            .addComponent(valueLabel)
                            .addComponent(severityLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup()
                            .addComponent(filterTextFieldOverlay)
                            .addComponent(classNameTextField)
                            .addComponent(directionComboBox)
                            .addComponent(trafficTypeComboBox)
                            .addComponent(operatorComboBox)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(valueTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(unitLabel)
                            )
                            .addComponent(severityComboBox)
                        )
                );
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(filterLabel)
                                .addComponent(filterTextFieldOverlay)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(classNameLabel)
                                .addComponent(classNameTextField)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(directionLabel)
                                .addComponent(directionComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(trafficTypeLabel)
                                .addComponent(trafficTypeComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(operatorLabel)
                                .addComponent(operatorComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(valueLabel)
                                .addComponent(valueTextField)
                                .addComponent(unitLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(severityLabel)
                                .addComponent(severityComboBox)
                        )
                    .addContainerGap()
                );
        }

        /**
         * Builds the key used for duplicate checks and for the result. Trigger id comes from the
         * traffic type, the trimmed filter is added, and the context is the class name plus
         * direction. For example, "gold", IN, POST and filter " site=a " give the QOS_CLASS_POST
         * id with filter "site=a". The same inputs with another filter give a different key.
         */
        private ContextTriggerId generateTriggerId() {
            final TriggerId triggerId;
            switch ((ClassTrafficType) trafficTypeComboBox.getSelectedItem()) {
                case PRE:
                    triggerId = Triggers.QOS_CLASS_PRE.getId();
                    break;
                case POST:
                    triggerId = Triggers.QOS_CLASS_POST.getId();
                    break;
                case DROP:
                    triggerId = Triggers.QOS_CLASS_DROPS_CONTEXT.getId();
                    break;
                default:
                    triggerId = null;
                    //unhandled class traffic type
                    break;
            }

            // With no class name there is no key, so this returns null.
            if (classNameTextField.getText().isEmpty()) {
                return null;
            }
            return ContextTriggerId.getContextTriggerId(triggerId, filterTextField.getText().trim(), new InterfaceDirectionTriggerContext(classNameTextField.getText(), (InterfaceDirection) directionComboBox.getSelectedItem()));
        }

        @Override
        public List<ContextTriggerConfig> getTriggerConfigs() {
            return Arrays.asList(new ContextTriggerConfig(generateTriggerId(), (Float) valueTextField.getValue(), (ComparisonFunction) operatorComboBox.getSelectedItem(), true, (SyslogSeverity) severityComboBox.getSelectedItem(), filterTextField.getText().trim()));
        }

        @Override
        public boolean isValidConfig() {
            final String className = classNameTextField.getText();

            if (valueTextField.getText().isEmpty()) {
                return false;
            }

            // Reads the committed value rather than the raw text, so the range check sees the
            // formatter's parsed number.
            final float value = ((Float) valueTextField.getValue()).floatValue();
            final ContextTriggerId triggerId = generateTriggerId();
            // In add mode, any key already in use fails. In edit mode, keeping the edited config's
            // own key is allowed, but changing to another existing key fails. For example, editing
            // key K with K unchanged passes, while switching to an existing K2 fails.
            if ((oldConfig == null && triggerIdExists(triggerId))
                    || ((oldConfig != null)
                        && !oldConfig.getId().equals(triggerId)
                        && triggerIdExists(triggerId))) {
                return false;
            }
            // The name is checked again with the regex because the raw text can differ from the
            // last committed value.
            return classNameValidator.validate(className) && valueValidator.validate(value) && filterTextField.isValidInput();
        }

        @Override
        public void initializeForEdit(ContextTriggerConfig config) {
            final ContextTriggerId triggerId = config.getId();
            final InterfaceDirectionTriggerContext context = (InterfaceDirectionTriggerContext) triggerId.getContext();
            classNameTextField.setText(context.getIdentifier());
            directionComboBox.setSelectedItem(context.getIntDirection());
            filterTextField.setText(config.getFilter());
            valueTextField.setText(config.getThresholdValue().toString());
            operatorComboBox.setSelectedItem(config.getComparisonFunction());
            severityComboBox.setSelectedItem(config.getSyslogSeverity());
            // Chooses the traffic type from the stored trigger id. An id that is none of the three
            // class ids throws, and that fails the whole edit.
            if (triggerId.getTriggerId().equals(Triggers.QOS_CLASS_PRE.getId())) {
                trafficTypeComboBox.setSelectedItem(ClassTrafficType.PRE);
            } else if (triggerId.getTriggerId().equals(Triggers.QOS_CLASS_POST.getId())) {
                trafficTypeComboBox.setSelectedItem(ClassTrafficType.POST);
            } else if (triggerId.getTriggerId().equals(Triggers.QOS_CLASS_DROPS_CONTEXT.getId())) {
                trafficTypeComboBox.setSelectedItem(ClassTrafficType.DROP);
            } else {
                throw new RuntimeException("unhandled trigger type: " + triggerId.getTriggerId());
            }
        }

    }

    /**
     * Panel for an NBAR trigger. It follows the same rules as the class panel but has no traffic
     * type, and its trigger id is always the NBAR id.
     */
    private class NbarTriggerPanel extends SubPanel {
        private final DefaultFormatterFactory floatFormatterFactory = new DefaultFormatterFactory(Formatters.getFloatFormatter(0, 2, true, false), Formatters.getFloatFormatter(0, 2, true, true));
        private final Validator<String> protocolNameValidator = (Validator) new RegexValidator("[\\x21-\\x7e]{1,40}");
        private final DefaultFormatter protocolNameFormatter = Formatters.getStringFormatter(protocolNameValidator);
        private final FlexSearchTextField filterTextField;
        private final Validator<Float> valueValidator = new RangeValidator<Float>(Float.valueOf(0.0F), null);
        private final JFormattedTextField protocolNameTextField = new JFormattedTextField(protocolNameFormatter);
        private final JComboBox<InterfaceDirection> directionComboBox = new JComboBox<InterfaceDirection>(InterfaceDirection.values());
        private final JComboBox<ComparisonFunction> operatorComboBox = new JComboBox<ComparisonFunction>(getValues());
        private final JFormattedTextField valueTextField = new JFormattedTextField(floatFormatterFactory);
        private final JComboBox<SyslogSeverity> severityComboBox = new JComboBox<SyslogSeverity>(SyslogSeverity.values());

        private DefaultOverlayable filterTextFieldOverlay;

        public NbarTriggerPanel() {
            super();

            filterTextField = new FlexSearchTextField(clientServices, false, true, true);
            filterTextField.setBackground(Color.white);
            filterTextFieldOverlay = setupOverlayForFlexSearchField(filterTextField);

            protocolNameTextField.setColumns(20);
            filterTextField.setColumns(20);
            valueTextField.setColumns(20);
            // As in the class panel, a committed empty protocol name or an empty threshold
            // disables OK directly.
            protocolNameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    String value = (String) e.getNewValue();
                    if ((value == null) || value.isEmpty() || valueTextField.getText().isEmpty()) {
                        okAction.setEnabled(false);
                    } else {
                        okAction.setEnabled(isValidConfig());
                    }
                }
            });

            filterTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });

            valueTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            directionComboBox.setRenderer(Renderers.<InterfaceDirection>getLabeledListCellRenderer());
            directionComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            operatorComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

            severityComboBox.setSelectedItem(SyslogSeverity.WARNING);
            severityComboBox.setRenderer(Renderers.<SyslogSeverity>getLabeledListCellRenderer());

            final JLabel protocolNameLabel = new JLabel("Protocol");
            final JLabel directionLabel = new JLabel("Direction");
            final JLabel operatorLabel = new JLabel("Operator");
            final JLabel valueLabel = new JLabel("Value");
            final JLabel filterLabel = new JLabel("Filter");
            final JLabel severityLabel = new JLabel("Syslog Severity");
            final JLabel unitLabel = new JLabel("kbps");

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                            .addComponent(filterLabel)
                            .addComponent(protocolNameLabel)
                            .addComponent(directionLabel)
                            .addComponent(operatorLabel)
                            .addComponent(valueLabel)
                            .addComponent(severityLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup()
                            .addComponent(filterTextFieldOverlay)
                            .addComponent(protocolNameTextField)
                            .addComponent(directionComboBox)
                            .addComponent(operatorComboBox)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(valueTextField)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(unitLabel)
                            )
                            .addComponent(severityComboBox)
                        )
                );
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                            .addComponent(filterLabel)
                            .addComponent(filterTextFieldOverlay)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(protocolNameLabel)
                                .addComponent(protocolNameTextField)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(directionLabel)
                                .addComponent(directionComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(operatorLabel)
                                .addComponent(operatorComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(valueLabel)
                                .addComponent(valueTextField)
                                .addComponent(unitLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(severityLabel)
                                .addComponent(severityComboBox)
                        )
                    .addContainerGap()
                );
        }

        /**
         * The key is the NBAR id, the trimmed filter, and the protocol name with direction. It is
         * null while the protocol field is empty.
         */
        private ContextTriggerId generateTriggerId() {
            if (protocolNameTextField.getText().isEmpty()) {
                return null;
            }
            return ContextTriggerId.getContextTriggerId(Triggers.NBAR.getId(), filterTextField.getText().trim(), new InterfaceDirectionTriggerContext(protocolNameTextField.getText(), (InterfaceDirection) directionComboBox.getSelectedItem()));
        }

        @Override
        public List<ContextTriggerConfig> getTriggerConfigs() {
            return Arrays.asList(new ContextTriggerConfig(generateTriggerId(), (Float) valueTextField.getValue(), (ComparisonFunction) operatorComboBox.getSelectedItem(), true, (SyslogSeverity) severityComboBox.getSelectedItem(), filterTextField.getText().trim()));
        }

        @Override
        public boolean isValidConfig() {
            if (valueTextField.getText().isEmpty()) {
                return false;
            }

            final float value = ((Float) valueTextField.getValue()).floatValue();
            final String protocolName = protocolNameTextField.getText();
            final ContextTriggerId triggerId = generateTriggerId();
            if ((oldConfig == null && triggerIdExists(triggerId))
                    || ((oldConfig != null)
                    && !oldConfig.getId().equals(triggerId)
                    && triggerIdExists(triggerId))) {
                return false;
            }
            return protocolNameValidator.validate(protocolName) && valueValidator.validate(value) && filterTextField.isValidInput();
        }

        @Override
        public void initializeForEdit(ContextTriggerConfig config) {
            final ContextTriggerId triggerId = config.getId();
            final InterfaceDirectionTriggerContext context = (InterfaceDirectionTriggerContext) triggerId.getContext();
            protocolNameTextField.setText(context.getIdentifier());
            filterTextField.setText(config.getFilter());
            directionComboBox.setSelectedItem(context.getIntDirection());
            valueTextField.setText(config.getThresholdValue().toString());
            operatorComboBox.setSelectedItem(config.getComparisonFunction());
            severityComboBox.setSelectedItem(config.getSyslogSeverity());
        }

    }

    /**
     * Panel for an interface trigger chosen from the device-to-interfaces map. It has no filter
     * field, so every key and config uses the fixed filter constant.
     */
    private class InterfaceTriggerPanel extends SubPanel {
        private static final String EMPTY_FILTER = "";
        private final DefaultFormatterFactory floatFormatterFactory = new DefaultFormatterFactory(Formatters.getFloatFormatter(0, 2, true, false), Formatters.getFloatFormatter(0, 2, true, true));
        private final Validator<Float> valueValidator = new RangeValidator<Float>(Float.valueOf(0.0F), null);

        private final JComboBox<String> deviceComboBox;
        private final JComboBox<String> interfaceComboBox = new JComboBox<String>();
        private final JComboBox<InterfaceDirection> directionComboBox = new JComboBox<InterfaceDirection>(InterfaceDirection.values());
        private final JComboBox<ComparisonFunction> operatorComboBox = new JComboBox<ComparisonFunction>(getValues());
        private final JFormattedTextField valueTextField = new JFormattedTextField(floatFormatterFactory);
        private final JComboBox<SyslogSeverity> severityComboBox = new JComboBox<SyslogSeverity>(SyslogSeverity.values());

        public InterfaceTriggerPanel() {
            super();

            // Device names are sorted in natural string order. An empty map leaves both combos
            // empty, so OK can never be enabled.
            final List<String> deviceNames = new ArrayList<String>(interfaceMap.keySet());
            Collections.sort(deviceNames);
            deviceComboBox = new JComboBox<String>(deviceNames.toArray(new String[0]));
            final String initialSelectedDevice = (String) deviceComboBox.getSelectedItem();
            valueTextField.setColumns(20);
            valueTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            // Choosing a device reloads the interface combo with that device's interfaces, sorted
            // by the primary collator. The new interface selection can change the key, so the
            // panel re-validates.
            deviceComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    final List<String> interfaceNames = new ArrayList<String>(interfaceMap.get((String) e.getItem()));
                    Collections.sort(interfaceNames, Utils.getPrimaryCollator());

                    interfaceComboBox.setModel(new DefaultComboBoxModel<String>(interfaceNames.toArray(new String[0])));
                    okAction.setEnabled(isValidConfig());
                }
            });
            // Loads the interfaces for the first device directly, because that starting selection
            // raises no item event. A device missing from the map gets an empty list.
            if (!interfaceMap.isEmpty()) {
                List<String> interfaceNames = interfaceMap.get(initialSelectedDevice);
                if (interfaceNames == null) {
                    interfaceNames = new ArrayList<String>();
                }
                // Collections.sort works in place, so the list stored in interfaceMap is itself
                // reordered.
                Collections.sort(interfaceNames, Utils.getPrimaryCollator());
                interfaceComboBox.setModel(new DefaultComboBoxModel<String>(interfaceNames.toArray(new String[0])));
            }
            // This listener is added after the initial model is set, so the initial load does not
            // trigger validation.
            interfaceComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            directionComboBox.setRenderer(Renderers.<InterfaceDirection>getLabeledListCellRenderer());
            directionComboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });
            operatorComboBox.setRenderer(Renderers.getLabeledListCellRenderer());

            severityComboBox.setSelectedItem(SyslogSeverity.WARNING);
            severityComboBox.setRenderer(Renderers.<SyslogSeverity>getLabeledListCellRenderer());

            final JLabel deviceLabel = new JLabel("Device");
            final JLabel interfaceLabel = new JLabel("Interface");
            final JLabel directionLabel = new JLabel("Direction");
            final JLabel operatorLabel = new JLabel("Operator");
            final JLabel valueLabel = new JLabel("Value");
            final JLabel severityLabel = new JLabel("Syslog Severity");
            final JLabel unitLabel = new JLabel("kbps");

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(deviceLabel)
                                .addComponent(interfaceLabel)
                                .addComponent(directionLabel)
                                .addComponent(operatorLabel)
                                .addComponent(valueLabel)
                                .addComponent(severityLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(deviceComboBox)
                                .addComponent(interfaceComboBox)
                                .addComponent(directionComboBox)
                                .addComponent(operatorComboBox)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(valueTextField)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(unitLabel)
                                )
                                .addComponent(severityComboBox)
                        )
                );
            layout.setVerticalGroup(
                    layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(deviceLabel)
                                .addComponent(deviceComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(interfaceLabel)
                                .addComponent(interfaceComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(directionLabel)
                                .addComponent(directionComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(operatorLabel)
                                .addComponent(operatorComboBox)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(valueLabel)
                                .addComponent(valueTextField)
                                .addComponent(unitLabel)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(severityLabel)
                                .addComponent(severityComboBox)
                        )
                    .addContainerGap()
                );
        }

        /**
         * Unlike the other panels, this returns null when the threshold field is empty rather than
         * when a name is missing. The key is the INTERFACE id plus device, interface and
         * direction.
         */
        private ContextTriggerId generateTriggerId() {
            if (valueTextField.getText().isEmpty()) {
                return null;
            }

            return ContextTriggerId.getContextTriggerId(Triggers.INTERFACE.getId(), EMPTY_FILTER, new DeviceInterfaceDirectionTriggerContext((String) deviceComboBox.getSelectedItem(), (String) interfaceComboBox.getSelectedItem(), (InterfaceDirection) directionComboBox.getSelectedItem()));
        }

        @Override
        public List<ContextTriggerConfig> getTriggerConfigs() {
            return Arrays.asList(new ContextTriggerConfig(generateTriggerId(), (Float) valueTextField.getValue(), (ComparisonFunction) operatorComboBox.getSelectedItem(), true, (SyslogSeverity) severityComboBox.getSelectedItem(), EMPTY_FILTER));
        }

        @Override
        public boolean isValidConfig() {
            if (valueTextField.getText().isEmpty()) {
                return false;
            }

            final float value = ((Float) valueTextField.getValue()).floatValue();
            return !valueTextField.getText().isEmpty() &&
                    (deviceComboBox.getSelectedIndex() >= 0) &&
                    (interfaceComboBox.getSelectedIndex() >= 0) &&
                    !((oldConfig == null && triggerIdExists(generateTriggerId()))
                    || ((oldConfig != null)
                    && !oldConfig.getId().equals(generateTriggerId()) && triggerIdExists(generateTriggerId()))) && valueValidator.validate(Float.valueOf(value));
        }

        @Override
        public void initializeForEdit(ContextTriggerConfig config) {
            final ContextTriggerId triggerId = config.getId();
            final DeviceInterfaceDirectionTriggerContext context = (DeviceInterfaceDirectionTriggerContext) triggerId.getContext();
            // The device must be selected first: its listener replaces the interface model, and
            // only then can the stored interface name be found and selected.
            deviceComboBox.setSelectedItem(context.getHostname());
            interfaceComboBox.setSelectedItem(context.getIdentifier());
            directionComboBox.setSelectedItem(context.getIntDirection());
            valueTextField.setText(config.getThresholdValue().toString());
            operatorComboBox.setSelectedItem(config.getComparisonFunction());
            severityComboBox.setSelectedItem(config.getSyslogSeverity());
        }

    }

    /**
     * Panel for flow triggers. The user gives a name and a required filter, then enables any
     * number of NetFlow trigger editors grouped by TriggerGroup. Each enabled editor becomes one
     * config that shares the name context and filter.
     */
    private class FlowTriggerPanel extends SubPanel {

        private final FlexSearchTextField filterTextField;
        /**
         * Same 1 to 40 printable, non-space ASCII rule as the class name, here applied to the flow
         * name.
         */
        private final Validator<String> classNameValidator = (Validator) new RegexValidator("[\\x21-\\x7e]{1,40}");
        private final DefaultFormatter classNameFormatter = Formatters.getStringFormatter(classNameValidator);
        private final JFormattedTextField nameTextField = new JFormattedTextField(classNameFormatter);

        /**
         * Created inside createFlowTriggersPanel. It holds every editor that getTriggerConfigs and
         * isValidConfig read.
         */
        private CustomTriggerDialogModel dialogModel;
        private JComponent createFlowTriggersPanel;

        private DefaultOverlayable filterTextFieldOverlay;

        /**
         * The config passed to initializeForEdit, if any. isValidConfig uses it to stop the name
         * clash check from rejecting the flow's own name.
         */
        private ContextTriggerConfig editConfig;

        public FlowTriggerPanel() {
            super();
            filterTextField = new FlexSearchTextField(clientServices, false, true, true);
            filterTextFieldOverlay = setupOverlayForFlexSearchField(filterTextField);

            filterTextField.setBackground(Color.white);
            nameTextField.setColumns(20);
            filterTextField.setColumns(20);
            // Builds the editors and the model before the listeners below exist, so setting up
            // editors raises no validation against a half-built panel.
            createFlowTriggersPanel = createFlowTriggersPanel();

            filterTextField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    okAction.setEnabled(isValidConfig());
                }
            });

            // A committed empty name disables OK; any other name runs the full check.
            nameTextField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent e) {
                    final String value = (String) e.getNewValue();

                    if ((value == null) || value.isEmpty()) {
                        okAction.setEnabled(false);
                    } else {
                        okAction.setEnabled(isValidConfig());
                    }
                }
            });

            final JLabel nameLabel = new JLabel("Name");
            final JLabel filterLabel = new JLabel("Filter");

            // One growing column. Row 0 holds the name and filter block, and row 1 holds the
            // trigger groups.
            setLayout(new MigLayout("", "[grow]", "[][][]"));

            final JPanel topPortion = new JPanel();
            topPortion.setLayout(new MigLayout("wrap 2", "[][grow]", "[][]"));

            topPortion.add(nameLabel);
            topPortion.add(nameTextField, "growx");
            topPortion.add(filterLabel);
            topPortion.add(filterTextFieldOverlay, "growx");
            // The required-filter note sits in column 1, row 2, directly under the filter field.
            topPortion.add(new JLabel("*Filter is required"), "cell 1 2");

            add(topPortion, "cell 0 0, growx");
            add(createFlowTriggersPanel, "cell 0 1");
        }

        /**
         * Fetches the static trigger ids for the five NetFlow groups and builds the editor model.
         * It then adds one titled box per group, each holding the editors for that group's ids.
         */
        private JComponent createFlowTriggersPanel() {
            final ArrayList<TriggerGroup> triggerList = new ArrayList<TriggerGroup>();
            triggerList.add(TriggerGroup.NETFLOW);
            triggerList.add(TriggerGroup.NETFLOW_PERFMON);
            triggerList.add(TriggerGroup.NETFLOW_AVC);
            triggerList.add(TriggerGroup.NETFLOW_PFR);
            triggerList.add(TriggerGroup.NETFLOW_NSEL);

            final Map<TriggerGroup, List<TriggerId>> triggerIdMap = new HashMap<TriggerGroup, List<TriggerId>>();

            // The code after this call reads dialogModel and triggerIdMap, so it depends on the
            // runnable having finished when runWithProgressWindow returns.
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    dialogModel = new CustomTriggerDialogModel();
                    for (TriggerGroup triggerGroup : triggerList) {
                        triggerIdMap.put(triggerGroup, alertsManager.getStaticTriggerIds(triggerGroup));
                    }
                }
            }, parentDialog, "Loading...");

            final JPanel panel = new JPanel(new MigLayout("fillx", "[fill]", ""));
            panel.add(new JLabel("Generate an alert when..."), "wrap");

            for (TriggerGroup triggerGroup : triggerList) {
                final String groupName = triggerGroup.getDisplayName();
                final JPanel groupPanel = new JPanel(new MigLayout("", "[]", ""));
                groupPanel.setBorder(BorderFactory.createTitledBorder(groupName));
                panel.add(groupPanel, "wrap");

                // Ids with no editor are skipped. The model only keeps editors whose descriptor
                // has a static context and is not in HIDDEN_TRIGGERS.
                for (TriggerId triggerId : triggerIdMap.get(triggerGroup)) {
                    final ConfigureAlertsDialog.TriggerEditor editor = dialogModel.getTriggerEditor(triggerId);
                    if (editor == null) {
                        continue;
                    }

                    editor.addComponents(groupPanel);
                }
            }
            return panel;
        }

        @Override
        public List<ContextTriggerConfig> getTriggerConfigs() {
            final List<ContextTriggerConfig> flowConfigs = new ArrayList<ContextTriggerConfig>();
            final FlowTriggerContext flowTriggerContext = new FlowTriggerContext(nameTextField.getText().trim());
            final String filter = filterTextField.getText().trim();
            for (final ConfigureAlertsDialog.TriggerEditor triggerEditor : dialogModel.getTriggerEditors()) {
                final TriggerConfig config = triggerEditor.getConfig();
                if (config.isEnabled()) {
                    final ContextTriggerId contextTriggerId = ContextTriggerId.getContextTriggerId(config.getId(), filter, flowTriggerContext);
                    TriggerSampleDescriptor<?> descriptor = Triggers.getTrigger(config.getId()).getTriggerSampleDescriptor();
                    // The comparison comes from the trigger's sample descriptor. When the
                    // descriptor is missing it falls back to ALWAYS.
                    ComparisonFunction comparisonFunction = ComparisonFunction.ALWAYS;
                    if (descriptor != null) {
                        comparisonFunction = descriptor.getComparisonFunction();
                    }
                    final ContextTriggerConfig contextTriggerConfig = new ContextTriggerConfig(contextTriggerId, config.getThresholdValue(), comparisonFunction, true, config.getSyslogSeverity(), filter);
                    flowConfigs.add(contextTriggerConfig);
                }
            }

            return flowConfigs;
        }

        @Override
        public boolean isValidConfig() {
            final String nameText = nameTextField.getText();

            //checking the name to see if it's already in use
            for (ContextTriggerConfig currentConfig : currentConfigs) {
                // Only flow contexts count as clashes. While editing, the skip depends only on the
                // typed name: if it equals the edited flow's name, every config is skipped and the
                // name is accepted.
                if (currentConfig.getId().getContext() instanceof FlowTriggerContext) {
                    if (editConfig != null && editConfig.getId().getContext() instanceof FlowTriggerContext && ((FlowTriggerContext) editConfig.getId().getContext()).getIdentifier().equals(nameText.trim())) {
                        continue;
                    }
                    final String identifier = ((FlowTriggerContext) currentConfig.getId().getContext()).getIdentifier();
                    if (identifier.equals(nameText.trim())) {
                        // The name turns red on the first clash and the check stops there. A
                        // config without a clash resets the colour to black.
                        nameTextField.setForeground(Color.RED);
                        return false;
                    } else {
                        nameTextField.setForeground(Color.BLACK);
                    }
                }
            }

            final String filterText = filterTextField.getText().trim();

            // The name is tested untrimmed here but the filter trimmed, so a filter of only spaces
            // counts as empty.
            if (nameText.isEmpty() || filterText.isEmpty()) {
                return false;
            }

            // When editing, a changed filter or name is enough to allow OK if the filter is valid.
            // Otherwise at least one trigger editor must have changed. A new config likewise needs
            // an editor change.
            boolean isChanged = false;
            // For example, editing flow "web" with filter "a=1" and typing "a=2" returns just the
            // filter's validity. Keeping "a=1" and the name "web" with no editor touched gives
            // false, and OK stays disabled.
            if (oldConfig != null) {
                isChanged = !oldConfig.getFilter().equals(filterText);
                if (isChanged) {
                    return filterTextField.isValidInput();
                }
                final String context = oldConfig.getId().getContext().getContext();
                isChanged = !context.equals(nameText);
            }
            // In add mode isChanged stays false, so at least one editor must report a change.
            return (isChanged || dialogModel.isChanged()) && filterTextField.isValidInput();
        }

        @Override
        public void initializeForEdit(final ContextTriggerConfig config) {
            editConfig = config;

            // editing existing context trigger configs
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    // The text fields are filled through the Swing event queue and not directly
                    // inside the progress-window runnable.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            final TriggerContext context = config.getId().getContext();
                            if (context instanceof FlowTriggerContext) {
                                nameTextField.setText(((FlowTriggerContext) context).getIdentifier());
                                filterTextField.setText(config.getFilter());
                            }
                        }
                    });

                    // Gathers every current config that ContextTriggerUtils treats as part of the
                    // same flow as the edited one. Each of these is one trigger of that flow.
                    final List<ContextTriggerConfig> contextTriggerConfigs = new ArrayList<ContextTriggerConfig>(currentConfigs);
                    final List<ContextTriggerConfig> matchingConfigs = new ArrayList<ContextTriggerConfig>();
                    for (ContextTriggerConfig contextTriggerConfig : contextTriggerConfigs) {
                        if (ContextTriggerUtils.isSameContexualFlowTriggerConfig(config, contextTriggerConfig)) {
                            matchingConfigs.add(contextTriggerConfig);
                        }
                    }

                    for (final ContextTriggerConfig matchingConfig : matchingConfigs) {
                        ConfigureAlertsDialog.TriggerEditor triggerEditor = dialogModel.getTriggerEditor(matchingConfig.getId().getTriggerId());
                        // Hidden PfR trigger ids have no editor of their own and are shown through
                        // the PfR TCA drop-rate editor. If that editor is missing as well, the
                        // config is skipped.
                        if (triggerEditor == null && matchingConfig.getId().getTriggerId() != null &&
                                ConfigureAlertsDialog.HIDDEN_PFR_TRIGGER_IDS.contains(matchingConfig.getId().getTriggerId())) {
                            triggerEditor = dialogModel.getTriggerEditor(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId());

                            if (triggerEditor == null) {
                                continue;
                            }
                        }

                        // Restores severity and enabled state, plus the threshold when one is
                        // stored. These setters run after the model was built, so they may count
                        // as editor changes.
                        triggerEditor.setSeverity(matchingConfig.getSyslogSeverity());
                        triggerEditor.getConfig().setEnabled(true);
                        triggerEditor.setEnabled(true);

                        final Comparable thresholdValue = matchingConfig.getThresholdValue();
                        if (thresholdValue != null) {
                            triggerEditor.setValue(thresholdValue.toString());
                        }
                    }
                }
            }, parentDialog, "Loading...");
        }

        /**
         * Builds one TriggerEditor per eligible trigger descriptor and a map from each NetFlow
         * group to its static trigger ids. It answers the panel's lookups and reports editor
         * validity and change state.
         */
        private class CustomTriggerDialogModel
        {
            private final ImmutableMap<TriggerId, ConfigureAlertsDialog.TriggerEditor> triggerEditorMap;
            private ImmutableMap<TriggerGroup, ImmutableList<TriggerId>> staticTriggerGroupMap;

            public CustomTriggerDialogModel() {
                final ImmutableMapBuilder<TriggerId, ConfigureAlertsDialog.TriggerEditor> triggerEditorsBuilder = new ImmutableMapBuilder<TriggerId, ConfigureAlertsDialog.TriggerEditor>();
                final ImmutableMapBuilder<TriggerGroup, ImmutableList<TriggerId>> triggerGroupMapBuilder = new ImmutableMapBuilder<TriggerGroup, ImmutableList<TriggerId>>();

                // Every editor starts from the manager's static config for that id, forced to
                // disabled.
                for (TriggerDescriptor descriptor : alertsManager.getTriggerDescriptors()) {
                    final TriggerId triggerId = descriptor.getId();
                    TriggerConfig config = alertsManager.getStaticTriggerConfig(triggerId);
                    config = config.setEnabled(false);

                    // When editing, a stored config of the same flow with the same trigger id
                    // supplies the starting enabled flag and threshold. If several match, the last
                    // one wins.
                    if (oldConfig != null) {
                        for (ContextTriggerConfig currentConfig : currentConfigs) {
                            if (currentConfig.getId().getTriggerId().equals(triggerId) && ContextTriggerUtils.isSameContexualFlowTriggerConfig(oldConfig, currentConfig)) {
                                config = config.setEnabled(currentConfig.isEnabled());
                                config = config.setThresholdValue(currentConfig.getThresholdValue());
                            }
                        }
                    }

                    final ConfigureAlertsDialog.TriggerEditor editor = new ConfigureAlertsDialog.TriggerEditor(descriptor, config);
                    // Any editor change re-validates the panel and updates OK.
                    editor.setChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(final ChangeEvent e) {
                            okAction.setEnabled(isValidConfig());
                        }
                    });

                    // The editor is built for every descriptor but kept only if the descriptor has
                    // a static context and is not hidden. getTriggerEditor returns null for the
                    // rest.
                    if (descriptor.hasStaticContext() && !ConfigureAlertsDialog.HIDDEN_TRIGGERS.contains(descriptor)) {
                        triggerEditorsBuilder.put(triggerId, editor);
                    }
                }
                this.triggerEditorMap = triggerEditorsBuilder.freeze();

                // Appends each id to its group's immutable list one at a time. A group whose id
                // list is empty gets no entry in the map.
                for (TriggerGroup group : Arrays.asList(TriggerGroup.NETFLOW, TriggerGroup.NETFLOW_PERFMON, TriggerGroup.NETFLOW_AVC, TriggerGroup.NETFLOW_PFR, TriggerGroup.NETFLOW_NSEL)) {
                    for (TriggerId triggerId : alertsManager.getStaticTriggerIds(group)) {
                        ImmutableList<TriggerId> present = triggerGroupMapBuilder.get(group);
                        if (present == null) {
                            present = CollectionUtils.toImmutableList(triggerId);
                        } else {
                            present = CollectionUtils.immutableAdd(present, triggerId);
                        }
                        triggerGroupMapBuilder.put(group, present);
                    }
                }

                this.staticTriggerGroupMap = triggerGroupMapBuilder.freeze();
            }

            /**
             * Fails fast on a null id and returns null for an id without an editor.
             */
            public ConfigureAlertsDialog.TriggerEditor getTriggerEditor(final TriggerId triggerId) {
                if (triggerId == null) {
                    throw new IllegalArgumentException("triggerId is null");
                }
                return triggerEditorMap.get(triggerId);
            }

            /**
             * Returns a new list each time, so callers may change it without touching the frozen
             * map.
             */
            public List<ConfigureAlertsDialog.TriggerEditor> getTriggerEditors() {
                return new ArrayList<ConfigureAlertsDialog.TriggerEditor>(triggerEditorMap.values());
            }

             public List<TriggerId> getStaticTriggerIds(final TriggerGroup group) {
                return new ArrayList<TriggerId>(staticTriggerGroupMap.get(group));
            }

            /**
             * True only when every editor reports valid input. It is true when there are no
             * editors.
             */
            public boolean isValid() {
                for (ConfigureAlertsDialog.TriggerEditor triggerEditor : triggerEditorMap.values()) {
                    if (!triggerEditor.isValid()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * True as soon as any editor reports a change. isValidConfig relies on this in add
             * mode and for edits that change nothing but editors.
             */
            public boolean isChanged() {
                for (ConfigureAlertsDialog.TriggerEditor triggerEditor : triggerEditorMap.values()) {
                    if (triggerEditor.isChanged()) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Clears the changed state only on editors that report one. Afterwards isChanged
             * returns false until another edit is made.
             */
            public void markClean() {
                for (ConfigureAlertsDialog.TriggerEditor triggerEditor : triggerEditorMap.values()) {
                    if (triggerEditor.isChanged()) {
                        triggerEditor.markClean();
                    }
                }
            }
        }
    }
}
