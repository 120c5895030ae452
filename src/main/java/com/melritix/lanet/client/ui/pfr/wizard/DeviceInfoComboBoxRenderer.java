/*
 * Renders DeviceInfo list cells as a device name, choosing system name or host name from the
 * client preference on every paint. Names come from the DeviceId that the historical device
 * service returns for the serial when there is one, and from the DeviceInfo itself otherwise. Any
 * other value is shown as "N/A".
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class DeviceInfoComboBoxRenderer extends DefaultListCellRenderer {
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ClientPreferences clientPreferences;

    public DeviceInfoComboBoxRenderer(final HistoricalDeviceInfoService historicalDeviceInfoService,
                                      final ClientPreferences clientPreferences) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(clientPreferences);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.clientPreferences = clientPreferences;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // The superclass call sets the colours, font and selection highlight. Only the label text
        // is replaced afterwards.
        final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof DeviceInfo) {
            final DeviceInfo deviceInfo = (DeviceInfo) value;
            final DeviceSerial deviceSerial = deviceInfo.getSerial();
            // The lookup runs on every repaint of the cell. When it returns an id, its names take
            // precedence over those stored in the DeviceInfo.
            final DeviceId deviceId = historicalDeviceInfoService
                    .getModifiedDeviceId(deviceSerial);
            if (deviceId != null) {
                // The preference is read on each render, so changing it takes effect on the next
                // repaint without rebuilding the list.
                final String text = (clientPreferences.getUseDeviceNamePreference()) ? deviceId.getSystemName() : deviceId.getHostName();
                label.setText(text);
            }
            else {
                final String text = (clientPreferences.getUseDeviceNamePreference()) ? deviceInfo.getSystemName() : deviceInfo.getHostName();
                label.setText(text);
            }
        } else {
            // Covers null and any type other than DeviceInfo, because instanceof is false for
            // both.
            label.setText("N/A");
        }
        return label;
    }
}
