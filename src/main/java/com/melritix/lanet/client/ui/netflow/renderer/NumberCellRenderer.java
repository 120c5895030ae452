/*
 * Right-aligns numeric table cells. A Number is shown as text from NumberDisplayFormatter in the
 * default locale, on a label obtained from RendererUtils.configureLabel. Any other value goes to
 * the default renderer, which the constructor has already right-aligned.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class NumberCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public NumberCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof Number) {
			String bytes = new NumberDisplayFormatter().getDisplayString(value, Locale.getDefault());
			JLabel label = RendererUtils.configureLabel(table, row, isSelected);
			// Alignment is set again here because the label comes from RendererUtils rather than
			// from this renderer, so the constructor's setting does not carry over to it.
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			label.setText(bytes);
			return label;
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
