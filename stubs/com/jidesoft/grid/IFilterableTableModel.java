// Stand-in for JIDE Grids' IFilterableTableModel (commercial, not served by Maven Central): a table
// model layer that hides the wrapped rows rejected by its column filters.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;

public interface IFilterableTableModel extends TableModelWrapper, TableModel {

    void addFilter(int column, Filter filter);

    void removeFilter(int column, Filter filter);

    boolean isFiltersApplied();

    void setFiltersApplied(boolean apply);

    boolean isFilteringPaused();

    /** While paused, changes of the wrapped model are held back until filtering resumes. */
    void setFilteringPaused(boolean pause);
}
