package com.melritix.lanet.client.ui.netflow.renderer;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a medianet count or rate with the locale's grouping ("12,345"). A flow that reported no
 * value has null, shown as "N/A".
 */
public class MedianetSystemTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value == null) {
            setText("N/A");
        } else if (value instanceof Number) {
            setText(NumberFormat.getNumberInstance().format(value));
        } else {
            setText(value.toString());
        }
        return this;
    }
}
