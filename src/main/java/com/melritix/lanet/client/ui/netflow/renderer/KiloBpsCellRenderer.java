package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.UnitDisplayCustomFormatter;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligns a rate given in kilobits per second with two decimals and the unit, for example
 * 12.5 as "12.50 Kbps". Other values, such as the "-" placeholder, show as their text.
 */
public class KiloBpsCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final UnitDisplayCustomFormatter formatter = new UnitDisplayCustomFormatter("Kbps", 2);

    public KiloBpsCellRenderer() {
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
