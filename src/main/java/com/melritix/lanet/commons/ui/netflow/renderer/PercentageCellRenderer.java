/*
 * Renders percentage cells in a table. A value wrapped in a FlexFlowFieldValue is shown
 * right-aligned with a percent sign, the marker -1 shows as a blank cell, and anything else shows
 * "-". Colours follow the table's selection state on every call, and the same renderer component
 * is returned each time with new text.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PercentageCellRenderer extends DefaultTableCellRenderer{

    private String units = "%";

    public PercentageCellRenderer(){
        this.setHorizontalAlignment(RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The superclass call sets up default text and border state first, and every path below
        // then replaces the text.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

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

                // The value -1, whether an Integer, Long or Double, marks a missing value and
                // renders as an empty cell.
                if(objectValue instanceof Integer && ((Integer) objectValue).intValue() == -1) {
                    this.setText("");
                } else if(objectValue instanceof Long && ((Long) objectValue).longValue() == -1) {
                    this.setText("");
                } else if(objectValue instanceof Double) {
                    double doubleValue = ((Double) objectValue).doubleValue();

                    if (doubleValue == -1.0) {
                        this.setText("");
                    } else if (doubleValue == 0.0) {
                        this.setText("0 %");
                    } else {
                        // Non-zero doubles get three decimals, so 12.34567 becomes "12.346 %" and
                        // 0.5 becomes "0.500 %". Exactly 0.0 is written as "0 %" instead.
                        this.setText(String.format("%.3f %%", ((Number) objectValue).doubleValue()));
                    }
                } else {
                    if(units == null) {
                        this.setText(objectValue.toString());
                    } else {
                        // Other types are shown by toString with the units appended, so an Integer
                        // 42 becomes "42 %".
                        this.setText(objectValue.toString() + " " + units);
                    }
                }
                return this;
            }
        }

        // Reached for a null value, a value that is not a FlexFlowFieldValue, or a wrapper whose
        // object value is null.
        this.setText("-");
        return this;

    }
}
