/*
 * Replaces an MsiThreshold.Type with its display name before the default list renderer draws it;
 * any other value, null included, goes through unchanged.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.melritix.lanet.commons.core.msi.MsiThreshold;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the MSI threshold types by their display names ("Single Edge").
 */
public class ListTypeRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        final Object shown = value instanceof MsiThreshold.Type ? ((MsiThreshold.Type) value).getDisplayName() : value;
        // The default renderer keeps its usual look and selection colours but is given the name
        // instead of the enum's toString.
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
