/*
 * Builds and shows a context menu when a row or rows of an IPSLA tree table are right-clicked,
 * choosing its items from what the selection holds. mousePressed makes sure the clicked row is
 * selected, sorts the selected rows into group schedules and tests, then picks one of the add*
 * builders. The builders share the popupMenu field, which is replaced on every right click, so
 * every attach helper must run after it is assigned. Schedule, test and group removal items are
 * routed through IpslaContextMenuListener to the entries panel, while moving tests into or out of
 * a group acts on the tree model directly.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JidePopupMenu;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaEntriesPanel;
import com.melritix.lanet.client.ui.ipsla.configure.tree.action.IpslaContextMenuActions;
import com.melritix.lanet.client.ui.ipsla.configure.tree.action.IpslaContextMenuListener;
import com.melritix.lanet.client.ui.ipsla.configure.tree.action.IpslaGroupScheduleIdComparator;
import com.melritix.lanet.client.ui.ipsla.configure.tree.action.IpslaMoveToGroupAction;
import com.melritix.lanet.client.ui.ipsla.configure.tree.action.IpslaRemoveFromGroupAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class IpslaTreeRightClickListener extends MouseAdapter {
    private final IpSlaEntriesPanel entriesPanel;
    private final IpSlaConfigure ipslaConfigure;
    private final IpslaManageTreeTableModel model;

    /**
     * Rebuilt from scratch on each right click, so items from an earlier menu never carry over.
     */
    private JidePopupMenu popupMenu;

    private static final String REMOVE_SCHEDULE_TEXT = "Remove Schedule";
    private static final String REMOVE_SCHEDULES_TEXT = "Remove Schedule";
    private static final String START_SCHEDULE_TEXT = "Schedule Now";

    private static final String REMOVE_TEST_TEXT = "Remove Test";
    private static final String REMOVE_TESTS_TEXT = "Remove Tests";

    private static final String REMOVE_GROUP_TEXT = "Remove Group";
    private static final String REMOVE_GROUPS_TEXT = "Remove Groups";

    private static final String REMOVE_FROM_GROUP_TEXT = "Remove From Group";

    /**
     * Every collaborator is checked with ValidationUtils.checkNull before it is stored, so the
     * builders can use them without null checks.
     */
    public IpslaTreeRightClickListener(IpSlaEntriesPanel entriesPanel, IpSlaConfigure ipslaConfigure,
                                       IpslaManageTreeTableModel model) {
        ValidationUtils.checkNull(entriesPanel);
        ValidationUtils.checkNull(ipslaConfigure);
        ValidationUtils.checkNull(model);

        this.entriesPanel = entriesPanel;
        this.ipslaConfigure = ipslaConfigure;
        this.model = model;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Object source = e.getSource();

        // Events from any other component are ignored, since every step below needs the tree table
        // to map rows.
        if (source instanceof TreeTable) {
            TreeTable treeTable = (TreeTable) source;

            if (SwingUtilities.isRightMouseButton(e)) {
                // Get row that was right-clicked
                int rowIndexAtPoint = treeTable.rowAtPoint(e.getPoint());

                // Check if the row has been already selected. If it has NOT
                // we need to select it ourselves
                if (!treeTable.isRowSelected(rowIndexAtPoint)) {
                    // Take model sorting into account when retrieving the
                    // selected row
                    Row selectedRow = getSelectedRow(treeTable, rowIndexAtPoint);

                    // Select row that is displayed on screen, this will give
                    // the
                    // same position in the model than the original selected
                    // row
                    treeTable.setSelectedRow(selectedRow);
                }

                // Create a list containing all selected rows
                int[] selectedRowIndices = treeTable.getSelectedRows();

                // An empty selection still gets a menu, shown with no items, because only the
                // counts of one and above add anything.
                if (selectedRowIndices != null) {
                    popupMenu = new JidePopupMenu();
                    int selectedRowCount = selectedRowIndices.length;

                    // If only one row has been selected we add the right click
                    // menu
                    // for the row selected
                    if (selectedRowCount == 1) {
                        // Take model sorting into account when retrieving the
                        // selected row
                        Row selectedRow = getSelectedRow(treeTable, rowIndexAtPoint);

                        // A single row that is neither a group schedule nor a test gets no items.
                        if (selectedRow instanceof IpslaGroupScheduleRow) {
                            IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow) selectedRow;
                            IpSlaGroupSchedule groupSchedule = groupScheduleRow.getGroupSchedule();

                            addSingleGroupMenuItems(groupSchedule);
                        } else if (selectedRow instanceof IpslaRow) {
                            IpslaRow ipslaRow = (IpslaRow) selectedRow;
                            IpSla ipsla = ipslaRow.getIpsla();

                            addSingleTestItems(ipsla);
                        }
                    }
                    // Else if more than one row is selected
                    else if (selectedRowCount > 1) {
                        ImmutablePair<List<IpSlaGroupSchedule>, List<IpSla>> rowPair = parseRows(treeTable, selectedRowIndices);
                        List<IpSlaGroupSchedule> groupSchedules = rowPair.getFirst();
                        List<IpSla> ipslas = rowPair.getSecond();

                        // Mixed selections get only schedule start and stop items. For example,
                        // one group and two tests give no group or test removal. If neither list
                        // has entries, the test branch is taken with an empty list.
                        if (groupSchedules.isEmpty()) {
                            addMultipleTestItems(ipslas);
                        } else if (ipslas.isEmpty()) {
                            addMultipleGroupItems(groupSchedules);
                        } else {
                            addMultipleStartStopScheduleItems(groupSchedules, ipslas);
                        }
                    }

                    popupMenu.show(treeTable, e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * The single group case offers either start or removal of the schedule, chosen by isRunning,
     * then always the group removal.
     */
    private void addSingleGroupMenuItems(IpSlaGroupSchedule groupSchedule) {
        if (groupSchedule.isRunning()) {
            attachRemoveScheduleItem(REMOVE_SCHEDULE_TEXT);
        } else {
            attachStartScheduleItem(START_SCHEDULE_TEXT);
        }

        attachRemoveGroupItem(REMOVE_GROUP_TEXT);
    }

    private void addSingleTestItems(IpSla ipsla) {
        String ipslaId = ipsla.getId();
        // A test counts as running when ipslaConfigure reports a schedule for its id.
        if (ipslaConfigure.hasIpSlaSchedule(ipslaId)) {
            attachRemoveScheduleItem(REMOVE_SCHEDULE_TEXT);
        } else {
            attachStartScheduleItem(START_SCHEDULE_TEXT);
        }

        List<IpSla> ipslas = Arrays.asList(ipsla);
        addToAndFromGroupMenu(ipslas);

        // Add a separator between the rest of the menu items and the remove
        // IPSLA action
        popupMenu.addSeparator();

        attachRemoveTestItem(REMOVE_TEST_TEXT);
    }

    /**
     * An empty group list is passed so that only the tests decide which schedule items appear.
     */
    private void addMultipleTestItems(List<IpSla> ipslas) {
        addMultipleStartStopScheduleItems(new ArrayList<>(), ipslas);
        addToAndFromGroupMenu(ipslas);

        // Add a separator between the rest of the menu items and the remove
        // IPSLA action
        popupMenu.addSeparator();

        attachRemoveTestItem(REMOVE_TESTS_TEXT);
    }

    private void addMultipleGroupItems(List<IpSlaGroupSchedule> groupSchedules) {
        addMultipleStartStopScheduleItems(groupSchedules, new ArrayList<>());
        attachRemoveGroupItem(REMOVE_GROUPS_TEXT);
    }

    /**
     * Each item can appear at most once, whatever the number of rows. For example, a running group
     * plus a stopped test sets both flags, giving "Schedule Now" followed by the removal item.
     * Empty lists set neither flag and add nothing.
     */
    private void addMultipleStartStopScheduleItems(List<IpSlaGroupSchedule> groupSchedules, List<IpSla> ipslas) {
        boolean isScheduleRunning = false;
        boolean isScheduleStopped = false;

        // Determine the status (running or stopped) of a group schedule
        for (IpSlaGroupSchedule groupSchedule : groupSchedules) {
            if (groupSchedule.isRunning()) {
                isScheduleRunning = true;
            } else {
                isScheduleStopped = true;
            }
        }

        // Determine the status of the schedule associated to a test
        for (IpSla ipsla : ipslas) {
            String ipslaId = ipsla.getId();
            if (ipslaConfigure.hasIpSlaSchedule(ipslaId)) {
                isScheduleRunning = true;
            } else {
                isScheduleStopped = true;
            }
        }

        if (isScheduleStopped) {
            attachStartScheduleItem(START_SCHEDULE_TEXT);
        }

        if (isScheduleRunning) {
            attachRemoveScheduleItem(REMOVE_SCHEDULES_TEXT);
        }
    }

    /**
     * The tests' group memberships decide the grouping items. For example, if tests A and B are
     * both in G1 and the groups are G1, G2 and G3, the menu lists G2 and G3 and adds "Remove From
     * Group" for G1. If A is in G1 and B in G2, all three are listed and there is no removal item.
     */
    private void addToAndFromGroupMenu(List<IpSla> ipslas) {
        // Get the group schedule a test belongs to (if any)
        Set<IpSlaGroupSchedule> parentGroupScheduleSet = new HashSet<>();
        for (IpSla ipsla : ipslas) {
            String ipslaId = ipsla.getId();
            if (ipslaConfigure.hasIpSlaInGroupSchedule(ipslaId)) {
                // Collecting into a set relies on IpSlaGroupSchedule equality, so tests sharing a
                // group collapse into one entry.
                parentGroupScheduleSet.add(ipslaConfigure.getIpSlaInGroupSchedule(ipslaId));
            }
        }

        /**
         * If we have one parent group schedule in the set, we initialize the
         * parent group schedule Otherwise, either we have more than one group
         * schedule or none at all therefore the parent group schedule remains
         * uninitialized (ie null)
         */
        IpSlaGroupSchedule parentGroupSchedule = null;
        // The common group is only taken when the set has exactly one element. Tests outside any
        // group add nothing to the set, so a mix of G1 members and ungrouped tests still counts as
        // G1.
        if (parentGroupScheduleSet.size() == 1) {
            List<IpSlaGroupSchedule> parentGroupSchedules = new ArrayList<>(parentGroupScheduleSet);
            parentGroupSchedule = parentGroupSchedules.get(0);
        }

        // Create a "Add to group" menu with one item for each group available
        JMenu addToGroupMenu = new JMenu("Add To Group");
        // The groups are copied into a new list before sorting, so the collection returned by
        // ipslaConfigure is not reordered.
        List<IpSlaGroupSchedule> groupSchedules = new ArrayList<>(ipslaConfigure.getGroupSchedules());
        Collections.sort(groupSchedules, new IpslaGroupScheduleIdComparator());
        for (IpSlaGroupSchedule groupSchedule : groupSchedules) {
            // Do not add the group the IPSLA is already a child of
            if (parentGroupSchedule != null && groupSchedule.equals(parentGroupSchedule)) {
                continue;
            }

            // Each item is labelled with the group id, and its action carries the whole list of
            // selected tests.
            JMenuItem addToGroupItem = new JMenuItem(groupSchedule.getId());
            addToGroupItem.addActionListener(new IpslaMoveToGroupAction(model, groupSchedule, ipslas));
            addToGroupMenu.add(addToGroupItem);
        }

        // Add the "Add to group" menu only if it is not empty
        if (addToGroupMenu.getItemCount() > 0) {
            popupMenu.add(addToGroupMenu);
        }

        if (parentGroupSchedule != null) {
            attachRemoveFromGroupItem(REMOVE_FROM_GROUP_TEXT, parentGroupSchedule, ipslas);
        }
    }

    /**
     * Maps a view row index through the sortable model's actual model, then fetches the Row from
     * the tree table at the resulting index, so the row found matches the one displayed even when
     * the table is sorted.
     */
    private Row getSelectedRow(TreeTable treeTable, int selectedIndex) {
        @SuppressWarnings("unchecked")
        SortableTreeTableModel<Row> sortableModel = (SortableTreeTableModel<Row>) treeTable.getModel();
        int actualRowIndex = TableModelWrapperUtils.getRowAt(sortableModel.getActualModel(), selectedIndex);
        return treeTable.getRowAt(actualRowIndex);
    }

    /**
     * Splits the selected rows into group schedules and tests, keeping selection order. Rows of
     * any other type are dropped and end up in neither list.
     */
    private ImmutablePair<List<IpSlaGroupSchedule>, List<IpSla>> parseRows(TreeTable treeTable, int[] selectedRowIndices) {
        List<IpSlaGroupSchedule> scheduleRows = new ArrayList<>();
        List<IpSla> ipslaRows = new ArrayList<>();

        for (int rowIndex : selectedRowIndices) {
            // Take model sorting into account when retrieving the selected
            // row
            @SuppressWarnings("unchecked")
            SortableTreeTableModel<Row> sortableModel = (SortableTreeTableModel<Row>) treeTable.getModel();
            int actualRowIndex = TableModelWrapperUtils.getRowAt(sortableModel.getActualModel(), rowIndex);
            Row row = treeTable.getRowAt(actualRowIndex);

            if (row instanceof IpslaGroupScheduleRow) {
                IpslaGroupScheduleRow scheduleRow = (IpslaGroupScheduleRow) row;

                scheduleRows.add(scheduleRow.getGroupSchedule());
            } else if (row instanceof IpslaRow) {
                IpslaRow ipslaRow = (IpslaRow) row;

                ipslaRows.add(ipslaRow.getIpsla());
            }
        }

        // The first list holds the group schedules and the second holds the tests; mousePressed
        // reads them in that order.
        return new ImmutablePair<List<IpSlaGroupSchedule>, List<IpSla>>(scheduleRows, ipslaRows);
    }

    private void attachRemoveScheduleItem(String text) {
        JMenuItem removeScheduleItem = new JMenuItem(text);
        attachContext(removeScheduleItem, IpslaContextMenuActions.REMOVE_SCHEDULE);
        popupMenu.add(removeScheduleItem);
    }

    private void attachStartScheduleItem(String text) {
        JMenuItem startScheduleItem = new JMenuItem(text);
        attachContext(startScheduleItem, IpslaContextMenuActions.START_SCHEDULES_NOW);
        popupMenu.add(startScheduleItem);
    }

    private void attachRemoveTestItem(String text) {
        JMenuItem removeTestItem = new JMenuItem(text);
        attachContext(removeTestItem, IpslaContextMenuActions.REMOVE_TEST);
        popupMenu.add(removeTestItem);
    }

    private void attachRemoveGroupItem(String text) {
        JMenuItem removeGroupsItem = new JMenuItem(text);
        attachContext(removeGroupsItem, IpslaContextMenuActions.REMOVE_GROUP);
        popupMenu.add(removeGroupsItem);
    }

    /**
     * Unlike the other attach helpers, this item acts on the tree model through
     * IpslaRemoveFromGroupAction, with the one shared parent group and all the given tests.
     */
    private void attachRemoveFromGroupItem(String text, IpSlaGroupSchedule groupSchedule, List<IpSla> ipslas) {
        JMenuItem removeFromGroupItem = new JMenuItem(text);
        removeFromGroupItem.addActionListener(new IpslaRemoveFromGroupAction(model, groupSchedule, ipslas));
        popupMenu.add(removeFromGroupItem);
    }

    /**
     * Each item gets its own listener, which carries the chosen action and the entries panel.
     */
    private void attachContext(JMenuItem item, IpslaContextMenuActions contextAction) {
        ActionListener listener = new IpslaContextMenuListener(contextAction, this.entriesPanel);
        item.addActionListener(listener);
    }
}
