/*
 * Declares CLI connection settings management for the current user. It covers testing settings,
 * the default settings, explicit settings per device, a use-default flag and effective settings.
 * It has no SNMP methods.
 */
package com.melritix.lanet.commons.core.settings;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;

import java.util.List;

public interface CurrentUserConnectionSettingsManager {
    /**
     * This is the only method here with a checked exception, NoSuchDeviceException. It returns a
     * String result for the given settings tried against a serial.
     */
    String testCliConnectionSettings(final DeviceSerial serial, final CliConnectionSettings cliConnectionSettings) throws NoSuchDeviceException;

    public CliConnectionSettings getDefaultCliConnectionSettings();

    public boolean hasDefaultCliConnectionSettings();

    public void setDefaultCliConnectionSettings(final CliConnectionSettings defaultSettings);

    public CliConnectionSettings getExplicitCliConnectionSettings(final DeviceSerial serial);

    public void setExplicitCliConnectionSettings(final DeviceSerial serial, final CliConnectionSettings cliConnectionSettings);

    /**
     * This overload applies one settings object to every serial in the list. The map-based bulk
     * setter in ConnectionSettingsManager instead allows different settings for each serial.
     */
    public void setExplicitCliConnectionSettings(final List<DeviceSerial> serialList, final CliConnectionSettings cliConnectionSettings);

    public boolean isUseDefaultCliConnectionSettings(final DeviceSerial serial);

    /**
     * This takes only a serial, with no flag value to pass.
     */
    public void setUseDefaultCliConnectionSettings(final DeviceSerial serial);

    public CliConnectionSettings getEffectiveCliConnectionSettings(final DeviceSerial serial);
}
