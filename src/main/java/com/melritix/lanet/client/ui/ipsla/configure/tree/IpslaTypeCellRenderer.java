package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.melritix.lanet.client.ui.ipsla.TypeCellRenderer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * The type column of the IP SLA tree: the test type's display name, repeated as the tooltip since
 * the column is narrow. Group and parent rows have no type and show an empty cell.
 */
public class IpslaTypeCellRenderer extends TypeCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (component instanceof JComponent) {
            ((JComponent) component).setToolTipText(value instanceof IpSla.Type ? ((IpSla.Type) value).getDisplayName() : null);
        }
        return component;
    }
}
