package com.melritix.lanet.client.ui.dashboard;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell's text with the whole text as its tooltip, so long descriptions cut off by the
 * column width can still be read.
 */
public class ToolTipRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        final String text = value == null ? "" : value.toString();
        setToolTipText(text.isEmpty() ? null : text);
        return this;
    }
}
