/*
 * Reuses one check box for every cell: each call resets its tick and colours from the cell value
 * and the table's selection state before returning it.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the legend's filter column as a centered check box, ticked when the row is charted.
 */
public class NFInterfaceCheckboxRenderer extends JCheckBox implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    public NFInterfaceCheckboxRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        // Opaque and without a border, so the background set per call fills the whole cell like a
        // plain table cell.
        setBorderPainted(false);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // Only Boolean.TRUE ticks the box; false, null or any other value leaves it clear.
        setSelected(Boolean.TRUE.equals(value));
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }
}
