/*
 * Polls one network device over SNMP and turns the answers into statistics, flow structures,
 * alerts and option records for the rest of the server. poll walks a set of data objects, sends
 * each enabled one to a query that matches its type (interfaces, QoS, CPU/memory, BGP peers,
 * miscellaneous OIDs, IP SLA, NBAR, routing protocols or STP), and stores the resulting PollStats
 * or STP results back on the object. Each object then builds its own flow structures, and these
 * are merged into one PollerResults. Every query shares one mutable SnmpTarget, which is built
 * from the connection info with a 10-second timeout and one retry and can be swapped by
 * setNewTarget. Within a call, once errors build up or the router reports the device down, the
 * remaining objects get an error instead of being polled.
 */
package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.OidMatcher;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.commons.mib.CiscoEigrpMib;
import com.melritix.lanet.commons.mib.CiscoIetfIsisMib;
import com.melritix.lanet.commons.mib.CiscoNbarProtocolDiscoveryMib;
import com.melritix.lanet.commons.mib.CiscoRttmonMib;
import com.melritix.lanet.commons.mib.ViptelaOperVpnMib;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVar;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.snmp.SnmpVarLong;
import com.melritix.lanet.server.core.snmp.queries.DeviceIpMacAddressSnmpQueries;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.data.LastChangePollResult;
import com.melritix.lanet.server.poller.data.MiscDataObject2;
import com.melritix.lanet.server.poller.data.NbarDataObject;
import com.melritix.lanet.server.poller.data.QoSDataObject2;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.poller.data.StpDataObject;
import com.melritix.lanet.server.poller.data.StpPollResults;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;
import com.melritix.lanet.server.poller.models.PollerResults;
import com.melritix.lanet.server.poller.util.IpSlaParserUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one device. The queries change the shared target in place (OIDs,
 * non-repeaters, max repetitions), so each one sets the OIDs it needs right before calling the
 * target, and the queries inside poll run one after another.
 */
public class Snmp4jPoller implements Poller {

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Collects "serial (address)" labels of devices whose ROUTER object finished with NO_DATA, so
     * they are reported in 15-minute batches with distinct items rather than as one warning per
     * poll. The logger is static, so all poller instances feed the same batch.
     */
    public static final BatchingItemLogger NO_ROUTER_DATA_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.INFO, "The following devices did not return CPU/memory stats: {}", Duration.ofMinutes(15).toMillis())
            .withBatchingMillisAsFixedBatchDuration(true)
            .withRoundedScheduling(true)
            .withDistinctItems(true)
            .build());

    /**
     * Works the same way as the router batch logger, but for QOS objects that finish with NO_DATA,
     * such as Cisco devices where neither class-based QoS statistics table is populated.
     */
    public static final BatchingItemLogger NO_QOS_DATA_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.INFO, "The following devices did not return QoS stats: {}", Duration.ofMinutes(15).toMillis())
            .withBatchingMillisAsFixedBatchDuration(true)
            .withRoundedScheduling(true)
            .withDistinctItems(true)
            .build());

    private static final Map<DeviceSerial, Long> deviceToPollCountMap = new HashMap<>();
    private static final Map<DeviceSerial, String> deviceToLastPollTimeMap = new HashMap<>();
    private static final ScheduledExecutorService pollLogExecutor = null;

    /**
     * Inclusive upper bound on HistoricalInterfaceInfo bandwidth for an interface to count as low
     * bandwidth. Such interfaces skip the 64-bit counter columns in selected mode, and in both
     * modes they get their counters from the 32-bit fallback columns under the HC keys.
     */
    private static final int HIGH_BANDWIDTH_INTERFACE_THRESHOLD = 20000000;

    /**
     * Limit on counted errors per poll call. NO_DATA results are never counted. For example, if
     * the first two enabled objects fail with GENERAL_ERROR, every later enabled object gets an
     * early-termination error and is not polled.
     */
    private static final int MAX_ALLOWED_ERRORS_PER_POLL = 2;

    /** SNMP error code for context-specific STP access denied errors. */
    private static final int STP_AUTHORIZATION_ERROR_CODE = 16;

    /**
     * Interface-table columns that, when only selected interfaces are polled, are still requested
     * for every selected index. The other INTERFACE_64_LIST columns leave out low-bandwidth
     * indexes.
     */
    private static final Set<Oid> IF_TABLE_OIDS = CollectionUtils.toImmutableSet(
            SnmpValues.ifOperStatus.getOid(), SnmpValues.ifAdminStatus.getOid(), SnmpValues.ifInErrors.getOid(), SnmpValues.ifOutErrors.getOid());

    /**
     * Identifies the device in the monitor model, the history service, log labels and
     * stpVlanAuthExceptionMap.
     */
    private final DeviceSerial deviceSerial;
    /**
     * Kept as given to the constructor. setNewTarget does not change it, so log labels and the STP
     * destination address keep using this address.
     */
    private final SnmpConnectionInfo snmpInfo;
    private final SnmpManager snmpManager;
    /**
     * Read fresh at each poll and STP cycle for the device's RouterMonitorModel, which supplies
     * DeviceInfo and the interface configuration that STP polling requires.
     */
    private final HierarchyMonitorModel monitorModel;
    /**
     * Supplies the per-ifIndex history, including bandwidth, that getLowBandwidthInterfaceIndexes
     * filters on.
     */
    private final HistoricalDeviceInfoService historicalDeviceInfoService;


    /**
     * Holds, per device, the VLANs whose last STP query failed with STP_AUTHORIZATION_ERROR_CODE.
     * pollStpData replaces the set each cycle and warns only about VLANs that were not in the
     * previous set.
     */
    private final Map<DeviceSerial, Set<Short>> stpVlanAuthExceptionMap = new ConcurrentHashMap<>();

    /**
     * Each routing-protocol poller pairs a protocol-specific router OID with a neighbour OID list.
     * The three are built once per instance and run against whatever target holds when they are
     * called.
     */
    private final RoutingProtocolPoller ospfPoller = new RoutingProtocolPoller(SnmpValues.ospfRouterId.getOid(), Snmp4jPollerObjectIds.OSPF_NEIGHBOR_LIST);
    private final RoutingProtocolPoller isisPoller = new RoutingProtocolPoller(CiscoIetfIsisMib.ciiSysAdminState.getOid(), Snmp4jPollerObjectIds.ISIS_NEIGHBOR_LIST);
    private final RoutingProtocolPoller eigrpPoller = new RoutingProtocolPoller(CiscoEigrpMib.cEigrpAsRouterId.getOid(), Snmp4jPollerObjectIds.EIGRP_NEIGHBOR_LIST);
    /**
     * Not final because setNewTarget replaces it. Each query reads the field when it runs, so a
     * swap takes effect from the next query onward.
     */
    private SnmpTarget target;

    /**
     * Volatile so that a shutdown call from another thread is seen by the running poll loop and by
     * the STP checks without locking.
     */
    private volatile boolean shutdown = false;

    /**
     * Rejects a null for any dependency, then obtains the target with the same timeout and retry
     * settings that setNewTarget applies.
     */
    public Snmp4jPoller(DeviceSerial deviceSerial, SnmpConnectionInfo snmpInfo, SnmpManager snmpManager, HierarchyMonitorModel monitorModel, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(snmpInfo);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.deviceSerial = deviceSerial;
        this.snmpInfo = snmpInfo;
        this.snmpManager = snmpManager;
        this.monitorModel = monitorModel;
        this.historicalDeviceInfoService = historicalDeviceInfoService;

        target = this.snmpManager.getSnmpTarget(snmpInfo);
        target.setTimeoutSeconds(10);
        target.setRetries(1);
    }


    /**
     * Polls the objects in the set's iteration order and returns PollerResults holding flow
     * structures merged by node path, notification flags, alerts, options records, the same data
     * list (now carrying fresh statistics) and whether any dispatched object asked for a refresh.
     */
    @Override
    public PollerResults poll(Set<DataObject> dataList) {

        // Flow structures from all objects, grouped by node path. Lists for the same path are
        // concatenated in the order the objects were polled.
        Map<Path<String>, List<FlowStruct>> nodeStructsMap = new HashMap<>();
        Set<FlowStoreInsertionEvent.Type> notificationFlags = new HashSet<>();
        // Per-call caches. When several objects share a type (for example two QOS objects), the
        // first one runs the SNMP query and the later ones receive the same PollStats instance.
        // ROUTER, MISCELLANEOUS, NBAR and STP objects are polled each time.
        PollStats qosStats = null;
        PollStats interfaceStats = null;
        PollStats ipSlaStats = null;
        PollStats isisStats = null;
        PollStats ospfStats = null;
        PollStats eigrpStats = null;
        PollStats bgpStats = null;

        DeviceInfo deviceInfo = null;
        // Counts errors other than NO_DATA across objects in this call, checked against
        // MAX_ALLOWED_ERRORS_PER_POLL.
        int currentErrorCount = 0;
        boolean isRouterFail = false;
        String routerErrorString = "";

        // Makes sure the early-termination message is logged at debug level only once per call,
        // however many objects are skipped.
        boolean logEarlyTermination = true;
        List<AlertData> alertsList = new ArrayList<>();
        List<DataRecord> optionsList = new ArrayList<>();
        boolean needsRefresh = false;

        // Without a router model, deviceInfo stays null and no object is given a DeviceInfo in
        // this call.
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        if (rmm != null) {
            deviceInfo = rmm.getDeviceInfo();
        }

        for (DataObject dataObject : dataList) {
            // On shutdown the loop stops before the next object. Objects not reached keep their
            // earlier statistics, and results are built from the objects already handled.
            if (shutdown) {
                break;
            }
            // Disabled objects get no statistics reset and add no structures, alerts or flags.
            if (!dataObject.isEnabled()) {
                continue;
            }

            // A fresh PollStats is set before dispatch because some branches may set none:
            // MISCELLANEOUS with no items, NBAR without a protocol list, STP, and unknown types.
            // Without it, they would keep the previous cycle's statistics.
            dataObject.setStatistics(new PollStats());

            if (deviceInfo != null) {
                dataObject.setDeviceInfo(deviceInfo);
            }

            // A router failure message takes precedence over the generic text, which names the
            // target's current host and port. Skipped objects go straight to the next iteration,
            // so they add no flow structures, alerts or flags.
            if (currentErrorCount >= MAX_ALLOWED_ERRORS_PER_POLL || isRouterFail) {
                String errorString;
                if (isRouterFail) {
                    errorString = routerErrorString;
                } else {
                    errorString  = "Early termination from polling on " + target.getConnectionInfo().getAddress().format() + "/" + target.getConnectionInfo().getPort();
                }

                if (logEarlyTermination) {
                    POLLING_LOGGER.debug(errorString);
                    logEarlyTermination = false;
                }
                PollStats errorMap = new PollStats();
                errorMap.setError(errorString, System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
                dataObject.setStatistics(errorMap);
                continue;
            }


            switch (dataObject.getType()) {
                case ALL_INTERFACE:
                    Map<Long, HistoricalInterfaceInfo> historicalInterfaceInfoMap = historicalDeviceInfoService.getDeviceInterfaceIndexMap(deviceSerial);

                    // Only the first ALL_INTERFACE object's selection and poll-all flag drive the
                    // query. Later ALL_INTERFACE objects in the same call receive that result as
                    // it is.
                    if (interfaceStats == null) {
                        AllInterfaceDataObject2 ifDataObject = (AllInterfaceDataObject2) dataObject;
                        // The low-bandwidth set is stored on the object and also passed to the
                        // query, which uses it to trim 64-bit requests and to add 32-bit
                        // fallbacks.
                        Set<Integer> lowBandwidthInterfaceIndexes = getLowBandwidthInterfaceIndexes(historicalInterfaceInfoMap, ifDataObject);
                        ifDataObject.setLowBandwidthInterfaceIndexes(lowBandwidthInterfaceIndexes);
                        interfaceStats = pollInterfaceStats(ifDataObject.isShouldPollAllInterfaces(), new ArrayList<>(ifDataObject.getSelectedIfIndexes()), lowBandwidthInterfaceIndexes);
                    }
                    dataObject.setStatistics(interfaceStats);
                    break;
                case QOS:
                        // The cached QoS result is chosen by the vendor of the first QOS object in
                        // the call.
                        if (qosStats == null) {
                            qosStats = pollQoSTables(dataObject.getVendor());
                        }
                    dataObject.setStatistics(qosStats);
                    break;

                case ROUTER:
                    // A DEVICE_DOWN_ERROR from the router poll sets isRouterFail. Every later
                    // enabled object then carries the router's error message and is not polled.
                    PollStats routerMap = pollRouterStats(dataObject.getVendor());
                    dataObject.setStatistics(routerMap);
                    if (Objects.equals(routerMap.getErrorCode(), SnmpPollErrorCode.DEVICE_DOWN_ERROR)) {
                        isRouterFail = true;
                        routerErrorString = routerMap.getErrorMessage();
                    }
                    break;

                case BGP_PEER_TABLE:
                    if (bgpStats == null) {
                        bgpStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(SnmpValues.bgpPeerTable.getOid(), target, false);
                    }
                    dataObject.setStatistics(bgpStats);
                    break;

                case MISCELLANEOUS:
                    MiscDataObject2 miscObject = (MiscDataObject2) dataObject;
                    Set<MiscMibPollingItem> miscPollingItems = miscObject.getMiscPollingItems();
                    // With a null or empty item set, no query is made and the object keeps the
                    // empty PollStats set earlier in the loop.
                    if (miscPollingItems != null && !miscPollingItems.isEmpty()) {
                        PollStats lowLevelMap = pollMiscStats(miscPollingItems);
                        dataObject.setStatistics(lowLevelMap);
                    }
                    break;
                case IPSLA:
                    if (ipSlaStats == null) {
                        ipSlaStats = pollIpSlaEntries();
                    }
                    dataObject.setStatistics(ipSlaStats);
                    break;
                case NBAR:
                    // NBAR works in two steps per object. The protocol-name column for the
                    // object's ifIndex is read first, and the byte counters are polled only if
                    // createNbarList leaves the object with a protocol list.
                    NbarDataObject nbarObject = (NbarDataObject) dataObject;
                    int ifIndex = nbarObject.getIfIndex();

                    PollStats nbarProtocolList = pollNbarProtocolList(ifIndex);
                    nbarObject.createNbarList(nbarProtocolList);

                    if (nbarObject.hasProtocolList()) {
                        PollStats nbarStats = pollNbar(ifIndex);
                        nbarObject.setStatistics(nbarStats);
                    }
                    break;
                case ROUTING_PROCESS_ISIS:
                    if (isisStats == null) {
                        isisStats = pollIsisStats();
                    }
                    dataObject.setStatistics(isisStats);
                    break;
                case ROUTING_PROCESS_OSPF:
                    if (ospfStats == null) {
                        ospfStats = pollOspfStats();
                    }
                    dataObject.setStatistics(ospfStats);
                    break;
                case ROUTING_PROCESS_EIGRP:
                    if (eigrpStats == null) {
                        eigrpStats = pollEigrpStats();
                    }
                    dataObject.setStatistics(eigrpStats);
                    break;
                case STP:
                    StpDataObject stpDataObject = (StpDataObject) dataObject;
                    // STP polling needs both the router model and its interface configuration.
                    // Otherwise a debug line names which one is missing, and the object keeps its
                    // previous STP results.
                    if (monitorModel.getRouter(deviceSerial) != null && monitorModel.getRouter(deviceSerial).getInterfaceConfiguration() != null) {
                        // The previous results stored on the object decide, per VLAN, whether to
                        // query again. The returned results are stored back so the next cycle can
                        // compare against them.
                        StpPollResults stpPollResults = pollStpData(stpDataObject.getLatestPollResults());
                        stpDataObject.setLastPollResults(stpPollResults);
                    } else if (monitorModel.getRouter(deviceSerial) == null) {
                        POLLING_LOGGER.debug("STP Stats: No router monitor model for {}", deviceSerial);
                    } else if (monitorModel.getRouter(deviceSerial).getInterfaceConfiguration() == null) {
                        POLLING_LOGGER.debug("STP Stats: No interface configuration for {}", deviceSerial);
                    }
                    break;

                default:
                    break;
            }
            // Only non-NO_DATA errors count toward the termination limit. NO_DATA from ROUTER or
            // QoS objects goes to the batch loggers, and every other error, including NO_DATA from
            // other types, is warned about on each poll.
            if (dataObject.hasError()) {
                if (dataObject.getStats().getErrorCode() != SnmpPollErrorCode.NO_DATA) {
                    currentErrorCount++;
                }
                if (dataObject instanceof RouterDataObject && dataObject.getStats().getErrorCode() == SnmpPollErrorCode.NO_DATA) {
                    NO_ROUTER_DATA_BATCH_LOGGER.addItem(deviceSerial.getSerialString() + " (" + snmpInfo.getAddress().format() + ")");
                } else if(dataObject instanceof QoSDataObject2 && dataObject.getStats().getErrorCode() == SnmpPollErrorCode.NO_DATA) {
                    NO_QOS_DATA_BATCH_LOGGER.addItem(deviceSerial.getSerialString() + " (" + snmpInfo.getAddress().format() + ")");
                } else {
                    POLLING_LOGGER.warn("Poll failure for {} ({}) in {}: {}", deviceSerial.getSerialString(), snmpInfo.getAddress().format(), dataObject.getClass().getSimpleName(), dataObject.getErrorMessage());
                }
            }

            // Reached only by objects that were dispatched this call, including ones whose query
            // failed.
            for (Map.Entry<Path<String>, List<FlowStruct>> entry : dataObject.makeNodeFlowStructs().entrySet()) {
                Path<String> path = entry.getKey();
                List<FlowStruct> combinedStructs = nodeStructsMap.computeIfAbsent(path, k -> new ArrayList<>());
                combinedStructs.addAll(entry.getValue());
            }

            notificationFlags.addAll(dataObject.getAndClearNotificationFlags());
            alertsList.addAll(dataObject.getAndClearAlerts());
            optionsList.addAll(dataObject.getAndClearOptionsRecords());
            if (dataObject.needsRefreshing()) {
                needsRefresh = true;
            }
        }

        // DEVICE_CHANGE is added only when some object produced flow structures. TIME_TICK is
        // added on every call, even when nothing was polled.
        if (!nodeStructsMap.isEmpty()) {
            notificationFlags.add(FlowStoreInsertionEvent.Type.DEVICE_CHANGE);
        }
        notificationFlags.add(FlowStoreInsertionEvent.Type.TIME_TICK);

        return new PollerResults(nodeStructsMap, notificationFlags, alertsList, optionsList, dataList, needsRefresh);
    }

    /**
     * Walks the protocol-name column for one interface into a new PollStats, from which
     * NbarDataObject builds its protocol list.
     */
    @Override
    public PollStats pollNbarProtocolList(int ifIndex) {
        PollStats protocolMap = new PollStats(true);

        pollNbarTable(protocolMap, ifIndex, CiscoNbarProtocolDiscoveryMib.cnpdAllStatsProtocolName.getOid());

        return protocolMap;
    }

    @Override
    public PollStats pollNbar(int ifIndex) {
        PollStats nbarMap = new PollStats(true);

        pollNbarTable(nbarMap, ifIndex, CiscoNbarProtocolDiscoveryMib.cnpdAllStatsHCInBytes.getOid());

        // The out-byte walk is skipped when hasValidData rejects the first result, so the map
        // keeps that first error.
        if(PollerUtils.hasValidData(nbarMap)) // don't bother to poll if previous table poll unsuccessful
        {
            pollNbarTable(nbarMap, ifIndex, CiscoNbarProtocolDiscoveryMib.cnpdAllStatsHCOutBytes.getOid());
        }
        return nbarMap;
    }

    /**
     * Keeps interfaces from the history map whose bandwidth is at or below
     * HIGH_BANDWIDTH_INTERFACE_THRESHOLD. In selected mode they must also be selected. For
     * example, with history {1: 10000000, 2: 1000000000}, poll-all gives {1}, and a selection of
     * {2} gives an empty set.
     */
    private static Set<Integer> getLowBandwidthInterfaceIndexes(
            Map<Long, HistoricalInterfaceInfo> historicalInterfaceInfoMap, AllInterfaceDataObject2 allInterfaceDataObject) {
        ValidationUtils.checkNull(historicalInterfaceInfoMap);
        ValidationUtils.checkNull(allInterfaceDataObject);

        Predicate<HistoricalInterfaceInfo> lowBandwidthInterfaceFilter;
        if (!allInterfaceDataObject.isShouldPollAllInterfaces()) {
            lowBandwidthInterfaceFilter = ifInfo -> allInterfaceDataObject.getSelectedIfIndexes().contains((int) ifInfo.getInterfaceIndex()) && ifInfo.getBandwidth() <= HIGH_BANDWIDTH_INTERFACE_THRESHOLD;
        } else {
            lowBandwidthInterfaceFilter = ifInfo -> ifInfo.getBandwidth() <= HIGH_BANDWIDTH_INTERFACE_THRESHOLD;
        }
        // Long interface indexes are narrowed to int, and the order follows the history map's
        // value iteration.
        return historicalInterfaceInfoMap.values().stream()
                .filter(lowBandwidthInterfaceFilter)
                .map(HistoricalInterfaceInfo::getInterfaceIndex)
                .map(Long::intValue)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Issues GETBULK requests whose two non-repeaters (sysUpTime and this interface's last-update
     * time) come back with each batch alongside the table column rooted at the interface index.
     * Each batch's last-update value is stored under its OID. The previous value that put returns
     * is compared with the new one, so a table refreshed mid-walk discards everything.
     */
    private void pollNbarTable(PollStats statMap, int ifIndex, Oid oidTable) {
        // Must match the two leading OIDs passed to setOids, because the row loop starts reading
        // varbinds at this index.
        int nonRepeaters = 2;

        target.setNonRepeaters(nonRepeaters);
        target.setMaxRepetitions(50);

        Oid nbarLastUpdateOID = CiscoNbarProtocolDiscoveryMib.cnpdStatusLastUpdateTime.getOid().append(ifIndex - 1);
        Oid rootOID = oidTable.append(ifIndex);
        Oid oid = rootOID;

        try {
            target.setOids(Arrays.asList(Snmp4jPollerObjectIds.SYS_UP_TIME_OID, nbarLastUpdateOID, oid));
            List<List<SnmpVarBind>> bulkStatsLists = target.getColumnsWithNonRepeaters();

            for (List<SnmpVarBind> bulkStats : bulkStatsLists) {
                // Positions 0 and 1 of each batch must be the non-repeaters. A mismatch clears
                // everything gathered so far, including earlier batches, and reports NO_DATA.
                if (!bulkStats.get(0).getOid().startsWith(Snmp4jPollerObjectIds.SYS_UP_TIME_OID)) {
                    statMap.clear();
                    statMap.setError("Missing sysUpTime - NBAR data not polled", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return;
                }

                if (!bulkStats.get(1).getOid().startsWith(CiscoNbarProtocolDiscoveryMib.cnpdStatusLastUpdateTime.getOid())) {
                    statMap.clear();
                    statMap.setError("Missing cnpdStatusLastUpdateTime - NBAR data not polled", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return;
                }

                // For example, 12345 ticks becomes 123450 ms, which is used as the timestamp for
                // every counter in the batch.
                Long upTime = bulkStats.get(0).getVariable().toLong() * 10L;  // hundredths of seconds
                // Kept unscaled, because it is only compared with the value from the previous
                // batch or walk.
                Long lastUpTime = bulkStats.get(1).getVariable().toLong();
                Oid lastUpTimeOID = bulkStats.get(1).getOid();

                StatObject<?> currentStatObject = new StatObject<>(lastUpTime, upTime); // ensures that the table is consistent at the start of polling
                // On a fresh map the previous value is null. On pollNbar's second walk it is the
                // value stored by the first walk.
                StatObject<?> previousStatObject = statMap.put(lastUpTimeOID, currentStatObject);

                if (PollerUtils.tableNotUpdated(currentStatObject, previousStatObject)) {
                    for (int i = nonRepeaters; i < bulkStats.size(); i++) {
                        SnmpVarBind bind = bulkStats.get(i);
                        oid = bind.getOid();

                        // Bulk responses can run past the requested column, so the first OID
                        // outside rootOID ends this batch's scan.
                        if (!oid.startsWith(rootOID)) {
                            break;
                        }

                        StatObject<?> stat = Snmp4jPollerUtils.getStatObjectFromVar(bind, upTime, target.getDestinationAddress()); // null if NBAR recognized and then disabled on interface

                        if (stat != null) {
                            statMap.put(oid, stat);
                        }
                    }
                } else { //table updated during polling, data is no longer consistent
                    statMap.clear();
                    statMap.setError("Table was updated during polling - NBAR data discarded", upTime, SnmpPollErrorCode.NO_DATA);
                    return;
                }
            }
        } catch (SnmpException se) {
            // Partial data is discarded. GENERAL_ERROR counts toward the per-call error limit in
            // poll.
            statMap.clear();
            statMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }
    }

    /**
     * Reads the scalar sysUpTime.0 as a shared timestamp, then fetches all requested OIDs in one
     * request. Each non-null value becomes a StatObject stamped with that uptime, and values that
     * are not long are stored as 0. An SnmpException is only logged, so the caller receives an
     * empty map with no error set.
     */
    private PollStats pollMiscOID(List<Oid> oids) {
        PollStats statMap = new PollStats();
        try {
            target.setOid(Snmp4jPollerObjectIds.SYS_UP_TIME_OID.append(0));
            SnmpVarBind upTimeVarBind = target.getVarBind();
            SnmpVar upTimeVar = upTimeVarBind.getVariable();
            if (upTimeVar == null) {
                statMap.clear();
                statMap.setError("Missing sysUpTime - data not polled", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                return statMap;
            }

            // upTime value is in hundredths of seconds, convert to milliseconds
            long upTime = upTimeVar.toLong() * 10;

            target.setOids(oids);
            List<SnmpVarBind> miscBulkStats = target.getVarBinds();
            for (SnmpVarBind varBind : miscBulkStats) {
                SnmpVar var = varBind.getVariable();
                if (var != null) {
                    long dispValue;
                    if (var instanceof SnmpVarLong) {
                        dispValue = var.toLong();
                    } else {
                        dispValue = 0;
                        POLLING_LOGGER.debug("Unexpected var {} in misc poller for {} to {}", varBind, deviceSerial, target.getDestinationAddress());
                    }

                    StatObject<Long> stat = new StatObject<>(dispValue, upTime);
                    statMap.put(varBind.getOid(), stat);
                } else {
                    POLLING_LOGGER.warn("Var is null {} in misc poller for {} to {}", varBind, deviceSerial, target.getDestinationAddress());
                }
            }
        } catch (SnmpException se) {
            POLLING_LOGGER.error("Unexpected Error polling misc items on device: {} to {}", deviceSerial, target.getDestinationAddress(), se);
        }
        return statMap;
    }

    @Override
    public PollStats pollRouterStats(Vendor vendor) {
        // poll treats a DEVICE_DOWN_ERROR from this result as fatal for the rest of the call.
        return MultiVendorCPUMemoryPoller.pollRouterStats(target, vendor);
    }

    /**
     * Walks each INTERFACE_64_LIST column in order and merges the results. In poll-all mode whole
     * columns are walked; otherwise one OID is built per selected index. At ifHCOutOctets, indexes
     * seen under ifAdminStatus that lack 64-bit data are found, and after the loop those plus the
     * low-bandwidth indexes are fetched from 32-bit columns and stored under the matching HC keys.
     */
    @Override
    public PollStats pollInterfaceStats(boolean pollAllInterfaces, List<Integer> selectedInterfaceIndexes, Set<Integer> lowBandwidthInterfaceIndexes) {
        ValidationUtils.checkNull(selectedInterfaceIndexes);

        // get 64bit interface information from each of the tables we are interested in
        PollStats tempMap;
        PollStats interfaceMap = new PollStats();
        // Filled only while the ifAdminStatus column is processed. If that column does not come
        // before ifHCOutOctets in the list, the set is still empty at that check and no fallback
        // is computed.
        Set<Integer> ifIndexList = new HashSet<>();
        List<Oid> additionalOids = new ArrayList<>();
        for (Oid oid : Snmp4jPollerObjectIds.INTERFACE_64_LIST) {
            if (pollAllInterfaces) {
                tempMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(oid, target, false);
            } else {
                Predicate<Integer> filter;
                // For example, with selected [1, 2, 3] and low-bandwidth {2}, ifOperStatus
                // requests indexes 1, 2 and 3, while a 64-bit counter column requests only 1 and
                // 3.
                if (IF_TABLE_OIDS.contains(oid)) {
                    filter = selectedIfIndex -> true;
                } else {
                    filter = selectedIfIndex -> !lowBandwidthInterfaceIndexes.contains(selectedIfIndex);
                }
                List<Oid> selectedInterfaceOids = selectedInterfaceIndexes.stream()
                        .filter(filter)
                        .map(ifIndex -> oid.append(ifIndex - 1))
                        .collect(Collectors.toList());
                tempMap = Snmp4jPollerUtils.pollBulkNonRepeaterOids(selectedInterfaceOids, target);
            }

            if (PollerUtils.hasValidData(tempMap)) {
                interfaceMap.putAll(tempMap);
                if (oid.equals(SnmpValues.ifAdminStatus.getOid()) ) {
                    for (Map.Entry<Oid, StatObject> entry : tempMap.entrySet()) {
                        if (!entry.getKey().startsWith(SnmpValues.ifAdminStatus.getOid())) {
                            continue;
                        }
                        // The last sub-identifier of the row OID is taken as the interface index.
                        Integer ifIndex = entry.getKey().getLast(0);
                        ifIndexList.add(ifIndex);
                    }
                }
                if (oid.equals(SnmpValues.ifHCOutOctets.getOid()) && !ifIndexList.isEmpty()) {
                    Set<Integer> missingIfIndexData = Snmp4jPollerUtils.determineMissingIfIndexData(tempMap, ifIndexList);
                    if (!missingIfIndexData.isEmpty()) {
                        POLLING_LOGGER.debug("Polling 32-bit interface stats for indexes on device {}: [{} items] {}",
                                () -> deviceSerial.getSerialString(),
                                () -> missingIfIndexData.size(),
                                () -> missingIfIndexData.stream().map(String::valueOf).collect(Collectors.joining(", ")));
                    }
                    // Low-bandwidth indexes join the fallback set even if they returned 64-bit
                    // data. In poll-all mode their 32-bit values then overwrite the 64-bit ones
                    // under the same HC keys.
                    missingIfIndexData.addAll(lowBandwidthInterfaceIndexes);
                    additionalOids = Snmp4jPollerUtils.getAdditionalOids(missingIfIndexData);
                }
            } else {
                // Columns merged earlier are dropped, and the failing column's map, with its
                // error, becomes the result.
                interfaceMap = tempMap;
                break;
            }
        }

        // 32-bit results are stored under the HC column with the same last index. For example,
        // ifInOctets with index 7 is stored as ifHCInOctets with index 7, and the non-unicast
        // counters land on the HC multicast columns. If the fallback poll has no valid data, it is
        // ignored.
        if (!additionalOids.isEmpty()) {
            PollStats additionalMap = Snmp4jPollerUtils.pollBulkNonRepeaterOids(additionalOids, target);
            PollStats swappedMap = new PollStats();
            if (PollerUtils.hasValidData(additionalMap)) {
                for (Map.Entry<Oid, StatObject> entry : additionalMap.entrySet()) {
                    Oid oid = entry.getKey().dropLast();
                    StatObject<?> obj = entry.getValue();
                    if (oid.equals(SnmpValues.ifInOctets.getOid())) {
                        swappedMap.put(SnmpValues.ifHCInOctets.getOid().append(entry.getKey().getLast(0)), obj);
                    } else if (oid.equals(SnmpValues.ifOutOctets.getOid())) {
                        swappedMap.put(SnmpValues.ifHCOutOctets.getOid().append(entry.getKey().getLast(0)), obj);
                    } else if (oid.equals(SnmpValues.ifInUcastPkts.getOid())) {
                        swappedMap.put(SnmpValues.ifHCInUcastPkts.getOid().append(entry.getKey().getLast(0)), obj);
                    } else if (oid.equals(SnmpValues.ifOutUcastPkts.getOid())) {
                        swappedMap.put(SnmpValues.ifHCOutUcastPkts.getOid().append(entry.getKey().getLast(0)), obj);
                    } else if (oid.equals(SnmpValues.ifInNUcastPkts.getOid())) {
                        swappedMap.put(SnmpValues.ifHCInMulticastPkts.getOid().append(entry.getKey().getLast(0)), obj);
                    } else if (oid.equals(SnmpValues.ifOutNUcastPkts.getOid())) {
                        swappedMap.put(SnmpValues.ifHCOutMulticastPkts.getOid().append(entry.getKey().getLast(0)), obj);
                    }
                }
                interfaceMap.putAll(swappedMap);
            }
        }

        return interfaceMap;
    }

    @Override
    public PollStats pollQoSTables(Vendor vendor) {
        ValidationUtils.checkNull(vendor);

        PollStats tempMap;
        PollStats qosMap = new PollStats();

        if (vendor.getVendorName().equalsIgnoreCase("Cisco")) {
            List<Oid> oidsToPoll;

            boolean isCbQosMatchStmtStatsTablePopulated;
            // oid is reassigned before the second probe, so the catch message names the table
            // whose probe failed.
            Oid oid = CiscoClassBasedQosMib.cbQosMatchStmtStatsTable.getOid();
            try {
                isCbQosMatchStmtStatsTablePopulated = Snmp4jPollerUtils.isPopulated(oid, target);

                oid = CiscoClassBasedQosMib.cbQosCMStatsTable.getOid();
                boolean isCbQosCMStatsTablePopulated = Snmp4jPollerUtils.isPopulated(oid, target);

                if (!isCbQosMatchStmtStatsTablePopulated && !isCbQosCMStatsTablePopulated) {
                    qosMap.setError("No QoS data", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return qosMap;
                } else if (isCbQosMatchStmtStatsTablePopulated && isCbQosCMStatsTablePopulated) {
                    oidsToPoll = Snmp4jPollerObjectIds.QOS_64_LIST;
                } else if (isCbQosMatchStmtStatsTablePopulated) {
                    oidsToPoll = Snmp4jPollerObjectIds.CBQOS_MATCH_STMT_STATS_TABLE_STATS;
                } else { // only the cbQosCMStatsTable is populated
                    oidsToPoll = Snmp4jPollerObjectIds.CBQOS_CM_STATS_TABLE_STATS;
                }
            } catch (SnmpException e) {
                qosMap.setError(oid.format() + ": " + e.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
                return qosMap;
            }

            // The first column without valid data replaces the whole result and stops the walk, so
            // earlier columns are not returned.
            for (Oid qosOid : oidsToPoll) {
                tempMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(qosOid, target, true);
                if (PollerUtils.hasValidData(tempMap)) {
                    qosMap.putAll(tempMap);
                } else {
                    qosMap = tempMap;
                    break;
                }
            }
        } else if (vendor.getVendorName().equalsIgnoreCase("Viptela")) {
            List<Oid> oidsToPoll;

            boolean isInterfaceQueueTablePopulated;
            Oid interfaceQueueTableOid = ViptelaOperVpnMib.interfaceQueueTable.getOid();
            try {
                isInterfaceQueueTablePopulated = Snmp4jPollerUtils.isPopulated(interfaceQueueTableOid, target);

                if (!isInterfaceQueueTablePopulated) {
                    qosMap.setError("No Viptela QoS data", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return qosMap;
                }
                oidsToPoll = Snmp4jPollerObjectIds.VIPTELA_INTERFACE_QUEUE_TABLE_STATS;
            } catch (SnmpException e) {
                qosMap.setError(interfaceQueueTableOid.format() + ": " + e.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
                return qosMap;
            }

            for (Oid qosOid : oidsToPoll) {
                tempMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(qosOid, target, true);
                if (PollerUtils.hasValidData(tempMap)) {
                    qosMap.putAll(tempMap);
                } else {
                    qosMap = tempMap;
                    break;
                }
            }
        }

        return qosMap;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    /**
     * @param snmpInfo
     *            New snmpInfo
     */
    public void setNewTarget(SnmpConnectionInfo snmpInfo) {
        if (snmpInfo == null) {
            throw new IllegalArgumentException("snmpInfo is null");
        }
        target = snmpManager.getSnmpTarget(snmpInfo);
        target.setTimeoutSeconds(10);
        target.setRetries(1);
    }

    @Override
    public PollStats pollMiscStats(Set<MiscMibPollingItem> miscItems) {
        PollStats lowLevelMap = new PollStats();
        if (miscItems.size() <= 0) {
            return lowLevelMap; // if no items selected, nothing to do
        }

        List<Oid> oids = new ArrayList<>();
        for (MiscMibPollingItem item : miscItems) {
            oids.add(item.getOid());
        }
        return pollMiscOID(oids);
    }

    /**
     * Picks the column list for one probe type. Types without a list return an empty result
     * without any query. Otherwise the columns are walked in order, and the first one without
     * valid data replaces the result.
     */
    private PollStats pollIpSlaByType(IpSla.Type type) {
        PollStats ipSlaMap = new PollStats(true);

        PollStats dataMap;

        List<Oid> oidList = new ArrayList<>();
        switch (type) {
            case JITTER:
                oidList = Snmp4jPollerObjectIds.JITTER_OIDS;
                break;
            case ICMP_JITTER:
                oidList = Snmp4jPollerObjectIds.ICMP_JITTER_OIDS;
                break;
            case HTTP:
                oidList = Snmp4jPollerObjectIds.HTTP_OIDS;
                break;
            case VIDEO:
                oidList = Snmp4jPollerObjectIds.VIDEO_IP_SLA_OIDS;
                break;
            default:
                //just have an empty list set by default
        }

        for (Oid oid : oidList) {
            dataMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(oid, target, false);
            if (PollerUtils.hasValidData(dataMap)) {
                ipSlaMap.putAll(dataMap);
            } else {
                ipSlaMap = dataMap;
                break;
            }
        }
        return ipSlaMap;
    }

    @Override
    public PollStats pollIpSlaEntries() {
        PollStats ipSlaMap = new PollStats(true);
        PollStats statusMap;
        try {
            if (!Snmp4jPollerUtils.isPopulated(CiscoRttmonMib.rttMonCtrlAdminRttType.getOid(), target)) {
                return ipSlaMap;
            }
        } catch (SnmpException se) {
            ipSlaMap.clear();
            ipSlaMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
            return ipSlaMap;
        }

        //Poll rttMonCtrlAdminRttType and find the set of ipsla types
        Set<IpSla.Type> ipslaTypeList = new HashSet<>();

        statusMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoRttmonMib.rttMonCtrlAdminRttType.getOid(), target, false);
        if (PollerUtils.hasValidData(statusMap)) {
            ipSlaMap.putAll(statusMap);
        } else {
            ipSlaMap = statusMap;
            return ipSlaMap;
        }

        //parse the status map and extract the type of probes from the oid returned.
        for (Oid oid : statusMap.keySet()) {
            // Only OIDs matching IPSLA_TYPE_PATTERN are decoded, and their values are read as Long
            // before being mapped through IpSlaConstants.
            OidMatcher typeMatch = IpSlaParserUtils.IPSLA_TYPE_PATTERN.matcher(oid);
            if (typeMatch.matches()) {
                Long statusValue = (Long) statusMap.get(oid).getValue();
                IpSla.Type ipslaType = IpSlaConstants.getTypeByInt(statusValue.intValue());
                ipslaTypeList.add(ipslaType);
            }
        }

        // if no ipsla types were found, return only the status data
        if (ipslaTypeList.isEmpty()) {
            return ipSlaMap;
        }

        //Poll basic IPSLA
        PollStats dataMap;
        for (Oid oid : Snmp4jPollerObjectIds.BASIC_IP_SLA_OIDS) {
            dataMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(oid, target, false);
            if (PollerUtils.hasValidData(dataMap)) {
                ipSlaMap.putAll(dataMap);
            } else {
                ipSlaMap = dataMap;
                break;
            }
        }
        // Catches the case where the basic-column loop replaced the map with a failing result.
        if (!PollerUtils.hasValidData(ipSlaMap)) {
            return ipSlaMap;
        }

        //Poll the type dependent OIDs
        for (IpSla.Type type : ipslaTypeList) {
            PollStats ipslaPollMap = pollIpSlaByType(type);
            if (PollerUtils.hasValidData(ipslaPollMap)) {
                ipSlaMap.putAll(ipslaPollMap);
            } else {
                ipSlaMap = ipslaPollMap;
                return ipSlaMap;
            }
        }

        return ipSlaMap;
    }

    /**
     * Each routing-protocol query delegates to its poller with the current target. poll caches the
     * result once per call for each protocol.
     */
    private PollStats pollEigrpStats() {
        return eigrpPoller.poll(target);
    }

    private PollStats pollOspfStats() {
        return ospfPoller.poll(target);
    }

    private PollStats pollIsisStats() {
        return isisPoller.poll(target);
    }

    /**
     * Decides for one VLAN context whether to query STP data again. The checks run in order:
     * shutdown, no topology change, no previous data, converging ports, root bridge change, then
     * timing. For example, if the last attempt was 60000 ms ago and the change was 30000 ms ago,
     * the VLAN is polled; if the change was 90000 ms ago, it is skipped. Either of the two queries
     * may throw, and the caller handles that per VLAN.
     */
    private boolean shouldPollStpData(Pair<Short, String> vlanContext, StpPollResults previousPollResults) throws SnmpException {
        if (shutdown) { // the poller was shut down, so abort the poll
            return false;
        }

        Long millisSinceLastStpTopologyChange = DeviceStpSnmpQueries.getMillisSinceLastStpTopologyChange(target, vlanContext);
        if (millisSinceLastStpTopologyChange == null || millisSinceLastStpTopologyChange <= 0) {
            return false; // topology has never changed, so we don't need to poll for data
        }

        short vlanIndex = vlanContext.getFirst();
        LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> lastVlanDataResult = previousPollResults.getVlanPollResultsMap().get(vlanIndex);
        if (previousPollResults.isEmptyInstance() || lastVlanDataResult == null) {
            return true; // we have no previous data for this VLAN, so we should poll for data about the VLAN
        }

        // When the previous result holds no data, for example after a failure with no earlier
        // data, only the timing check below applies.
        if (lastVlanDataResult.hasPolledData()) {
            DeviceStpSnmpQueries.StpVlanData lastPolledVlanData = lastVlanDataResult.getPolledData();

            BridgeId previousRootBridgeId = null;
            // After the loop this holds the last port's root bridge id. An empty port list leaves
            // it null, which skips the root comparison.
            for (DeviceStpSnmpQueries.Dot1dStpPortTableRow port : lastPolledVlanData.getStpPorts()) {
                previousRootBridgeId = port.getRootBridgeId();
                if (port.getStpPortState() == StpPortState.LEARNING || port.getStpPortState() == StpPortState.LISTENING) {
                    return true; // the STP topology is still converging on the device, so we should poll for data
                }
            }

            BridgeId currentRootBridgeId = DeviceStpSnmpQueries.getRootBridgeId(target, vlanContext);
            // Only the MAC addresses of the two bridge ids are compared.
            if (previousRootBridgeId != null && currentRootBridgeId != null && !previousRootBridgeId.getMacAddress().equals(currentRootBridgeId.getMacAddress())) {
                return true; // the STP root bridge changed within the latest polling period, so we should poll for data
            }
        }

        // Measured from the last poll attempt, successful or not, rather than from the last
        // successful poll.
        long pollingPeriod = System.currentTimeMillis() - lastVlanDataResult.getTimestampOfLastPollAttempt();
        return (millisSinceLastStpTopologyChange <= pollingPeriod); // if the topology changed within the latest polling period, we should poll for data
    }

    /**
     * Builds this cycle's per-VLAN results from the device's VLAN contexts. Each VLAN is either
     * queried again or has its previous data carried forward under this poll time. Per-VLAN
     * failures keep any previous data, and VLANs missing from the device's list are carried
     * forward. If the contexts cannot be listed, every previous VLAN that has data becomes a
     * failed result holding that data.
     */
    private StpPollResults pollStpData(StpPollResults previousPollResults) {
        ValidationUtils.checkNull(previousPollResults);

        Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> vlanPollResultsMap = new HashMap<>();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration ifConfig = null;
        if (rmm != null) {
            ifConfig = rmm.getInterfaceConfiguration();
        }

        // Taken once, so every VLAN result and the returned object share one timestamp.
        long pollTime = System.currentTimeMillis();

        // An empty result here means the next cycle has no previous data, so every VLAN whose
        // topology has changed at least once is queried again.
        if (shutdown || ifConfig == null) {
            return new StpPollResults(pollTime, vlanPollResultsMap);
        }

        String destinationAddress = snmpInfo.getAddress().format();

        Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> previousVlanResultsMap = previousPollResults.getVlanPollResultsMap();

        try {
            List<Pair<Short, String>> vlanContexts = DeviceIpMacAddressSnmpQueries.getVlanContexts(target);
            Set<Short> stpVlansWithAuthExceptions = new HashSet<>();
            Set<Short> stpVlansWithTimeoutExceptions = new HashSet<>();

            for (Pair<Short, String> vlanContext : vlanContexts) {
                short vlanIndex = vlanContext.getFirst();
                if (vlanIndex == 0) {
                    continue; // skip VLAN id 0
                }
                LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> previousVlanResult = previousVlanResultsMap.get(vlanIndex);
                LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> vlanPollResult = null;

                try {
                    if (shouldPollStpData(vlanContext, previousPollResults)) {
                        DeviceStpSnmpQueries.StpVlanData vlanData = DeviceStpSnmpQueries.getStpVlanData(target, vlanContext);
                        if (previousVlanResult != null) {
                            long previousDataPollTime = previousVlanResult.getTimestampAssociatedWithPolledData();
                            DeviceStpSnmpQueries.StpVlanData previousVlanData = previousVlanResult.getPolledData();
                            // When the new query returns no data but earlier data exists, no
                            // result is recorded here, and the VLAN is carried forward with its
                            // earlier data by the loop after the contexts.
                            if (previousVlanData != null && vlanData != null) {
                                if (previousVlanData.equals(vlanData)) {
                                    // Identical data keeps the timestamp of the earlier data, so
                                    // consumers can tell nothing changed.
                                    vlanPollResult = LastChangePollResult.createSuccessfulPollResultWithSameDataAsPrevious(pollTime, previousDataPollTime, vlanData);
                                } else {
                                    vlanPollResult = LastChangePollResult.createSuccessfulPollResult(previousDataPollTime, pollTime, vlanData);
                                }
                            } else if (previousVlanData == null && vlanData != null) {
                                vlanPollResult = LastChangePollResult.createFirstSuccessfullPollResult(pollTime, vlanData);
                            }
                        } else {
                            vlanPollResult = LastChangePollResult.createFirstSuccessfullPollResult(pollTime, vlanData);
                        }
                    } else if (previousVlanResult != null && previousVlanResult.hasPolledData()) {
                        long previousDataPollTime = previousVlanResult.getTimestampAssociatedWithPolledData();
                        vlanPollResult = LastChangePollResult.createSuccessfulPollResultWithSameDataAsPrevious(pollTime, previousDataPollTime, previousVlanResult.getPolledData());
                    }
                } catch (SnmpException se) {
                    // Failed results keep the previous data and its change timestamp, so the last
                    // known topology stays available.
                    if (previousVlanResult != null && previousVlanResult.hasPolledData()) {
                        long previousDataPollTime = previousVlanResult.getTimestampAssociatedWithPolledData();
                        DeviceStpSnmpQueries.StpVlanData previousVlanData = previousVlanResult.getPolledData();
                        vlanPollResult = LastChangePollResult.createFailedPollResultWithPreviousData(pollTime, previousVlanResult.getTimestampAssociatedWithPreviousDataChange(), previousDataPollTime, previousVlanData, se);
                    } else {
                        vlanPollResult = LastChangePollResult.createFailedPollResultWithoutPreviousData(pollTime, se);
                    }
                    // Timeouts and authorization errors are gathered and each reported once per
                    // call as VLAN ranges. Other errors are logged per VLAN.
                    if ((Object) se instanceof SnmpTimeoutException) {
                        stpVlansWithTimeoutExceptions.add(vlanIndex);
                    } else if (se.getErrorCode() == STP_AUTHORIZATION_ERROR_CODE) {
                        stpVlansWithAuthExceptions.add(vlanIndex);
                    } else {
                        POLLING_LOGGER.error("Exception when polling VLAN " + vlanIndex + " context on " + destinationAddress, se);
                    }
                }

                if (vlanPollResult != null) {
                    vlanPollResultsMap.put(vlanIndex, vlanPollResult);
                }
            }

            // Carries forward VLANs that were in the previous results but got no result now, such
            // as VLANs the device no longer lists. Only those with polled data are kept; the rest
            // are dropped.
            Set<Short> currentVlansWithoutData = CollectionUtils.setDifference(previousVlanResultsMap.keySet(), vlanPollResultsMap.keySet());
            for (Short currentVlanWithoutData : currentVlansWithoutData) {
                LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> previousVlanDataResult = previousVlanResultsMap.get(currentVlanWithoutData);
                if (previousVlanDataResult.hasPolledData()) { // Mark the current poll result with this data
                    LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> updatedVlanDataResult =
                            LastChangePollResult.createSuccessfulPollResultWithSameDataAsPrevious(pollTime, previousVlanDataResult.getTimestampAssociatedWithPolledData(), previousVlanDataResult.getPolledData());
                    vlanPollResultsMap.put(currentVlanWithoutData, updatedVlanDataResult);
                }
            }

            if (!stpVlansWithTimeoutExceptions.isEmpty()) {
                // Collapses VLAN numbers into contiguous ranges for the log line. For example, 10,
                // 11, 12 and 20 become two ranges.
                List<ShortRange> vlanRanges = ValueRangeTranslatorUtils.createRangeListFromValuesList(stpVlansWithTimeoutExceptions, Short.MIN_VALUE, Short.MAX_VALUE, s -> new ShortRange(s), (s, t) -> new ShortRange(s, t));
                POLLING_LOGGER.warn(String.format("STP timeout exceptions on %s for VLANs %s", destinationAddress, ValueRangeTranslatorUtils.getValueRangeListString(vlanRanges, ", ")));
            }

            // The stored set is replaced each call, and only newly failing VLANs are warned about.
            // For example, if the previous set is {5, 6} and the current set is {6, 7}, only VLAN
            // 7 is reported; a VLAN that recovers and later fails again is reported again.
            Set<Short> prevStpVlanWithAutExceptions = stpVlanAuthExceptionMap.put(deviceSerial, stpVlansWithAuthExceptions);
            Set<Short> newStpVlanAuthExceptions = (prevStpVlanWithAutExceptions != null) ? CollectionUtils.orderedSetDifference(stpVlansWithAuthExceptions, prevStpVlanWithAutExceptions) : stpVlansWithAuthExceptions;
            if (!newStpVlanAuthExceptions.isEmpty()) {
                List<ShortRange> vlanRanges = ValueRangeTranslatorUtils.createRangeListFromValuesList(newStpVlanAuthExceptions, Short.MIN_VALUE, Short.MAX_VALUE, s -> new ShortRange(s), (s, t) -> new ShortRange(s, t));
                POLLING_LOGGER.warn(String.format("STP authorization errors on %s for VLANs %s", destinationAddress, ValueRangeTranslatorUtils.getValueRangeListString(vlanRanges, ", ")));
            }
        } catch (SnmpException se) {
            Set<Short> currentVlansWithoutData = CollectionUtils.setDifference(previousVlanResultsMap.keySet(), vlanPollResultsMap.keySet());
            for (Short currentVlanWithoutData : currentVlansWithoutData) {
                LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> previousVlanDataResult = previousVlanResultsMap.get(currentVlanWithoutData);
                if (previousVlanDataResult.hasPolledData()) { // Mark the current poll result with any data we had before
                    LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> updatedVlanDataResult =
                            LastChangePollResult.createFailedPollResultWithPreviousData(pollTime, previousVlanDataResult.getTimestampAssociatedWithPreviousDataChange(),
                                    previousVlanDataResult.getTimestampAssociatedWithPolledData(), previousVlanDataResult.getPolledData(), se);
                    vlanPollResultsMap.put(currentVlanWithoutData, updatedVlanDataResult);
                }
            }
            if ((Object) se instanceof SnmpTimeoutException) {
                POLLING_LOGGER.error("Unable to retrieve VLAN contexts when polling for spanning tree data on " + destinationAddress + ": " + se.getMessage());
            } else {
                POLLING_LOGGER.error("", se);
            }
        }

        return new StpPollResults(pollTime, vlanPollResultsMap);
    }

    private static Object finishedStpPollingMessage(String destinationAddress, TimeIntervalFormat timeIntervalFormat, long pollTime) {
        return "Finished polling for STP changes on " + destinationAddress + " in " + timeIntervalFormat.format(Long.valueOf(System.currentTimeMillis() - pollTime));
    }

    private static Object stpVlanQueryMessage(Pair vlanContext, String destinationAddress) {
        return "***** Querying for STP VLAN " + vlanContext.getFirst() + " data on " + destinationAddress;
    }

}
