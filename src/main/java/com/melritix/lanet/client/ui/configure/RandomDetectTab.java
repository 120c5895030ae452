/*
 * Builds and drives a Swing tab for editing the random-detect (WRED) settings of the mapping the
 * dialog has selected. setSelection reads the mapping's RandomDetect from the config model and
 * shows it through updateForm. Each widget listener calls updateModel, which rebuilds a
 * RandomDetect from the widgets and submits it to the ConfigEditor as a change operation.
 * updatingFormCount is the shared guard that stops programmatic form updates from being echoed
 * back as changes. Every widget is created in makeContentPane, so the selection methods depend on
 * it having run first. On NX-OS the tab offers only a CoS type, with radio-button controls in
 * place of the threshold table; ErrorListener keeps the tab's error list limited to RANDOM_DETECT
 * errors for the current mapping.
 */
package com.melritix.lanet.client.ui.configure;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RandomDetectTab extends DetailTab {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TYPE_NONE = "None";
    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.RandomDetectTab";
    /**
     * Layout of the outer panel; showSubPanel swaps the component under the type combo through it.
     */
    private GroupLayout layout;
    private JComboBox typeCombo;
    /**
     * Component currently placed under the type combo: the empty panel for "None", otherwise the
     * detail panel.
     */
    private JComponent subPanel;
    private JCheckBox ecnCheck;
    private JCheckBox expWeightedConstantCheck;
    private JCheckBox thresholdOverrideCheck;
    private JFormattedTextField expWeightedConstantField;
    private JideTable thresholdTable;
    private RandomDetectThresholdTableModel thresholdTableModel;
    // While non-zero, form changes are not pushed back to the model.
    private int updatingFormCount;
    private JButton addThresholdButton;
    private JButton removeThresholdButton;
    private Action addThresholdAction;
    private Action removeThresholdAction;
    /**
     * Shown in the field whenever the constant is unset. It is the valid value the validator
     * reports nearest to 0.
     */
    private final int defaultExpWeightedConstant;
    /**
     * Template threshold per random-detect type that the add action inserts into the table; only
     * DSCP, PRECEDENCE and DISCARD_CLASS are filled in by the constructor.
     */
    private final Map<RandomDetect.Type, RandomDetectThreshold> defaultThresholdMap = new EnumMap(RandomDetect.Type.class);
    /**
     * Captured in makeContentPane from the device capabilities; decides both the NX-OS layout and
     * the CoS branch in updateForm and updateModel.
     */
    private CiscoOsType osType;
    private JRadioButton defaultCosRadioBtn;
    private JRadioButton cosValuesRadioBtn;
    private JFormattedTextField cosValuesTextField;
    private JRadioButton aggregateRadioBtn;
    private JFormattedTextField minTextField;
    private JComboBox unitsCombo;
    private JFormattedTextField maxTextField;

    /**
     * Derives every default from the entity validators, so new rows start at values the validator
     * accepts. Probing the threshold validator with Integer.MIN_VALUE and MAX_VALUE makes the
     * default minimum and maximum the nearest valid values to the two extremes.
     */
    public RandomDetectTab(ConfigEditor editor) {
        super(editor, "Embedded.ConfigureDialog.RandomDetectTab");
        // Re-runs updateErrors on every validation change, so the error list stays current after
        // edits made by this or other tabs.
        editor.addErrorListener(new RandomDetectTab.ErrorListener());
        this.defaultExpWeightedConstant = Utils.getClosestValidValue(this.entityValidator.getRandomDetectExpWeightedConstantValidator(), 0);
        int defaultMinThreshold = Utils.getClosestValidValue(this.entityValidator.getRandomDetectThresholdValidator(), -2147483648);
        int defaultMaxThreshold = Utils.getClosestValidValue(this.entityValidator.getRandomDetectThresholdValidator(), 2147483647);
        int defaultMarkProbDenom = Utils.getClosestValidValue(this.entityValidator.getRandomDetectMarkProbDenomValidator(), 0);
        int defaultClassValue = Utils.getClosestValidValue(this.entityValidator.getRandomDetectClassValueValidator(), 0);
        this.defaultThresholdMap.put(RandomDetect.Type.DSCP, new DscpRandomDetectThreshold(new Dscp(0), defaultMinThreshold, defaultMaxThreshold, defaultMarkProbDenom));
        this.defaultThresholdMap.put(RandomDetect.Type.PRECEDENCE, new PrecedenceRandomDetectThreshold(IpPrecedence.ROUTINE, defaultMinThreshold, defaultMaxThreshold, defaultMarkProbDenom));
        this.defaultThresholdMap.put(RandomDetect.Type.DISCARD_CLASS, new DiscardClassRandomDetectThreshold(defaultClassValue, defaultMinThreshold, defaultMaxThreshold, defaultMarkProbDenom));
    }

    @Override
    public void setSelection(Mapping mapping) {
        super.setSelection(mapping);
        // updateErrors filters validation errors by this.mapping.
        this.updateErrors();
        CiscoOsType osType = this.editor.getConfigModel().getDeviceCapabilities().getOsType();
        // On NX-OS, only type-queuing classes may carry random-detect. Otherwise the combo is
        // forced to index 0 ("None") and locked. This runs outside the updatingFormCount guard, so
        // if another type was showing, the combo's item listener calls updateModel and submits a
        // null RandomDetect for the mapping.
        if (osType == CiscoOsType.NX_OS && !ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName())) {
            this.typeCombo.setSelectedIndex(0);
            this.typeCombo.setEnabled(false);
        } else {
            this.enableForm();
        }

    }

    @Override
    public void clearSelection() {
        // The form is reset under the guard before the selection is dropped, so the reset submits
        // no change. updateErrors then sees a null mapping and clears the list.
        this.disableForm((String) null);
        super.clearSelection();
        this.updateErrors();
    }

    private void enableForm() {
        this.typeCombo.setEnabled(true);
        // A null RandomDetect from the model makes updateForm show "None" with default widget
        // values.
        this.updateForm(this.editor.getConfigModel().getRandomDetect(this.mapping));
        this.setInfoMessage(null);
    }

    /**
     * Resets the combo to "None" and locks it without submitting a change. The finally block
     * restores the counter even if a listener throws, which would otherwise leave all later edits
     * suppressed.
     */
    private void disableForm(String message) {
        try {
            ++this.updatingFormCount;
            this.typeCombo.setSelectedItem("None");
            this.typeCombo.setEnabled(false);
            this.setInfoMessage(message);
        } finally {
            --this.updatingFormCount;
        }

    }

    /**
     * Fails fast when the device capabilities are unknown, because both the combo's contents and
     * the detail layout depend on the OS type.
     */
    protected JPanel makeContentPane() {
        if (this.editor.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determine capabilities for device.");
        } else {
            this.osType = this.editor.getConfigModel().getDeviceCapabilities().getOsType();
            final JPanel panel = new JPanel();
            this.layout = new GroupLayout(panel);
            panel.setLayout(this.layout);
            JLabel typeLabel = new JLabel("Calculate drop probability using:");
            this.typeCombo = new JComboBox(new Object[]{"None", RandomDetect.Type.DSCP, RandomDetect.Type.PRECEDENCE, RandomDetect.Type.DISCARD_CLASS});
            // NX-OS replaces the combo outright, so its only choices are "None" and COS.
            if (this.osType == CiscoOsType.NX_OS) {
                this.typeCombo = new JComboBox(new Object[]{"None", RandomDetect.Type.COS});
            }

            this.typeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
            this.typeCombo.setEnabled(false);
            final JComponent detailPanel = this.makeDetailPanel();
            final JComponent nonePanel = new JPanel();
            this.subPanel = nonePanel;
            this.typeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // State change 1 is ItemEvent.SELECTED; the deselect event of the old item is
                    // ignored.
                    if (e.getStateChange() == 1) {
                        try {
                            // Widget resets inside the try are guarded, so they don't each call
                            // updateModel. A single updateModel runs after the finally, and only
                            // when the counter is back to 0. Example: a user pick goes 0→1→0 and
                            // submits a change, while updateForm setting the type goes 1→2→1 and
                            // submits nothing.
                            ++RandomDetectTab.this.updatingFormCount;
                            Object item = e.getItem();
                            if (item.equals("None")) {
                                RandomDetectTab.this.showSubPanel(nonePanel);
                                // "None" returns every detail widget to its default and empties
                                // the table.
                                RandomDetectTab.this.ecnCheck.setSelected(false);
                                RandomDetectTab.this.expWeightedConstantCheck.setSelected(false);
                                RandomDetectTab.this.expWeightedConstantField.setValue(RandomDetectTab.this.defaultExpWeightedConstant);
                                RandomDetectTab.this.thresholdOverrideCheck.setSelected(false);
                                CellEditor editor = RandomDetectTab.this.thresholdTable.getCellEditor();
                                if (editor != null) {
                                    editor.cancelCellEditing();
                                }

                                RandomDetectTab.this.thresholdTableModel.clear();
                            } else {
                                // Any switch between real types also empties the table, so rows of
                                // the previous type never carry over to the new one.
                                RandomDetectTab.this.showSubPanel(detailPanel);
                                CellEditor editor = RandomDetectTab.this.thresholdTable.getCellEditor();
                                if (editor != null) {
                                    editor.cancelCellEditing();
                                }

                                RandomDetectTab.this.thresholdTableModel.clear();
                            }
                        } finally {
                            --RandomDetectTab.this.updatingFormCount;
                        }

                        if (RandomDetectTab.this.updatingFormCount == 0) {
                            RandomDetectTab.this.updateModel();
                        }
                    }

                }
            });
            this.typeCombo.setName("dropProbabilityUsingTypeCombo");
            // -2 is GroupLayout.PREFERRED_SIZE, which pins the combo at its preferred size. The
            // sub-panel is indented 20 pixels under the label row.
            this.layout.setHorizontalGroup(this.layout.createParallelGroup().addGroup(this.layout.createSequentialGroup().addComponent(typeLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.typeCombo, -2, -2, -2)).addGroup(this.layout.createSequentialGroup().addGap(20).addComponent(this.subPanel)));
            this.layout.setVerticalGroup(this.layout.createSequentialGroup().addGroup(this.layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(typeLabel).addComponent(this.typeCombo)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.subPanel));
            JPanel parent = new JPanel(new BorderLayout());
            // "West" in a BorderLayout keeps the form at its preferred width instead of stretching
            // it across the tab.
            parent.add(panel, "West");
            return parent;
        }
    }

    private void showSubPanel(JComponent panel) {
        // No-op when the requested panel is already showing. Otherwise the panel is swapped in the
        // layout and the tab is revalidated and repainted so the new size is laid out.
        if (!this.subPanel.equals(panel)) {
            this.layout.replace(this.subPanel, panel);
            this.subPanel = panel;
            this.revalidate();
            this.repaint();
        }

    }

    /**
     * Builds the ECN, weighted-constant and threshold-table controls and wires every one of them
     * to updateModel. On NX-OS the returned panel is replaced by the CoS radio, threshold and unit
     * controls.
     */
    private JComponent makeDetailPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        DefaultFormatterFactory integerFormatterFactory = new DefaultFormatterFactory(Formatters.getIntegerFormatter(true, false), Formatters.getIntegerFormatter(true, true));
        this.ecnCheck = new JCheckBox("Explicit congestion notification");
        this.expWeightedConstantCheck = new JCheckBox("Exponential weighted constant:");
        this.expWeightedConstantField = new JFormattedTextField(integerFormatterFactory);
        this.thresholdOverrideCheck = new JCheckBox("Override default settings");
        // Stays read-only until the weighted-constant checkbox is ticked; the listener added
        // further down toggles it.
        this.expWeightedConstantField.setEditable(false);
        this.expWeightedConstantField.setColumns(5);
        // One Updater serves both the field's committed "value" changes and the ECN toggles.
        RandomDetectTab.Updater updater = new RandomDetectTab.Updater();
        this.expWeightedConstantField.addPropertyChangeListener("value", updater);
        this.ecnCheck.addItemListener(updater);
        this.thresholdTableModel = new RandomDetectThresholdTableModel();
        this.thresholdTable = new JideTable(this.thresholdTableModel);
        TableColumnModel columnModel = this.thresholdTable.getColumnModel();
        this.thresholdTable.getTableHeader().setReorderingAllowed(false);
        this.thresholdTable.setShowGrid(false);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so the remove action always acts on a
        // single row.
        this.thresholdTable.setSelectionMode(0);
        this.thresholdTable.setRowSelectionAllowed(true);
        this.thresholdTable.setColumnAutoResizable(true);
        TableUtils.autoResizeAllColumns(this.thresholdTable);
        JScrollPane tableScrollPane = new JScrollPane(this.thresholdTable);
        tableScrollPane.getViewport().setBackground(this.thresholdTable.getBackground());
        TableColumn keyColumn = columnModel.getColumn(0);
        keyColumn.setCellRenderer(this.thresholdTableModel.getKeyCellRenderer());
        keyColumn.setCellEditor(this.thresholdTableModel.getKeyCellEditor());
        TableColumn minThresholdColumn = columnModel.getColumn(1);
        minThresholdColumn.setCellRenderer(this.thresholdTableModel.getMinThresholdCellRenderer());
        minThresholdColumn.setCellEditor(this.thresholdTableModel.getMinThresholdCellEditor());
        TableColumn maxThresholdColumn = columnModel.getColumn(2);
        maxThresholdColumn.setCellRenderer(this.thresholdTableModel.getMaxThresholdCellRenderer());
        maxThresholdColumn.setCellEditor(this.thresholdTableModel.getMaxThresholdCellEditor());
        TableColumn markProbDenomColumn = columnModel.getColumn(3);
        markProbDenomColumn.setCellRenderer(this.thresholdTableModel.getMarkProbDenomCellRenderer());
        markProbDenomColumn.setCellEditor(this.thresholdTableModel.getMarkProbDenomCellEditor());
        this.thresholdTable.setRowAutoResizes(true);
        // Size the columns against a sample row, then empty the table again.
        this.thresholdTableModel.addThreshold(new DscpRandomDetectThreshold(new Dscp(0), 0, 0, 0));
        TableUtils.autoResizeAllColumns(this.thresholdTable);
        this.thresholdTableModel.clear();
        Dimension preferredHeaderSize = this.thresholdTable.getTableHeader().getPreferredSize();
        // Viewport height is the header plus three rows. Example: a 20-pixel header with 16-pixel
        // rows and a 1-pixel margin gives 20 + 3 × 17 = 71 pixels.
        this.thresholdTable.setPreferredScrollableViewportSize(new Dimension(preferredHeaderSize.width, preferredHeaderSize.height + 3 * (this.thresholdTable.getRowHeight() + this.thresholdTable.getRowMargin())));
        // Alignment 4 is FlowLayout.LEADING.
        JPanel buttonPanel = new JPanel(new FlowLayout(4));
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        buttonPanel.add(toolbar, "West");
        this.addThresholdAction = (new ActionBean()).setName("Add Threshold Settings").setShortDescription("Add Threshold Settings").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_add.png")).setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The template is looked up by the type currently chosen in the combo. Any open
                // cell edit is cancelled first, so a half-typed value is dropped rather than
                // committed into a changed row set.
                RandomDetect.Type type = (RandomDetect.Type) RandomDetectTab.this.typeCombo.getSelectedItem();
                RandomDetectThreshold threshold = RandomDetectTab.this.defaultThresholdMap.get(type);
                CellEditor editor = RandomDetectTab.this.thresholdTable.getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }

                RandomDetectTab.this.thresholdTableModel.addThreshold(threshold);
                TableUtils.autoResizeAllColumns(RandomDetectTab.this.thresholdTable);
            }
        });
        this.addThresholdButton = SdfUiUtils.makeToolBarButton(this.addThresholdAction);
        this.addThresholdButton.setName("Add Threshold Settings");
        toolbar.add(this.addThresholdButton);
        // Adding rows is possible only while "Override default settings" is ticked; the override
        // listener toggles this button.
        this.addThresholdButton.setEnabled(false);
        this.removeThresholdAction = (new ActionBean()).setName("Remove Threshold Settings").setShortDescription("Remove Threshold Settings").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_delete.png")).setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CellEditor editor = RandomDetectTab.this.thresholdTable.getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }

                // The selection listener below keeps this action disabled while no row is
                // selected, that is, while getSelectedRow would return -1.
                int row = RandomDetectTab.this.thresholdTable.getSelectedRow();
                RandomDetectTab.this.thresholdTableModel.removeThreshold(row);
                TableUtils.autoResizeAllColumns(RandomDetectTab.this.thresholdTable);
            }
        });
        this.removeThresholdButton = SdfUiUtils.makeToolBarButton(this.removeThresholdAction);
        this.removeThresholdButton.setName("Remove Threshold Settings");
        toolbar.add(this.removeThresholdButton);
        this.removeThresholdAction.setEnabled(false);
        this.thresholdTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                RandomDetectTab.this.removeThresholdAction.setEnabled(RandomDetectTab.this.thresholdTable.getSelectedRow() != -1);
            }
        });
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(buttonPanel, "North");
        tablePanel.add(tableScrollPane, "Center");
        // Any table change made outside updateForm or the combo reset is pushed to the model,
        // which is how cell edits, adds and removes reach the config.
        this.thresholdTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (RandomDetectTab.this.updatingFormCount == 0) {
                    RandomDetectTab.this.updateModel();
                }

            }
        });
        this.expWeightedConstantCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // State change 1 means the box was ticked. updateModel sends the field's value
                // only while the box is ticked and sends null otherwise.
                boolean checked = e.getStateChange() == 1;
                RandomDetectTab.this.expWeightedConstantField.setEditable(checked);
                if (RandomDetectTab.this.updatingFormCount == 0) {
                    RandomDetectTab.this.updateModel();
                }

            }
        });
        this.thresholdOverrideCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean checked = e.getStateChange() == 1;
                // Unticking also cancels any open edit and empties the table, so no override
                // thresholds remain to be sent.
                RandomDetectTab.this.thresholdTable.setEnabled(checked);
                RandomDetectTab.this.addThresholdButton.setEnabled(checked);
                if (!checked) {
                    CellEditor editor = RandomDetectTab.this.thresholdTable.getCellEditor();
                    if (editor != null) {
                        editor.cancelCellEditing();
                    }

                    RandomDetectTab.this.thresholdTableModel.clear();
                }

                if (RandomDetectTab.this.updatingFormCount == 0) {
                    RandomDetectTab.this.updateModel();
                }

            }
        });
        // All components are held at their preferred sizes (-2 is GroupLayout.PREFERRED_SIZE) in
        // one column.
        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(this.ecnCheck, -2, -2, -2).addGroup(layout.createSequentialGroup().addComponent(this.expWeightedConstantCheck, -2, -2, -2).addComponent(this.expWeightedConstantField, -2, -2, -2)).addComponent(this.thresholdOverrideCheck, -2, -2, -2).addComponent(tablePanel, -2, -2, -2));
        layout.setVerticalGroup(layout.createSequentialGroup().addGroup(layout.createBaselineGroup(true, true).addComponent(this.ecnCheck)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createBaselineGroup(true, true).addComponent(this.expWeightedConstantCheck).addComponent(this.expWeightedConstantField)).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout.createBaselineGroup(true, true).addComponent(this.thresholdOverrideCheck).addComponent(tablePanel)));
        // NX-OS CoS controls: three mutually exclusive radios (default, aggregate, explicit CoS
        // values) sharing one min, max and unit block.
        if (this.osType == CiscoOsType.NX_OS) {
            this.defaultCosRadioBtn = new JRadioButton("Default");
            this.defaultCosRadioBtn.setSelected(true);
            this.defaultCosRadioBtn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    // This listener fires on both select and deselect and always disables the min,
                    // max and unit block. When another radio is picked, the group deselects this
                    // one first, so that radio's own listener runs afterwards and can re-enable
                    // the block.
                    boolean enabled = false;
                    RandomDetectTab.this.unitsCombo.setEnabled(enabled);
                    RandomDetectTab.this.minTextField.setEnabled(enabled);
                    RandomDetectTab.this.maxTextField.setEnabled(enabled);
                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            });
            JPanel defaultCosPanel = new JPanel(new FlowLayout(0, 0, 0));
            defaultCosPanel.add(this.defaultCosRadioBtn);
            JPanel cosValuesPanel = new JPanel(new FlowLayout(0, 0, 0));
            this.cosValuesRadioBtn = new JRadioButton("Enter CoS values: ");
            this.cosValuesRadioBtn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    boolean enabled = event.getStateChange() == 1;
                    RandomDetectTab.this.cosValuesTextField.setEnabled(enabled);
                    RandomDetectTab.this.unitsCombo.setEnabled(enabled);
                    RandomDetectTab.this.minTextField.setEnabled(enabled);
                    // Empty fields are filled with the same 64/65 and CoS "0" fallbacks that
                    // updateModel uses, so the form shows what would be sent.
                    if (RandomDetectTab.this.minTextField.getValue() == null && enabled) {
                        RandomDetectTab.this.minTextField.setValue("64");
                    }

                    RandomDetectTab.this.maxTextField.setEnabled(enabled);
                    if (RandomDetectTab.this.maxTextField.getValue() == null && enabled) {
                        RandomDetectTab.this.maxTextField.setValue("65");
                    }

                    if (RandomDetectTab.this.cosValuesTextField.getValue() == null && enabled) {
                        RandomDetectTab.this.cosValuesTextField.setValue("0");
                    }

                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            });
            // Accepts digits, commas, dashes and whitespace in any order, for example "0,3,5-7".
            String regex = "(\\d+|-|,|\\s+)*";
            this.cosValuesTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
            this.cosValuesTextField.setEnabled(false);
            this.cosValuesTextField.setPreferredSize(new Dimension(100, this.cosValuesTextField.getPreferredSize().height));
            this.cosValuesTextField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent event) {
                    // A field left empty reverts to "0" on focus loss.
                    if (RandomDetectTab.this.cosValuesTextField.getValue() == null) {
                        RandomDetectTab.this.cosValuesTextField.setValue("0");
                    }

                }
            });
            JLabel hintLabel = new JLabel("   For example:  0,3,5-7");
            cosValuesPanel.add(this.cosValuesRadioBtn);
            cosValuesPanel.add(this.cosValuesTextField);
            cosValuesPanel.add(hintLabel);
            JPanel aggregatePanel = new JPanel(new FlowLayout(0, 0, 0));
            this.aggregateRadioBtn = new JRadioButton("Configure WRED parameters to same value for all sub-classes");
            aggregatePanel.add(this.aggregateRadioBtn);
            ButtonGroup group = new ButtonGroup();
            group.add(this.defaultCosRadioBtn);
            group.add(this.cosValuesRadioBtn);
            group.add(this.aggregateRadioBtn);
            JPanel minMaxPanel = new JPanel(new FlowLayout(0, 5, 5));
            JLabel minMaxLabel = new JLabel("Configure minimum and maximum thresholds:");
            minMaxPanel.add(minMaxLabel);
            JLabel maximumLabel = new JLabel("Maximum: ");
            JPanel minimumPanel = new JPanel(new FlowLayout(0, 0, 0));
            JLabel minimumLabel = new JLabel("Minimum: ");
            minimumLabel.setPreferredSize(maximumLabel.getPreferredSize());
            // Minimum and maximum fields accept digits only.
            regex = "(\\d+)*";
            this.minTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
            this.minTextField.setPreferredSize(new Dimension(75, this.minTextField.getPreferredSize().height));
            this.minTextField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent event) {
                    if (RandomDetectTab.this.minTextField.getValue() == null) {
                        RandomDetectTab.this.minTextField.setValue("64");
                    }

                }
            });
            JLabel emptyLabel = new JLabel();
            emptyLabel.setPreferredSize(new Dimension(21, 21));
            minimumPanel.add(emptyLabel);
            minimumPanel.add(minimumLabel);
            minimumPanel.add(this.minTextField);
            this.unitsCombo = new JComboBox(CosRandomDetectThreshold.Unit.values());
            this.unitsCombo.setRenderer(Renderers.getLabeledListCellRenderer());
            emptyLabel = new JLabel();
            emptyLabel.setPreferredSize(new Dimension(21, 21));
            minimumPanel.add(emptyLabel);
            minimumPanel.add(this.unitsCombo);
            JPanel maximumPanel = new JPanel(new FlowLayout(0, 0, 0));
            maximumPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            this.maxTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
            this.maxTextField.setPreferredSize(new Dimension(75, this.maxTextField.getPreferredSize().height));
            this.maxTextField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent event) {
                    if (RandomDetectTab.this.maxTextField.getValue() == null) {
                        RandomDetectTab.this.maxTextField.setValue("65");
                    }

                }
            });
            emptyLabel = new JLabel();
            emptyLabel.setPreferredSize(new Dimension(21, 21));
            maximumPanel.add(emptyLabel);
            maximumPanel.add(maximumLabel);
            maximumPanel.add(this.maxTextField);
            this.unitsCombo.setEnabled(false);
            this.minTextField.setEnabled(false);
            this.maxTextField.setEnabled(false);
            // Each key release submits the form, so typing in the CoS and threshold fields reaches
            // the model without waiting for focus loss. updateModel reads whatever value the field
            // reports at that moment.
            KeyAdapter keyListener = new KeyAdapter() {
                public void keyReleased(KeyEvent event) {
                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            };
            PropertyChangeListener propertyListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            };
            this.cosValuesTextField.addKeyListener(keyListener);
            this.cosValuesTextField.addPropertyChangeListener("value", propertyListener);
            this.aggregateRadioBtn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    boolean enabled = event.getStateChange() == 1;
                    RandomDetectTab.this.unitsCombo.setEnabled(enabled);
                    RandomDetectTab.this.minTextField.setEnabled(enabled);
                    if (RandomDetectTab.this.minTextField.getValue() == null && enabled) {
                        RandomDetectTab.this.minTextField.setValue("64");
                    }

                    RandomDetectTab.this.maxTextField.setEnabled(enabled);
                    if (RandomDetectTab.this.maxTextField.getValue() == null && enabled) {
                        RandomDetectTab.this.maxTextField.setValue("65");
                    }

                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            });
            this.unitsCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    if (RandomDetectTab.this.updatingFormCount == 0) {
                        RandomDetectTab.this.updateModel();
                    }

                }
            });
            this.minTextField.addKeyListener(keyListener);
            this.maxTextField.addKeyListener(keyListener);
            // On NX-OS the panel built above is replaced, so the CoS controls stacked in this grid
            // become the whole detail panel.
            panel = new JPanel(new FlowLayout(0, 5, 10));
            JPanel innerPanel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            // Fill 2 is GridBagConstraints.HORIZONTAL, which stretches every row to the grid's
            // width.
            constraints.fill = 2;
            innerPanel.add(defaultCosPanel, constraints);
            constraints.gridy = 1;
            innerPanel.add(aggregatePanel, constraints);
            constraints.gridy = 2;
            innerPanel.add(cosValuesPanel, constraints);
            constraints.gridy = 3;
            innerPanel.add(minMaxPanel, constraints);
            constraints.gridy = 4;
            innerPanel.add(minimumPanel, constraints);
            constraints.gridy = 5;
            innerPanel.add(maximumPanel, constraints);
            panel.add(innerPanel);
        }

        return panel;
    }

    /**
     * Loads a RandomDetect into the widgets with the guard raised, so no listener submits a change
     * while loading.
     */
    private void updateForm(RandomDetect randomDetect) {
        try {
            ++this.updatingFormCount;
            // NX-OS widgets are reset to the default radio with empty fields first, so values from
            // the previously selected mapping never remain.
            if (this.osType == CiscoOsType.NX_OS) {
                this.defaultCosRadioBtn.setSelected(true);
                this.cosValuesTextField.setValue(null);
                this.minTextField.setValue(null);
                this.maxTextField.setValue(null);
            }

            // A null RandomDetect means the mapping has none: the form shows "None" with defaults
            // and an empty table.
            if (randomDetect == null) {
                this.typeCombo.setSelectedItem("None");
                this.ecnCheck.setSelected(false);
                this.expWeightedConstantCheck.setSelected(false);
                this.expWeightedConstantField.setValue(this.defaultExpWeightedConstant);
                this.thresholdOverrideCheck.setSelected(false);
                CellEditor editor = this.thresholdTable.getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }

                this.thresholdTableModel.clear();
                return;
            }

            this.typeCombo.setSelectedItem(randomDetect.getType());
            // The non-NX-OS branch treats an unset weighted constant as unchecked, showing the
            // default value. Any stored thresholds tick the override box and fill the table.
            if (this.osType != CiscoOsType.NX_OS) {
                this.ecnCheck.setSelected(randomDetect.isEcn());
                Integer expWeightedConstant = randomDetect.getExpWeightedConstant();
                if (expWeightedConstant == null) {
                    this.expWeightedConstantCheck.setSelected(false);
                    this.expWeightedConstantField.setValue(this.defaultExpWeightedConstant);
                } else {
                    this.expWeightedConstantCheck.setSelected(true);
                    this.expWeightedConstantField.setValue(expWeightedConstant);
                }

                if (randomDetect.getRandomDetectThresholds().size() > 0) {
                    this.thresholdOverrideCheck.setSelected(true);
                } else {
                    this.thresholdOverrideCheck.setSelected(false);
                }

                CellEditor editor = this.thresholdTable.getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }

                this.thresholdTableModel.setThresholds(randomDetect.getRandomDetectThresholds());
            } else if (!randomDetect.getRandomDetectThresholds().isEmpty()) {
                CosRandomDetectThreshold threshold = (CosRandomDetectThreshold) randomDetect.getRandomDetectThresholds().get(0);
                if (threshold.isAggregate()) {
                    this.aggregateRadioBtn.setSelected(true);
                } else {
                    if (!threshold.getCosValues().isEmpty()) {
                        List<Integer> intValues = new ArrayList();
                        Iterator i = threshold.getCosValues().iterator();

                        while (i.hasNext()) {
                            Cos cos = (Cos) i.next();
                            intValues.add(cos.getValue());
                        }

                        this.cosValuesRadioBtn.setSelected(true);
                        this.cosValuesTextField.setValue(EntityUtils.listToString(intValues));
                    }
                }

                // Minimum, maximum and unit are shown only for the aggregate and CoS-values
                // radios. Selecting those radios above may have filled 64/65 through their
                // listeners, and these stored values overwrite that.
                if (this.aggregateRadioBtn.isSelected() || this.cosValuesRadioBtn.isSelected()) {
                    this.minTextField.setValue(threshold.getMinThreshold() + "");
                    this.unitsCombo.setSelectedItem(threshold.getUnit());
                    this.maxTextField.setValue(threshold.getMaxThreshold() + "");
                }
            }

        } finally {
            --this.updatingFormCount;
        }

    }

    /**
     * Rebuilds the whole RandomDetect from the widgets and submits it, so every edit replaces the
     * mapping's settings as a unit. A type of "None" submits null.
     */
    private void updateModel() {
        Object type = this.typeCombo.getSelectedItem();
        RandomDetect randomDetect;
        if (type.equals("None")) {
            randomDetect = null;
        } else {
            RandomDetect.Type randomDetectType = (RandomDetect.Type) type;
            boolean ecn = this.ecnCheck.isSelected();
            Integer expWeightedConstant = null;
            if (this.expWeightedConstantCheck.isSelected()) {
                // A ticked box with an empty field sends 0; an unticked box sends null.
                expWeightedConstant = (Integer) this.expWeightedConstantField.getValue();
                if (expWeightedConstant == null) {
                    expWeightedConstant = 0;
                }
            }

            List<RandomDetectThreshold> thresholds = this.thresholdTableModel.getThresholds();
            // NX-OS ignores the table and sends exactly one CosRandomDetectThreshold built from
            // the radio and field controls.
            if (this.osType == CiscoOsType.NX_OS) {
                thresholds = new ArrayList();
                List<Cos> cosValues = new ArrayList();
                Iterator i;
                // CoS values are read only while the values radio has enabled the text field.
                // Values outside 0–7 are dropped, and if nothing remains, CoS 0 is used. Example:
                // a parsed [3, 9] gives [Cos(3)], while [9] gives [Cos(0)].
                if (this.cosValuesTextField.isEnabled()) {
                    if (this.cosValuesTextField.getValue() == null) {
                        cosValues.add(new Cos(0));
                    } else {
                        List<Integer> intValues = EntityUtils.parseStringToList(this.cosValuesTextField.getValue().toString());
                        i = intValues.iterator();

                        while (i.hasNext()) {
                            Integer value = (Integer) i.next();
                            if (value >= 0 && value <= 7) {
                                cosValues.add(new Cos(value));
                            }
                        }

                        if (intValues.isEmpty() || cosValues.isEmpty()) {
                            cosValues.add(new Cos(0));
                        }
                    }
                }

                boolean isAggregate = this.aggregateRadioBtn.isSelected();
                // Minimum 64 and maximum 65 are used whenever a field is empty or disabled, as it
                // is under the default radio.
                int min = 64;
                int max = 65;
                if (this.minTextField.getValue() != null && !this.minTextField.getValue().toString().isEmpty() && this.minTextField.isEnabled()) {
                    min = Integer.parseInt(this.minTextField.getValue().toString());
                }

                if (this.maxTextField.getValue() != null && !this.maxTextField.getValue().toString().isEmpty() && this.maxTextField.isEnabled()) {
                    max = Integer.parseInt(this.maxTextField.getValue().toString());
                }

                // PERCENT is encoded as isPercent true with a null unit. A disabled or empty combo
                // leaves BYTES.
                boolean isPercent = false;
                CosRandomDetectThreshold.Unit unit = CosRandomDetectThreshold.Unit.BYTES;
                if (this.unitsCombo.isEnabled()) {
                    if (this.unitsCombo.getSelectedItem() == CosRandomDetectThreshold.Unit.PERCENT) {
                        isPercent = true;
                        unit = null;
                    } else if (this.unitsCombo.getSelectedItem() != null) {
                        unit = (CosRandomDetectThreshold.Unit) this.unitsCombo.getSelectedItem();
                    }
                }

                // The default radio overrides everything gathered above: empty CoS list, 0/0
                // thresholds, no unit, not percent.
                if (this.defaultCosRadioBtn.isSelected()) {
                    cosValues = new ArrayList();
                    max = 0;
                    min = 0;
                    unit = null;
                    isPercent = false;
                }

                thresholds.add(new CosRandomDetectThreshold(cosValues, min, max, unit, isPercent, isAggregate));
            }

            randomDetect = new RandomDetect(randomDetectType, ecn, expWeightedConstant, thresholds);
        }

        try {
            // A rejected change is only logged; the form keeps showing what the user entered.
            this.editor.performChange(OP_FACTORY.makeChangeRandomDetectOp(this.mapping, randomDetect));
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to change WRED", ice);
        }

    }

    /**
     * Shows only validation errors whose source is a RANDOM_DETECT entity of the current mapping.
     * With no mapping the list is emptied.
     */
    private void updateErrors() {
        if (this.mapping == null) {
            this.setErrorMessages(Collections.emptyList());
        } else {
            List<String> messages = new ArrayList();
            Iterator i = this.editor.getValidationErrors().iterator();

            while (i.hasNext()) {
                ValidationError error = (ValidationError) i.next();
                EntityRef source = error.getSource();
                if (source.getType().equals(EntityRef.Type.RANDOM_DETECT) && source.getMapping().equals(this.mapping)) {
                    messages.add(error.getErrorMessage());
                }
            }

            this.setErrorMessages(messages);
        }

    }

    /**
     * Shared listener for widgets whose changes need no extra handling: each event submits the
     * form unless the guard is raised.
     */
    private class Updater implements PropertyChangeListener, ItemListener {
        private Updater() {
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (RandomDetectTab.this.updatingFormCount == 0) {
                RandomDetectTab.this.updateModel();
            }

        }

        public void itemStateChanged(ItemEvent e) {
            if (RandomDetectTab.this.updatingFormCount == 0) {
                RandomDetectTab.this.updateModel();
            }

        }
    }

    /**
     * Recomputes this tab's error list whenever the editor reports a validation change.
     */
    private class ErrorListener implements ValidationChangeListener {
        private ErrorListener() {
        }

        public void validationChanged(ValidationChangeEvent e) {
            RandomDetectTab.this.updateErrors();
        }
    }
}
