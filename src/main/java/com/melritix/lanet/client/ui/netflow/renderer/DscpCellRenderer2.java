package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a DSCP code held as a number by its DSCP display name, for example 46 as "46 (EF)". A code
 * outside 0 to 63 shows as the number; other values, such as the "-" placeholder, show as their
 * text, and null as an empty cell.
 */
public class DscpCellRenderer2 extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(createText(value));
        return this;
    }

    static String createText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            final int code = ((Number) value).intValue();
            if (Dscp.getValueValidator().validate(code)) {
                return Dscp.forValue(code).getDisplayName();
            }
            return String.valueOf(code);
        }
        return value.toString();
    }
}
