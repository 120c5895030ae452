// Stand-in for JIDE Grids' SortableTableModel (commercial, not served by Maven Central): a layer
// over a table model that shows its rows sorted by the chosen columns (values compared with the
// comparators of JIDE Common's ObjectComparatorManager unless a subclass compares them itself).
package com.jidesoft.grid;

import com.jidesoft.comparator.ObjectComparatorManager;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds an ordered list of sort items, earlier ones deciding first; each edit of that list is
 * followed by resort, which tells listeners the sort is changing, calls refresh and tells them it
 * changed. computeIndexes returns null with no sort items, else the model's row numbers sorted
 * column by column, nulls lowest, ties kept in model order, same-class Comparables comparing
 * themselves unless comparators are forced, others using the comparator for the column class.
 * Unless a handler replaces it, a header click cycles unsorted, ascending, descending, then drops
 * the column (extended) or all sorting. With auto-resort off, a cell-range update that keeps the
 * row count fires an update for every row instead. sortColumn refuses unsortable columns and a
 * model set unsortable.
 */
public class SortableTableModel extends DefaultTableModelWrapper implements ISortableTableModel {

    /** Replaces the default click cycle (ascending, descending, unsorted) of a header click. */
    public interface SortOrderHandler {
        void toggleSortOrder(int column, boolean extend);
    }

    private final List<SortItem> sortingColumns = new ArrayList<>();
    private final Set<Integer> unsortableColumns = new HashSet<>();
    private final List<SortListener> sortListeners = new ArrayList<>();
    private boolean sortable = true;
    private boolean multiColumnSortable = true;
    private SortOrderHandler sortOrderHandler;
    private boolean autoResort = true;
    private boolean alwaysUseComparators;

    public SortableTableModel(TableModel model) {
        super(model);
    }

    /** With auto-resort off, value updates of the wrapped rows keep the current order. */
    @Override
    public void tableChanged(TableModelEvent e) {
        if (!autoResort && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() != TableModelEvent.HEADER_ROW
                && e.getLastRow() != Integer.MAX_VALUE && getActualModel().getRowCount() == getRowCount()) {
            fireTableRowsUpdated(0, getRowCount() - 1);
        } else {
            super.tableChanged(e);
        }
    }

    public void setAutoResort(boolean autoResort) {
        this.autoResort = autoResort;
    }

    @Override
    protected int[] computeIndexes() {
        if (sortingColumns.isEmpty()) {
            return null;
        }
        TableModel model = getActualModel();
        Integer[] order = new Integer[model.getRowCount()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, rowComparator(model));
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            result[i] = order[i];
        }
        return result;
    }

    /** Compares rows of the given model by the sorting columns, first column first. */
    protected Comparator<Integer> rowComparator(TableModel model) {
        List<SortItem> items = new ArrayList<>(sortingColumns);
        return (a, b) -> {
            for (SortItem item : items) {
                int c = compare(model.getValueAt(a, item.getColumn()), model.getValueAt(b, item.getColumn()), item.getColumn());
                if (c != 0) {
                    return item.isAscending() ? c : -c;
                }
            }
            return Integer.compare(a, b);
        };
    }

    /**
     * Compares two values of a column; nulls come first. Values of one Comparable class compare
     * themselves unless comparators are always used.
     */
    @SuppressWarnings("unchecked")
    protected int compare(Object o1, Object o2, int column) {
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : o1 == null ? -1 : 1;
        }
        if (!alwaysUseComparators && o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable<Object>) o1).compareTo(o2);
        }
        return getComparator(column).compare(o1, o2);
    }

    public void setAlwaysUseComparators(boolean alwaysUseComparators) {
        this.alwaysUseComparators = alwaysUseComparators;
    }

    protected Comparator getComparator(int column) {
        return ObjectComparatorManager.getComparator(getColumnClass(column));
    }

    public void resort() {
        fireSort(true);
        refresh();
        fireSort(false);
    }

    public void sortColumn(int column) {
        sortColumn(column, true, true);
    }

    @Override
    public void sortColumn(int column, boolean reset, boolean ascending) {
        if (!sortable || !isColumnSortable(column)) {
            return;
        }
        if (reset || !multiColumnSortable) {
            sortingColumns.clear();
        }
        int rank = getColumnSortRank(column);
        if (rank >= 0) {
            sortingColumns.set(rank, new SortItem(column, ascending));
        } else {
            sortingColumns.add(new SortItem(column, ascending));
        }
        resort();
    }

    @Override
    public void unsortColumn(int column) {
        int rank = getColumnSortRank(column);
        if (rank >= 0) {
            sortingColumns.remove(rank);
            resort();
        }
    }

    @Override
    public void reverseColumnSortOrder(int column) {
        int rank = getColumnSortRank(column);
        if (rank >= 0) {
            sortingColumns.set(rank, new SortItem(column, !sortingColumns.get(rank).isAscending()));
            resort();
        }
    }

    @Override
    public void reset() {
        sortingColumns.clear();
        resort();
    }

    /** A header click: unsorted, then ascending, then descending, then unsorted again. */
    public void toggleSortOrder(int column, boolean extend) {
        if (sortOrderHandler != null) {
            sortOrderHandler.toggleSortOrder(column, extend);
        } else if (!isColumnSorted(column)) {
            sortColumn(column, !(extend && multiColumnSortable), true);
        } else if (isColumnAscending(column)) {
            reverseColumnSortOrder(column);
        } else if (extend && multiColumnSortable) {
            unsortColumn(column);
        } else {
            reset();
        }
    }

    public void setSortOrderHandler(SortOrderHandler sortOrderHandler) {
        this.sortOrderHandler = sortOrderHandler;
    }

    @Override
    public List<SortItem> getSortingColumns() {
        return new ArrayList<>(sortingColumns);
    }

    @Override
    public void setSortingColumns(List<SortItem> items) {
        sortingColumns.clear();
        for (SortItem item : items) {
            if (isColumnSortable(item.getColumn())) {
                sortingColumns.add(item);
            }
        }
        resort();
    }

    public int getColumnSortRank(int column) {
        for (int i = 0; i < sortingColumns.size(); i++) {
            if (sortingColumns.get(i).getColumn() == column) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isColumnSorted(int column) {
        return getColumnSortRank(column) >= 0;
    }

    @Override
    public boolean isColumnAscending(int column) {
        int rank = getColumnSortRank(column);
        return rank < 0 || sortingColumns.get(rank).isAscending();
    }

    public int getSortedRowAt(int actualRowIndex) {
        return getVisualRowAt(actualRowIndex);
    }

    @Override
    public boolean isMultiColumnSortable() {
        return multiColumnSortable;
    }

    public void setMultiColumnSortable(boolean multiColumnSortable) {
        this.multiColumnSortable = multiColumnSortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
        if (!sortable && !sortingColumns.isEmpty()) {
            reset();
        }
    }

    public boolean isColumnSortable(int column) {
        return !unsortableColumns.contains(column);
    }

    public void setColumnSortable(int column, boolean columnSortable) {
        if (columnSortable) {
            unsortableColumns.remove(column);
        } else {
            unsortableColumns.add(column);
            unsortColumn(column);
        }
    }

    public void addSortListener(SortListener listener) {
        sortListeners.add(listener);
    }

    public void removeSortListener(SortListener listener) {
        sortListeners.remove(listener);
    }

    private void fireSort(boolean changing) {
        SortEvent event = new SortEvent(this);
        for (SortListener listener : new ArrayList<>(sortListeners)) {
            if (changing) {
                listener.sortChanging(event);
            } else {
                listener.sortChanged(event);
            }
        }
    }
}
