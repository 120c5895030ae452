package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.commons.node.NodeInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a node cell by the node's name, with its state as the tooltip. A node that is no longer
 * known is null and shows as "-".
 */
public class NodeInfoTableRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof NodeInfo) {
            final NodeInfo nodeInfo = (NodeInfo) value;
            setText(nodeInfo.getName());
            setToolTipText(nodeInfo.getStateDisplayName());
        } else {
            setText(value == null ? "-" : value.toString());
            setToolTipText(null);
        }
        return this;
    }
}
