/*
 * Formats interface capacity values for table cells. displayFormat turns a Long into text with a
 * Gbps, Mbps or Kbps suffix, and the renderer applies that text, right-aligned with extra padding,
 * to editable cells only.
 */
package com.melritix.lanet.client.ui.dashboard;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer showing interface capacity
 */
public class InterfaceCapacityRenderer extends DefaultTableCellRenderer {
	
	public static String displayFormat(Long capacity) {
		String s = "";
		if(capacity != null && capacity instanceof Long) {
			// The thresholds treat the value as Kbps: 2500000 gives "2.5 Gbps", 1500 gives "1.5
			// Mbps" and 800 gives "800 Kbps". Zero or a negative value gives an empty string.
			if (capacity >= 1000000) {
				Double d = capacity / 1000000d;
				s = d.toString() + " Gbps";
			}
			else if (capacity >= 1000) {
				Double d = capacity / 1000d;
				s = d.toString() + " Mbps";
			}
			else if (capacity > 0) {
				s = capacity.toString() + " Kbps";
			}
		}
		return s;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

		// Non-editable cells keep the default renderer's text, alignment and border.
		if (table.isCellEditable(rowIndex, columnIndex)) {
			String s = "";
			if(value != null && value instanceof Long) {
				s = displayFormat((Long)value);
			}
			
			((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
			((JLabel) c).setBorder(new CompoundBorder(new EmptyBorder(new Insets(1, 2, 1, 8)), ((JLabel) c).getBorder()));
			((JLabel) c).setText(s);
		}

		return c;
	}

}
