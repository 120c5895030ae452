/*
 * Turns spanning tree insertions in the flow store into STP alerts and listener events for each
 * device with polling and LAN polling enabled. Each such device gets a StpSnmpStorePollListener,
 * added or removed on serialExecutor from the initial device list and from config events. On each
 * insertion the listener queries that device's STP data on queryExecutor, diffs it against
 * dataCache, raises alerts, and fires change and data events. Listener registration is
 * synchronized and only acts before shutdown(), which stops config events, drains both executors
 * and then removes every device's resources.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.StpChange;
import com.melritix.lanet.commons.core.lan.StpDeviceVlanChanges;
import com.melritix.lanet.commons.core.lan.StpLastChangeDataCache;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.DeviceDataEvent;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.service.NodeLanStpService;
import com.melritix.lanet.commons.remote.service.StpChangeListener;
import com.melritix.lanet.commons.remote.service.StpDataListener;
import com.melritix.lanet.server.core.alerts2.identifiers.SpanningTreeTopologyAlertUtil;
import com.melritix.lanet.server.core.lan.query.StpQueryRequest;
import com.melritix.lanet.server.core.lan.query.StpQueryResult;
import com.melritix.lanet.server.core.lan.query.StpQueryTask2;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class NodeLanStpServiceImpl implements NodeLanStpService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every listener method acts only when acquire() returns true, and releases in a finally block
     * on every path, so after shutdown() those methods do nothing.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * This is a plain HashMap. It is changed only on serialExecutor (the initial devices and
     * ConfigListener), and from shutdown after serialExecutor has drained.
     */
    private final Map<DeviceSerial, StpSnmpStorePollListener> stpPollListenerMap = new HashMap<>();

    /**
     * Carries full device data and removal events to StpDataListeners through its dispatching
     * proxy, which runs on the shared EVENT_DISPATCH_EXECUTOR rather than on the caller's thread.
     */
    private final EventDispatcher<StpDataListener> eventDispatcher = new EventDispatcher<>(StpDataListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    /**
     * Receives one StpDeviceVlanChanges per VLAN that changed, fired before the alerts for that
     * VLAN are built.
     */
    private final EventDispatcher<StpChangeListener> stpChangeDispatcher = new EventDispatcher<>(StpChangeListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    /**
     * Holds the last STP data per device: addStpDeviceData stores new data and returns per-VLAN
     * changes against the previous entry, new data listeners are replayed from it, and a device's
     * entry is cleared when it is removed.
     */
    private final StpLastChangeDataCache dataCache = new StpLastChangeDataCache();

    private final SerialExecutor serialExecutor = new SerializingExecutor("LAN STP Server Service");
    /**
     * Queries run here in submission order, separate from serialExecutor, so a slow SNMP store
     * query queues behind earlier queries rather than behind config handling.
     */
    private final SerialExecutor queryExecutor = new SerializingExecutor("LAN STP Server Service Queries");

    /**
     * Every config callback is queued onto serialExecutor, which is what keeps stpPollListenerMap
     * confined to that one thread.
     */
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(serialExecutor);

    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlowStore snmpStore;
    private final AlertsManager alertsManager;
    private final FlowStoreNotifier flowStoreNotificationManager;

    public NodeLanStpServiceImpl(SdfConfigManager configManager,
                                 HierarchyMonitorModel monitorModel,
                                 HistoricalDeviceInfoService historicalDeviceInfoService,
                                 FlowStore snmpStore,
                                 AlertsManager alertsManager,
                                 FlowStoreNotifier flowStoreNotificationManager) {

        LOGGER.debug(() -> "***LanStpService*** Constructing " + this.getClass().getSimpleName());

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(flowStoreNotificationManager);

        this.configManager = configManager;
        this.monitorModel = monitorModel;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStore = snmpStore;
        this.alertsManager = alertsManager;
        this.flowStoreNotificationManager = flowStoreNotificationManager;
        // The listener is registered before the initial scan is queued, so a device added between
        // the two steps still reaches this service.
        this.configManager.addSdfConfigListener(configListener);

        // Devices already configured get listeners on serialExecutor. Later devices arrive through
        // configListener, and the containsKey check ignores a device seen twice.
        serialExecutor.execute(this::addAllDevicesResources);

        LOGGER.debug(() -> "***LanStpService*** Constructed " + this.getClass().getSimpleName());
    }

    /**
     * One instance per polled device, subscribed only to SPANNING_TREE_CHANGE insertions for that
     * device's serial.
     */
    private class StpSnmpStorePollListener extends AbstractFlowStorePollListener {
        /**
         * Field initializers run after the super(...) call, so the request is built once with just
         * this listener's serial.
         */
        private final StpQueryRequest queryRequest = new StpQueryRequest(null, Arrays.asList(getDeviceSerial()), Collections.emptyList());

        private StpSnmpStorePollListener(DeviceSerial deviceSerial) {
            super(deviceSerial, FlowStoreInsertionEvent.Type.SPANNING_TREE_CHANGE);
        }

        /**
         * For each VLAN with changes, the change set goes to the change listeners first, then one
         * alert is built per change. A change for which the description util returns null gets no
         * alert but was still dispatched. Field values are the device address when known, the host
         * name, then the description.
         */
        private List<AlertData> generateAlertsFromStpChanges(DeviceId deviceId, IpAddress deviceAddress, Map<Short, StpDeviceVlanChanges> vlanChangeMap) {
            final List<AlertData> alertDataList = new ArrayList<>();
            for (StpDeviceVlanChanges changes : vlanChangeMap.values()) {
                if (changes.hasChanges()) {
                    stpChangeDispatcher.getDispatchingProxy().changeFired(changes);

                    for (StpChange<?> change : changes.getChanges()) {
                        short vlanIndex = changes.getVlanIndex();
                        List<Object> fieldValues = new ArrayList<>();
                        if (deviceAddress != null) {
                            fieldValues.add(deviceAddress);
                        }
                        fieldValues.add(deviceId.getHostName());
                        String baseDescription = SpanningTreeTopologyAlertUtil.generateAlertDescription(change);
                        if (baseDescription == null) {
                            continue;
                        }
                        // For VLAN 10 this gives "Vl10; " followed by the change type's display
                        // name, "; " and the base description.
                        String description = "Vl" + vlanIndex + "; " + change.getChangeType().getDisplayName() + "; " + baseDescription;
                        fieldValues.add(description);
                        DataRecord alertRecord = AlertFlexRecordHelper.generateStpRecord(getDeviceSerial(), description);
                        // Every alert uses the STP topology change trigger, no direction, and the
                        // change set's timestamp; the record carries the same description.
                        AlertData alertData = new AlertDataImpl(
                                Triggers.STP_TOPOLOGY_CHANGE.getId(), AlertDirection.NONE, null, null, changes.getTimetamp(), alertRecord,  fieldValues
                        );
                        alertDataList.add(alertData);
                    }
                }
            }
            return alertDataList;
        }

        @Override
        public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {
            // The type is checked again, so any other insertion type delivered here is ignored.
            final FlowStoreInsertionEvent.Type insertionType = pollEvent.getType();
            if (insertionType == FlowStoreInsertionEvent.Type.SPANNING_TREE_CHANGE) {
                // The task is built on the notifying thread but only called on queryExecutor.
                final StpQueryTask2 queryTask =
                        new StpQueryTask2(queryRequest, monitorModel, historicalDeviceInfoService, snmpStore);
                queryExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final DeviceSerial deviceSerial = getDeviceSerial();

                        LOGGER.debug(() -> "***LanStpService*** flowStorePollEvent() fired for " + deviceSerial.getSerialString());

                        try {
                            Collection<NodeResult> queryResults = queryTask.call();
                            // Only the first result is used; an empty collection or another result
                            // type throws, and the catch below logs it.
                            StpQueryResult queryResult = (StpQueryResult) queryResults.iterator().next();
                            if (queryResult.hasData()) {
                                SortedMap<Long, Map<DeviceSerial, StpDeviceDataDto>> sampleTimeDataMap = queryResult.getSampleTimeDevicesMap();
                                // The SortedMap yields sample times in ascending order, so each
                                // sample is diffed in the cache against the one before it.
                                for (Map<DeviceSerial, StpDeviceDataDto> sampleTimeDeviceDataMap : sampleTimeDataMap.values()) {
                                    for (StpDeviceDataDto stpDeviceData : sampleTimeDeviceDataMap.values()) {
                                        DeviceId deviceId = stpDeviceData.getDeviceId();
                                        // The address comes from the listener's own serial; when
                                        // no router is found it stays null and is left out of the
                                        // alert fields.
                                        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                                        IpAddress deviceAddress = null;
                                        if (rmm != null) {
                                            deviceAddress = rmm.getAddress();
                                        }
                                        // The cache must be updated before alerts are built, since
                                        // the returned changes are the difference from the
                                        // previous data for this device.
                                        Map<Short, StpDeviceVlanChanges> vlanChangeMap = dataCache.addStpDeviceData(stpDeviceData);
                                        List<AlertData> alertDataList = generateAlertsFromStpChanges(deviceId, deviceAddress, vlanChangeMap);
                                        for (AlertData alertData : alertDataList) {
                                            alertsManager.generateAlert(alertData);
                                        }
                                        // At most one data event is fired per device sample, and
                                        // only when some VLAN changed; break stops after the first
                                        // changed VLAN.
                                        for (Map.Entry<Short, StpDeviceVlanChanges> entry : vlanChangeMap.entrySet()) {
                                            if (entry.getValue().hasChanges()) {
                                                // A mismatch is only logged; the event below still
                                                // carries the listener's serial.
                                                if (!deviceSerial.equals(stpDeviceData.getDeviceId().getDeviceSerial())) {
                                                    LOGGER.debug(() -> "***LanStpService*** " +
                                                            "*** Mismatched SNMP store listener and data--" +
                                                            "Listener Device Serial: " + deviceSerial.getSerialString() +
                                                            "; Data Device Serial: " +
                                                            stpDeviceData.getDeviceId().getDeviceSerial().getSerialString());
                                                }
                                                eventDispatcher.getDispatchingProxy().dataFired(DeviceDataEvent.newDataInstance(deviceSerial, stpDeviceData));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Failures in the query, the cast or the alert and event calls are
                            // logged and swallowed, so queryExecutor goes on to later insertions.
                            LOGGER.error("An error occurred while querying the SNMP store for spanning tree data for " + deviceSerial.getSerialString(), e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs only on serialExecutor. It reads the device's current settings from configManager, and
     * containsKey keeps a device seen twice from being registered twice.
     */
    private void addDeviceStpPollListener(DeviceSerial deviceSerial) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings.isEnablePoll() && deviceSettings.isEnableLanPoll()) {
            if (!stpPollListenerMap.containsKey(deviceSerial)) {
                StpSnmpStorePollListener stpPollListener = new StpSnmpStorePollListener(deviceSerial);
                stpPollListenerMap.put(deviceSerial, stpPollListener);
                flowStoreNotificationManager.addFlowStoreInserationListener(stpPollListener);
            }
        }
    }

    /**
     * Does nothing for a device without a listener.
     */
    private void removeDeviceStpPollListener(DeviceSerial deviceSerial) {
        if (stpPollListenerMap.containsKey(deviceSerial)) {
            StpSnmpStorePollListener stpPollListener = stpPollListenerMap.remove(deviceSerial);
            flowStoreNotificationManager.removeFlowStoreInserationListener(stpPollListener);
        }
    }

    private void addAllDevicesResources() {
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            addDeviceResources(deviceSerial);
        }
    }

    /**
     * Called only from shutdown() after both executors have drained, so it runs on the shutdown
     * thread with no other writer to the map.
     */
    private void removeAllDevicesResources() {
        // Create a new list from the key set here so we can avoid a concurrent
        // modification exception.
        List<DeviceSerial> deviceSerials = new ArrayList<>(stpPollListenerMap.keySet());
        for (DeviceSerial deviceSerial : deviceSerials) {
            removeDeviceResources(deviceSerial);
        }
    }

    private void addDeviceResources(DeviceSerial deviceSerial) {
        addDeviceStpPollListener(deviceSerial);
    }

    /**
     * The removal event and cache clear happen even if the device had no listener, so each
     * settings change that disables polling fires another removal event.
     */
    private void removeDeviceResources(DeviceSerial deviceSerial) {
        removeDeviceStpPollListener(deviceSerial);
        LOGGER.debug(() -> "***LanStpService*** Firing device data removal event for " + deviceSerial.getSerialString());
        DeviceDataEvent<StpDeviceDataDto> event = DeviceDataEvent.newRemoveDataInstance(deviceSerial);
        eventDispatcher.getDispatchingProxy().dataFired(event);
        dataCache.clearDeviceData(deviceSerial);
    }

    /**
     * The listener is registered at once, and a replay of every cached device is queued on
     * serialExecutor. The replay calls the listener directly on that executor's thread, not
     * through the dispatcher.
     */
    public synchronized void addDataListener(final StpDataListener listener) {
        LOGGER.debug(() -> "***LanStpService*** Invoked addDataListener()");
        ValidationUtils.checkNull(listener);
        if (shutdownSynchronizer.acquire()) {
            try {
                eventDispatcher.addListener(listener);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Map<DeviceSerial, StpDeviceDataDto> dataMap = dataCache.getDeviceDataMap();
                        for (StpDeviceDataDto stpDeviceData : dataMap.values()) {
                            DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
                            listener.dataFired(DeviceDataEvent.newDataInstance(deviceSerial, stpDeviceData));
                        }
                    }
                };
                serialExecutor.execute(runnable);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    public synchronized void removeDataListener(StpDataListener listener) {
        LOGGER.debug(() -> "***LanStpService*** Invoked removeDataListener()");
        ValidationUtils.checkNull(listener);
        if (shutdownSynchronizer.acquire()) {
            try {
                eventDispatcher.removeListener(listener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    /**
     * Neither synchronized nor guarded by shutdownSynchronizer; it iterates the cache on the
     * caller's thread and re-dispatches every entry to all data listeners.
     */
    public void fireDataCache() {
        LOGGER.debug(() -> "***LanStpService*** Invoked fireDataCache()");
        for (StpDeviceDataDto stpDeviceData : dataCache.getDeviceDataMap().values()) {
            DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
            DeviceDataEvent<StpDeviceDataDto> event = DeviceDataEvent.newDataInstance(deviceSerial, stpDeviceData);
            eventDispatcher.getDispatchingProxy().dataFired(event);
        }
    }

    @Override
    public synchronized void addChangeListener(StpChangeListener changeListener) {
        ValidationUtils.checkNull(changeListener);
        if (shutdownSynchronizer.acquire()) {
            try {
                stpChangeDispatcher.addListener(changeListener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    @Override
    public synchronized void removeChangeListener(StpChangeListener changeListener) {
        ValidationUtils.checkNull(changeListener);
        if (shutdownSynchronizer.acquire()) {
            try {
                stpChangeDispatcher.removeListener(changeListener);
            } finally {
                shutdownSynchronizer.release();
            }
        }
    }

    /**
     * Shuts down and disposes of all resources associated with this object. If
     * already shut down, then this method simply returns. If not already shut
     * down, then this method initiates a shutdown procedure and waits for the
     * shutdown procedure to complete.
     */
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            // Order matters: config events stop first, then pending queries, which write
            // dataCache, are drained, then serialExecutor. Only after that is the map read and
            // emptied here, with removal events fired for each device.
            configManager.removeSdfConfigListener(configListener);
            queryExecutor.shutdownAndWait();
            serialExecutor.shutdownAndWait();
            removeAllDevicesResources();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Every callback runs on serialExecutor through the proxy built in the field initializer.
     */
    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            DeviceSerial deviceSerial = event.getSerial();
            switch (event.getType()) {
                case DEVICE_ADDED:
                    addDeviceResources(deviceSerial);
                    break;
                case DEVICE_REMOVED:
                    removeDeviceResources(deviceSerial);
                    break;
                // The event's settings decide between add and remove, while
                // addDeviceStpPollListener checks again against configManager's current settings.
                // Other event types fall through the switch and are ignored.
                case DEVICE_SETTINGS_CHANGED:
                    DeviceSettings deviceSettings = event.getDeviceSettings();
                    if (deviceSettings.isEnablePoll() && deviceSettings.isEnableLanPoll()) {
                        addDeviceResources(deviceSerial);
                    } else {
                        removeDeviceResources(deviceSerial);
                    }
                    break;
            }
        }
    }
}
