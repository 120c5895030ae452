package com.melritix.lanet.commons.ui;

import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Common superclass for implementing table cell panels.
 * <p/>
 * The recommended design is to create a subclass of this class whose
 * constructor calls its superclass to set its layout and create and
 * configure widgets and then implements the install(Context context)
 * method to install the new cell.  Optionally implement cleanup()
 * to remove the cell from the panel, shouldStop() to tell the view
 * if the cell should be committed when the user attempts to edit a new
 * cell and implement getValue() to communicate with the view
 * </p>
 * <p/>
 * Note that once the panel has been created and configured,
 * setValue() and getValue() should be lightweight operations.  All heavyweight
 * object creation and configuration should occur in the install(Context) method.
 * </p>
 */

public abstract class TableCellPanel extends JPanel {

    /**
     * null while nothing is installed.
     */
    protected TableCellPanel.Context context;

    public TableCellPanel() {
        setOpaque(false);
    }

    public TableCellPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    /**
     * Passing null uninstalls and calls cleanup. Otherwise init runs before setValue on every
     * install, and for a renderer that means every cell painted.
     */
    public void install(TableCellPanel.Context context) {
        this.context = context;
        if (context != null) {
            init();
            setValue(context.getValue());
        } else {
            cleanup();
        }
    }

    public void init() {
    }

    public void cleanup() {
    }

    public boolean shouldStop() {
        return true;
    }

    protected void cancelEdit() {
        // Does nothing unless installed as an editor; a renderer context has editing false.
        if (context != null && context.isEditing()) {
            context.getView().cancelCellEditing();
        }
    }

    protected boolean stopEdit() {
        if (context != null && context.isEditing()) {
            return context.getView().stopCellEditing();
        } else {
            // Nothing to stop counts as success.
            return true;
        }
    }

    protected void commitEdit() {
        if (context != null && context.isEditing()) {
            // Writes straight to the table at this cell without ending the edit.
            context.getTable().setValueAt(getValue(), context.getRow(), context.getColumn());
        }
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /**
     * Immutable snapshot of the cell being rendered or edited, made on every install.
     */
    public static class Context {

        private final TableCellPanelView view;
        private final JTable table;
        private final int row;
        private final int column;
        private final Object value;
        private final boolean editing;
        private final boolean selected;
        private final boolean hasFocus;

        public Context(TableCellPanelView view, JTable table, int row, int column, Object value, boolean editing, boolean selected, boolean hasFocus) {
            this.view = view;
            this.table = table;
            this.row = row;
            this.column = column;
            this.value = value;
            this.editing = editing;
            this.selected = selected;
            this.hasFocus = hasFocus;
        }

        public TableCellPanelView getView() {
            return view;
        }

        public JTable getTable() {
            return table;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public Object getValue() {
            return value;
        }

        public boolean isEditing() {
            return editing;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean hasFocus() {
            return hasFocus;
        }
    }
}
