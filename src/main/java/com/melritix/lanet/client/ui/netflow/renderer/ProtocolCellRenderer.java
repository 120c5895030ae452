package com.melritix.lanet.client.ui.netflow.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Centers a flow's IP protocol: a known protocol by its name ("TCP"), any other by its protocol
 * number. Null shows as an empty cell.
 */
public class ProtocolCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public ProtocolCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        final String text = value == null ? "" : value.toString();
        setText(text);
        setToolTipText(text.isEmpty() ? null : text);
        return this;
    }
}
