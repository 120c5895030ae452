package com.melritix.lanet.client.ui.ipsla.dashboard;

import com.melritix.lanet.client.ui.ipsla.TypeCellRenderer;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Component;

import javax.swing.JTable;

/**
 * The IP SLA test type column of report tables: the type's display name in the report table font.
 */
public class IpslaReportTypeCellRenderer extends TypeCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        component.setFont(ReportViewConstants.TABLE_FONT);
        return component;
    }
}
