// Stand-in for JIDE Grids' FormattedTextFieldCellEditor (commercial, not served by Maven Central):
// edits a cell in a JFormattedTextField whose text is turned into the given class (through the
// class's String constructor); text that does not convert keeps the editor open.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.text.DefaultFormatter;
import java.awt.Component;
import java.text.ParseException;

public class FormattedTextFieldCellEditor extends DefaultCellEditor {

    public FormattedTextFieldCellEditor(Class<?> type) {
        super(new JFormattedTextField());
        DefaultFormatter formatter = new DefaultFormatter();
        formatter.setValueClass(type);
        formatter.setOverwriteMode(false);
        getFormattedTextField().setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(formatter));
        getFormattedTextField().setFocusLostBehavior(JFormattedTextField.PERSIST);
    }

    private JFormattedTextField getFormattedTextField() {
        return (JFormattedTextField) getComponent();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        getFormattedTextField().setValue(value);
        return getFormattedTextField();
    }

    @Override
    public Object getCellEditorValue() {
        return getFormattedTextField().getValue();
    }

    @Override
    public boolean stopCellEditing() {
        try {
            getFormattedTextField().commitEdit();
        } catch (ParseException invalid) {
            return false;
        }
        return super.stopCellEditing();
    }
}
