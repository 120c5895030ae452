/*
 * Client-side SdfConfigManagerMutator and SubnetOverrideSettingsManager that forwards device,
 * generic network object, store config and custom report edits to the SDF config manager service.
 * Most mutators call the async service with a null callback and return at once, returning true
 * where a boolean is required, so a result says nothing about what the server did. The subnet
 * override methods instead ask the blocking service first and repeat the call on the async service
 * only when it reports a change. Listener streams follow the pattern of the other remote wrappers:
 * an ExecutorProxy-wrapped listener, a local stream in the shared list, and its token registered
 * with the service.
 */
package com.melritix.lanet.client.core.service.remote;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManagerMutator;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettingsManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.remote.service.SdfConfigManagerServiceAsync;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConfigManager wrapper implementation. Keep client and SdfConfigManager synchronized.
 */
public class ConfigManagerRemote implements SdfConfigManagerMutator, SubnetOverrideSettingsManager {


    /**
     * Blocking service, used for stream registration, bulk device adds and the subnet override
     * calls whose answers are returned.
     */
    private final SdfConfigManagerService configManagerService;
    /**
     * Non-blocking service, and every call on it here passes null as the callback, so no reply is
     * handled.
     */
    private final SdfConfigManagerServiceAsync configManagerServiceAsync;
    private final ClientStreamListenerList<ReplicateSdfConfigListener> streamListenerList;

    private static final Logger LOGGER = LogManager.getLogger();


    public ConfigManagerRemote(SdfConfigManagerService configManagerService,
                               SdfConfigManagerServiceAsync configManagerServiceAsync,
                               ClientStreamListenerList<ReplicateSdfConfigListener> streamListenerList) {
        ValidationUtils.checkNull(configManagerService);
        ValidationUtils.checkNull(configManagerServiceAsync);
        ValidationUtils.checkNull(streamListenerList);

        this.configManagerService = configManagerService;
        this.configManagerServiceAsync = configManagerServiceAsync;
        this.streamListenerList = streamListenerList;
    }

    public boolean addDevice(DeviceInfo deviceInfo,
                             DeviceSettings deviceSettings,
                             CliConnectionSettings cliConnectionSettings,
                             SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        // we don't know if device will really be added on server side, return success
        configManagerServiceAsync.addDevice(deviceInfo,
                deviceSettings,
                cliConnectionSettings,
                snmpConnectionSettingsSpec,
                null);
        // The device info and connection settings are passed on without null checks, unlike most
        // other mutators in this class.
        return true;
    }

    public boolean addDevice(NodeId nodeId,
                             DeviceInfo deviceInfo,
                             DeviceSettings deviceSettings,
                             CliConnectionSettings cliConnectionSettings,
                             SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        // we don't know if device will really be added on server side, return success
        configManagerServiceAsync.addDevice(nodeId,
                deviceInfo,
                deviceSettings,
                cliConnectionSettings,
                snmpConnectionSettingsSpec,
                null);
        return true;
    }

    @Override
    public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
        // we don't know if devices will really be added on server side, return success
        configManagerService.addDeviceBulk(nodeId, devices);
        return true;
    }

    @Override
    public boolean removeDevice(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        // we don't know if device will really be removed on server side, return success
        configManagerServiceAsync.removeDevice(serial, null);
        return true;
    }

    @Override
    public void removeDeviceBulk(Collection<DeviceSerial> serials, String activityDescription) {
        ValidationUtils.checkNull(serials);
        // activityDescription is not checked here and is forwarded as given.
        configManagerServiceAsync.removeDeviceBulk(serials, activityDescription, null);
    }

    public void setDeviceSettings(DeviceSerial serial, DeviceSettings settings) {
        ValidationUtils.checkNull(serial);
        // Only the serial is checked; settings is forwarded as given.
        configManagerServiceAsync.setDeviceSettings(serial, settings, null);
    }

    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {
        ValidationUtils.checkNull(settingsMap);
        configManagerServiceAsync.setDeviceSettingsBulk(settingsMap, null);
    }

    public void setDeviceInfo(DeviceSerial serial, DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(deviceInfo);
        configManagerServiceAsync.setDeviceInfo(serial, deviceInfo, null);
    }

    public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
        // The map is forwarded without a null check.
        configManagerServiceAsync.setDeviceInfoBulk(deviceInfoMap, null);
    }

    @Override
    public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        ValidationUtils.checkNull(genericNetworkObject);
        // we don't know if object will really be added on server side, return success
        configManagerServiceAsync.addGenericNetworkObject(genericNetworkObject, null);
        return true;
    }

    @Override
    public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        ValidationUtils.checkNull(gnos);
        // we don't know if objects will really be added on server side, return success
        configManagerServiceAsync.addGenericNetworkObjects(gnos, null);
        return true;
    }

    @Override
    public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
        ValidationUtils.checkNull(genericNetworkObject);
        configManagerServiceAsync.setGenericNetworkObject(genericNetworkObject, null);
    }

    @Override
    public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
        ValidationUtils.checkNull(id);
        // we don't know if object will really be removed on server side, return success
        configManagerServiceAsync.removeGenericNetworkObject(id, null);
        return true;
    }

    @Override
    public void removeGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        ValidationUtils.checkNull(gnos);
        // Takes the objects themselves, where removeGenericNetworkObject takes only an id.
        configManagerServiceAsync.removeGenericNetworkObjects(gnos, null);
    }

    public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        ValidationUtils.checkNull(flowStoreConfig);
        // The four store config setters share this shape: a null check, then an async call with no
        // callback.
        configManagerServiceAsync.setFlowStoreConfig(flowStoreConfig, null);
    }

    public void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
        ValidationUtils.checkNull(longTermFlowStoreConfig);
        configManagerServiceAsync.setLongTermFlowStoreConfig(longTermFlowStoreConfig, null);
    }

    public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
        ValidationUtils.checkNull(snmpStoreConfig);
        configManagerServiceAsync.setSnmpStoreConfig(snmpStoreConfig, null);
    }

    public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
        ValidationUtils.checkNull(alertStoreConfig);
        configManagerServiceAsync.setAlertStoreConfig(alertStoreConfig, null);
    }

    public void addCustomReport(CustomReport report) {
        ValidationUtils.checkNull(report);
        // Custom report add, set, remove and bulk remove are likewise sent without waiting after a
        // null check.
        configManagerServiceAsync.addCustomReport(report, null);
    }

    public void setCustomReport(CustomReport report) {
        ValidationUtils.checkNull(report);
        configManagerServiceAsync.setCustomReport(report, null);
    }

    public void removeCustomReport(CustomReport report) {
        ValidationUtils.checkNull(report);
        configManagerServiceAsync.removeCustomReport(report, null);
    }

    public void removeCustomReportBulk(Collection<CustomReport> reports) {
        ValidationUtils.checkNull(reports);
        configManagerServiceAsync.removeCustomReportBulk(reports, null);
    }

    public void addStream(ReplicateSdfConfigListener listener) {
        ValidationUtils.checkNull(listener);

        // Same proxy construction as in removeStream, which relies on it to find this stream
        // again.
        ReplicateSdfConfigListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicateSdfConfigListener> stream = streamListenerList.createListenerStream(listenerProxy);

        // A null stream skips the server registration entirely.
        if (stream != null) {
            try {
                configManagerService.addSdfConfigStream(stream.getStreamToken());
            } catch (Exception e) {
                // On server failure the local stream is removed and the error logged at fatal
                // level without rethrowing, so the caller cannot tell the add failed.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    public void removeStream(ReplicateSdfConfigListener listener) {
        ValidationUtils.checkNull(listener);

        ReplicateSdfConfigListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();
        ClientStreamListenerList.ListenerStream<ReplicateSdfConfigListener> stream = streamListenerList.getListenerStream(listenerProxy);

        if (stream != null) {
            try {
                configManagerService.removeSdfConfigStream(stream.getStreamToken());
                // Dropped locally after a successful unregister and also in the catch block, so
                // the local list no longer holds it in either case.
                stream.remove();
            } catch (Exception e) {
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    @Override
    public boolean setGlobalSubnetOverride(boolean enable) {
        // If config will be updated on server side, async service will be called
        boolean isChanged = configManagerService.setGlobalSubnetOverride(enable);
        // If the blocking call returns false, the async call is skipped and false is returned; on
        // true the same flag is sent again through the async service and true is returned.
        if (isChanged) {
            configManagerServiceAsync.setGlobalSubnetOverride(enable, null);
        }

        return isChanged;
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap) {
        Set<DeviceSerial> changedDevices = configManagerService.setSubnetOverrideInterfacesMap(subnetOverrideInterfacesMap);
        // The returned set decides the follow-up: with serials {s1, s2} back, the whole input map,
        // not just those two entries, is resent asynchronously; with an empty set nothing more is
        // sent and the empty set is returned.
        if (!changedDevices.isEmpty()) {
            configManagerServiceAsync.setSubnetOverrideInterfacesMap(subnetOverrideInterfacesMap, null);
        }

        return changedDevices;
    }

    @Override
    public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
        // Neither deviceSerial nor interfaces is null-checked, and both calls receive the same
        // arguments.
        boolean isChanged = configManagerService.setSubnetOverrideInterfaces(deviceSerial, interfaces);
        if (isChanged) {
            configManagerServiceAsync.setSubnetOverrideInterfaces(deviceSerial, interfaces, null);
        }

        return isChanged;
    }

    @Override
    public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
        // Adding and removing a single interface follow the same rule, with the async repeat made
        // only when the blocking call returns true.
        boolean isChanged = configManagerService.addSubnetOverrideInterface(interfaceId);
        if (isChanged) {
            configManagerServiceAsync.addSubnetOverrideInterface(interfaceId, null);
        }

        return isChanged;
    }

    @Override
    public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
        boolean isChanged = configManagerService.removeSubnetOverrideInterface(interfaceId);
        if (isChanged) {
            configManagerServiceAsync.removeSubnetOverrideInterface(interfaceId, null);
        }

        return isChanged;
    }

    @Override
    public SubnetOverrideSettings getSubnetOverrideSettings() {
        // Read from the blocking service on every call; nothing is held in this class.
        return configManagerService.getSubnetOverrideSettings();
    }
}
