/*
 * Declares the contract for device connection settings over CLI and SNMP, keyed by device serial.
 * There is one default set for each protocol. Each device can also have explicit CLI settings or
 * an SNMP spec, and "effective" getters give the settings that apply to a device. Lookups return
 * connection info as a whole or for each protocol.
 */
package com.melritix.lanet.commons.core.settings;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;

import java.util.Map;
import java.util.Set;

public interface ConnectionSettingsManager {
    public CliConnectionSettings getDefaultCliConnectionSettings();

    public boolean hasDefaultCliConnectionSettings();

    public void setDefaultCliConnectionSettings(final CliConnectionSettings cliConnectionSettings);

    /**
     * Both use-default checks take a device serial and answer for one device, one for CLI and one
     * for SNMP. This interface has no setter for either flag.
     */
    public boolean isUsingDefaultCliConnectionSettings(final DeviceSerial serial);
    public boolean isUsingDefaultSnmpConnectionSettings(final DeviceSerial serial);

    public CliConnectionSettings getExplicitCliConnectionSettings(final DeviceSerial serial);

    public void setExplicitCliConnectionSettings(final DeviceSerial serial, final CliConnectionSettings cliConnectionSettings);

    /**
     * Because it takes a map, each serial can appear only once per call, but each serial can get
     * different settings.
     */
    public void setExplicitCliConnectionSettingsBulk(final Map<DeviceSerial, CliConnectionSettings> cliConnectionSettingsMap);

    public CliConnectionSettings getEffectiveCliConnectionSettings(final DeviceSerial serial);

    /**
     * The default SNMP settings can be read in two forms: this configured type, which
     * setDefaultSnmpConnectionSettings accepts, and the general SnmpConnectionSettings type from
     * the next getter.
     */
    public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings();

    public SnmpConnectionSettings getDefaultSnmpConnectionSettings();

    public boolean hasDefaultSnmpConnectionSettings();

    public void setDefaultSnmpConnectionSettings(final ConfiguredSnmpConnectionSettings snmpConnectionSettings);

    public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(final DeviceSerial serial);

    /**
     * Both declared exceptions are unchecked, so callers are not forced to catch them.
     */
    public void setSnmpConnectionSettingsSpec(final DeviceSerial serial, final SnmpConnectionSettingsSpec spec) throws IllegalArgumentException, IllegalStateException;

    /**
     * Unlike the CLI bulk setter, which returns nothing, this one returns a set of device serials.
     */
    public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(final Map<DeviceSerial, SnmpConnectionSettingsSpec> specsMap);

    public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(final DeviceSerial serial);

    /**
     * This overload resolves effective SNMP settings from a spec alone, with no device serial.
     */
    public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(final SnmpConnectionSettingsSpec spec);

    /**
     * These three lookups give combined connection info, CLI-only info and SNMP-only info for one
     * serial.
     */
    public ConnectionInfo getConnectionInfo(final DeviceSerial serial);

    public CliConnectionInfo getCliConnectionInfo(final DeviceSerial serial);

    public SnmpConnectionInfo getSnmpConnectionInfo(final DeviceSerial serial);
}
