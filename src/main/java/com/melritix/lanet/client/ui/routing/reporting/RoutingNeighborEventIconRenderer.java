/*
 * Cell renderer that shows a neighbor state as text with an up or down icon. The EIGRP and IS-IS
 * UP states and the OSPF FULL state get the up icon, and every other value gets the down icon.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.commons.remote.dto.routing.EIGRPNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class RoutingNeighborEventIconRenderer extends DefaultTableCellRenderer {

    /**
     * One label is reused for every cell, so its text and icon are set again on each call;
     * selection and focus do not change its look.
     */
    JLabel lbl = new JLabel();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        ImageIcon icon;
        // Compared by reference against the three constants. The value must not be null, since its
        // toString supplies the label text.
        if (value == EIGRPNeighborState.UP || value == OSPFNeighborState.FULL || value == ISISNeighborState.UP) {
            icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/routing_up.png");
        }
        else {
            icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/routing_down.png");
        }
        lbl.setText(value.toString());
        lbl.setIcon(icon);
        return lbl;
    }
}
