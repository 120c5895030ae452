package com.melritix.lanet.client.nbar.custom.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.commons.nbar.custom.UnknownPortInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the unclassified ports of a device. Each refresh keeps the previous data, so the table
 * can show how many packets arrived on a port since the last refresh and at what rate.
 */
public class UnknownProtocolTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = {"Layer 4 Protocol", "Port", "Well Known Application", "Packet Count", "Packets/sec", "Packet Delta"};
	static final int L4_PROTOCOL_COLUMN = 0;
	static final int PORT_COLUMN = 1;
	static final int APPLICATION_COLUMN = 2;
	static final int PACKET_COUNT_COLUMN = 3;
	static final int RATE_COLUMN = 4;
	static final int DELTA_COLUMN = 5;

	private final PortAssignmentsManager portAssignmentsManager;

	private UnclassifiedProtocols oldData;
	private UnclassifiedProtocols currentData;
	private Calendar previousRefreshTime;
	private Calendar lastRefreshTime;

	public UnknownProtocolTableModel(UnclassifiedProtocols oldData, UnclassifiedProtocols currentData, PortAssignmentsManager portAssignmentsManager) {
		ValidationUtils.checkNull(oldData);
		ValidationUtils.checkNull(currentData);
		ValidationUtils.checkNull(portAssignmentsManager);
		this.oldData = oldData;
		this.currentData = currentData;
		this.portAssignmentsManager = portAssignmentsManager;
	}

	/**
	 * Records the time of a refresh; the one recorded before it becomes the start of the interval
	 * that deltas and rates are taken over.
	 */
	public void storeLastRefreshTime(Calendar refreshTime) {
		ValidationUtils.checkNull(refreshTime);
		previousRefreshTime = lastRefreshTime;
		lastRefreshTime = refreshTime;
	}

	/**
	 * @return the seconds between the last two refreshes, or 0 before the second one
	 */
	public double getDeltaTime() {
		if (previousRefreshTime == null || lastRefreshTime == null) {
			return 0;
		}
		return (lastRefreshTime.getTimeInMillis() - previousRefreshTime.getTimeInMillis()) / 1000d;
	}

	public void setOldData(UnclassifiedProtocols oldData) {
		ValidationUtils.checkNull(oldData);
		this.oldData = oldData;
	}

	public void setData(UnclassifiedProtocols currentData) {
		ValidationUtils.checkNull(currentData);
		this.currentData = currentData;
		fireTableDataChanged();
	}

	public UnclassifiedProtocols getCurrentUnclassifiedProtocols() {
		return currentData;
	}

	@Override
	public int getRowCount() {
		return currentData.getUnknownPorts().size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case PORT_COLUMN :
				return Integer.class;
			case PACKET_COUNT_COLUMN :
			case DELTA_COLUMN :
				return Long.class;
			case RATE_COLUMN :
				return Double.class;
			default :
				return String.class;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		final UnknownPortInfo info = currentData.getUnknownPorts().get(rowIndex);
		switch (columnIndex) {
			case L4_PROTOCOL_COLUMN :
				return info.getL4Protocol().getDisplayName();
			case PORT_COLUMN :
				return info.getPortNumber();
			case APPLICATION_COLUMN :
				return getApplicationNames(info.getPortNumber(), info.getL4Protocol());
			case PACKET_COUNT_COLUMN :
				return info.getPacketCount();
			case RATE_COLUMN :
				final double deltaTime = getDeltaTime();
				return deltaTime > 0 ? getPacketDelta(info) / deltaTime : 0d;
			case DELTA_COLUMN :
				return getPacketDelta(info);
			default :
				return null;
		}
	}

	/**
	 * Packets counted since the previous refresh. A port the previous refresh did not list counts
	 * from zero; a counter that went down (debugging restarted) counts from zero as well.
	 */
	private long getPacketDelta(UnknownPortInfo info) {
		final Long oldCount = getOldCounts().get(new Port(info.getPortNumber(), info.getL4Protocol()));
		if (oldCount == null || oldCount > info.getPacketCount()) {
			return info.getPacketCount();
		}
		return info.getPacketCount() - oldCount;
	}

	private Map<Port, Long> getOldCounts() {
		final Map<Port, Long> counts = new HashMap<>();
		for (UnknownPortInfo oldInfo : oldData.getUnknownPorts()) {
			counts.put(new Port(oldInfo.getPortNumber(), oldInfo.getL4Protocol()), oldInfo.getPacketCount());
		}
		return counts;
	}

	private String getApplicationNames(int portNumber, StandardIpProtocol l4Protocol) {
		final List<Application> applications = portAssignmentsManager.getApplications(new Port(portNumber, l4Protocol));
		final StringBuilder names = new StringBuilder();
		if (applications != null) {
			for (Application application : applications) {
				if (names.length() > 0) {
					names.append(", ");
				}
				names.append(application.getName());
			}
		}
		return names.toString();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Writes the table as comma separated values, a header line first. Commas inside values are
	 * replaced by spaces.
	 */
	public void exportData(File file) throws IOException {
		final String lineSeparator = System.getProperty("line.separator");
		try (FileWriter out = new FileWriter(file)) {
			for (int column = 0; column < getColumnCount(); column++) {
				out.write(getColumnName(column) + (column == getColumnCount() - 1 ? lineSeparator : ","));
			}
			for (int row = 0; row < getRowCount(); row++) {
				for (int column = 0; column < getColumnCount(); column++) {
					final Object value = getValueAt(row, column);
					final String text = value == null ? "" : value.toString().replace(',', ' ');
					out.write(text + (column == getColumnCount() - 1 ? lineSeparator : ","));
				}
			}
		}
	}
}
