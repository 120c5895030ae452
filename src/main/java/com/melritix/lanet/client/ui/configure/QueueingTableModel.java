/*
 * Shows, in a two-column Swing table, the queueing entries that a ConfigModel holds for one
 * Mapping. Column 0 holds the Queueing object itself, and column 1 holds a detail string built
 * differently for fair, priority and class-based queueing. updateRows replaces the whole row list
 * and fires a single data-changed event, so the table stays empty until it is called. getQueueing
 * and getAllQueueings read that same list for lookups and copies. Parts of the detail text come
 * from a shared QueueingDisplayFormatter that uses the JVM default locale.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.formatter.QueueingDisplayFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

public class QueueingTableModel extends AbstractTableModel {
    private static final int COLUMN_COUNT = 2;
    /**
     * One formatter per model instance, shared by every getValueAt call on it.
     */
    private final QueueingDisplayFormatter FORMATTER = new QueueingDisplayFormatter();
    private final List<Queueing> rows;

    public QueueingTableModel() {
        rows = new ArrayList<>();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public void updateRows(ConfigModel model, Mapping mapping) {
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(mapping);

        // Clearing first makes the rows reflect only the given mapping, and the event fires once
        // after the refill rather than once per row.
        rows.clear();
        for (Queueing queueing : model.getQueueings(mapping)) {
            rows.add(queueing);
        }

        fireTableDataChanged();
    }

    /**
     * Linear scan that returns the first row of the requested type, or null when there is none; if
     * several rows share a type, later ones are never returned here.
     */
    public Queueing getQueueing(Queueing.Type queueingType) {
        ValidationUtils.checkNull(queueingType);
        for (int i = 0; i < rows.size(); ++i) {
            if (rows.get(i).getType() == queueingType) {
                return rows.get(i);
            }
        }
        return null;
    }

    public List<Queueing> getAllQueueings() {
        // Returns a shallow copy, so callers may change the list without altering the rows; the
        // Queueing objects themselves are shared.
        return new ArrayList<>(rows);
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Type";
            case 1:
                return "Details";
            default:
                throw new IllegalArgumentException("Invalid column index: " + column);
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        Queueing queueing = rows.get(row);
        // Column 0 returns the entity itself rather than text, so how it looks depends on the
        // table's renderer for that column.
        if (column == 0) {
            return queueing;
        }
        switch (queueing.getType()) {
            case FAIR:
                FairQueueing fq = (FairQueueing) queueing;
                switch (column) {
                    case 1:
                        // Each part is dropped when it is empty; with 16 queues and a formatter
                        // result of "64" this gives "Number of Queues: 16; Queue Limit: 64", and
                        // with no queue count and an empty limit it gives "".
                        String info = fq.getNumQueues() == null ? "" : "Number of Queues: " + fq.getNumQueues();
                        String queueLimitString = FORMATTER.getDisplayString(fq, Locale.getDefault());
                        info = info.isEmpty() ? "" : info + "; ";
                        return info + (queueLimitString.isEmpty() ? "" : "Queue Limit: " + queueLimitString);
                    default:
                        throw new IllegalArgumentException("Invalid column index: " + column);
                }
            case PRIORITY:
                PriorityQueueing pq = (PriorityQueueing) queueing;
                switch (column) {
                    case 1:
                        // The burst size and rate parts are always present; with a burst of 1500
                        // and a formatter result of "100" this gives "Burst Size: 1500; Rate:
                        // 100".
                        String info = "Burst Size: " + pq.getBurstSize() + ";";
                        return info + " Rate: " + FORMATTER.getDisplayString(pq, Locale.getDefault());
                    default:
                        throw new IllegalArgumentException("Invalid column index: " + column);
                }
            case CLASS_BASED:
                ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                switch (column) {
                    case 1:
                        String unitString;
                        // The unit decides where the rate goes: a rate of 30 gives "30%", "30%
                        // remaining" or "30 Kbps", but "remaining ratio 30" puts the number last.
                        switch (cbq.getRateUnit()) {
                            case PERCENT:
                                unitString = cbq.getRate() + "%";
                                break;
                            case PERCENT_REMAINING:
                                unitString = cbq.getRate() + "% remaining";
                                break;
                            case KBPS:
                                unitString = cbq.getRate() + " Kbps";
                                break;
                            case REMAINING_RATIO:
                                unitString = "remaining ratio " + cbq.getRate();
                                break;
                            default:
                                throw new IllegalArgumentException("Invalid rate unit: " + cbq.getRateUnit().getDisplayName());
                        }
                        String queueLimitString = FORMATTER.getDisplayString(cbq, Locale.getDefault());
                        // The queue limit is appended only when the formatter returns non-empty
                        // text, for example "30%; Queue Limit: 64".
                        return unitString + (queueLimitString.isEmpty() ? "" : "; Queue Limit: " + queueLimitString);
                    default:
                        throw new IllegalArgumentException("Invalid column index: " + column);
                }
            default:
                // A queueing type without a case here makes every non-zero column of its row
                // throw.
                throw new IllegalArgumentException("Queueing type not supported: " + queueing.getType().getDisplayName());
        }
    }
}
