// Stand-in for JIDE Grids' PropertyTable (commercial, not served by Maven Central): a TreeTable over
// a PropertyTableModel, with the click count that starts editing, typing-starts-editing, greyed
// display of values that cannot be edited, and values shown through their property's converter context.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.awt.Color;
import java.awt.Component;

public class PropertyTable extends TreeTable {

    private int clickCountToStart = 2;
    private int showNonEditable;

    public PropertyTable() {
        super(new PropertyTableModel<>());
    }

    public PropertyTable(PropertyTableModel<?> model) {
        super(model);
    }

    public void setClickCountToStart(int clickCountToStart) {
        this.clickCountToStart = clickCountToStart;
    }

    /** Whether typing in a selected cell starts editing it. */
    public void setAutoStartCellEditing(boolean autoStart) {
        putClientProperty("JTable.autoStartsEdit", autoStart);
    }

    /** 0 shows values that cannot be edited like the others; any other value greys them. */
    public void setShowNonEditable(int showNonEditable) {
        this.showNonEditable = showNonEditable;
        repaint();
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor editor = super.getCellEditor(row, column);
        if (editor instanceof DefaultCellEditor) {
            ((DefaultCellEditor) editor).setClickCountToStart(clickCountToStart);
        }
        return editor;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        Row node = getRowAt(row);
        if (node instanceof Property && ((Property) node).getConverterContext() != null && convertColumnIndexToModel(column) == 1
                && component instanceof JLabel && ((Property) node).getValue() != null) {
            Property property = (Property) node;
            ((JLabel) component).setText(ObjectConverterManager.toString(property.getValue(), property.getType(), property.getConverterContext()));
        }
        if (showNonEditable != 0 && convertColumnIndexToModel(column) > 0 && !isCellEditable(row, column) && !isCellSelected(row, column)) {
            component.setForeground(Color.GRAY);
        }
        return component;
    }
}
