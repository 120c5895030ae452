package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.grid.SortableTable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * This class is added to a table to add the ability to use the TAB key to move
 * between table cells and form elements.
 */
public class TableTabListener implements KeyListener {

    /**
     * Keys are read in keyPressed only; keyReleased and keyTyped are left empty.
     */
    private final SortableTable table;
    private final boolean tabToNextRow;
    /**
     * Components to shift focus to when tab key is pressed. The focus will be
     * shifted to the first enabled component in the list.
     */
    private final List<JComponent> tabOutOfTableComp;
    private final JComponent entryComponent;

    private TableTabListener(SortableTable table,
                             boolean tabToNextRow,
                             JComponent entryComponent,
                             List<JComponent> tabOutOfTableComp) {
        this.table = table;
        this.tabToNextRow = tabToNextRow;
        this.entryComponent = entryComponent;
        // The list is copied, so later changes to the caller's list do not affect focus order.
        this.tabOutOfTableComp = new ArrayList<>(tabOutOfTableComp);

        // entryComponent may be null. When it is set, TAB on it moves focus into the table.
        if (this.entryComponent != null) {
            this.entryComponent.addKeyListener(new KeyListener() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // If the key pressed is the TAB key, move the focus
                    if (e.getKeyChar() == '\t') {
                        // Selecting row 0 of an empty table would throw, so the selection is
                        // skipped then, but focus still moves to the table.
                        if (TableTabListener.this.table.getRowCount() > 0) {
                            TableTabListener.this.table.setRowSelectionInterval(0, 0);
                        }
                        TableTabListener.this.table.requestFocus();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }

                @Override
                public void keyTyped(KeyEvent e) {
                }
            });
        }
    }

    /**
     * Adds the key listener to the specified table. Moving between tables
     * cells is performed as follows: if more rows, move to next row, else, move
     * out of table to the next component in the list, which has the focus if it
     * is enabled.
     *
     * @param table                 table to add listener to
     * @param tabToNextRow          If true, the TAB key moves the selection to the
     *                              next row
     * @param firstToTryComponent   first component to attempt to shift
     *                              focus to
     * @param secondToTryComponent  second component to attempt to shift
     *                              focus to if the first one is not enabled
     */
    public static void addTableTabListener(SortableTable table,
                                           boolean tabToNextRow,
                                           JComponent entryComponent,
                                           JComponent firstToTryComponent,
                                           JComponent secondToTryComponent) {
        // Both components are added even if null. Neither may be null, because each one tried is
        // asked isEnabled when TAB leaves the last row.
        List<JComponent> list = new ArrayList<>();
        list.add(firstToTryComponent);
        list.add(secondToTryComponent);
        TableTabListener listener = new TableTabListener(table, tabToNextRow, entryComponent, list);
        table.addKeyListener(listener);
    }

    /**
     * Adds the key listener to the specified table. Moving between tables
     * cells is performed as follows: if more rows, move to next row, else, move
     * out of table to the next component in the list, which has the focus if it
     * is enabled.
     *
     * @param table               table to add listener to
     * @param tabToNextRow        If true, the TAB key moves the selection to the
     *                            next row
     * @param tabOutOfTableComp   components to attempt to shift focus to, in
     *                            order; the first enabled one gets the focus
     */
    public static void addTableTabListener(SortableTable table,
                                           boolean tabToNextRow,
                                           JComponent entryComponent,
                                           List<JComponent> tabOutOfTableComp) {
        TableTabListener listener = new TableTabListener(table, tabToNextRow, entryComponent, tabOutOfTableComp);
        table.addKeyListener(listener);
    }

    /**
     * TAB on an empty table does nothing. The event is never consumed here, so other handling of
     * the key still runs.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // If the key pressed is the TAB key, move the focus
        if ((e.getKeyChar() == '\t') && (table.getRowCount() > 0)) {
            // If on last row, move out of table, to next enabled component in the list
            if (table.getSelectedRow() == (table.getRowCount() - 1)) {
                // Components are tried in list order and the first enabled one gets focus. If none
                // is enabled, nothing changes and focus stays in the table.
                for (JComponent component : tabOutOfTableComp) {
                    if (component.isEnabled()) {
                        // clear selection
                        table.removeRowSelectionInterval(0, table.getRowCount() - 1);
                        table.removeColumnSelectionInterval(0, table.getColumnCount() - 1);
                        // Select the first cell of the table
                        table.setRowSelectionInterval(0, 0);
                        table.setColumnSelectionInterval(0, 0);
                        component.requestFocus();
                        return;
                    }
                }
            } else {
                // else move to next row
                if (tabToNextRow) {
                    // With no selection, getSelectedRow is -1, so this selects row 0. A one-row
                    // table with no selection lands here rather than leaving the table. When
                    // tabToNextRow is false, TAB on any row except the last changes nothing.
                    table.setRowSelectionInterval(table.getSelectedRow() + 1, table.getSelectedRow() + 1);
                    table.setColumnSelectionInterval(0, 0);
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
