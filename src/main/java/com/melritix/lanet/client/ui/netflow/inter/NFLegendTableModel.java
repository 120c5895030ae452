/*
 * Backs the NetFlow legend table for one interface and direction. Each row is an NFInterfaceBean
 * stored under its id, and the columns, headers and value types follow the chart type that the
 * owning table reports. Column 0 shows whether a row's key is among the selected top-N keys in the
 * controller's interface state. addTopN and removeTopN change that state through an update request
 * and then ask view subscribers to refresh the chart.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceParams;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class NFLegendTableModel extends AbstractTableModel {
	private final NFInterfaceLegendTable table;
	/**
	 * Legend rows keyed by id; as a HashMap its value order decides row order, and that order can
	 * shift when ids are added or removed.
	 */
	private Map<String, NFInterfaceBean> beanMap = new HashMap<>();
	/**
	 * Header labels per chart type, indexed by model column; the IP types have three entries
	 * because they lack a name column, so their bit-rate label sits at index 2 instead of 3.
	 */
	private Map<NetFlowChartType, List<String>> headerMap = new HashMap<>();
	private final NFInterfaceController controller;
	private final String interfaceName;
	private final NFFlowInterface direction;

	public NFLegendTableModel(NFInterfaceLegendTable table,
			NFInterfaceController controller,
			String interfaceName, NFFlowInterface direction, NetFlowChartType chartType) {
		this.table = table;
		this.controller = controller;
		this.interfaceName = interfaceName;
		this.direction = direction;
		initHeaderMap();
	}

	private void initHeaderMap() {
		String bitRateName = "Current";
		// Column 0 has an empty label because it holds the top-N checkbox.
		String[] dscpArray = new String[] {"", "TOS", "DSCP", bitRateName};
		headerMap.put(NetFlowChartType.DSCP, Arrays.asList(dscpArray));
		String[] portArray = new String[] {"", "Port", "Name", bitRateName};
		headerMap.put(NetFlowChartType.Port, Arrays.asList(portArray));
		String[] sourceArray = new String[] {"", NetFlowChartType.SourceIP.toString(), bitRateName};
		headerMap.put(NetFlowChartType.SourceIP, Arrays.asList(sourceArray));
		String[] destArray = new String[] {"", NetFlowChartType.DestinationIP.toString(), bitRateName};
		headerMap.put(NetFlowChartType.DestinationIP, Arrays.asList(destArray));
	}

	/**
	 * Brings the view columns in line with the table's current chart type before relabelling them;
	 * fireTableStructureChanged then makes the table reread column count and names.
	 */
	public void initHeaders() {
		switch (table.getChartType()) {
			case DestinationIP:
			case SourceIP:
				// For the IP types the name column is removed if present, and bit rate is
				// relabelled at the shifted index from getColumnIndex.
				if (hasNameColumn()) {
					int nameColumnIndex = getColumnIndex(NFInterfaceColumns.NAME);
					table.removeColumn(nameColumnIndex);
				}
				int bitRateColumnIndex = getColumnIndex(NFInterfaceColumns.BIT_RATE);
				setColumnHeader(NFInterfaceColumns.AGGREGATE_KEY.getIndex());
				setColumnHeader(bitRateColumnIndex);
				break;
			case Port:
			case DSCP:
				setColumnHeader(NFInterfaceColumns.AGGREGATE_KEY.getIndex());
				// Port and DSCP need the name column, so it is re-created from its model index
				// when the view has only three columns.
				if (!hasNameColumn()) {
					int columnIndex = getColumnIndex(NFInterfaceColumns.NAME);
					table.addColumn(new TableColumn(columnIndex));
				}
				setColumnHeader(NFInterfaceColumns.NAME.getIndex());
				setColumnHeader(NFInterfaceColumns.BIT_RATE.getIndex());
				break;
			default:
				break;
		}
		fireTableStructureChanged();
	}

	private void setColumnHeader(int columnIndex) {
		// Columns not in the view are skipped; the label is looked up by model index, so that
		// index must fall within the chart type's header list.
		if (table.hasColumn(columnIndex)) {
			List<String> names = headerMap.get(table.getChartType());
			TableColumn column = table.getColumn(columnIndex);
			column.setHeaderValue(names.get(columnIndex));
		}
	}

	/**
	 * More than three view columns means the name column is present, since only Port and DSCP use
	 * four.
	 */
	private boolean hasNameColumn() {
		if (table.getColumnCount() > 3) {
			return true;
		}
		return false;
	}

	@Override
	public int getRowCount() {
		return beanMap.keySet().size();
	}

	@Override
	public int getColumnCount() {
		switch (table.getChartType()) {
		case SourceIP:
		case DestinationIP:
			return 3;
		case Port:
		case DSCP:
			return 4;
		default:
			throw new IllegalArgumentException("The chart type is not supported: " + table.getChartType());
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= beanMap.size()) {
			return null;
		}
		// The map values are copied into a list on every call, so row i is the i-th value in the
		// map's current iteration order.
		List<NFInterfaceBean> beans = new ArrayList<>(beanMap.values());
		NFInterfaceBean bean = beans.get(rowIndex);
		switch (columnIndex) {
			case 0:
				// Read live from the controller's interface state, so the checkbox follows addTopN
				// and removeTopN without touching the bean.
				NFInterfaceStateBean stateBean = controller.getInterfaceState(new NFInterfaceParams(interfaceName, direction));
				return stateBean.getSelectedTopNKeys().contains(bean.getKey());
			case 1:
				if (table.getChartType() == NetFlowChartType.SourceIP || table.getChartType() == NetFlowChartType.DestinationIP) {
					if (bean.getIpAddressBean() == null) {
						return bean.getKey();
					}
					return bean.getIpAddressBean();
				}
				// Port keys are parsed to Integer to match getColumnClass, e.g. key "443" gives
				// 443; a non-numeric key gives an empty string.
				if (table.getChartType() == NetFlowChartType.Port) {
					try {
						return Integer.valueOf(bean.getKey());
					} catch (NumberFormatException e) {
						return "";
					}
				}
				return bean.getKey();
			// Column 2 holds name data for Port and DSCP but the bit rate for the IP types, which
			// have no name column.
			case 2:
				if (table.getChartType() == NetFlowChartType.Port) {
					return bean.getPortApplication();
				}
				if (table.getChartType() == NetFlowChartType.DSCP) {
					return bean.getDscp();
				}
				return bean.getBitRate();
			case 3:
				return bean.getBitRate();
			default:
				throw new IllegalArgumentException("The column index is not supported: " + columnIndex);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Cases fall through on purpose to the checks of the following columns
		switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				if (table.getChartType() == NetFlowChartType.Port) {
					return Integer.class;
				} else if (NetFlowChartType.DestinationIP.equals(table.getChartType()) ||
						   NetFlowChartType.SourceIP.equals(table.getChartType())) {
					return NFIpAddressBean.class;
				}
			// A case that does not return runs the next case's check; e.g. SourceIP column 2
			// returns Float, and a column matching no check ends at String.
			case 2:
				if (NetFlowChartType.DestinationIP.equals(table.getChartType()) ||
					NetFlowChartType.SourceIP.equals(table.getChartType())) {
					return Float.class;
				}
			case 3:
				if (NetFlowChartType.DSCP.equals(table.getChartType()) ||
					NetFlowChartType.Port.equals(table.getChartType())) {
					return Float.class;
				}
			default:
				return String.class;
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		List<String> columnNames = headerMap.get(table.getChartType());
		if (columnIndex < columnNames.size()) {
			return columnNames.get(columnIndex);
		}
		return "";
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == NFInterfaceColumns.FILTER.getIndex()) {
			return true;
		}
		return false;
	}

	public void removeLegend(String id) {
		beanMap.remove(id);
	}

	public List<String> getLegendIds() {
		return new ArrayList<>(beanMap.keySet());
	}

	public void addLegend(String id) {
		// A new legend starts as a placeholder bean with zero values until updateLegend replaces
		// it under the same id; none of these legend methods fires a table event.
		NFInterfaceBean bean = new NFInterfaceBean(id, 0L, 0L, 0.0F);
		beanMap.put(id, bean);
	}

	public void updateLegend(String id, NFInterfaceBean bean) {
		beanMap.put(id, bean);
	}

	public boolean hasLegend(String id) {
		return beanMap.containsKey(id);
	}

	public void clear() {
		beanMap.clear();
	}

	/**
	 * Changes the key list taken from the current state, stores it back on the bean and sends it
	 * via executeSync before publishing the refresh event.
	 */
	public void addTopN(String id) {
		NFInterfaceParams params = new NFInterfaceParams(interfaceName, direction);
		NFInterfaceStateBean bean = controller.getInterfaceState(params);
		List<String> keys = bean.getSelectedTopNKeys();
		keys.add(id);
		bean.setTopNKeys(keys);
		NFRequest request = new NFInterfaceUpdateStateRequest(this, NFCommands.INTERFACE_UPDATE_STATE, params, bean);
		controller.executeSync(request);
		refreshChart();
	}

	/**
	 * List.remove drops the first occurrence of id; an unselected id leaves the keys unchanged but
	 * still sends the request and the refresh.
	 */
	public void removeTopN(String id) {
		NFInterfaceParams params = new NFInterfaceParams(interfaceName, direction);
		NFInterfaceStateBean bean = controller.getInterfaceState(params);
		List<String> keys = bean.getSelectedTopNKeys();
		keys.remove(id);
		bean.setTopNKeys(keys);
		NFRequest request = new NFInterfaceUpdateStateRequest(this, NFCommands.INTERFACE_UPDATE_STATE, params, bean);
		controller.executeSync(request);
		refreshChart();
	}

	private void refreshChart() {
		NFViewEvent event = new NFViewEvent(this, NFViewEvents.INTERFACE_REFRESH_CHART);
		controller.updateViewSubscribers(event);
	}

	public boolean hasTopN(String id) {
		NFInterfaceStateBean bean = controller.getInterfaceState(new NFInterfaceParams(interfaceName, direction));
		return bean.getSelectedTopNKeys().contains(id);
	}

	/**
	 * Maps a logical column to its model index; bit rate moves one place left for the IP chart
	 * types because their name column is absent.
	 */
	public int getColumnIndex(NFInterfaceColumns column) {
		switch (column) {
			case FILTER:
			case AGGREGATE_KEY:
			case NAME:
				return column.getIndex();
			case BIT_RATE:
				if (NetFlowChartType.DestinationIP.equals(table.getChartType()) ||
					NetFlowChartType.SourceIP.equals(table.getChartType())) {
					return column.getIndex() - 1;
				}
				return column.getIndex();
		}
		throw new IllegalArgumentException("The column type is not supported: " + column);
	}
}
