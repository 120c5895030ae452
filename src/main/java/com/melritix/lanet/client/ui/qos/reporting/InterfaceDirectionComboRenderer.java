/*
 * Swaps an InterfaceDirection for its display name before the default list renderer draws it; any
 * other value, null included, passes through unchanged.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists interface directions by their display names in the report font.
 */
public class InterfaceDirectionComboRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        final Object shown = value instanceof InterfaceDirection ? ((InterfaceDirection) value).getDisplayName() : value;
        super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
        // Set after super because the default renderer resets the font to the list's own on each
        // call; this way every cell, including the combo's shown value, uses the report font.
        setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        return this;
    }
}
