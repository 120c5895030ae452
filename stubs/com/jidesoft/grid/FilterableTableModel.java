// Stand-in for JIDE Grids' FilterableTableModel (commercial, not served by Maven Central): a layer
// over a table model that, while its filters are applied, shows only the rows for which at least one
// column filter accepts the cell value (so a search filter put on every column keeps the rows that
// match in any column).
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterableTableModel extends DefaultTableModelWrapper implements IFilterableTableModel {

    private final Map<Integer, List<Filter>> filters = new LinkedHashMap<>();
    private boolean filtersApplied;
    private boolean filteringPaused;
    private boolean changedWhilePaused;

    public FilterableTableModel(TableModel model) {
        super(model);
    }

    @Override
    public void addFilter(int column, Filter filter) {
        List<Filter> list = filters.computeIfAbsent(column, c -> new ArrayList<>());
        if (!list.contains(filter)) {
            list.add(filter);
            refreshIfApplied();
        }
    }

    @Override
    public void removeFilter(int column, Filter filter) {
        List<Filter> list = filters.get(column);
        if (list != null && list.remove(filter)) {
            if (list.isEmpty()) {
                filters.remove(column);
            }
            refreshIfApplied();
        }
    }

    private void refreshIfApplied() {
        if (filtersApplied && !filteringPaused) {
            refresh();
        }
    }

    @Override
    public boolean isFiltersApplied() {
        return filtersApplied;
    }

    @Override
    public void setFiltersApplied(boolean apply) {
        filtersApplied = apply;
        refresh();
    }

    @Override
    public boolean isFilteringPaused() {
        return filteringPaused;
    }

    @Override
    public void setFilteringPaused(boolean pause) {
        filteringPaused = pause;
        if (!pause && changedWhilePaused) {
            changedWhilePaused = false;
            refresh();
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (filteringPaused) {
            changedWhilePaused = true;
        } else {
            super.tableChanged(e);
        }
    }

    protected boolean hasActiveFilters() {
        return filtersApplied && !filters.isEmpty();
    }

    @Override
    protected int[] computeIndexes() {
        if (!hasActiveFilters()) {
            return null;
        }
        TableModel model = getActualModel();
        List<Integer> kept = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            if (accepts(model, row)) {
                kept.add(row);
            }
        }
        return kept.stream().mapToInt(Integer::intValue).toArray();
    }

    private boolean accepts(TableModel model, int row) {
        for (Map.Entry<Integer, List<Filter>> entry : filters.entrySet()) {
            int column = entry.getKey();
            if (column < model.getColumnCount() && accepts(entry.getValue(), model, row, column, model.getValueAt(row, column))) {
                return true;
            }
        }
        return false;
    }

    /** True when every filter of the column lets the value through. */
    @SuppressWarnings("unchecked")
    protected boolean accepts(List<Filter> columnFilters, TableModel model, int row, int column, Object value) {
        for (Filter filter : columnFilters) {
            if (filter instanceof AbstractTableFilter) {
                ((AbstractTableFilter<?>) filter).setCell(row, column);
            }
            if (filter.isValueFiltered(value)) {
                return false;
            }
        }
        return true;
    }

    protected Map<Integer, List<Filter>> getFilters() {
        return filters;
    }
}
