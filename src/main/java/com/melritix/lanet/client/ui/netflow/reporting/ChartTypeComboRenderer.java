/*
 * Shows each ChartType in a list or combo box by its display name, while the default renderer
 * supplies the selection and focus colours.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.commons.core.netflow.report.ChartType;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ChartTypeComboRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		// Every list value must be a ChartType, or this cast throws ClassCastException.
		ChartType chartType = (ChartType) value;
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		label.setText(chartType.getDisplayName());
		return label;
	}
}
