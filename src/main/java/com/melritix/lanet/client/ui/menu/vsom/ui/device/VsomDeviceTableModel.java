/*
 * Holds the VSOM device rows behind the table and supplies each cell as a string taken from the
 * device. Column indexes map to VsomDeviceTableColumn constants in declaration order: IP, name,
 * node name. Every cell is left-aligned. setData replaces the rows without notifying listeners,
 * while clear() notifies. saveData writes the same columns and rows to a UTF-8 CSV file.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomDeviceTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {

	private static final Logger LOGGER = LogManager.getLogger();

	private final List<VsomDevice> devices;

	public VsomDeviceTableModel() {
		devices = new ArrayList<VsomDevice>();
	}

	/** {@inheritDoc} */
	@Override
	public String getColumnName(int column) {
		// Index 0 gives "Device IP", 1 "Device Name", 2 "Node Name"; an index of 3 or more throws.
		return VsomDeviceTableColumn.values()[column].getDisplayName();
	}

	/** {@inheritDoc} */
	@Override
	public int getRowCount() {
		if (devices != null) {
			int rowCount = devices.size();
			return rowCount;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int getColumnCount() {
		return VsomDeviceTableColumn.values().length;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The whole list is copied for each cell read; a bad rowIndex throws before the column is
		// checked.
		List<VsomDevice> list = new ArrayList<VsomDevice>();
		list.addAll(devices);
		VsomDevice flow = list.get(rowIndex);
		// Column indexes past the last constant give null instead of throwing.
		if (columnIndex > VsomDeviceTableColumn.values().length - 1) {
			return null;
		}
		VsomDeviceTableColumn column = VsomDeviceTableColumn.values()[columnIndex];
		return getValueAt(column, flow, false);
	}

	/**
	 *
	 * Gets a specific column value from a row (flow)
	 *
	 * @param column the column
	 * @param device the value
	 * @return the value
	 */
	public Object getValueAt(VsomDeviceTableColumn column, VsomDevice device, boolean isString) {
		switch (column) {
		case DEVICE_IP:
			// Only the first IP is shown; a device with an empty IP list throws here.
			return device.getIps().get(0);
		case DEVICE_NAME:
			return device.getName();
		case DEVICE_NODE_NAME:
			return device.getNodeName();
		default:
			// Reached only if a constant is added without a case here.
			throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		return cellStyle;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	/**
	 * Takes a model index, not a view index.
	 */
	public VsomDevice getValue(int rowIndex) {
		return devices.get(rowIndex);
	}

	/**
	 * Sets the devices.
	 *
	 * @param devices the new devices
	 */
	public void setData(List<VsomDevice> devices) {
		// The caller's elements are copied in after the old ones are cleared; a null list throws
		// after the clear, leaving the model empty, and the caller must fire the change event.
		this.devices.clear();
		this.devices.addAll(devices);
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	/** {@inheritDoc} */
	@Override
	public void update(ModelEvent event) {
	}

	protected void saveData(Window parent, File file) {
		// The file is created or truncated at once; try-with-resources closes the writer and then
		// the stream.
		try (OutputStream out = new FileOutputStream(file);
				Writer writer = new OutputStreamWriter(out, "utf-8")) {
			// Lines end with the platform separator, so output differs between operating systems.
			String lf = System.getProperty("line.separator");

			// Column names
			for (int c = 0; c < getColumnCount(); c++) {
				writer.write(getColumnName(c));
				if (c < getColumnCount() - 1) {
					writer.write(',');
				}
			}
			writer.write(lf);

			List<VsomDevice> list = new ArrayList<VsomDevice>();
			list.addAll(devices);
			// Rows
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {
					VsomDevice flow = list.get(r);
					VsomDeviceTableColumn column = VsomDeviceTableColumn.values()[c];
					// String.valueOf turns a null name into the text "null".
					String value = String.valueOf(getValueAt(column, flow, true));
					// Quote values containing commas, quotes or line breaks
					value = StringEscapeUtils.escapeCsv(value);

					writer.write(value);
					if (c < getColumnCount() - 1) {
						writer.write(',');
					}
				}
				writer.write(lf);
			}
		} catch (IOException e) {
			// If writing fails partway, the lines already written stay in the file.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Clear.
	 */
	public void clear() {
		// Unlike setData, this fires the change event itself.
		devices.clear();
		fireTableDataChanged();
	}
}
