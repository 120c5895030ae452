/*
 * Draws a device's configuration-change cell from a ConfigStatus value. It shows the
 * running-config change time, and compares it with the startup-config save time to mark the cell
 * orange when the running config may not have been saved. Monitor-only devices show "N/A", and any
 * other value gives an empty cell.
 */
package com.melritix.lanet.client.ui.dashboard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigChangeCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final String strDateFormat = "MMM dd, yyyy h:mm a";
    /**
     * One formatter reused for every cell; the pattern gives an abbreviated month, the day, the
     * year and a 12-hour time with AM/PM.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex,
                                                   int columnIndex) {
        // Clearing the foreground before the super call stops a colour set for an earlier cell,
        // such as orange, from being kept when this cell is drawn.
        setForeground(null);
        JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
        if (!(value instanceof DeviceExpandableRow.ConfigStatus)) {
            c.setText("");
            c.setToolTipText("");
            return c;
        }
        DeviceExpandableRow.ConfigStatus configStatus = (DeviceExpandableRow.ConfigStatus) value;
        final long runningConfigChanged = configStatus.getRunningConfigChanged();
        try {
            if (configStatus.isMonitorOnly()) {
                c.setText("N/A");
                c.setForeground(Color.black);
                c.setToolTipText("Configuration times are not available for this device");
            } else if (runningConfigChanged == 0) {
                c.setText("");
                c.setToolTipText("");
            } else {
                final Date runningConfigChangedDate = new Date(runningConfigChanged);
                final String runningConfigChangedString = sdf.format(runningConfigChangedDate);
                long startupConfigChangedValue = configStatus.getStartupConfigChanged();
                c.setText(runningConfigChangedString);
                // A startup time of 0 shows only the running-config time, with no colour change or
                // new tooltip.
                if (startupConfigChangedValue != 0) {
                    final Date startupConfigChangedDate = new Date(startupConfigChangedValue);
                    // Startup saved earlier than the running-config change means unsaved changes
                    // may exist.
                    if (startupConfigChangedDate.before(runningConfigChangedDate)) {
                        final Font f = c.getFont();
                        c.setForeground(Color.ORANGE);
                        // XOR flips the bold bit, so a font that was already bold would turn
                        // plain.
                        c.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
                        c.setToolTipText("Running config may have changed since startup config was last saved");
                    } else {
                        final Font f = c.getFont();
                        c.setForeground(Color.black);
                        // Font.PLAIN is 0, so this XOR leaves the style as it is.
                        c.setFont(f.deriveFont(f.getStyle() ^ Font.PLAIN));
                        c.setToolTipText("Running config has not changed since startup config was last saved");
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("a problem occured trying to pare the router monitor model config dates");
        }
        return c;
    }
}
