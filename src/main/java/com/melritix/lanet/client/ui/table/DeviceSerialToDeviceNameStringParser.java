package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

/**
 * Parses a {@link DeviceSerial device serial} value into a {@link DeviceInfo} {@link
 * DeviceInfo#getHostName() device name}.
 */
public class DeviceSerialToDeviceNameStringParser implements ToStringParser<DeviceSerial> {

  private final SdfConfigManager configManager;
  private final String nullValueString;

  /**
   * Constructs an instance.
   *
   * @param configManager the required {@link SdfConfigManager} that provides the device names for
   *     the device serials
   * @param nullValueString the name to use if the device serials cannot be found
   */
  public DeviceSerialToDeviceNameStringParser(
      final SdfConfigManager configManager, final String nullValueString) {
    ValidationUtils.checkNull(configManager);
    // A non-null fallback keeps parse from returning null for a null serial or an unknown device.
    ValidationUtils.checkNull(nullValueString);
    this.configManager = configManager;
    this.nullValueString = nullValueString;
  }

  @Override
  public String getNullValueString() {
    return nullValueString;
  }

  @Override
  public String parse(final DeviceSerial value) throws Exception {
    // A null serial and a serial with no device info both give the null value string.
    if (value != null) {
      final DeviceInfo deviceInfo = configManager.getDeviceInfo(value);
      if (deviceInfo != null) {
        // This always uses the host name and ignores the client name preference, unlike
        // DeviceSerialToDeviceNameStringParser2.
        return deviceInfo.getHostName();
      }
    }
    return getNullValueString();
  }
}
