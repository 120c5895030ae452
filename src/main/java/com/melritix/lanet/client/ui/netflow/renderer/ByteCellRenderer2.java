package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.BytesDisplayFormatter;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligns a byte count in metric units with one decimal, for example 1536000 as "1.5 MB".
 * Null shows as an empty cell, and a value that is not a number as its text.
 */
public class ByteCellRenderer2 extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final BytesDisplayFormatter formatter = new BytesDisplayFormatter(1);

    public ByteCellRenderer2() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Number) {
            setText(formatter.getDisplayString(value, Locale.getDefault()));
        } else {
            setText(value == null ? "" : value.toString());
        }
        return this;
    }
}
