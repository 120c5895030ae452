/*
 * Renders Boolean table cells as centered checkboxes, and in a ChartingFlexFlowTable it tints each
 * row's checkbox with the color the table gives that row's flow. A null value gets a blank opaque
 * label instead. The constructor registers the instance with JIDE's CellRendererManager for
 * Boolean under the checkbox editor context.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class NFCheckboxCellRenderer extends BooleanCheckBoxCellRenderer {

	public NFCheckboxCellRenderer() {
		// Registering in the constructor ties this renderer to Boolean cells that are looked up
		// with the checkbox editor context.
		CellRendererManager.registerRenderer(Boolean.class, this, BooleanCheckBoxCellEditor.CONTEXT);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value != null) {
			JCheckBox component = (JCheckBox) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			component.setSelected((Boolean) value);
			component.setHorizontalAlignment(SwingConstants.CENTER);
			if (table instanceof ChartingFlexFlowTable) {
				ChartingFlexFlowTable chartingTable = (ChartingFlexFlowTable) table;
				// The view row is first mapped through the table; if a FilterableTableModel is in
				// the wrapper chain, its mapping replaces that result.
				int actualRowIndex = chartingTable.getActualRowAt(row);

				TableModel nestedModel = TableModelWrapperUtils.getActualTableModel(table.getModel(), FilterableTableModel.class);
				if (nestedModel != null) {
					FilterableTableModel filterModel = (FilterableTableModel) nestedModel;
					actualRowIndex = filterModel.getActualRowAt(row);
				}

				ChartingFlexFlowTableModel tableModel = (ChartingFlexFlowTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), ChartingFlexFlowTableModel.class);
				// The flow id comes from the underlying charting model at the mapped row, so view
				// row 2 filtered down from model row 7 reads row 7.
				UUID flowId = tableModel.getFlowIdAt(actualRowIndex);
				Color color = chartingTable.getColorForFlow(flowId);
				// A null color keeps the background the parent renderer set.
				if (color != null) {
					component.setBackground(color);
				}
			}
			return component;
		} else {
			JLabel jLabel = new JLabel();
			jLabel.setOpaque(true);
			if (isSelected) {
				jLabel.setBackground(table.getSelectionBackground());
			} else {
				jLabel.setBackground(table.getBackground());
			}
			return jLabel;
		}
	}
}
