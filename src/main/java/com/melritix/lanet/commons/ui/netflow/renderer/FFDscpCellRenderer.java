/*
 * Turns a DSCP-bearing flow field into the text of a table cell. getTableCellRendererComponent
 * applies the selection colors and delegates all text to the public createText, which can also be
 * called on its own.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFDscpCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        final String cellText = createText(value);

        setText(cellText);

        return this;
    }

    /**
     * FFTos values show the display name of their Dscp. FFMedianetShortValue values show "N/A"
     * when invalid, or use their raw short as an index into Dscp.values(), so raw 3 shows the
     * fourth entry's name. A raw value not below the list size, null, or any other type gives "-".
     */
    public String createText(Object value) {
        if (value != null && value instanceof FFTos) {
            FFTos tos = (FFTos) value;
            Dscp dscp = tos.getObjectValue();
            return dscp.getDisplayName();
        }
        else if (value instanceof FFMedianetShortValue) {

            FFMedianetShortValue shortValue = (FFMedianetShortValue) value;

            if (shortValue.isInvalid()) {
                return "N/A";

            }

            if (shortValue.getRawValue().shortValue() < Dscp.values().size()) {
                Dscp dscp = Dscp.values().get(shortValue.getRawValue().shortValue());
                return dscp.getDisplayName();
            }
        }
        return "-";
    }


}
