/*
 * Swing table model for LAN report rows with five fixed columns: a display checkbox, interface
 * name, device name, and input and output values. The report type picks both the value source and
 * the header text: DROPS shows totals, and other types show averages. Only the checkbox of a top-N
 * row can be edited, and an edit sets that row's displayed flag.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.LanReportRowBean;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class LanReportSystemTableModel extends DefaultTableModel {
	private static final int COLUMN_COUNT = 5;

	/**
	 * Filled from the constructor's list, so later changes to the caller's list are not seen;
	 * getRows returns this list itself.
	 */
	private final List<LanReportRowBean> rows = new ArrayList<LanReportRowBean>();

	private final LanReportType type;

	public LanReportSystemTableModel(LanReportType type, List<LanReportRowBean> rows) {
		ValidationUtils.checkNull(type);
		ValidationUtils.checkNull(rows);
		this.type = type;
		this.rows.addAll(rows);
	}

	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	@Override
	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Get the raw row
		return rows.get(row).isTopN() && column == 0;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Declaring Boolean lets JTable draw column 0 as a checkbox and Float lets it treat
		// columns 3 and 4 as numbers; an index outside 0 to 4 throws.
		switch (column) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return Float.class;
			case 4:
				return Float.class;
			default:
				throw new IllegalArgumentException("Invalid column index: " + column);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Values that are not Boolean are ignored. Since only column 0 is editable, the column is
		// not checked, and any Boolean sets the displayed flag.
		if (!(value instanceof Boolean)) {
			return;
		}

		rows.get(row).setIsDisplayed((Boolean) value);
		// Fires a change for the whole table, not just the edited cell.
		this.fireTableDataChanged();
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Get the raw row
		final LanReportRowBean rowBean = rows.get(row);

		switch (column) {
			case 0:
				return rowBean.isDisplayed();
			case 1:
				return rowBean.getInterfaceName();
			case 2:
				return rowBean.getDeviceName();
			case 3:
				// DROPS shows totals in columns 3 and 4, and every other type shows averages.
				if (type == LanReportType.DROPS) {
                    return rowBean.getTotalIn();
                } else {
                    return rowBean.getAverageIn();
                }
			case 4:
				if (type == LanReportType.DROPS) {
                    return rowBean.getTotalOut();
                } else {
                    return rowBean.getAverageOut();
                }
			default:
				throw new IllegalArgumentException("Invalid column index: " + column);
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "";
			case 1:
				return "Interface Name";
			case 2:
				return "Device Name";
			case 3:
				return "Input " + getTitleText();
			case 4:
				return "Output " + getTitleText();
			default:
				throw new IllegalArgumentException("Invalid column index: " + column);
		}
	}

	private String getTitleText() {
		// Builds the header suffix: BANDWIDTH gives "Input Bandwidth (" plus the type's unit plus
		// ")", and DROPS gives "Input Drops". Any other type throws here, even though getValueAt
		// returns averages for it.
		switch (type) {
			case BANDWIDTH:
				return "Bandwidth (" + type.getUnit() + ")";
			case DROPS:
				return "Drops";
			default:
				throw new IllegalArgumentException("Unsupported LAN report type: " + type);
		}
	}

	public LanReportType getReportType() {
		return type;
	}

	public List<LanReportRowBean> getRows() {
		return rows;
	}
}
