/*
 * Renders HistoricalDeviceInfo2 entries in a combo box list as device names. The all-devices entry
 * shows its own system name. Any other entry shows the modified device id from the service when
 * one exists, otherwise the entry's own names; the client preference chooses between system name
 * and host name. Other value types keep the default rendering.
 */
package com.melritix.lanet.client.ui.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class HistoricalDeviceInfo2ComboBoxRenderer extends DefaultListCellRenderer {

  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final ClientPreferences clientPreferences;

  public HistoricalDeviceInfo2ComboBoxRenderer(HistoricalDeviceInfoService historicalDeviceInfoService, ClientPreferences clientPreferences) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(clientPreferences);

    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = clientPreferences;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Starting from the default label keeps the selection colors and the toString text for values
    // that are not HistoricalDeviceInfo2.
    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    if (value instanceof HistoricalDeviceInfo2) {
      HistoricalDeviceInfo2 historicalDeviceInfo = (HistoricalDeviceInfo2) value;

      if (HistoricalDeviceInfo2.ALL_DEVICE_INFO.equals(historicalDeviceInfo)) {
        label.setText(historicalDeviceInfo.getDeviceSystemName());
      } else {
        DeviceSerial deviceSerial = historicalDeviceInfo.getDeviceSerial();
        // A null result means the service has no modified id for this serial, so the entry's
        // stored names are used instead.
        DeviceId deviceId = historicalDeviceInfoService.getModifiedDeviceId(deviceSerial);
        if (deviceId != null) {
          // The preference is read on every render, so a change to it shows the next time the list
          // is painted.
          String text = clientPreferences.getUseDeviceNamePreference() ? deviceId.getSystemName() : deviceId.getHostName();
          label.setText(text);
        } else {
          String text = clientPreferences.getUseDeviceNamePreference() ? historicalDeviceInfo.getDeviceSystemName() : historicalDeviceInfo.getDeviceHostName();
          label.setText(text);
        }
      }
    }

    return label;
  }
}
