package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.awt.Color;

import javax.swing.Icon;

/**
 * An implementation of {@link InfoElementTableCellValue} that uses a {@link DeviceSerial} as the
 * {@link TableCellValue#getRawValue() raw value}. The {@link TableCellValue#getText() text} of this
 * value is the {@link HistoricalDeviceInfo2#getDeviceSystemName() device system name} or the {@link
 * HistoricalDeviceInfo2#getDeviceHostName() device host name}, depending on the client preferences,
 * or, if no device information is available, the {@link DeviceSerial#getSerialString() device
 * serial string}.
 */
public class DeviceNameTableCellValue implements InfoElementTableCellValue<DeviceSerial> {

  private final InfoElementId infoElementId;
  private final DeviceSerial deviceSerial;
  private final TableCellIconResolver<DeviceSerial> iconResolver;
  private final TableCellColorResolver<DeviceSerial> colorResolver;
  private final int horizontalAlignment;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final ClientPreferences clientPreferences;

  /**
   * Guards release() so that the resolvers are released only on the first call and later calls do
   * nothing.
   */
  private volatile boolean released = false;

  /**
   * Constructs an instance.
   *
   * @param infoElementId the required {@link InfoElementId} for this value
   * @param deviceSerial the required {@link DeviceSerial} that will supply the table value's {@link
   *     TableCellValue#getRawValue() raw value} and {@link TableCellValue#getText() text}.
   * @param iconResolver a {@link TableCellIconResolver} that supplies the table value's {@link
   *     TableCellValue#getIcon() icon}.
   * @param colorResolver a {@link TableCellColorResolver} that supplies the table value's {@link
   *     TableCellValue#getForegroundColor(boolean) foreground} and {@link
   *     TableCellValue#getBackgroundColor(boolean) background color}
   * @param horizontalAlignment the table value's {@link TableCellValue#getHorizontalAlignment()
   *     horizontal alignment}.
   * @param historicalDeviceInfoService the {@link HistoricalDeviceInfoService} for this value. This
   *     service will be used to retrieve device information for the {@code deviceSerial}. Must be
   *     non-{@code null}.
   * @param clientPreferences the {@link ClientPreferences} for this value. Must be non-{@code null}.
   */
  public DeviceNameTableCellValue(
      final InfoElementId infoElementId,
      final DeviceSerial deviceSerial,
      final TableCellIconResolver<DeviceSerial> iconResolver,
      final TableCellColorResolver<DeviceSerial> colorResolver,
      final int horizontalAlignment,
      final HistoricalDeviceInfoService historicalDeviceInfoService,
      final ClientPreferences clientPreferences) {
    // iconResolver and colorResolver are not checked and may be null. The icon and colour getters
    // fall back when they are.
    ValidationUtils.checkNull(infoElementId);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(clientPreferences);
    this.infoElementId = infoElementId;
    this.deviceSerial = deviceSerial;
    this.iconResolver = iconResolver;
    this.colorResolver = colorResolver;
    this.horizontalAlignment = horizontalAlignment;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.clientPreferences = clientPreferences;
  }

  /**
   * The name is looked up on every call rather than stored, so the text follows the current name
   * preference and the service's current data.
   */
  private String getDeviceName() {
    final HistoricalDeviceInfo2 deviceInfo =
        historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
    // When device info exists, a true preference selects the system name and false selects the
    // host name.
    if (deviceInfo != null) {
      return clientPreferences.getUseDeviceNamePreference()
          ? deviceInfo.getDeviceSystemName()
          : deviceInfo.getDeviceHostName();
    }
    // The serial string is the fallback when the service has no info for this serial.
    return deviceSerial.getSerialString();
  }

  @Override
  public Class<DeviceSerial> getRawValueClass() {
    return DeviceSerial.class;
  }

  @Override
  public DeviceSerial getRawValue() {
    return deviceSerial;
  }

  @Override
  public Icon getIcon() {
    // With no icon resolver the cell shows no icon.
    if (iconResolver != null) {
      return iconResolver.getIcon(getRawValue());
    }
    return null;
  }

  @Override
  public Color getForegroundColor(final boolean isSelected) {
    if (colorResolver != null) {
      return colorResolver.getForegroundColor(getRawValue(), isSelected);
    }
    // With no colour resolver, the shared default resolver supplies the colours.
    return DefaultTableCellColorResolver.getDefaultInstance()
        .getForegroundColor(getRawValue(), isSelected);
  }

  @Override
  public Color getBackgroundColor(final boolean isSelected) {
    if (colorResolver != null) {
      return colorResolver.getBackgroundColor(getRawValue(), isSelected);
    }
    return DefaultTableCellColorResolver.getDefaultInstance()
        .getBackgroundColor(getRawValue(), isSelected);
  }

  @Override
  public int getHorizontalAlignment() {
    return horizontalAlignment;
  }

  @Override
  public String getText() {
    return getDeviceName();
  }

  @Override
  public InfoElementId getInfoElementId() {
    return infoElementId;
  }

  @Override
  public void release() {
    if (!released) {
      released = true;
      // The resolvers are released here, so they must not be shared with a cell that is still in
      // use.
      if (iconResolver != null) {
        iconResolver.release();
      }
      if (colorResolver != null) {
        colorResolver.release();
      }
    }
  }

  /**
   * Ordering follows the displayed name, so it changes with the name preference. Each comparison
   * performs two device lookups.
   */
  @Override
  public int compareTo(final TableCellValue<DeviceSerial> o) {
    // compare by the displayed device name
    return getText().compareTo(o.getText());
  }

  @Override
  public String toString() {
    return getText();
  }
}
