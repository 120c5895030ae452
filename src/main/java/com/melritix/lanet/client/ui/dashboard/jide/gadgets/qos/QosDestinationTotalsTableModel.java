/*
 * Supplies a single totals row for an eight-column table. Column 4 holds the "Total:" label,
 * columns 5 and 6 hold the pair's first and second values, and every other column is empty.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;

import javax.swing.table.AbstractTableModel;

public class QosDestinationTotalsTableModel extends AbstractTableModel {

    private final ImmutablePair<Float, Float> totalsPair;

    private static final String TOTALS = "Total:";
    private static final int ROW_COUNT = 1;
    private static final int COLUMN_COUNT = 8;

    /**
     * The pair is kept as given and is only read when column 5 or 6 is requested.
     */
    public QosDestinationTotalsTableModel(final ImmutablePair<Float, Float> totalsPair) {
        this.totalsPair = totalsPair;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public int getRowCount() {
        return ROW_COUNT;
    }

    public Object getValueAt(final int row, final int column) {
        // Only row 0 exists; any other row, or a column outside 0–7, throws
        // IllegalArgumentException.
        if (row != 0) {
            throw new IllegalArgumentException("Invalid row index.");
        }

        switch (column) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
            case 3:
                return "";
            case 4:
                return TOTALS;
            case 5:
                return totalsPair.getFirst();
            case 6:
                return totalsPair.getSecond();
            case 7:
                return "";
        }
        throw new IllegalArgumentException("Invalid column index.");
    }
}
