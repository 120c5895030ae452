/*
 * Turns successive SNMP polls of one device's interface table into flow-store records,
 * per-interface stat snapshots and alerts. Each makeNodeFlowStructs call reads the current sample
 * in stats and collects ifIndexes from the ifOperStatus keys. For each index it builds a 64-bit
 * stat record and an InterfaceStatRecord holding raw octet counters and uptimes. Rates come from
 * the difference between this sample and previousStats, so the first good poll only stores a
 * baseline. At the end of each run the older sample moves to previousStatsForAlerting, which the
 * public QoS-rate and error-count methods use as their baseline.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertData;
import com.melritix.lanet.commons.core.alerts.trigger.DeviceInterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.InvalidRateDroppingKbpsCalculator;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.ContextualAlertsHelper;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;
import com.melritix.lanet.server.poller.processor.InterfaceStatRecord;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * Instances are identified by device serial alone, as equals and hashCode show, and the fields
 * below keep state across the polls of that device.
 */
public class AllInterfaceDataObject2 extends DataObject
{
   private static final Logger LOGGER = LogManager.getLogger();
   private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

   /**
    * Returned by getStatToLong for any OID that is missing from the current poll; the poll loop
    * compares against it with equals to find interfaces that lack both octet counters.
    */
   private static final Pair<Long, Long> PLACEHOLDER_STAT_VALUE = new ImmutablePair<>(0L, 0L);

   /**
    * Sample from the previous successful poll. It is null until the first enabled, error-free run,
    * and it is the older side of every rate taken in calculateInterfaceStats2 and
    * getTimeAndValueDelta.
    */
   private PollStats previousStats;
   /**
    * Baseline for calculateQoSInterfaceBitRateInPps and
    * getInterfaceErrorNumberBetweenTwoPollingCycles. It is set to the older sample at the end of
    * each run, or replaced directly through setPreviousStatsForAlerting.
    */
   private PollStats previousStatsForAlerting;

   private final ContextualAlertsHelper contextualAlertsHelper;
   /**
    * The three index sets are owned copies: the constructor and updateInterfaces fill them from
    * the caller's sets instead of keeping the caller's references.
    */
   private final Set<Integer> accessPortIndexes = new HashSet<>();
   private final Set<Integer> trunkPortIndexes = new HashSet<>();
   private final Set<Integer> selectedIndexes = new HashSet<>();
   /**
    * Replaced with an immutable copy by setLowBandwidthInterfaceIndexes rather than changed in
    * place.
    */
   private Set<Integer> lowBandwidthInterfaceIndexes = new HashSet<>();
   /**
    * Every ifIndex seen in any poll's ifOperStatus keys. Entries are added here but never removed,
    * so an interface that disappears is still visited on later polls.
    */
   private final Set<Integer> allIfIndexSet = new HashSet<>();

   /**
    * Kept by reference, not copied, and used to resolve interface names; an index with no entry
    * gets a blank or numeric name in the alert code.
    */
   Map<Integer, InterfaceInfoV3> allIfIndexMap = new HashMap<>();

   private static final int NON_FUNCTIONAL = 2;

   /**
    * Column OIDs; each one is extended with an ifIndex through append to form the per-interface
    * key into stats and previousStats.
    */
   private final Oid inbytesOid = SnmpValues.ifHCInOctets.getOid();
   private final Oid outbytesOid = SnmpValues.ifHCOutOctets.getOid();
   private final Oid dropInOid = SnmpValues.ifInDiscards.getOid();
   private final Oid dropOutOid = SnmpValues.ifOutDiscards.getOid();
   private final Oid operOid = SnmpValues.ifOperStatus.getOid();
   private final Oid adminOid = SnmpValues.ifAdminStatus.getOid();
   private final Oid uniCastInOid = SnmpValues.ifHCInUcastPkts.getOid();
   private final Oid uniCastOutOid = SnmpValues.ifHCOutUcastPkts.getOid();
   private final Oid nonUniCastInOid = SnmpValues.ifHCInMulticastPkts.getOid();
   private final Oid nonUniCastOutOid = SnmpValues.ifHCOutMulticastPkts.getOid();
   private final Oid errorInOid = SnmpValues.ifInErrors.getOid();
   private final Oid errorOutOid = SnmpValues.ifOutErrors.getOid();
   private boolean generateDropAlertsForAllInterfaces;

   private final LicensePropertiesService licensePropertiesService;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final ServerToNodeSettingsService serverToNodeSettingsService;

   //some of the stats oids are not bytes but packets, so we don't multiply with 8
   private final Set<Oid> packetSet = new HashSet<>();

   /**
    * Each template is added to the output once per instance, guarded by first or firstStartStop,
    * ahead of any record built from it.
    */
   public static final Template interfaceStatTemplate = SnmpStoreTemplates.INTERFACE64_STAT_TEMPLATE.createTemplate(403);
   private static final Template interfacePollErrorTemplate = SnmpStoreTemplates.INTERFACE_POLL_ERROR_TEMPLATE.createTemplate(401);
   private static final Template intefacePollStartStopTemplate = SnmpStoreTemplates.INTERFACE_POLL_START_STOP_TEMPLATE.createTemplate(311);

   /**
    * Cleared after the first enabled makeNodeFlowStructs run has emitted the stat and poll-error
    * templates.
    */
   private boolean first = true;
   /**
    * Shared by createStartPoll and createStopPoll, so whichever of them runs first emits the
    * start/stop template.
    */
   private boolean firstStartStop = true;

   /**
    * Only stored and reported back through its setter and getter in this class.
    */
   private boolean shouldPollAllInterfaces = false;

    private static final Map<DeviceSerial, Set<Integer>> DEVICE_TO_IFINDEX_SET_MAP = null;

    /**
     * Volatile so that threads reading getInterfaceStatRecords see a fully built list. It is reset
     * to empty at the start of every run and replaced only after all interfaces have been
     * processed.
     */
    private volatile ImmutableList<InterfaceStatRecord> interfaceStatRecords = CollectionUtils.emptyImmutableList();

   /**
    * Collects missing-stat items per device serial and writes them at DEBUG in batches, configured
    * with a 500 ms duration, instead of writing one line per missing OID.
    */
   private static final KeyedBatchingItemLoggers PLACEHOLDER_INTERFACE_STATS_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
         new BatchingItemLogger.BatchingItemLoggerConfigBuilder( // @formatter:off
               POLLING_LOGGER,
               Level.DEBUG, "Using placeholder interface stat values on device %s: {}",
               Duration.ofMillis(500).toMillis())
         .build()
   ); // @formatter:on

    /**
     * Rejects null for every collection and service argument; deviceInfo goes unchecked to the
     * superclass.
     */
    public AllInterfaceDataObject2(DeviceInfo deviceInfo, Set<Integer> accessPortIndexes, Set<Integer> trunkIndexes, Set<Integer> selectedIndexes,
         Map<Integer, InterfaceInfoV3> allIfIndexMap, boolean generateDropAlertsForAllInterfaces, LicensePropertiesService licensePropertiesService,
         HistoricalDeviceInfoService historicalDeviceInfoService, ServerToNodeSettingsService serverToNodeSettingsService,
                                   ContextualAlertsHelper contextualAlertsHelper)
   {
      super(deviceInfo);
      ValidationUtils.checkNull(accessPortIndexes);
      ValidationUtils.checkNull(trunkIndexes);
      ValidationUtils.checkNull(selectedIndexes);
      ValidationUtils.checkNull(allIfIndexMap);
      ValidationUtils.checkNull(licensePropertiesService);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      ValidationUtils.checkNull(serverToNodeSettingsService);
      ValidationUtils.checkNull(contextualAlertsHelper);

      this.accessPortIndexes.addAll(accessPortIndexes);
      this.trunkPortIndexes.addAll(trunkIndexes);
      this.selectedIndexes.addAll(selectedIndexes);
      this.allIfIndexMap = allIfIndexMap;

      this.generateDropAlertsForAllInterfaces = generateDropAlertsForAllInterfaces;

      this.licensePropertiesService = licensePropertiesService;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.serverToNodeSettingsService = serverToNodeSettingsService;

      this.contextualAlertsHelper = contextualAlertsHelper;

      // These columns count packets rather than octets, so calculateInterfaceStats2 skips the
      // multiply-by-8 for their rates.
      packetSet.add(uniCastInOid);
      packetSet.add(nonUniCastInOid);
      packetSet.add(uniCastOutOid);
      packetSet.add(nonUniCastOutOid);
      packetSet.add(dropInOid);
      packetSet.add(dropOutOid);
      packetSet.add(errorInOid);
      packetSet.add(errorOutOid);
   }

   private boolean shouldGenerateQosAlerts()
   {
      // Read on every call, so a license change takes effect at the next rate evaluation without
      // rebuilding this object.
      return licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled();
   }

    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        // Clearing alerts and stat records first means each call reports only what this poll
        // produced. On the first pass or after a poll error, getInterfaceStatRecords therefore
        // returns an empty list.
        clearAlerts();
        this.interfaceStatRecords = CollectionUtils.emptyImmutableList();
        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        // The returned map always holds both the root path and InterfaceInfo, even when they are
        // empty or the object is disabled.
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        List<FlowStruct> interfaceStructs = getOrCreate(structMap, Path.of("InterfaceInfo"));

        if (super.isEnabled()) {
            boolean hasInterfaceStats = false;
            if (first) {
                rootStructs.add(interfacePollErrorTemplate);
                interfaceStructs.add(interfaceStatTemplate);
                interfaceStructs.add(interfacePollErrorTemplate);
                first = false;
            }
            // On a failed poll only one error record is emitted, added to both paths, and no rates
            // are computed. previousStats keeps the last good sample, so the next good poll is
            // compared against that.
            if (hasError()) {
                try {
                    int errorCode = 1;//todo: need to define error codes
                    String pollErrorMessage = stats.getErrorMessage();
                    FlowStruct errorRecord = SnmpStoreRecordUtil
                            .createInterfacePollErrorRecord(interfacePollErrorTemplate, errorCode, pollErrorMessage);
                    rootStructs.add(errorRecord);
                    interfaceStructs.add(errorRecord);
                    hasInterfaceStats = true;
                } catch (InvalidDataException ex) {
                    LOGGER.error("Invalid interface poll error record " + getDeviceHostName(), ex);
                    // Returns without setting the notification flag, leaving both lists with only
                    // what was added before the failure.
                    return structMap;
                }
            } else {
                // gather Interface ifIndexes
                for (Oid oid : stats.keySet()) {
                    if (oid.startsWith(operOid)) {
                        allIfIndexSet.add(oid.last());
                    }
                }
                // Rates need two samples, so the first good poll only stores the baseline and
                // emits no stat records or alerts.
                if (previousStats == null) // is first pass
                {
                    previousStats = stats;
                    if (hasInterfaceStats) {
                        addNotificationFlag(FlowStoreInsertionEvent.Type.INTERFACE_STATS_CHANGE);
                    }
                    return structMap;
                }

                if ((DEVICE_TO_IFINDEX_SET_MAP != null) && (allIfIndexSet != null)) {
                    Set<Integer> ifIndexSet = DEVICE_TO_IFINDEX_SET_MAP.get(getDeviceSerial());
                    if (ifIndexSet == null) {
                        ifIndexSet = new HashSet<>();
                        DEVICE_TO_IFINDEX_SET_MAP.put(getDeviceSerial(), ifIndexSet);
                    }
                    ifIndexSet.addAll(allIfIndexSet);

                    int totalInterfaceCount = 0;
                    synchronized (DEVICE_TO_IFINDEX_SET_MAP) {
                        for (Set<Integer> ifIndexes : DEVICE_TO_IFINDEX_SET_MAP.values()) {
                            totalInterfaceCount += ifIndexes.size();
                        }
                    }
                    LOGGER.debug("Total number of interfaces with stats: {}", totalInterfaceCount);
                }

                // Insertion-ordered and free of duplicates; calculateInterfaceStats2 fills it with
                // indexes that are missing from allIfIndexMap.
                LinkedHashSet<Integer> ifIndexesWithNoName = new LinkedHashSet<>();
                ImmutableListBuilder<InterfaceStatRecord> interfaceStatRecords = new ImmutableListBuilder<>(allIfIndexSet.size());
                for (Integer ifIndexInt : allIfIndexSet) {
                    // Each pair is (counter value, uptime) from getStatToLong, or (0, 0) when the
                    // OID is absent from this poll.
                    Pair<Long, Long> ifOperStatus = getStatToLong(operOid.append(ifIndexInt));
                    Pair<Long, Long> ifAdminStatus = getStatToLong(adminOid.append(ifIndexInt));
                    Pair<Long, Long> ifInOctets = getStatToLong(inbytesOid.append(ifIndexInt));
                    Pair<Long, Long> ifOutOctets = getStatToLong(outbytesOid.append(ifIndexInt));
                    // An interface with neither octet counter in this poll gets no record, no
                    // alert and no InterfaceStatRecord. Because the comparison is by value, a real
                    // reading of 0 at uptime 0 on both counters is skipped the same way.
                    if (PLACEHOLDER_STAT_VALUE.equals(ifInOctets) && PLACEHOLDER_STAT_VALUE.equals(ifOutOctets)) {
                        continue;
                    }
                    Pair<Long, Long> ifInDiscards = getStatToLong(dropInOid.append(ifIndexInt));
                    Pair<Long, Long> ifOutDiscards = getStatToLong(dropOutOid.append((ifIndexInt)));
                    Pair<Long, Long> ifInUcastPkts = getStatToLong(uniCastInOid.append(ifIndexInt));
                    Pair<Long, Long> ifOutUcastPkts = getStatToLong(uniCastOutOid.append(ifIndexInt));
                    Pair<Long, Long> ifInNUcastPkts = getStatToLong(nonUniCastInOid.append(ifIndexInt));
                    Pair<Long, Long> ifOutNUcastPkts = getStatToLong(nonUniCastOutOid.append(ifIndexInt));
                    Pair<Long, Long> ifInErrorPkts = getStatToLong(errorInOid.append(ifIndexInt));
                    Pair<Long, Long> ifOutErrorPkts = getStatToLong(errorOutOid.append(ifIndexInt));
                    // Trunk takes precedence when an index is in both sets, and 0 means neither.
                    // For example, index 5 that is only in accessPortIndexes gets ACCESS_PORT's
                    // ordinal.
                    Integer type = 0;
                    if (trunkPortIndexes.contains(ifIndexInt)) {
                        type = HistoricalInterfaceInfo.LanPortType.TRUNK_PORT.ordinal();
                    } else if (accessPortIndexes.contains(ifIndexInt)) {
                        type = HistoricalInterfaceInfo.LanPortType.ACCESS_PORT.ordinal();
                    }

                    boolean isSelected = selectedIndexes.contains(ifIndexInt);

                    // Runs before the record is built, so alerts are still added when record
                    // creation then fails.
                    alert(ifIndexInt, ifInErrorPkts, ifOutErrorPkts, ifIndexesWithNoName);

                    try {
                        // The arguments are the counter values first, then the matching uptimes in
                        // the same order. Discard and error counts are narrowed to int with
                        // intValue.
                        interfaceStructs.add(SnmpStoreRecordUtil.createInterface64StatRecord(
                                interfaceStatTemplate, ifIndexInt, type, isSelected,
                                ifOperStatus.getFirst().intValue(), ifAdminStatus.getFirst().intValue(),
                                ifInOctets.getFirst(), ifOutOctets.getFirst(),
                                ifInDiscards.getFirst().intValue(), ifOutDiscards.getFirst().intValue(),
                                ifInUcastPkts.getFirst(), ifOutUcastPkts.getFirst(),
                                ifInNUcastPkts.getFirst(), ifOutNUcastPkts.getFirst(),
                                ifInErrorPkts.getFirst().intValue(), ifOutErrorPkts.getFirst().intValue(),
                                ifInOctets.getSecond(), ifOutOctets.getSecond(),
                                ifInDiscards.getSecond(), ifOutDiscards.getSecond(),
                                ifInUcastPkts.getSecond(), ifOutUcastPkts.getSecond(),
                                ifInNUcastPkts.getSecond(), ifOutNUcastPkts.getSecond(),
                                ifInErrorPkts.getSecond(), ifOutErrorPkts.getSecond()));
                        hasInterfaceStats = true;
                    } catch (InvalidDataException ide) {
                        LOGGER.error("Invalid interface stat record " + getDeviceHostName(), ide);
                    }

                    // Added even when the flow record failed, so this list can include interfaces
                    // the flow store did not receive.
                    interfaceStatRecords.add(new InterfaceStatRecord(
                          ifIndexInt,
                          ifInOctets.getFirst(),
                          ifInOctets.getSecond(),
                          ifOutOctets.getFirst(),
                          ifOutOctets.getSecond()
                    ));
                }

                // Consecutive indexes are merged into ranges for the warning; for example, 3, 4, 5
                // and 9 become the range 3 to 5 plus the single value 9.
                if (!ifIndexesWithNoName.isEmpty()) {
                    List<IntegerRange> ifIndexRanges = ValueRangeTranslatorUtils.createRangeListFromValuesList(
                            ifIndexesWithNoName,
                            Integer.MIN_VALUE, Integer.MAX_VALUE,
                            i -> new IntegerRange(i), (s, t) -> new IntegerRange(s, t));
                    LOGGER.warn("[" + getClass().getSimpleName()
                          + "] Interface name is null for ifIndexes=" + ValueRangeTranslatorUtils.getValueRangeListString(ifIndexRanges, ", ") + ". The "
                          + getDeviceSystemName()
                          + " device might need to be manually refreshed because the interface configuration might have changed.");
                }

                // there are many variables that need to be 'copied'. So do it all at the
                // end...
                previousStatsForAlerting = previousStats;
                // Order matters here: the older sample goes to previousStatsForAlerting before
                // previousStats moves to the current poll. Swapping the two assignments would make
                // both fields refer to the current sample, and every later delta would be zero.
                previousStats = stats;
                // Published in one assignment after the loop, so readers never see a partly built
                // list.
                this.interfaceStatRecords = interfaceStatRecords.freeze();
            }
            // Set only when at least one error or stat record was added in this run.
            if (hasInterfaceStats) {
                addNotificationFlag(FlowStoreInsertionEvent.Type.INTERFACE_STATS_CHANGE);
            }
        }
        return structMap;
    }

   /**
    * Example: a previous set of {1, 2} and a new set of {2, 3} log 3 as high-to-low and 1 as
    * low-to-high, each list sorted; an identical set logs nothing.
    */
   public void setLowBandwidthInterfaceIndexes(Set<Integer> lowBandwidthInterfaceIndexes)
   {
      ValidationUtils.checkNull(lowBandwidthInterfaceIndexes);
      Set<Integer> prevLowBandwidthInterfaceIndexes = this.lowBandwidthInterfaceIndexes;
      this.lowBandwidthInterfaceIndexes = CollectionUtils.toImmutableSet(lowBandwidthInterfaceIndexes);
      Set<Integer> addedLowInterfaceBandwidthInterfaceIndexes = CollectionUtils.setDifference(
            this.lowBandwidthInterfaceIndexes,
            prevLowBandwidthInterfaceIndexes);
      if (!addedLowInterfaceBandwidthInterfaceIndexes.isEmpty())
      {
         POLLING_LOGGER.info("Interface indexes on device {} changed from high to low speed: {}",
               getDeviceSerial().getSerialString(),
               addedLowInterfaceBandwidthInterfaceIndexes.stream()
                     .sorted()
                     .map(String::valueOf)
                     .collect(Collectors.joining(", ")));
      }
      Set<Integer> removedLowInterfaceBandwidthInterfaceIndexes = CollectionUtils.setDifference(
            prevLowBandwidthInterfaceIndexes,
            this.lowBandwidthInterfaceIndexes);
      if (!removedLowInterfaceBandwidthInterfaceIndexes.isEmpty())
      {
         POLLING_LOGGER.info("Interface indexes on device {} changed from low to high speed: {}",
               getDeviceSerial().getSerialString(),
               removedLowInterfaceBandwidthInterfaceIndexes.stream()
                     .sorted()
                     .map(String::valueOf)
                     .collect(Collectors.joining(", ")));
      }
   }

   public ImmutableList<InterfaceStatRecord> getInterfaceStatRecords()
   {
      return interfaceStatRecords;
   }

    /**
     * Casts the stored value to Long. For a missing OID, the logged item is the ifIndex followed
     * by the column OID in snmp4j format, batched per device.
     */
    @SuppressWarnings("unchecked")
    private Pair<Long, Long> getStatToLong(Oid oid) {
        StatObject statObj = stats.get(oid);
        if (statObj != null) {
            return new ImmutablePair((Long) statObj.getValue(), statObj.getUptime());
        }

        String ifIndexString = String.valueOf(oid.last());
        PLACEHOLDER_INTERFACE_STATS_BATCHING_LOGGERS.getLogger(getDeviceSerial().getSerialString())
                .addItem(ifIndexString + " (" + new OID(oid.dropLast().format()).format() + ")");
        return PLACEHOLDER_STAT_VALUE;
    }

   /**
    * Computes bandwidth, drop and error rates for one interface and raises alerts from them. Drop
    * rates are computed only for the QoS drop alerts raised inside calculateInterfaceStats2, and
    * error alerts need a rate above zero.
    */
   private void alert(int ifIndexInt,
               Pair<Long, Long> ifInErrorPkts,
               Pair<Long, Long> ifOutErrorPkts,
               Set<Integer> ifIndexesWithNoName)
   {
      // Speed-threshold settings apply only to the octet rates; the drop and error rates pass
      // null.
      final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = InvalidIfSpeedThresholdUtils.getSettings(
            new InterfaceIndexId(getDeviceSerial(), ifIndexInt),
            historicalDeviceInfoService,
            serverToNodeSettingsService);
      float ifInBitRate = calculateInterfaceStats2(this.inbytesOid.append(ifIndexInt), false, InterfaceDirection.INPUT, ifIndexInt,
            ifIndexesWithNoName, invalidIfSpeedThresholdSettings);
      float ifOutBitRate = calculateInterfaceStats2(this.outbytesOid.append(ifIndexInt), false, InterfaceDirection.OUTPUT, ifIndexInt,
            ifIndexesWithNoName, invalidIfSpeedThresholdSettings);

      this.calculateInterfaceStats2(this.dropInOid.append(ifIndexInt), true, InterfaceDirection.INPUT, ifIndexInt, ifIndexesWithNoName, null);
      this.calculateInterfaceStats2(this.dropOutOid.append(ifIndexInt), true, InterfaceDirection.OUTPUT, ifIndexInt, ifIndexesWithNoName, null);

      float ifInErrorPktRate = calculateInterfaceStats2(this.errorInOid.append(ifIndexInt), false, InterfaceDirection.INPUT, ifIndexInt,
            ifIndexesWithNoName, null);
      float ifOutErrorPktRate = calculateInterfaceStats2(this.errorOutOid.append(ifIndexInt), false, InterfaceDirection.OUTPUT, ifIndexInt,
            ifIndexesWithNoName, null);

      // interfaceName stays blank when the index is unknown. It is null only when the map entry's
      // name is null, and in that case every alert below is skipped.
      String interfaceName = "";
      InterfaceInfoV3 info = allIfIndexMap.get(ifIndexInt);
      if (info == null)
      {
         interfaceName = "";
      }
      else
      {
         interfaceName = info.getInterfaceName();
      }

      // now check for bandwidth utilization thresholds and generate alerts if
      // necessary.
    	if (ifInBitRate != -1 && interfaceName != null)
    	{
    		// A rate other than -1 means calculateInterfaceStats2 found both samples, so this
    		// lookup is not null.
    		long bytes = (Long) stats.get(inbytesOid.append(ifIndexInt)).getValue();
            DataRecord alertRecord = AlertFlexRecordHelper.generateInterfaceRecord(getDeviceSerial(), getDeviceHostName(), getDeviceAddress().format(),
                                                                ifIndexInt, interfaceName,
                                                                InterfaceDirection.INPUT, ifInBitRate, bytes);

           // A null result is dropped by addContextualAlertIfNonNull, so no alert is added for
           // this direction.
           ContextualAlertData alertData = contextualAlertsHelper.getContextualAlertOrNull(Triggers.INTERFACE.getId(),
                 new DeviceInterfaceDirectionTriggerContext(
                       getDeviceHostName(), interfaceName, InterfaceDirection.INPUT),	// triggerContext
                 AlertDirection.NONE, alertRecord, // alert common params
                 getDeviceHostName(), getDeviceAddress(), interfaceName, InterfaceDirection.INPUT, ifInBitRate);	// contextual alert params
           this.addContextualAlertIfNonNull(alertData);
    	}
    	if (ifOutBitRate != -1 && interfaceName != null)
    	{
    		// Same reasoning as the input case: a rate other than -1 guarantees the current sample
    		// exists.
    		long bytes = (Long) stats.get(outbytesOid.append(ifIndexInt)).getValue();
            DataRecord alertRecord = AlertFlexRecordHelper.generateInterfaceRecord(getDeviceSerial(), getDeviceHostName(), getDeviceAddress().format(),
                                                                ifIndexInt, interfaceName,
                                                                InterfaceDirection.OUTPUT, ifOutBitRate, bytes);

          ContextualAlertData alertData = contextualAlertsHelper.getContextualAlertOrNull(Triggers.INTERFACE.getId(),
                new DeviceInterfaceDirectionTriggerContext(
                      getDeviceHostName(), interfaceName, InterfaceDirection.OUTPUT),	// triggerContext
                AlertDirection.NONE, alertRecord, // alert common params
                getDeviceHostName(), getDeviceAddress(), interfaceName, InterfaceDirection.OUTPUT, ifOutBitRate);	// contextual alert params
          this.addContextualAlertIfNonNull(alertData);
    	}

        if (interfaceName != null)
        {
            // The error rate is scaled by 1000 and paired with the error count and elapsed seconds
            // from getTimeAndValueDelta. The alert is timestamped with the current error counter's
            // uptime.
            if (ifInErrorPktRate > 0)
            {
               float errorRate = ifInErrorPktRate * 1000;
               Pair<Long, Integer> pair = getTimeAndValueDelta(this.errorInOid.append(ifIndexInt));
               DataRecord alertRecord = AlertFlexRecordHelper
                     .generateInterfaceErrorRecord(getDeviceSerial(), ifIndexInt, InterfaceDirection.INPUT,
                           errorRate, pair.getSecond(), pair.getFirst());

               this.addAlert(Triggers.INTERFACE_ERROR.getId(),
                        AlertDirection.NONE, ifInErrorPkts.getSecond(),
                        alertRecord,
                        this.getDeviceHostName(), this.getDeviceAddress(), interfaceName,
                        InterfaceDirection.INPUT.getDisplayName(),
                        errorRate,
                        pair.getSecond(), pair.getFirst());
            }

            if (ifOutErrorPktRate > 0)
            {
               float errorRate = ifOutErrorPktRate * 1000;
               Pair<Long, Integer> pair = getTimeAndValueDelta(this.errorOutOid.append(ifIndexInt));
               DataRecord alertRecord = AlertFlexRecordHelper
                     .generateInterfaceErrorRecord(getDeviceSerial(), ifIndexInt, InterfaceDirection.OUTPUT,
                           errorRate, pair.getSecond(), pair.getFirst());

               this.addAlert(Triggers.INTERFACE_ERROR.getId(),
                     AlertDirection.NONE, ifOutErrorPkts.getSecond(),
                     alertRecord,
                     this.getDeviceHostName(), this.getDeviceAddress(), interfaceName,
                     InterfaceDirection.OUTPUT.getDisplayName(),
                     errorRate,
                     pair.getSecond(), pair.getFirst());
            }
        }
   }

   /**
    * Returns (elapsed uptime divided by 1000, error counter delta), both taken through
    * getDelta32WithWrap. The delta is -1 when a sample is missing, the delta does not fit an int,
    * or it comes out negative; elapsed is 0 when a sample is missing.
    */
   private ImmutablePair<Long, Integer> getTimeAndValueDelta(Oid oid)
    {
        long diffTime = 0;
        int errorDiffIntValue = -1;
        if (previousStats != null && stats != null) {
            StatObject<Long> previous = previousStats.get(oid);
            StatObject<Long> current = stats.get(oid);

            if (previous != null && current != null) {
                long previousTime = previous.getUptime();
                long currentTime = current.getUptime();
                diffTime= DataUtil.getDelta32WithWrap(currentTime, previousTime);
                long errorDiff = DataUtil.getDelta32WithWrap(current.getValue(), previous.getValue());
                try
                {
                    // Math.toIntExact throws ArithmeticException for values beyond the int range;
                    // a delta of 3,000,000,000, for example, leaves -1.
                    errorDiffIntValue = Math.toIntExact(errorDiff);
                    if (errorDiffIntValue < 0)
                    {
                        LOGGER.error("Converting long to int for value " + errorDiff
                              + " generated negative integer " + errorDiffIntValue);
                        errorDiffIntValue = -1;
                    }
                } catch (java.lang.ArithmeticException e)
                {
                    LOGGER.error("Converting long to int for value " + errorDiff
                          + " failed with exception " +e.getMessage());
                }
            }
        }
        // Integer division truncates; for example, 59,999 becomes 59.
        return new ImmutablePair<>(diffTime / 1000, errorDiffIntValue);
    }

   /**
    * Returns -1 when there is no previous poll or either sample is missing. Otherwise it returns
    * the value from getRateOrError, multiplied by 8 for octet columns when no rate error is
    * parsed.
    */
   private float calculateInterfaceStats2(
          Oid oid,
          boolean isDropOid,
          InterfaceDirection direction,
          Integer interfaceIndex,
          Set<Integer> ifIndexesWithNoName,
          InvalidIfSpeedThresholdSettings ifSpeedThresholdSettings
   )
   {
      if (previousStats == null)
      {
         return -1;
      }

      StatObject<Long> previous = previousStats.get(oid);
      StatObject<Long> current = stats.get(oid);

      float bitrate = -1;

        if (previous != null && current != null) {
            long previousValue = previous.getValue();
            long currentValue = current.getValue();

        long previousTime = previous.getUptime();
        long currentTime = current.getUptime();

            bitrate = DataUtil.getRateOrError(currentValue, previousValue, currentTime, previousTime);

            // With null settings, as the drop and error callers pass, the parse depends only on
            // the returned rate.
            final RateCalculationError rateCalculationError =
                  InvalidRateDroppingKbpsCalculator.parseRateCalculationError(bitrate, ifSpeedThresholdSettings);

            // When the parser reports an error, the raw result is returned unscaled and no drop
            // alert is raised.
            if (rateCalculationError == null) {
               // packet stats are not in bytes - convert to bits only for byte stats
                if (!packetSet.contains(oid.dropLastN(1))) {
                  bitrate *= 8;
               }

               // Drop alerts need the QoS license and either the all-interfaces flag or a selected
               // index; negative rates are skipped.
               if (isDropOid && shouldGenerateQosAlerts()) {
                  if ((generateDropAlertsForAllInterfaces || selectedIndexes.contains(interfaceIndex)) && (bitrate >= 0)) {
                     float pps = bitrate * 1000;
                     DataRecord alertRecord =
                           AlertFlexRecordHelper.generateQosInterfaceDropsRateRecord(getDeviceSerial(),
                                 interfaceIndex,
                                 direction,
                                 pps,
                                 currentValue);

                     // For an unknown index the name falls back to the number, for example "12",
                     // and the index is queued for the missing-name warning.
                     String interfaceName = "";
                     InterfaceInfoV3 info = allIfIndexMap.get(interfaceIndex);
                     if (info == null) {
                        interfaceName = "" + interfaceIndex;
                        ifIndexesWithNoName.add(interfaceIndex);
                     } else {
                        interfaceName = info.getInterfaceName();
                     }
                     addAlert(Triggers.QOS_INTERFACE_DROPS_RATE.getId(),
                           AlertDirection.NONE,
                           currentTime,
                           alertRecord,
                           this.getDeviceHostName(),
                           this.getDeviceAddress(),
                           interfaceName,
                           direction.getDisplayName(),
                           pps);
                  }
               }
            }
         }
      return bitrate;
   }

   /**
    * Returns null both for unknown indexes and for entries whose name is null.
    */
   public String getIfName(int ifindex)
   {
      String result = null;
      InterfaceInfoV3 info = allIfIndexMap.get(ifindex);
      if (info != null)
      {
          result = info.getInterfaceName();
      }
      return result;
   }

   /**
    * Returns the live, growing set rather than a copy.
    */
   public Set<Integer> getIfIndexSet()
   {
      return allIfIndexSet;
   }

   /**
    * Uses previousStatsForAlerting because previousStats already equals stats once
    * makeNodeFlowStructs has run. Returns 0 when there is no baseline, a sample is missing,
    * getRate64 gives -1, the QoS license is off, or the index is unselected while the
    * all-interfaces flag is off; otherwise it returns the rate times 1000.
    */
   public float calculateQoSInterfaceBitRateInPps(Oid id, int ifIndex)
   {
      float pps = 0;
      if (previousStatsForAlerting == null)
      {
         return pps;
      }

      StatObject<Long> previous = previousStatsForAlerting.get(id);
      StatObject<Long> current = stats.get(id);

        if (previous != null && current != null) {
         long previousLong = previous.getValue();
         long currentLong = current.getValue();

         long previousTime = previous.getUptime();
         long currentTime = current.getUptime();

            float biteRate = DataUtil.getRate64(currentLong, previousLong, currentTime, previousTime);
            if (biteRate != -1 && shouldGenerateQosAlerts() &&
                    (generateDropAlertsForAllInterfaces || selectedIndexes.contains(ifIndex))) {
            pps = biteRate * 1000;
         }
      }
      return pps;
   }

   /**
    * A plain difference with no wrap handling; for example, 120 then 135 gives 15. A counter that
    * went down gives a negative result, and -1 means there is no baseline or a sample is missing.
    */
   public long getInterfaceErrorNumberBetweenTwoPollingCycles(Oid oid)
   {
        long errorNumberBetweenTwoPollingCycle = -1;
        if (previousStatsForAlerting != null) {
         StatObject<Long> previous = previousStatsForAlerting.get(oid);
         StatObject<Long> current = stats.get(oid);
            if (previous != null && current != null) {
            Long previousErrorNumber = previous.getValue();
            Long currentErrorNumber = current.getValue();
            errorNumberBetweenTwoPollingCycle = currentErrorNumber - previousErrorNumber;
         }
      }
      return errorNumberBetweenTwoPollingCycle;
   }

   /**
    * Replaces the baseline used by the two methods above until the next successful
    * makeNodeFlowStructs run overwrites it.
    */
   public void setPreviousStatsForAlerting(PollStats previousStatsForAlerting)
   {
      this.previousStatsForAlerting = previousStatsForAlerting;
   }

   /**
    * Clears and refills the owned sets in place, so references obtained from getSelectedIfIndexes
    * see the new contents. The map is swapped by reference, and allIfIndexSet is left untouched.
    */
   public void updateInterfaces(Set<Integer> accessPortIndexes, Set<Integer> trunkIndexes, Set<Integer> selectedIndexes, Map<Integer, InterfaceInfoV3> allIfIndexMap)
   {
      this.accessPortIndexes.clear();
      this.trunkPortIndexes.clear();
      this.selectedIndexes.clear();

      this.accessPortIndexes.addAll(accessPortIndexes);
      this.trunkPortIndexes.addAll(trunkIndexes);
      this.selectedIndexes.addAll(selectedIndexes);
      this.allIfIndexMap = allIfIndexMap;
   }

   /**
    * Returns the live set, which changes on later updateInterfaces calls.
    */
   public Set<Integer> getSelectedIfIndexes()
   {
      return selectedIndexes;
   }

   public void setShouldPollAllInterfaces(boolean shouldPollAllInterfaces)
   {
      this.shouldPollAllInterfaces = shouldPollAllInterfaces;
   }

   public boolean isShouldPollAllInterfaces()
   {
      return shouldPollAllInterfaces;
   }

   /**
    * Takes effect at the next drop-rate evaluation in calculateInterfaceStats2 or
    * calculateQoSInterfaceBitRateInPps.
    */
   public void updateGenerateDropAlertsForAllInterfaces(boolean generateDropAlertsForAllInterfaces)
   {
      this.generateDropAlertsForAllInterfaces = generateDropAlertsForAllInterfaces;
   }


   /**
    * Emits the start/stop template once, then a start record built with true, adding each to both
    * paths; an invalid record is logged and nothing more is added.
    */
   @Override
   public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap)
   {
      List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
      List<FlowStruct> interfaceStructs = getOrCreate(nodeStructsMap, Path.of("InterfaceInfo"));
      if (firstStartStop) {
           rootStructs.add(intefacePollStartStopTemplate);
           interfaceStructs.add(intefacePollStartStopTemplate);
           firstStartStop = false;
      }
      try {
           FlowStruct startRecord = SnmpStoreRecordUtil
                   .createInterfacePollStartStopRecord(intefacePollStartStopTemplate, true);
           rootStructs.add(startRecord);
           interfaceStructs.add(startRecord);
      } catch (InvalidDataException ide) {
         LOGGER.error("", ide);
      }
   }

   /**
    * Mirrors createStartPoll, but builds the record with false to mark the end of the poll.
    */
   @Override
   public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap)
   {
      List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
      List<FlowStruct> interfaceStructs = getOrCreate(nodeStructsMap, Path.of("InterfaceInfo"));
      if (firstStartStop)
      {
         rootStructs.add(intefacePollStartStopTemplate);
         interfaceStructs.add(intefacePollStartStopTemplate);
         firstStartStop = false;
      }
      try
      {
         FlowStruct stopRecord = SnmpStoreRecordUtil
               .createInterfacePollStartStopRecord(intefacePollStartStopTemplate, false);
         rootStructs.add(stopRecord);
         interfaceStructs.add(stopRecord);
      } catch (InvalidDataException ide)
      {
         LOGGER.error("", ide);
      }
   }

   @Override
   public String toString()
   {
      return "";
   }

   /**
    * Always false, so callers never mark this object for a refresh.
    */
   @Override
   public boolean needsRefreshing()
   {
      return false;
   }

   @Override
   public Type getType()
   {
      return Type.ALL_INTERFACE;
   }


   /**
    * Compares only device serials, so two instances for the same device are equal whatever their
    * interface sets or samples; hashCode matches this.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;

      if (!(obj instanceof AllInterfaceDataObject2))
         return false;

      AllInterfaceDataObject2 rObject = (AllInterfaceDataObject2)obj;
      return Objects.equals(getDeviceSerial(), rObject.getDeviceSerial());
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(getDeviceSerial());
   }
}
