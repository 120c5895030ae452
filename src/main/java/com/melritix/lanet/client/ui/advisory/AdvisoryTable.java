/*
 * A sortable single-selection table that maps between view rows and rows of the underlying
 * AdvisoryTableModel. It uses this mapping to read the advisory at a view row and to select and
 * reveal a given advisory.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Advisory;

import javax.swing.ListSelectionModel;

public class AdvisoryTable extends SortableTable {

    public AdvisoryTable(SortableTableModel sortableTableModel) {
        super(sortableTableModel);
        initDisplaySettings();
    }

    private void initDisplaySettings() {
        setFillsViewportHeight(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public Advisory getAdvisory(int rowIndex) {
        SortableTableModel sortableModel = (SortableTableModel) getModel();
        // The view row is mapped back to the model row; a model row out of range gives null from
        // the model.
        int actualRowIndex = sortableModel.getActualRowAt(rowIndex);
        AdvisoryTableModel advisoryTableModel = (AdvisoryTableModel) sortableModel.getActualModel();
        return advisoryTableModel.getAdvisory(actualRowIndex);
    }

    public void selectAdvisory(Advisory advisory) {
        ValidationUtils.checkNull(advisory);

        SortableTableModel sortableModel = (SortableTableModel) this.getModel();
        AdvisoryTableModel advisoryTableModel = (AdvisoryTableModel) sortableModel.getActualModel();
        int actualIndex = advisoryTableModel.getIndexOf(advisory);
        // The model index is mapped to its place in the current sort order; setting the lead and
        // the interval to that one row notifies the selection listeners, such as the one
        // AdvisoryDialog adds.
        int sortedIndex = sortableModel.getSortedRowAt(actualIndex);
        // Set the selected advisory
        this.getSelectionModel().setLeadSelectionIndex(sortedIndex);
        this.getSelectionModel().setSelectionInterval(sortedIndex, sortedIndex);
        this.scrollRowToVisible(sortedIndex);

    }

}
