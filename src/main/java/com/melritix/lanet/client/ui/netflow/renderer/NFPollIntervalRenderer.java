/*
 * Lets the default renderer style the row and set text from toString, then replaces that text with
 * the display name for NFPollIntervals values only.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.core.netflow.NFPollIntervals;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the flow poll intervals by their display names ("Last 5 Minutes").
 */
public class NFPollIntervalRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Called first so colours and border follow the selection; the setText below changes only
        // the label.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof NFPollIntervals) {
            setText(((NFPollIntervals) value).getDisplayName());
        }
        return this;
    }
}
