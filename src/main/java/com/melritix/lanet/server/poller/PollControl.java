/*
 * Runs periodic SNMP polling for one device and writes the results as IPFIX-style flow packets
 * into a flow store. On each run the scheduled PollerTask refreshes the device model, rebuilds the
 * set of data objects when the hierarchy has changed, and switches each object on or off from the
 * device settings. It then polls the objects through Snmp4jPoller, stores the packets, forwards
 * the results to listeners, fires store notifications, raises alerts and polls any custom OIDs.
 * Both tasks write a polling-status record on every run, with templates only on their first run.
 * The data-object set and the QoS, all-interface and misc objects are kept across runs, so their
 * enabled flags and policies carry over.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeMonitor;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.BgpPeerTableDataObject;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.EIGRPDataObject2;
import com.melritix.lanet.server.poller.data.ISISDataObject2;
import com.melritix.lanet.server.poller.data.IpSlaDataObject2;
import com.melritix.lanet.server.poller.data.MiscDataObject2;
import com.melritix.lanet.server.poller.data.NbarDataObject;
import com.melritix.lanet.server.poller.data.OSPFDataObject2;
import com.melritix.lanet.server.poller.data.QoSDataObject2;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.poller.data.StpDataObject;
import com.melritix.lanet.server.poller.models.PollDeviceModel;
import com.melritix.lanet.server.poller.models.PollerResults;
import com.melritix.lanet.server.poller.poller.Snmp4jPoller;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultImpl;
import com.melritix.lanet.server.poller.poller.custom.SingleDeviceOidPollResults;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.poller.poller.custom.StandaloneSingleOidPoller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Two task ids are built from the device serial with the labels Standard and PollingDisabled. They
 * let the scheduler run and stop the normal poll task and the polling-disabled status task
 * separately.
 */
public class PollControl {
   private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

   /**
    * Shared by all instances: devices with no SNMP connection info are collected here and reported
    * at WARN in fixed five-minute batches, configured for distinct items, instead of one log line
    * per device per poll round.
    */
   private static final BatchingItemLogger SNMP_CREDENTIALS_NOT_CONFIGURED_BATCH_LOGGER =
      new BatchingItemLogger(
         new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.WARN,
            "The following devices could not be polled because SNMP credentials were not configured: {}",
            Duration.ofMinutes(5).toMillis())
         .withBatchingMillisAsFixedBatchDuration(true).withRoundedScheduling(true).withDistinctItems(true)
         .build());

   /**
    * Event types fired after failure records are written for a device that lacks SNMP credentials;
    * the set is unmodifiable because this one static constant is passed to every such
    * notification.
    */
   private static final Set<FlowStoreInsertionEvent.Type> POLL_FAILURE_NOTIFICATION_FLAGS = Collections
         .unmodifiableSet(EnumSet.of(FlowStoreInsertionEvent.Type.DEVICE_STATS_CHANGE,
               FlowStoreInsertionEvent.Type.DEVICE_CHANGE, FlowStoreInsertionEvent.Type.TIME_TICK));

   private final SnmpManager snmpManager;

   /**
    * Data objects handed to the poller on each run; LinkedHashSet keeps insertion order, so
    * objects are polled and toggled in the order updateDataList added them.
    */
   private final Set<DataObject> dataList = new LinkedHashSet<>();
   private final AlertsManager alertsManager;
   private final HierarchyMonitorModel monitorModel;
   private final LicensePropertiesService licensePropertiesService;
   private final FlowStore snmpStore;
   private final DeviceCacheManager deviceCacheManager;
   private final FlowStoreNotifier flowStoreNotificationManager;
   private final PollerResultsListener pollManagerDispatchingProxy;
   private final CustomOidResultsListener customOidResultsListenerProxy;
   private final PollDeviceModel pollDeviceModel;
   private final DevicePollTaskId pollTaskId;
   private final DevicePollTaskId pollingDisabledTaskId;
   private final DevicePollTaskScheduler devicePollTaskScheduler;
   private final ContextualAlertsHelper contextualAlertsHelper;
   private final NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final ServerToNodeSettingsService serverToNodeSettingsService;

   /**
    * Created once by updateDataList and afterwards updated in place, so their enabled flag and
    * internal state survive later rebuilds; null until the first hierarchy change has been
    * processed.
    */
   private QoSDataObject2 qosDataObject2;
   private AllInterfaceDataObject2 allInterfaceDataObject2;
   private MiscDataObject2 miscDataObject2;

   /**
    * Most collaborators fail fast here with IllegalArgumentException or ValidationUtils.checkNull.
    * alertsManager and the two listener proxies are stored without a check; a null alertsManager
    * makes generateAlerts and updateOptionsRecords do nothing.
    */
   PollControl(PollDeviceModel pollDeviceModel, SnmpManager snmpManager,
         HierarchyChangeMonitor hierarchyChangeMonitor, AlertsManager alertsManager,
         LicensePropertiesService licensePropertiesService, HierarchyMonitorModel monitorModel, FlowStore snmpStore,
         DeviceCacheManager deviceCacheManager, FlowStoreNotifier flowStoreNotificationManager,
         PollerResultsListener pollManagerDispatchingProxy,
         CustomOidResultsListener customOidResultsListenerProxy, DevicePollTaskScheduler devicePollTaskScheduler,
         ContextualAlertsHelper contextualAlertsHelper,
         NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager,
         HistoricalDeviceInfoService historicalDeviceInfoService, ServerToNodeSettingsService serverToNodeSettingsService) {
      super();

      if (pollDeviceModel == null) {
         throw new IllegalArgumentException("pollDeviceModel is null");
      }
      if (snmpManager == null) {
         throw new IllegalArgumentException("snmpManager is null");
      }

      if (hierarchyChangeMonitor == null) {
         throw new IllegalArgumentException("hierarchyChangeMonitor is null");
      }

      if (monitorModel == null) {
         throw new IllegalArgumentException("monitorModel is null");
      }

      if (snmpStore == null) {
         throw new IllegalArgumentException("snmpStore is null");
      }

      if (deviceCacheManager == null) {
         throw new IllegalArgumentException("deviceCacheManager is null");
      }

      if (flowStoreNotificationManager == null) {
         throw new IllegalArgumentException("flowStoreNotificationManager is null");
      }

      if (licensePropertiesService == null) {
         throw new IllegalArgumentException("licensePropertiesService is null");
      }

      ValidationUtils.checkNull(devicePollTaskScheduler);
      ValidationUtils.checkNull(contextualAlertsHelper);
      ValidationUtils.checkNull(customOidPollingConfigurationManager);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      ValidationUtils.checkNull(serverToNodeSettingsService);

      this.snmpManager = snmpManager;
      this.pollDeviceModel = pollDeviceModel;
      // Both ids share the device serial and differ only by label, so stop() can address each task
      // on its own.
      pollTaskId = new DevicePollTaskId(pollDeviceModel.getSerial(), "Standard");
      pollingDisabledTaskId = new DevicePollTaskId(pollDeviceModel.getSerial(), "PollingDisabled");
      this.alertsManager = alertsManager;
      this.monitorModel = monitorModel;
      this.licensePropertiesService = licensePropertiesService;
      this.snmpStore = snmpStore;
      this.deviceCacheManager = deviceCacheManager;
      this.flowStoreNotificationManager = flowStoreNotificationManager;
      this.pollManagerDispatchingProxy = pollManagerDispatchingProxy;
      this.customOidResultsListenerProxy = customOidResultsListenerProxy;
      this.devicePollTaskScheduler = devicePollTaskScheduler;
      this.contextualAlertsHelper = contextualAlertsHelper;
      this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.serverToNodeSettingsService = serverToNodeSettingsService;
   }

   /**
    * Emits transition records only when the state changes. Going from disabled to enabled adds
    * start-poll structs to nodeStructsMap, going from enabled to disabled adds stop-poll structs,
    * and an unchanged state adds nothing; the flag is written in every case. E.g. prev=true,
    * isEnabled=false calls createStopPoll, then setEnabled(false).
    */
   private static void dataSetEnabled(Map<Path<String>, List<FlowStruct>> nodeStructsMap, DataObject dataObject, boolean isEnabled) {
      boolean prevEnabled = dataObject.isEnabled();
      if (!prevEnabled && isEnabled) {
         dataObject.createStartPoll(nodeStructsMap);
      } else if (prevEnabled && !isEnabled) {
         dataObject.createStopPoll(nodeStructsMap);
      }
      dataObject.setEnabled(isEnabled);
   }

   /**
    * Schedules the normal poll task with the interval the model holds now; each run of PollerTask
    * pushes any newer interval to the scheduler itself.
    */
   public synchronized void start() {
      devicePollTaskScheduler.schedulePollTask(
            new CancellableDevicePollTaskImpl(pollTaskId, new PollerTask(pollDeviceModel.getSerial())),
            pollDeviceModel.getPollInterval());

   }

   /**
    * Schedules the task that only records a polling-disabled status each interval; it uses the
    * same poll interval but its own task id, so it can run without the normal poll task.
    */
   public synchronized void startPollingDisabledTask() {
      devicePollTaskScheduler.schedulePollTask(
            new CancellableDevicePollTaskImpl(pollingDisabledTaskId, new PollingDisabledTask()),
            pollDeviceModel.getPollInterval());
   }

   /**
    * Each task is stopped in its own try block, so a failure while stopping the normal task still
    * lets the polling-disabled task be stopped; errors are logged, never thrown. Both messages
    * name the serial taken from the standard task id.
    */
   public synchronized void stop() {
      try {
         if (devicePollTaskScheduler.isPolling(pollTaskId)) {
            devicePollTaskScheduler.stopPollTask(pollTaskId);
         }

      } catch (Exception e) {
         POLLING_LOGGER.error("An exception occurred while stopping PollControl for {}.",
               getPollTaskId().getDeviceSerial().getSerialString(), e);
      }

      try {
         if (devicePollTaskScheduler.isPolling(pollingDisabledTaskId)) {
            devicePollTaskScheduler.stopPollTask(pollingDisabledTaskId);
         }

      } catch (Exception e) {
         POLLING_LOGGER.error("An exception occurred while stopping PollControl for {}.",
               getPollTaskId().getDeviceSerial().getSerialString(), e);
      }
   }

   public DevicePollTaskId getPollTaskId() {
      return pollTaskId;
   }

   public DevicePollTaskId getPollingDisabledTaskId() {
      return pollingDisabledTaskId;
   }

   /**
    * Alerts are raised one by one; an exception from any alert is logged and the rest of the list
    * is skipped.
    */
   private void generateAlerts(List<AlertData> alerts) {
      if (alertsManager != null) {
         try {
            alerts.forEach(alertsManager::generateAlert);
         } catch (Exception e) {
            POLLING_LOGGER.error("failed to generate alert", e);
         }
      }
   }

   /**
    * Skips the call for an empty list; failures are logged under the same message used for alert
    * generation.
    */
   private void updateOptionsRecords(List<DataRecord> optionsRecords) {
      if (alertsManager != null) {
         try {
            if (!optionsRecords.isEmpty()) {
               alertsManager.updateOptionsRecords(optionsRecords);
            }
         } catch (Exception e) {
            POLLING_LOGGER.error("failed to generate alert", e);
         }
      }
   }

   /**
    * Drops every NBAR data object whose ifIndex is in the given set; removal goes through the
    * iterator because removing from dataList directly inside this loop would throw
    * ConcurrentModificationException.
    */
   private void removeNbarInterfaces(Set<Integer> ifIndexes) {
      Iterator<DataObject> iter = dataList.iterator();
      while (iter.hasNext()) {
         DataObject dataObject = iter.next();
         if (dataObject instanceof NbarDataObject) {
            NbarDataObject nbarObject = (NbarDataObject)dataObject;
            if (ifIndexes.contains(nbarObject.getIfIndex())) {
               iter.remove();
            }
         }
      }
   }

   /**
    * Returns null when the model has no SNMP connection info; PollerTask treats that as missing
    * credentials and tries again on a later run.
    */
   private Snmp4jPoller getPoller(DeviceSerial serial) {
      SnmpConnectionInfo snmpConnectionInfo = pollDeviceModel.getSnmpConnectionInfo();
      return (snmpConnectionInfo != null) ?
         new Snmp4jPoller(serial, snmpConnectionInfo, snmpManager, monitorModel, historicalDeviceInfoService) :
         null;
   }

   /**
    * Same null rule as getPoller; the custom OID step logs a warning and skips polling when this
    * returns null.
    */
   private SnmpTarget getTarget() {
      SnmpConnectionInfo snmpConnectionInfo = pollDeviceModel.getSnmpConnectionInfo();
      return (snmpConnectionInfo != null) ? snmpManager.getSnmpTarget(snmpConnectionInfo) : null;
   }

   PollDeviceModel getPollDeviceModel() {
      return pollDeviceModel;
   }

   /**
    * Rebuilds the polled object set after a hierarchy change. Router, IP SLA, EIGRP, OSPF, IS-IS,
    * BGP peer table and STP objects are built anew on each call, and NBAR objects are added and
    * removed per interface delta. Misc, QoS and all-interface objects are created once and then
    * refreshed in place. A newly built object enters the set only if no equal object is already
    * there.
    */
   private void updateDataList() {
      RouterDataObject routerDataObject = new RouterDataObject(pollDeviceModel.getDeviceInfo());
      dataList.add(routerDataObject);

      if (miscDataObject2 == null) {
         miscDataObject2 = new MiscDataObject2(pollDeviceModel.getDeviceInfo());
         dataList.add(miscDataObject2);
      }

      // NBAR interfaces to add
      for (InterfaceInfoV3 info : pollDeviceModel.getAddedNbarInterfaces()) {
         NbarDataObject nbar = new NbarDataObject(pollDeviceModel.getDeviceInfo(), info.getInterfaceName(),
               info.getIfIndex(),
               info.getSpeed(), contextualAlertsHelper);
         dataList.add(nbar);
      }

      // NBAR interfaces to remove
      removeNbarInterfaces(pollDeviceModel.getRemovedNbarInterfaces());

      // The first call builds the QoS object from the current policies and polled-interface map;
      // later calls only push the new policies and map, so its existing state is kept.
      if (qosDataObject2 == null) {
         qosDataObject2 = new QoSDataObject2(pollDeviceModel.getDeviceInfo(), pollDeviceModel.getAllInboundPolicies(),
               pollDeviceModel.getAllOutboundPolicies(), pollDeviceModel.getPolledInterfaceMap(),
               contextualAlertsHelper, historicalDeviceInfoService,
               serverToNodeSettingsService);
         dataList.add(qosDataObject2);
      } else {
         qosDataObject2.updatePolicies(pollDeviceModel.getAllInboundPolicies(), pollDeviceModel.getAllOutboundPolicies());
         qosDataObject2.updateInterfaceMap(pollDeviceModel.getPolledInterfaceMap());
      }

      IpSlaDataObject2 ipSlaObject2 = new IpSlaDataObject2(pollDeviceModel.getDeviceInfo());
      dataList.add(ipSlaObject2);

      EIGRPDataObject2 eigrpDataObject2 = new EIGRPDataObject2(pollDeviceModel.getDeviceInfo());
      dataList.add(eigrpDataObject2);

      OSPFDataObject2 ospfDataObject2 = new OSPFDataObject2(pollDeviceModel.getDeviceInfo());
      dataList.add(ospfDataObject2);

      ISISDataObject2 isisDataObject2 = new ISISDataObject2(pollDeviceModel.getDeviceInfo());
      dataList.add(isisDataObject2);

      BgpPeerTableDataObject bgpPeerTableDataObject = new BgpPeerTableDataObject(pollDeviceModel.getDeviceInfo());
      dataList.add(bgpPeerTableDataObject);

      // Negated below: selectedInterfacesOnly=true means drop-rate alerts only for selected
      // interfaces, so generate-for-all becomes false.
      boolean selectedInterfacesForDropRateAlerts = pollDeviceModel.getSelectedInterfacesOnly();

      if (allInterfaceDataObject2 == null) {
         allInterfaceDataObject2 = new AllInterfaceDataObject2(
               pollDeviceModel.getDeviceInfo(), pollDeviceModel.getAccessPortIndexes(),
               pollDeviceModel.getTrunkIndexes(), pollDeviceModel.getSelectedIndexes(),
               pollDeviceModel.getAllIfIndexMap(), !selectedInterfacesForDropRateAlerts,
               licensePropertiesService, historicalDeviceInfoService,
               serverToNodeSettingsService, contextualAlertsHelper);

         dataList.add(allInterfaceDataObject2);
      } else {
         allInterfaceDataObject2.updateInterfaces(pollDeviceModel.getAccessPortIndexes(),
               pollDeviceModel.getTrunkIndexes(), pollDeviceModel.getSelectedIndexes(),
               pollDeviceModel.getAllIfIndexMap());

         allInterfaceDataObject2.updateGenerateDropAlertsForAllInterfaces(!selectedInterfacesForDropRateAlerts);
      }
      // All-interface polling needs both the master poll switch and the LAN poll switch; this is
      // reapplied on every rebuild, whether the object is new or reused.
      allInterfaceDataObject2.setShouldPollAllInterfaces(pollDeviceModel.getDeviceSettings().isEnablePoll()
            && pollDeviceModel.getDeviceSettings().isEnableLanPoll());

      StpDataObject stpDataObject = new StpDataObject(pollDeviceModel.getDeviceInfo());
      dataList.add(stpDataObject);
   }

   /**
    * Each category is enabled only when its own setting and the master switch are both on, so
    * isEnablePoll=false disables everything except the BGP peer table. Start and stop structs from
    * all objects are gathered in one map and inserted as a single batch at the end.
    */
   private void updateEnabledStates(boolean isEnablePoll) {
      final boolean isRouterEnabled = pollDeviceModel.getDeviceSettings().isEnableRouterPoll() && isEnablePoll;
      final boolean isInterfaceEnabled = pollDeviceModel.getDeviceSettings().isEnableInterfacePoll() && isEnablePoll;
      final boolean isQosEnabled = pollDeviceModel.getDeviceSettings().isEnableQosPoll() && isEnablePoll;
      // NBAR objects are gated by the QoS setting.
      final boolean isNbarEnabled = pollDeviceModel.getDeviceSettings().isEnableQosPoll() && isEnablePoll;
      final boolean isIpSlaEnabled = pollDeviceModel.getDeviceSettings().isEnableIpslaPoll() && isEnablePoll;
      final boolean isEigrpEnabled = pollDeviceModel.getDeviceSettings().isEnableEIGRPPoll() && isEnablePoll;
      final boolean isOspfEnabled = pollDeviceModel.getDeviceSettings().isEnabledOSPFPoll() && isEnablePoll;
      final boolean isIsisEnabled = pollDeviceModel.getDeviceSettings().isEnabledIsisPoll() && isEnablePoll;
      final boolean isLanEnabled = pollDeviceModel.getDeviceSettings().isEnableLanPoll() && isEnablePoll;

      final Map<Path<String>, List<FlowStruct>> nodeStructsMap = new HashMap<>();
      for (DataObject data : dataList) {
         // Each continue only moves on to the next object; BGP_PEER_TABLE is the last case and
         // needs none. Types without a case are left unchanged.
         switch (data.getType()) {
         case ROUTER:
            dataSetEnabled(nodeStructsMap, data, isRouterEnabled);
            continue;
         case INTERFACE:
            dataSetEnabled(nodeStructsMap, data, isInterfaceEnabled);
            continue;
         case QOS:
            dataSetEnabled(nodeStructsMap, data, isQosEnabled);
            continue;
         case NBAR:
            dataSetEnabled(nodeStructsMap, data, isNbarEnabled);
            continue;
         case IPSLA:
            dataSetEnabled(nodeStructsMap, data, isIpSlaEnabled);
            continue;
         // Misc objects are toggled directly, so they never add start or stop structs.
         case MISCELLANEOUS:
            data.setEnabled(isEnablePoll);
            continue;
         case ROUTING_PROCESS_EIGRP:
            dataSetEnabled(nodeStructsMap, data, isEigrpEnabled);
            continue;
         case ROUTING_PROCESS_OSPF:
            dataSetEnabled(nodeStructsMap, data, isOspfEnabled);
            continue;
         case ROUTING_PROCESS_ISIS:
            dataSetEnabled(nodeStructsMap, data, isIsisEnabled);
            continue;
         // Uses the same interface setting as INTERFACE objects.
         case ALL_INTERFACE:
            dataSetEnabled(nodeStructsMap, data, isInterfaceEnabled);
            continue;
         case STP:
            // A pending reset first forces the flag to false. The dataSetEnabled call below then
            // sees a disabled-to-enabled change and emits fresh start-poll structs when LAN
            // polling is on; when LAN polling is off, no stop structs are emitted. The reset
            // request is cleared so it acts only once.
            if (pollDeviceModel.isResetSpanningTreeDataObject()) {
               data.setEnabled(false);
               pollDeviceModel.resetSpanningTreeDataObject();
            }
            dataSetEnabled(nodeStructsMap, data, isLanEnabled); // LAN only
            continue;
         case BGP_PEER_TABLE:
            // Enabled regardless of the master switch or any setting, and no transition structs
            // are emitted for it.
            data.setEnabled(true);
         }
      }

      insertPackets(nodeStructsMap);
   }

   /**
    * Groups structs by node path: each key gets its own IPFIX packet builder whose band path pairs
    * the key with this device's exporter id, and all built packets go to the store in one call. A
    * FlowStoreException is logged and dropped, so the caller carries on; an empty map still leads
    * to one call with an empty list.
    */
   private void insertPackets(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
      if (nodeStructsMap == null) {
         throw new IllegalArgumentException("nodeStructsMap is null");
      }

      List<RawFlowPacket> packets = new ArrayList<>();
      for (Map.Entry<Path<String>, List<FlowStruct>> entry : nodeStructsMap.entrySet()) {
         BandPath<String, ExporterId> bandPath = new BandPath<>(entry.getKey(), pollDeviceModel.getExporterId());
         RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, 0L, true);

         entry.getValue().forEach(packetBuilder::add);
         packets.addAll(packetBuilder.getPackets());
      }

      try {
         snmpStore.insertPackets(packets);
      } catch (FlowStoreException ex) {
         POLLING_LOGGER.error("", ex);
      }
   }

   /**
    * The fields are volatile so that a cancel() from another thread is seen by a running call(),
    * and first and poller keep their values from one run to the next.
    */
   private class PollerTask implements Cancellable<Void> {
      private final DeviceSerial serial;
      private volatile boolean first = true;

      private volatile boolean cancelled;
      private volatile Snmp4jPoller poller;

      PollerTask(DeviceSerial serial) {
         this.serial = serial;
         // May be null when no connection info exists yet; call() tries to create it again on each
         // run.
         poller = getPoller(serial);
      }

      /**
       * One poll round, in this order: status record, model refresh and interval update, data-list
       * rebuild, credential checks, enabling and polling, result handling, then custom OIDs. Any
       * exception is logged and swallowed, so call() always returns null, and a cancel seen at the
       * end still disables every data object.
       */
      @Override
      public Void call() {
         List<AlertData> alertsList = new ArrayList<>();
         List<DataRecord> optionsList = new ArrayList<>();
         try {
            // need to add templates only on first run
            final boolean insertTemplates = first;
            first = false;
            insertPollingStatus(insertTemplates, pollDeviceModel.getDeviceSettings().isEnablePoll());
            if (insertTemplates) {
               Map<Path<String>, List<FlowStruct>> nodeFlowStructs = RouterDataObject.makeTemplateStructs();
               insertPackets(nodeFlowStructs, pollDeviceModel.getExporterId(), snmpStore);
            }

            // Refreshed on every run, not only on hierarchy changes, so a change to the
            // selected-interfaces-only setting takes effect at the next poll; the object is null
            // until the first rebuild.
            if (allInterfaceDataObject2 != null) {
               allInterfaceDataObject2.updateGenerateDropAlertsForAllInterfaces(!pollDeviceModel.getSelectedInterfacesOnly());
            }

            // The model is refreshed before the interval is read, so a changed interval is handed
            // to the scheduler in this same run.
            pollDeviceModel.updateDeviceModel();
            devicePollTaskScheduler.setPollTaskInterval(pollTaskId, pollDeviceModel.getPollInterval());

            // The rebuild happens before the credential check, so the data objects are ready once
            // credentials appear.
            if (pollDeviceModel.hasHierarchyChanges()) {
               updateDataList();
            }

            // Writes device-down failure records and notifications instead of polling; the round
            // ends here and the next scheduled run tries again.
            if (pollDeviceModel.getSnmpConnectionInfo() == null) {
               insertPollFailureRecordsForNotConfiguredSnmp();
               // we do not have SNMP credentials yet - skip to next polling
               // round
               return null;
            }

            if (poller == null) {
               // credentials may have been configured after this task was created
               poller = getPoller(serial);
               if (poller == null) {
                  insertPollFailureRecordsForNotConfiguredSnmp();
                  return null;
               }
            } else {
               // An existing poller is retargeted on each run, so changed connection info is used
               // without building a new poller.
               poller.setNewTarget(pollDeviceModel.getSnmpConnectionInfo());
            }

            // Runs after the rebuild, so newly added objects get their state and start-poll
            // structs before they are polled.
            updateEnabledStates(pollDeviceModel.getDeviceSettings().isEnablePoll());

            if (miscDataObject2 != null) {
               Set<MiscMibPollingItem> list = pollDeviceModel.getDeviceSettings().getMiscPollingList();
               miscDataObject2.setMiscPollingItems(list);
            }
            boolean needsRefresh = false;
            boolean deviceDown = false;

            // With an empty data list nothing is polled and deviceDown stays false, so custom OID
            // polling can still run.
            if (dataList.size() > 0) {
               alertsList.clear();

               PollerResults pollerResults = poller.poll(dataList);

               // A cancel that arrives during poll discards the results; all data objects are
               // disabled, which emits stop structs for those that were on.
               if (cancelled) {
                  updateEnabledStates(false);
                  return null;
               }

               optionsList.addAll(pollerResults.getOptionsList());
               alertsList.addAll(pollerResults.getAlertsList());
               needsRefresh = pollerResults.needsRefresh();
               // Packets are handed to the store before the listener and the notifications run.
               insertPackets(pollerResults.getNodeStructsMap(), pollDeviceModel.getExporterId(), snmpStore);

               pollManagerDispatchingProxy.receive(pollerResults);

               fireFlowStoreInserationNotifications(pollerResults.getNotificationFlags(), serial,
                     flowStoreNotificationManager);

               updateOptionsRecords(optionsList);
               generateAlerts(alertsList);

               // Cleared after use; both lists are local to this call.
               optionsList.clear();

               // The device counts as down when any polled object reports an error whose stats
               // carry DEVICE_DOWN_ERROR; an object with an error but null stats does not count.
               deviceDown = pollerResults.getDataObjects()
                                         .stream()
                                         .anyMatch(dataObject -> dataObject.hasError() &&
                                                                 dataObject.getStats() != null &&
                                                                 SnmpPollErrorCode.DEVICE_DOWN_ERROR.equals(dataObject.getStats().getErrorCode()));
            }

            if (needsRefresh) {
               deviceCacheManager.refreshDevice(serial);
            }

            // Custom OIDs configured for this serial are polled in a separate pass with a
            // StandaloneSingleOidPoller; a null configuration or an empty OID list skips the pass.
            final CustomOidPollingConfiguration dynamicConfiguration = customOidPollingConfigurationManager.getAssociatedConfiguration(serial);
            // if the device is DOWN do not perform custom oid polling
            if (!deviceDown && dynamicConfiguration != null) {
               final List<SingleOidConfiguration> oidConfigurationList = dynamicConfiguration.getOidConfigurationList();
               if (oidConfigurationList != null && !oidConfigurationList.isEmpty()) {
                  final SnmpTarget target = getTarget();
                  if (target != null) {
                     final StandaloneSingleOidPoller standaloneSingleOidPoller = new StandaloneSingleOidPoller(target);
                     final List<Oid> oidsToPoll = oidConfigurationList.stream().map(SingleOidConfiguration::getValue).collect(Collectors.toList());
                     List<OidPollResultImpl> validResults = null;
                     try {
                        // A timeout is logged with lazily built arguments and leaves validResults
                        // null, so nothing is forwarded; other exceptions reach the outer catch.
                        validResults = standaloneSingleOidPoller.getValidResults(oidsToPoll);
                     } catch (SnmpTimeoutException e) {
                        POLLING_LOGGER.warn("Timed out when performing custom oid polling for device serial {} on oids {}",
                              serial::getSerialString,
                              () -> oidsToPoll.stream().map(Oid::format).collect(Collectors.joining(", ", "[", "]")));
                     }
                     // Only non-empty results are forwarded to the custom OID listener.
                     if (validResults != null && !validResults.isEmpty()) {
                        customOidResultsListenerProxy.receiveCustomOidResults(
                              new SingleDeviceOidPollResults(serial, validResults));
                     }
                  } else {
                     POLLING_LOGGER.warn("Unable to poll device {} since SNMP credentials are not configured", serial.getSerialString());
                  }
               }

            }
         } catch (Exception ex) {
            POLLING_LOGGER.error("", ex);
         }

         // Also covers a cancel that arrives after polling, or during a run that ended in an
         // exception.
         if (cancelled) {
            updateEnabledStates(false);
         }

         return null;
      }

      /**
       * Sets the flag first, then shuts down the poller; a running call() notices the flag after
       * poll returns or at its end. If the poller was never built, there is nothing to shut down.
       */
      @Override
      public void cancel() {
         cancelled = true;
         if (poller != null)
            poller.shutdown();
      }

      /**
       * Adds the serial to the shared batched warning, writes poll-failure records marked
       * DEVICE_DOWN_ERROR with a fixed reason, and fires the three failure notification types.
       */
      private void insertPollFailureRecordsForNotConfiguredSnmp() {
         SNMP_CREDENTIALS_NOT_CONFIGURED_BATCH_LOGGER.addItem(serial.getSerialString());
         final Map<Path<String>, List<FlowStruct>> nodeFlowStructs = RouterDataObject.makePollFailureNodeFlowStructs(serial, SnmpPollErrorCode.DEVICE_DOWN_ERROR, "SNMP credentials not configured");
         insertPackets(nodeFlowStructs, pollDeviceModel.getExporterId(), snmpStore);
         fireFlowStoreInserationNotifications(POLL_FAILURE_NOTIFICATION_FLAGS, serial, flowStoreNotificationManager);
      }

      /**
       * All events from one call share one timestamp, the current clock plus one millisecond, and
       * one event is fired per flag in the set's iteration order. A null argument throws
       * IllegalArgumentException before any event is fired.
       */
      private void fireFlowStoreInserationNotifications(Set<FlowStoreInsertionEvent.Type> notificationFlags, DeviceSerial serial,
                                                        FlowStoreNotifier flowStoreNotificationManager) {
         if (flowStoreNotificationManager == null) {
            throw new IllegalArgumentException("flowStoreNotificationManager is null");
         }
         if (notificationFlags == null) {
            throw new IllegalArgumentException("notificationFlags is null");
         }
         if (serial == null) {
            throw new IllegalArgumentException("serial is null");
         }

         final long insertionTime = System.currentTimeMillis() + 1;
         for (Iterator<FlowStoreInsertionEvent.Type> i = notificationFlags.iterator(); i.hasNext();) {
            FlowStoreInsertionEvent.Type next = i.next();
            FlowStoreInsertionEvent insertionEvent = new FlowStoreInsertionEvent(serial, insertionTime, next);
            flowStoreNotificationManager.fireEvent(insertionEvent);
         }
      }

      /**
       * Builds packets the same way as the outer insertPackets, but takes the exporter id and
       * store as arguments. Inside PollerTask this name hides the outer method, so every
       * unqualified insertPackets call in the task resolves here.
       */
      public void insertPackets(Map<Path<String>, List<FlowStruct>> nodeStructsMap, ExporterId exporterId,
            FlowStore snmpStore) {
         if (nodeStructsMap == null) {
            throw new IllegalArgumentException("nodeStructsMap is null");
         }
         if (snmpStore == null) {
            throw new IllegalArgumentException("snmpStore is null");
         }

         List<RawFlowPacket> packets = new ArrayList<>();
         for (Map.Entry<Path<String>, List<FlowStruct>> entry : nodeStructsMap.entrySet()) {
            BandPath<String, ExporterId> bandPath = new BandPath<>(entry.getKey(), exporterId);

            RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, 0, 0, 0, 0L, true);
            for (FlowStruct struct : entry.getValue()) {
               packetBuilder.add(struct);
            }

            packets.addAll(packetBuilder.getPackets());
         }

         try {
            snmpStore.insertPackets(packets);
         } catch (FlowStoreException ex) {
            POLLING_LOGGER.error("", ex);
         }
      }
   }

   /**
    * Runs while polling is off for the device: each run writes a POLLING_DISABLED status record,
    * with templates only on the first run; once cancel() is called, runs write nothing.
    */
   private class PollingDisabledTask implements Cancellable<Void> {
      private volatile boolean firstRun = true;
      private volatile boolean cancelled = false;

      @Override
      public Void call() throws Exception {
         if (!cancelled) {
            insertPollingStatus(firstRun, false /* isPolling */);
            this.firstRun = false;
         }
         return null;
      }

      @Override
      public void cancel() {
         cancelled = true;
      }
   }

   /**
    * Maps the boolean to POLLING_ENABLED or POLLING_DISABLED and stores the status structs, built
    * with the device host name, through the outer insertPackets.
    */
   private void insertPollingStatus(boolean insertTemplates, boolean isPolling) {
      final Map<Path<String>, List<FlowStruct>> nodeStructsMap = RouterDataObject.makePollingDisabledNodeFlowStructs(insertTemplates,
            (isPolling) ? PollingStatus.POLLING_ENABLED : PollingStatus.POLLING_DISABLED, pollDeviceModel.getDeviceInfo().getHostName());
      insertPackets(nodeStructsMap);
   }
}
