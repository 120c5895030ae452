// Stand-in for JIDE Grids' DefaultTableModelWrapper (commercial, not served by Maven Central): the
// base of the sorting and filtering layers. It shows the rows of the wrapped model in the order a
// subclass computes (or all of them, unchanged, when it computes null) and follows the wrapped
// model's changes.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public abstract class DefaultTableModelWrapper extends AbstractTableModel
        implements TableModelWrapper, MultiTableModel, ContextSensitiveTableModel, TableModelListener {

    private final TableModel model;
    private int[] indexes;
    private int[] visualIndexes;

    protected DefaultTableModelWrapper(TableModel model) {
        if (model == null) {
            throw new IllegalArgumentException("model cannot be null");
        }
        this.model = model;
        model.addTableModelListener(this);
    }

    @Override
    public TableModel getActualModel() {
        return model;
    }

    /** The visible rows as indexes into the wrapped model, or null to show them all in order. */
    protected abstract int[] computeIndexes();

    /** Recomputes the visible rows without telling the listeners. */
    protected void updateIndexes() {
        indexes = computeIndexes();
        visualIndexes = null;
    }

    /** Recomputes the visible rows and tells the listeners that the data changed. */
    public void refresh() {
        updateIndexes();
        fireTableDataChanged();
    }

    public int getActualRowAt(int rowIndex) {
        if (rowIndex < 0) {
            return -1;
        }
        int actual = indexes == null ? rowIndex : rowIndex < indexes.length ? indexes[rowIndex] : -1;
        return actual < model.getRowCount() ? actual : -1;
    }

    public int getVisualRowAt(int actualRowIndex) {
        if (indexes == null) {
            return actualRowIndex >= 0 && actualRowIndex < model.getRowCount() ? actualRowIndex : -1;
        }
        if (visualIndexes == null) {
            visualIndexes = new int[model.getRowCount()];
            java.util.Arrays.fill(visualIndexes, -1);
            for (int i = 0; i < indexes.length; i++) {
                if (indexes[i] < visualIndexes.length) {
                    visualIndexes[indexes[i]] = i;
                }
            }
        }
        return actualRowIndex >= 0 && actualRowIndex < visualIndexes.length ? visualIndexes[actualRowIndex] : -1;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int before = getRowCount();
        boolean identity = indexes == null;
        updateIndexes();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else if (identity && indexes == null) {
            fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
        } else if (e.getType() == TableModelEvent.UPDATE && before == getRowCount() && before > 0
                && e.getLastRow() != Integer.MAX_VALUE) {
            fireTableChanged(new TableModelEvent(this, 0, before - 1, e.getColumn()));
        } else {
            fireTableDataChanged();
        }
    }

    @Override
    public int getRowCount() {
        return indexes == null ? model.getRowCount() : indexes.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return actual < 0 ? null : model.getValueAt(actual, columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        if (actual >= 0) {
            model.setValueAt(value, actual, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return actual >= 0 && model.isCellEditable(actual, columnIndex);
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return model instanceof ContextSensitiveTableModel && actual >= 0
                ? ((ContextSensitiveTableModel) model).getEditorContextAt(actual, columnIndex) : EditorContext.DEFAULT_CONTEXT;
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        int actual = getActualRowAt(rowIndex);
        return model instanceof ContextSensitiveTableModel && actual >= 0
                ? ((ContextSensitiveTableModel) model).getCellClassAt(actual, columnIndex) : getColumnClass(columnIndex);
    }

    @Override
    public int getColumnType(int columnIndex) {
        return model instanceof MultiTableModel ? ((MultiTableModel) model).getColumnType(columnIndex) : REGULAR_COLUMN;
    }

    @Override
    public int getTableIndex(int columnIndex) {
        return model instanceof MultiTableModel ? ((MultiTableModel) model).getTableIndex(columnIndex) : 0;
    }
}
