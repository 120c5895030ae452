// Stand-in for JIDE Grids' ISortableTableModel (commercial, not served by Maven Central): a table
// model layer that shows the wrapped rows sorted by one or more columns.
package com.jidesoft.grid;

import javax.swing.table.TableModel;
import java.util.List;

public interface ISortableTableModel extends TableModelWrapper, TableModel {

    /** One sorted column: the model column index and its direction. */
    class SortItem {
        public final int column;
        public final boolean ascending;

        public SortItem(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        public int getColumn() {
            return column;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            return column + (ascending ? " ascending" : " descending");
        }
    }

    int getActualRowAt(int rowIndex);

    List<SortItem> getSortingColumns();

    void setSortingColumns(List<SortItem> sortingColumns);

    void sortColumn(int column, boolean reset, boolean ascending);

    void unsortColumn(int column);

    void reverseColumnSortOrder(int column);

    void reset();

    boolean isColumnSorted(int column);

    boolean isColumnAscending(int column);

    boolean isMultiColumnSortable();
}
