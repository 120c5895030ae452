package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.nbar.custom.NBARPortMap;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class BuiltInProtocolTableModel extends AbstractTableModel implements StyleTableModel {
	private static final long serialVersionUID = -960855782548626340L;
	private String[] columnNames = {" ", "Protocol", "Layer 4 Protocol", "Port"};
	static final int REMAPPED_COLUMN = 0;
	static final int PROTOCOL_COLUMN = 1;
	static final int L4_PROTOCOL_COLUMN = 2;
	static final int PORT_COLUMN = 3;

	private CellStyle cellStyle = new CellStyle();

	protected final Color BACKGROUND1 = new Color(253, 253, 244);
	protected final Color BACKGROUND2 = new Color(230, 230, 255);

	private NBARPortMap nbarPortMap;
	private ArrayList<PortMapInfo> builtinProtocols;

	public BuiltInProtocolTableModel(NBARPortMap portMapInfo) {
		nbarPortMap = portMapInfo;
		builtinProtocols = nbarPortMap.getBuiltInProtocolPortMappings();
	}

	public BuiltInProtocolTableModel(ArrayList<PortMapInfo> knownProtocols) {
		builtinProtocols = knownProtocols;
	}

	@Override
	public int getRowCount() {
		return builtinProtocols.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int c) {
		int sc = c;
		switch (sc) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
				return String.class;
		}
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case REMAPPED_COLUMN :
				return builtinProtocols.get(rowIndex).isRemapped() ? "*" : " ";
			case PROTOCOL_COLUMN :
				return builtinProtocols.get(rowIndex).getProtocolName();
			case L4_PROTOCOL_COLUMN :
				return builtinProtocols.get(rowIndex).getL4protocol().getDisplayName();
			case PORT_COLUMN :
				return builtinProtocols.get(rowIndex).getPortsString();
		}
		return null;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public void setValueAt(Object value, int row, int col) {
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		if (columnIndex == REMAPPED_COLUMN)
			cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
		else
			cellStyle.setHorizontalAlignment(SwingConstants.LEFT);

		return cellStyle;
	}

	public boolean isCellStyleOn() {
		return true;
	}

	protected ArrayList<PortMapInfo> getBuiltinProtocols() {
		return builtinProtocols;
	}
}
