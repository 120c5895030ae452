/*
 * Renders each list or combo entry as one line of text: a DeviceInfo shows its host name, a
 * HistoricalDeviceInfo2 shows its system name, any other value shows its toString, and null shows
 * as empty.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DeviceInfoComboRenderer extends DefaultListCellRenderer
{

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // DeviceInfo is tested first, so a value of that type shows its host name before the
        // historical check is reached.
        if(value instanceof DeviceInfo)
        {
            DeviceInfo deviceInfo = (DeviceInfo)value;
            setText(deviceInfo.getHostName());
        }
        else if(value instanceof HistoricalDeviceInfo2)
        {
            HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2)value;
            setText(deviceInfo.getDeviceSystemName());
        }
        else if(value != null)
        {
            setText(value.toString());
        }
        else
        {
            setText("");
        }

        // Unselected cells use fixed white and black rather than the list's own colours. The same
        // component is reused and returned for every cell.
        setBackground(isSelected ? list.getSelectionBackground() : Color.white);
        setForeground(isSelected ? list.getSelectionForeground() : Color.black);
        return this;
    }

}
