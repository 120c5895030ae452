// Stand-in for JIDE's com.jidesoft.list.QuickListFilterField (commercial JIDE Grids, not served by
// Maven Central): a search field over a list model; its display model shows the elements whose text
// matches what is typed.
package com.jidesoft.list;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.grid.AbstractQuickFilterField;

import javax.swing.JList;
import javax.swing.ListModel;

public class QuickListFilterField extends AbstractQuickFilterField {

    private FilterableListModel displayListModel;
    private JList<?> list;
    private final AbstractFilter<Object> filter = new AbstractFilter<Object>() {
        @Override
        public boolean isValueFiltered(Object value) {
            return !compare(value, getSearchingText());
        }
    };

    public QuickListFilterField() {
        super();
    }

    public QuickListFilterField(ListModel<?> listModel) {
        super();
        setListModel(listModel);
    }

    public void setListModel(ListModel<?> listModel) {
        displayListModel = new FilterableListModel(listModel);
        displayListModel.addFilter(filter);
        applyFilter();
    }

    public FilterableListModel getDisplayListModel() {
        return displayListModel;
    }

    /** The list showing the display model; its selection is brought into view after filtering. */
    public void setList(JList<?> list) {
        this.list = list;
    }

    @Override
    public void applyFilter() {
        if (displayListModel != null) {
            displayListModel.setFiltersApplied(!getSearchingText().isEmpty());
            showMatchResult();
            if (list != null && list.getSelectedIndex() >= 0) {
                list.ensureIndexIsVisible(list.getSelectedIndex());
            }
        }
    }

    @Override
    protected int getDisplayedCount() {
        return displayListModel == null ? 0 : displayListModel.getSize();
    }
}
