// Stand-in for JIDE Grids' QuickTableFilterField (commercial, not served by Maven Central): a search
// field over a table model. Its display model (a FilterableTableModel, or FilterableTreeTableModel for
// tree models) keeps the rows in which some searched column matches the typed text.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends AbstractQuickFilterField {

    private TableModel tableModel;
    private IFilterableTableModel displayTableModel;
    private JTable table;
    private int[] columnIndices;
    private int[] searchingColumnIndices;
    private Filter<?> filter;

    public QuickTableFilterField() {
        super();
    }

    public QuickTableFilterField(TableModel tableModel) {
        super();
        setTableModel(tableModel);
    }

    public QuickTableFilterField(TableModel tableModel, int[] columnIndices) {
        super();
        this.columnIndices = columnIndices;
        setTableModel(tableModel);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
        this.displayTableModel = tableModel == null ? null : createFilterableTableModel(tableModel);
        filter = null;
        applyFilter();
    }

    protected IFilterableTableModel createFilterableTableModel(TableModel tableModel) {
        if (TableModelWrapperUtils.getActualTableModel(tableModel, TreeTableModel.class) != null) {
            return new FilterableTreeTableModel<>(tableModel);
        }
        return new FilterableTableModel(tableModel);
    }

    public IFilterableTableModel getDisplayTableModel() {
        return displayTableModel;
    }

    /** The table showing the display model; its first matching row is brought into view after filtering. */
    public void setTable(JTable table) {
        this.table = table;
    }

    /** The columns the field filters on; null for all. */
    public void setColumnIndices(int[] columnIndices) {
        this.columnIndices = columnIndices;
    }

    /** The columns searched, among the filtered ones; null for all of them. */
    public void setSearchingColumnIndices(int[] searchingColumnIndices) {
        this.searchingColumnIndices = searchingColumnIndices;
    }

    public int[] getActualSearchingColumnIndices() {
        if (searchingColumnIndices != null) {
            return searchingColumnIndices;
        }
        if (columnIndices != null) {
            return columnIndices;
        }
        int count = tableModel == null ? 0 : tableModel.getColumnCount();
        int[] all = new int[count];
        for (int i = 0; i < count; i++) {
            all[i] = i;
        }
        return all;
    }

    /** The filter put on each searched column; by default it asks compare(value, text, row, column). */
    protected Filter createFilter() {
        return new AbstractTableFilter<Object>() {
            @Override
            public boolean isValueFiltered(Object value) {
                return !compare(value, getSearchingText(), getRowIndex(), getColumnIndex());
            }
        };
    }

    protected boolean compare(Object value, String searchingText, int rowIndex, int columnIndex) {
        return compare(value, searchingText);
    }

    @Override
    public void applyFilter() {
        IFilterableTableModel model = displayTableModel;
        if (model == null) {
            return;
        }
        model.setFilteringPaused(true);
        try {
            if (filter != null) {
                for (int column = 0; column < model.getColumnCount(); column++) {
                    model.removeFilter(column, filter);
                }
                filter = null;
            }
            if (!getSearchingText().isEmpty()) {
                filter = createFilter();
                for (int column : getActualSearchingColumnIndices()) {
                    model.addFilter(column, filter);
                }
            }
        } finally {
            model.setFilteringPaused(false);
        }
        model.setFiltersApplied(true);
        showMatchResult();
        if (table != null && table.getRowCount() > 0) {
            table.scrollRectToVisible(table.getCellRect(0, 0, true));
        }
    }

    @Override
    protected int getDisplayedCount() {
        return displayTableModel == null ? 0 : displayTableModel.getRowCount();
    }
}
