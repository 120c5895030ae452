package com.melritix.lanet.client.ui.netflow.renderer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Helpers shared by the flow table renderers.
 */
public final class RendererUtils {

    private RendererUtils() {
    }

    /**
     * A new opaque label with the table's font and the colors of the row: the selection colors for
     * a selected row, the table's own otherwise. Callers set its text and alignment.
     */
    public static JLabel configureLabel(JTable table, int row, boolean isSelected) {
        final JLabel label = new JLabel();
        label.setOpaque(true);
        label.setFont(table.getFont());
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        if (isSelected) {
            label.setForeground(table.getSelectionForeground());
            label.setBackground(table.getSelectionBackground());
        } else {
            label.setForeground(table.getForeground());
            label.setBackground(table.getBackground());
        }
        return label;
    }
}
