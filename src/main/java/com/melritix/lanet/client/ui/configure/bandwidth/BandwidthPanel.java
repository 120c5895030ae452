/*
 * Provides a Swing panel for editing the bandwidth settings of one policy through a ConfigEditor.
 * It stacks three sections in a vertical split: a per-class allocation table with an error list,
 * an interface summary table with a shaping form and a unit toggle, and a chart of the interface
 * selected in that table. When the main policy's class-default mapping nests exactly one child
 * policy, the class table shows that child, and the shaping form edits the shaping on the main
 * policy's class-default mapping. Form edits go through ShapingUpdater to updateShapingModel and
 * then to the editor. Editor change events come back through ConfigListener into nestedShaping and
 * updateShapingForm, and updatingShapingFormCount stops those programmatic writes from being sent
 * back as new changes.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.configure.ErrorComponent;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class BandwidthPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These strings are both the combo items and the values that the listeners and
     * updateShapingModel compare with equals, so renaming one changes both the display and the
     * matching.
     */
    private static final String SHOW_AS_PERCENT_LABEL = "Percent";
    private static final String SHOW_AS_KBPS_LABEL = "Kbps";

    /**
     * Shared factory that builds the ChangeShapingOp passed to editor.performChange in
     * updateShapingModel.
     */
    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    /**
     * Each normal/error colour pair is switched by ShapingErrorListener; the normal colours come
     * from the look-and-feel defaults and fall back to black.
     */
    private static final Color LABEL_FOREGROUND = UiResources.getColor("Label.foreground", Color.BLACK);
    private static final Color LABEL_FOREGROUND_ERROR = Color.RED;

    private static final Color COMBO_FOREGROUND = UiResources.getColor("ComboBox.foreground", Color.BLACK);
    private static final Color COMBO_FOREGROUND_ERROR = Color.RED;

    private static final Color TEXT_FOREGROUND = UiResources.getColor("TextField.foreground", Color.BLACK);
    private static final Color TEXT_FOREGROUND_ERROR = Color.RED;

    /**
     * A single renderer instance shared by the shaping unit combo and the shaping type combo.
     */
    private final ListCellRenderer labeledListCellRenderer = Renderers.getLabeledListCellRenderer();

    private final ConfigEditor editor;
    private final String mainPolicyName;
    private String nestedPolicyName; // null if there is no interesting nested policy
    private Shaping nestedShaping; // null if no nested policy
    private JideTable classTable;
    private ErrorComponent errorComponent;
    private JideTable interfaceTable;
    private JComboBox bandwidthUnitCombo;
    private InterfaceTableModel interfaceTableModel;
    private InterfaceChartPanel chartPanel;
    private TitledBorder chartBorder;
    private JLabel shapingRateLabel; // for toggling foreground color
    private JFormattedTextField shapingRateField;
    private JComboBox shapingUnitCombo;
    private JComboBox shapingTypeCombo;
    /**
     * Kept after the table selection is cleared, so the selection listener can reselect the same
     * port by equals once the table's rows have been rebuilt.
     */
    private InterfaceServicePort lastServicePort;
    /**
     * Above zero while updateShapingForm is writing to the form controls; ShapingUpdater ignores
     * events until it returns to zero, so syncing the form never produces a change op of its own.
     */
    private int updatingShapingFormCount;

    /**
     * Supplies the colours service that the chart panel is built with.
     */
    private ClientServices services;

    /**
     * Throws IllegalArgumentException if any argument is null or if the model has no policy with
     * this name. The nested-policy decision is made once, here, from the model as it is now; later
     * changes to nestings do not update nestedPolicyName.
     */
    public BandwidthPanel(ConfigEditor editor, String policyName, ClientServices services) {
        super(new BorderLayout());

        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        final ConfigModel model = editor.getConfigModel();
        if (!model.hasPolicy(policyName)) {
            throw new IllegalArgumentException("no such policy: " + policyName);
        }

        this.editor = editor;
        this.mainPolicyName = policyName;
        this.services = services;

        // The main policy's class-default mapping; the shaping form reads and writes the shaping
        // on this mapping.
        final Mapping mapping = new Mapping(policyName, "class-default");

        // check that the only policy attached to the mainPolicy is the nestedPolicy
        final boolean onlyOneMapping = (model.getNestingsForPolicy(this.mainPolicyName).size() == 1);

        // check that the default mapping is a nesting
        final List<Nesting> nestings = model.getNestingsForMapping(mapping);

        // Both tests must pass: the main policy has exactly one nesting, and the class-default
        // mapping is that nesting. Otherwise nestedPolicyName and nestedShaping stay null, the
        // shaping form is hidden, and the class table shows the main policy itself.
        if (onlyOneMapping && (nestings.size() == 1)) {
            // interesting nested policy
            final Nesting nesting = nestings.get(0);
            this.nestedPolicyName = nesting.getChildPolicyName();

            // also find the existing shaping for the default mapping
            this.nestedShaping = model.getShaping(mapping);
        }

        // The content is built before updateShapingForm runs because that method writes to the
        // shaping field and combos that makeInterfacePanel creates.
        add(makeContentPanel(), BorderLayout.CENTER);

        // initialize
        updateShapingForm();

        // listen for changes
        editor.addConfigChangeListener(new ConfigListener());
        // Recolours the shaping controls whenever validation changes; it is registered even when
        // the shaping form is hidden.
        editor.addErrorListener(new ShapingErrorListener());
    }

    // private methods

    private JComponent makeContentPanel() {
        // The three sections are added top to bottom, and their preferred heights (300, 155 and
        // 325) set the initial split proportions.
        final JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(2);

        final JComponent classPanel = makeClassPanel();
        classPanel.setPreferredSize(new Dimension(100, 300));
        splitPane.add(classPanel);

        final JComponent interfacePanel = makeInterfacePanel();
        interfacePanel.setPreferredSize(new Dimension(100, 155));
        splitPane.add(interfacePanel);

        // The chart has to exist before the first row is selected below, because selecting a row
        // runs the listener that writes to chartPanel and chartBorder.
        final JComponent chartPanel = makeChartPanel();
        chartPanel.setPreferredSize(new Dimension(100, 325));
        splitPane.add(chartPanel);

        if (this.interfaceTable.getRowCount() > 0) {
            // select the first row to show something in the chart
            this.interfaceTable.getSelectionModel().setSelectionInterval(0, 0);
        }

        return splitPane;
    }

    private JComponent makeClassPanel() {
        // just show nested policy in this panel to avoid confusion
        final String policyName = (this.nestedPolicyName != null)
                ? this.nestedPolicyName : this.mainPolicyName;

        final JPanel panel = new JPanel(new BorderLayout());
        final Border border =
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(6, 6, 6, 6),
                        BorderFactory
                                .createTitledBorder(
                                        BorderFactory.createEmptyBorder(),
                                        "Bandwidth Allocation by Class"));
        panel.setBorder(border);

        // The column indexes used below assume this model's layout: queue setting at 1, bandwidth
        // at 2 and an icon at 3.
        final ClassTableModel tableModel = new ClassTableModel(this.editor, policyName);

        this.classTable = new JideTable(tableModel);
        this.classTable.getTableHeader().setReorderingAllowed(false);
        this.classTable.setShowGrid(false);
        // Row, column and cell selection are all turned off, so the user can only interact with
        // this table through the cell editors set below.
        this.classTable.setRowSelectionAllowed(false);
        this.classTable.setColumnSelectionAllowed(false);
        this.classTable.setCellSelectionEnabled(false);
        this.classTable.setColumnAutoResizable(true);

        final JScrollPane tableScrollPane = new JScrollPane(this.classTable);
        // The viewport is given the table's background so the empty space below the last row
        // matches the rows.
        tableScrollPane.getViewport().setBackground(this.classTable.getBackground());
        this.classTable.setRowAutoResizes(true);
        panel.add(tableScrollPane, BorderLayout.CENTER);

        final TableColumnModel columnModel = this.classTable.getColumnModel();

        // use label tooltip renderer to show icon in tooltip
        final TableCellRenderer labeledIconRenderer =
                Renderers.getLabelTooltipTableCellRenderer(
                        this.classTable.getDefaultRenderer(Icon.class));
        columnModel.getColumn(3).setCellRenderer(labeledIconRenderer);

        final TableColumn queueSettingColumn =
                columnModel.getColumn(1);
        queueSettingColumn.setCellRenderer(tableModel.getQueueSettingCellRenderer());
        queueSettingColumn.setCellEditor(tableModel.getQueueSettingCellEditor());

        final TableColumn bandwidthColumn =
                columnModel.getColumn(2);
        bandwidthColumn.setCellRenderer(tableModel.getBandwidthCellRenderer());
        bandwidthColumn.setCellEditor(tableModel.getBandwidthCellEditor());

        // fix the column widths
        TableUtils.autoResizeAllColumns(this.classTable);

        this.errorComponent = new ErrorComponent();
        panel.add(this.errorComponent, BorderLayout.SOUTH);

        // initialize and listen for changes
        updateClassTableErrors();
        // This listener is registered alongside ShapingErrorListener; each validation change
        // refills the error list from scratch.
        this.editor.addErrorListener(new ValidationChangeListener() {
            public void validationChanged(ValidationChangeEvent e) {
                updateClassTableErrors();
            }
        });

        return panel;
    }

    /**
     * Rebuilds the full message list from editor.getValidationErrors() on every call rather than
     * from the event, adding a prefix by entity type. Mapping-level errors are kept only when they
     * belong to the policy the class table shows. For example, a SHAPING error on mapping (P,
     * "voice") with P shown becomes "Class voice: <message>". When a nested policy is shown,
     * errors on the main policy's class-default shaping are filtered out here;
     * ShapingErrorListener reports those by recolouring the form instead.
     */
    private void updateClassTableErrors() {
        // show all errors as messages
        final List<String> errors = new ArrayList<>();

        for (final ValidationError error : this.editor.getValidationErrors()) {
            final EntityRef source = error.getSource();
            final String message = error.getErrorMessage();

            switch (source.getType()) {
                case CONFIG_MODEL:
                    // add all errors for the main model w/ no context
                    errors.add(message);
                    break;

                case INTERFACE:
                    // add interface errors with context
                    errors.add("Interface " + source.getName() + ": " + message);
                    break;

                case POLICY:
                    // add policy errors with context
                    errors.add("Policy " + source.getName() + ": " + message);
                    break;

                case CLASS:
                    // add class errors with context
                    errors.add("Class " + source.getName() + ": " + message);
                    break;

                case MAPPING:
                case MARKING:
                case SHAPING:
                case POLICING:
                case QUEUEING:
                case RANDOM_DETECT:
                case COMPRESSION_HEADER_IP:
                case DROP:
                    // these are all related to a particular mapping, just add the errors w/ context
                    // iff they are related to the nested policy shown in this view
                    // just show nested policy in this panel to avoid confusion
                    final String policyName =
                            (this.nestedPolicyName != null)
                                    ? this.nestedPolicyName : this.mainPolicyName;
                    final Mapping mapping = source.getMapping();
                    if (mapping.getPolicyName().equals(policyName)) {
                        // related to current policy
                        errors.add("Class " + mapping.getClassName() + ": " + message);
                    }
                    break;

                // Any other type adds nothing; continue behaves the same as break here because the
                // switch is the last statement in the loop.
                default:
                    // ignore
                    continue;
            }
        }

        this.errorComponent.setErrorMessages(errors);
    }

    private JComponent makeInterfacePanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        final Border border =
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(6, 6, 6, 6),
                        BorderFactory
                                .createTitledBorder(
                                        BorderFactory.createEmptyBorder(),
                                        "Bandwidth Summary by Interface"));
        panel.setBorder(border);

        // settings panel
        final JPanel settingsPanel = new JPanel(new BorderLayout());
        panel.add(settingsPanel, BorderLayout.NORTH);

        // Each unit gets its own formatter. Every factory passes the same formatter for the
        // default, display, edit and null states, so the field's text keeps the same format
        // whether or not it has focus.
        final DefaultFormatter kbpsFormatter = Formatters.getDoubleFormatter(0, 3);
        final DefaultFormatter percentFormatter = Formatters.getDoubleFormatter(0, 0);

        final DefaultFormatterFactory kbpsFormatterFactory =
                new DefaultFormatterFactory(kbpsFormatter, kbpsFormatter, kbpsFormatter, kbpsFormatter);
        final DefaultFormatterFactory percentFormatterFactory =
                new DefaultFormatterFactory(percentFormatter, percentFormatter, percentFormatter, percentFormatter);

        // left of settings panel is for "shape link to"
        final JPanel shapingLeftPanel = new JPanel(new BorderLayout());
        settingsPanel.add(shapingLeftPanel, BorderLayout.WEST);

        final JPanel shapingPanel = new JPanel(new FlowLayout());
        shapingLeftPanel.add(shapingPanel, BorderLayout.NORTH);

        this.shapingRateLabel = new JLabel("Shape link to: ");
        shapingPanel.add(this.shapingRateLabel);

        // this field needs to have generous width, especially to accommodate localized numbers
        this.shapingRateField = new JFormattedTextField(percentFormatterFactory);
        this.shapingRateField.setColumns(9);
        shapingPanel.add(this.shapingRateField);

        // The item order matters: updateShapingForm selects index 0, which is percent, when there
        // is no shaping.
        this.shapingUnitCombo = new JComboBox(new String[]{SHOW_AS_PERCENT_LABEL, SHOW_AS_KBPS_LABEL});
        this.shapingUnitCombo.setRenderer(this.labeledListCellRenderer);
        shapingPanel.add(this.shapingUnitCombo);

        shapingPanel.add(new JLabel(" using "));

        // The items are Shaping.Type values, so updateShapingModel can cast the selected item
        // straight back to Shaping.Type.
        this.shapingTypeCombo = new JComboBox(Shaping.Type.values());
        this.shapingTypeCombo.setRenderer(this.labeledListCellRenderer);

        shapingPanel.add(this.shapingTypeCombo);

        // The message is built in a lambda, so the string is only assembled when debug logging is
        // on.
        LOGGER.debug(() -> "showing shaping panel: " + (this.nestedPolicyName != null) +
                ", nestedPolicyName: " + this.nestedPolicyName);
        // only show the shaping panel if there is an interesting nested policy
        shapingPanel.setVisible(this.nestedPolicyName != null);

        // Swaps only the formatter; the number in the field is not converted. A 50 entered as
        // Percent and then switched to Kbps becomes 50 kbps, which updateShapingModel stores as
        // 50000 bps.
        this.shapingUnitCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final Object item = e.getItem();
                    if (item.equals(SHOW_AS_PERCENT_LABEL)) {
                        BandwidthPanel.this.shapingRateField.setFormatterFactory(percentFormatterFactory);
                    } else if (item.equals(SHOW_AS_KBPS_LABEL)) {
                        BandwidthPanel.this.shapingRateField.setFormatterFactory(kbpsFormatterFactory);
                    } else {
                        // Cannot be reached with the two items the combo is built with; it only
                        // guards against new items added without a matching branch.
                        throw new RuntimeException("unhandled shaping type: " + item);
                    }
                }
            }
        });

        // right of settings panel is for "show bandwidth units as"
        final JPanel bandwidthUnitPanel = new JPanel(new FlowLayout());
        settingsPanel.add(bandwidthUnitPanel, BorderLayout.EAST);

        bandwidthUnitPanel.add(new JLabel("Show units as: "));

        // Separate from the shaping unit combo: this one only changes how the interface table
        // displays values and never writes to the model.
        this.bandwidthUnitCombo = new JComboBox(new String[]{SHOW_AS_PERCENT_LABEL, SHOW_AS_KBPS_LABEL});
        bandwidthUnitPanel.add(this.bandwidthUnitCombo);

        // center panel has table of interfaces with allocation bars
        this.interfaceTable = new JideTable(this.interfaceTableModel = new InterfaceTableModel(this.editor, this.mainPolicyName));
        this.interfaceTable.getTableHeader().setReorderingAllowed(false);
        this.interfaceTable.setShowGrid(false);
        this.interfaceTable.setRowSelectionAllowed(true);
        this.interfaceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.interfaceTable.setColumnAutoResizable(true);

        // fix the column widths
        TableUtils.autoResizeAllColumns(this.interfaceTable);

        final JScrollPane tableScrollPane = new JScrollPane(this.interfaceTable);
        tableScrollPane.getViewport().setBackground(this.interfaceTable.getBackground());
        panel.add(tableScrollPane, BorderLayout.CENTER);

        // initialize the showPercent state
        this.interfaceTableModel.setShowPercent(SHOW_AS_PERCENT_LABEL.equals(this.bandwidthUnitCombo.getSelectedItem()));

        // listen for events and then update the model
        final ShapingUpdater shapingUpdater = new ShapingUpdater();
        this.shapingRateField.addPropertyChangeListener("value", shapingUpdater);
        this.shapingUnitCombo.addItemListener(shapingUpdater);
        this.shapingTypeCombo.addItemListener(shapingUpdater);

        // This fires for both deselect and select events; because the percent flag is read from
        // getSelectedItem, both give the same result. Header values are copied again from the
        // model because each TableColumn keeps the header value it was created with.
        this.bandwidthUnitCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                BandwidthPanel.this.interfaceTableModel
                        .setShowPercent(SHOW_AS_PERCENT_LABEL.equals(BandwidthPanel.this.bandwidthUnitCombo.getSelectedItem()));
                // the columns show different units, make sure the header is updated
                final TableColumnModel columns = BandwidthPanel.this.interfaceTable.getColumnModel();
                for (int i = 0; i < columns.getColumnCount(); i++) {
                    final javax.swing.table.TableColumn col = columns.getColumn(i);
                    col.setHeaderValue(BandwidthPanel.this.interfaceTableModel.getColumnName(i));
                }
                BandwidthPanel.this.interfaceTable.getTableHeader().repaint();
            }
        });

        // listen for selection events so that we can show the selected interface in the chart
        this.interfaceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                final int row = BandwidthPanel.this.interfaceTable.getSelectedRow();
                // The row is -1 when the selection is cleared, for example when the model rebuilds
                // its rows. The loop then reselects the row whose port equals lastServicePort,
                // which runs this listener again with row >= 0 and restores the chart. If that
                // port is gone, the chart stays empty.
                if (row >= 0) {
                    final InterfaceServicePort isp = BandwidthPanel.this.interfaceTableModel.getServicePort(row);
                    BandwidthPanel.this.lastServicePort = isp;
                    BandwidthPanel.this.chartPanel.setServicePort(isp);
                    BandwidthPanel.this.chartBorder.setTitle("Guaranteed Bandwidth Allocation for Interface " + isp.getName() + " / " + isp.getInterfaceDirection().getDisplayName());
                } else {
                    // clear
                    BandwidthPanel.this.chartPanel.setServicePort(null);
                    BandwidthPanel.this.chartBorder.setTitle("");
                    if (BandwidthPanel.this.lastServicePort != null) {
                        // try to reapply previous selection
                        for (int i = 0; i < BandwidthPanel.this.interfaceTableModel.getRowCount(); i++) {
                            if (BandwidthPanel.this.lastServicePort.equals(BandwidthPanel.this.interfaceTableModel.getServicePort(i))) {
                                BandwidthPanel.this.interfaceTable.getSelectionModel().setSelectionInterval(i, i);
                            }
                        }
                    }
                }
                // The border title text has changed, so the panel is laid out again as well as
                // repainted.
                BandwidthPanel.this.revalidate();
                BandwidthPanel.this.repaint();
            }
        });

        return panel;
    }

    /**
     * chartBorder is kept as a field so the selection listener can set its title to the selected
     * interface.
     */
    private JComponent makeChartPanel() {
        final JPanel panel = new JPanel(new BorderLayout());

        this.chartBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "");
        final Border border =
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(6, 6, 6, 6), this.chartBorder);

        panel.setBorder(border);
        this.chartPanel = new InterfaceChartPanel(this.editor, this.mainPolicyName, null, this.services.getCSPColorsService());
        panel.add(this.chartPanel, BorderLayout.CENTER);

        return panel;
    }

    private void updateShapingModel() {
        // Reads the whole form and replaces the class-default shaping on every call. An empty
        // field counts as 0. Kbps is multiplied by 1000 and longValue truncates, so 1.5 Kbps
        // becomes 1500 bps and 12.7 Percent becomes 12.
        Double rate = (Double) this.shapingRateField.getValue();
        if (rate == null) {
            // no value entered
            rate = 0D;
        }

        final Shaping.RateUnit unit;
        final String unitLabel = (String) this.shapingUnitCombo.getSelectedItem();
        if (unitLabel.equals(SHOW_AS_PERCENT_LABEL)) {
            unit = Shaping.RateUnit.PERCENT;
        } else {
            // the form shows kbps, the model stores bps
            unit = Shaping.RateUnit.BPS;
            rate *= 1000;
        }

        final Shaping.Type type = (Shaping.Type) this.shapingTypeCombo.getSelectedItem();

        // use the old values of burst size, burst time, etc
        Long burstSize = null;
        Long excessBurstSize = null;
        Integer burstTime = null;
        Integer excessBurstTime = null;
        Integer userDefinedOffset = null;
        if (this.nestedShaping != null) {
            burstSize = this.nestedShaping.getBurstSize();
            excessBurstSize = this.nestedShaping.getExcessBurstSize();
            burstTime = this.nestedShaping.getBurstTime();
            excessBurstTime = this.nestedShaping.getExcessBurstTime();
            userDefinedOffset = this.nestedShaping.getUserDefinedOffset();
        }

        final Shaping shaping =
                new Shaping(type, rate.longValue(), unit, burstSize,
                        excessBurstSize, burstTime, excessBurstTime,
                        userDefinedOffset);

        try {
            // Targets the same main-policy class-default mapping that the constructor reads and
            // both listeners match on.
            final Mapping mapping = new Mapping(this.mainPolicyName, "class-default");
            this.editor.performChange(OP_FACTORY.makeChangeShapingOp(mapping, shaping));
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to change shaping", ice);
        }
    }

    private void updateShapingForm() {
        // The increment and decrement are paired in try/finally, so the exception in the default
        // case cannot leave the counter raised, which would make ShapingUpdater ignore every later
        // edit.
        try {
            this.updatingShapingFormCount++;

            // With no shaping, the form is reset to an empty field, the first unit (percent) and
            // the first shaping type.
            if (this.nestedShaping == null) {
                this.shapingRateField.setValue(null);
                this.shapingUnitCombo.setSelectedIndex(0);
                this.shapingTypeCombo.setSelectedIndex(0);
            } else {
                final double rate; // represented in kbps or percent
                final String unit; // kbps or percent
                switch (this.nestedShaping.getRateUnit()) {
                    case BPS:
                        // view wants to see in kbps
                        rate = this.nestedShaping.getRate() / 1000D;
                        unit = SHOW_AS_KBPS_LABEL;
                        break;
                    case PERCENT:
                        rate = this.nestedShaping.getRate();
                        unit = SHOW_AS_PERCENT_LABEL;
                        break;
                    default:
                        throw new RuntimeException("unhandled rate unit type: "
                                + this.nestedShaping.getRateUnit());
                }

                // The field is only rewritten when the boxed rate differs from its current value,
                // so text the user is editing is not replaced by the same number.
                if (!Objects.equals(rate, this.shapingRateField.getValue())) {
                    this.shapingRateField.setValue(rate);
                }
                // Selecting the unit also runs the formatter-swap listener, so the field's format
                // follows the stored unit, while ShapingUpdater ignores the event because the
                // counter is raised.
                this.shapingUnitCombo.setSelectedItem(unit);

                this.shapingTypeCombo.setSelectedItem(this.nestedShaping.getType());
            }
        } finally {
            this.updatingShapingFormCount--;
        }
    }

    // inner classes

    private class ConfigListener implements ConfigChangeListener {
        /**
         * Also receives the echo of changes made through this form, which is how nestedShaping
         * stays current for the burst values that updateShapingModel copies. The form is then
         * redrawn from the stored value, so 12.7 typed as Percent reappears as 12. Changes are
         * ignored when there is no nested policy, or when the new shaping equals the current one.
         */
        public void configChanged(ConfigChangeEvent e) {
            final ChangeOp change = e.getChange();
            if (change instanceof ChangeShapingOp && BandwidthPanel.this.nestedPolicyName != null) {
                final ChangeShapingOp op = (ChangeShapingOp) change;
                final Mapping mapping = op.getMapping();
                if (mapping.getPolicyName().equals(BandwidthPanel.this.mainPolicyName)
                        && mapping.getClassName().equals("class-default")) {
                    final Shaping shaping = op.getShaping();
                    if (!Objects.equals(BandwidthPanel.this.nestedShaping, shaping)) {
                        BandwidthPanel.this.nestedShaping = shaping;
                        updateShapingForm();
                    }
                }
            }
        }
    }

    // there are multiple event sources, so we coalesce into the model
    private class ShapingUpdater implements PropertyChangeListener, ItemListener {
        /**
         * Both callbacks do the same work: a user edit to any control rewrites the whole shaping,
         * but only when updateShapingForm is not currently writing to the form.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (BandwidthPanel.this.updatingShapingFormCount == 0) {
                BandwidthPanel.this.updateShapingModel();
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (BandwidthPanel.this.updatingShapingFormCount == 0) {
                BandwidthPanel.this.updateShapingModel();
            }
        }
    }

    private class ShapingErrorListener implements ValidationChangeListener {
        /**
         * Uses the errors carried by the event, and looks only for SHAPING errors on the main
         * policy's class-default mapping. The label, rate field and unit combo turn red while any
         * such error exists and revert to normal when none remain.
         */
        public void validationChanged(ValidationChangeEvent e) {
            // check if the errors are related to the shaping we are editing
            boolean hasError = false;
            for (final ValidationError error : e.getErrors()) {
                final EntityRef source = error.getSource();
                if (!source.getType().equals(EntityRef.Type.SHAPING)) {
                    continue;
                }

                final Mapping mapping = source.getMapping();
                if (mapping.getPolicyName().equals(BandwidthPanel.this.mainPolicyName)
                        && mapping.getClassName().equals("class-default")) {
                    // match
                    hasError = true;
                    break;
                }
            }

            // update the GUI
            BandwidthPanel.this.shapingRateLabel.setForeground(hasError
                    ? LABEL_FOREGROUND_ERROR : LABEL_FOREGROUND);

            BandwidthPanel.this.shapingRateField.setForeground(hasError
                    ? TEXT_FOREGROUND_ERROR : TEXT_FOREGROUND);

            BandwidthPanel.this.shapingUnitCombo.setForeground(hasError
                    ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
        }
    }
}
