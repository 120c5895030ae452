/*
 * Shows manual bin durations in a list or combo by their display name, shows any other value
 * through toString, and shows null as empty text. Selected cells use the list's selection colors;
 * all other cells are black on white.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ManualBinDurationComboRenderer extends DefaultListCellRenderer {
	
    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        if(value instanceof ManualBinDuration) {
            setText(((ManualBinDuration) value).getDisplayName());
        } else if(value != null) {
            setText(value.toString());
        } else {
            setText("");
        }

        setBackground(isSelected ? list.getSelectionBackground() : Color.white);
        setForeground(isSelected ? list.getSelectionForeground() : Color.black);
        
        return this;
    }
}
