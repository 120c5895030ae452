/*
 * Renders a destination table cell with a coloured swatch icon taken from the chart legend,
 * matched by the row's device and interface names. Rows whose interface is Total show only their
 * text.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class InterfaceTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * A private copy of the caller's map, so later changes to that map do not change the colours
	 * shown.
	 */
	private final Map<String, Color> legendColorsMap = new HashMap<String, Color>();

	public InterfaceTableCellRenderer(Map<String, Color> legendColorsMap) {
		super();
		this.legendColorsMap.putAll(legendColorsMap);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, 
			Object value,
			boolean isSelected, 
			boolean hasFocus, 
			int row,
			int col) {

		JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

		String interNameColumnName = QosDestinationTableModel.ColumnNames.INTERFACE_NAME.getDisplayName();
		String interfaceName = table.getValueAt(row, getColumnIndex(table, interNameColumnName)).toString();
		if (interfaceName.equals("Total")) {
			label.setIcon(null);
			label.setText(value.toString());
			return label;
		}

		String deviceColumnName = QosDestinationTableModel.ColumnNames.DEVICE.getDisplayName();
		String deviceName = table.getValueAt(row, getColumnIndex(table, deviceColumnName)).toString();
		// The key joins device and interface, e.g. device R1 and interface Gi0/1 give "R1 -
		// Gi0/1"; a key not in the map leaves the cell without an icon.
		String seriesName = String.format("%s - %s", deviceName, interfaceName);

		addColorIcon(label, seriesName);
		label.setText(value.toString());
		return label;
	}

	/**
	 * Finds a column by its header text in view order and returns -1 when no header matches.
	 */
	private static int getColumnIndex(JTable table, String columnName) {

		for (int index = 0; index < table.getColumnCount(); index++) {

			if (table.getColumnModel().getColumn(index).getHeaderValue().equals(columnName)) {
				return index;
			}
		}
		return -1;
	}

	private void addColorIcon(JLabel label, String key) {

		Color color = legendColorsMap.get(key);

		if (color == null) {
			label.setIcon(null);
			return;
		}

		// A new colourised swatch icon is built on every render call.
		Image img = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage();
		ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(img, color));
		label.setIcon(colorIcon);
	}
}
