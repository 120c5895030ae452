/*
 * Table model for the port ranges of one protocol, with three columns (protocol, first port, last
 * port) over a List of L4Port that setList can swap. It always shows 8 rows; rows past the end of
 * the list read as a null protocol with ports 0, which gives blank rows to fill in. Each edit
 * builds a new L4Port from the edited value plus the row's other two cells and writes it back into
 * the list.
 */
package com.melritix.lanet.client.nbar.compiler;

import com.melritix.lanet.client.nbar.L4Port;
import com.melritix.lanet.client.nbar.L4Protocol;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class L4ProtocolTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 5401938588878363336L;
	protected List<L4Port> protocols;
	protected String[] columnNames = { "Protocol", "Port From", "Port To" };

	protected final static int PROTOCOL_COLUMN = 0;
	protected final static int PORTFROM_COLUMN = 1;
	protected final static int PORTTO_COLUMN = 2;

	protected L4ProtocolTableModel(List<L4Port> protocols) {
		this.protocols = protocols;
	}

	/**
	 * Fixed at 8 whatever the list size, so readers such as Add must skip rows whose protocol is
	 * null.
	 */
	public int getRowCount() {
		return 8;
	}

	public int getColumnCount() {
		return 3;
	}

	public Object getValueAt(int row, int col) {
		// If model data not ready, return zero
		if ((protocols == null) || (row >= protocols.size())) {
			switch (col) {
			case PROTOCOL_COLUMN:
				return null;
			case PORTFROM_COLUMN:
				return 0;
			case PORTTO_COLUMN:
				return 0;
			}
			return null;
		}

		// Otherwise, return the appropriate field in the selected record
		switch (col) {
		case PROTOCOL_COLUMN:
			return protocols.get(row).getProtocol();
		case PORTFROM_COLUMN:
			return protocols.get(row).getPortFrom();
		case PORTTO_COLUMN:
			return protocols.get(row).getPortTo();
		}

		return null;
	}

	public Class getColumnClass(int c) {
		switch (c) {
		case PORTFROM_COLUMN:
		case PORTTO_COLUMN:
			return Integer.class;
		default:
			return String.class;
		}
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public void setList(List<L4Port> protocols) {
		this.protocols = protocols;
		fireTableDataChanged();
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		L4Protocol protocol = L4Protocol.IP;
		int fromPort = 0;
		int toPort = 0;

		// A null list discards the edit, and so does clearing a port cell; a null protocol value
		// is accepted.
		if (protocols == null || (value == null && col != PROTOCOL_COLUMN)) {
			return;
		}

		switch (col) {
		case PROTOCOL_COLUMN:
			protocol = (L4Protocol) value;
			fromPort = (Integer) getValueAt(row, 1);
			toPort = (Integer) getValueAt(row, 2);
			break;
		case PORTFROM_COLUMN:
			protocol = (L4Protocol) getValueAt(row, 0);
			fromPort = (Integer) value;
			toPort = (Integer) getValueAt(row, 2);
			break;
		case PORTTO_COLUMN:
			protocol = (L4Protocol) getValueAt(row, 0);
			fromPort = (Integer) getValueAt(row, 1);
			toPort = (Integer) value;
			break;
		default:
			break;
		}

		// Example: on a list of size 2, typing 80 into Port From on row 5 reads a null protocol
		// and Port To 0 from that blank row. Since 5 > 1, the port (null, 80, 0) is appended as
		// entry 2, not at index 5.
		L4Port newPort = new L4Port(protocol, fromPort, toPort);

		if (row > protocols.size() - 1) {
			protocols.add(newPort);
		} else {
			// An existing row is replaced in place by removing it and inserting the new port at
			// the same index.
			protocols.remove(row);
			protocols.add(row, newPort);
		}
	}
}
