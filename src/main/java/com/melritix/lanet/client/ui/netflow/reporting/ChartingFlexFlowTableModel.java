/*
 * Table model that puts a Boolean "charted" checkbox column in front of the reporting columns.
 * Column 0 reads and toggles a per-flow state map keyed by flow ID, and each toggle is announced
 * to ChartingTableModelListeners. Every other column index is shifted down by one before the
 * superclass fields are used. saveData exports columns 1 and up as CSV, adding units to some
 * values according to the column name.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;

public class ChartingFlexFlowTableModel extends ReportingFlexFlowTableModel {

	/**
	 * A flow with no entry here shows null in column 0 and is not editable. An entry appears once
	 * setChartedFlows marks the flow, and setValueAt then flips it.
	 */
	private Map<UUID, Boolean> flowChartedStates = new HashMap<>();
	private Set<ChartingTableModelListener> listeners = new HashSet<>();

	public ChartingFlexFlowTableModel(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
		this(null, flexFlowTemplateConfiguration);
	}

	public ChartingFlexFlowTableModel(ClientServices clientServices, FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
		super(clientServices, flexFlowTemplateConfiguration);
		ValidationUtils.checkNull(flexFlowTemplateConfiguration);
		setFlexFlowTemplateConfiguration(flexFlowTemplateConfiguration);
	}

	@Override
	public String getColumnName(int column) {
		// Column 0 has an empty header. Other columns are offset: for example, view column 3 takes
		// the superclass name of column 2.
		if (column == 0) {
			return "";
		}
		return super.getColumnName(column - 1);
	}

	@Override
	public int getColumnCount() {
		return super.getColumnCount() + 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			NetFlowEntry flow = getFlowAtRowIndex(rowIndex);
			if (flow == null) {
				return null;
			}
			Boolean enabled = flowChartedStates.get(flow.getId());
			return enabled;
		}
		// The entries are copied into a list so they can be indexed by row.
		ArrayList<NetFlowEntry> list = new ArrayList<>(getNetFlowEntries());
		NetFlowEntry entry = list.get(rowIndex);
		FlexFlowTemplateField column = getFields().get(columnIndex - 1);
		Object valueAt = getValueAt(column, entry);
		return valueAt;
	}

	@Override
	public FlexFlowTemplateField getFlexFlowTemplateFieldFor(int colIndex) {
		if (colIndex == 0) {
			return null;
		}
		return getFields().get(colIndex - 1);
	}

	@Override
	public String getStringValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return null;
		}
		ArrayList<NetFlowEntry> list = new ArrayList<>(getNetFlowEntries());
		NetFlowEntry netFlowEntry = list.get(rowIndex);
		FlexFlowTemplateField column = getFields().get(columnIndex - 1);
		return NFEntryUtil.getStringValueAt(Locale.getDefault(), column, netFlowEntry, getFlexFlowOptionsManager(), getFlexFlowFieldProcessing(),
				getCurrentFlexFlowConfiguration(), getClientServices().getCustomApplicationResolver(), getClientServices().getPortAssignmentsManager(),
				getClientServices().getClientPreferences(), getClientServices().getIpAddressProperties());
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Reporting Boolean for column 0 makes JTable pick a Boolean renderer for the checkboxes.
		if (columnIndex == 0) {
			return Boolean.class;
		}
		FlexFlowTemplateField column = getFields().get(columnIndex - 1);
		return column.getReturnType();
	}

	/**
	 * Writes CSV without the checkbox column. Names and values containing a comma, double quote or
	 * line break are wrapped in double quotes, and write errors are shown in a dialog.
	 */
	@Override
	protected void saveData(Window parent, File file) {
		try {
			// Rows end with the platform line separator, for example "\r\n" on Windows.
			String lf = System.getProperty("line.separator");
			try (OutputStream out = new FileOutputStream(file);
					Writer writer = new OutputStreamWriter(out, "utf-8")) {
			// The loop starts at 1 to leave out the checkbox column. A comma goes between names
			// but not after the last one.
			for (int c = 1; c < getColumnCount(); c++) {
				writer.write(StringEscapeUtils.escapeCsv(getColumnName(c)));
				if (c < getColumnCount() - 1) {
					writer.write(',');
				}
			}

			writer.write(lf);
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 1; c < getColumnCount(); c++) {
					// getColumnName(c) gives the same shifted name that getStringValueAt used, so
					// each value is formatted for its own field.
					String value = getFormattedStringValue(getStringValueAt(r, c), getColumnName(c));
					if (value == null) {
						value = "";
					}
					writer.write(StringEscapeUtils.escapeCsv(value));
					if (c < getColumnCount() - 1) {
						writer.write(',');
					}
				}
				writer.write(lf);
			}
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Marks the given flows as charted, even before they are present in the model.
	 * @param flowIds ids of the charted flows
	 */
	public void setChartedFlows(Set<UUID> flowIds) {
		// Only sets entries to true; entries for flows not in the set are left as they are.
		for (UUID uuid : flowIds) {
			flowChartedStates.put(uuid, true);
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// An existing state is inverted and the new value is sent to listeners, so true becomes
		// false and listeners receive false. A flow with no entry is stored as false.
		if (columnIndex == 0) {
			NetFlowEntry flow = getFlowAtRowIndex(rowIndex);
			UUID flowId = flow.getId();
			if (flowChartedStates.containsKey(flowId)) {
				Boolean enabled = flowChartedStates.get(flowId);
				flowChartedStates.put(flowId, !enabled);
				fireFlowCheckedChanged(flowId, !enabled);
			} else {
				flowChartedStates.put(flowId, false);
				fireFlowCheckedChanged(flowId, false);
			}
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// getValueAt returns null for rows whose flow has no charted state or is not found, so
		// those checkboxes cannot be edited.
		if (columnIndex == 0 && getValueAt(rowIndex, columnIndex) != null) {
			return true;
		}
		return false;
	}

	public void addChartingTableModelListener(ChartingTableModelListener listener) {
		listeners.add(listener);
	}

	public void removeChartingTableModelListener(ChartingTableModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners sit in a HashSet, so the call order is unspecified and the same listener object is
	 * registered only once.
	 */
	private void fireFlowCheckedChanged(UUID flowId, boolean checked) {
		for (ChartingTableModelListener listener : listeners) {
			listener.flowChecked(flowId, checked);
		}
	}

	private String getFormattedStringValue(String value, String columnName) {
		// A null value or the "-" placeholder is returned as is, without unit formatting.
		ValidationUtils.checkEmptyString(columnName);
		if (value == null || value.equals("-")) {
			return value;
		}

		String valueWithUnits;
		switch (columnName) {
		case "Total Flows":
			valueWithUnits = value;
			break;
		case "Total Bytes":
			valueWithUnits = value;
			break;
		case "Total Packets":
			valueWithUnits = value;
			break;
		case "Average Bit Rate":
		case "Output Bit Rate":
			// The value string is parsed as a double and then formatted by NFResources into a
			// bits-per-second string.
			valueWithUnits = NFResources.formatBPS(Double.valueOf(value).floatValue());
			break;
		case "Average Packet Rate":
			// For example, "1234.5" becomes "1234.50 pps"; the decimal separator follows the
			// default locale.
			valueWithUnits = new DecimalFormat("##0.00").format(Double.valueOf(value)) + " pps";
			break;
		case "Peak Bit Rate":
		case "Input Bit Rate":
			valueWithUnits = NFResources.formatBPSChart(Double.valueOf(value).floatValue());
			break;
		case "Peak Packet Rate":
			valueWithUnits = value + " pps";
			break;
		default:
			valueWithUnits = value;
			break;
		}
		return valueWithUnits;
	}
}
