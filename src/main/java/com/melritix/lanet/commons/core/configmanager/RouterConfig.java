/*
 * Immutable, serializable description of a router known to a node: its node identifier, device
 * info, device settings, optional CLI connection settings and SNMP connection settings. Changes go
 * through the set methods. Each returns this when the new value equals the current one; otherwise
 * it returns a new RouterConfig, built through the checking constructor, with only that field
 * replaced. The serial and address are read from the device info, and setDeviceInfo refuses any
 * change to either, so they stay fixed across every copy derived from one config.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Describes a router
 */
@Immutable
public class RouterConfig implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    private final NodeId nodeId;
    private final DeviceInfo deviceInfo;
    private final DeviceSettings deviceSettings;
    private final CliConnectionSettings cliConnectionSettings;
    private final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec;

    /**
     * Every argument except cliConnectionSettings goes through ValidationUtils.checkNull. The CLI
     * settings may be absent, and equals, hashCode and setCliConnectionSettings all compare them
     * null-safely.
     */
    public RouterConfig(NodeId nodeId,
                        DeviceInfo deviceInfo,
                        DeviceSettings deviceSettings,
                        CliConnectionSettings cliConnectionSettings,
                        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec)
    {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);

        this.nodeId = nodeId;
        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
        this.cliConnectionSettings = cliConnectionSettings;
        this.snmpConnectionSettingsSpec = snmpConnectionSettingsSpec;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public RouterConfig setDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null)
            throw new IllegalArgumentException("deviceInfo is null");

        // Equal info returns this unchanged and skips the serial and address checks below, which
        // run only for a real change.
        if (Objects.equals(this.deviceInfo, deviceInfo)) {
            return this;
        }

        // Only other parts of the device info may change: a new info whose serial or address
        // differs from the current one is rejected, because getSerial and getAddress read through
        // to the device info.
        if (!Objects.equals(this.deviceInfo.getSerial(), deviceInfo.getSerial()))
            throw new IllegalArgumentException("cannot change serial");
        if (!Objects.equals(this.deviceInfo.getAddress(), deviceInfo.getAddress()))
            throw new IllegalArgumentException("cannot change address");

        return new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public RouterConfig setDeviceSettings(DeviceSettings deviceSettings) {
        if (deviceSettings == null)
            throw new IllegalArgumentException("deviceSettings is null");

        if (Objects.equals(this.deviceSettings, deviceSettings)) {
            return this;
        }

        return new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    public CliConnectionSettings getCliConnectionSettings() {
        return cliConnectionSettings;
    }

    public RouterConfig setCliConnectionSettings(CliConnectionSettings cliConnectionSettings) {
        // Unlike the other setters, this one does no null check. Passing null gives a config
        // without CLI settings, or returns this if the config already has none.
        if (Objects.equals(this.cliConnectionSettings, cliConnectionSettings)) {
            return this;
        }

        return new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec() {
        return snmpConnectionSettingsSpec;
    }

    public RouterConfig setSnmpConnectionSettingsSpec(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        // Checked through ValidationUtils.checkNull before the comparison, the same rule the
        // constructor applies to this field.
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);

        if (Objects.equals(this.snmpConnectionSettingsSpec, snmpConnectionSettingsSpec)) {
            return this;
        }

        return new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    public DeviceSerial getSerial() {
        return deviceInfo.getSerial();
    }

    public Ipv4Address getAddress() {
        return deviceInfo.getAddress();
    }

    @Override
    public String toString() {
        return "RouterConfig" +
            "[deviceInfo=" + deviceInfo +
            ",deviceSettings=" + deviceSettings +
            ",cliConnectionSettings=" + cliConnectionSettings +
            ",snmpConnectionSettingsSpec=" + snmpConnectionSettingsSpec +
            "]";
    }

    /**
     * Equality and the hash cover the four settings fields only; nodeId takes no part, so configs
     * for different nodes with identical settings compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RouterConfig)) {
            return false;
        }

        RouterConfig rc = (RouterConfig)o;

        return Objects.equals(this.deviceInfo, rc.deviceInfo) &&
                Objects.equals(this.deviceSettings, rc.deviceSettings) &&
                Objects.equals(this.cliConnectionSettings, rc.cliConnectionSettings) &&
                Objects.equals(this.snmpConnectionSettingsSpec, rc.snmpConnectionSettingsSpec);
    }

    @Override
    public int hashCode() {
        // XOR of the null-safe hashes of exactly the fields that equals compares, so equal configs
        // always hash alike.
        return Objects.hashCode(deviceInfo) ^
                Objects.hashCode(deviceSettings) ^
                Objects.hashCode(cliConnectionSettings) ^
                Objects.hashCode(snmpConnectionSettingsSpec);
    }
}
