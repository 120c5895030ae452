// Stand-in for JIDE Grids' LongCellEditor (commercial, not served by Maven Central): a text field
// editor for Long cells whose validators can refuse a value and keep the editor open.
package com.jidesoft.grid;

import com.jidesoft.validation.ValidationObject;
import com.jidesoft.validation.ValidationResult;
import com.jidesoft.validation.Validator;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the cell's value from when editing began and, on stop, asks each validator in turn; the
 * first refusal sets its message as tooltip, beeps and keeps editing.
 */
public class LongCellEditor extends TextFieldCellEditor {

    private final List<Validator> validators = new ArrayList<>();
    private Object originalValue;

    public LongCellEditor() {
        super(Long.class);
    }

    public void addValidationListener(Validator validator) {
        validators.add(validator);
    }

    @Override
    public java.awt.Component getTableCellEditorComponent(javax.swing.JTable table, Object value, boolean isSelected, int row, int column) {
        originalValue = value;
        getTextField().setToolTipText(null);
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue() {
        try {
            return super.getCellEditorValue();
        } catch (RuntimeException notANumber) {
            return getTextField().getText();
        }
    }

    @Override
    public boolean stopCellEditing() {
        Object value = getCellEditorValue();
        for (Validator validator : validators) {
            ValidationResult result = validator.validating(new ValidationObject(this, originalValue, value));
            if (result != null && !result.isValid()) {
                getTextField().setToolTipText(result.getMessage());
                Toolkit.getDefaultToolkit().beep();
                return false;
            }
        }
        return super.stopCellEditing();
    }
}
