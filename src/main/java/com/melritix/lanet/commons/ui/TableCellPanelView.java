/*
 * Adapts one TableCellPanel to act as both the table's renderer and its editor. Each render or
 * edit request reinstalls the same panel with a fresh Context, whose editing flag is false or
 * true, so a single panel instance serves every cell. Ending or cancelling an edit installs null,
 * which makes the panel run its cleanup.
 */
package com.melritix.lanet.commons.ui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;

public class TableCellPanelView extends AbstractCellEditor implements TableCellView {

    private final TableCellPanel panel;

    public TableCellPanelView(TableCellPanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("panel is null");
        }
        this.panel = panel;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
        panel.install(new TableCellPanel.Context(this, table, row, column, value, false, selected, hasFocus));
        return panel;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
        panel.install(new TableCellPanel.Context(this, table, row, column, value, true, selected, true));
        return panel;
    }

    public Object getCellEditorValue() {
        return panel.getValue();
    }

    public void cancelCellEditing() {
        super.cancelCellEditing();
        panel.install(null);
    }

    /**
     * The edit ends only if the panel's shouldStop agrees. Because of short-circuiting,
     * super.stopCellEditing is not called when it refuses, so the edit stays active and false is
     * returned.
     */
    public boolean stopCellEditing() {
        if (panel.shouldStop() && super.stopCellEditing()) {
            panel.install(null);
            return true;
        }
        return false;
    }

}
