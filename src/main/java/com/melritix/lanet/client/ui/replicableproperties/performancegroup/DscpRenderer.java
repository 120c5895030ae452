/*
 * Replaces a Dscp with its display name and lets the default list renderer draw that text; other
 * values, null included, are drawn as they are.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists DSCP values by their display names, for example "46 (EF)".
 */
public class DscpRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        final Object shown = value instanceof Dscp ? ((Dscp) value).getDisplayName() : value;
        // The default renderer returns itself, the one component reused for every cell.
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
