/*
 * Writes the legend table of a NetFlow interface chart to a text file as comma-separated rows.
 * export opens the file and writes a header line naming the device, interface, direction and chart
 * type. It then writes a line of column names, one line per model row, and a final line break.
 * Column positions go through the JTable's view-to-model mapping, so a reordered view still reads
 * its displayed columns. Write failures are shown in an error dialog and logged instead of being
 * thrown.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.ui.preferences.Unit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegendTableExporter {

	private final JTable table;

	private final String interfaceName;
	private final InterfaceDirection direction;

	private NetFlowChartType chartType;
	private final String deviceName;
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String COMMA_SEPERATOR = ",";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public LegendTableExporter(final JTable table, final String deviceName, final String interfaceName, final InterfaceDirection direction, final NetFlowChartType chartType) {
		this.table = table;

		this.deviceName = deviceName;
		this.interfaceName = interfaceName;
		this.direction = direction;
		this.chartType = chartType;
	}

	/**
	 * A null file is rejected by ValidationUtils before anything is opened. Try-with-resources
	 * closes the writer even when a write fails, and only IOException is caught here.
	 */
	public void export(final File file) {
		try {
			ValidationUtils.checkNull(file);
			try (final FileWriter writer = new FileWriter(file)) {
				writeHeader(writer);
				writeTableData(writer);
				writer.write(LINE_SEPARATOR);
			}
		}
		catch (final IOException e) {
			JOptionPane.showMessageDialog(UiUtils.getParentWindow(table), "An exception has occurred.\n" + e, "Export Legend Data", JOptionPane.ERROR_MESSAGE);
			LOGGER.error("Error exporting legend data.", e);
		}
	}

	private void writeHeader(final FileWriter writer) throws IOException {
		// A null or empty device name becomes an empty first field, so the line then starts with
		// "; " followed by the interface name.
		final String info = String.format("%s; %s; %s; %s%s", deviceName != null && !deviceName.isEmpty() ? deviceName : "", interfaceName, direction.getDisplayName(), chartType, LINE_SEPARATOR);
		writer.write(info);

		final TableModel model = table.getModel();
		String separator = COMMA_SEPERATOR;
		// The loop starts at index 1, which skips the first view column. The last column ends the
		// line instead of adding a comma, and columns with empty names are left out entirely.
		for (int i = 1; i < model.getColumnCount(); i++) {
			if (i == model.getColumnCount() - 1)
				separator = LINE_SEPARATOR;
			final int convertedIndex = table.convertColumnIndexToModel(i);
			final String columnName = model.getColumnName(convertedIndex);
			if (!"".equals(columnName)) {
				writer.write(columnName + separator);
			}
		}
	}

	private void writeTableData(final FileWriter writer) throws IOException {
		final TableModel model = table.getModel();
		// Each row writes view columns 1 and 2, plus column 3 when the table shows more than three
		// columns. The third value is followed by a comma and then the line break; without it,
		// only a line break follows the second value.
		final int columnCount = table.getColumnCount();
		for (int i = 0; i < model.getRowCount(); i++) {
			final int convertedFirstIndex = table.convertColumnIndexToModel(1);
			final int convertedSecondIndex = table.convertColumnIndexToModel(2);
			final Object firstColumnValue = model.getValueAt(i, convertedFirstIndex);
			final Object secondColumnValue = model.getValueAt(i, convertedSecondIndex);
			writeValue(firstColumnValue, writer, COMMA_SEPERATOR, Unit.Kbps.name());
			writeValue(secondColumnValue, writer, COMMA_SEPERATOR, Unit.Kbps.name());
			if (columnCount > 3) {
				final int convertedThirdIndex = table.convertColumnIndexToModel(3);
				final Object thirdColumnValue = model.getValueAt(i, convertedThirdIndex);
				writeValue(thirdColumnValue, writer, COMMA_SEPERATOR + LINE_SEPARATOR, Unit.Kbps.name());
			}
			else
				writer.write(LINE_SEPARATOR);
		}
	}

	/**
	 * Nulls and negative Float values become empty fields. Non-negative Floats get the unit
	 * suffix, so 12.5 with Kbps becomes "12.5 Kbps,". IP beans are written as their formatted
	 * address, and any other value uses its toString.
	 */
	private void writeValue(final Object value, final FileWriter writer, final String separator, final String unit) throws IOException {
		if (value == null)
			writer.write("" + separator);
		else if (value instanceof Float) {
			final Float floatValue = Float.valueOf(value.toString());
			if (floatValue < 0)
				writer.write("" + separator);
			else
				writer.write(floatValue + " " + unit + separator);
		}
		else if (value instanceof NFIpAddressBean) {
			writer.write(((NFIpAddressBean) (value)).getIpAddress().format() + separator);
		}
		else
			writer.write(value + separator);
	}

}
