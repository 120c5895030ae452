/*
 * Right-aligned renderer for interarrival jitter fields that hands the number-to-text conversion
 * to a FractionalMillisToSecondsToStringParser built once with "-" as its argument. Invalid fields
 * show "N/A", and non-jitter values or non-numeric object values show "-".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.ui.table.FractionalMillisToSecondsToStringParser;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFMedianetJitterCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One parser instance serves every cell this renderer paints.
     */
    private final FractionalMillisToSecondsToStringParser parser = new FractionalMillisToSecondsToStringParser("-");

    public FFMedianetJitterCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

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

        // A null value fails the instanceof test and ends in the final "-" branch.
        if (value != null && value instanceof FFMedianetInterarrivalJitter) {
            FFMedianetInterarrivalJitter jitterValue = (FFMedianetInterarrivalJitter) value;

            if (jitterValue.isInvalid()) {
                setText("N/A");
            } else {
                Object rawValue = jitterValue.getObjectValue();
                if (rawValue instanceof Number) {
                    // The object value is passed as a double. Any exception from the parser is
                    // logged with the raw value, and the cell falls back to "N/A" instead of
                    // breaking the table paint.
                    try {
                        final String text = parser.parse(((Number) rawValue).doubleValue());

                        setText(text);
                    } catch (Exception e) {
                        LOGGER.error("Unable to parse \"" + rawValue + "\" into a number", e);
                        setText("N/A");
                    }
                } else {
                    setText("-");
                }
            }
        } else {
            setText("-");
        }

        return this;
    }

}
