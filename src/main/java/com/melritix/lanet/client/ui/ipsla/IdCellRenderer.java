package com.melritix.lanet.client.ui.ipsla;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Centers an id, numeric or not, in its narrow column. Null shows as an empty cell.
 */
public class IdCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public IdCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(value == null ? "" : value.toString());
        return this;
    }
}
