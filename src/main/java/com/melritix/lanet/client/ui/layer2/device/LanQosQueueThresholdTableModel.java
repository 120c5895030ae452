/*
 * Holds one device's QoS queue-threshold records for the table. setData replaces the full set and
 * setFilter replaces the active filters, and both rebuild a separate filtered copy that every row
 * count, cell and export reads. A row is a position in that copy's iteration order, and the
 * interface name and port type of each cell are looked up on every call in the historical device
 * info service. saveData writes the filtered rows as comma-separated text with the table's
 * headers.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.QosQueueThreshold;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdKey;
import com.melritix.lanet.commons.domain.QosNodeStatus;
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
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanQosQueueThresholdTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {
	
	private static final Logger LOGGER = LogManager.getLogger();
	   
	/**
	 * Complete data from the last setData call; it is never shown directly, only copied into the
	 * filtered view.
	 */
	private final QosQueueThresholdData qosQueueThresholdData;
	
	/**
	 * What the table displays; only filter() changes it, after each setData or setFilter.
	 */
	private final QosQueueThresholdData filteredQosQueueThresholdData;
	private final List<LanQosQueueThresholdFilter> filters = new ArrayList<>();
	
	private final DeviceSerial deviceSerial;
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	
	public LanQosQueueThresholdTableModel(DeviceSerial deviceSerial, HistoricalDeviceInfoService historicalDeviceInfoService) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		
		this.deviceSerial = deviceSerial;
		this.historicalDeviceInfoService = historicalDeviceInfoService;
		
		this.qosQueueThresholdData = new QosQueueThresholdData(this.deviceSerial);
		this.filteredQosQueueThresholdData = new QosQueueThresholdData(this.deviceSerial);
	}

	@Override
	public String getColumnName(int column) {
		// The column index is the enum ordinal, so reordering the enum constants reorders the
		// model columns.
		return LanQosQueueThresholdTableColumn.values()[column].getDisplayName();
	}

	@Override
	public int getRowCount() {
		if (filteredQosQueueThresholdData != null) {
			int rowCount = filteredQosQueueThresholdData.size();
			return rowCount;
		}
		return 0;
	}

	@Override
	public int getColumnCount() {
		return LanQosQueueThresholdTableColumn.values().length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Copies the filtered values into a list on each call to reach the row by position; an
		// index at or past getRowCount throws IndexOutOfBoundsException from the list.
		List<QosQueueThreshold> list = new ArrayList<QosQueueThreshold>();
		list.addAll(filteredQosQueueThresholdData.values());
		QosQueueThreshold qosQueueThreshold = list.get(rowIndex);
		
		LanQosQueueThresholdTableColumn column = LanQosQueueThresholdTableColumn.values()[columnIndex];
		
		return getValueAt(column, qosQueueThreshold, false);
	}
	
	/**
	 * isString selects the export form: true gives the plain interface name for CSV, and false
	 * gives the wrapper the table's renderer unwraps.
	 */
	public Object getValueAt(LanQosQueueThresholdTableColumn column, QosQueueThreshold qosQueueThreshold, boolean isString) {
		
		switch (column) {
		case INTERFACE_NAME:
			
			String interfaceName = historicalDeviceInfoService.getInterfaceName(deviceSerial, qosQueueThreshold.getIfIndex());
			
			if (interfaceName != null) {
				if (isString) {
					return interfaceName;
				} else {
					return new InterfaceNameAndStatus(interfaceName, QosNodeStatus.NORMAL);
				}
			} else {
				// Falls back to the raw ifIndex as text in both modes when the service has no name
				// for it.
				return String.valueOf(qosQueueThreshold.getIfIndex());
			}
			
		case PORT_TYPE:
			
			HistoricalInterfaceInfo interfaceInfo =
					historicalDeviceInfoService.getHistoricalInterfaceInfo(deviceSerial, qosQueueThreshold.getIfIndex());
			
			if (interfaceInfo != null) {
				if (interfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.TRUNK_PORT) {
					return "Trunk";
				} else if (interfaceInfo.getLanPortType() == HistoricalInterfaceInfo.LanPortType.ACCESS_PORT) {
					return "Access";
				}
			}
			// Empty when no interface info is stored or the port is neither trunk nor access.
			return "";
			
		case TRUST:	return qosQueueThreshold.getTrustStateString();
		case DIRECTION: return qosQueueThreshold.getDirectionString();
		case QUEUE:	return qosQueueThreshold.getQueueNumber();
		case THRESHOLD:	return qosQueueThreshold.getThresholdNumber();
		case TOTAL_DROPS: return qosQueueThreshold.getCurrentDropPackets();
		case DROP_RATE:	return qosQueueThreshold.getDropPacketsPerSecond();
		case COS_MAP: return qosQueueThreshold.getCosValueString();
		case DSCP_RANGE: return qosQueueThreshold.getDscpValueString();
		default:
			throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
		}
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		
		// Every column ends up left-aligned, including the numeric ones, because the switch sets
		// the same alignment again.
		CellStyle cellStyle = new CellStyle();
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		
		final LanQosQueueThresholdTableColumn column = LanQosQueueThresholdTableColumn.values()[columnIndex];
		switch (column) {
			case TOTAL_DROPS:
			case DROP_RATE:
				cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
				break;
			default:
				break;
		}
		
		return cellStyle;
	}

	@Override
	public boolean isCellStyleOn() {
		return true;
	}
	
	/**
	 * Copies the given entries into the model's own map instead of keeping the caller's object,
	 * then rebuilds the filtered view.
	 */
	public void setData(QosQueueThresholdData qosQueueThresholdData) {
		this.qosQueueThresholdData.clear();
		this.qosQueueThresholdData.putAll(qosQueueThresholdData);
		filter();
	}
	
	/**
	 * An empty list shows all rows.
	 */
	public void setFilter(List<LanQosQueueThresholdFilter> filters) {
		this.filters.clear();
		this.filters.addAll(filters);
		filter();
	}
	
	private void filter() {
		
		filteredQosQueueThresholdData.clear();
		
		if (filters.size() == 0) {
			filteredQosQueueThresholdData.putAll(qosQueueThresholdData);
		} else {
			
			for (Map.Entry<QosQueueThresholdKey, QosQueueThreshold> entry : qosQueueThresholdData.entrySet()) {
				
				// Filters combine as a union, so an entry is kept if it matches any listed filter.
				// With QUEUE_DROPS and INBOUND_QUEUE, an outbound queue with 3 drops is kept and
				// an outbound queue with 0 drops is not.
				for (LanQosQueueThresholdFilter filter : filters) {
					
					boolean shouldPut = false;
					
					shouldPut |= filter == LanQosQueueThresholdFilter.QUEUE_DROPS &&
							entry.getValue().getCurrentDropPackets() > 0;
					// PRIORITY_QUEUE matches only when the record has exactly one COS mapping and
					// its key is 5.
					shouldPut |= filter == LanQosQueueThresholdFilter.PRIORITY_QUEUE &&
							entry.getValue().getCosToDscpMappings().size() == 1 && entry.getValue().getCosToDscpMappings().containsKey(5);
					// A key direction of 1 counts as inbound and 2 as outbound.
					shouldPut |= filter == LanQosQueueThresholdFilter.INBOUND_QUEUE &&
							entry.getKey().getDirection() == 1;
					shouldPut |= filter == LanQosQueueThresholdFilter.OUTBOUND_QUEUE &&
							entry.getKey().getDirection() == 2;
					
					if (shouldPut) {
						// An entry that matches several filters is put again under the same key,
						// so it still appears once.
						filteredQosQueueThresholdData.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		
		LanQosQueueThresholdTableColumn column = LanQosQueueThresholdTableColumn.values()[columnIndex];
		
		switch(column) {
		case INTERFACE_NAME:
			return InterfaceNameAndStatus.class;
		case TOTAL_DROPS:
			return Long.class;
		case DROP_RATE:
			return Double.class;
		default:
			return String.class;
		}
	}
	
	@Override
	public void update(ModelEvent event) {}
	
	/**
	 * Writes a header line of column display names, then one comma-joined line per filtered row in
	 * model order, not the view's sort order, as UTF-8 with the platform line separator.
	 */
	protected void saveData(Window parent, File file) {
		
		String lf = System.getProperty("line.separator");
		try (OutputStream out = new FileOutputStream(file);
			 Writer writer = new OutputStreamWriter(out, "utf-8")) {
			
			for (int c = 0; c < getColumnCount(); c++) {
				writer.write(getColumnName(c));
				if (c < getColumnCount() - 1) {
					writer.write(',');
				}
			}

			writer.write(lf);
			
			List<QosQueueThreshold> list = new ArrayList<QosQueueThreshold>();
			list.addAll(filteredQosQueueThresholdData.values());
			
			for (int r = 0; r < getRowCount(); r++) {
				for (int c = 0; c < getColumnCount(); c++) {
					QosQueueThreshold qosQueueThreshold = list.get(r);
					
					LanQosQueueThresholdTableColumn column = LanQosQueueThresholdTableColumn.values()[c];
					
					String value = String.valueOf(getValueAt(column, qosQueueThreshold, true));
					
					// A value containing a comma is wrapped in double quotes, so a COS map of 1,2
					// is written as "1,2" and stays one field.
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
		} catch (IOException e) {
			// try-with-resources has already closed both streams here; the error is shown to the
			// user and not rethrown.
			JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
		}
	}
}
