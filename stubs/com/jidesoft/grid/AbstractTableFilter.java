// Stand-in for JIDE Grids' AbstractTableFilter (commercial, not served by Maven Central): a filter
// added to a FilterableTableModel column; while it runs it can read which row and column it judges.
package com.jidesoft.grid;

import com.jidesoft.filter.AbstractFilter;

import javax.swing.table.TableModel;

public abstract class AbstractTableFilter<T> extends AbstractFilter<T> {

    private TableModel tableModel;
    private int rowIndex = -1;
    private int columnIndex = -1;

    void setCell(TableModel tableModel, int rowIndex, int columnIndex) {
        this.tableModel = tableModel;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    /** The model (the one the filterable layer wraps) whose cell is being judged. */
    public TableModel getTableModel() {
        return tableModel;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
