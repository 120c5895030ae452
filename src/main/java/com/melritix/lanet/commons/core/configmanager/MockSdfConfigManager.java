/*
 * Implements SdfConfigManager as a stub with no state in which every method throws
 * UnsupportedOperationException without reading its arguments. Because any call fails at once, it
 * fits only where an SdfConfigManager is needed as a value and none of its methods run. The
 * methods cover listeners, devices with their settings and info, generic network objects, the
 * store configs, IP SLA tests and thresholds, custom reports and schedules, node configs and
 * subnet overrides. To let a test exercise one area, override those methods in a subclass; every
 * other method keeps failing.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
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
import java.util.Set;

public class MockSdfConfigManager implements SdfConfigManager {

    /**
     * Listener registration throws instead of storing the listener, so no SdfConfigListener is
     * notified through this class.
     */
    @Override
    public void addSdfConfigListener(SdfConfigListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeSdfConfigListener(SdfConfigListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * syncListeners throws like the registration methods, so no listener path on this class
     * completes.
     */
    @Override
    public void syncListeners() {
        throw new UnsupportedOperationException();
    }

    /**
     * Device lookups throw rather than return an empty list or null, so a caller cannot mistake
     * this stub for a manager that has no devices.
     */
    @Override
    public List<NodeDevice> getNodeDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeId getNodeIdForDevice(DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasDeviceSerial(DeviceSerial deviceSerial) {
        throw new UnsupportedOperationException();
    }

    /**
     * Both address-lookup overloads throw, with or without a NodeId, so neither one resolves a
     * serial.
     */
    @Override
    public DeviceSerial getDeviceSerialForAddress(IpAddress address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceSerial getDeviceSerialForAddress(NodeId nodeId, IpAddress address) {
        throw new UnsupportedOperationException();
    }

    /**
     * Every add path, single or bulk, with or without a node, throws before touching its
     * arguments, so nothing is recorded and no boolean result comes back.
     */
    @Override
    public boolean addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removal throws too, and the bulk form never uses its activity description.
     */
    @Override
    public boolean removeDevice(DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeDeviceBulk(Collection<DeviceSerial> serials, String activityDescription) {
        throw new UnsupportedOperationException();
    }

    /**
     * Device settings reads and writes, per device or in bulk, all throw; a test that writes
     * settings and reads them back has to override both sides, because either one alone still
     * fails.
     */
    @Override
    public DeviceSettings getDeviceSettings(DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<DeviceSerial, DeviceSettings> getDeviceSettingsBulk() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDeviceSettings(DeviceSerial serial, DeviceSettings settings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {
        throw new UnsupportedOperationException();
    }
    /**
     * Device info getters and setters, single and bulk, fail the same way, as do the map views
     * getDeviceInfoMap and getNodeDeviceInfoMap further down.
     */
    @Override
    public DeviceInfo getDeviceInfo(DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDeviceInfo(DeviceSerial serial, DeviceInfo deviceInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * Generic network object access throws for listing, lookup by id, adding, replacing and
     * removing, whether one object or a collection.
     */
    @Override
    public List<GenericNetworkObject> getGenericNetworkObjects() {
        throw new UnsupportedOperationException();
    }

    @Override
    public GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each of the four store configs (flow, long-term flow, SNMP, alert) has a getter and setter
     * that throw, so no SampleBaseConfig is held here and none reaches a
     * LongTermFlowStoreConfigEvent from this class.
     */
    @Override
    public SampleBaseConfig getFlowStoreConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SampleBaseConfig getLongTermFlowStoreConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SampleBaseConfig getSnmpStoreConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SampleBaseConfig getAlertStoreConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
        throw new UnsupportedOperationException();
    }

    /**
     * IP SLA system tests can be neither read nor replaced.
     */
    @Override
    public Collection<IpSlaSystemTest> getIpSlaSystemTests() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTests) {
        throw new UnsupportedOperationException();
    }

    /**
     * Device classification queries throw for every mode and technology type, so they answer
     * nothing about advanced, monitor-only or technology-capable devices.
     */
    @Override
    public List<DeviceSerial> getAdvanceDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DeviceSerial> getMonitorOnlyDevices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DeviceSerial> getTechnologyCapableDevices(TechnologyType techType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTechnologyCapableDevice(DeviceSerial serial, TechnologyType techType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMonitorOnlyDevice(DeviceSerial serial) {
        throw new UnsupportedOperationException();
    }

    /**
     * removeAllDevices throws, so nothing is cleared.
     */
    @Override
    public void removeAllDevices() {
        throw new UnsupportedOperationException();
    }

    /**
     * getConfigSnapshot throws instead of returning a PropNode, so there is no config tree to
     * inspect.
     */
    @Override
    public PropNode getConfigSnapshot() {
        throw new UnsupportedOperationException();
    }

    /**
     * Adding, replacing, removing and bulk-removing custom reports and the name lookups all throw;
     * hasCustomReport gives neither true nor false for any name.
     */
    @Override
    public void addCustomReport(CustomReport report) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCustomReport(CustomReport report) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeCustomReport(CustomReport report) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeCustomReportBulk(Collection<CustomReport> reports) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasCustomReport(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CustomReport getCustomReport(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<CustomReport> getCustomReports() {
        throw new UnsupportedOperationException();
    }

    /**
     * IP SLA threshold settings throw on both set and get.
     */
    @Override
    public void setIpslaThresholdSettings(IpslaThresholdSettings settings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IpslaThresholdSettings getIpslaThresholdSettings() {
        throw new UnsupportedOperationException();
    }

    /**
     * The report schedule and the device-name flag each throw on set and get.
     */
    @Override
    public void setReportSchedule(ReportSchedule reportSchedule) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportSchedule getReportSchedule() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUseDeviceNames(boolean useDeviceNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isUseDeviceNames() {
        throw new UnsupportedOperationException();
    }

    /**
     * Node config access throws for the wrapper getter and for setNodeConfigs.
     */
    @Override
    public NodeConfigsMapWrapper getNodeConfigs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<DeviceSerial, DeviceInfo> getDeviceInfoMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<NodeId, Map<DeviceSerial, DeviceInfo>> getNodeDeviceInfoMap() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigsMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * The subnet override mutators throw, unlike the matching methods of
     * ImmutableSubnetOverrideSettingsManager, which track changes under a lock; a test that needs
     * working overrides can delegate these methods to an instance of that class.
     */
    @Override
    public boolean setGlobalSubnetOverride(boolean enable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
        throw new UnsupportedOperationException();
    }

    /**
     * The snapshot getter throws as well, so not even empty override settings can be read through
     * this stub.
     */
    @Override
    public SubnetOverrideSettings getSubnetOverrideSettings() {
        throw new UnsupportedOperationException();
    }
}
