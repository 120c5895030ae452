/*
 * Read-only table model showing one row per NBARProtocol in an NBARProtocolList, with six columns
 * taken from each protocol's getters. The row count follows the list's current size, so whoever
 * adds or removes protocols must fire a change event afterwards.
 */
package com.melritix.lanet.client.nbar.compiler;

import com.melritix.lanet.client.nbar.NBARProtocol;
import com.melritix.lanet.client.nbar.NBARProtocolList;

import javax.swing.table.AbstractTableModel;

public class ProtocolTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 5401938588878363336L;
	protected NBARProtocolList protocols;
	protected String[] columnNames = { "Display Name", "NBAR Name", "Description", "App Class", "Stateful", "Protocol List" };

	protected final static int DISPLAYNAME_COLUMN = 0;
	protected final static int NBARNAME_COLUMN = 1;
	protected final static int DESCRIPTION_COLUMN = 2;
	protected final static int APPCLASS_COLUMN = 3;
	protected final static int STATEFUL_COLUMN = 4;
	protected final static int LIST_COLUMN = 5;

	protected ProtocolTableModel(NBARProtocolList protocols) {
		this.protocols = protocols;
	}

	public int getRowCount() {
		return protocols.getProtocols().size();
	}

	public int getColumnCount() {
		return 6;
	}

	public Object getValueAt(int row, int col) {
		// Return the appropriate field in the selected record
		switch (col) {
		case DISPLAYNAME_COLUMN:
			return (protocols.getProtocols().get(row)).getDisplayName();
		case NBARNAME_COLUMN:
			return (protocols.getProtocols().get(row)).getNBARName();
		case DESCRIPTION_COLUMN:
			return (protocols.getProtocols().get(row)).getDescription();
		case APPCLASS_COLUMN:
			return (protocols.getProtocols().get(row)).getAppClass();
		case STATEFUL_COLUMN:
			return (protocols.getProtocols().get(row)).isStateful();
		case LIST_COLUMN:
			return (protocols.getProtocols().get(row)).getPortList();
		}

		return null;
	}

	/**
	 * App class and port list are declared String, so the default renderer shows their toString
	 * text; Stateful, declared Boolean, is drawn as a checkbox.
	 */
	public Class getColumnClass(int c) {
		switch (c) {
		case APPCLASS_COLUMN:
			return String.class;
		case STATEFUL_COLUMN:
			return Boolean.class;
		case LIST_COLUMN:
			return String.class;
		default:
			return String.class;
		}
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * A structure change, unlike a plain data change, makes the JTable rebuild its columns from
	 * the model and clear any selection.
	 */
	public void setList(NBARProtocolList list) {
		protocols = list;
		fireTableStructureChanged();
	}

}
