// Stand-in for JIDE Grids' StringArrayCellEditor (commercial, not served by Maven Central): edits a
// list of strings as comma separated text and gives back a List of the trimmed, non-empty parts.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringArrayCellEditor extends DefaultCellEditor {

    public StringArrayCellEditor() {
        super(new JTextField());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JTextField field = (JTextField) getComponent();
        if (value instanceof Collection) {
            field.setText(String.join(", ", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new)));
        } else if (value instanceof Object[]) {
            field.setText(String.join(", ", Arrays.stream((Object[]) value).map(String::valueOf).toArray(String[]::new)));
        } else {
            field.setText(value == null ? "" : value.toString());
        }
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        List<String> values = new ArrayList<>();
        for (String part : ((JTextField) getComponent()).getText().split(",")) {
            if (!part.trim().isEmpty()) {
                values.add(part.trim());
            }
        }
        return values;
    }
}
