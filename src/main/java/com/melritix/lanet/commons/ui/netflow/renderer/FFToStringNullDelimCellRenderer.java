package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * An extension of {@link DefaultTableCellRenderer} that handles instances of
 * {@link com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue} by
 * applying the <code>toString()</code> method to the wrapped value. This simply renders whatever field
 * type is contained, with no knowledge of what that contained value is. Also strips any null character from the String
 * before rendering. This is usually done when there is an abundance of leftover null bytes starting from the first
 * byte, e.g. "\0\0\0\0\0\0\0\0\0\0APC - VuPoint 17965" (a string that is displayed as nothing)
 */
public class FFToStringNullDelimCellRenderer extends DefaultTableCellRenderer {

    /**
     * When set, the value is shown as a number with these units and unwrapQuotes is ignored.
     */
    private String units;
    private boolean unwrapQuotes;

    public FFToStringNullDelimCellRenderer() {

    }

    public FFToStringNullDelimCellRenderer(boolean unwrapQuotes) {
        this.unwrapQuotes = unwrapQuotes;
    }

    public FFToStringNullDelimCellRenderer(String units){
        this.units = units;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass renderer is never called, so colors and text must be set on every path
        // because the same instance paints every cell.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        if (null != value && value instanceof FlexFlowFieldValue<?,?>) {
            FlexFlowFieldValue<?,?> ffValue = (FlexFlowFieldValue<?,?>) value;
            Object objectValue = ffValue.getObjectValue();

            if(objectValue != null) {
                if(units == null) {
                    String str = objectValue.toString();
                    // Leading NULs are skipped, then everything from the next NUL onward is dropped:
                    // "abc\0\0" and "\0\0abc" both become "abc"; a string of only NULs shows "-".
                    str = str.replaceFirst("^\0+", "");
                    int nullindex = str.indexOf('\0');
                    if (nullindex >= 0) {
                        str = str.substring(0, nullindex);
                    }
                    if (unwrapQuotes) {
                        // Removes every double quote, not just a surrounding pair.
                        str = str.replaceAll("\"", "");
                    }
                    if(str.isEmpty()) {
                        setText("-");
                    } else {
                        setText(str);
                    }
                } else {
                    try {
                        // -1 shows as a blank cell; a value that is not an int, such as "1.5",
                        // still gets units, e.g. "1.5 ms".
                        int i = Integer.parseInt(objectValue.toString());
                        if(i == -1) {
                            setText("");
                        } else {
                            setText(objectValue.toString() + " " + units);
                        }
                    } catch (NumberFormatException e) {
                        setText(objectValue.toString() + " " + units);
                    }
                }
                return this;
            }
        }

        // Reached for null, for anything that is not a FlexFlowFieldValue, and for a wrapped null.
        setText("-");
        return this;
    }
}
