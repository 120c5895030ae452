/*
 * Serves a five-column legend table for basic IP SLA results, reading type, tag and latency from
 * each row's legend for columns 2 to 4 and passing all other columns to the parent model.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import java.util.List;

public class BasicIpslaLegendTableModel extends IpslaLegendTableModel<BasicIpslaLegend> {

	private String [] COLUMN_NAMES = {
			" ",
			"ID",
			"Type",
			"Tag",
			"Latency(ms)"
	};

	public BasicIpslaLegendTableModel(List<BasicIpslaLegend> list) {
		super(list);
	}


	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The row index goes straight into the legends list, so it must be below the list's size.
		BasicIpslaLegend legend = legends.get(rowIndex);
		switch (columnIndex) {
		case 2:
			return legend.getType();
		case 3:
			return legend.getTag();
		case 4:
			return legend.getLatency();
		}
		return super.getValueAt(rowIndex, columnIndex);
	}
}
