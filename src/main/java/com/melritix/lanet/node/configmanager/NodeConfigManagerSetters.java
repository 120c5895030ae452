/*
 * Declares the mutating operations on a node's config. These add or remove router devices, set
 * per-device settings and info, set four store configs, set default and per-device CLI and SNMP
 * connection settings, and replace the whole NodeConfig via setState. Most single-device setters
 * have a Bulk partner taking a collection or a map keyed by DeviceSerial.
 * AnalyticsNodeConfigManagerActor forwards only calls whose method is declared on this interface.
 */
package com.melritix.lanet.node.configmanager;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.util.Collection;
import java.util.Map;

/**
 * Provides mutator methods for managing NodeConfig instances.
 */
public interface NodeConfigManagerSetters {

    // router
    /**
     * Adds the given router device to the config.
     */
    void addDevice2(final RouterConfig router);

    /**
     * Bulk partner of addDevice2, taking all router configs in one call.
     */
    void addDeviceBulk2(Collection<RouterConfig> routerConfig);

    void removeDevice2(DeviceSerial serial);

    void removeDeviceBulk2(Collection<DeviceSerial> serialSet);

    void setDeviceSettings2(DeviceSerial serial, DeviceSettings settings);

    void setDeviceSettingsBulk2(Map<DeviceSerial, DeviceSettings> deviceSettingsMap);

    void setDeviceInfo2(DeviceSerial serial, DeviceInfo info);

    void setDeviceInfoBulk2(Map<DeviceSerial, DeviceInfo> deviceInfoMap);

    void setFlowStoreConfig2(SampleBaseConfig flowStoreConfig);

    void setLongTermFlowStoreConfig2(SampleBaseConfig longTermFlowStoreConfig);

    void setSnmpStoreConfig2(SampleBaseConfig snmpStoreConfig);

    void setAlertStoreConfig2(SampleBaseConfig alertStoreConfig);

    void setDefaultCliConnectionSettings2(CliConnectionSettings connectionSettings);

    void setExplicitCliConnectionSettings2(DeviceSerial serial, CliConnectionSettings connectionSettings);

    void setExplicitCliConnectionSettingsBulk2(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap);

    /**
     * Takes plain SnmpConnectionSettings, whereas ConnectionSettingsManager's setter of the same
     * name without the suffix takes ConfiguredSnmpConnectionSettings.
     */
    void setDefaultSnmpConnectionSettings2(SnmpConnectionSettings connectionSettings);

    void setExplicitSnmpConnectionSettingsSpec2(DeviceSerial serial, SnmpConnectionSettingsSpec connectionSettings);

    void setExplicitSnmpConnectionSettingsSpecBulk2(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsMap);

    /**
     * Replaces the whole NodeConfig at once rather than changing one part of it.
     */
    void setState(NodeConfig nodeConfig);
}
