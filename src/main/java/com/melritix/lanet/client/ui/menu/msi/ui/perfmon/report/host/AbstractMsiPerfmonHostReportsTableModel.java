package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.host;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * The part shared by the host report models of both schema versions: one row per report, one
 * column per constant of the version's column enum in declaration order, left-aligned cells, and
 * the CSV export.
 *
 * @param <R> the report element type of the schema version
 * @param <C> the column enum of the schema version
 */
abstract class AbstractMsiPerfmonHostReportsTableModel<R, C extends Enum<C> & Labeled> extends MsiPerfmonReportsTableModel
		implements StyleTableModel {

	private static final long serialVersionUID = 1L;

	private final List<R> reportList = new ArrayList<>();
	private final C[] columns;

	protected AbstractMsiPerfmonHostReportsTableModel(C[] columns) {
		this.columns = columns;
	}

	/** The cell of the report in the column; "-" when the statistics it reads are missing. */
	protected abstract Object getValueAt(C column, R report);

	protected void setReports(List<R> reports) {
		reportList.clear();
		reportList.addAll(reports);
		orderColumns();
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].getDisplayName();
	}

	@Override
	public int getRowCount() {
		return reportList.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex > columns.length - 1) {
			return null;
		}
		return getValueAt(columns[columnIndex], reportList.get(rowIndex));
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	/** Writes the header and every row as CSV; a value holding a comma is quoted. */
	@Override
	public void saveData(Window parent, File file) {
		final String lf = System.getProperty("line.separator");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (int c = 0; c < columns.length; c++) {
				writer.write(columns[c].getDisplayName());
				writer.write(c < columns.length - 1 ? "," : lf);
			}
			for (R report : reportList) {
				for (int c = 0; c < columns.length; c++) {
					String value = String.valueOf(getValueAt(columns[c], report));
					if (value.contains(",")) {
						value = '"' + value + '"';
					}
					writer.write(value);
					writer.write(c < columns.length - 1 ? "," : lf);
				}
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
