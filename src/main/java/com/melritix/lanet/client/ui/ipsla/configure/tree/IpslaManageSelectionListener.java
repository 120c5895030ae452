/*
 * Translates selection changes in the IP SLA tree table into calls on the entries panel. The
 * selected row's type decides whether an IP SLA, a group schedule or a parent view is shown, and
 * anything other than exactly one selected row is handed to multi-selection handling.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaEntriesPanel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class is responsible for display the detailed options of the selected row in the IP SLA Tool.
 */
public class IpslaManageSelectionListener implements ListSelectionListener {

    private final IpSlaEntriesPanel entriesPanel;
    private final TreeTable treeTable;

    /**
     * entriesPanel is checked for null; treeTable is stored as given.
     */
    public IpslaManageSelectionListener(final IpSlaEntriesPanel entriesPanel, final TreeTable treeTable) {
        ValidationUtils.checkNull(entriesPanel);
        this.entriesPanel = entriesPanel;
        this.treeTable = treeTable;
    }

    /**
     * Intermediate events while the selection is still being adjusted are skipped, so the panel
     * updates once per final selection.
     */
    @Override public void valueChanged(final ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        final int[] selectedRows = this.treeTable.getSelectedRows();
        // Zero rows and two or more rows are both treated as multi-selection; for example,
        // selecting rows 3 and 5 gives length 2 and calls handleMultiSelection.
        if (selectedRows == null || selectedRows.length != 1) {
            this.entriesPanel.handleMultiSelection();
        } else {
            final int selectedIndex = selectedRows[0];
            final Row row = this.treeTable.getRowAt(selectedIndex);
            if (row instanceof IpslaRow) {
                final IpslaRow ipslaRow = (IpslaRow) row;
                this.entriesPanel.showIpsla(ipslaRow.getIpsla());
            } else if (row instanceof IpslaGroupScheduleRow) {
                final IpslaGroupScheduleRow scheduleRow = (IpslaGroupScheduleRow) row;
                this.entriesPanel.showGroupSchedule(scheduleRow.getGroupSchedule());
            } else if (row instanceof IpslaGroupScheduleParentRow || row instanceof IpslaParentRow) {
                this.entriesPanel.showParentRow();
            }
        }
    }
}
