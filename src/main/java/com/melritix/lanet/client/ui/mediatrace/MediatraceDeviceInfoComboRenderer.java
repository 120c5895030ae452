/*
 * Renders device entries in a list or combo box by host name, appending " *" to the device flagged
 * as holding the highest IP TTL; unselected rows use fixed white and black colours.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class MediatraceDeviceInfoComboRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // This check must come before the DeviceInfo one, because a MediatraceDeviceInfo also
        // matches DeviceInfo and would lose its marker there.
        if (value instanceof MediatraceDeviceInfo) {
            MediatraceDeviceInfo mtDeviceInfo = (MediatraceDeviceInfo) value;
            if (mtDeviceInfo.hasHighestIpTtl()) {
                setText(mtDeviceInfo.getHostName() + " *");
            } else {
                setText(mtDeviceInfo.getHostName());
            }
        } else if (value instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) value;
            setText(deviceInfo.getHostName());
        } else if (value != null) {
            setText(value.toString());
        } else {
            setText("");
        }
        setBackground(isSelected ? list.getSelectionBackground() : Color.white);
        setForeground(isSelected ? list.getSelectionForeground() : Color.black);
        return this;
    }

}
