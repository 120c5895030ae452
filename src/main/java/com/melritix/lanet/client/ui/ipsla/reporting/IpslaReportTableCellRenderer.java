package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The value columns of IP SLA report tables, in the report table font: counts right-aligned with
 * grouping ("1,234"), averages right-aligned with two decimals ("12.50"), and text left-aligned.
 * Null shows as an empty cell.
 */
public class IpslaReportTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setFont(ReportViewConstants.TABLE_FONT);
        if (value instanceof Float || value instanceof Double) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            setText(ReportViewConstants.FLOAT_FORMAT.format(((Number) value).doubleValue()));
        } else if (value instanceof Number) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            setText(ReportViewConstants.WHOLE_NUMBER_FORMAT.format(((Number) value).longValue()));
        } else {
            setHorizontalAlignment(SwingConstants.LEFT);
            setText(value == null ? "" : value.toString());
        }
        return this;
    }
}
