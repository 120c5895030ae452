/*
 * Renders an InterfaceInfo as its address and interface name before the default list renderer
 * draws it, and shares that text through getText so the table cell renderer in this package shows
 * a chosen interface the same way.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists a device's IP interfaces as address and interface name, for example
 * "10.1.1.1 (Loopback0)".
 */
public class IpInterfaceListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Any other value, null included, passes through unchanged, so the default renderer shows
        // it by toString or as an empty row.
        final Object shown = value instanceof InterfaceInfo ? getText((InterfaceInfo) value) : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }

    /**
     * Package-private so IpInterfaceTableComboCellRenderer builds the same text; a null address or
     * name is joined in as "null" by string concatenation.
     */
    static String getText(InterfaceInfo interfaceInfo) {
        return interfaceInfo.getIpAddressString() + " (" + interfaceInfo.getInterfaceName() + ")";
    }
}
