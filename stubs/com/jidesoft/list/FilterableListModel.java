// Stand-in for JIDE's com.jidesoft.list.FilterableListModel (commercial JIDE Grids, not served by
// Maven Central): a layer over a list model that, while its filters are applied, shows only the
// elements every filter accepts, and follows the wrapped model's changes.
package com.jidesoft.list;

import com.jidesoft.filter.Filter;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class FilterableListModel extends AbstractListModel<Object> {

    private final ListModel<?> actualModel;
    private final List<Filter> filters = new ArrayList<>();
    private boolean filtersApplied;
    private int[] indexes;

    public FilterableListModel(ListModel<?> actualModel) {
        this.actualModel = actualModel;
        actualModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                refresh();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                refresh();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                refresh();
            }
        });
        refresh();
    }

    public ListModel<?> getActualModel() {
        return actualModel;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
        if (filtersApplied) {
            refresh();
        }
    }

    public void setFiltersApplied(boolean apply) {
        filtersApplied = apply;
        refresh();
    }

    @SuppressWarnings("unchecked")
    private boolean accepts(Object element) {
        for (Filter filter : filters) {
            if (filter.isValueFiltered(element)) {
                return false;
            }
        }
        return true;
    }

    /** Recomputes the shown elements and tells the listeners. */
    public void refresh() {
        int old = indexes == null ? 0 : indexes.length;
        indexes = IntStream.range(0, actualModel.getSize())
                .filter(i -> !filtersApplied || accepts(actualModel.getElementAt(i))).toArray();
        int max = Math.max(old, indexes.length);
        if (max > 0) {
            fireContentsChanged(this, 0, max - 1);
        }
    }

    /** The index in the wrapped model of a shown element, or -1. */
    public int getActualIndexAt(int index) {
        return index >= 0 && index < indexes.length ? indexes[index] : -1;
    }

    @Override
    public int getSize() {
        return indexes.length;
    }

    @Override
    public Object getElementAt(int index) {
        return actualModel.getElementAt(indexes[index]);
    }
}
