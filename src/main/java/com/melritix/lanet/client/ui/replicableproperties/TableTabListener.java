package com.melritix.lanet.client.ui.replicableproperties;

import com.jidesoft.grid.SortableTable;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Key listener that is to be attached to a SortableTable. When the listener receives a tab key,
 * it moves the selection to the next row in the table, or moves focus out of the table at the last row.
 */
public class TableTabListener implements KeyListener {
	private final SortableTable table;
	private final boolean tabToNextRow;
	
	/*
	 * First element in the list is the most preferred component.  When the table is at the bottom and the
	 * user hits "Tab", the first enabled component in the list is where the focus goes. 
	 */private final List<JComponent> tabOutOfTableComp;
	private final JComponent entryComponent;
	
	/**
	 * Constructor that the other static methods will use to construct the listener.  The listener itself will be attached to
	 * the table.  The entryComponent is an optional component from which the user can force an entry into the table. 
	 * @param table - SortableTable to which the listener is attached.
	 * @param tabToNextRow - If true, when the user hits tab and the focus is still in the table, the selection is moved to the
	 * next row in the table.  If false, the selection is left as it is.
	 * @param entryComponent - Optional component that is a preferred, forced entry point to the table. When the user hits "Tab" on
	 * this component, focus is forced into the table
	 * @param tabOutOfTableComp - List of components where focus should go when the table is at the bottom and the 
	 * user hits "Tab".
	 */
	private TableTabListener(SortableTable table, boolean tabToNextRow, JComponent entryComponent,
			List<JComponent> tabOutOfTableComp) {
		this.table = table;
		this.tabToNextRow = tabToNextRow;
		this.entryComponent = entryComponent;
		// The list is copied, so later changes to the caller's list do not alter the fallback
		// order.
		this.tabOutOfTableComp = new ArrayList<JComponent>(tabOutOfTableComp);
		
		// Set up a separate listener on the entry component, if we have one
		if (this.entryComponent != null) {
			this.entryComponent.addKeyListener(new KeyListener(){
				public void keyPressed(KeyEvent e) {
					if (e.getKeyChar() == '\t') {
						// Row 0 is selected only when the table has rows, but focus moves into the
						// table even when it is empty.
						if (table.getRowCount() > 0) {
							table.setRowSelectionInterval(0, 0); // Select first row
						}
						
						table.requestFocus();
						
					}
				}

				public void keyReleased(KeyEvent e) {
				}

				public void keyTyped(KeyEvent e) {
				}}
			);
		}
	}
	
	/**
	 * Initializes the TableTabListener and attaches the listener to the specified table.
	 * @param table - SortableTable to which the listener is attached.
	 * @param tabToNextRow - If true, when the user hits tab and the focus is still in the table, the selection is moved to the
	 * next row in the table.  If false, the selection is left as it is.
	 * @param entryComponent - Optional component that is a preferred, forced entry point to the table. When the user hits "Tab" on
	 * this component, focus is forced into the table.
	 * @param tabOutOfTableComp - Components, in order of preference, where the focus should go when the table is at the bottom
	 * and the user hits "Tab".
	 */
	public static void addTableTabListener(SortableTable table, boolean tabToNextRow, 
			JComponent entryComponent, List<JComponent> tabOutOfTableComp) {
		TableTabListener listener =  new TableTabListener(table, tabToNextRow, entryComponent, tabOutOfTableComp);
		
		table.addKeyListener(listener);
	}
	
	/**
	 * Convenience method to have a listener with only two components to optionally try putting focus on, in order of preference.
	 * @param table - SortableTable to which the listener is attached.
	 * @param tabToNextRow - If true, when the user hits tab and the focus is still in the table, the selection is moved to the
	 * next row in the table.  If false, the selection is left as it is.
	 * @param entryComponent - Optional component that is a preferred, forced entry point to the table. When the user hits "Tab" on
	 * this component, focus is forced into the table.
	 * @param firstToTryComponent - Component where the focus should go when the table is at the bottom and the user hits "Tab"
	 * (This component is tried first.)
	 * @param secondToTryComponent - Component where the focus should go if the first component is not enabled
	 * when the table is at the bottom and the user hits "Tab".
	 */
	public static void addTableTabListener(SortableTable table, boolean tabToNextRow, 
			JComponent entryComponent, JComponent firstToTryComponent, JComponent secondToTryComponent) {
		
		// Both components should be non-null. Each one reached in the loop in keyPressed is asked
		// isEnabled(), so a null there would throw.
		List<JComponent> list = new ArrayList<JComponent>();
		list.add(firstToTryComponent);
		list.add(secondToTryComponent);
		
		TableTabListener listener =  new TableTabListener(table, tabToNextRow, entryComponent, list);
		
		table.addKeyListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
		if ((e.getKeyChar() == '\t')) {
			if (table.getRowCount() > 0) {
				// getSelectedRow() returns -1 when nothing is selected. That never equals the last
				// index of a non-empty table, so the tab-to-next-row branch selects row 0 (-1 +
				// 1). With 5 rows and row 4 selected, focus tabs out instead. With a single row,
				// Tab always takes this path.
				if (table.getSelectedRow() == (table.getRowCount() - 1)) {
					for (JComponent component : tabOutOfTableComp) {
						if (component.isEnabled()) {
							// The selection is reset to cell (0,0) before focus leaves, so
							// re-entering the table starts at the top. If no listed component is
							// enabled, the loop ends without changing the selection, and focus
							// stays in the table.
							table.removeRowSelectionInterval(0, table.getRowCount() - 1);
							table.removeColumnSelectionInterval(0, table.getColumnCount() - 1);
							table.setRowSelectionInterval(0, 0);
							table.setColumnSelectionInterval(0, 0);
							
							component.requestFocus();
							
							break;
						}
					}
					
				} else if (tabToNextRow) {
					table.setRowSelectionInterval(table.getSelectedRow() + 1, table.getSelectedRow() + 1);
					// The column also goes back to 0, so the next row is entered at its first
					// cell.
					table.setColumnSelectionInterval(0, 0);
				}				
			}
		}

	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {		
	}
	/* (non-Javadoc)
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public void keyTyped(KeyEvent e) {
	}
	
	
}
