/*
 * Table model over a list of NBAR query results, with four columns in a fixed order: interface,
 * device host name, application and average Kbps. getColumnName and getValueAt must keep the same
 * index order.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This class models the data used by the NBAR table.
 *
 */
public class NbarTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	
	private static final int NUM_COLUMNS = 4;
	private final SdfConfigManager configManager;
	/**
	 * Held by reference, not copied; every element must be a QosNbarData, or getValueAt throws
	 * ClassCastException.
	 */
	private final List<QosQueryData> nbarData;
	private final boolean showNbarInColumn;

	private enum ColumnNames {
		DEVICE_NAME("Device"), 
		INTERFACE_NAME("Interface"),
		APP_NAME("Application"),
		NBAR_IN("Kbps"),
		NBAR_OUT("Kbps");

		private String headerName;

		ColumnNames(String headerName) {
			this.headerName = headerName;
		}

		public String getDisplayName() {
			return headerName;
		}
	}

	public NbarTableModel(ClientServices services, List<QosQueryData> nbarData,
			boolean showNbarInColumn) {

		ValidationUtils.checkNull(services);
		this.configManager = services.getSdfConfigManager();
		this.nbarData = nbarData;
		this.showNbarInColumn = showNbarInColumn;
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
			case 0:
				return ColumnNames.INTERFACE_NAME.getDisplayName();
			case 1:
				return ColumnNames.DEVICE_NAME.getDisplayName();
			case 2:
				return ColumnNames.APP_NAME.getDisplayName();
			case 3:
				// Both choices display "Kbps", so the flag does not change the visible header
				// text.
				return (showNbarInColumn) ? ColumnNames.NBAR_IN.getDisplayName() : ColumnNames.NBAR_OUT.getDisplayName();
		}
		throw new IllegalArgumentException(
				"Invalid column index.");
	}

	@Override
	public int getColumnCount() {
		return NUM_COLUMNS;
	}

	@Override
	public int getRowCount() {
		return nbarData.size();
	}

	@Override
	public Object getValueAt(int row, int col) {

		final QosNbarData data = (QosNbarData)nbarData.get(row);
		switch (col) {

			case 0:
				// Returns the whole data object rather than a string; InterfaceCellRenderer draws
				// such objects as their interface name.
				return data;

			case 1:
				// Looks up the device by serial on every call; an unknown device shows an empty
				// cell instead of failing.
				DeviceInfo deviceInfo = configManager.getDeviceInfo(data.getDeviceSerial());
				return (deviceInfo == null) ? "" : deviceInfo.getHostName();

			case 2:
				return data.getApplicationName();

			case 3:
				return data.getAverageKbps();
		}

		// Reached for any column index outside 0 to 3.
		throw new IllegalArgumentException("Invalid column index.");
	}
}
