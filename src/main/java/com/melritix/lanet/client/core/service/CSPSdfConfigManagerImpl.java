/*
 * Client-side configuration manager that splits every call between three collaborators: reads are
 * answered from the local SdfConfigManager, and most device, store-config and subnet-override
 * writes go only to ConfigManagerRemote. Generic network object writes are applied to the local
 * manager first and then repeated through SdfConfigManagerService, which also owns the
 * use-device-names flag. Device add and remove calls consult the local manager first and skip the
 * remote call when it already shows the device present or absent. Report, IP SLA and snapshot
 * operations are not served here and throw UnsupportedOperationException.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.remote.ConfigManagerRemote;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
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
import com.melritix.lanet.remote.service.SdfConfigManagerService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class CSPSdfConfigManagerImpl implements CSPSdfConfigManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Answers every read in this class, holds the registered listeners and node configs, and
     * receives the local half of each generic network object write; getLocalConfigManager hands it
     * out directly.
     */
    private final SdfConfigManager localConfigManager;
    /**
     * Receives device add/remove, device settings and info, store configs and subnet override
     * writes; this class does not also apply those writes to the local manager.
     */
    private final ConfigManagerRemote remoteConfigManager;
    /**
     * Second target of generic network object writes, whose checked exceptions are wrapped here;
     * also the only place the use-device-names flag is read and written.
     */
    private final SdfConfigManagerService configManagerService;

    /**
     * All three collaborators are required and passed to checkNull before being stored.
     */
    public CSPSdfConfigManagerImpl(SdfConfigManager localConfigManager,
                                   ConfigManagerRemote remoteConfigManager,
                                   SdfConfigManagerService configManagerService) {
        checkNull(localConfigManager);
        checkNull(remoteConfigManager);
        checkNull(configManagerService);
        this.localConfigManager = localConfigManager;
        this.remoteConfigManager = remoteConfigManager;
        this.configManagerService = configManagerService;
    }

    /**
     * Listeners are registered on the local manager, so they hear whatever that manager reports,
     * not the remote calls made here.
     */
    @Override
    public void addSdfConfigListener(SdfConfigListener listener) {
        checkNull(listener);
        localConfigManager.addSdfConfigListener(listener);
    }

    @Override
    public void removeSdfConfigListener(SdfConfigListener listener) {
        checkNull(listener);
        localConfigManager.removeSdfConfigListener(listener);
    }

    /**
     * Does nothing, since listener registration is handled entirely by the local manager.
     */
    @Override
    public void syncListeners() {
    }

    @Override
    public List<NodeDevice> getNodeDevices() {
        return localConfigManager.getNodeDevices();
    }

    @Override
    public NodeId getNodeIdForDevice(DeviceSerial deviceSerial) {
        return localConfigManager.getNodeIdForDevice(deviceSerial);
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return localConfigManager.getDeviceSerials();
    }

    @Override
    public boolean hasDeviceSerial(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return localConfigManager.hasDeviceSerial(deviceSerial);
    }

    @Override
    public DeviceSerial getDeviceSerialForAddress(IpAddress ip) {
        checkNull(ip);
        return localConfigManager.getDeviceSerialForAddress(ip);
    }

    @Override
    public DeviceSerial getDeviceSerialForAddress(NodeId nodeId, IpAddress ip) {
        checkNull(nodeId);
        checkNull(ip);
        return localConfigManager.getDeviceSerialForAddress(nodeId, ip);
    }

    /**
     * Both overloads have empty bodies, so the Supplier lambdas passed in are never evaluated and
     * their message strings are never built.
     */
    private void logConfigManagerInvocation(DeviceSerial serial, Supplier<String> msg) {
        // Intentionally a no-op.
    }

    private void logConfigManagerInvocation(Supplier<String> msg) {
        // Intentionally a no-op.
    }

    /**
     * Returns false without contacting the remote side when the local manager already has
     * DeviceInfo for the serial; for example, re-adding a serial already present locally logs a
     * warning and returns false. Otherwise the remote result is returned. The CLI and SNMP
     * settings are not null-checked and are forwarded as given.
     */
    @Override
    public boolean addDevice(DeviceInfo deviceInfo, DeviceSettings settings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        checkNull(deviceInfo);
        checkNull(settings);

        logConfigManagerInvocation(deviceInfo.getSerial(), () -> "addDevice() invoked for " + deviceInfo.getSystemName() + " (" + deviceInfo.getSerial().getSerialString() + ")");
        if (!hasDevice(deviceInfo.getSerial())) {
            return remoteConfigManager.addDevice(deviceInfo, settings, cliConnectionSettings, snmpConnectionSettingsSpec);
        } else {
            LOGGER.warn("Not adding device {} because it is already added locally.", () -> deviceInfo.getSerial().getSerialString());
            return false;
        }
    }

    /**
     * Same local presence guard as the overload above, but targets a specific node; nodeId is not
     * null-checked here, unlike in addDeviceBulk.
     */
    @Override
    public boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings settings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        checkNull(deviceInfo);
        checkNull(settings);

        logConfigManagerInvocation(deviceInfo.getSerial(), () -> "addDevice() invoked for " + deviceInfo.getSystemName() + " (" + deviceInfo.getSerial().getSerialString() + ")");
        if (!hasDevice(deviceInfo.getSerial())) {
            return remoteConfigManager.addDevice(nodeId, deviceInfo, settings, cliConnectionSettings, snmpConnectionSettingsSpec);
        } else {
            LOGGER.warn("Not adding device {} because it is already added locally.", () -> deviceInfo.getSerial().getSerialString());
            return false;
        }
    }

    /**
     * Unlike the single-device add, no local presence check is made per device; the whole
     * collection is forwarded and the remote result returned.
     */
    @Override
    public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
        checkNull(nodeId);
        checkNull(devices);
        logConfigManagerInvocation(() -> "addDeviceBulk() invoked with " + devices);
        return remoteConfigManager.addDeviceBulk(nodeId, devices);
    }

    /**
     * Mirror of the add guard: the remote remove only happens when the local manager still has
     * DeviceInfo for the serial; otherwise a warning is logged and false is returned.
     */
    @Override
    public boolean removeDevice(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        logConfigManagerInvocation(deviceSerial, () -> "removeDevice() invoked for " + deviceSerial.getSerialString());
        if (hasDevice(deviceSerial)) {
            return remoteConfigManager.removeDevice(deviceSerial);
        } else {
            LOGGER.warn("Not removing device {} because it has already been removed locally.", () -> deviceSerial.getSerialString());
        }
        return false;
    }

    /**
     * No per-serial local presence check is made here, unlike removeDevice; the whole collection
     * is forwarded.
     */
    @Override
    public void removeDeviceBulk(Collection<DeviceSerial> deviceSerials, String activityDescription) {
        checkNull(deviceSerials);
        logConfigManagerInvocation(() -> "removeDeviceBulk() invoked with " + deviceSerials);
        // The activity description is not forwarded to the remote side.
        remoteConfigManager.removeDeviceBulk(deviceSerials, null);
    }

    /**
     * Presence means the local manager returns non-null DeviceInfo; this is the guard for both
     * addDevice overloads and removeDevice.
     */
    private boolean hasDevice(DeviceSerial serial) {
        return localConfigManager.getDeviceInfo(serial) != null;
    }

    /**
     * Reads come from the local manager, while setDeviceSettings writes only to the remote side.
     */
    @Override
    public DeviceSettings getDeviceSettings(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return localConfigManager.getDeviceSettings(deviceSerial);
    }

    @Override
    public Map<DeviceSerial, DeviceSettings> getDeviceSettingsBulk() {
        return localConfigManager.getDeviceSettingsBulk();
    }

    @Override
    public void setDeviceSettings(DeviceSerial deviceSerial, DeviceSettings settings) {
        checkNull(deviceSerial);
        checkNull(settings);
        remoteConfigManager.setDeviceSettings(deviceSerial, settings);
    }

    /**
     * An empty map makes no remote call at all; the debug log passes the size as a method
     * reference so it is only computed when debug logging is on.
     */
    @Override
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> deviceSettings) {
        checkNull(deviceSettings);
        if (!deviceSettings.isEmpty()) {
            LOGGER.debug("setting bulk remote device settings: {}", deviceSettings::size);
            remoteConfigManager.setDeviceSettingsBulk(deviceSettings);
        }
    }

    @Override
    public DeviceInfo getDeviceInfo(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return localConfigManager.getDeviceInfo(deviceSerial);
    }

    @Override
    public void setDeviceInfo(DeviceSerial deviceSerial, DeviceInfo deviceInfo) {
        checkNull(deviceSerial);
        checkNull(deviceInfo);
        remoteConfigManager.setDeviceInfo(deviceSerial, deviceInfo);
    }

    /**
     * Unlike setDeviceSettingsBulk, an empty map is still forwarded to the remote side.
     */
    @Override
    public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> deviceInfos) {
        checkNull(deviceInfos);
        remoteConfigManager.setDeviceInfoBulk(deviceInfos);
    }

    @Override
    public Map<DeviceSerial, DeviceInfo> getDeviceInfoMap() {
        return localConfigManager.getDeviceInfoMap();
    }

    @Override
    public Map<NodeId, Map<DeviceSerial, DeviceInfo>> getNodeDeviceInfoMap() {
        return localConfigManager.getNodeDeviceInfoMap();
    }

    @Override
    public List<GenericNetworkObject> getGenericNetworkObjects() {
        return localConfigManager.getGenericNetworkObjects();
    }

    @Override
    public GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId gnoId) {
        checkNull(gnoId);
        return localConfigManager.getGenericNetworkObject(gnoId);
    }

    /**
     * The local add happens first and is left in place if the service call throws; any exception
     * from the service is wrapped in a RuntimeException, and the returned value is the service's
     * result, not the local one.
     */
    @Override
    public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        checkNull(genericNetworkObject);
        localConfigManager.addGenericNetworkObject(genericNetworkObject);
        try {
            return configManagerService.addGenericNetworkObject(genericNetworkObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The local manager is always called, even with an empty collection; the service is skipped
     * when the collection is empty, so an empty list returns false.
     */
    @Override
    public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> networkObjects) {
        checkNull(networkObjects);
        localConfigManager.addGenericNetworkObjects(networkObjects);
        try {
            if (networkObjects.size() > 0) {
                return configManagerService.addGenericNetworkObjects(networkObjects);
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same local-then-service order as addGenericNetworkObject, with service failures rethrown as
     * RuntimeException.
     */
    @Override
    public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        checkNull(genericNetworkObject);
        localConfigManager.setGenericNetworkObject(genericNetworkObject);
        try {
            configManagerService.setGenericNetworkObject((genericNetworkObject));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The result comes only from the service; whatever the local removal reports is not used.
     */
    @Override
    public boolean removeGenericNetworkObject(GenericNetworkObjectId gnoId) {
        checkNull(gnoId);
        localConfigManager.removeGenericNetworkObject(gnoId);
        try {
            return configManagerService.removeGenericNetworkObject(gnoId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty collections still reach the local manager but are not sent to the service.
     */
    @Override
    public void removeGenericNetworkObjects(Collection<GenericNetworkObject> genericNetworkObjects) {
        checkNull(genericNetworkObjects);
        localConfigManager.removeGenericNetworkObjects(genericNetworkObjects);
        try {
            if (genericNetworkObjects.size() > 0) {
                configManagerService.removeGenericNetworkObjects(genericNetworkObjects);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each store config (flow, long-term flow, alert, SNMP) is read from the local manager and
     * written only to the remote side.
     */
    @Override
    public SampleBaseConfig getFlowStoreConfig() {
        return localConfigManager.getFlowStoreConfig();
    }

    @Override
    public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        checkNull(flowStoreConfig);
        remoteConfigManager.setFlowStoreConfig(flowStoreConfig);
    }

    @Override
    public SampleBaseConfig getLongTermFlowStoreConfig() {
        return localConfigManager.getLongTermFlowStoreConfig();
    }

    @Override
    public void setLongTermFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        checkNull(flowStoreConfig);
        remoteConfigManager.setLongTermFlowStoreConfig(flowStoreConfig);
    }

    @Override
    public SampleBaseConfig getAlertStoreConfig() {
        return localConfigManager.getAlertStoreConfig();
    }

    @Override
    public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
        checkNull(alertStoreConfig);
        remoteConfigManager.setAlertStoreConfig(alertStoreConfig);
    }

    @Override
    public SampleBaseConfig getSnmpStoreConfig() {
        return localConfigManager.getSnmpStoreConfig();
    }

    @Override
    public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
        checkNull(snmpStoreConfig);
        remoteConfigManager.setSnmpStoreConfig(snmpStoreConfig);
    }

    /**
     * Not part of the interface. It takes the serial list from the local manager and routes each
     * serial through removeDevice, so each one passes the local presence guard. The individual
     * boolean results are discarded.
     */
    public void removeAllDevices() {
        List<DeviceSerial> deviceSerials = localConfigManager.getDeviceSerials();
        logConfigManagerInvocation(() -> "removeAllDevices() invoked with " + deviceSerials);
        for (final DeviceSerial deviceSerial : deviceSerials) {
            removeDevice(deviceSerial);
        }
    }

    /**
     * No config snapshot is produced on this side; callers always get
     * UnsupportedOperationException.
     */
    @Override
    public PropNode getConfigSnapshot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<DeviceSerial> getAdvanceDevices() {
        return localConfigManager.getAdvanceDevices();
    }

    @Override
    public List<DeviceSerial> getMonitorOnlyDevices() {
        return localConfigManager.getMonitorOnlyDevices();
    }

    @Override
    public List<DeviceSerial> getTechnologyCapableDevices(TechnologyType techType) {
        return localConfigManager.getTechnologyCapableDevices(techType);
    }

    @Override
    public boolean isTechnologyCapableDevice(DeviceSerial deviceSerial, TechnologyType techType) {
        return localConfigManager.isTechnologyCapableDevice(deviceSerial, techType);
    }

    @Override
    public boolean isMonitorOnlyDevice(DeviceSerial deviceSerial) {
        return localConfigManager.isMonitorOnlyDevice(deviceSerial);
    }

    /**
     * Callers holding this reference bypass the remote routing of writes done by this class.
     */
    @Override
    public SdfConfigManager getLocalConfigManager() {
        return localConfigManager;
    }

    /**
     * This and the following report, IP SLA and threshold methods always throw
     * UnsupportedOperationException, with messages naming the component to use instead.
     */
    @Override
    public Collection<IpSlaSystemTest> getIpSlaSystemTests() {
        throw new UnsupportedOperationException("Only supported on the server");
    }

    @Override
    public void setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTest) {
        throw new UnsupportedOperationException("Only supported on the server");
    }

    @Override
    public void addCustomReport(CustomReport customReport) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public void removeCustomReport(CustomReport customReport) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public void removeCustomReportBulk(Collection<CustomReport> customReport) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public Collection<CustomReport> getCustomReports() {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public boolean hasCustomReport(String id) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public void setCustomReport(CustomReport customReport) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public CustomReport getCustomReport(String id) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public void setIpslaThresholdSettings(IpslaThresholdSettings thresholds) {
        throw new UnsupportedOperationException("Please use methods found in CSPIpslaReportService");
    }

    @Override
    public IpslaThresholdSettings getIpslaThresholdSettings() {
        throw new UnsupportedOperationException("Please use methods found in CSPIpslaReportService");
    }

    @Override
    public void setReportSchedule(ReportSchedule reportSchedule) {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    @Override
    public ReportSchedule getReportSchedule() {
        throw new UnsupportedOperationException("Please use methods found in CSPReportManager");
    }

    /**
     * The flag is never stored locally; both reading and writing go to the service.
     */
    @Override
    public void setUseDeviceNames(boolean useDeviceNames) {
        configManagerService.setUseDeviceNames(useDeviceNames);
    }

    @Override
    public boolean isUseDeviceNames() {
        return configManagerService.isUseDeviceNames();
    }

    /**
     * Neither this nor setSubnetOverrideInterfacesMap null-checks its argument before forwarding
     * to the remote side.
     */
    @Override
    public boolean setGlobalSubnetOverride(boolean isGlobalOverride) {
        return remoteConfigManager.setGlobalSubnetOverride(isGlobalOverride);
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> overrideInterfacesMap) {
        return remoteConfigManager.setSubnetOverrideInterfacesMap(overrideInterfacesMap);
    }

    @Override
    public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
        checkNull(deviceSerial);
        checkNull(interfaces);
        return remoteConfigManager.setSubnetOverrideInterfaces(deviceSerial, interfaces);
    }

    @Override
    public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
        checkNull(interfaceId);
        return remoteConfigManager.addSubnetOverrideInterface(interfaceId);
    }

    @Override
    public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
        checkNull(interfaceId);
        return remoteConfigManager.removeSubnetOverrideInterface(interfaceId);
    }

    /**
     * The settings written above through the remote side are read back here from the local
     * manager.
     */
    @Override
    public SubnetOverrideSettings getSubnetOverrideSettings() {
        return localConfigManager.getSubnetOverrideSettings();
    }

    @Override
    public NodeConfigsMapWrapper getNodeConfigs() {
        return localConfigManager.getNodeConfigs();
    }

    /**
     * The only setter in this class that writes to the local manager alone, with nothing sent to
     * the remote side or the service.
     */
    @Override
    public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
        checkNull(nodeConfigs);
        localConfigManager.setNodeConfigs(nodeConfigs);
    }
}
