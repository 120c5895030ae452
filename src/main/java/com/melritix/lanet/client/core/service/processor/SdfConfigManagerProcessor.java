/*
 * Applies replicated configuration events to a local SdfConfigManager. Each handler checks its
 * event, takes the shared eventLock, and picks matching add, set or remove calls on the manager
 * from the event's type, so events arriving on different threads are applied one at a time.
 * stateFired loads a full snapshot once, grouping devices by node, and then opens the latch that
 * waitForInitialState waits on. Single-device events log through three batching loggers, while
 * bulk events log their serials directly.
 */
package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SelectedInterfaceChanges;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class receives replicated configuration change messages and loads
 * them into the local config manager.
 */
public class SdfConfigManagerProcessor implements ReplicateSdfConfigListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager localConfigManager;

    /**
     * Marks that the initial snapshot has been taken; it is only read or written under eventLock.
     */
    private boolean isLoaded = false;
    /**
     * Monitor held around each call that changes localConfigManager below, so handlers never
     * interleave their updates.
     */
    private final Object eventLock = new Object();

    private final CurrentUserManager currentUserManager;
    /**
     * Count of one: stateFired opens it only after the whole snapshot has been applied, and from
     * then on waitForInitialState returns at once.
     */
    private final CountDownLatch receivedInitialStateLatch = new CountDownLatch(1);

    public SdfConfigManagerProcessor(SdfConfigManager localConfigManager, CurrentUserManager currentUserManager) {
        ValidationUtils.checkNull(localConfigManager);
        ValidationUtils.checkNull(currentUserManager);
        this.localConfigManager = localConfigManager;
        this.currentUserManager = currentUserManager;
    }

    private void logConfigManagerEvent(DeviceSerial deviceSerial, Supplier<String> message) {
        // Intentionally a no-op
    }

    private void logConfigManagerEvent(Supplier<String> message) {
        // Intentionally a no-op
    }

    @Override
    @GuardedBy("eventLock")
    public void deviceConfigEvent(DeviceConfigEvent event) {
        ValidationUtils.checkNull(event);
        DeviceInfo deviceInfo = event.getDeviceInfo();
        // The serial comes from the event's device info and is used by every branch; only the
        // selected-interface diff reads event.getSerial() instead.
        DeviceSerial serial = deviceInfo.getSerial();
        
        synchronized(eventLock) {
            logConfigManagerEvent(serial, () -> event.toString());

            // The switch has no default, so event types not listed here cause no change.
            switch(event.getType()) {
                case DEVICE_ADDED:
                    // The serial is queued on a batching logger, which prints queued serials
                    // together instead of one line per device.
                    addDeviceBatchingItemLogger.addItem(serial.getSerialString());
                    localConfigManager.addDevice(event.getNodeId(), event.getDeviceInfo(), event.getDeviceSettings(),
                            event.getCliConnectionSettings(), event.getSnmpConnectionSettingsSpec());
                    break;
                case DEVICE_REMOVED:
                    removeDeviceBatchingItemLogger.addItem(serial.getSerialString());
                    localConfigManager.removeDevice(serial);
                    break;
                case DEVICE_SETTINGS_CHANGED:
                    // The old-versus-new interface diff is computed only when INFO is enabled;
                    // setDeviceSettings below runs either way.
                    if (LOGGER.isInfoEnabled()) {
                        SelectedInterfaceChanges selectedInterfaceChanges = SelectedInterfaceChanges.getSelectedInterfaceChanges(
                                event.getSerial(), event.getOldDeviceSettings(), event.getDeviceSettings());
                        // Empty diffs are not queued, so settings changes that leave the selected
                        // interfaces alone produce no log item.
                        if (!selectedInterfaceChanges.isEmpty()) {
                            selectedInterfacesBatchingItemLogger.addItem(selectedInterfaceChanges.getSelectedInterfaceChangesString());
                        }
                    }
                    localConfigManager.setDeviceSettings(serial, event.getDeviceSettings());
                    break;
                case DEVICE_INFO_CHANGED:
                    localConfigManager.setDeviceInfo(serial, deviceInfo);
                    break;
            }
        }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        ValidationUtils.checkNull(event);

        // The event is passed to the logging helper outside the lock; only the switch that changes
        // the manager is synchronised.
        logConfigManagerEvent(() -> event.toString());

        synchronized(eventLock) {
            switch(event.getType()) {
                case DEVICE_SETTINGS_CHANGED:
                    // Suppliers delay the size lookup until the logger actually writes at DEBUG.
                    LOGGER.debug("Setting bulk local DeviceSettings: {}", () -> event.getSerials().size());
                    Map<DeviceSerial, DeviceSettings> settingsMap = event.getDeviceSettingsMap();
                    if (LOGGER.isInfoEnabled()) {
                        // Builds one diff per single-device event and drops the empty ones, so the
                        // INFO line lists only devices whose selected interfaces changed.
                        List<SelectedInterfaceChanges> selectedInterfaceChangesList = event.getSingleDeviceConfigEvents()
                                .stream()
                                .map(singleEvent -> SelectedInterfaceChanges.getSelectedInterfaceChanges(singleEvent.getSerial(),
                                        singleEvent.getOldDeviceSettings(), singleEvent.getDeviceSettings()))
                                .filter(selectedInterfaceChanges -> !selectedInterfaceChanges.isEmpty())
                                .collect(Collectors.toList());
                        if (!selectedInterfaceChangesList.isEmpty()) {
                            LOGGER.info("Bulk Selected Interface Changes: [{} items] {}",
                                    () -> event.getSerials().size(),
                                    () -> selectedInterfaceChangesList.stream()
                                            .map(SelectedInterfaceChanges::getSelectedInterfaceChangesString)
                                            .collect(Collectors.joining(", ", "[", "]")));
                        }
                    }
                    // All settings are applied in one bulk call, whatever INFO produced above.
                    localConfigManager.setDeviceSettingsBulk(settingsMap);
                    break;
                case DEVICE_REMOVED:
                    // For serials A and B this logs "Removing Bulk Devices: [2 items] [A, B]",
                    // because the joining collector adds the brackets and separators.
                    LOGGER.info("Removing Bulk Devices: [{} items] {}",
                            () -> event.getSerials().size(),
                            () -> event.getSerials()
                                    .stream()
                                    .map(DeviceSerial::getSerialString)
                                    .collect(Collectors.joining(", ", "[", "]")));
                    localConfigManager.removeDeviceBulk(event.getSerials(), event.getActivityDescription());
                    break;
                case DEVICE_INFO_CHANGED:
                    LOGGER.debug("bulk device info changed: {}", () -> event.getSerials().size());
                    Map<DeviceSerial, DeviceInfo> deviceInfoMap = event.getDeviceInfoMap();
                    localConfigManager.setDeviceInfoBulk(deviceInfoMap);
                    break;
                case DEVICE_ADDED:
                    // An event with no single-device entries is skipped, because the node id below
                    // is read from the first entry.
                    if (!event.getSingleDeviceConfigEvents().isEmpty()) {
                        LOGGER.info("Adding Bulk Devices: [{} items] {}",
                                () -> event.getSerials().size(),
                                () -> event.getSerials()
                                        .stream()
                                        .map(DeviceSerial::getSerialString)
                                        .collect(Collectors.joining(", ", "[", "]")));
                        // The first entry's node id is used for the whole batch, so every device
                        // in this event is added under that one node.
                        NodeId nodeId = event.getSingleDeviceConfigEvents().iterator().next().getNodeId();
                        List<DeviceConfig> deviceConfigs = event
                                .getSingleDeviceConfigEvents()
                                .stream()
                                .map(ev -> new DeviceConfig(ev.getDeviceInfo(), ev.getDeviceSettings(),
                                        ev.getCliConnectionSettings(), ev.getCliConnectionSettings(),
                                        ev.getSnmpConnectionSettingsSpec()))
                                .collect(Collectors.toList());
                        localConfigManager.addDeviceBulk(nodeId, deviceConfigs);
                    }
                    break;
                // Unknown bulk types are ignored, not rejected.
                default:
                    break;
            }
        }
    }

    @Override
    public void nodeConfigEvent(NodeConfigEvent event) {
        // Node config events are intentionally ignored.
    }

    @Override
    @GuardedBy("eventLock")
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
        ValidationUtils.checkNull(event);
        
        synchronized (eventLock) {
            // Read for every type, but only ADDED and CHANGED use it; REMOVED goes by
            // event.getId().
            GenericNetworkObject newGno = event.getNewGenericNetworkObject();
            
            switch (event.getType()) {
            case GENERIC_NETWORK_OBJECT_ADDED:
                localConfigManager.addGenericNetworkObject(newGno);
                break;

            case GENERIC_NETWORK_OBJECT_CHANGED:
                localConfigManager.setGenericNetworkObject(newGno);
                break;
                
            case GENERIC_NETWORK_OBJECT_REMOVED:
                localConfigManager.removeGenericNetworkObject(event.getId());
                break;
            }
        }
    }
    
    @Override
    @GuardedBy("eventLock")
    public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            // Replaces the flow store config with no equality check, as the long-term, alert and
            // SNMP store handlers below also do.
            localConfigManager.setFlowStoreConfig(event.getFlowStoreSampleBaseConfig());
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            localConfigManager.setLongTermFlowStoreConfig(event.getLongTermFlowStoreConfig());
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            localConfigManager.setAlertStoreConfig(event.getAlertStoreSampleBaseConfig());
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            localConfigManager.setSnmpStoreConfig(event.getSnmpStoreSampleBaseConfig());
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void stateFired(ConfigManagerStateDto state) {
        synchronized(eventLock) {
            // Only the first snapshot is applied; later ones are dropped without touching the
            // manager.
            if (isLoaded == false) {
                // Set before loading starts, so a second stateFired arriving after this one is
                // ignored.
                isLoaded = true;

                try {
                    // Regroup all devices of the same node together.
                    Map<NodeId, List<DeviceConfig>> nodeToDeviceConfigsMap = new HashMap<>();
                    for (DeviceStateDto deviceState : state.getDeviceStates()) {
                        NodeId nodeId = deviceState.getNodeId();
                        // Snapshot devices carry no CLI settings (both null) and the shared
                        // unspecified SNMP spec, since the state DTO provides only info and
                        // settings.
                        DeviceConfig deviceConfig = new DeviceConfig(deviceState.getDeviceInfo(),
                                deviceState.getDeviceSettings(), null, null,
                                UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                        nodeToDeviceConfigsMap.computeIfAbsent(nodeId, key -> new ArrayList<>()).add(deviceConfig);
                    }

                    // Add devices in bulk, one call per node.
                    for (Map.Entry<NodeId, List<DeviceConfig>> nodeToDeviceConfigEntry : nodeToDeviceConfigsMap.entrySet()) {
                        localConfigManager.addDeviceBulk(nodeToDeviceConfigEntry.getKey(), nodeToDeviceConfigEntry.getValue());
                    }

                    for (GenericNetworkObject gno : state.getGnos()) {
                        localConfigManager.addGenericNetworkObject(gno);
                    }

                    // The snapshot's plain sample base config is the one applied to the SNMP
                    // store.
                    SampleBaseConfig sampleBaseConfig = state.getSampleBaseConfig();
                    localConfigManager.setSnmpStoreConfig(sampleBaseConfig);

                    SampleBaseConfig flowStoreSampleBaseConfig = state.getFlowStoreSampleBaseConfig();
                    localConfigManager.setFlowStoreConfig(flowStoreSampleBaseConfig);

                    SampleBaseConfig alertStoreSampleBaseConfig = state.getAlertStoreSampleBaseConfig();
                    localConfigManager.setAlertStoreConfig(alertStoreSampleBaseConfig);

                    for (CustomReport report : state.getCustomReports()) {
                        localConfigManager.addCustomReport(report);
                    }

                    localConfigManager.setIpslaThresholdSettings(state.getIpslaThresholdSettings());

                    localConfigManager.setReportSchedule(state.getReportSchedule());

                    localConfigManager.setGlobalSubnetOverride(state.getSubnetOverrideSettings().isGlobalSubnetOverrideEnabled());

                    // The interfaces map is copied into a new HashMap before being handed to the
                    // manager; subnetOverrideInterfaceEvent does the same.
                    localConfigManager.setSubnetOverrideInterfacesMap(new HashMap<>(state.getSubnetOverrideSettings().getSubnetOverrideInterfacesMap()));

                    // The latch opens only after every part of the snapshot is in place, so
                    // threads released by waitForInitialState see the full configuration.
                    receivedInitialStateLatch.countDown();
                }
                catch (Throwable t) {
                    // A failure is logged at FATAL and thrown again to the caller; the latch stays
                    // closed in that case.
                    LOGGER.fatal("failed to process initial service state", t);
                    throw t;
                }
            }
        }
    }

    public void waitForInitialState() {
        // Waits on receivedInitialStateLatch, which only the end of a successful stateFired counts
        // down.
        ThreadUtils.awaitUninterruptibly(receivedInitialStateLatch);
    }

    @Override
    @GuardedBy("eventLock")
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
        ValidationUtils.checkNull(event);
        
        synchronized(eventLock) {
            // Unlike the single-object handler, a bulk CHANGED or any other type throws
            // IllegalArgumentException here.
            switch(event.getType()) {
            case GENERIC_NETWORK_OBJECT_ADDED:
                localConfigManager.addGenericNetworkObjects(event.getGnos());
                break;
            case GENERIC_NETWORK_OBJECT_REMOVED:
                localConfigManager.removeGenericNetworkObjects(event.getGnos());
                break;
            default:
                throw new IllegalArgumentException("Unsupported GNO action: " + event.getType());
            }
        }
    }   

    @Override
    @GuardedBy("eventLock")
    public void customReportEvent(CustomReportEvent event) {
        ValidationUtils.checkNull(event);
        
        synchronized(eventLock) {
            CustomReport report = event.getReport();
            switch(event.getReportAction()) {
                case ADD:
                    // ADD events for reports that already exist are ignored.
                    if (!localConfigManager.hasCustomReport(report.getName())) {
                        localConfigManager.addCustomReport(report);
                    }
                    break;
                case EDIT:
                    localConfigManager.setCustomReport(report);
                    break;
                case REMOVE:
                    localConfigManager.removeCustomReport(report);
                    break;
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void customReportBulkEvent(CustomReportBulkEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            Collection<CustomReport> reports = event.getReports();
            switch (event.getReportAction()) {
                case ADD:
                    break;
                case EDIT:
                    break;
                case REMOVE:
                    localConfigManager.removeCustomReportBulk(reports);
                    break;
            }
        }
    }

    @Override
    @GuardedBy("eventLock")
    public void ipslaThresholdEvent(IpslaThresholdEvent event) {
        ValidationUtils.checkNull(event);

        synchronized(eventLock) {
            IpslaThresholdSettings settings = event.getSettings();
            // The setter is called only on a real change: an event equal to the stored settings is
            // a no-op.
            if (!settings.equals(localConfigManager.getIpslaThresholdSettings())) {
                localConfigManager.setIpslaThresholdSettings(settings);
            }
        }
    }

    @Override
    public void reportScheduleEvent(ReportScheduleEvent event) {
        ValidationUtils.checkNull(event);

        synchronized (eventLock) {
            ReportSchedule reportSchedule = event.getReportSchedule();
            // Same equality guard as the IPSLA settings: an unchanged schedule does not trigger
            // setReportSchedule.
            if (!reportSchedule.equals(localConfigManager.getReportSchedule())) {
                localConfigManager.setReportSchedule(reportSchedule);
            }
        }
    }

    @Override
    public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
        ValidationUtils.checkNull(event);

        // If neither the global flag nor any device changed, the handler returns without taking
        // the lock.
        if (event.isGlobalSettingChanged() || !event.getUpdatedDevices().isEmpty()) {
            synchronized (eventLock) {
                SubnetOverrideSettings subnetOverrideSettings = event.getSubnetOverrideSettings();

                // The two parts are independent: a global toggle with no updated devices leaves
                // the interfaces map untouched, and the reverse also holds.
                if (event.isGlobalSettingChanged()) {
                    localConfigManager.setGlobalSubnetOverride(subnetOverrideSettings.isGlobalSubnetOverrideEnabled());
                }

                if (!event.getUpdatedDevices().isEmpty()) {
                    Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap = new HashMap<>(subnetOverrideSettings.getSubnetOverrideInterfacesMap());
                    localConfigManager.setSubnetOverrideInterfacesMap(subnetOverrideInterfacesMap);
                }
            }
        }
    }

    /**
     * Three INFO-level batching loggers, each with a 1000 ms period
     * (Duration.ofSeconds(1).toMillis()) and a pattern whose {} receives the queued items; as
     * instance fields they are set up before the constructor body runs, so the handlers can use
     * them.
     */
    private final BatchingItemLogger addDeviceBatchingItemLogger =
            new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.INFO, "Added devices=[{}]", Duration.ofSeconds(1).toMillis()).build());
    private final BatchingItemLogger removeDeviceBatchingItemLogger =
            new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.INFO, "Removed devices=[{}]", Duration.ofSeconds(1).toMillis()).build());
    private final BatchingItemLogger selectedInterfacesBatchingItemLogger =
            new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.INFO, "Selected interfaces=[{}]", Duration.ofSeconds(1).toMillis()).build());
}
