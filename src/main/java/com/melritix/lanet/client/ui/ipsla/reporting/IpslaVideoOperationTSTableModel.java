/*
 * Swing table model that shows a list of IP SLA time-series items, one row per item, across 18
 * columns: a selection checkbox, identifying fields, min/avg/max for latency, jitter and loss,
 * then pass, warning and error counts and records. The constructor fills the header-label map, and
 * its size sets the column count. setItems swaps in the rows and marks every item selected in a
 * map that the checkbox column reads and writes. setServices must be called before the Device
 * column is rendered.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaVideoOperationTSTableModel extends DefaultTableModel {
	
    private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Backing rows; clear() sets this to null, which getRowCount and getValueAt treat as an empty
	 * table.
	 */
	private List<IpslaTimeSeriesItem> items = new ArrayList<>();
	private ClientServices services;

	/**
	 * Column indices, also used as keys in videoColumnToLabel, so header order follows these
	 * numbers.
	 */
	private static int CHECKBOX_COLUMN = 0;
	private static int ID_COLUMN = 1;
	private static int TAG_COLUMN = 2;
	private static int DEVICE_COLUMN = 3;
	private static int DEST_COLUMN = 4;
	public static int LATENCY_MIN_COLUMN = 5;
	private static int LATENCY_AVG_COLUMN = 6;
	private static int LATENCY_MAX_COLUMN = 7;
	private static int JITTER_MIN_COLUMN = 8;
	private static int JITTER_AVG_COLUMN = 9;
	private static int JITTER_MAX_COLUMN = 10;
	private static int LOSS_MIN_COLUMN = 11;
	private static int LOSS_AVG_COLUMN = 12;
	private static int LOSS_MAX_COLUMN = 13;
	private static int VIDEO_PASS_COLUMN = 14;
	private static int VIDEO_WARNING_COLUMN = 15;
	private static int VIDEO_ERROR_COLUMN = 16;
	private static int VIDEO_RECORDS_COLUMN = 17;
	
	/**
	 * These labels repeat across the three metric groups, so columns 5, 8 and 11 all show "Min".
	 */
	private static final String MIN_LABEL = "Min";
	private static final String AVG_LABEL = "Avg";
	private static final String MAX_LABEL = "Max";

	/**
	 * Holds one entry per column index 0 to 17; getColumnCount returns its size, 18.
	 */
	private Map<Integer, String> videoColumnToLabel = new HashMap<>();

	public IpslaVideoOperationTSTableModel() {
		
		super();
		videoColumnToLabel.put(CHECKBOX_COLUMN, "");
		videoColumnToLabel.put(ID_COLUMN, "ID");
		videoColumnToLabel.put(TAG_COLUMN, "Tag");
		videoColumnToLabel.put(DEVICE_COLUMN, "Device");
		videoColumnToLabel.put(DEST_COLUMN, "Destination");
		
		videoColumnToLabel.put(LATENCY_MIN_COLUMN, MIN_LABEL);
		videoColumnToLabel.put(LATENCY_AVG_COLUMN, AVG_LABEL);
		videoColumnToLabel.put(LATENCY_MAX_COLUMN, MAX_LABEL);
		videoColumnToLabel.put(JITTER_MIN_COLUMN, MIN_LABEL);
		videoColumnToLabel.put(JITTER_AVG_COLUMN, AVG_LABEL);
		videoColumnToLabel.put(JITTER_MAX_COLUMN, MAX_LABEL);
		videoColumnToLabel.put(LOSS_MIN_COLUMN, MIN_LABEL);
		videoColumnToLabel.put(LOSS_AVG_COLUMN, AVG_LABEL);
		videoColumnToLabel.put(LOSS_MAX_COLUMN, MAX_LABEL);
		videoColumnToLabel.put(VIDEO_PASS_COLUMN, "Normal");
		videoColumnToLabel.put(VIDEO_WARNING_COLUMN, "Warning");
		videoColumnToLabel.put(VIDEO_ERROR_COLUMN, "Errors");
		videoColumnToLabel.put(VIDEO_RECORDS_COLUMN, "Records");
	}

	public void setServices(ClientServices services) {
		
		// The service is needed for Device column lookups in getValueAt.
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	@Override
	public String getColumnName(int index) {
		// An index with no entry in the map yields a null header.
		return videoColumnToLabel.get(index);
	}
	
	@Override
	public int getRowCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		
	    // An empty or cleared list yields a blank cell before any row lookup is tried.
	    if (items == null || items.size() <= 0)
			return "";
	    
		IpslaTimeSeriesItem item = items.get(row);
		IpSla.Type type = item.getType();

		if (CHECKBOX_COLUMN == column) {
			return selectedMap.get(item);
		} else if (ID_COLUMN == column) {
			return item.getId();
		} else if (TAG_COLUMN == column) {
			return item.getTag();
		} else if (DEVICE_COLUMN == column) {
			// The device name is looked up by serial in the historical device service; a missing
			// entry logs an error and shows a blank cell, on every render of that cell.
			if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(item.getSerial()))
				return services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(item.getSerial()).getDeviceSystemName();
			else {
                LOGGER.error("No historical device information found for " + item.getSerial() + ".");
                return "";
			}
		} else if (DEST_COLUMN == column) {
			return item.getDestination();
		} else if (LATENCY_MIN_COLUMN == column) {
			return item.getLatencySDValue().getMin();
		} else if (LATENCY_AVG_COLUMN == column) {
			return item.getLatencySDValue().getAvg();
		} else if (LATENCY_MAX_COLUMN == column) {
			return item.getLatencySDValue().getMax();
		} else if (JITTER_MIN_COLUMN == column) {
			return item.getJitterSDValue().getMin();
		} else if (JITTER_AVG_COLUMN == column) {
			return item.getJitterSDValue().getAvg();
		} else if (JITTER_MAX_COLUMN == column) {
			return item.getJitterSDValue().getMax();
		} else if (LOSS_MIN_COLUMN == column) {
			return item.getLossSDValue().getMin();
		} else if (LOSS_AVG_COLUMN == column) {
			return item.getLossSDValue().getAvg();
		} else if (LOSS_MAX_COLUMN == column) {
			return item.getLossSDValue().getMax();
		} else if (VIDEO_PASS_COLUMN == column) {
			return item.getPassCount();
		} else if (VIDEO_WARNING_COLUMN == column) {
			return item.getWarningCount();
		} else if (VIDEO_ERROR_COLUMN == column) {
			return item.getErrorCount();
		} else if (VIDEO_RECORDS_COLUMN == column) {
			return item.getRecords();
		} else {
			// Any column outside 0 to 17 throws, and the message names the item's type rather than
			// the column.
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	@Override
	public int getColumnCount() {
		return videoColumnToLabel.size();
	}

	public void clear() {

		// Only the list is dropped; selection entries stay in selectedMap until the next setItems.
		items = null;
	}

	public void setItems(List<IpslaTimeSeriesItem> items) {

		// The list is kept by reference, so later changes to it show up in the table.
		ValidationUtils.checkNull(items);

		this.items = items;

		// Old selections are dropped and every new item starts checked. Items equal by equals and
		// hashCode share one entry, so checking one row checks both.
		this.selectedMap.clear();

		for (IpslaTimeSeriesItem item : items) {
			this.selectedMap.put(item, Boolean.TRUE);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		// Reporting Boolean for column 0 lets JTable draw a checkbox; other columns use
		// DefaultTableModel's Object class.
		case 0:
			return Boolean.class;
		}
		return super.getColumnClass(columnIndex);
	}

	/**
	 * Selection state per item, read by the checkbox column and filled by setItems.
	 */
	private Map<IpslaTimeSeriesItem, Boolean> selectedMap = new HashMap<>();

	@Override
	public void setValueAt(Object value, int row, int column) {

		// Only checkbox edits are stored; writes to other columns are ignored, and the value must
		// be a Boolean for the cast.
		if (column == 0) {
			IpslaTimeSeriesItem item = items.get(row);
			this.selectedMap.put(item, (Boolean) value);
		}
	}

	public List<IpslaTimeSeriesItem> getItems() {
		return this.items;
	}

	public IpslaTimeSeriesItem getItem(int row) {
		return this.items.get(row);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the checkbox column is editable, matching the one column setValueAt stores.
		if (column == 0)
			return true;

		return false;
	}
}
