package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableScrollPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class BasicIpslaLegendsPanel extends IpslaLegendsPanel<BasicIpslaLegend> {

	public BasicIpslaLegendsPanel(ClientServices services,
			DeviceSerial deviceSerial, String deviceName, boolean historical,
			List<BasicIpslaLegend> legends) {
		super(services, deviceSerial, deviceName, historical, legends);
	}

	@Override
	protected JComponent createTablePanel() {
		// Exactly two fraction digits are shown, so 12.5 is displayed as 12.50.
		df1.setMaximumFractionDigits(2);
		df1.setMinimumFractionDigits(2);

		// create table model with the current legends
		tableModel = new BasicIpslaLegendTableModel(legends);
		// create scroll pane to display the table
		TableScrollPane scrollPane = new TableScrollPane(tableModel, true);

		/** Creates and  formats the row header table.
		 *  The row header table displays the checkbox and the legend.
		 */
		JTable headerTable = scrollPane.getRowHeaderTable();
		headerTable.setShowGrid(false);
		headerTable.setRowHeight(18);
		//  renderer and editor for the header cells
		TableColumn selectedColumn = headerTable.getColumnModel().getColumn(0);
		// set the standard boolean display size
		selectedColumn.setPreferredWidth(30);
		// The width is set directly as well as the preferred width, so it applies before the next
		// layout pass.
		selectedColumn.setWidth(30);
		// use default renderer and editor used for Boolean columns
		selectedColumn.setCellRenderer(headerTable.getDefaultRenderer(
				Boolean.class));
		// The Boolean renderer and editor make column 0 an editable checkbox.
		selectedColumn.setCellEditor(headerTable.getDefaultEditor(
				Boolean.class));

		TableColumn idColumn = headerTable.getColumnModel().getColumn(1);
		idColumn.setPreferredWidth(50);
		idColumn.setWidth(50);
		//  Use legend renderer to draw color code icon
		idColumn.setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				// ID cells delegate to LEGEND_RENDERER so that they draw the legend colour icon.
				return LEGEND_RENDERER.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
			}
		});

		// Create main table panel
		legendsTable = (SortableTable) scrollPane.getMainTable();
		legendsTable.setNestedTableHeader(true);
		// Reordering is disabled so view column indexes keep matching the fixed index checked in
		// the cell renderer.
		legendsTable.getTableHeader().setReorderingAllowed(false);
		legendsTable.setShowGrid(false);
		// With auto-resize off, every column keeps its 100 px width and the pane scrolls
		// horizontally instead of squeezing the columns.
		legendsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Change selection model
		legendsTable.setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		TableColumn tagColumn = legendsTable.getColumnModel().getColumn(0);
		tagColumn.setPreferredWidth(100);
		tagColumn.setWidth(100);

		// Column 0 was sized above. Every later column also gets a right-aligned renderer.
		for (int i = 1; i < legendsTable.getColumnCount(); i++) {
			TableColumn column = legendsTable.getColumnModel()
					.getColumn(i);
			column.setPreferredWidth(100);
			column.setWidth(100);
			// Override default renderer with renderer aligning to the right
			column.setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(
						JTable table,
						Object value,
						boolean isSelected,
						boolean hasFocus,
						int row,
						int column) {

					JLabel label = (JLabel) super.getTableCellRendererComponent(table,
							value, isSelected, hasFocus, row, column);
					label.setHorizontalAlignment(SwingConstants.RIGHT);

					// Only a Number in view column 1 is formatted with df1. Other cells keep the
					// default text.
					if (value instanceof Number && column == 1) {
						// Format numeric value
						label.setText(""+df1.format((Number) value));
					}
					return label;
				}
			});
		}
		//  add popup menu to toggle selection
		legendsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				// The popup is triggered on release only, because mousePressed does nothing.
				showPopup(me);
			}
		});

		// tell the scroll pane to use table background color for viewport
		scrollPane.getViewport().setBackground(legendsTable.getBackground());
		return scrollPane;
	}

	@Override
	public void updateLegends(IpslaChartsDto chartDto) {
		// Basic Dto from server API
		IpslaBasicChartDto basicDto = chartDto.getBasicDto();
		if (basicDto != null) {
			// A null basic DTO leaves the current legends unchanged.
			tableModel.updateLegends(createLegends(basicDto));
		}
	}

	@Override
	public void close() {
	}

	/**
	 * Creates a new list of legends based on the IP SLA latency data of the
	 * basic Dto.
	 */
	private List<BasicIpslaLegend> createLegends(IpslaBasicChartDto basicDto) {
		// Each latency dataset produces one legend, and the legend shows that dataset's last Y
		// value.
		List<BasicIpslaLegend> newLegends = new ArrayList<BasicIpslaLegend>();
		// Iterate over the latency data and build up the legend set.
		for (IpslaDatasetDto dto : basicDto.getLatency()) {
			BasicIpslaLegend legend = new BasicIpslaLegend(dto.getType(),
					dto.getName(), dto.getTag());
			DataPointDto<Number, Number> point =
					dto.getLastValue(Number.class,Number.class);
			legend.setLatency(point.getY());
			legend.setColor(dto.getColor());
			newLegends.add(legend);
		}
		// When both names parse as integers they sort numerically, so "2" comes before "10".
		// Otherwise they are compared as strings, which puts "10" before "2".
		Collections.sort(newLegends, new Comparator<IpslaLegend>() {
			@Override
			public int compare(IpslaLegend legend1, IpslaLegend legend2) {
				String id1 = legend1.getName();
				String id2 = legend2.getName();

				try {
					int int1 = Integer.parseInt(id1);
					int int2 = Integer.parseInt(id2);

					return int1 - int2;

				} catch (NumberFormatException nfe) {
					return id1.compareTo(id2);
				}

			}
		});

		return newLegends;
	}
}
