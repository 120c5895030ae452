/*
 * Maintains a Swing table model with one row per class mapped into a single QoS policy, and
 * columns summarizing match statements, marking, queueing, policing, shaping, header compression,
 * WRED, DBL and unknown feature actions. setPolicyName rebuilds the row list from the editor's
 * current config model. Each Record computes and caches its cell values from a ConfigModel plus
 * the editor's validation errors. Two listeners registered in the constructor keep rows current:
 * config change ops add, insert, move, remove, rename or refresh single rows, and validation
 * changes refresh the classes whose feature-action errors were added or removed. Feature cells are
 * CellValue objects carrying a text and an error flag.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.LabeledIcon;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Row order starts as the order of the policy's mappings in the model and is then kept in step by
 * the listeners; every row event is fired synchronously from inside the listener callbacks or
 * setPolicyName.
 */
class ClassSummaryTableModel extends AbstractTableModel
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static icons are shared by all instances; the Classify column shows one of the first two,
     * and the Unknown column shows the third or null.
     */
    private static final Icon CLASSIFY_ICON = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_success.png"), "Class has match statements");
    private static final Icon NO_CLASSIFY_ICON = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"), "Class has no match statements");
    private static final Icon UNKNOWN_FEATURE_ICON = new LabeledIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_failure.png"), "Class has unknown feature actions");

    /**
     * Must equal the number of column index constants below (0 through 9), which getColumnName and
     * getValueAt switch on.
     */
    private static final int COLUMN_COUNT = 10;

    /**
     * Model column indexes, public so views and renderers can address columns without hard-coded
     * numbers.
     */
    public static final int CLASS_NAME_COLUMN = 0;
    public static final int CLASSIFY_COLUMN = 1;
    public static final int MARKING_COLUMN = 2;
    public static final int QUEUEING_COLUMN = 3;
    public static final int POLICING_COLUMN = 4;
    public static final int SHAPING_COLUMN = 5;
    public static final int COMPRESSION_HEADER_IP_COLUMN = 6;
    public static final int RANDOM_DETECT_COLUMN = 7;
    public static final int DBL_COLUMN = 8;
    public static final int UNKNOWN_FEATURE_COLUMN = 9;

    /**
     * Fixed after construction; supplies both the config model read when rows are built and the
     * validation errors read in every Record.update.
     */
    private ConfigEditor editor;
    /**
     * Null means no policy is selected and the table is empty; Record.update also reads this field
     * to build its lookup key.
     */
    private String policyName;
    /**
     * Index i of this list is table row i; each Record holds precomputed display values rather
     * than reading the model on every getValueAt.
     */
    private List<Record> records = new ArrayList<>();

    /**
     * Registers both listeners at once, but the table stays empty until setPolicyName is called
     * with a non-null name; the listener objects are not kept, so this code never unregisters
     * them.
     */
    public ClassSummaryTableModel(ConfigEditor editor)
    {
        if (editor == null)
            throw new IllegalArgumentException("editor is null");
        this.editor = editor;
        editor.addConfigChangeListener(new ConfigListener());
        editor.addErrorListener(new ErrorListener());
    }

    public void setPolicyName(String policyName)
    {
        // Setting the same name again, including null to null, returns without reloading or firing
        // an event.
        if (!Objects.equals(this.policyName, policyName))
        {
            // Must be assigned before the Records are built, because each Record constructor runs
            // update, which builds its Mapping key from this field.
            this.policyName = policyName;
            records.clear();
            if (policyName != null)
            {
                // Each new Record is fully computed against the current model here, so one
                // fireTableDataChanged after the loop covers the whole rebuilt list.
                for (Mapping mapping : editor.getConfigModel().getMappingsForPolicy(policyName))
                {
                    records.add(new Record(mapping.getClassName()));
                }
            }
            fireTableDataChanged();
        }
    }

    public String getPolicyName()
    {
        return policyName;
    }

    @Override
    public int getRowCount()
    {
        return records.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int col)
    {
        // Out-of-range indexes get a null name instead of an exception.
        switch (col)
        {
            case CLASS_NAME_COLUMN:
                return "Class Name";
            case CLASSIFY_COLUMN:
                return "Classify";
            case MARKING_COLUMN:
                return "Marking";
            case QUEUEING_COLUMN:
                return "Queueing";
            case POLICING_COLUMN:
                return "Policing";
            case SHAPING_COLUMN:
                return "Shaping";
            case COMPRESSION_HEADER_IP_COLUMN:
                return "Compression";
            case RANDOM_DETECT_COLUMN:
                return "WRED";
            case DBL_COLUMN:
                return "DBL";
            case UNKNOWN_FEATURE_COLUMN:
                return "Unknown";
            default:
                return null;
        }
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        // Returns a String for the class name and DBL columns, an Icon for Classify, a CellValue
        // for the six feature columns, and an Icon or null for Unknown; a row outside 0..size-1
        // throws IndexOutOfBoundsException from the list.
        switch (col)
        {
            case CLASS_NAME_COLUMN:
                return records.get(row).getClassName();
            case CLASSIFY_COLUMN:
                // isClassifyConfigured treats class-default as classified even without match
                // statements, so it always shows the success icon.
                return records.get(row).isClassifyConfigured() ? CLASSIFY_ICON : NO_CLASSIFY_ICON;
            case MARKING_COLUMN:
                return records.get(row).getMarking();
            case QUEUEING_COLUMN:
                return records.get(row).getQueueing();
            case POLICING_COLUMN:
                return records.get(row).getPolicing();
            case SHAPING_COLUMN:
                return records.get(row).getShaping();
            case COMPRESSION_HEADER_IP_COLUMN:
                return records.get(row).getCompressionHeaderIp();
            case RANDOM_DETECT_COLUMN:
                return records.get(row).getRandomDetect();
            case DBL_COLUMN:
                return records.get(row).isDblEnabled() ? "Enabled" : "";
            case UNKNOWN_FEATURE_COLUMN:
                return records.get(row).hasUnknownFeatures() ? UNKNOWN_FEATURE_ICON : null;
            default:
                return null;
        }
    }

    /**
     * Linear scan returning the first row whose class equals the argument, or -1 when none does; a
     * null argument also yields -1 because String.equals(null) is false.
     */
    public int getRowForClass(String className)
    {
        for (int i = 0; i < records.size(); i++)
        {
            if (records.get(i).getClassName().equals(className))
                return i;
        }
        return -1;
    }

    /**
     * Throws IndexOutOfBoundsException for a row outside the list.
     */
    public String getClassForRow(int row)
    {
        return records.get(row).getClassName();
    }

    /**
     * Joins every marking with ", " in the set's iteration order, and the IP and Tunnel flags are
     * appended with the same separator; for example an IP precedence 5 marking with both flags
     * plus a CoS 3 marking gives "Precedence: 5, IP, Tunnel, CoS: 3". An empty set gives "", null
     * is rejected, and a marking type not listed throws RuntimeException.
     */
    private static String getDisplayString(Set<Marking> markings)
    {
        if (markings == null)
            throw new IllegalArgumentException("markings is null");

        StringBuilder buf = new StringBuilder();
        for (Marking marking : markings)
        {
            if (buf.length() > 0)
                buf.append(", ");
            switch (marking.getType())
            {
                case IP_PRECEDENCE:
                    buf.append("Precedence: ").append(((IpPrecedenceMarking) marking).getIpPrecedenceValue());
                    if (((IpPrecedenceMarking) marking).isIncludeIp())
                        buf.append(", IP");
                    if (((IpPrecedenceMarking) marking).isTunnel())
                        buf.append(", Tunnel");
                    break;
                case DSCP:
                {
                    Dscp dscp = ((DscpMarking) marking).getDscp();
                    StandardDscp standardDscp = dscp.getStandardDscp();
                    // A DSCP matching a standard code point shows its standard display name; any
                    // other value falls back to its raw number.
                    String value = standardDscp != null ? standardDscp.getDisplayName() : String.valueOf(dscp.getValue());
                    buf.append("DSCP: ").append(value);
                    if (((DscpMarking) marking).isIncludeIp())
                        buf.append(", IP");
                    if (((DscpMarking) marking).isTunnel())
                        buf.append(", Tunnel");
                    break;
                }
                case ATMCLP:
                    buf.append("atm-clp");
                    break;
                case FRDE:
                    buf.append("fr-de");
                    break;
                case COS:
                    buf.append("CoS: ").append(((CosMarking) marking).getCos().getValue());
                    break;
                case DISCARD_CLASS:
                    buf.append("Discard Class: ").append(((DiscardClassMarking) marking).getDiscardClass());
                    break;
                case QOS_GROUP:
                    buf.append("QoS Group: ").append(((QosGroupMarking) marking).getQosGroup());
                    break;
                default:
                    throw new RuntimeException("unhandled marking type: " + marking.getType());
            }
        }
        return buf.toString();
    }

    /**
     * Returns "" for no policing. On a non-NX-OS device a BPS rate is converted to Kbps by
     * dividing by 1000, so 1500000 bps shows as "1,500 Kbps" and 1234 bps as "1.234 Kbps" in an
     * English locale; on NX-OS the bps figure is kept. PERCENT concatenates the raw rate without
     * the formatter, and an unlisted unit throws RuntimeException.
     */
    private static String getDisplayString(Policing policing, CiscoOsType osType)
    {
        if (policing == null)
            return "";

        // A fresh formatter per call using the default locale, so grouping and decimal separators
        // follow that locale; up to three fraction digits keep sub-Kbps remainders such as 1.234.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(3);
        format.setGroupingUsed(true);

        switch (policing.getCirRateUnit())
        {
            case BPS:
                if (osType == CiscoOsType.NX_OS)
                    return format.format(policing.getCirRate()) + " bps";
                else
                    return format.format(policing.getCirRate() / 1000.0) + " Kbps";
            case PERCENT:
                return policing.getCirRate() + "%";
            case KBPS:
                return format.format(policing.getCirRate()) + " Kbps";
            case MBPS:
                return format.format(policing.getCirRate()) + " Mbps";
            case GBPS:
                return format.format(policing.getCirRate()) + " Gbps";
            default:
                throw new RuntimeException("unhandled policing rate unit: " + policing.getCirRateUnit());
        }
    }

    /**
     * Returns "" for no shaping. Only the non-NX-OS BPS case uses the formatter, dividing by 1000
     * to show Kbps, so 256000 bps becomes "256 Kbps"; KBPS, MBPS, GBPS and PERCENT concatenate the
     * raw rate. The offset suffix follows every unit except the NX-OS BPS case.
     */
    private static String getDisplayString(Shaping shaping, CiscoOsType osType)
    {
        if (shaping == null)
            return "";

        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(3);
        format.setGroupingUsed(true);

        // Yields " offset " followed by the offset value, or "" when no user-defined offset is
        // set, so it can be appended unconditionally.
        String userDefinedOffset = (shaping.getUserDefinedOffset() != null) ? (" offset " + shaping.getUserDefinedOffset()) : ("");

        switch (shaping.getRateUnit())
        {
            case BPS:
                // On NX-OS the raw rate is shown with the unit text "Bps" and no offset suffix.
                if (osType == CiscoOsType.NX_OS)
                    return shaping.getRate() + " Bps";
                else
                    return format.format(shaping.getRate() / 1000.0) + " Kbps" + userDefinedOffset;
            case KBPS:
                return shaping.getRate() + " Kbps" + userDefinedOffset;
            case MBPS:
                return shaping.getRate() + " Mbps" + userDefinedOffset;
            case GBPS:
                return shaping.getRate() + " Gbps" + userDefinedOffset;
            case PERCENT:
                return shaping.getRate() + "%" + userDefinedOffset;
            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }
    }

    /**
     * Shows the compression type's display name, or "" when no header compression is configured.
     */
    private static String getDisplayString(CompressionHeaderIp compressionHeaderIp)
    {
        if (compressionHeaderIp == null)
            return "";
        return compressionHeaderIp.getType().getDisplayName();
    }

    /**
     * For a CoS-based WRED with thresholds, gathers the CoS values of the CosRandomDetectThreshold
     * entries only, skipping other threshold kinds, and shows them after "CoS: ". If the type is
     * not CoS, there are no thresholds, or no CoS values were collected, the type's display name
     * is shown instead; null gives "".
     */
    private static String getDisplayString(RandomDetect randomDetect)
    {
        if (randomDetect == null)
            return "";

        if (randomDetect.getType() == RandomDetect.Type.COS && !randomDetect.getRandomDetectThresholds().isEmpty())
        {
            List<Integer> values = new ArrayList<>();
            for (RandomDetectThreshold threshold : randomDetect.getRandomDetectThresholds())
            {
                if (!(threshold instanceof CosRandomDetectThreshold))
                    continue;
                for (Cos cos : ((CosRandomDetectThreshold) threshold).getCosValues())
                {
                    values.add(cos.getValue());
                }
            }
            if (!values.isEmpty())
                return "CoS: " + EntityUtils.listToString(values);
        }

        return randomDetect.getType().getDisplayName();
    }

    /**
     * Caches the display values of one row; the values go stale until update is called again,
     * which is why the listeners call updateRecord on every relevant change. Being an inner class,
     * it reads the outer editor and policyName.
     */
    private class Record
    {
        /**
         * Changed only by setClassName when a class is renamed; rows are matched on this name.
         */
        private String className;
        private boolean hasMatchStatements;
        private CellValue marking;
        private CellValue queueing;
        private CellValue policing;
        private CellValue shaping;
        private CellValue compressionHeaderIp;
        private CellValue randomDetect;
        private boolean dbl;
        private boolean hasUnknownFeatures;

        /**
         * Computes all cell values immediately from the editor's current model, so a Record is
         * never exposed half-built.
         */
        public Record(String className)
        {
            if (className == null)
                throw new IllegalArgumentException("className is null");
            this.className = className;
            update(editor.getConfigModel());
        }

        public void update(ConfigModel model)
        {
            // Key for this row's feature actions, compared by equals against validation error
            // sources and used for every model lookup below. Besides the cells set here, DBL is
            // marked when a Dbl exists for this key, and unknown features are flagged only when
            // the model actually has the mapping and its unknown-feature list is non-empty.
            Mapping mapping = new Mapping(policyName, className);

            // match-statements
            hasMatchStatements = !model.getMatchStatements(className).isEmpty();

            // mapping
            boolean hasMarkingError = false;
            boolean hasQueueingError = false;
            boolean hasPolicingError = false;
            boolean hasShapingError = false;
            boolean hasCompressionHeaderIpError = false;
            boolean hasRandomDetectError = false;
            // Scans every current validation error on each update; an error sets a flag only when
            // its source type is one of the six feature kinds and its mapping equals this row's
            // key, so errors for other classes or policies are ignored.
            for (ValidationError error : editor.getValidationErrors())
            {
                // Thanks to short-circuit &&, getMapping is only called on sources whose type
                // already matched one of the six feature kinds.
                EntityRef ref = error.getSource();
                if (ref.getType().equals(EntityRef.Type.MARKING) && ref.getMapping().equals(mapping))
                    hasMarkingError = true;
                if (ref.getType().equals(EntityRef.Type.QUEUEING) && ref.getMapping().equals(mapping))
                    hasQueueingError = true;
                if (ref.getType().equals(EntityRef.Type.POLICING) && ref.getMapping().equals(mapping))
                    hasPolicingError = true;
                if (ref.getType().equals(EntityRef.Type.SHAPING) && ref.getMapping().equals(mapping))
                    hasShapingError = true;
                if (ref.getType().equals(EntityRef.Type.COMPRESSION_HEADER_IP) && ref.getMapping().equals(mapping))
                    hasCompressionHeaderIpError = true;
                if (ref.getType().equals(EntityRef.Type.RANDOM_DETECT) && ref.getMapping().equals(mapping))
                    hasRandomDetectError = true;
            }

            // A configured drop overrides queueing: the cell then reads "Drop all" with no error
            // flag, whatever queueing errors exist.
            boolean drop = model.getDrop(mapping) != null;

            // The Set overload of getDisplayString rejects null, so this relies on getMarkings
            // returning a set, possibly empty, for every mapping.
            marking = makeCellValue(getDisplayString(model.getMarkings(mapping)), hasMarkingError);
            queueing = drop ? makeCellValue("Drop all", false) : makeCellValue(model.getQueueingsAsString(mapping), hasQueueingError);
            // The device OS type from the model's capabilities decides whether BPS rates stay in
            // bps or are shown as Kbps.
            policing = makeCellValue(getDisplayString(model.getPolicing(mapping), model.getDeviceCapabilities().getOsType()), hasPolicingError);
            shaping = makeCellValue(getDisplayString(model.getShaping(mapping), model.getDeviceCapabilities().getOsType()), hasShapingError);
            compressionHeaderIp = makeCellValue(getDisplayString(model.getCompressionHeaderIp(mapping)), hasCompressionHeaderIpError);
            randomDetect = makeCellValue(getDisplayString(model.getRandomDetect(mapping)), hasRandomDetectError);

            // dbl
            dbl = model.getDbl(mapping) != null;

            // unknown features
            hasUnknownFeatures = model.hasMapping(mapping) && !model.getUnknownFeatures(mapping).isEmpty();
        }

        /**
         * An erroneous cell with blank text is given the text "Invalid" so the error stays
         * visible; for example a policing error with no policing configured turns "" into
         * "Invalid" flagged as an error, while an error on "1,500 Kbps" keeps that text. Blank
         * text without an error passes through unchanged.
         */
        private CellValue makeCellValue(String displayString, boolean error)
        {
            if (error)
            {
                if (displayString == null || displayString.trim().length() == 0)
                    displayString = "Invalid";
            }
            return new CellValue(displayString, error);
        }

        public String getClassName()
        {
            return className;
        }

        /**
         * Changes only the name; the cached cell values are not recomputed, but the next update
         * builds its key from the new name.
         */
        public void setClassName(String className)
        {
            if (className == null)
                throw new IllegalArgumentException("className is null");
            this.className = className;
        }

        public boolean isClassifyConfigured()
        {
            // class-default counts as classified even with no match statements of its own.
            return hasMatchStatements || className.equals("class-default");
        }

        public CellValue getMarking()
        {
            return marking;
        }

        public CellValue getQueueing()
        {
            return queueing;
        }

        public CellValue getPolicing()
        {
            return policing;
        }

        public CellValue getShaping()
        {
            return shaping;
        }

        public CellValue getCompressionHeaderIp()
        {
            return compressionHeaderIp;
        }

        public CellValue getRandomDetect()
        {
            return randomDetect;
        }

        public boolean isDblEnabled()
        {
            return dbl;
        }

        public boolean hasUnknownFeatures()
        {
            return hasUnknownFeatures;
        }
    }

    //**************************************************************************
    // methods for updating the table
    //**************************************************************************

    private void updateRecord(String className, ConfigModel model)
    {
        // Refreshes only the first row with this class name and fires an update for that row; if
        // the class is not shown in this policy nothing happens. The return right after the match
        // also stops iteration.
        int row = 0;
        for (Record record : records)
        {
            if (record.getClassName().equals(className))
            {
                record.update(model);
                fireTableRowsUpdated(row, row);
                return;
            }
            else
                row++;
        }
    }

    /**
     * Only the name cell is reported as changed, since the cached feature values are kept; a
     * missing old name is a no-op.
     */
    private void renameRecord(String oldClassName, String newClassName)
    {
        int row = 0;
        for (Record record : records)
        {
            if (record.getClassName().equals(oldClassName))
            {
                record.setClassName(newClassName);
                fireTableCellUpdated(row, CLASS_NAME_COLUMN);
                return;
            }
            else
                row++;
        }
    }

    /**
     * Appends, so an AddMappingOp always lands in the last row.
     */
    private void addRecord(String className)
    {
        insertRecord(records.size(), className);
    }

    /**
     * Removes the row and re-adds it at the given index, which is therefore read against the list
     * after removal: for rows [a, b, c], moving c to 0 removes index 2 to give [a, b] and inserts
     * at 0 to give [c, a, b]. The whole affected span, here rows 0 to 2, is reported as updated
     * rather than as a delete plus insert.
     */
    private void moveRecord(int index, String className)
    {
        int row = 0;
        for (Record record : records)
        {
            if (record.getClassName().equals(className))
            {
                if (row != index)
                {
                    // The list is changed structurally inside the for-each loop, so returning
                    // immediately afterwards is what keeps the iterator from being advanced again
                    // and throwing ConcurrentModificationException.
                    records.add(index, records.remove(row));
                    fireTableRowsUpdated(Math.min(row, index), Math.max(row, index));
                }
                return;
            }
            else
                row++;
        }
    }

    /**
     * The index must be between 0 and the row count or add throws IndexOutOfBoundsException; the
     * new Record reads the editor's current model, not an event model.
     */
    private void insertRecord(int index, String className)
    {
        records.add(index, new Record(className));
        fireTableRowsInserted(index, index);
    }

    /**
     * Removes by int index, then returns at once so the for-each iterator is not advanced after
     * the structural change.
     */
    private void removeRecord(String className)
    {
        int row = 0;
        for (Record record : records)
        {
            if (record.getClassName().equals(className))
            {
                records.remove(row);
                fireTableRowsDeleted(row, row);
                return;
            }
            else
                row++;
        }
    }

    //**************************************************************************
    // listen to config changes and update the model as needed
    //**************************************************************************

    private class ConfigListener implements ConfigChangeListener
    {
        @Override
        public void configChanged(ConfigChangeEvent e)
        {
            // The model after the change is passed to updateRecord so refreshed rows reflect the
            // op just applied.
            ChangeOp change = e.getChange();
            ConfigModel model = e.getNewModel();

            String className;
            // Only the first matching op type is handled; op types not listed here leave the table
            // untouched.
            if (change instanceof RenamePolicyOp)
            {
                RenamePolicyOp op = (RenamePolicyOp) change;
                // Only the stored name follows the rename, so later Mapping keys and policy
                // filters keep matching; the rows themselves stay valid and no event is fired.
                if (Objects.equals(policyName, op.getOldName()))
                    policyName = op.getNewName();
            }
            else if (change instanceof RenameClassOp)
            {
                RenameClassOp op = (RenameClassOp) change;
                // Applies whatever policy is shown, since a class name identifies a row wherever
                // it is mapped; absent names are ignored.
                renameRecord(op.getOldName(), op.getNewName());
            }
            else if (change instanceof AddMappingOp)
            {
                Mapping mapping = ((AddMappingOp) change).getMapping();
                // Structural ops change rows only when the mapping belongs to the shown policy;
                // with no policy selected (null) a mapping with a non-null policy never matches.
                if (Objects.equals(policyName, mapping.getPolicyName()))
                    addRecord(mapping.getClassName());
            }
            else if (change instanceof InsertMappingOp)
            {
                InsertMappingOp op = (InsertMappingOp) change;
                Mapping mapping = op.getMapping();
                int index = op.getIndex();
                if (Objects.equals(policyName, mapping.getPolicyName()))
                    insertRecord(index, mapping.getClassName());
            }
            else if (change instanceof MoveMappingOp)
            {
                MoveMappingOp op = (MoveMappingOp) change;
                Mapping mapping = op.getMapping();
                int index = op.getIndex();
                if (Objects.equals(policyName, mapping.getPolicyName()))
                    moveRecord(index, mapping.getClassName());
            }
            else if (change instanceof RemoveMappingOp)
            {
                Mapping mapping = ((RemoveMappingOp) change).getMapping();
                if (Objects.equals(policyName, mapping.getPolicyName()))
                    removeRecord(mapping.getClassName());
            }
            else if (change instanceof AddMatchStatementOp)
            {
                // Match statement ops carry only a class name, so any shown row for that class is
                // refreshed; classes not in this policy are no-ops.
                className = ((AddMatchStatementOp) change).getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof InsertMatchStatementOp)
            {
                className = ((InsertMatchStatementOp) change).getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof RemoveMatchStatementOp)
            {
                className = ((RemoveMatchStatementOp) change).getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof AddUnknownFeatureOp)
            {
                // Feature ops locate the row by the mapping's class name alone; Record.update then
                // reads the model with the shown policy's key.
                className = ((AddUnknownFeatureOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof RemoveUnknownFeatureOp)
            {
                className = ((RemoveUnknownFeatureOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof AddMarkingOp)
            {
                className = ((AddMarkingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof RemoveMarkingOp)
            {
                className = ((RemoveMarkingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof AddQueueingOp)
            {
                className = ((AddQueueingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof RemoveQueueingOp)
            {
                className = ((RemoveQueueingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof ChangePolicingOp)
            {
                className = ((ChangePolicingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof ChangeShapingOp)
            {
                className = ((ChangeShapingOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof ChangeCompressionHeaderIpOp)
            {
                className = ((ChangeCompressionHeaderIpOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof ChangeRandomDetectOp)
            {
                className = ((ChangeRandomDetectOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof ChangeDropOp)
            {
                className = ((ChangeDropOp) change).getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof AddDblOp)
            {
                // The DBL op's mapping is reached through the Dbl entity it carries.
                className = ((AddDblOp) change).getDbl().getMapping().getClassName();
                updateRecord(className, model);
            }
            else if (change instanceof RemoveDblOp)
            {
                className = ((RemoveDblOp) change).getDbl().getMapping().getClassName();
                updateRecord(className, model);
            }
        }
    }

    private class ErrorListener implements ValidationChangeListener
    {
        @Override
        public void validationChanged(ValidationChangeEvent e)
        {
            // Combines added and removed errors, since either kind changes a row's error flags,
            // and collects the affected class names in a set so each row is refreshed once. Only
            // feature-action sources whose mapping belongs to the shown policy count; with no
            // policy selected, equals(null) is false and nothing is refreshed.
            Set<String> changedClasses = new HashSet<>();
            Set<ValidationError> changedErrors = new HashSet<>(e.getAddedErrors());
            changedErrors.addAll(e.getRemovedErrors());
            for (ValidationError error : changedErrors)
            {
                EntityRef source = error.getSource();
                if (source.getType().isFeatureAction())
                {
                    Mapping mapping = source.getMapping();
                    if (mapping.getPolicyName().equals(policyName))
                        changedClasses.add(mapping.getClassName());
                }
            }

            // The event carries no model, so the refresh uses the editor's current one, and update
            // re-reads the full current error list rather than just the changed errors.
            ConfigModel model = editor.getConfigModel();
            for (String className : changedClasses)
            {
                updateRecord(className, model);
            }
        }
    }
}
