/*
 * Table model listing a LAN report's interfaces in four columns: a display checkbox, the interface
 * name, and input and output figures. For DROPS reports the figure columns show totals, and for
 * other types they show averages. The rows are copied into a new list when the model is built.
 * Only the checkbox of rows flagged as top-N can be edited, and a change writes the displayed flag
 * back to the row bean.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class LanReportDeviceTableModel extends DefaultTableModel {

    private static final int COLUMN_COUNT = 4;

    /**
     * A separate list from the caller's, though it holds the same row beans, which getRows exposes
     * and setValueAt changes.
     */
    private final List<LanReportRowBean> rows = new ArrayList<>();

    private final LanReportType type;

    public LanReportDeviceTableModel(final LanReportType type, final List<LanReportRowBean> rows) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(rows);

        this.type = type;
        this.rows.addAll(rows);
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public int getRowCount() {
        return this.rows == null ? 0 : this.rows.size();
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        // Only column 0 can be edited, and only on rows whose isTopN is true, so other rows show a
        // fixed checkbox.
        return this.rows.get(row).isTopN() && column == 0;
    }

    @Override
    public Class<?> getColumnClass(final int column) {

        switch(column) {
        case 0:
            return Boolean.class;
        case 1:
            return String.class;
        case 2:
            return Float.class;
        case 3:
            return Float.class;
        default:
            throw new IllegalArgumentException("Invalid column index: " + column);
        }

    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {

        // Only the checkbox column holds Boolean values, so any other value is ignored.
        if (!(value instanceof Boolean)) {
            return;
        }

        this.rows.get(row).setIsDisplayed((Boolean) value);
        // Tells every listener that all data changed, not just this one cell.
        fireTableDataChanged();

    }

    public Object getValueAt(final int row, final int column) {

        final LanReportRowBean rowBean = this.rows.get(row);

        switch(column) {
        case 0:
            return rowBean.isDisplayed();
        case 1:
            return rowBean.getInterfaceName();
        case 2:
            // DROPS shows the total count per direction, while every other type shows the average.
            if (this.type == LanReportType.DROPS) {
                return rowBean.getTotalIn();
            } else {
                return rowBean.getAverageIn();
            }
        case 3:

            if (this.type == LanReportType.DROPS) {
                return rowBean.getTotalOut();
            } else {
                return rowBean.getAverageOut();
            }
        default:
            throw new IllegalArgumentException("Invalid column index: " + column);
        }
    }

    @Override
    public String getColumnName(final int column) {

        switch(column) {
        case 0:
            return "";
        case 1:
            return "Interface Name";
        case 2:
            // For a DROPS report this gives "Input Drops"; for BANDWIDTH, the unit from the report
            // type goes in parentheses.
            return "Input " + getTitleText();
        case 3:
            return "Output " + getTitleText();
        default:
            throw new IllegalArgumentException("Invalid column index: " + column);
        }
    }

    /**
     * Supports only BANDWIDTH and DROPS; any other type makes the figure column headers throw.
     */
    private String getTitleText() {
        switch(this.type) {
        case BANDWIDTH:
            return "Bandwidth (" + this.type.getUnit() + ")";
        case DROPS:
            return "Drops";
        default:
            throw new IllegalArgumentException("Unsupported LAN report type: " + this.type);
        }
    }

    public LanReportType getReportType() {
        return this.type;
    }

    /**
     * Returns the model's own list, not a copy, so changes to it bypass the table events.
     */
    public List<LanReportRowBean> getRows() {
        return this.rows;
    }

}
