/*
 * Right-aligned renderer that turns timestamp flow fields into text through NFResources
 * formatters. Plain and date-time fields holding a Long use getFormattedTime(long), and
 * switched-time fields holding a Long use getFormattedTimeForSwitchTime. Second-based fields
 * holding a Date use getFormattedTime(Date). Each successful branch returns at once; any other
 * type, a null field value, or an object value of an unexpected class falls through to "-".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDateTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSwitchedTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTimeSeconds;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFTimeCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    public FFTimeCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // super.setBackground keeps the selection color out of the unselected background that
        // DefaultTableCellRenderer's own setBackground stores.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        if (value != null && (value instanceof FFTime || value instanceof FFDateTime)) {
            FlexFlowFieldValue<?,?> ffValue = (FlexFlowFieldValue<?,?>) value;
            Object objectValue = ffValue.getObjectValue();
            // The object value must be a Long; anything else, null included, skips to the "-" at
            // the end instead of being cast.
            if (objectValue != null && objectValue instanceof Long) {
                String time = NFResources.getFormattedTime(((Long) objectValue).longValue());
                setText(time);

                return this;
            }
        } else if (value != null && value instanceof FFSwitchedTime) {
            FlexFlowFieldValue<?,?> ffValue = (FlexFlowFieldValue<?,?>) value;
            Object objectValue = ffValue.getObjectValue();
            if (objectValue != null && objectValue instanceof Long) {
                // Switched-time fields go to their own formatter instead of the getFormattedTime
                // used above.
                String time = NFResources.getFormattedTimeForSwitchTime((Long) objectValue);
                setText(time);

                return this;
            }
        } else if (value != null && value instanceof FFTimeSeconds) {
            // Second-based fields hold a Date rather than a Long and use the Date overload.
            Date date = ((FFTimeSeconds) value).getObjectValue();
            if (date != null) {
                String time = NFResources.getFormattedTime(date);
                setText(time);

                return this;
            }
        }

        setText("-");

        return this;
    }

}
