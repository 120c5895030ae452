// Stand-in for JIDE Grids' BooleanCheckBoxCellEditor (commercial, not served by Maven Central): edits
// a Boolean cell with a centred check box; a click starts editing and flips it, and with auto stop
// (the default) the flip is committed at once.
package com.jidesoft.grid;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import java.awt.Component;

public class BooleanCheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The editor context under which Boolean cells get this editor and BooleanCheckBoxCellRenderer. */
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBoxCellEditor");

    private final JCheckBox checkBox = new JCheckBox();
    private boolean autoStopCellEditing = true;

    public BooleanCheckBoxCellEditor() {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.addActionListener(e -> {
            if (autoStopCellEditing) {
                stopCellEditing();
            }
        });
    }

    public void setAutoStopCellEditing(boolean autoStopCellEditing) {
        this.autoStopCellEditing = autoStopCellEditing;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        checkBox.setSelected(Boolean.TRUE.equals(value));
        checkBox.setBackground(table.getSelectionBackground());
        return checkBox;
    }

    @Override
    public Object getCellEditorValue() {
        return checkBox.isSelected();
    }
}
