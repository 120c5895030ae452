/*
 * Holds the MSI endpoints shown in the endpoint table as a list that setData replaces in full, and
 * derives each cell from the endpoint of its row and the column constant at that index in enum
 * order. As a JIDE StyleTableModel it gives every cell a left-aligned style. saveData writes a
 * header line and one line per endpoint as comma-separated UTF-8 text, quoting values that contain
 * commas, and shows any I/O error in a dialog.
 */
package com.melritix.lanet.client.ui.menu.msi;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("java:S110") // depth to deep hierarchy
public class MsiEndpointTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {
	private static final Logger LOGGER = LogManager.getLogger();

	private final List<MsiEndpoint> msiEndpointList = new ArrayList<>();

	@Override
	public String getColumnName(int column) {
		// A column index is the position of the constant in MsiEndpointTableColumn.values().
		return MsiEndpointTableColumn.values()[column].getDisplayName();
	}

	@Override
	public int getRowCount() {

		if (msiEndpointList != null) {
			final int rowCount = msiEndpointList.size();
			return rowCount;
		}

		return 0;
	}

	@Override
	public int getColumnCount() {
		return MsiEndpointTableColumn.values().length;
	}

	public MsiEndpoint getValueAt(int rowIndex) {
		return msiEndpointList.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		// Reads from a copy of the list; a row index past the end throws IndexOutOfBoundsException
		// before the column is checked.
		List<MsiEndpoint> list = new ArrayList<>();
		list.addAll(msiEndpointList);

		MsiEndpoint msiEndpoint = list.get(rowIndex);

		// A column index past the last constant yields null instead of an exception.
		if (columnIndex > MsiEndpointTableColumn.values().length - 1) {
			return null;
		}

		MsiEndpointTableColumn column = MsiEndpointTableColumn.values()[columnIndex];
		return getValueAt(column, msiEndpoint, false);
	}

	public Object getValueAt(MsiEndpointTableColumn column, MsiEndpoint msiEndpoint, boolean isString) {

		switch (column) {
			case NODE: {
				return msiEndpoint.getNodeName();
			}
			case ALIAS: {
				return msiEndpoint.getAlias();
			}
			case IP: {
				int port = msiEndpoint.getPort();
				if (port >= 0) {
					return msiEndpoint.getIp() + ":" + port;
				} else {
					return msiEndpoint.getIp();
				}
			}
			case PERFORMANCE_MONITORING:
				return msiEndpoint.isMonitored();
		}
		// Every current constant returns inside the switch, so this is reached only by a constant
		// that has no case.
		throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {

		// A new style is built for each cell, and every cell gets the same left alignment.
		CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);

		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {

		return true;
	}

	@Override
	public void update(ModelEvent event) {
	}

	/**
	 * Copies the given endpoints into the model's own list; a null argument fails in addAll.
	 */
	public void setData(List<MsiEndpoint> msiEndpoints) {
		msiEndpointList.clear();
		msiEndpointList.addAll(msiEndpoints);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Index 3 is PERFORMANCE_MONITORING in enum order, whose values are Booleans; all other
		// columns are reported as String.
		if (columnIndex == 3) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	protected void saveData(Window parent, File file) {

		try {
			// Lines end with the platform's line separator.
			final String lf = System.getProperty("line.separator");
			OutputStream out = new FileOutputStream(file);
			Writer writer = new OutputStreamWriter(out, "utf-8");

			// Writes the header line, Alias,IP,Node,PerfMon, with commas only between names.
			for (int c = 0; c < getColumnCount(); c++) {
				writer.write(getColumnName(c));
				if (c < getColumnCount() - 1) {
					writer.write(',');
				}
			}
			writer.write(lf);

			List<MsiEndpoint> list = new ArrayList<>();
			list.addAll(msiEndpointList);

			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {

					MsiEndpoint msiEndpoint = list.get(r);
					MsiEndpointTableColumn column = MsiEndpointTableColumn.values()[c];
					// A null value, such as a missing node name, is written as the text null.
					String value = String.valueOf(getValueAt(column, msiEndpoint, true));
					// A value containing a comma is wrapped in double quotes, so an alias of Pump,
					// North is written as "Pump, North" and stays in one field.
					if (value.contains(",")) {
						String newValue = "\"" + value + "\"";
						value = newValue;
					}
					writer.write(value);

					if (c < getColumnCount() - 1) {
						writer.write(',');
					}
				}
				writer.write(lf);
			}
			writer.close();
			out.close();

		} catch (IOException e) {
			// Any I/O failure while opening or writing the file ends the export and shows its
			// message in a dialog over the given window.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
