/*
 * Renders interface table cells: strings pass through, Float rates are shown right-aligned through
 * formatRate, and other values keep the default renderer text. formatRate shows whole bits per
 * second unless speed is non-empty and the legendUnitType preference is Percentage. In that case
 * it scales the rate by speed.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** 
 * Class used for changing how the bit rate values are displayed in the Interface Table
 * 
 */

public class NFInterfaceValueRenderer extends DefaultTableCellRenderer {

	private String speed = "";
	/**
	 * Shared across calls, so formatRate resets both fraction-digit limits each time before
	 * formatting.
	 */
	private NumberFormat format = NumberFormat.getInstance();
	private final ClientPreferences preferences;

	public NFInterfaceValueRenderer(ClientPreferences preferences) {
		super();		
		this.preferences = preferences;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		if (value instanceof String) {
			label.setText(value.toString());
		} else if (value instanceof Float) {
			final Float valueFloat = Float.valueOf(value.toString());
			label.setText(formatRate(valueFloat));
			label.setIcon(null);
			label.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return label;
	}

	public String formatRate(float bitRate) {
		String string = "";
		
		// The || short-circuits, so the preference is read only when speed is non-empty.
		if (this.speed == null
				|| this.speed.length() == 0
				|| !this.preferences.getGeneralStringPreference("legendUnitType").equals(UnitType.Percentage.name()))
		{
			// Bits per sec format
			format.setMaximumFractionDigits(0);
			format.setMinimumFractionDigits(0);
			string = "" + format.format(bitRate);
	
			// Examples: -3 gives empty text, 0 gives "0", 0.4 gives "<1" instead of the rounded
			// "0", and 1234.6 gives "1,235" in a locale with comma grouping.
			if (bitRate < 0)
			{
				string = "";
			}
			else if (bitRate == 0)
			{
				string = "0";
			}
			else if (bitRate < 1.0)
			{
				string = "<1";
			}
		}
		else
		{
			if (bitRate < 0)
			{
				return string;
			}
	
			// Percentage Format
			try
			{
				final float interSpeed = Float.parseFloat(this.speed);
				// Example: speed "1000" and rate 5 give 5 / (1000 / 1000) * 100 = 500.00; an
				// unparsable speed leaves the result empty.
				bitRate = bitRate / (interSpeed / 1000) * 100;
				format.setMaximumFractionDigits(2);
				format.setMinimumFractionDigits(2);
				string = "" + format.format(bitRate);				
			}
			catch (NumberFormatException ex)
			{
				// Not a number, disabled text field or empty
			}			
		}
		return string;
	}

}
