// Stand-in for JIDE Grids' SortableTable (commercial, not served by Maven Central): a CellStyleTable
// over a SortableTableModel (it wraps a model in one unless a sorting layer is already in the
// model's TableModelWrapper chain, e.g. a filter layer over a sort layer). A header click cycles the column
// through ascending, descending and unsorted (Ctrl adds it to the sorted columns); the header shows
// the sort direction, and the selection follows its rows across a re-sort.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

public class SortableTable extends CellStyleTable implements SortListener {

    private boolean sortingDisabled;
    private boolean showSortOrderNumber;
    private int[] selectionBeforeSort;

    public SortableTable() {
        super();
    }

    public SortableTable(TableModel model) {
        super(model);
    }

    /** The sorting layer put over a model that has none. */
    protected ISortableTableModel createSortableTableModel(TableModel model) {
        return new SortableTableModel(model);
    }

    @Override
    public void setModel(TableModel model) {
        SortableTableModel old = sortModel();
        if (old != null) {
            old.removeSortListener(this);
        }
        TableModel sortable = TableModelWrapperUtils.getActualTableModel(model, ISortableTableModel.class) != null
                ? model : createSortableTableModel(model);
        super.setModel(sortable);
        if (sortModel() != null) {
            sortModel().addSortListener(this);
        }
    }

    @Override
    public void setTableHeader(JTableHeader header) {
        super.setTableHeader(header);
        if (header != null) {
            header.setDefaultRenderer(new SortHeaderRenderer(header.getDefaultRenderer()));
            header.addMouseListener(new HeaderSorter());
        }
    }

    /** The sorting layer of the model's wrapper chain. */
    public ISortableTableModel getSortableTableModel() {
        return (ISortableTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), ISortableTableModel.class);
    }

    private SortableTableModel sortModel() {
        return (SortableTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), SortableTableModel.class);
    }

    /** The row of the innermost model shown at a view row. */
    public int getActualRowAt(int row) {
        return TableModelWrapperUtils.getActualRowAt(getModel(), row);
    }

    /** The view row showing a row of the innermost model, or -1. */
    public int getSortedRowAt(int actualRow) {
        return TableModelWrapperUtils.getRowAt(getModel(), actualRow);
    }

    public void sortColumn(int column) {
        sortColumn(column, true, true);
    }

    public void sortColumn(int column, boolean reset, boolean ascending) {
        ISortableTableModel model = getSortableTableModel();
        if (model != null && column >= 0 && column < model.getColumnCount()) {
            model.sortColumn(column, reset, ascending);
        }
    }

    public void sortColumn(String columnName, boolean reset, boolean ascending) {
        TableModel model = getModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnName(i).equals(columnName)) {
                sortColumn(i, reset, ascending);
                return;
            }
        }
    }

    public void unsort() {
        ISortableTableModel model = getSortableTableModel();
        if (model != null) {
            model.reset();
        }
    }

    public void resort() {
        if (sortModel() != null) {
            sortModel().resort();
        }
    }

    public void setAutoResort(boolean autoResort) {
        if (sortModel() != null) {
            sortModel().setAutoResort(autoResort);
        }
    }

    public void setMultiColumnSortable(boolean multiColumnSortable) {
        if (sortModel() != null) {
            sortModel().setMultiColumnSortable(multiColumnSortable);
        }
    }

    /** Turns sorting of the model on or off. */
    public void setSortable(boolean sortable) {
        if (sortModel() != null) {
            sortModel().setSortable(sortable);
        }
    }

    /** Turns sorting by header clicks on or off. */
    public void setSortingEnabled(boolean enabled) {
        sortingDisabled = !enabled;
    }

    /** Shows each sorted column's rank in the header when several columns are sorted. */
    public void setShowSortOrderNumber(boolean show) {
        showSortOrderNumber = show;
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    @Override
    public void sortChanging(SortEvent event) {
        int[] selected = getSelectedRows();
        selectionBeforeSort = new int[selected.length];
        for (int i = 0; i < selected.length; i++) {
            selectionBeforeSort[i] = getActualRowAt(selected[i]);
        }
    }

    @Override
    public void sortChanged(SortEvent event) {
        if (selectionBeforeSort != null) {
            clearSelection();
            for (int actual : selectionBeforeSort) {
                int row = getSortedRowAt(actual);
                if (row >= 0) {
                    addRowSelectionInterval(row, row);
                }
            }
            if (getSelectedRow() >= 0) {
                scrollRowToVisible(getSelectedRow());
            }
        }
        selectionBeforeSort = null;
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    private class HeaderSorter extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            if (sortingDisabled || sortModel() == null || e.getClickCount() != 1 || header.getResizingColumn() != null
                    || header.getCursor().getType() != java.awt.Cursor.DEFAULT_CURSOR) {
                return;
            }
            int column = header.columnAtPoint(e.getPoint());
            if (column >= 0) {
                sortModel().toggleSortOrder(convertColumnIndexToModel(column), e.isControlDown());
            }
        }
    }

    /** Adds the sort arrow (and rank) to the header renderer's label. */
    private class SortHeaderRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;

        SortHeaderRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            ISortableTableModel model = getSortableTableModel();
            if (c instanceof JLabel && model != null && column >= 0) {
                int modelColumn = convertColumnIndexToModel(column);
                JLabel label = (JLabel) c;
                if (model.isColumnSorted(modelColumn)) {
                    Icon icon = UIManager.getIcon(model.isColumnAscending(modelColumn) ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
                    label.setIcon(icon);
                    label.setHorizontalTextPosition(JLabel.LEADING);
                    List<ISortableTableModel.SortItem> items = model.getSortingColumns();
                    if (showSortOrderNumber && items.size() > 1) {
                        label.setText(label.getText() + " " + (sortModel() == null ? "" : sortModel().getColumnSortRank(modelColumn) + 1));
                    }
                } else {
                    label.setIcon(null);
                }
            }
            return c;
        }
    }
}
