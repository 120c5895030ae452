/*
 * Lets replication listeners receive configuration events and full-state snapshots alongside the
 * base configuration manager's ordinary listeners. Listener registration is split by type:
 * replication listeners go into a private dispatcher, and all others go to the base class. Each
 * overridden mutating method runs the inherited operation while holding eventLock. fireState holds
 * the same lock, so a snapshot cannot be assembled while one of those operations, or a listener
 * change, is in progress on this instance. The overridden fire methods pass each event to both
 * sets of listeners, in an order that depends on the event kind.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ReplicateSdfConfigManagerImpl extends SdfConfigManagerImpl implements ReplicateSdfConfigManager {

    /**
     * Held by listener registration, every overridden mutating method and fireState, so those
     * three kinds of work never overlap on this instance.
     */
    private final Object eventLock = new Object();

    /**
     * Holds only replication listeners; they are never added to the base class list, so each one
     * gets events through this dispatcher alone.
     */
    private final EventDispatcher<ReplicateSdfConfigListener> eventDispatcher =
            new EventDispatcher<>(ReplicateSdfConfigListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    public ReplicateSdfConfigManagerImpl(PropNodeStore propNodeStore,
                                         ServerLicensePropertiesService serverLicensePropertiesService,
                                         NodeManager nodeManager,
                                         SnmpCredentialsStoreManager snmpCredentialsStoreManager)
            throws PropNodeStoreException {
        super(propNodeStore, serverLicensePropertiesService, nodeManager, snmpCredentialsStoreManager);
    }

    /**
     * Routing is by runtime type: a replication listener is added only to the dispatcher and never
     * to the base class. Removal uses the same test, so it reaches the list the listener was added
     * to.
     */
    @Override
    public void addSdfConfigListener(SdfConfigListener listener) {
        synchronized (eventLock) {
            if (listener instanceof ReplicateSdfConfigListener) {
                eventDispatcher.addListener((ReplicateSdfConfigListener)listener);
            } else {
                super.addSdfConfigListener(listener);
            }
        }
    }

    @Override
    public void removeSdfConfigListener(SdfConfigListener listener) {
        synchronized (eventLock) {
            if (listener instanceof ReplicateSdfConfigListener) {
                eventDispatcher.removeListener((ReplicateSdfConfigListener)listener);
            } else {
                super.removeSdfConfigListener(listener);
            }
        }
    }

    /**
     * Like every mutating override below, this adds only the eventLock around the inherited call.
     * Return values pass through unchanged, and if the super call throws, the lock is released as
     * the exception propagates.
     */
    @Override
    public void removeAllDevices() {
        synchronized (eventLock) {
            super.removeAllDevices();
        }
    }

    /**
     * The variant without a NodeId is guarded by the same lock as the NodeId variant, so neither
     * can run while fireState builds a snapshot.
     */
    @Override
    @Deprecated
    public boolean addDevice(DeviceInfo deviceInfo,
                             DeviceSettings deviceSettings,
                             CliConnectionSettings cliConnectionSettings,
                             SnmpConnectionSettingsSpec snmpConnectionSettings) {
        synchronized (eventLock) {
            return super.addDevice(deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettings);
        }
    }

    @Override
    public boolean addDevice(NodeId nodeId,
                             DeviceInfo deviceInfo,
                             DeviceSettings deviceSettings,
                             CliConnectionSettings cliConnectionSettings,
                             SnmpConnectionSettingsSpec snmpConnectionSettings) {
        synchronized (eventLock) {
            return super.addDevice(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettings);
        }
    }

    /**
     * The whole collection is handled by one inherited call under one lock hold, so fireState
     * cannot run between the start and the return of the bulk add.
     */
    @Override
    public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> deviceConfigs) {
        synchronized (eventLock) {
            return super.addDeviceBulk(nodeId, deviceConfigs);
        }
    }

    @Override
    public boolean removeDevice(DeviceSerial deviceSerial) {
        synchronized (eventLock) {
            return super.removeDevice(deviceSerial);
        }
    }

    @Override
    public void removeDeviceBulk(Collection<DeviceSerial> deviceSerials, String description) {
        synchronized (eventLock) {
            super.removeDeviceBulk(deviceSerials, description);
        }
    }

    @Override
    public void setDeviceSettings(DeviceSerial deviceSerial, DeviceSettings deviceSettings) {
        synchronized (eventLock) {
            super.setDeviceSettings(deviceSerial, deviceSettings);
        }
    }

    @Override
    public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> map) {
        synchronized (eventLock) {
            super.setDeviceSettingsBulk(map);
        }
    }

    @Override
    public void setDeviceInfo(DeviceSerial deviceSerial, DeviceInfo deviceInfo) {
        synchronized (eventLock) {
            super.setDeviceInfo(deviceSerial, deviceInfo);
        }
    }

    @Override
    public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        synchronized (eventLock) {
            return super.addGenericNetworkObjects(gnos);
        }
    }

    @Override
    public boolean addGenericNetworkObject(GenericNetworkObject networkObject) {
        synchronized (eventLock) {
            return super.addGenericNetworkObject(networkObject);
        }
    }

    @Override
    public void setGenericNetworkObject(GenericNetworkObject networkObject) {
        synchronized (eventLock) {
            super.setGenericNetworkObject(networkObject);
        }
    }

    @Override
    public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
        synchronized (eventLock) {
            return super.removeGenericNetworkObject(id);
        }
    }

    @Override
    public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
        synchronized (eventLock) {
            super.setFlowStoreConfig(flowStoreConfig);
        }
    }

    /**
     * A null event is refused before any listener is notified. For DEVICE_REMOVED, base listeners
     * are called first and the event then goes to the replication dispatcher. For every other
     * type, the replication dispatcher gets the event first.
     */
    @Override
    protected void fireDeviceConfigEvent(DeviceConfigEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        if (DeviceConfigEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
            super.fireDeviceConfigEvent(event);
            eventDispatcher.getDispatchingProxy().deviceConfigEvent(event);
        } else {
            eventDispatcher.getDispatchingProxy().deviceConfigEvent(event);
            super.fireDeviceConfigEvent(event);
        }
    }

    /**
     * Applies the same ordering rule as the single-device case: removals go to base listeners
     * first, and all other bulk types go to the replication dispatcher first.
     */
    @Override
    protected void fireDeviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        if (DeviceConfigBulkEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
            super.fireDeviceConfigBulkEvent(event);
            eventDispatcher.getDispatchingProxy().deviceConfigBulkEvent(event);
        } else {
            eventDispatcher.getDispatchingProxy().deviceConfigBulkEvent(event);
            super.fireDeviceConfigBulkEvent(event);
        }
    }

    /**
     * Report, schedule and IP SLA threshold events are never split by type: each one goes to the
     * replication dispatcher and then to the base listeners.
     */
    @Override
    protected void fireCustomReportEvent(CustomReportEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().customReportEvent(event);
        super.fireCustomReportEvent(event);
    }

    @Override
    protected void fireReportScheduleEvent(ReportScheduleEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().reportScheduleEvent(event);
        super.fireReportScheduleEvent(event);
    }

    @Override
    protected void fireIpslaThreasholdEvent(IpslaThresholdEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().ipslaThresholdEvent(event);
        super.fireIpslaThreasholdEvent(event);
    }

    @Override
    protected void fireSubnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
        // The null check here is done through ValidationUtils instead of an explicit
        // IllegalArgumentException. It still runs before either set of listeners sees the event.
        ValidationUtils.checkNull(event);
        eventDispatcher.getDispatchingProxy().subnetOverrideInterfaceEvent(event);
        super.fireSubnetOverrideInterfaceEvent(event);
    }

    /**
     * Builds a complete configuration snapshot and sends it to replication listeners only. Base
     * listeners are never told about it.
     */
    @Override
    public void fireState() {
        synchronized (eventLock) {
            List<DeviceStateDto> deviceStates = new ArrayList<>();
            // Creates one DeviceStateDto per node device by pairing its node id with the info and
            // settings looked up by serial. Three node devices give three entries; with none, the
            // snapshot is still sent with an empty device list.
            for (NodeDevice nodeDevice : getNodeDevices()) {
                DeviceSerial serial = nodeDevice.getDeviceSerial();
                DeviceInfo deviceInfo = getDeviceInfo(serial);
                DeviceSettings deviceSettings = getDeviceSettings(serial);
                DeviceStateDto deviceState = new DeviceStateDto(nodeDevice.getNodeId(), deviceInfo, deviceSettings);
                deviceStates.add(deviceState);
            }
            // Every getter is read while eventLock is held, so no overridden mutation can change
            // the configuration between the device loop and these reads.
            ConfigManagerStateDto state = new ConfigManagerStateDto(
                    deviceStates,
                    getGenericNetworkObjects(),
                    getSnmpStoreConfig(),
                    getFlowStoreConfig(),
                    getAlertStoreConfig(),
                    getCustomReports(),
                    getIpslaThresholdSettings(),
                    getReportSchedule(),
                    (ImmutableSubnetOverrideSettings)getSubnetOverrideSettings());
            eventDispatcher.getDispatchingProxy().stateFired(state);
        }
    }
}
