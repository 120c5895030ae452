/*
 * Drives Tab-key movement into, through and out of a sortable table. Tab on an optional entry
 * component puts focus on the table with the first row selected. Inside the table, Tab on the last
 * row clears the selection, selects the first cell and moves focus to the first enabled component
 * in a fallback list. On other rows it can instead advance one row. Instances are only built
 * through the static methods, which register them on the table.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.jidesoft.grid.SortableTable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class TableTabListener implements KeyListener {

	private final SortableTable table;
	private final boolean tabToNextRow;
	private final List<JComponent> tabOutOfTableComp;
	private final JComponent entryComponent;

	private TableTabListener(SortableTable table, boolean tabToNextRow, JComponent entryComponent, List<JComponent> tabOutOfTableComp) {
		this.table = table;
		this.tabToNextRow = tabToNextRow;
		this.entryComponent = entryComponent;
		// Copies the caller's list so later changes to it do not alter the fallback order.
		this.tabOutOfTableComp = new ArrayList<JComponent>(tabOutOfTableComp);

		if (this.entryComponent != null) {
			this.entryComponent.addKeyListener(new KeyListener() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == '\t') {
						// Row 0 is selected only when the table has rows, but focus moves to the
						// table either way.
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

	public static void addTableTabListener(SortableTable table, boolean tabToNextRow, JComponent entryComponent, List<JComponent> tabOutOfTableComp) {
		TableTabListener listener = new TableTabListener(table, tabToNextRow, entryComponent, tabOutOfTableComp);
		table.addKeyListener(listener);
	}

	public static void addTableTabListener(SortableTable table, boolean tabToNextRow, JComponent entryComponent, JComponent firstToTryComponent, JComponent secondToTryComponent) {
		List<JComponent> list = new ArrayList<JComponent>();
		// Fallbacks are tried in this order: the first component, then the second.
		list.add(firstToTryComponent);
		list.add(secondToTryComponent);
		TableTabListener listener = new TableTabListener(table, tabToNextRow, entryComponent, list);
		table.addKeyListener(listener);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyChar() == '\t' && table.getRowCount() > 0) {
			// With 5 rows and row 4 selected, Tab leaves the table. With no row selected (-1) and
			// tabToNextRow set, the other branch selects row -1 + 1 = 0.
			if (table.getSelectedRow() == table.getRowCount() - 1) {
				for (JComponent component : tabOutOfTableComp) {
					if (component.isEnabled()) {
						// Clears the whole selection before selecting cell (0,0), so coming back
						// to the table starts at the first cell.
						table.removeRowSelectionInterval(0, table.getRowCount() - 1);
						table.removeColumnSelectionInterval(0, table.getColumnCount() - 1);
						table.setRowSelectionInterval(0, 0);
						table.setColumnSelectionInterval(0, 0);
						component.requestFocus();
						return;
					}
				}
			} else if (tabToNextRow) {
				table.setRowSelectionInterval(table.getSelectedRow() + 1, table.getSelectedRow() + 1);
				table.setColumnSelectionInterval(0, 0);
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
