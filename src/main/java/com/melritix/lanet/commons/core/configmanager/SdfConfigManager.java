/*
 * Read and query side of the SDF configuration. It extends SdfConfigManagerMutator and
 * SubnetOverrideSettingsManager, so one implementation answers lookups and also applies changes.
 * The data it covers includes devices keyed by DeviceSerial and grouped under NodeId, generic
 * network objects, four store SampleBaseConfigs, IP SLA tests and thresholds, custom reports and
 * the report schedule. Most write methods are in the mutator, but a few setters are declared here
 * beside their getters.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SdfConfigManager extends SdfConfigManagerMutator, SubnetOverrideSettingsManager {

    /**
     * Listeners are registered and unregistered by reference; syncListeners is the only other
     * listener call this interface declares.
     */
    void addSdfConfigListener(SdfConfigListener sdfConfigListener);

    void removeSdfConfigListener(SdfConfigListener sdfConfigListener);

    void syncListeners();

    List<NodeDevice> getNodeDevices();

    NodeId getNodeIdForDevice(DeviceSerial deviceSerial);

    List<DeviceSerial> getDeviceSerials();

    boolean hasDeviceSerial(DeviceSerial deviceSerial);

    /**
     * Deprecated. It resolves an address without a node, while the overload below also takes a
     * NodeId and so scopes the lookup to one node.
     */
    @Deprecated
    DeviceSerial getDeviceSerialForAddress(IpAddress ipAddress);

    DeviceSerial getDeviceSerialForAddress(NodeId nodeId, IpAddress ipAddress);

    DeviceSettings getDeviceSettings(DeviceSerial deviceSerial);

    /**
     * Bulk counterpart of getDeviceSettings, keyed by DeviceSerial, so callers can read every
     * device in one call.
     */
    Map<DeviceSerial, DeviceSettings> getDeviceSettingsBulk();

    DeviceInfo getDeviceInfo(DeviceSerial deviceSerial);

    /**
     * Gets the generic network objects configured for the SDF, or an empty list if no generic network
     * objects are configured.
     *
     * @return the generic network objects configured for the SDF, or an empty list if no generic network objects are
     *         configured.
     */
    List<GenericNetworkObject> getGenericNetworkObjects();

    GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId genericNetworkObjectId);

    /**
     * The flow, long-term flow, SNMP and alert stores share the SampleBaseConfig type, and each
     * has a matching setter in SdfConfigManagerMutator.
     */
    SampleBaseConfig getFlowStoreConfig();

    SampleBaseConfig getLongTermFlowStoreConfig();

    SampleBaseConfig getSnmpStoreConfig();

    SampleBaseConfig getAlertStoreConfig();

    Collection<IpSlaSystemTest> getIpSlaSystemTests();

    /**
     * Unlike most setters, this one is declared on this interface rather than on the mutator.
     */
    void setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTests);

    List<DeviceSerial> getAdvanceDevices();

    List<DeviceSerial> getMonitorOnlyDevices();

    List<DeviceSerial> getTechnologyCapableDevices(TechnologyType technologyType);

    boolean isTechnologyCapableDevice(DeviceSerial deviceSerial, TechnologyType technologyType);

    boolean isMonitorOnlyDevice(DeviceSerial deviceSerial);

    /**
     * The count is derived from getDeviceSerials().size(), so three serials give 3; an
     * implementation may override this with a cheaper count.
     */
    default int getTotalDeviceCounts() {
        return getDeviceSerials().size();
    }

    void removeAllDevices();

    PropNode getConfigSnapshot();

    boolean hasCustomReport(String name);

    CustomReport getCustomReport(String name);

    Collection<CustomReport> getCustomReports();

    void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings);

    IpslaThresholdSettings getIpslaThresholdSettings();

    void setReportSchedule(ReportSchedule reportSchedule);

    ReportSchedule getReportSchedule();

    void setUseDeviceNames(boolean updateNames);

    boolean isUseDeviceNames();

    NodeConfigsMapWrapper getNodeConfigs();

    /**
     * Flat map across all nodes; the method below groups the same kind of entries by NodeId first.
     */
    Map<DeviceSerial, DeviceInfo> getDeviceInfoMap();

    Map<NodeId, Map<DeviceSerial, DeviceInfo>> getNodeDeviceInfoMap();

    /**
     * Write counterpart of getNodeConfigs, taking a plain map keyed by NodeId rather than the
     * wrapper that the getter returns.
     */
    void setNodeConfigs(Map<NodeId, NodeConfig> updatedNodeConfigs);
}
