/*
 * Shows a value rounded to a fixed number of decimal places, followed by a unit string, in a table
 * cell with selection-aware colours. A null value, or one that String.format rejects, is shown as
 * "N/A" and the rejection is logged.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import java.awt.Component;
import java.util.IllegalFormatException;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoundedUnitCellRenderer extends DefaultTableCellRenderer {

	private static final Logger LOGGER = LogManager.getLogger();

	private String unitString;
	private int decimalPlaces;

	public RoundedUnitCellRenderer(int decimalPlaces, String unitString) {
		this.decimalPlaces = decimalPlaces;
		this.unitString = unitString;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}

		if (value != null) {
			try {
				// For example, decimalPlaces 2 with unit "Mbps" turns 3.14159 into "3.14 Mbps". An
				// Integer value is rejected by %f with an IllegalFormatException, so it ends up as
				// "N/A".
				String myFormat = getFormatForNumberofDecimalPlaces(decimalPlaces);
				setText(String.format(myFormat, value) + " " + unitString);
				return this;
			} catch (NumberFormatException | IllegalFormatException nfe) {
				LOGGER.error("Unable to parse rate value " + value.toString());
			}
		}
		// A null value, or one that raised NumberFormatException or IllegalFormatException, shows "N/A".
		setText("N/A");
		return this;
	}

	/**
	 * Builds a "%.Nf" pattern; for instance, 3 places gives "%.3f".
	 */
	private String getFormatForNumberofDecimalPlaces(int numberOfDecimalPlaces) {
		StringBuilder tryThisFormat = new StringBuilder("%.");
		tryThisFormat.append(Integer.toString(decimalPlaces)).append("f");
		return tryThisFormat.toString();

	}
}
