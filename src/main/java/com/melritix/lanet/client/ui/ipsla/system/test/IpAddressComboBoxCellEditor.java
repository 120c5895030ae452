package com.melritix.lanet.client.ui.ipsla.system.test;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits an IP address cell, which holds the combo box model of the device's IP interfaces, with a
 * combo box on that same model: choosing an interface changes the model's selection, and the model
 * stays the cell's value.
 */
public class IpAddressComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final JComboBox<Object> comboBox = new JComboBox<>();
    private ComboBoxModel<Object> model;

    @SuppressWarnings("unchecked")
    public IpAddressComboBoxCellEditor() {
        comboBox.setRenderer(new IpInterfaceListCellRenderer());
        // A choice ends the edit at once, so the table shows the new address.
        comboBox.addActionListener(e -> {
            if (model != null && comboBox.isShowing()) {
                stopCellEditing();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (!(value instanceof ComboBoxModel)) {
            throw new IllegalArgumentException("the cell does not hold a combo box model: " + value);
        }
        model = (ComboBoxModel<Object>) value;
        comboBox.setModel(model);
        return comboBox;
    }

    @Override
    public Object getCellEditorValue() {
        return model;
    }
}
