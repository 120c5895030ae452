// Stand-in for JIDE Grids' TextFieldCellEditor (commercial, not served by Maven Central): edits a cell
// in a text field and turns the text into the cell's class with JIDE Common's ObjectConverterManager.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import java.awt.Component;

public class TextFieldCellEditor extends DefaultCellEditor {

    private final Class<?> type;

    public TextFieldCellEditor(Class<?> type) {
        super(new JTextField());
        this.type = type;
    }

    public JTextField getTextField() {
        return (JTextField) getComponent();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        getTextField().setText(value == null ? "" : ObjectConverterManager.toString(value, type));
        return getTextField();
    }

    /** The text as the cell's class; null for empty or unconvertible text. */
    @Override
    public Object getCellEditorValue() {
        String text = getTextField().getText();
        if (type == null || type == String.class || type == Object.class) {
            return text;
        }
        return text.trim().isEmpty() ? null : ObjectConverterManager.fromString(text.trim(), type);
    }
}
