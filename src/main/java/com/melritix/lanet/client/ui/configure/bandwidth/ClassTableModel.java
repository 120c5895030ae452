/*
 * Presents the classes mapped into one policy of the editor's config model as a Swing table, one
 * row per mapping in model order, with the class name, its queue setting, its reserved bandwidth,
 * and an icon when the class has settings the table does not show. Each row is a Record that reads
 * its values from the model, and edits made in the queue-setting and bandwidth cells become change
 * ops performed through the ConfigEditor. The editor's config-change events come back through
 * ConfigListener, which inserts, moves, removes, renames or refreshes rows. Validation errors are
 * reduced by updateErrors to a set of class names, and the cell panels registered during init are
 * told to recolor themselves. The default drop and queueing entities built in the constructor are
 * both the values applied when a queue setting changes and the probes used to decide which
 * settings to offer.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ui.LabeledIcon;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.TableCellPanel;
import com.melritix.lanet.commons.ui.TableCellPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClassTableModel extends AbstractTableModel {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Returned by getValueAt for the other-settings column when the row's Record reports
     * hasOtherSettings; otherwise that cell is null.
     */
    private static final Icon OTHER_SETTINGS_ICON = new LabeledIcon(
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"),
            "Class has settings which are not displayed");
    /**
     * Foreground colors for the cell panels: the normal or selection color comes from the
     * look-and-feel with black as the fallback, and red marks a row whose class has a validation
     * error.
     */
    private static final Color COMBO_FOREGROUND = UiResources.getColor("ComboBox.foreground", Color.BLACK);
    private static final Color COMBO_FOREGROUND_SELECTED = UiResources.getColor("ComboBox.selectionForeground", Color.BLACK);
    private static final Color COMBO_FOREGROUND_ERROR = Color.RED;
    private static final Color TEXT_FOREGROUND = UiResources.getColor("TextField.foreground", Color.BLACK);
    private static final Color TEXT_FOREGROUND_SELECTED = UiResources.getColor("TextField.selectionForeground", Color.BLACK);
    private static final Color TEXT_FOREGROUND_ERROR = Color.RED;

    /**
     * Column indices used by getColumnName, getValueAt, setValueAt and isCellEditable; COL_COUNT
     * must stay equal to the number of columns listed here.
     */
    public static final int CLASS_NAME_COLUMN = 0;
    public static final int QUEUE_SETTING_COLUMN = 1;
    public static final int BANDWIDTH_COLUMN = 2;
    public static final int OTHER_SETTINGS_COLUMN = 3;
    private static final int COL_COUNT = 4;

    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    /**
     * Unit choices for the bandwidth combo, picked per row by getValidBandwidthUnits. Only the
     * priority list contains NONE, which setValueAt turns into a priority queueing with no rate,
     * unit or burst size; the class-based list has no NONE because setValueAt always stores a
     * class-based rate.
     */
    private static final ImmutableList<BandwidthUnit> NO_BANDWIDTH_UNITS = CollectionUtils.emptyImmutableList();
    private static final ImmutableList<BandwidthUnit> CBQ_BANDWIDTH_UNITS = CollectionUtils.toImmutableList(
            BandwidthUnit.KBPS,
            BandwidthUnit.PERCENT,
            BandwidthUnit.PERCENT_REMAINING,
            BandwidthUnit.REMAINING_RATIO);
    private static final ImmutableList<BandwidthUnit> PQ_BANDWIDTH_UNITS = CollectionUtils.toImmutableList(
            BandwidthUnit.NONE,
            BandwidthUnit.KBPS,
            BandwidthUnit.PERCENT);

    /**
     * Single source for the config model, the validator bounds, validation errors and the
     * application of changes; the constructor rejects null.
     */
    private final ConfigEditor editor;
    /**
     * Built once in the constructor and reused for every row, both to apply a new queue setting
     * and to ask the editor whether that setting would be valid.
     */
    private final Drop defaultDrop;
    private final Queueing defaultPriorityQueueing;
    private final Queueing defaultClassBasedQueueing;
    private final Queueing defaultFairQueueing;
    /**
     * Policy whose mappings fill the table. When it is null, or the model has no such policy,
     * reloadTable leaves the table empty. ConfigListener replaces it when that policy is renamed.
     */
    private String policyName;
    /**
     * One Record per mapping of the policy, in the model's mapping order, so a row index is also
     * the mapping's position.
     */
    private List<Record> records = new ArrayList<>();
    /**
     * Names of classes that currently have a validation error at class level or on one of their
     * mappings in this policy; rebuilt from scratch by updateErrors.
     */
    private Set<String> errorClasses = new HashSet<>();
    /**
     * Cell panels that have been initialized and not yet cleaned up; each gets stateChanged
     * whenever updateErrors runs.
     */
    private List<ChangeListener> errorChangeListeners = new ArrayList<>();
    /**
     * One event object shared by every error notification, since it carries only this model as its
     * source.
     */
    private final ChangeEvent changeEvent = new ChangeEvent(this);

    /**
     * Builds a model with no policy, so the table starts empty.
     */
    public ClassTableModel(ConfigEditor editor) {
        this(editor, null);
    }

    /**
     * Loads the rows and the error set before registering the listeners, so later change and
     * validation events update state that is already filled in.
     */
    public ClassTableModel(ConfigEditor editor, String policyName) {
        if (editor == null)
            throw new IllegalArgumentException("editor is null");
        this.editor = editor;
        this.policyName = policyName;

        defaultDrop = new Drop();
        EntityValidator entityValidator = editor.getEntityValidator();
        // Both default queueings start at the lower bound of the editor's kbps rate validator for
        // their type.
        long pqRate = entityValidator.getPriorityQueueingKbpsRateValidator().getLowerBound().getValue();
        defaultPriorityQueueing = new PriorityQueueing(null, pqRate, PriorityQueueing.RateUnit.KBPS, null);
        long cbqRate = entityValidator.getClassBasedQueueingKbpsRateValidator().getLowerBound().getValue();
        defaultClassBasedQueueing = new ClassBasedQueueing(cbqRate, ClassBasedQueueing.RateUnit.KBPS, null, null);
        defaultFairQueueing = new FairQueueing(null, null);

        reloadTable();
        updateErrors();

        editor.addConfigChangeListener(new ConfigListener());
        editor.addErrorListener(new ValidationChangeListener() {
            @Override
            public void validationChanged(ValidationChangeEvent e) {
                updateErrors();

                // fireTableRowsUpdated(0, getRowCount() - 1) would get the range 0..-1 on an empty
                // table, so the repaint of every row is skipped in that case. All rows are
                // repainted because any class's error state may have changed.
                if (!records.isEmpty()) {
                    fireTableRowsUpdated(0, getRowCount() - 1);
                }
            }
        });
    }

    /**
     * Rebuilds every row from the model and fires a full data change. A missing policy produces an
     * empty table, which happens, for example, after a RemovePolicyOp for the shown policy.
     */
    private void reloadTable() {
        records.clear();
        ConfigModel model = editor.getConfigModel();
        if (policyName != null && model.hasPolicy(policyName)) {
            for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                records.add(new Record(mapping.getClassName()));
            }
        }
        fireTableDataChanged();
    }

    private void addErrorChangeListener(ChangeListener listener) {
        errorChangeListeners.add(listener);
    }

    private void removeErrorChangeListener(ChangeListener listener) {
        errorChangeListeners.remove(listener);
    }

    public int getRowCount() {
        return records.size();
    }

    public int getColumnCount() {
        return COL_COUNT;
    }

    /**
     * Titles follow the column index constants; any other index gets null.
     */
    public String getColumnName(int col) {
        switch (col) {
            case CLASS_NAME_COLUMN:
                return "Class Name";
            case QUEUE_SETTING_COLUMN:
                return "Queue Setting";
            case BANDWIDTH_COLUMN:
                return "Reserved Bandwidth";
            case OTHER_SETTINGS_COLUMN:
                return "Other Settings";
            default:
                return null;
        }
    }

    /**
     * The queue setting is always editable. The bandwidth cell is editable only when the row has a
     * Bandwidth, which Record.update sets only for class-based and priority queueing. The name and
     * other-settings columns are never editable.
     */
    public boolean isCellEditable(int row, int col) {
        return col == QUEUE_SETTING_COLUMN ||
                (col == BANDWIDTH_COLUMN && records.get(row).getBandwidth() != null);
    }

    /**
     * The queue setting and bandwidth columns return the enum and Bandwidth values themselves; the
     * panels from the cell renderer and editor getters turn them into a combo and a text field.
     */
    public Object getValueAt(int row, int col) {
        Record record = records.get(row);
        switch (col) {
            case CLASS_NAME_COLUMN:
                return record.getClassName();
            case QUEUE_SETTING_COLUMN:
                return record.getQueueSetting();
            case BANDWIDTH_COLUMN:
                return record.getBandwidth();
            case OTHER_SETTINGS_COLUMN:
                return record.isHasOtherSettings() ? OTHER_SETTINGS_ICON : null;
            default:
                return null;
        }
    }

    /**
     * Turns an edited cell value into change ops on the mapping of this policy and the row's
     * class, each performed one at a time through the editor. The row itself is refreshed later,
     * from the editor's change events. An InvalidChangeException is logged and ends the edit, and
     * any ops already performed before it are not undone here.
     */
    public void setValueAt(Object value, int row, int col) {
        Mapping mapping = new Mapping(policyName, records.get(row).getClassName());
        ConfigModel model = editor.getConfigModel();

        try {
            Record record = records.get(row);
            switch (col) {
                case QUEUE_SETTING_COLUMN:
                    // Enum constants are singletons, so the reference comparison means reselecting
                    // the current setting performs no change.
                    if (record.getQueueSetting() != (QueueSetting) value) {
                        switch ((QueueSetting) value) {
                            // None clears the drop and the random-detect settings and removes
                            // every queueing, leaving the class with no queue behaviour.
                            case NONE:
                                if (model.getDrop(mapping) != null) {
                                    editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, null));
                                }
                                if (model.getRandomDetect(mapping) != null) {
                                    editor.performChange(OP_FACTORY.makeChangeRandomDetectOp(mapping, null));
                                }
                                for (Queueing q : model.getQueueings(mapping)) {
                                    editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                }
                                break;
                            // Queueings are removed before the drop is set. The drop is added only
                            // if none exists yet, so an existing drop is kept as it is.
                            case DROP:
                                for (Queueing q : model.getQueueings(mapping)) {
                                    editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                }
                                if (model.getDrop(mapping) == null) {
                                    editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, defaultDrop));
                                }
                                break;
                            // Clears any drop and every existing queueing before adding the
                            // default, so the class ends with the default priority queueing as its
                            // only queueing.
                            case PRIORITY:
                                if (model.getDrop(mapping) != null) {
                                    editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, null));
                                }
                                for (Queueing q : model.getQueueings(mapping)) {
                                    editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                }
                                editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultPriorityQueueing));
                                break;
                            case CLASS_BASED:
                                if (model.getDrop(mapping) != null) {
                                    editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, null));
                                }
                                for (Queueing q : model.getQueueings(mapping)) {
                                    editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                }
                                editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultClassBasedQueueing));
                                break;
                            case FAIR:
                                if (model.getDrop(mapping) != null) {
                                    editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, null));
                                }
                                for (Queueing q : model.getQueueings(mapping)) {
                                    editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                }
                                editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultFairQueueing));
                                break;
                        }
                    }
                    break;
                // Applies the edited rate and unit to each class-based or priority queueing of the
                // mapping. Each changed copy replaces the original through a remove followed by an
                // add. Fair queueing has no bandwidth and is left as it is.
                case BANDWIDTH_COLUMN:
                    Bandwidth bandwidth = (Bandwidth) value;
                    for (Queueing q : model.getQueueings(mapping)) {
                        if (q instanceof ClassBasedQueueing) {
                            ClassBasedQueueing cbq = (ClassBasedQueueing) q;
                            // A missing rate is stored as 0 and logged rather than written as
                            // null. BandwidthPanel.getValue already turns an empty field into 0.
                            Long bandwidthRate = bandwidth.getRate();
                            if (bandwidthRate == null) {
                                bandwidthRate = 0L;
                                LOGGER.warn("Got null value for class based queueing rate. This should not happen. Defaulting to 0.");
                            }
                            // setRate and setRateUnit return the changed entity, which is why each
                            // result is assigned back to cbq. Example: Bandwidth(25, PERCENT)
                            // gives a copy with rate 25 and RateUnit.PERCENT, which then replaces
                            // q.
                            cbq = cbq.setRate(bandwidthRate);
                            switch (bandwidth.getUnit()) {
                                case KBPS:
                                    cbq = cbq.setRateUnit(ClassBasedQueueing.RateUnit.KBPS);
                                    break;
                                case PERCENT:
                                    cbq = cbq.setRateUnit(ClassBasedQueueing.RateUnit.PERCENT);
                                    break;
                                case PERCENT_REMAINING:
                                    cbq = cbq.setRateUnit(ClassBasedQueueing.RateUnit.PERCENT_REMAINING);
                                    break;
                                case REMAINING_RATIO:
                                    cbq = cbq.setRateUnit(ClassBasedQueueing.RateUnit.REMAINING_RATIO);
                                    break;
                                default:
                                    // The class-based unit list has no NONE, so only an unexpected
                                    // unit reaches this line. The RuntimeException is not an
                                    // InvalidChangeException and so escapes the catch below.
                                    throw new RuntimeException("unhandled class based queueing rate unit: " + bandwidth.getUnit());
                            }
                            editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                            editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, cbq));
                        } else if (q instanceof PriorityQueueing) {
                            PriorityQueueing pq = (PriorityQueueing) q;
                            if (bandwidth != null) {
                                BandwidthUnit bandwidthUnit = bandwidth.getUnit();
                                switch (bandwidthUnit) {
                                    case KBPS:
                                        // Kbps and percent keep the priority level, burst size and
                                        // unknown elements and replace only the rate and unit.
                                        // Example: Bandwidth(500, KBPS) gives the same level with
                                        // rate 500 in kbps.
                                        pq = new PriorityQueueing(pq.getPriorityLevel(), bandwidth.getRate(), PriorityQueueing.RateUnit.KBPS, pq.getBurstSize(), pq.getUnknownElements());
                                        break;
                                    case PERCENT:
                                        pq = new PriorityQueueing(pq.getPriorityLevel(), bandwidth.getRate(), PriorityQueueing.RateUnit.PERCENT, pq.getBurstSize(), pq.getUnknownElements());
                                        break;
                                    case NONE:
                                        // None keeps only the priority level and unknown elements
                                        // and drops the rate, unit and burst size. The rate in the
                                        // Bandwidth is ignored here, so the Bandwidth(0, NONE)
                                        // that BandwidthPanel produces after the field is cleared
                                        // works.
                                        pq = new PriorityQueueing(pq.getPriorityLevel(), null, null, null, pq.getUnknownElements());
                                        break;
                                    default:
                                        throw new RuntimeException("unhandled priority queueing rate unit: " + bandwidth.getUnit());
                                }
                                editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, q));
                                editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, pq));
                            }
                        }
                    }
                    break;
            }
        } catch (InvalidChangeException ice) {
            LOGGER.error("config change failed", ice);
        }
    }

    /**
     * Choices in the queue-setting combo, in declaration order. The display names reach the combo
     * through Labeled and Renderers.getLabeledListCellRenderer.
     */
    private static enum QueueSetting implements Labeled {
        NONE("None"),
        DROP("Drop"),
        PRIORITY("Priority Queueing"),
        CLASS_BASED("Class-based Queueing"),
        FAIR("Fair Queueing");

        private String displayName;

        QueueSetting(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Choices in the bandwidth unit combo. Which subset a row offers depends on its queueing type
     * (see getValidBandwidthUnits).
     */
    private static enum BandwidthUnit implements Labeled {
        NONE("None"),
        PERCENT("%"),
        PERCENT_REMAINING("% remaining"),
        KBPS("Kbps"),
        REMAINING_RATIO("remaining ratio");

        private String displayName;

        BandwidthUnit(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Immutable rate and unit pair that is passed between Record, the table and BandwidthPanel.
     * The unit is required. The rate may be null, which Record.update produces for a priority
     * queueing with no rate unit.
     */
    private static class Bandwidth {
        private final Long rate;
        private final BandwidthUnit unit;

        public Bandwidth(Long rate, BandwidthUnit unit) {
            if (unit == null)
                throw new IllegalArgumentException("unit is null");
            this.rate = rate;
            this.unit = unit;
        }

        public Long getRate() {
            return rate;
        }

        public BandwidthUnit getUnit() {
            return unit;
        }
    }

    /**
     * Combo-box cell for the queue setting. The inherited context supplies the row, the value and
     * whether the cell is being edited. The initializing flag stops commitEdit while init rebuilds
     * the combo, because removeAllItems and addItem fire item events.
     */
    private class QueueTypePanel extends TableCellPanel implements ChangeListener {
        private JComboBox combo = new JComboBox(QueueSetting.values());
        private boolean initializing;
        private boolean error;

        public QueueTypePanel() {
            super(new BorderLayout());
            combo.setRenderer(Renderers.getLabeledListCellRenderer());
            add(combo, BorderLayout.CENTER);
            combo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    Object value = combo.getSelectedItem();
                    Record record = records.get(context.getRow());
                    // A commit happens only for a real selection that differs from the row's
                    // current setting. That also stops the setSelectedItem call below from
                    // committing again when it restores the old value.
                    if (!initializing && e.getStateChange() == ItemEvent.SELECTED && !Objects.equals(value, record.getQueueSetting())) {
                        if (QueueSetting.DROP.equals(value) && records.get(context.getRow()).isHasOtherSettings()) {
                            // Any answer other than OK (0), including closing the dialog, puts the
                            // combo back to the cell's original value and commits nothing.
                            if (JOptionPane.showConfirmDialog(SwingUtilities.getRoot(QueueTypePanel.this), "Setting Drop will remove all other settings for this class.  Continue?", "Set Drop", JOptionPane.OK_CANCEL_OPTION) != 0) {
                                combo.setSelectedItem(context.getValue());
                                return;
                            }
                        }
                        commitEdit();
                    }
                }
            });
        }

        /**
         * While editing, the combo holds only the settings the editor would accept for this row,
         * plus the current value so it can still be shown and selected. A renderer keeps every
         * setting. Registering for error changes here pairs with the removal in cleanup.
         */
        public void init() {
            try {
                initializing = true;
                if (context.isEditing()) {
                    Set<QueueSetting> values = getValidQueueSettings(context.getRow());
                    Object value = context.getValue();
                    if (value != null) {
                        // getValidQueueSettings returns a fresh EnumSet, so adding to it is fine
                        // and keeps the combo in declaration order.
                        values.add((QueueSetting) value);
                    }
                    combo.removeAllItems();
                    for (QueueSetting setting : values) {
                        combo.addItem(setting);
                    }
                }
                setError(isRowError(context.getRow()));
                addErrorChangeListener(this);
            } finally {
                initializing = false;
            }
        }

        public void cleanup() {
            removeErrorChangeListener(this);
        }

        public void setValue(Object value) {
            combo.setSelectedItem(value);
        }

        public Object getValue() {
            return combo.getSelectedItem();
        }

        /**
         * Recolors only when the error state flips, so repeated notifications with the same result
         * do nothing.
         */
        private void setError(boolean error) {
            if (this.error != error) {
                this.error = error;
                combo.setForeground(error ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
            }
        }

        /**
         * Called from updateErrors after the error set is rebuilt, to recolor the panel for the
         * row it currently shows.
         */
        public void stateChanged(ChangeEvent e) {
            setError(isRowError(context.getRow()));
       }
    }

    /**
     * Bandwidth cell made of a Long-formatted rate field and a unit combo. A change to the field's
     * value or a newly selected unit commits the whole Bandwidth from getValue. Choosing NONE
     * clears and disables the field. As in QueueTypePanel, the initializing flag suppresses
     * commits while init rebuilds the combo.
     */
    private class BandwidthPanel extends TableCellPanel implements ChangeListener {

        private JFormattedTextField textField;
        private JComboBox           combo;
        private boolean initializing;
        private boolean error;

        public BandwidthPanel() {
            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            editor.getEntityValidator();
            textField = new JFormattedTextField(Formatters.getLongFormatter());
            combo = new JComboBox(BandwidthUnit.values());
            combo.setRenderer(Renderers.getLabeledListCellRenderer());
            // Freezes the combo's preferred size at the size it has while it holds every unit, so
            // its width does not change when init narrows the items for a row.
            combo.setPreferredSize(combo.getPreferredSize());

            textField.addPropertyChangeListener("value", event -> {
                if (!initializing) {
                    commitEdit();
                }
            });

            combo.addItemListener(event -> {
                if (!initializing && event.getStateChange() == ItemEvent.SELECTED) {
                    Object eventItem = event.getItem();
                    if (eventItem.equals(BandwidthUnit.NONE)) {
                        textField.setValue(null);
                        textField.setEnabled(false);
                    } else {
                        textField.setEnabled(true);
                    }
                    commitEdit();
                }
            });

            // The rate field takes any extra width, and the unit combo stays at its preferred
            // width to the right of it.
            layout.setHorizontalGroup(
                    layout.createSequentialGroup()
                        .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                        .addComponent(combo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

            // Aligns the text of both components on a shared baseline within the row height.
            layout.setVerticalGroup(
                    layout.createBaselineGroup(true, true)
                        .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                        .addComponent(combo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE));
        }

        /**
         * Both components are hidden when the row has no Bandwidth, which is the case for none,
         * drop and fair queueing. While editing, the units come from the row's queueing type plus
         * the current unit. The LinkedHashSet keeps the list order and drops a repeat. Example: a
         * priority row whose unit is NONE gives NONE, KBPS, PERCENT.
         */
        public void init() {
            try {
                initializing = true;
                boolean exists = context.getValue() != null;
                textField.setVisible(exists);
                combo.setVisible(exists);
                if (context.isEditing()) {
                    // getValidBandwidthUnits returns a shared immutable list, so it is copied
                    // before the current unit is added.
                    Set<BandwidthUnit> values = new LinkedHashSet<>(getValidBandwidthUnits(context.getRow()));
                    Bandwidth bandwidth = (Bandwidth) context.getValue();
                    if (bandwidth != null) {
                        values.add(bandwidth.getUnit());
                    }
                    combo.removeAllItems();
                    for (BandwidthUnit unit : values) {
                        combo.addItem(unit);
                    }
                }
                setError(isRowError(context.getRow()));
                addErrorChangeListener(this);
            } finally {
                initializing = false;
            }
        }

        public void cleanup() {
            removeErrorChangeListener(this);
        }

        /**
         * A NONE unit disables the field and blanks it, matching what the unit combo's listener
         * does when the user picks NONE.
         */
        public void setValue(Object value) {
            if (value == null) {
                textField.setValue(null);
                combo.setSelectedItem(null);
            } else {
                Bandwidth bandwidth = (Bandwidth) value;
                if (bandwidth.getUnit().equals(BandwidthUnit.NONE)) {
                    textField.setValue(null);
                    textField.setEnabled(false);
                } else {
                    textField.setValue(bandwidth.getRate());
                    textField.setEnabled(true);

                }
                combo.setSelectedItem(bandwidth.getUnit());
            }
        }

        /**
         * An empty field is reported as 0. Example: a blank field with Kbps selected gives
         * Bandwidth(0, KBPS).
         */
        public Object getValue() {
            Long rate = (Long) textField.getValue();
            if (rate == null) {
                rate = 0L;
            }
            BandwidthUnit unit = (BandwidthUnit) combo.getSelectedItem();
            return new Bandwidth(rate, unit);
        }

        private void setError(boolean error) {
            if (this.error != error) {
                this.error = error;
                textField.setForeground(error ? TEXT_FOREGROUND_ERROR : TEXT_FOREGROUND);
                combo.setForeground(error ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
            }
        }

        public void stateChanged(ChangeEvent e) {
            setError(isRowError(context.getRow()));
        }
    }

    /**
     * A row is in error when its class name appears in errorClasses, whichever mapping or
     * class-level entity the error came from.
     */
    private boolean isRowError(int row) {
        return errorClasses.contains(records.get(row).getClassName());
    }

    /**
     * Builds the queue-setting choices for a row by asking the editor whether each default change
     * would be valid, without performing it. NONE is always offered.
     */
    private Set<QueueSetting> getValidQueueSettings(int row) {
        Mapping mapping = new Mapping(policyName, records.get(row).getClassName());
        Set<QueueSetting> settings = EnumSet.noneOf(QueueSetting.class);
        settings.add(QueueSetting.NONE);
        if (editor.isValidChange(OP_FACTORY.makeChangeDropOp(mapping, defaultDrop))) {
            settings.add(QueueSetting.DROP);
        }
        if (editor.isValidChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultPriorityQueueing))) {
            settings.add(QueueSetting.PRIORITY);
        }
        if (editor.isValidChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultClassBasedQueueing))) {
            settings.add(QueueSetting.CLASS_BASED);
        }
        if (editor.isValidChange(OP_FACTORY.makeAddQueueingOp(mapping, defaultFairQueueing))) {
            settings.add(QueueSetting.FAIR);
        }
        return settings;
    }

    /**
     * The first class-based or priority queueing in the model's order picks the unit list. A
     * mapping with neither gets the empty list.
     */
    private ImmutableList<BandwidthUnit> getValidBandwidthUnits(int row) {
        Mapping mapping = new Mapping(policyName, records.get(row).getClassName());
        for (Queueing q : editor.getConfigModel().getQueueings(mapping)) {
            if (q instanceof ClassBasedQueueing) {
                return CBQ_BANDWIDTH_UNITS;
            }
            if (q instanceof PriorityQueueing) {
                return PQ_BANDWIDTH_UNITS;
            }
        }
        return NO_BANDWIDTH_UNITS;
    }

    /**
     * Each getter builds a new panel, so a renderer and an editor never share combo or field
     * state.
     */
    public TableCellRenderer getQueueSettingCellRenderer() {
        return new TableCellPanelView(new QueueTypePanel());
    }

    public TableCellEditor getQueueSettingCellEditor() {
        return new TableCellPanelView(new QueueTypePanel());
    }

    public TableCellRenderer getBandwidthCellRenderer() {
        return new TableCellPanelView(new BandwidthPanel());
    }

    public TableCellEditor getBandwidthCellEditor() {
        return new TableCellPanelView(new BandwidthPanel());
    }

    /**
     * Rebuilds the set of class names with errors, then notifies every registered panel.
     * Class-level errors count whatever the policy. Errors on a mapping or one of its features
     * count only when that mapping belongs to this policy. Example: a QUEUEING error on the
     * mapping of policy P and class C marks C in the table for P but not in a table for another
     * policy. Other source types are ignored.
     */
    private void updateErrors() {
        errorClasses.clear();
        for (ValidationError error : editor.getValidationErrors()) {
            EntityRef source = error.getSource();
            switch (source.getType()) {
                case CLASS:
                    errorClasses.add(source.getName());
                    break;
                case MAPPING:
                case MARKING:
                case SHAPING:
                case POLICING:
                case QUEUEING:
                case RANDOM_DETECT:
                case COMPRESSION_HEADER_IP:
                case DROP:
                    if (source.getMapping().getPolicyName().equals(policyName)) {
                        errorClasses.add(source.getMapping().getClassName());
                    }
                    break;
            }
        }

        for (ChangeListener listener : errorChangeListeners) {
            // An exception from one listener is logged so that the remaining panels are still
            // notified.
            try {
                listener.stateChanged(changeEvent);
            } catch (Exception e) {
                LOGGER.error("exception in change listener", e);
            }
        }
    }

    /**
     * Keeps the rows in step with changes performed through the editor. Adding or removing this
     * table's policy reloads everything. Renaming it only updates policyName, and the existing
     * rows stay valid because Record.update always reads the current name. Mapping ops are
     * filtered by policy and applied row by row. Class renames and feature changes are matched by
     * class name alone. Other op types are ignored.
     */
    private class ConfigListener implements ConfigChangeListener {
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof AddPolicyOp) {
                AddPolicyOp op = (AddPolicyOp) change;
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, op.getPolicy().getName())) {
                    reloadTable();
                }
            } else if (change instanceof RemovePolicyOp) {
                RemovePolicyOp op = (RemovePolicyOp) change;
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, op.getPolicyName())) {
                    reloadTable();
                }
            } else if (change instanceof RenamePolicyOp) {
                RenamePolicyOp op = (RenamePolicyOp) change;
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, op.getOldName())) {
                    ClassTableModel.this.policyName = op.getNewName();
                }
            } else if (change instanceof RenameClassOp) {
                RenameClassOp op = (RenameClassOp) change;
                renameRecord(op.getOldName(), op.getNewName());
            } else if (change instanceof AddMappingOp) {
                Mapping mapping = ((AddMappingOp) change).getMapping();
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    addRecord(mapping.getClassName());
                }
            } else if (change instanceof InsertMappingOp) {
                InsertMappingOp op = (InsertMappingOp) change;
                Mapping mapping = op.getMapping();
                int index = op.getIndex();
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    insertRecord(index, mapping.getClassName());
                }
            } else if (change instanceof MoveMappingOp) {
                MoveMappingOp op = (MoveMappingOp) change;
                Mapping mapping = op.getMapping();
                int index = op.getIndex();
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    moveRecord(index, mapping.getClassName());
                }
            } else if (change instanceof RemoveMappingOp) {
                Mapping mapping = ((RemoveMappingOp) change).getMapping();
                String policyName = ClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    removeRecord(mapping.getClassName());
                }
            } else if (change instanceof ChangeFeatureOp) {
                String className = ((ChangeFeatureOp) change).getMapping().getClassName();
                updateRecord(className);
            } else if (change instanceof AddUnknownFeatureOp) {
                String className = ((AddUnknownFeatureOp) change).getMapping().getClassName();
                updateRecord(className);
            } else if (change instanceof RemoveUnknownFeatureOp) {
                String className = ((RemoveUnknownFeatureOp) change).getMapping().getClassName();
                updateRecord(className);
            }
        }
    }

    /**
     * Refreshes only the first row with that class name, and does nothing when the class has no
     * row in this table.
     */
    private void updateRecord(String className) {
        int row = 0;
        for (Record record : records) {
            if (record.getClassName().equals(className)) {
                record.update();
                fireTableRowsUpdated(row, row);
                return;
            }
            row++;
        }
    }

    /**
     * Only the name cell is repainted. The other columns are not refreshed here.
     */
    private void renameRecord(String oldClassName, String newClassName) {
        int row = 0;
        for (Record record : records) {
            if (record.getClassName().equals(oldClassName)) {
                record.setClassName(newClassName);
                fireTableCellUpdated(row, CLASS_NAME_COLUMN);
                return;
            }
            row++;
        }
    }

    private void addRecord(String className) {
        insertRecord(records.size(), className);
    }

    /**
     * The index is taken in the list after the row is removed. Example: rows A, B, C and C moved
     * to 0 give row 2 removed, then A, B becoming C, A, B, and rows 0..2 are reported updated
     * because the row count is unchanged. A class with no row leaves the table as it is.
     */
    private void moveRecord(int index, String className) {
        int row = 0;
        for (Record record : records) {
            if (record.getClassName().equals(className)) {
                if (row != index) {
                    records.add(index, records.remove(row));
                    fireTableRowsUpdated(Math.min(row, index), Math.max(row, index));
                }
                return;
            }
            row++;
        }
    }

    /**
     * The index must lie between 0 and the current row count, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    private void insertRecord(int index, String className) {
        records.add(index, new Record(className));
        fireTableRowsInserted(index, index);
    }

    /**
     * Removes only the first row with that class name and reports that single row deleted.
     */
    private void removeRecord(String className) {
        int row = 0;
        for (Record record : records) {
            if (record.getClassName().equals(className)) {
                records.remove(row);
                fireTableRowsDeleted(row, row);
                return;
            }
            row++;
        }
    }

    /**
     * A row's snapshot of one mapping, keyed only by class name and tied to the model's current
     * policyName. It is filled when created and refreshed only through update.
     */
    private class Record {

        private String                className;
        private QueueSetting          queueSetting;
        private Bandwidth             bandwidth;
        private boolean               hasOtherSettings;

        public Record(String className) {
            if (className == null)
                throw new IllegalArgumentException("className is null");

            this.className = className;
            update();
        }

        /**
         * A drop takes precedence over any queueing. Otherwise the last queueing in the model's
         * list decides the setting and the bandwidth, and with no queueing the setting is NONE.
         * hasOtherSettings starts from markings, policing, shaping and unknown features, and each
         * queueing type then adds its own undisplayed fields.
         */
        public void update() {
            ConfigModel model = editor.getConfigModel();
            Mapping mapping = new Mapping(policyName, className);
            hasOtherSettings = !model.getMarkings(mapping).isEmpty() ||
                    model.getPolicing(mapping) != null ||
                    model.getShaping(mapping) != null ||
                    !model.getUnknownFeatures(mapping).isEmpty();
            if (model.getDrop(mapping) != null) {
                queueSetting = QueueSetting.DROP;
                bandwidth = null;
            } else {
                // Only the last queueing in the list is shown. Example: a mapping holding a
                // priority queueing followed by a class-based one shows as class-based.
                Queueing queueing = model.getQueueings(mapping).isEmpty() ? null : model.getQueueings(mapping).get(model.getQueueings(mapping).size() - 1);
                if (queueing == null) {
                    queueSetting = QueueSetting.NONE;
                    bandwidth = null;
                } else {
                    switch (queueing.getType()) {
                        case CLASS_BASED:
                            queueSetting = QueueSetting.CLASS_BASED;
                            ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                            long cbqRate = cbq.getRate();
                            BandwidthUnit unit;
                            switch (cbq.getRateUnit()) {
                                case KBPS:
                                    unit = BandwidthUnit.KBPS;
                                    break;
                                case PERCENT:
                                    unit = BandwidthUnit.PERCENT;
                                    break;
                                case PERCENT_REMAINING:
                                    unit = BandwidthUnit.PERCENT_REMAINING;
                                    break;
                                case REMAINING_RATIO:
                                    unit = BandwidthUnit.REMAINING_RATIO;
                                    break;
                                default:
                                    throw new RuntimeException("unhandled rate unit: " + cbq.getRateUnit());
                            }
                            bandwidth = new Bandwidth(cbqRate, unit);
                            // Queue depth cannot be shown in the table, so it only raises the
                            // other-settings flag.
                            hasOtherSettings |= cbq.getQueueDepth() != null;
                            break;
                        case PRIORITY:
                            queueSetting = QueueSetting.PRIORITY;
                            PriorityQueueing pq = (PriorityQueueing) queueing;
                            Long pqRate = pq.getRate();
                            // A priority queueing with no rate unit becomes Bandwidth(null, NONE),
                            // whatever rate it holds.
                            if (pq.getRateUnit() == null) {
                                pqRate = null;
                                unit = BandwidthUnit.NONE;
                            }else {
                                switch (pq.getRateUnit()) {
                                    case KBPS:
                                        unit = BandwidthUnit.KBPS;
                                        break;
                                    case PERCENT:
                                        unit = BandwidthUnit.PERCENT;
                                        break;
                                    default:
                                        throw new RuntimeException("unhandled rate unit: " + pq.getRateUnit());
                                }
                            }
                            bandwidth = new Bandwidth(pqRate, unit);
                            hasOtherSettings |= pq.getBurstSize() != null;
                            break;
                        case FAIR:
                            queueSetting = QueueSetting.FAIR;
                            FairQueueing fq = (FairQueueing) queueing;
                            // Fair queueing has no bandwidth cell. Its number of queues and its
                            // queue depth are counted only as other settings.
                            hasOtherSettings |= fq.getNumQueues() != null || fq.getQueueDepth() != null;
                            bandwidth = null;
                            break;
                        default:
                            throw new RuntimeException("unhandled queueing type: " + queueing.getType());
                    }
                }
            }
        }

        public String getClassName() {
            return className;
        }

        /**
         * Changes only the key. The caller repaints the cell, and the other fields keep their old
         * values until the next update.
         */
        public void setClassName(String className) {
            if (className == null)
                throw new IllegalArgumentException("className is null");
            this.className = className;
        }

        public QueueSetting getQueueSetting() {
            return queueSetting;
        }

        public Bandwidth getBandwidth() {
            return bandwidth;
        }

        public boolean isHasOtherSettings() {
            return hasOtherSettings;
        }
    }
}
