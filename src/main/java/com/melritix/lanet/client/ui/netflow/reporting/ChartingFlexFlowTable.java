/*
 * Reporting table whose first column holds checkboxes that choose which flows are charted. It also
 * holds the colour assigned to each charted flow ID. setColorsMap marks the map's keys as charted
 * in the model before storing the map, so the checkboxes and the colours refer to the same flows.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.IFilterableTableModel;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ChartingFlexFlowTable extends ReportingFlexFlowTable {

	private ChartingFlexFlowTableModel tableModel;
	/**
	 * Starts empty, so getColorForFlow returns null until setColorsMap is called.
	 */
	private Map<UUID, Color> colorsMap = new HashMap<>();

	public ChartingFlexFlowTable(ChartingFlexFlowTableModel tableModel) {
		super(tableModel);
		this.tableModel = tableModel;
		setDefaultRenderer(Boolean.class, new NFCheckboxCellRenderer());
	}

	public ChartingFlexFlowTable(ChartingFlexFlowTableModel tableModel, IFilterableTableModel filterableTableModel) {
		super(tableModel, filterableTableModel);
		this.tableModel = tableModel;
		setDefaultRenderer(Boolean.class, new NFCheckboxCellRenderer());
	}

	@Override
	protected void setupTableColumns() {
		super.setupTableColumns();

		// Auto-resize is switched off while column 0 is pinned to 30 pixels. It is then set to
		// resize subsequent columns, so later width changes spill into the columns to the right.
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		TableColumnModel columnModel = this.getColumnModel();
		// the first column holds the chart checkboxes
		TableColumn checkColumn = columnModel.getColumn(0);
		checkColumn.setMaxWidth(30);
		checkColumn.setPreferredWidth(30);

		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		checkColumn.setCellEditor(new CheckBoxCellEditor());
		checkColumn.setCellRenderer(new NFCheckboxCellRenderer());
	}

	/**
	 * setChartedFlows only marks keys as true, so flows from an earlier map keep whatever state
	 * they had in the model.
	 */
	public void setColorsMap(Map<UUID, Color> colorMap) {
		tableModel.setChartedFlows(colorMap.keySet());
		colorsMap = colorMap;
	}

	public Color getColorForFlow(UUID flowId) {
		return colorsMap.get(flowId);
	}
}
