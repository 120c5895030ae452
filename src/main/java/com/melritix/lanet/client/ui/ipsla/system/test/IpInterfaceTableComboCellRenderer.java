package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an IP address cell, which holds the combo box model of the device's IP interfaces, as the
 * interface chosen in that model. A device without addresses shows "No IP Address".
 */
public class IpInterfaceTableComboCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Object selected = value instanceof ComboBoxModel ? ((ComboBoxModel<?>) value).getSelectedItem() : value;
        if (selected instanceof InterfaceInfo) {
            setText(IpInterfaceListCellRenderer.getText((InterfaceInfo) selected));
        } else {
            setText(selected == null ? "No IP Address" : selected.toString());
        }
        return this;
    }
}
