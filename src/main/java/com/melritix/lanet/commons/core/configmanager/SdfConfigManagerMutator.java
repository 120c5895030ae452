/*
 * Write side of the SDF configuration. It adds, replaces and removes devices, generic network
 * objects, store SampleBaseConfigs and custom reports, with single and bulk variants of most
 * operations. The matching reads are on SdfConfigManager, which extends this interface.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * Methods for mutating the config in the SdfConfigManager.
 */
public interface SdfConfigManagerMutator {

    /**
     * Deprecated. It adds a device without naming a node; the overload below takes the NodeId that
     * the device is placed under.
     */
    @Deprecated
    boolean addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettingsSpec,
            CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec);

    boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettingsSpec,
            CliConnectionSettings cliConnectionSettings,
            SnmpConnectionSettingsSpec snmpConnectionSettingsSpec);

    /**
     * Adds many devices to one node, each described by a DeviceConfig instead of separate settings
     * arguments.
     */
    boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> deviceConfigs);

    boolean removeDevice(DeviceSerial deviceSerial);

    /**
     * Unlike removeDevice, this returns nothing and identifies the node by a String instance id
     * rather than a NodeId.
     */
    void removeDeviceBulk(Collection<DeviceSerial> deviceSerials, String nodeInstanceId);

    void setDeviceSettings(DeviceSerial deviceSerial, DeviceSettings deviceSettings);

    void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> bulkDeviceSettings);

    void setDeviceInfo(DeviceSerial deviceSerial, DeviceInfo deviceInfo);

    void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> bulkDeviceInfo);

    /**
     * The add methods report an outcome as a boolean, while setGenericNetworkObject below returns
     * void.
     */
    boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject);

    boolean addGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects);

    void setGenericNetworkObject(GenericNetworkObject genericNetworkObject);

    boolean removeGenericNetworkObject(GenericNetworkObjectId genericNetworkObjectId);

    /**
     * Bulk removal takes whole objects, while the single removal above takes only the id.
     */
    void removeGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects);

    void setFlowStoreConfig(SampleBaseConfig flowStoreConfig);

    void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig);

    void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig);

    void setAlertStoreConfig(SampleBaseConfig alertStoreConfig);

    /**
     * Custom reports are added, replaced and removed by object, whereas SdfConfigManager looks
     * them up by name.
     */
    void addCustomReport(CustomReport customReport);

    void setCustomReport(CustomReport customReport);

    void removeCustomReport(CustomReport customReport);

    void removeCustomReportBulk(Collection<CustomReport> customReports);

}
