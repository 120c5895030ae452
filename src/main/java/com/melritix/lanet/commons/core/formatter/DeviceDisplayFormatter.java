/*
 * Renders a device reference as text for display. A DeviceSerial, or an FFDefaultStringValue whose
 * bytes convert to one through ExporterId, is looked up in the HistoricalDeviceInfoService. A
 * found record yields its system name or its host name, depending on ClientPreferences; otherwise
 * the serial string itself is shown. Values that give no serial show "-".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Locale;

public class DeviceDisplayFormatter implements DisplayFormatter {

  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final ClientPreferences clientPreferences;

  /**
   * Without preferences, a found device is always shown by its system name.
   */
  public DeviceDisplayFormatter(HistoricalDeviceInfoService historicalDeviceInfoService) {
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = null;
  }

  public DeviceDisplayFormatter(HistoricalDeviceInfoService historicalDeviceInfoService, ClientPreferences clientPreferences) {
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = clientPreferences;
  }

  @Override
  public String getDisplayString(Object value, Locale locale) {

    DeviceSerial deviceSerial = null;

    // Case 1 - Explicit Device Serial
    if (value instanceof DeviceSerial) {
      deviceSerial = (DeviceSerial)value;
    }

    // Case 2 - Convert FlexFlowDefaultStringValue data to a DeviceSerial
    if (value instanceof FFDefaultStringValue) {
      // If the bytes do not form a valid serial, toDeviceSerial throws InvalidDataException, which
      // is swallowed below so the value falls through to the "-" result.
      ExporterId exporterId = new ExporterId(((FFDefaultStringValue)value).getByteValue());
      try {
        deviceSerial = exporterId.toDeviceSerial();
      } catch (InvalidDataException idex) {
        // Not convertible to a serial; leave it unset
      }
    }

    // The lookup is skipped when no service was supplied, and a serial with no stored record is
    // shown as its raw serial string rather than "-".
    if (deviceSerial != null) {
      // Attempt to locate in device store
      if (historicalDeviceInfoService != null) {
        HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
        if (historicalDeviceInfo != null) {
          boolean useSystemName = true;
          if (clientPreferences != null) {
            // A true preference selects getDeviceSystemName; false selects getDeviceHostName.
            useSystemName = clientPreferences.getUseDeviceNamePreference();
          }
          if (useSystemName) {
            return historicalDeviceInfo.getDeviceSystemName();
          }
          else {
            return historicalDeviceInfo.getDeviceHostName();
          }
        }
      }
      // We didn't find the device so we'll just return the serial string
      return deviceSerial.getSerialString();
    } else {
      return "-";
    }
  }
}
