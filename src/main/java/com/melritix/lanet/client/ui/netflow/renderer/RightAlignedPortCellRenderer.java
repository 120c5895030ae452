package com.melritix.lanet.client.ui.netflow.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligns a port number, written without grouping ("8080"). A port that does not apply to
 * the flow's protocol is null and shows as an empty cell.
 */
public class RightAlignedPortCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    public RightAlignedPortCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(value == null ? "" : value.toString());
        return this;
    }
}
