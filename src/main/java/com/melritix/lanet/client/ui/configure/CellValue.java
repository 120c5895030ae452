/*
 * Immutable pair of a display string and an error flag, with a table renderer that shows such
 * values in red when the flag is set. Any other cell value is shown through toString in the
 * table's normal colors.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.UiResources;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class CellValue {

    private final String displayString;
    private final boolean error;

    /**
     * A null string is rejected at construction, so getDisplayString never returns null.
     */
    public CellValue(String displayString, boolean error) {
        if (displayString == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.displayString = displayString;
        this.error = error;
    }

    public String getDisplayString() {
        return displayString;
    }

    public boolean isError() {
        return error;
    }

    /**
     * A new renderer is created on each call, so tables or columns using it do not share one
     * instance.
     */
    public static TableCellRenderer getTableCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int col) {
                // The superclass sets background, border and focus for the cell; the code below
                // then overrides only the text and the foreground.
                Component c = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, col);
                String displayValue;
                boolean error = false;
                // A null cell shows an empty label; values that are not CellValue keep error false
                // and use their toString.
                if (value == null) {
                    displayValue = null;
                } else if (value instanceof CellValue) {
                    CellValue cv = (CellValue)value;
                    displayValue = cv.getDisplayString();
                    error = cv.isError();
                } else {
                    displayValue = value.toString();
                }
                if (c instanceof JLabel) {
                    Color color;
                    // The error color wins over selection: an error cell stays red even in a
                    // selected row.
                    if (error) {
                        color = Color.RED;
                    } else if (selected) {
                        // The look-and-feel colors are read by key, with black as the fallback
                        // when the key is absent.
                        color = UiResources.getColor("Table.selectionForeground", Color.BLACK);
                    } else {
                        color = UiResources.getColor("Table.foreground", Color.BLACK);
                    }
                    JLabel label = (JLabel)c;
                    label.setForeground(color);
                    label.setText(displayValue);
                }
                return c;
            }
        };
    }

}
