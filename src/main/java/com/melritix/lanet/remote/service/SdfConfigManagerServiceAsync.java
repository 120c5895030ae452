/*
 * Callback form of the config manager service. Every method ends with an AsyncCallback that
 * receives the result, or Void where nothing is returned. The calls cover devices, generic network
 * objects, store configs, custom reports, change streams, snapshots, IPSLA thresholds, the report
 * schedule, device-name use and subnet override settings, and many come in single and bulk forms.
 * The device, network object, store, report and subnet calls are not declared directly in
 * SdfConfigManagerService.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface SdfConfigManagerServiceAsync {
    void getConfigManagerState(AsyncCallback<ConfigManagerStateDto> async);

    /**
     * Deprecated variant without a NodeId. The overload below takes the same device, CLI and SNMP
     * settings plus the target node.
     */
    @Deprecated
    void addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliSettings, SnmpConnectionSettingsSpec snmpSettings, AsyncCallback<Boolean> async);

    void addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliSettings, SnmpConnectionSettingsSpec snmpSettings, AsyncCallback<Boolean> async);

    /**
     * Takes a node and a collection of DeviceConfig, and answers with one Boolean for the whole
     * batch rather than one per device.
     */
    void addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> deviceConfig, AsyncCallback<Boolean> async);

    void removeDevice(DeviceSerial deviceSerial, AsyncCallback<Boolean> async);

    /**
     * Unlike removeDevice, this bulk removal also takes a pool name and reports only completion
     * through Void, not a Boolean.
     */
    void removeDeviceBulk(Collection<DeviceSerial> deviceSerial, String poolName, AsyncCallback<Void> async);

    void setDeviceSettings(DeviceSerial deviceSerial, DeviceSettings deviceSettings, AsyncCallback<Void> async);

    /**
     * The bulk setters key each new value by DeviceSerial, so a serial can appear at most once per
     * call. The same holds for setDeviceInfoBulk.
     */
    void setDeviceSettingsBulk(Map<DeviceSerial,DeviceSettings> deviceSettings, AsyncCallback<Void> async);

    void setDeviceInfo(DeviceSerial deviceSerial, DeviceInfo deviceInfo, AsyncCallback<Void> async);
    
    void setDeviceInfoBulk(Map<DeviceSerial,DeviceInfo> deviceInfo, AsyncCallback<Void> async);

    void addGenericNetworkObject(GenericNetworkObject genericNetworkObject, AsyncCallback<Boolean> async);

    void addGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects, AsyncCallback<Boolean> async);

    void setGenericNetworkObject(GenericNetworkObject genericNetworkObject, AsyncCallback<Void> async);

    /**
     * Single removal takes a GenericNetworkObjectId, while removeGenericNetworkObjects takes whole
     * objects and answers with Void instead of a Boolean.
     */
    void removeGenericNetworkObject(GenericNetworkObjectId genericNetworkObject, AsyncCallback<Boolean> async);

    void removeGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects, AsyncCallback<Void> async);

    /**
     * The four store config setters share the SampleBaseConfig type and differ only in the store
     * their method name targets.
     */
    void setFlowStoreConfig(SampleBaseConfig flowStoreConfig, AsyncCallback<Void> async);

    void setLongTermFlowStoreConfig(SampleBaseConfig sampleBaseConfig, AsyncCallback<Void> async);

    void setAlertStoreConfig(SampleBaseConfig alertStoreConfig, AsyncCallback<Void> async);

    void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig, AsyncCallback<Void> async);

    void addSdfConfigStream(SdfConfigListener changeListener, AsyncCallback<Void> async);

    void removeSdfConfigStream(SdfConfigListener changeListener, AsyncCallback<Void> async);

    void getConfigSnapshot(AsyncCallback<PropNode> async);

    void addCustomReport(CustomReport customReport, AsyncCallback<Void> async);

    void setCustomReport(CustomReport customReport, AsyncCallback<Void> async);

    void removeCustomReport(CustomReport customReport, AsyncCallback<Void> async);

    void removeCustomReportBulk(Collection<CustomReport> customReport, AsyncCallback<Void> async);

    void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings, AsyncCallback<Void> async);

    void getIpslaThresholdSettings(AsyncCallback<IpslaThresholdSettings> async);

    void setReportSchedule(ReportSchedule reportSchedule, AsyncCallback<Void> async);

    void getReportSchedule(AsyncCallback<ReportSchedule> async);

    void setUseDeviceNames(boolean useDeviceNames, AsyncCallback<Void> callback);

    void isUseDeviceNames(AsyncCallback<Boolean> callback);

    void setGlobalSubnetOverride(boolean globalSubnetOverride, AsyncCallback<Boolean> async);

    /**
     * Takes a map from each device to its override interfaces and answers with a set of
     * DeviceSerial values. The per-device form below answers with a single Boolean instead.
     */
    void setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> idToInterfaceMap, AsyncCallback<Set<DeviceSerial>> async);

    void setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaceIds, AsyncCallback<Boolean> async);

    /**
     * The add and remove calls take one InterfaceId each, with no separate DeviceSerial argument.
     */
    void addSubnetOverrideInterface(InterfaceId interfaceId, AsyncCallback<Boolean> stringAsyncCallback);

    void removeSubnetOverrideInterface(InterfaceId interfaceId, AsyncCallback<Boolean> stringAsyncCallback);

    void getSubnetOverrideSettings(AsyncCallback<SubnetOverrideSettings> async);
}
