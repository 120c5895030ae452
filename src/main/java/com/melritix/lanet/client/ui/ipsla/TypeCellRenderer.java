/*
 * Renders IpSla.Type values by their display name, and leaves every other value to the default
 * table renderer.
 */
package com.melritix.lanet.client.ui.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TypeCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
			final int column) {
		// Passing the display name to super keeps the default selection and focus styling and
		// changes only the text.
		if (value instanceof IpSla.Type) {
			final IpSla.Type ipslaType = (IpSla.Type) value;
			final JLabel label = (JLabel) super.getTableCellRendererComponent(table, ipslaType.getDisplayName(), isSelected, hasFocus, row, column);
			return label;
		}

		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
