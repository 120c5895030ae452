/*
 * Draws the name cell of the dashboard tree table. It reads the BaseExpandableRow that getValueAt
 * puts in the cell and sets the icon, an HTML tooltip that depends on the row kind, and the text.
 * Device rows show either their name or their host name, according to the client preference.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class BaseExpandableRowRenderer extends DefaultTableCellRenderer {
    private final ClientServices services;


    public BaseExpandableRowRenderer(ClientServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex,
                                                   int columnIndex) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
        {
            // DefaultTableCellRenderer returns itself, which is a JLabel, so this cast holds.
            JLabel comp = (JLabel) c;
            if (value instanceof BaseExpandableRow) {
                BaseExpandableRow row = (BaseExpandableRow) value;
                comp.setIcon(row.getIcon());
                // Other kinds of row, such as the base Home row, get their tooltip cleared,
                // because one renderer component is reused for every cell.
                if (!(row instanceof DeviceExpandableRow) && !(row instanceof InterfaceExpandableRow) && !(row instanceof GroupExpandableRow) && !(row instanceof VlanExpandableRow)) {
                    comp.setToolTipText(null);
                } else {
                    String toolTip = "<html>";
                    // Only interface and VLAN rows show a description; a null or empty one is
                    // shown as "not available".
                    if ((row instanceof InterfaceExpandableRow) || (row instanceof VlanExpandableRow)) {
                        String description = row.getDescription();
                        if (description == null || row.getDescription().isEmpty()) {
                            description = "not available";
                        }
                        toolTip += "Description: " + description + "<br>";
                    }
                    Ipv4Address ipAddress = row.getAddress();
                    String ipAddressString;
                    // Without an address, VLAN rows show "N/A" and device, interface and group
                    // rows show "unassigned".
                    if (ipAddress != null) {
                        ipAddressString = ipAddress.format();
                    } else if (row instanceof VlanExpandableRow) {
                        ipAddressString = "N/A";
                    } else {
                        ipAddressString = "unassigned";
                    }
                    toolTip += "IP Address: " + ipAddressString;
                    if (row instanceof DeviceExpandableRow && ((DeviceExpandableRow) row).isMonitorOnly()) {
                        toolTip += "<br>Not configured<br>";
                    }
                    toolTip += "</html>";
                    // Group rows throw away the tooltip built above and show just their name.
                    if (row instanceof GroupExpandableRow) {
                        toolTip = "<html>" + row.getName() + "</html>";
                    }
                    comp.setToolTipText(toolTip);
                }
                if (row instanceof DeviceExpandableRow) {
                    // The preference is read again on each paint, so a change takes effect the
                    // next time the table repaints.
                    if (services.getClientPreferences().getUseDeviceNamePreference()) {
                        comp.setText(((DeviceExpandableRow) row).getName());
                    } else {
                        comp.setText(((DeviceExpandableRow) row).getHostName());
                    }
                } else {
                    comp.setText(row.getName());
                }
            }
            return comp;
        }
    }
}
