/*
 * Holds the list of MsiFlow rows behind the flow table and maps each row and column to a cell
 * value through the MsiEndpointFlowTableColumn constants, whose declaration order is the column
 * order. Callers replace the rows with setData and must fire a data-changed event themselves,
 * while clear() fires it on its own. saveData writes the same columns and rows to a UTF-8 CSV
 * file, and the JIDE style methods give every cell left alignment.
 */
package com.melritix.lanet.client.ui.menu.msi.flow;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.msi.MsiFlow;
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

public class MsiEndpointFlowTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Never reassigned; setData and clear change its contents, so the table and export always see
	 * the current list.
	 */
	private final List<MsiFlow> msiFlows;

	public MsiEndpointFlowTableModel() {
		this.msiFlows = new ArrayList<MsiFlow>();
	}

	@Override
	public String getColumnName(final int column) {
		// The column index indexes the enum's values(), so column 0 is "Source IP" and 4 is "IP
		// Protocol".
		return MsiEndpointFlowTableColumn.values()[column].getDisplayName();
	}

	@Override
	public int getRowCount() {
		if (this.msiFlows != null) {
			int rowCount = this.msiFlows.size();
			return rowCount;
		}
		return 0;
	}

	@Override
	public int getColumnCount() {
		return MsiEndpointFlowTableColumn.values().length;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {

		List<MsiFlow> list = new ArrayList<>();
		list.addAll(this.msiFlows);
		MsiFlow flow = list.get(rowIndex);

		if (columnIndex > MsiEndpointFlowTableColumn.values().length - 1) {
			return null;
		}

		// Fetch the column by the index, then use the enum to get the object:
		MsiEndpointFlowTableColumn column = MsiEndpointFlowTableColumn.values()[columnIndex];

		return this.getValueAt(column, flow, false);
	}

	/**
	 * @param useStringPrimitives not used by the current columns.
	 * @return The value of the given column for the flow.
	 */
	public Object getValueAt(final MsiEndpointFlowTableColumn column, final MsiFlow flow, final boolean useStringPrimitives) {
		// Each column maps to one MsiFlow getter; a constant added to the enum without a case here
		// reaches default and throws IllegalArgumentException.
		switch (column) {
			case DESTINATION_PORT:
				return flow.getDstPort();
			case DESTINATION_IP:
				return flow.getDestinationIp();
			case IP_PROTOCOL:
				return flow.getIpProtocol();
			case SOURCE_IP:
				return flow.getSourceIp();
			case SOURCE_PORT:
				return flow.getSrcPort();
			default:
				throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}

	@Override
	public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
		// A new style per cell, always left-aligned; isCellStyleOn returning true makes the table
		// apply it.
		CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	public MsiFlow getValue(final int rowIndex) {
		return new MsiFlow(this.msiFlows.get(rowIndex));
	}

	public void setData(final List<MsiFlow> flows) {
		// Does not notify listeners; the panel calls fireTableDataChanged right after.
		this.msiFlows.clear();
		this.msiFlows.addAll(flows);
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return String.class;
	}

	@Override
	public void update(final ModelEvent event) {
	}

	protected void saveData(final Window parent, final File file) {
		try (OutputStream out = new FileOutputStream(file);
				Writer writer = new OutputStreamWriter(out, "utf-8")) {
			// Rows end with the platform line separator, so the file differs between Windows and
			// other systems.
			String lf = System.getProperty("line.separator");

			// Headers
			for (int c = 0; c < this.getColumnCount(); c++) {
				writer.write(this.getColumnName(c));
				if (c < this.getColumnCount() - 1) {
					writer.write(',');
				}
			}
			writer.write(lf);

			List<MsiFlow> list = new ArrayList<MsiFlow>();
			list.addAll(this.msiFlows);

			// Rows
			for (int r = 0; r < this.getRowCount(); r++) {
				for (int c = 0; c < this.getColumnCount(); c++) {

					MsiFlow flow = list.get(r);
					MsiEndpointFlowTableColumn column = MsiEndpointFlowTableColumn.values()[c];
					// String.valueOf turns a null getter result into the text "null".
					String value = String.valueOf(this.getValueAt(column, flow, true));
					// A value with a comma is wrapped in double quotes, so 10,20 is written as
					// "10,20" and stays one CSV field.
					if (value.contains(",")) {
						String newValue = "\"" + value + "\"";
						value = newValue;
					}

					writer.write(value);
					if (c < this.getColumnCount() - 1) {
						writer.write(',');
					}
				}
				writer.write(lf);
			}
		} catch (IOException e) {
			// Open or write failures are shown in an error dialog over the parent window instead
			// of being thrown, and the try-with-resources closes both streams either way.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void clear() {
		this.msiFlows.clear();
		// Unlike setData, clear notifies the table itself.
		fireTableDataChanged();
	}
}
