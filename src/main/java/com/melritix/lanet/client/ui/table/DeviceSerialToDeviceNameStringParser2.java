package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;

/**
 * Parses a {@link DeviceSerial device serial} value into a {@link HistoricalDeviceInfo2} {@link
 * HistoricalDeviceInfo2#getDeviceSystemName() device name}.
 */
public class DeviceSerialToDeviceNameStringParser2 implements ToStringParser<DeviceSerial> {

  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final ClientPreferences clientPreferences;
  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param historicalDeviceInfoService the required {@link HistoricalDeviceInfoService} that
   *     provides the device names for the device serials
   * @param clientPreferences the {@link ClientPreferences} that specify whether to use the device's
   *     host name or system name
   * @param nullValueString the name to use if the device serials cannot be found
   */
  public DeviceSerialToDeviceNameStringParser2(
      final HistoricalDeviceInfoService historicalDeviceInfoService,
      final ClientPreferences clientPreferences,
      final String nullValueString) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(clientPreferences);
    // Checked so that the fallback path never returns null.
    ValidationUtils.checkNull(nullValueString);
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = clientPreferences;
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final DeviceSerial value) throws Exception {
    // A null serial and a serial with no historical info both give the null value string.
    if (value != null) {
      // The preference is read on each parse, so a change takes effect on the next call. True
      // selects the system name and false the host name.
      final boolean useSystemName = clientPreferences.getUseDeviceNamePreference();
      final HistoricalDeviceInfo2 deviceInfo =
          historicalDeviceInfoService.getHistoricalDeviceInfo(value);
      if (deviceInfo != null) {
        return useSystemName ? deviceInfo.getDeviceSystemName() : deviceInfo.getDeviceHostName();
      }
    }
    return getNullValueString();
  }
}
