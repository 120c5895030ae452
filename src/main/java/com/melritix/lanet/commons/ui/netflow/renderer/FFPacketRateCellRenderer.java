/*
 * Right-aligned renderer that formats three kinds of packet rate fields and returns as soon as one
 * branch sets its text. Invalid peak or integer fields and any other value fall through to "-".
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPeakPacketRate;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFPacketRateCellRenderer extends DefaultTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();

    public FFPacketRateCellRenderer() {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        if (value != null) {
        	// FFPacketRate always shows two decimals and " pps", so 12.5 becomes "12.50 pps";
        	// "##0.00" keeps at least one integer digit, so 0.126 gives "0.13 pps".
        	if (value instanceof FFPacketRate) {
	            FFPacketRate ffPacketRate = (FFPacketRate) value;
	            setText(new DecimalFormat("##0.00").format(ffPacketRate.getObjectValue()) + " pps");
	            
	            return this;
        	} else if (value instanceof FFPeakPacketRate) {
        		FFPeakPacketRate ffPeakPacketRate = (FFPeakPacketRate) value;
        		
        		// A valid peak rate is rounded half up to a whole number, so 12.5 gives "13 pps".
        		if (!ffPeakPacketRate.isInvalid()) {
        			Double packetRate = ffPeakPacketRate.getObjectValue();
        			int packets = (int) Math.round(packetRate);
        			setText(packets + " pps");
        			
        			return this;
        		}
        	} else if (value instanceof FFDefaultIntegerValue) {
        		FFDefaultIntegerValue defaultIntegerValue = (FFDefaultIntegerValue) value;
        		
        		if (!defaultIntegerValue.isInvalid()) {
        			// The unsigned integer is read as the rate times 1000 and shown with two
        			// decimals and no unit, so 12,340 gives "12.34".
        			long packetRateMultiplied = defaultIntegerValue.getUnsignedValue();
        			setText(new DecimalFormat("##0.00").format((float)packetRateMultiplied / 1000));
        			
        			return this;
        		}
        	}
        }

        // Reached for null, for unknown types, and for invalid peak or integer fields.
        setText("-");

        return this;
    }
}
