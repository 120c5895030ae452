// Stand-in for JIDE Grids' AbstractTableFilter (commercial, not served by Maven Central): a filter
// added to a FilterableTableModel column; while it runs it can read which row and column it judges.
package com.jidesoft.grid;

import com.jidesoft.filter.AbstractFilter;

public abstract class AbstractTableFilter<T> extends AbstractFilter<T> {

    private int rowIndex = -1;
    private int columnIndex = -1;

    void setCell(int rowIndex, int columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
