/*
 * Shows any flow field's object value through toString, optionally followed by a space and a units
 * suffix. Non-flow values and null object values show "-".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Take the object's method toString and display it in the table */
public class FFToStringCellRenderer extends DefaultTableCellRenderer {

    /**
     * Null when the renderer is built with the no-argument constructor, which turns off both the
     * suffix and the -1 check below.
     */
    private String units;

    public FFToStringCellRenderer() {

    }

    public FFToStringCellRenderer(final String units) {
        this.units = units;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // Colors are set before the value is checked, so every path, including "-", gets the
        // selection or normal colors.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        if (value != null && value instanceof FlexFlowFieldValue) {
            FlexFlowFieldValue<?,?> ffValue = (FlexFlowFieldValue<?,?>) value;
            Object objectValue = ffValue.getObjectValue();
            if (objectValue != null) {
                if(units == null) {
                    setText(objectValue.toString());
                } else {
                    // With units set, the text is parsed as an int only to spot -1, which leaves
                    // the cell empty. "42" with units "ms" gives "42 ms". Text that is not an int,
                    // such as "1.5" or a number beyond int range, still gets the suffix through
                    // the catch.
                    try {
                        int i = Integer.parseInt(objectValue.toString());
                        if (i == -1) {
                            setText("");
                        } else {
                            setText(objectValue.toString() + " " + units);
                        }
                    } catch(NumberFormatException e) {
                        setText(objectValue.toString() + " " + units);
                    }
                }
                return this;
            }
        }

        setText("-");

        return this;
    }

}
