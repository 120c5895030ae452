/*
 * Renders device cells as text by turning device serials, device info records or exporter ids into
 * a display string. When client preferences are supplied, they decide between system name and host
 * name.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DeviceCellRenderer extends DefaultTableCellRenderer {

  /**
   * Stays null with the one-argument constructor, in which case device info is always shown by
   * host name.
   */
  private final ClientPreferences clientPreferences;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;

  public DeviceCellRenderer(HistoricalDeviceInfoService historicalDeviceInfoService) {
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    clientPreferences = null;
  }

  public DeviceCellRenderer(HistoricalDeviceInfoService historicalDeviceInfoService, ClientPreferences clientPreferences) {
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = clientPreferences;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      super.setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }

    // Cleared first because the renderer component is reused; a null value, or a type
    // getDisplayString does not recognise, leaves the cell empty.
    setText("");
    if (value != null) {
      String displayString = getDisplayString(value);
      if (displayString != null) {
        setText(displayString);
      }
    }

    return this;
  }

  /**
   * Returns null for unrecognised types, which getTableCellRendererComponent treats as empty text.
   */
  public String getDisplayString(Object value) {
    ValidationUtils.checkNull(value);
    if (value instanceof DeviceSerial) {
      DeviceSerial serial = (DeviceSerial) value;
      return serial.getSerialString();
    } else if (value instanceof HistoricalDeviceInfo2) {
      HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) value;
      // Host name is the default; the system name is used only when preferences exist and ask for
      // it.
      boolean useDeviceName = false;
      if (clientPreferences != null) {
        useDeviceName = clientPreferences.getUseDeviceNamePreference();
      }
      if (useDeviceName) {
        return deviceInfo.getDeviceSystemName();
      } else {
        return deviceInfo.getDeviceHostName();
      }
    } else if (value instanceof DeviceInfo) {
      DeviceInfo info = (DeviceInfo) value;
      boolean useDeviceName = false;
      if (clientPreferences != null) {
        useDeviceName = clientPreferences.getUseDeviceNamePreference();
      }
      if (useDeviceName) {
        return info.getSystemName();
      } else {
        return info.getHostName();
      }
    } else if (value instanceof ExporterId) {
      // Any failure converting the exporter id to a serial is shown as the text "Invalid Device"
      // instead of reaching the table.
      try {
        DeviceSerial serial = ((ExporterId) value).toDeviceSerial();
        return serial.getSerialString();
      } catch (Exception e) {
        return "Invalid Device";
      }
    }
    return null;
  }
}
