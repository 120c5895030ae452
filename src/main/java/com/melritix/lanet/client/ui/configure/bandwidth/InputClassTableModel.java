/*
 * Shows the class mappings of one QoS policy as table rows and turns cell edits into change
 * operations on a shared ConfigEditor. Each row is a Record that caches, from the editor's
 * ConfigModel, whether the mapping has a drop, its policing rate and unit, and whether it has
 * further settings. Cell edits go through setValueAt, which sends drop and policing ops to the
 * editor; the model then hears about each applied change through ConfigListener and adds, moves,
 * renames, removes or refreshes the affected rows. Validation errors are reduced to a set of class
 * names, and the three cell panels subscribe to error changes while installed so they can turn
 * their controls red. The device OS type, fixed at construction, decides which rate units are
 * offered and whether kbps rates are held in the model as kbps or as bps.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.melritix.commons.ui.LabeledIcon;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.device.CiscoOsType;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.TableCellPanel;
import com.melritix.lanet.commons.ui.TableCellPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InputClassTableModel extends AbstractTableModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returned by getValueAt for the Other Settings column when the Record reports markings,
     * shaping, queueing, unknown features or extra policing settings, and null otherwise.
     */
    private static final Icon OTHER_SETTINGS_ICON = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"), "Class has settings which are not displayed");

    /**
     * Foreground colors for the cell panels. The normal colors come from look-and-feel keys with
     * black as the fallback, and red marks a row whose class has validation errors.
     */
    private static final Color COMBO_FOREGROUND = UiResources.getColor("ComboBox.foreground", Color.BLACK);
    private static final Color COMBO_FOREGROUND_SELECTED = UiResources.getColor("ComboBox.selectionForeground", Color.BLACK);
    private static final Color COMBO_FOREGROUND_ERROR = Color.RED;
    private static final Color TEXT_FOREGROUND = UiResources.getColor("TextField.foreground", Color.BLACK);
    private static final Color TEXT_FOREGROUND_SELECTED = UiResources.getColor("TextField.selectionForeground", Color.BLACK);
    private static final Color TEXT_FOREGROUND_ERROR = Color.RED;

    /**
     * Column indices used by getValueAt, setValueAt, isCellEditable and getColumnClass.
     * getColumnName switches on the literals 0 to 4, so any reordering here must be repeated
     * there.
     */
    public static final int CLASS_NAME_COLUMN = 0;
    public static final int DROP_SETTING_COLUMN = 1;
    public static final int POLICE_COLUMN = 2;
    public static final int POLICE_SETTING_COLUMN = 3;
    public static final int OTHER_SETTINGS_COLUMN = 4;

    private static final int COL_COUNT = 5;

    private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    /**
     * The editor owns the config model and performs every change; this model only reads from it
     * and submits ops to it.
     */
    private final ConfigEditor editor;
    /**
     * Defaults that setValueAt inserts when the user first turns drop or policing on for a class.
     */
    private final Policing defaultPolicing;
    private final long defaultBpsRate;
    private final Drop defaultDrop;

    /**
     * Name of the policy whose mappings are shown. When it is null or names no policy, reloadTable
     * leaves the table empty. A RenamePolicyOp for this name updates it.
     */
    private String policyName;
    /**
     * One Record per mapping, in the order the model returns them, so a row index is also a list
     * index. Rows are located by class name, which relies on class names being unique within the
     * policy.
     */
    private List<Record> records = new ArrayList<Record>();

    /**
     * Class names that have at least one relevant validation error. updateErrors rebuilds this
     * set, and isRowError reads it.
     */
    private Set<String> errorClasses = new HashSet<String>();
    /**
     * Cell panels currently installed in the table, notified whenever the error set is rebuilt.
     */
    private List<ChangeListener> errorChangeListeners = new ArrayList<ChangeListener>();
    private final ChangeEvent changeEvent = new ChangeEvent(this);
    /**
     * Chosen once from the device capabilities. It controls drop editability, the unit choices in
     * the combo and the kbps-to-bps conversion in Record.update and PolicingSettingsPanel.
     */
    private final CiscoOsType osType;

    /**
     * With no policy name, reloadTable finds nothing to show and the table starts with no rows.
     */
    public InputClassTableModel(ConfigEditor editor) {
        this(editor, null);
    }

    /**
     * Fails fast when the editor is null or the model has no device capabilities, because osType
     * is required by nearly every method below.
     */
    public InputClassTableModel(ConfigEditor editor, String policyName) {
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }
        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determined device OS.");
        }

        this.editor = editor;
        this.osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
        this.policyName = policyName;

        EntityValidator entityValidator = editor.getEntityValidator();

        // get defaults and default values for various classes of config objects
        defaultDrop = new Drop();
        // The default committed rate is the value the policing validator accepts that is closest
        // to 0, so a newly enabled policer passes validation on its rate.
        defaultBpsRate =Utils.getClosestValidValue(entityValidator.getPolicingBpsRateValidator(), 0L);
        // A bps rate with every other policing field null, so enabling policing adds no burst
        // values or actions.
        defaultPolicing = new Policing(
                defaultBpsRate, Policing.RateUnit.BPS, null, null, null, null, null, null, null);

        // set up the table and listen for changes
        reloadTable();
        updateErrors();
        editor.addConfigChangeListener(new ConfigListener());
        // A change in validation can affect any row, so every row is repainted. The empty check
        // avoids firing an update for the range 0 to -1.
        editor.addErrorListener(new ValidationChangeListener() {
            public void validationChanged(ValidationChangeEvent e) {
                updateErrors();
                if (!records.isEmpty()) {
                    fireTableRowsUpdated(0, getRowCount() - 1);
                }
            }
        });
    }

    // called after the model is initialization or the policy to display changes
    private void reloadTable() {
        // Rebuilds every row from scratch, and fires a full data change even when the policy is
        // missing and the list stays empty, so stale rows are cleared.
        records.clear();
        ConfigModel model = editor.getConfigModel();
        if (policyName != null && model.hasPolicy(policyName)) {
            for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                records.add(new Record(mapping.getClassName()));
            }
        }
        fireTableDataChanged();
    }

    /**
     * Called from a panel's init and cleanup. These calls must stay paired or detached panels keep
     * receiving error notifications.
     */
    private void addErrorChangeListener(ChangeListener listener) {
        errorChangeListeners.add(listener);
    }

    private void removeErrorChangeListener(ChangeListener listener) {
        errorChangeListeners.remove(listener);
    }

    @Override
    public int getRowCount() {
        return records.size();
    }

    @Override
    public int getColumnCount() {
        return COL_COUNT;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "Class Name";

            case 1:
                return "Drop";

            case 2:
                return "Police";

            case 3:
                return "Police Settings";

            case 4:
                return "Other Settings";

            default:
                return null;
        }
    }

    /**
     * The Drop cell is editable only on IOS and never for class-default. Police and Police
     * Settings are editable only while the row has no drop. Class Name and Other Settings are
     * never editable. For example, on NX_OS a row with a drop has no editable cells.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        // special rule for drop column in IOS: we don't allow dropping the class-default entity.
        return (col == DROP_SETTING_COLUMN && !"class-default".equals(records.get(row).getClassName()) && osType == CiscoOsType.IOS) ||
                (!records.get(row).isHasDrop() && (col == POLICE_COLUMN || col == POLICE_SETTING_COLUMN));
    }

    @Override
    public Object getValueAt(int row, int col) {
        // POLICE_SETTING_COLUMN yields null when the mapping has no policing or has a drop, and
        // PolicingSettingsPanel.init hides its controls in that case.
        Record record = records.get(row);
        switch (col) {
            case CLASS_NAME_COLUMN:
                return record.getClassName();

            case DROP_SETTING_COLUMN:
                return record.isHasDrop();

            case POLICE_COLUMN:
                return record.isHasPolicing();

            case POLICE_SETTING_COLUMN:
                return record.getPolice();

            case OTHER_SETTINGS_COLUMN:
                return record.isHasOtherSettings() ? OTHER_SETTINGS_ICON : null;
            default:
                return null;
        }
    }

    /**
     * Builds the mapping key from the current policy name and the row's class, then submits an op
     * only when the model differs from the requested state, so re-checking an already checked box
     * does nothing. Records are not changed here; they are refreshed only when the editor reports
     * the change back through ConfigListener. A rejected change is therefore logged and leaves the
     * row showing the model's actual state.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        Mapping mapping = new Mapping(policyName, records.get(row).getClassName());
        ConfigModel model = editor.getConfigModel();

        try {
            switch (col) {
                case DROP_SETTING_COLUMN:
                    // The value is expected to be a Boolean, the class that getColumnClass
                    // declares for this column.
                    if ((Boolean) value) {
                        if (model.getDrop(mapping) == null) {
                            // Turning drop on inserts the shared default Drop. Turning it off
                            // passes null to remove the feature.
                            editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, defaultDrop));
                        }
                    } else {
                        if (model.getDrop(mapping) != null) {
                            editor.performChange(OP_FACTORY.makeChangeDropOp(mapping, null));
                        }
                    }
                    break;

                case POLICE_COLUMN:
                    if ((Boolean) value) {
                        if (model.getPolicing(mapping) == null) {
                            // Turning policing on inserts defaultPolicing. Turning it off passes
                            // null, which discards any burst and action settings together with the
                            // rate.
                            editor.performChange(OP_FACTORY.makeChangePolicingOp(mapping, defaultPolicing));
                        }
                    } else {
                        if (model.getPolicing(mapping) != null) {
                            editor.performChange(OP_FACTORY.makeChangePolicingOp(mapping, null));
                        }
                    }
                    break;

                case POLICE_SETTING_COLUMN:
                    // The value is the Police built by PolicingSettingsPanel.getValue. If the
                    // mapping has no policing, the edit is ignored, because only an existing
                    // policer is updated here.
                    Police police = (Police) value;
                    Policing policing = model.getPolicing(mapping);
                    if (policing != null) {
                        // never disable the rate which is represented here alone
                        policing = policing.setCirRate(police.getRate());

                        // set the unit
                        switch (police.getUnit()) {
                            case BPS:
                                policing = policing.setCirRateUnit(Policing.RateUnit.BPS);
                                break;

                            // KBPS reaches this case only on NX_OS, because on the other OS types
                            // PolicingSettingsPanel.getValue converts kbps input to BPS.
                            case KBPS:
                                policing = policing.setCirRateUnit(Policing.RateUnit.KBPS);
                                break;

                            case MBPS:
                                policing = policing.setCirRateUnit(Policing.RateUnit.MBPS);
                                break;

                            case GBPS:
                                policing = policing.setCirRateUnit(Policing.RateUnit.GBPS);
                                break;

                            case PERCENT:
                                policing = policing.setCirRateUnit(Policing.RateUnit.PERCENT);

                                // If unit changed to percent, the bs and be should be turned off.
                                policing = policing.setBurstSize(null);
                                policing = policing.setExcessBurstSize(null);
                                break;

                            default:
                                String msg = "Unhandled policing rate unit: " + police.getUnit();
                                throw new RuntimeException(msg);
                        }

                        // reset burst time and excess burst time if no longer percent of BW (doesn't matter which OS)
                        if (police.getUnit() != PoliceRateUnit.PERCENT) {
                            policing = policing.setBurstTime(null);
                            policing = policing.setExcessBurstTime(null);
                        }

                        editor.performChange(OP_FACTORY.makeChangePolicingOp(mapping, policing));
                    }
                    break;
            }
        } catch (InvalidChangeException ice) {
            LOGGER.error("config change failed", ice);
        }
    }

    /**
     * JTable picks its default renderers and editors from these classes: String, Boolean as check
     * boxes, and Icon. The Police column has no default renderer and needs the panels returned
     * below.
     */
    @Override
    public Class getColumnClass(int col) {
        switch (col) {
            case CLASS_NAME_COLUMN:
                return String.class;

            case DROP_SETTING_COLUMN:
            case POLICE_COLUMN:
                return Boolean.class;

            case POLICE_SETTING_COLUMN:
                return Police.class;

            case OTHER_SETTINGS_COLUMN:
                return Icon.class;

            default:
                return Object.class;
        }
    }

    /**
     * Matches by class name, so a row is marked whenever its class appears in errorClasses.
     */
    private boolean isRowError(int row) {
        return errorClasses.contains(records.get(row).getClassName());
    }

    /**
     * Each call creates a new panel, so the renderer and the editor never share component state.
     * Renderers pass true for groupingUsed and editors pass false.
     */
    public TableCellRenderer getPoliceSettingsCellRenderer() {
        return new TableCellPanelView(new PolicingSettingsPanel(true));
    }

    public TableCellEditor getPoliceSettingsCellEditor() {
        return new TableCellPanelView(new PolicingSettingsPanel(false));
    }

    public TableCellRenderer getDropSettingsCellRenderer() {
        return new TableCellPanelView(new DropPanel());
    }

    public TableCellEditor getDropSettingsCellEditor() {
        return new TableCellPanelView(new DropPanel());
    }

    public TableCellRenderer getPoliceCellRenderer() {
        return new TableCellPanelView(new PolicePanel());
    }

    public TableCellEditor getPoliceCellEditor() {
        return new TableCellPanelView(new PolicePanel());
    }

    /**
     * Rebuilds errorClasses from the editor's current errors. Errors on the class, mapping,
     * marking, shaping or policing are added by class name without checking the policy, while
     * queueing, random-detect, header compression and drop errors count only when they belong to
     * this policy. Other source types are ignored. Each listener is called inside its own try
     * block, so one failing panel does not stop the others from updating.
     */
    private void updateErrors() {
        errorClasses.clear();
        for (ValidationError error : editor.getValidationErrors()) {
            EntityRef source = error.getSource();
            switch (source.getType()) {
                // all mapping-level errors affect the class row only
                case CLASS:
                case MAPPING:
                case MARKING:
                case SHAPING:
                case POLICING:
                    errorClasses.add(source.getMapping().getClassName());
                    break;

                // but some errors are associated with the policy/mapping, not the class for the record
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
            try {
                listener.stateChanged(changeEvent);
            } catch (Exception e) {
                LOGGER.error("exception in change listener", e);
            }
        }
    }

    /**
     * Recomputes the first row whose class matches from the model and repaints only that row. It
     * does nothing when no row matches, for example when the class belongs only to another policy.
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
     * Only the name cell is repainted, because the row's settings belong to the same mapping and
     * are unchanged.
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
     * Treats index as the final position after removal. Every row between the old and new
     * positions shifts, so that whole span is reported as updated. For example, moving row 4 to
     * index 1 repaints rows 1 through 4.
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
     * The Record constructor reads the model at once, so an inserted row already shows any
     * features the mapping has.
     */
    private void insertRecord(int index, String className) {
        records.add(index, new Record(className));
        fireTableRowsInserted(index, index);
    }

    /**
     * Only the first matching row is removed. Nothing happens if the class is not shown.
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
     * A cached display view of one mapping in the current policy. It is recomputed from the model
     * in update, and className is the key used to find its row.
     */
    private class Record {
        private String className;
        private Boolean hasDrop = false;

        /**
         * True when the mapping has markings, shaping, unknown features or queueings, or has
         * policing settings beyond the rate.
         */
        private Boolean hasOtherSettings;

        /**
         * Assigned only in the policing branch of update. PolicePanel reads it only when police is
         * non-null, which is when it has just been recomputed.
         */
        private Boolean hasOtherPoliceSettings;

        /**
         * The rate and unit shown in the Police Settings column. It is null when the mapping has
         * no policing or has a drop.
         */
        private Police police;

        public Record(String className) {
            if (className == null) {
                throw new IllegalArgumentException("className is null");
            }
            this.className = className;
            update();
        }

        /**
         * The Mapping key uses the model's current policyName, so a record refreshed after a
         * policy rename reads the renamed policy.
         */
        public void update() {
            ConfigModel model = editor.getConfigModel();
            Mapping mapping = new Mapping(policyName, className);

            hasOtherSettings =
                !model.getMarkings(mapping).isEmpty() || model.getShaping(mapping) != null || !model.getUnknownFeatures(mapping).isEmpty() || !model.getQueueings(mapping).isEmpty();

            // A drop takes precedence. When one is present, the row reports no policing even if
            // the model also holds a policing feature.
            if (model.getDrop(mapping) != null) {
                hasDrop = true;
                police = null;
            } else {
                hasDrop = false;

                Policing policing = model.getPolicing(mapping);
                if (policing != null) {
                    Long rate = policing.getCirRate();

                    PoliceRateUnit unit;
                    switch (policing.getCirRateUnit()) {
                        case BPS:
                            unit = PoliceRateUnit.BPS;
                            break;

                        case KBPS:
                            // On NX_OS kbps is kept as is. Elsewhere the rate is scaled to bps, so
                            // a 64 kbps policer becomes 64000 BPS here and
                            // PolicingSettingsPanel.setValue shows it again as 64.0 kbps.
                            if (osType == CiscoOsType.NX_OS) {
                                unit = PoliceRateUnit.KBPS;
                            } else {
                                // other OS types show kbps rates as bps
                                rate = rate * 1000;
                                unit = PoliceRateUnit.BPS;
                            }
                            break;

                        case MBPS:
                            unit = PoliceRateUnit.MBPS;
                            break;

                        case GBPS:
                            unit = PoliceRateUnit.GBPS;
                            break;

                        case PERCENT:
                            unit = PoliceRateUnit.PERCENT;
                            break;

                        default:
                            throw new RuntimeException("Unhandled policing rate type: " + policing.getCirRateUnit());
                    }

                    police = new Police(rate, unit);

                    // Burst sizes count as extra settings only for absolute-rate units, and burst
                    // times only for percent. Any conform, exceed or violate action counts for
                    // every unit.
                    boolean flag = policing.getCirRateUnit() != null;
                    flag = flag && (policing.getCirRateUnit() != Policing.RateUnit.PERCENT);
                    hasOtherPoliceSettings =
                        (flag && (policing.getBurstSize() != null || policing.getExcessBurstSize() != null)) ||
                            (policing.getCirRateUnit() == Policing.RateUnit.PERCENT && (policing.getBurstTime() != null || policing.getExcessBurstTime() != null)) ||
                            (policing.getConformAction() != null || policing.getExceedAction() != null || policing.getViolateAction() != null);

                    // Folded into hasOtherSettings so the Other Settings icon also appears when
                    // policing carries more than the rate shown in the table.
                    hasOtherSettings = hasOtherSettings || hasOtherPoliceSettings;
                } else {
                    police = null;
                }
            }
        }

        public String getClassName() {
            return className;
        }

        /**
         * Used by renameRecord. A null name is rejected because rows are found by comparing class
         * names.
         */
        public void setClassName(String className) {
            if (className == null) {
                throw new IllegalArgumentException("className is null");
            }
            this.className = className;
        }

        public boolean isHasOtherSettings() {
            return hasOtherSettings;
        }

        public boolean isHasOtherPoliceSettings() {
            return hasOtherPoliceSettings;
        }

        public boolean isHasDrop() {
            return hasDrop;
        }

        /**
         * Derived from police, so a row with a drop always reads as not policed.
         */
        public boolean isHasPolicing() {
            return police != null;
        }

        public Police getPolice() {
            return police;
        }
    }

    /**
     * Immutable rate and unit pair passed between Record, the table and PolicingSettingsPanel. The
     * rate is a whole number, so fractional input is truncated in PolicingSettingsPanel.getValue.
     */
    private static class Police {
        private final long rate;
        private final PoliceRateUnit unit;

        public Police(long rate, PoliceRateUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit is null");
            }
            this.rate = rate;
            this.unit = unit;
        }

        public long getRate() {
            return rate;
        }

        public PoliceRateUnit getUnit() {
            return unit;
        }
    }

    /**
     * The unit as the table shows it. It maps one to one onto Policing.RateUnit in setValueAt, but
     * the combo in PolicingSettingsPanel uses its own string labels rather than these display
     * names.
     */
    private enum PoliceRateUnit implements Labeled {
        PERCENT("%"), BPS("bps"), KBPS("kbps"), MBPS("mbps"), GBPS("gbps");

        private String displayName;

        private PoliceRateUnit(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Check box for the Drop column, used both as renderer and as editor. Its item listener turns
     * check-box toggles into committed edits.
     */
    private class DropPanel extends TableCellPanel implements ChangeListener {
        private JCheckBox checkBox = new JCheckBox();

        /**
         * Set while the check box is changed from code, so the item listener does not treat that
         * change as a user edit.
         */
        private boolean initializing;
        private boolean error;

        public DropPanel() {
            super(new BorderLayout());
            checkBox.setBackground(Color.WHITE);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            add(checkBox);
            checkBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Rendering instances also receive item events when setValue runs, and these
                    // must not commit anything.
                    if (!context.isEditing()) {
                        return;
                    }
                    Object value = checkBox.isSelected();

                    Record record = records.get(context.getRow());
                    // class-default rows never commit from this panel, which matches
                    // isCellEditable and the disabled box set in install.
                    if (!"class-default".equals(record.getClassName())) {
                        if (!initializing && e.getStateChange() == ItemEvent.SELECTED) {
                            // Enabling drop on a row that has other settings or policing asks for
                            // confirmation first. With nothing to lose, it commits at once.
                            if (record.isHasOtherSettings() || record.police != null) {
                                int option = JOptionPane.showConfirmDialog(
                                        SwingUtilities.getRoot(DropPanel.this),
                                        "Setting Drop will remove all other settings for this class.\n" +
                                                "Would you like to continue?", "Warning", JOptionPane.OK_CANCEL_OPTION);

                                if (option == JOptionPane.OK_OPTION) {
                                    // On confirmation the box is set under the initializing guard
                                    // so the listener ignores it, and the checked state is then
                                    // committed, which reaches setValueAt as true.
                                    initializing = true;
                                    try {
                                        checkBox.setSelected((Boolean) value);
                                    } finally {
                                        initializing = false;
                                    }
                                    commitEdit();
                                } else {
                                    // restore prev value (avoid recursive call in commitEdit(value))
                                    checkBox.setSelected(!(Boolean) value);
                                }
                            } else {
                                commitEdit();
                            }
                        } else if (!initializing && e.getStateChange() == ItemEvent.DESELECTED) {
                            // Unchecking commits false without a prompt, and setValueAt then
                            // removes the drop.
                            initializing = true;
                            try {
                                checkBox.setSelected((Boolean) value);
                            } finally {
                                initializing = false;
                            }
                            commitEdit();
                        }
                    }
                }
            });
        }

        /**
         * Sets the initial error color for the row and subscribes to error changes. cleanup
         * removes the subscription when the panel is detached.
         */
        @Override
        public void init() {
            try {
                initializing = true;
                setError(isRowError(context.getRow()));
                addErrorChangeListener(this);
            } finally {
                initializing = false;
            }
        }

        @Override
        public void cleanup() {
            removeErrorChangeListener(this);
        }

        @Override
        public void setValue(Object value) {
            checkBox.setSelected((Boolean) value);
        }

        @Override
        public Object getValue() {
            return checkBox.isSelected();
        }

        /**
         * Only touches the component when the state actually flips. The check box uses the combo
         * colors.
         */
        private void setError(boolean error) {
            if (this.error != error) {
                this.error = error;
                checkBox.setForeground(error ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            setError(isRowError(context.getRow()));
        }

        /**
         * The check box is disabled for class-default and on NX_OS, before the base class installs
         * the context.
         */
        @Override
        public void install(Context context) {
            if (context != null) {
                Record record = records.get(context.getRow());
                checkBox.setEnabled(!"class-default".equals(record.getClassName()) && osType != CiscoOsType.NX_OS);
            }
            super.install(context);
        }
    }

    /**
     * Check box for the Police column, used both as renderer and as editor. Unlike DropPanel it
     * does not check whether the table is editing before acting on item events.
     */
    private class PolicePanel extends TableCellPanel implements ChangeListener {
        private JCheckBox checkBox = new JCheckBox();

        private boolean initializing;
        private boolean error;

        public PolicePanel() {
            super(new BorderLayout());
            checkBox.setBackground(Color.WHITE);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            add(checkBox);
            checkBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    Object value = checkBox.isSelected();
                    Record record = records.get(context.getRow());
                    // Unchecking a row that has policing asks for confirmation only when the
                    // policer has burst values or actions that would be lost. A plain rate policer
                    // is removed at once.
                    if (!initializing && record.police != null && e.getStateChange() == ItemEvent.DESELECTED) {
                        if (records.get(context.getRow()).isHasOtherPoliceSettings()) {
                            String msg = "Disabling policing will remove all policing actions for this class, \n";
                            msg += "including committed burst, excess burst, conform action, \n";
                            msg += "exceed action, and violate action. Would you like to continue?";

                            int option = JOptionPane.showConfirmDialog(SwingUtilities.getRoot(PolicePanel.this), msg, "Warning", JOptionPane.OK_CANCEL_OPTION);
                            if (option == JOptionPane.OK_OPTION) {
                                // avoid recursive call in commitEdit()
                                ItemListener[] listeners = checkBox.getItemListeners();
                                for (ItemListener listener : listeners) {
                                    checkBox.removeItemListener(listener);
                                }
                                checkBox.setSelected(false);
                                commitEdit();
                                for (ItemListener listener : listeners) {
                                    checkBox.addItemListener(listener);
                                }
                            } else {
                                // restore prev value without committing
                                initializing = true;
                                try {
                                    checkBox.setSelected(true);
                                } finally {
                                    initializing = false;
                                }
                            }
                        } else {
                            commitEdit();
                        }
                    } else if (!initializing && e.getStateChange() == ItemEvent.SELECTED) {
                        commitEdit();
                    }
                }
            });
        }

        @Override
        public void init() {
            try {
                initializing = true;
                setError(isRowError(context.getRow()));
                addErrorChangeListener(this);
            } finally {
                initializing = false;
            }
        }

        @Override
        public void cleanup() {
            removeErrorChangeListener(this);
        }

        @Override
        public void setValue(Object value) {
            checkBox.setSelected((Boolean) value);
        }

        @Override
        public Object getValue() {
            return checkBox.isSelected();
        }

        private void setError(boolean error) {
            if (this.error != error) {
                this.error = error;
                checkBox.setForeground(error ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            setError(isRowError(context.getRow()));
        }

        /**
         * Disabled while the row has a drop, matching the editability rule in isCellEditable.
         */
        @Override
        public void install(Context context) {
            if (context != null) {
                Record record = records.get(context.getRow());
                checkBox.setEnabled(!record.isHasDrop());
            }
            super.install(context);
        }
    }

    /**
     * Rate text field plus unit combo for the Police Settings column. It converts between Police
     * values and what is displayed, including the kbps-to-bps scaling used outside NX_OS.
     */
    private class PolicingSettingsPanel extends TableCellPanel implements ChangeListener {
        private JFormattedTextField textField;
        private JComboBox combo;

        private boolean initializing;
        private boolean error;

        /**
         * Combo item strings, matched by value in the switches below. The literal "bps" used
         * elsewhere in this class equals SHOW_AS_BPS_LABEL.
         */
        private static final String SHOW_AS_PERCENT_LABEL = "percent";
        private static final String SHOW_AS_BPS_LABEL = "bps";
        private static final String SHOW_AS_KBPS_LABEL = "kbps";
        private static final String SHOW_AS_MBPS_LABEL = "mbps";
        private static final String SHOW_AS_GBPS_LABEL = "gbps";

        public PolicingSettingsPanel(boolean groupingUsed) {
            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);

            // formatter for a number that can be an integer or a float up to 3 decimal places
            DefaultFormatter kbpsFormatter, percentFormatter;
            DefaultFormatterFactory kbpsFormatterFactory, percentFormatterFactory;

            kbpsFormatter = Formatters.getDoubleFormatter(0, 3, true, groupingUsed);
            percentFormatter = Formatters.getDoubleFormatter(0, 0, true, groupingUsed);

            // The same formatter is given for the default, display and edit states, so the text
            // looks the same whether or not the field is being edited.
            kbpsFormatterFactory = new DefaultFormatterFactory(kbpsFormatter, kbpsFormatter, kbpsFormatter, kbpsFormatter);
            percentFormatterFactory = new DefaultFormatterFactory(percentFormatter, percentFormatter, percentFormatter, percentFormatter);

            // A long formatter is in place until the first user selection in the combo swaps in
            // one of the factories above.
            textField = new JFormattedTextField(Formatters.getLongFormatter(true, groupingUsed));
            // Outside NX_OS only percent and kbps are offered, and bps values are displayed as
            // kbps. NX_OS offers all five units.
            combo = new JComboBox<>(new String[] {SHOW_AS_PERCENT_LABEL, SHOW_AS_KBPS_LABEL});
            if (osType == CiscoOsType.NX_OS) {
                combo = new JComboBox<>(new String[] {SHOW_AS_PERCENT_LABEL, "bps", SHOW_AS_KBPS_LABEL, SHOW_AS_MBPS_LABEL, SHOW_AS_GBPS_LABEL});
            }
            combo.setRenderer(Renderers.getLabeledListCellRenderer());
            // Pins the combo to its current preferred size so the GroupLayout below keeps it at a
            // fixed width.
            combo.setPreferredSize(combo.getPreferredSize());

            // Commits whenever the formatted field's value property changes, for example when a
            // typed number is accepted. Changes made under the initializing guard in init are
            // ignored.
            textField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!initializing) {
                        commitEdit();
                    }
                }
            });

            // Only SELECTED events act, so the DESELECTED event for the previous item does not
            // commit twice. The formatter is switched first so the text field parses the rate in
            // the new unit.
            combo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    Object item = e.getItem();

                    if (!initializing && e.getStateChange() == ItemEvent.SELECTED) {
                        switch (item.toString()) {
                            case SHOW_AS_PERCENT_LABEL:
                                textField.setFormatterFactory(percentFormatterFactory);
                                break;

                            case "bps":
                            case SHOW_AS_KBPS_LABEL:
                            case SHOW_AS_MBPS_LABEL:
                            case SHOW_AS_GBPS_LABEL:
                                textField.setFormatterFactory(kbpsFormatterFactory);
                                break;

                            default:
                                throw new IllegalArgumentException("Unhandled policing type: " + item);
                        }
                        commitEdit();
                    }
                }
            });

            layout.setHorizontalGroup(layout.createSequentialGroup()
                    .addComponent(textField, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(combo, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

            layout.setVerticalGroup(layout.createBaselineGroup(true, true)
                    .addComponent(textField, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE)
                    .addComponent(combo, GroupLayout.PREFERRED_SIZE,
                            GroupLayout.PREFERRED_SIZE, Integer.MAX_VALUE));
        }

        /**
         * A row without policing has a null value, so both controls are hidden and the cell
         * appears blank.
         */
        @Override
        public void init() {
            try {
                initializing = true;
                boolean exists = context.getValue() != null;
                textField.setVisible(exists);
                combo.setVisible(exists);
                setError(isRowError(context.getRow()));
                addErrorChangeListener(this);
            } finally {
                initializing = false;
            }
        }

        @Override
        public void cleanup() {
            removeErrorChangeListener(this);
        }

        /**
         * A null value resets the field and selects the first combo item. Otherwise the stored
         * unit is mapped to a label, and BPS outside NX_OS is shown as kbps: 64000 bps becomes
         * 64.0 kbps.
         */
        @Override
        public void setValue(Object value) {
            if (value == null) {
                textField.setValue(null);
                combo.setSelectedIndex(0);
            } else {
                Police police = (Police) value;
                double rate;

                String unit;
                switch (police.getUnit()) {
                    case GBPS:
                        rate = police.getRate();
                        unit = SHOW_AS_GBPS_LABEL;
                        break;

                    case MBPS:
                        rate = police.getRate();
                        unit = SHOW_AS_MBPS_LABEL;
                        break;

                    case KBPS:
                        rate = police.getRate();
                        unit = SHOW_AS_KBPS_LABEL;
                        break;

                    case BPS:
                        if (osType == CiscoOsType.NX_OS) {
                            rate = police.getRate();
                            unit = SHOW_AS_BPS_LABEL;
                        } else {
                            rate = police.getRate() / 1e+3;
                            unit = SHOW_AS_KBPS_LABEL;
                        }

                        break;

                    case PERCENT:
                        rate = police.getRate();
                        unit = SHOW_AS_PERCENT_LABEL;
                        break;

                    default:
                        throw new RuntimeException("Unhandled police rate unit type: " + police.getUnit());
                }

                combo.setSelectedItem(unit);
                // The text field is written only when the value differs, because writing it fires
                // the value listener, which commits an edit.
                if (!Objects.equals(rate, textField.getValue())) {
                    textField.setValue(rate);
                }
            }
        }

        /**
         * The reverse of setValue. An empty field counts as 0. Outside NX_OS kbps is multiplied by
         * 1000 and returned as BPS, and longValue drops any fraction. For example, 1.5 kbps on IOS
         * gives 1500 BPS, and 12.7 percent gives 12 PERCENT.
         */
        @Override
        public Object getValue() {
            Number value = (Number) textField.getValue();
            Double rate = value == null ? 0d : value.doubleValue();

            String selectedUnit = combo.getSelectedItem().toString();

            PoliceRateUnit unit;
            switch (selectedUnit) {
                case SHOW_AS_PERCENT_LABEL:
                    unit = PoliceRateUnit.PERCENT;
                    break;

                case SHOW_AS_BPS_LABEL:
                    unit = PoliceRateUnit.BPS;
                    break;

                case SHOW_AS_KBPS_LABEL:
                    if (osType == CiscoOsType.NX_OS) {
                        unit = PoliceRateUnit.KBPS;
                    } else {
                        // other OS types store kbps input as bps
                        rate = rate * 1000;
                        unit = PoliceRateUnit.BPS;
                    }
                    break;

                case SHOW_AS_MBPS_LABEL:
                    unit = PoliceRateUnit.MBPS;
                    break;

                case SHOW_AS_GBPS_LABEL:
                    unit = PoliceRateUnit.GBPS;
                    break;

                default:
                    throw new IllegalArgumentException("Unhandled police rate unit: " + selectedUnit);
            }

            return new Police(rate.longValue(), unit);
        }

        /**
         * Recolors both controls only when the error state flips, using the text colors for the
         * field and the combo colors for the unit selector.
         */
        private void setError(boolean error) {
            if (this.error != error) {
                this.error = error;
                textField.setForeground(error ? TEXT_FOREGROUND_ERROR : TEXT_FOREGROUND);
                combo.setForeground(error ? COMBO_FOREGROUND_ERROR : COMBO_FOREGROUND);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            setError(isRowError(context.getRow()));
        }
    }

    /**
     * Keeps the rows in step with the editor by mapping each applied op onto a row change. Policy
     * and mapping ops are ignored unless they name the displayed policy, while class renames and
     * feature changes are matched by class name alone.
     */
    private class ConfigListener implements ConfigChangeListener {
        @Override
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof AddPolicyOp) {
                AddPolicyOp op = (AddPolicyOp) change;
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, op.getPolicy().getName())) {
                    // Adding or removing the displayed policy rebuilds all rows, so the table
                    // fills or empties with it.
                    reloadTable();
                }
            } else if (change instanceof RemovePolicyOp) {
                RemovePolicyOp op = (RemovePolicyOp) change;
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, op.getPolicyName())) {
                    reloadTable();
                }
            } else if (change instanceof RenamePolicyOp) {
                RenamePolicyOp op = (RenamePolicyOp) change;
                String policyName = InputClassTableModel.this.policyName;
                // Only the stored name changes. Rows are keyed by class name, so no reload is
                // needed.
                if (Objects.equals(policyName, op.getOldName())) {
                    InputClassTableModel.this.policyName = op.getNewName();
                }
            } else if (change instanceof RenameClassOp) {
                RenameClassOp op = (RenameClassOp) change;
                renameRecord(op.getOldName(), op.getNewName());
            } else if (change instanceof AddMappingOp) {
                Mapping mapping = ((AddMappingOp) change).getMapping();
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    addRecord(mapping.getClassName());
                }
            } else if (change instanceof InsertMappingOp) {
                InsertMappingOp op = (InsertMappingOp) change;
                Mapping mapping = op.getMapping();
                // The op's index is used directly as the row index, which relies on rows being
                // kept in the same order as the policy's mappings.
                int index = op.getIndex();
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    insertRecord(index, mapping.getClassName());
                }
            } else if (change instanceof MoveMappingOp) {
                MoveMappingOp op = (MoveMappingOp) change;
                Mapping mapping = op.getMapping();
                int index = op.getIndex();
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    moveRecord(index, mapping.getClassName());
                }
            } else if (change instanceof RemoveMappingOp) {
                Mapping mapping = ((RemoveMappingOp) change).getMapping();
                String policyName = InputClassTableModel.this.policyName;
                if (Objects.equals(policyName, mapping.getPolicyName())) {
                    removeRecord(mapping.getClassName());
                }
            } else if (change instanceof ChangeFeatureOp) {
                // Any feature change on a mapping with this class name refreshes the matching row,
                // which recomputes its drop, policing and other-settings state from the model.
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
}
