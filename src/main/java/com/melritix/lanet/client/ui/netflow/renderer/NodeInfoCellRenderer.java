/*
 * Lets the default renderer style the row first, then puts a NodeInfo's name and state into the
 * text and tooltip.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.node.NodeInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists nodes by name, with the node's state as the tooltip.
 */
public class NodeInfoCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof NodeInfo) {
            final NodeInfo nodeInfo = (NodeInfo) value;
            setText(nodeInfo.getName());
            setToolTipText(nodeInfo.getStateDisplayName());
        } else {
            // The same component draws every row, so a tooltip left over from an earlier NodeInfo
            // row has to be cleared here.
            setToolTipText(null);
        }
        return this;
    }
}
