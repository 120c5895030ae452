/*
 * Bundles a device's info and settings with its CLI settings for monitoring and for configuration
 * and its SNMP connection settings, in an immutable holder read only through getters.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Holds the current device information, settings and connection settings.
 *
 */
@Immutable
public final class DeviceConfig implements Serializable {

    private final DeviceInfo deviceInfo;

    private final DeviceSettings deviceSettings;

    /**
     * Separate CLI settings are kept for monitoring and for configuration. The constructor takes
     * monitor first, then config, and both have the same type, so swapped arguments would swap
     * their roles without any error.
     */
    private final CliConnectionSettings monitorCliConnectionSettings;

    private final CliConnectionSettings configCliConnectionSettings;

    private final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec;

    public DeviceConfig(final DeviceInfo deviceInfo,
                        final DeviceSettings deviceSettings,
                        final CliConnectionSettings monitorCliConnectionSettings,
                        final CliConnectionSettings configCliConnectionSettings,
                        final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        // Device info, device settings and the SNMP spec go through ValidationUtils.checkNull. The
        // two CLI settings are not checked, so either may be null and callers of their getters
        // must allow for that.
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);
        this.monitorCliConnectionSettings = monitorCliConnectionSettings;
        this.configCliConnectionSettings = configCliConnectionSettings;
        this.snmpConnectionSettingsSpec = snmpConnectionSettingsSpec;
        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public CliConnectionSettings getMonitorCliConnectionSettings() {
        return monitorCliConnectionSettings;
    }

    public CliConnectionSettings getConfigCliConnectionSettings() {
        return configCliConnectionSettings;
    }

    public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec() {
        return this.snmpConnectionSettingsSpec;
    }

}
