/*
 * Answers QoS, device, site and alert queries for a node, either once on demand or as a polling
 * subscription. On-demand methods first work out the devices and interfaces from serials, flex
 * search strings or site and WAN tags. They then stream records from the SNMP flow store through
 * SnmpStoreQueryUtil into per-device processors, and merge, rank and truncate the per-device
 * results into one event, record set or DTO. Subscriptions start one fixed-rate task per query
 * type; each run caches its newest event in a volatile field and fans it out through an
 * EventDispatcher. Long scans poll cancelSet between records and aggregation tasks are registered
 * in cancelMap, so cancelRequest can stop either kind.
 */
package com.melritix.lanet.server.core.qos;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchSiteDeviceMappingResolver;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassEvent;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosDataEvent;
import com.melritix.lanet.commons.core.qos.QosDeviceAvailEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorEvent;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByApplicationAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByDeviceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByInterfaceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsUtilizationBySiteAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceCountByAlertTypeAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.InterfaceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxDeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxSiteStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteAlertAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteCountByAlertTypeAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteDetailsAlertAggregationTask;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceAvailabilityCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceAvailabilityQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.SiteAvailabilityQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatsQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceSummaryQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.reporting.DeviceInterfaceQueryProcessor2;
import com.melritix.lanet.server.core.tech.qos.reporting.QosClassDataProcessor2;
import com.melritix.lanet.server.core.tech.qos.reporting.QosInterfaceBurstableRateTask;
import com.melritix.lanet.server.core.tech.qos.reporting.QosNbarDataProcessor2;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.core.tech.snmp.store.util.SnmpFilterUtils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class QosQueryEngineImpl implements QosQueryEngine {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Separate logger handed, through LoggerConfig and InvalidIfSpeedThresholdUtils, to the rate
     * calculators used by the bandwidth methods, so their per-interface diagnostics go to the
     * bandwidth log rather than this class's logger.
     */
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
    /**
     * Period of each subscription task in seconds; with an initial delay of 0 the first run starts
     * at once and later runs follow every 60 seconds.
     */
    private static final int REFRESH_INTERVAL_SECONDS = 60;
    /**
     * Look-back window of a scheduled run: 30 * 60 * 1000 = 1,800,000 ms, so each run covers the
     * 30 minutes ending at the moment it starts.
     */
    private static final int RANGE_MILLIS = 30 * 60 * 1000;
    /**
     * Result limit handed to the class query properties by the scheduled class and nbar queries.
     */
    private static final int NUM_CLASS_DATA = 11;
    /**
     * Result limit for the nbar part of the scheduled NBAR query.
     */
    private static final int NUM_NBAR_DATA = 20;
    /**
     * Used only to print the query window in log lines, as 12-hour clock time with an AM/PM marker
     * and no date.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");
    /**
     * Policy class names are tested with endsWith against this value, so both a bare default class
     * and a full path such as 'policy/class-default' match.
     */
    private static final String DEFAULT_CLASS_NAME = "class-default";
    /**
     * One static lock per subscription type; it makes checking futuresMap and then starting or
     * cancelling that type's task a single step. Being static, the locks are shared by all
     * instances of this class.
     */
    private static final Object INTERFACE_BANDWIDTH_LOCK = new Object();
    private static final Object CPU_USAGE_LOCK = new Object();
    private static final Object MEMORY_USAGE_LOCK = new Object();
    private static final Object INTERFACE_DROPS_LOCK = new Object();
    private static final Object NBAR_LOCK = new Object();
    private static final Object CLASS_LOCK = new Object();
    /**
     * Held only while a site alert task is built and registered in cancelMap; the task's call()
     * runs after the lock is released.
     */
    private static final Object SITE_ALERT_DETAILS_LOCK = new Object();

    /**
     * Source of the site, label and WAN tags attached to devices and interfaces, and a dependency
     * of several aggregation tasks.
     */
    private final UserDefinedEntityProperties userTagStore;

    private final SiteResolver siteResolver;
    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    /**
     * Read by nearly every query in this class, through SnmpStoreQueryUtil and the aggregation
     * tasks.
     */
    private final FlowStore snmpStore;
    /**
     * Only handed on to QosInterfaceBurstableRateTask; no query in this class reads it directly.
     */
    private final FlowStore bandwidthStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;
    private final GroupService groupService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;
    /**
     * acquire()/release() bracket work; when acquire() returns false the engine counts as closed.
     * close() calls shutdown() and waitForShutdown() before it closes the dispatchers.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Created with a thread count of 1 and used only for the subscription tasks started by
     * startScheduledQuery.
     */
    private final ScheduledExecutorService scheduler =
            ThreadManagement.createScheduledExecutorService(1, "QosQueryEngineScheduler");

    /**
     * One dispatcher per subscription type; the add/remove listener methods change its listener
     * set, and the *Changed methods call through its dispatching proxy.
     */
    private final EventDispatcher<QosInterfaceBandwidthListener> interfaceBandwidthDispatcher =
            new EventDispatcher<>(QosInterfaceBandwidthListener.class);
    private final EventDispatcher<QosCpuUsageListener> cpuUsageDispatcher =
            new EventDispatcher<>(QosCpuUsageListener.class);
    private final EventDispatcher<QosMemoryUsageListener> memoryUsageDispatcher =
            new EventDispatcher<>(QosMemoryUsageListener.class);
    private final EventDispatcher<QosInterfaceDropsListener> interfaceDropsDispatcher =
            new EventDispatcher<>(QosInterfaceDropsListener.class);
    private final EventDispatcher<QosNbarInfoListener> nbarUsageDispatcher =
            new EventDispatcher<>(QosNbarInfoListener.class);
    private final EventDispatcher<QosClassInfoListener> classDispatcher =
            new EventDispatcher<>(QosClassInfoListener.class);

    /**
     * Newest event built by each subscription task, replayed to a listener that joins while the
     * task is running. volatile because the scheduler thread writes them and subscriber threads
     * read them; each stays null until its task first completes.
     */
    private volatile QosQueryEvent cachedInterfaceBandwidthEvent;
    private volatile QosQueryEvent cachedCpuUsageEvent;
    private volatile QosQueryEvent cachedMemoryUsageEvent;
    private volatile QosQueryEvent cachedInterfaceDropsEvent;
    private volatile QosQueryEvent cachedNbarEvent;
    private volatile QosQueryEvent cachedClassEvent;

    /**
     * Running subscription task per query type. Whether a key is present decides if add*Listener
     * replays the cache or starts a new task, and removing the last listener removes the key.
     */
    private final Map<QosQueryType, ScheduledFuture<?>> futuresMap =
            Collections.synchronizedMap(new EnumMap<QosQueryType, ScheduledFuture<?>>(QosQueryType.class));
    /**
     * Ids of requests asked to stop. Scan loops test it between records; several query methods
     * remove the id again when they notice it or finish.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Aggregation and burstable-rate tasks currently running under a request id, so cancelRequest
     * can call cancel() on them directly.
     */
    private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<String, Cancellable<?>>());

    /**
     * Runs ValidationUtils.checkNull on each dependency except hierarchyModel, which is stored
     * unchecked; no query runs here.
     */
    public QosQueryEngineImpl(FlowStore snmpStore,
                              FlowStore bandwidthStore,
                              HistoricalDeviceInfoService historicalDeviceInfoService,
                              AlertsManager alertsManager,
                              UserDefinedEntityProperties userTagStore,
                              SiteResolver siteResolver,
                              SitesManager sitesManager,
                              SdfConfigManager configManager,
                              AlertStoreManager alertStore,
                              HierarchyMonitorModel hierarchyModel,
                              GroupService groupService,
                              SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                              LiveActionPerformanceInfoService liveActionPerformanceInfoService,
                              WanService wanService,
                              CapacityService capacityService,
                              ServerToNodeSettingsService serverToNodeSettingsService,
                              FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(bandwidthStore);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(userTagStore);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertStore);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(liveActionPerformanceInfoService);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(flexSearchStringDeviceResolver);
        this.snmpStore = snmpStore;
        this.bandwidthStore = bandwidthStore;
        this.alertsManager = alertsManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userTagStore = userTagStore;
        this.siteResolver = siteResolver;
        this.sitesManager = sitesManager;
        this.configManager = configManager;
        this.alertStore = alertStore;
        this.hierarchyModel = hierarchyModel;
        this.groupService = groupService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
        this.wanService = wanService;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    /**
     * Sorts the caller's list in place in reverse natural order of QosNbarData, then returns its
     * first numResults elements. The sublist is a view backed by the input list, not a copy.
     * Example: 25 rows with numResults 20 give the top 20; 7 rows give all 7.
     */
    private static List<QosNbarData> sortAndTruncateNbarData(List<QosNbarData> data, int numResults) {
        Collections.sort(data, Comparators.getReverseComparator(new ComparableComparator()));
        if (data.size() < numResults) {
            return data;
        } else {
            return data.subList(0, numResults);
        }
    }

    /**
     * Wraps class-only query properties for one direction (no nbar properties) and returns just
     * the class part of the merged multi-device result.
     */
    private QosClassQueryResultsDto queryHistoricalClassData3(String id,
                                                              Map<DeviceSerial, Set<Integer>> deviceInterfaces,
                                                              InterfaceDirection direction,
                                                              long start,
                                                              long end,
                                                              QosClassQueryProperties classQueryProperties,
                                                              Map<DeviceSerial, TimeFilter> timeFilters) {
        // The third argument is the nbar properties, null here, so only class data is requested.
        QosQueryProperties qosQueryProperties = new QosQueryProperties(direction, classQueryProperties, null);
        QosCombinedQueryResultsDto combinedDto =
                queryQosCombinedDataMulti(id, deviceInterfaces, start, end, qosQueryProperties, true, timeFilters);

        return combinedDto.getQosClassQueryResultsDto();
    }

    /**
     * Ranks one kind of class data across devices and gives each kept row a readable class path.
     * Truncation happens first, so path resolution runs only on kept rows; rows whose resolved
     * path ends in the default class name are then dropped unless includeClassDefault is set. The
     * per-serial maps are those built in processQosCombinedDataMulti.
     */
    private static List<QosClassData> processClassDataV2(QosClassDataType classDataType,
                                                         List<QosClassData> data,
                                                         int numResults,
                                                         Map<DeviceSerial, Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey>> serialToObjectIdKeyMap,
                                                         Map<DeviceSerial, QosObjectIdToConfigIndexMapper> serialToConfigIndexMapper,
                                                         Map<DeviceSerial, QosOptionsManager> qosOptionsManagerCache,
                                                         boolean includeClassDefault) {
        ValidationUtils.checkNull(classDataType);
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(serialToObjectIdKeyMap);
        ValidationUtils.checkNull(serialToConfigIndexMapper);
        ValidationUtils.checkNull(qosOptionsManagerCache);

        // Can return up to 2 * numResults rows, because class-default and other rows are cut
        // separately; the includeClassDefault filter below can shrink the list again.
        List<QosClassData> sortedAndTruncated = sortAndTruncateClassDataWithClassDefault(data, numResults);
        List<QosClassData> namedSortedAndTruncated = new ArrayList<>();
        for (QosClassData classData : sortedAndTruncated) {
            DeviceSerial serial = classData.getDeviceSerial();
            // Lookups are per device because object ids and config indexes only have meaning
            // within one device's policy tables.
            QosOptionsManager qosOptionsManager = qosOptionsManagerCache.get(serial);
            Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = serialToObjectIdKeyMap.get(serial);
            QosObjectIdToConfigIndexMapper configIndexMapper = serialToConfigIndexMapper.get(serial);
            QosClassDataKey key = classData.getKey();
            // The class-default test below uses this resolved path, while the earlier split in
            // sortAndTruncateClassDataWithClassDefault used the name already stored on the row.
            final String className = resolveClassPath(key, objectIdToKeyMap, configIndexMapper, qosOptionsManager, true);
            if (!className.endsWith(DEFAULT_CLASS_NAME) || includeClassDefault) {
                // Builds a fresh row carrying the resolved path and the requested data type; key,
                // serial, interface and both values are carried over unchanged.
                QosClassData finalClassData = new QosClassData(key,
                        serial,
                        classData.getInterfaceName(),
                        className,
                        classDataType,
                        classData.getClassData(),
                        classData.getPeakClassData());
                namedSortedAndTruncated.add(finalClassData);
            }
        }
        return namedSortedAndTruncated;
    }

    /**
     * Returns the top numResults class-default rows plus the top numResults other rows, merged and
     * sorted again in descending CLASS_DATA_COMPARATOR order. Keeping the groups apart means
     * default classes cannot push ordinary classes out of the top N. Example: numResults 3 with 5
     * default and 2 other rows yields 3 + 2 = 5 rows.
     */
    private static List<QosClassData> sortAndTruncateClassDataWithClassDefault(List<QosClassData> data, int numResults) {
        List<QosClassData> classDefaultList = new ArrayList<>();
        List<QosClassData> nonClassDefaultList = new ArrayList<>();

        // Split the list in two
        for (QosClassData d : data) {
            if (d.getClassName().endsWith(DEFAULT_CLASS_NAME)) {
                classDefaultList.add(d);
            } else {
                nonClassDefaultList.add(d);
            }
        }

        // Reversing the comparator puts the largest values first in all three sorts below.
        Comparator<QosClassData> comparator = Comparators.getReverseComparator(QosClassData.CLASS_DATA_COMPARATOR);

        // Collect the top numResults class-default entries
        Collections.sort(classDefaultList, comparator);
        // subList is a view of the sorted group; it is copied into a new list below, so the final
        // sort leaves the group lists untouched.
        List<QosClassData> classDefaultListTopN = classDefaultList.size() <= numResults ?
                classDefaultList : classDefaultList.subList(0, numResults);

        // Collect the top numResults non-class-default entries
        Collections.sort(nonClassDefaultList, comparator);
        List<QosClassData> nonClassDefaultListTopN = nonClassDefaultList.size() <= numResults ?
                nonClassDefaultList : nonClassDefaultList.subList(0, numResults);

        // Finally combine both list and sort again
        List<QosClassData> combined2TopNList = new ArrayList<>(classDefaultListTopN);
        combined2TopNList.addAll(nonClassDefaultListTopN);

        // The final sort interleaves both groups by value, so a busy default class can rank above
        // ordinary classes in the output.
        Collections.sort(combined2TopNList, comparator);
        return combined2TopNList;
    }

    /**
     * Builds a slash-separated class path from the policy hierarchy recorded in the key. A
     * two-tier policy gives 'parentName/className'; a three-tier policy recurses on the
     * grandparent's key and appends '/parentName/className'. Names come from optionsManager with
     * the numeric config index as fallback, so an unnamed index 42 appears as '42'.
     */
    private static String resolveClassPath(QosClassDataKey key,
                                           Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap,
                                           QosObjectIdToConfigIndexMapper configIndexMapper,
                                           QosOptionsManager optionsManager,
                                           boolean firstIteration) {
        Integer rootPolicyId = key.getRootPolicyId();
        Integer rootPolicyIndex = key.getRootConfigIndex();
        Integer parentId = key.getParentId();
        Integer parentIndex = key.getParentConfigIndex();
        Integer parentsParentId = key.getParentsParentId();
        // Object id of the parent policy node; configIndexMapper turns it into the config index
        // whose name is the parent's display name.
        QosObjectId policyObjectId = QosObjectId.make(key.getSerial(),
                key.getIfindex(),
                key.getDirection(),
                parentId,
                parentIndex,
                parentsParentId,
                rootPolicyId);
        // Grandparent lookup uses the pair (parentsParentId, root policy id with root config
        // index); an unknown pair yields null.
        QosClassDataKey parentsParentKey = objectIdToKeyMap.get(ImmutablePair.makePair(parentsParentId,
                RootPolicyId.make(rootPolicyId, rootPolicyIndex)));
        Integer classConfigIndex = key.getQosConfigIndex();
        // Falls back to the index's decimal text when optionsManager has no name for it.
        String className = optionsManager.getName(classConfigIndex, "" + classConfigIndex);
        String path = "";
        // Three-tier case: the parent is not the root policy, and the grandparent either has a
        // non-zero id or was found in the map. Example: root 10, parent 20 and a known grandparent
        // key give '<grandparent path>/<parent>/<class>'.
        if (!rootPolicyId.equals(parentId) && (parentsParentId != 0 || parentsParentKey != null)) {
            // Three tier policy
            if (parentsParentKey == null) {
                // Grandparent policy is unknown, so no path can be built
                return path;
            }
            // The grandparent key's own resolved path becomes the prefix; the recursion ends at a
            // two-tier key or at a grandparent missing from the map.
            path += resolveClassPath(parentsParentKey, objectIdToKeyMap, configIndexMapper, optionsManager, false);
            final Integer parentConfigIndex = configIndexMapper.getConfigIndex(policyObjectId);
            final String parentName = optionsManager.getName(parentConfigIndex, "" + parentConfigIndex);
            path += "/" + parentName + "/" + className;
        } else {
            // Two tier policy
            final Integer parentConfigIndex = configIndexMapper.getConfigIndex(policyObjectId);
            final String parentName = optionsManager.getName(parentConfigIndex, "" + parentConfigIndex);
            path = parentName + "/";
            path += className;
        }
        return path;
    }

    /**
     * Synchronous entry that hands the same arguments, minus the user, to the twelve-argument
     * getReportDataQuery.
     */
    @Override
    public QosQueryEvent getReportDataQueryImmediately(LiveActionUser liveActionUser,
                                                       String id,
                                                       String deviceSerial,
                                                       String flexSearchString,
                                                       Set<DeviceSerial> viewableDeviceSerials,
                                                       InterfaceDirection direction,
                                                       QosQueryType queryType,
                                                       long start,
                                                       long end,
                                                       int numResults,
                                                       boolean includeDefaultClass,
                                                       Map<DeviceSerial, TimeFilter> timeFilters,
                                                       Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
        return getReportDataQuery(id,
                deviceSerial,
                flexSearchString,
                viewableDeviceSerials,
                direction,
                queryType,
                start,
                end,
                numResults,
                includeDefaultClass,
                timeFilters,
                deviceSerialToTimeRanges);
    }

    /**
     * Resolves the devices and interfaces to report on, runs the interface or device availability
     * query depending on isInterface, and wraps the rows in a QosDeviceAvailEvent. Throws
     * IllegalStateException after close(); the shutdown permit is released in finally even when
     * the query throws.
     */
    @Override
    public QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser liveActionUser,
                                                                         String id,
                                                                         Set<DeviceSerial> deviceSerials,
                                                                         Set<DeviceSerial> viewableSerials,
                                                                         Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap,
                                                                         QosQueryType queryType,
                                                                         long start,
                                                                         long end,
                                                                         boolean isInterface,
                                                                         String flexSearchString,
                                                                         Duration customBinDuration,
                                                                         Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("QosQueryEngine closed");
        }
        try {
            // QosJobUtil combines the explicit serials, the viewable set, the per-device interface
            // names and the flex search string into one device-to-interface-names map; its key set
            // then serves as the device list.
            Map<DeviceSerial, Set<String>> deviceInterfaceMap = QosJobUtil.getDeviceToInterfacesMap(
                    deviceSerials,
                    viewableSerials,
                    deviceSerialToInterfaceNameMap,
                    flexSearchString,
                    historicalDeviceInfoService,
                    flexSearchStringDeviceResolver,
                    wanService);
            // A cancelled scan comes back as a null list, which
            // queryDeviceInterfaceAvailabilityReport skips, so the event is then empty rather than
            // failing.
            DeviceInterfaceAvailabilityCombinedQueryResultsDto resultsDto =
                    queryDeviceInterfaceAvailabilityReport(id, deviceInterfaceMap.keySet(), deviceInterfaceMap,
                            start, end, isInterface, customBinDuration, deviceSerialTimeFilterMap);
            List<QosQueryData> deviceInterfaceAvailabilityData = new ArrayList<>(resultsDto.getDeviceInterfaceAvailabilityQueryResultsDto());
            // Clears any cancel mark for this id, so a later request reusing it is not treated as
            // cancelled.
            cancelSet.remove(id);
            return new QosDeviceAvailEvent(queryType, deviceInterfaceAvailabilityData);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Same device and interface resolution as the availability report, followed by the interface
     * summary query; the rows are wrapped in an InterfacesSummaryEvent. Throws
     * IllegalStateException after close().
     */
    @Override
    public InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser liveActionUser,
                                                                       String id,
                                                                       QosQueryType qosQueryType,
                                                                       Set<DeviceSerial> deviceSerials,
                                                                       Set<DeviceSerial> viewableSerials,
                                                                       Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap,
                                                                       long start,
                                                                       long end,
                                                                       String flexSearchString,
                                                                       Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkAllNull(liveActionUser, id, deviceSerials, deviceSerialToInterfaceNameMap);
        if (!shutdown.acquire()) {
            throw new IllegalStateException("QosQueryEngine closed");
        }
        try {
            Map<DeviceSerial, Set<String>> deviceInterfaceMap = QosJobUtil.getDeviceToInterfacesMap(deviceSerials,
                    viewableSerials,
                    deviceSerialToInterfaceNameMap,
                    flexSearchString,
                    historicalDeviceInfoService,
                    flexSearchStringDeviceResolver,
                    wanService);
            // The map's key set is the device list and its values the interface names to summarise
            // per device.
            List<InterfaceSummaryDataDto> interfaceResults =
                    queryInterfaceSummaryData(id, qosQueryType, deviceInterfaceMap.keySet(), deviceInterfaceMap, start, end, deviceSerialTimeFilterMap);
            cancelSet.remove(id);
            List<InterfaceSummaryDataDto> summaryResultDto = new ArrayList<>();
            // queryInterfaceSummaryData returns null after a cancellation; that case becomes an
            // empty event.
            if (interfaceResults != null) {
                summaryResultDto.addAll(interfaceResults);
            }
            return new InterfacesSummaryEvent(summaryResultDto);
        } finally {
            shutdown.release();
        }
    }

    /**
     * Chooses the devices and dispatches to an executeReportDataQuery overload. A non-empty
     * deviceSerial wins, then a non-empty flexSearchString, then the viewable devices, or every
     * historical device when viewableDeviceSerials is null. Returns null when shutdown.acquire()
     * fails.
     */
    @Override
    public QosQueryEvent getReportDataQuery(final String id,
                                            final String deviceSerial,
                                            final String flexSearchString,
                                            final Set<DeviceSerial> viewableDeviceSerials,
                                            final InterfaceDirection direction,
                                            final QosQueryType queryType,
                                            final long start,
                                            final long end,
                                            final int numResults,
                                            final boolean includeDefaultClass,
                                            final Map<DeviceSerial, TimeFilter> timeFilters,
                                            final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
        QosQueryEvent returnedEvent = null;

        if (shutdown.acquire()) {
            // Copy of the viewable set, used for the full device list and handed to the flex
            // resolver below.
            Set<DeviceSerial> localViewableDeviceSerials = null;
            if (viewableDeviceSerials != null) {
                localViewableDeviceSerials = new HashSet<>(viewableDeviceSerials);
            }
            final List<DeviceSerial> deviceSerialsToQueryFor = new ArrayList<>();
            // A null viewable set means no restriction: every serial the historical device store
            // knows is queried.
            if (viewableDeviceSerials == null) {
                deviceSerialsToQueryFor.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            } else {
                deviceSerialsToQueryFor.addAll(localViewableDeviceSerials);
            }
            // Single-device branch; the flex search and viewable list are not consulted for device
            // choice here.
            if (deviceSerial != null && !deviceSerial.isEmpty()) {
                DeviceSerial deviceSerialInstance = new DeviceSerial(deviceSerial);
                final List<DeviceSerial> singleDeviceSerial = new ArrayList<>(Collections.singletonList(deviceSerialInstance));
                // A requested device outside the viewable set is removed, so the query runs over
                // an empty list instead of returning that device's data.
                if (viewableDeviceSerials != null && !viewableDeviceSerials.contains(deviceSerialInstance)) {
                    singleDeviceSerial.clear();
                }
                returnedEvent = executeReportDataQuery(id,
                        singleDeviceSerial,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        timeFilters,
                        deviceSerialToTimeRanges);
            } else if (flexSearchString != null && !flexSearchString.isEmpty()) {
                // Flex branch: the resolver turns the search string into filter entities, limited
                // by the viewable set.
                returnedEvent = executeReportDataQuery(id,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        flexSearchStringDeviceResolver.getFlexFilterEntities(flexSearchString, localViewableDeviceSerials),
                        timeFilters,
                        deviceSerialToTimeRanges);
            } else {
                returnedEvent = executeReportDataQuery(id,
                        deviceSerialsToQueryFor,
                        direction,
                        queryType,
                        start,
                        end,
                        numResults,
                        includeDefaultClass,
                        timeFilters,
                        deviceSerialToTimeRanges);
            }
            // Clears the cancel mark for this id after the query, whether or not it was set.
            cancelSet.remove(id);
            shutdown.release();
        }

        return returnedEvent;
    }

    /**
     * Convenience overload without time filters or per-range device grouping; passes null for
     * both.
     */
    @Override
    public QosQueryEvent getReportDataQuery(final String id,
                                            final String deviceSerial,
                                            final String flexSearchString,
                                            final Set<DeviceSerial> viewableDeviceSerials,
                                            final InterfaceDirection direction,
                                            final QosQueryType queryType,
                                            final long start,
                                            final long end,
                                            final int numResults,
                                            final boolean includeDefaultClass) {
        return getReportDataQuery(id,
                deviceSerial,
                flexSearchString,
                viewableDeviceSerials,
                direction,
                queryType,
                start,
                end,
                numResults,
                includeDefaultClass,
                null,
                null);
    }

    /**
     * Routes the device-level types (CPU, memory, CPU/memory timeseries) to runDeviceQueries and
     * the interface, class and nbar types to runInterfaceQueries; any other type yields null.
     */
    private QosQueryEvent executeReportDataQuery(final String id,
                                                 final List<DeviceSerial> deviceSerials,
                                                 final InterfaceDirection direction,
                                                 final QosQueryType queryType,
                                                 final long start,
                                                 final long end,
                                                 final int numResults,
                                                 final boolean includeDefaultClass,
                                                 final Map<DeviceSerial, TimeFilter> timeFilters,
                                                 final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges) {
        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
            case CPU_MEMORY_USAGE_TIMESERIES:
                return runDeviceQueries(id, deviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            case CLASS_BANDWIDTH_BIT_RATE:
            case CLASS_BANDWIDTH_PACKET_RATE:
            case CLASS_DROPS_BIT_RATE:
            case CLASS_DROPS_PACKET_RATE:
            case CLASS_PRE_POLICY_BIT_RATE:
            case CLASS_PRE_POLICY_PACKET_RATE:
            case CLASS_POST_POLICY_BIT_RATE:
            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
            case NBAR:
            case INTERFACE_ERROR:
                // Each device gets an empty interface set, and interface selection is left to the
                // InterfaceOptionsManager built per device.
                final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap = getDeviceInterfaceMapForDevices(deviceSerials);
                return runInterfaceQueries(id, deviceInterfaceMap, direction, queryType, start, end, numResults,
                        includeDefaultClass, timeFilters);
            default:
                return null;
        }
    }

    /**
     * Same routing for a flex search: device types use the serials named by the filter entities,
     * interface types use the device-to-ifIndex map derived from them. Unlike the list overload,
     * an unsupported type throws IllegalArgumentException.
     */
    private QosQueryEvent executeReportDataQuery(final String id,
                                                 final InterfaceDirection direction,
                                                 final QosQueryType queryType,
                                                 final long start,
                                                 final long end,
                                                 final int numResults,
                                                 final boolean includeDefaultClass,
                                                 final List<FlexFilterEntity> flexFilterEntities,
                                                 final Map<DeviceSerial, TimeFilter> timeFilters,
                                                 final Map<Pair<Long, Long>, Collection<DeviceSerial>> deviceSerialToTimeRanges)
            throws IllegalArgumentException {
        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
                // CPU and memory usage only consider device serials
                final List<DeviceSerial> deviceSerials = new ArrayList<>(
                        flexSearchStringDeviceResolver.getDeviceSerialsFromFlexFilterEntries(flexFilterEntities));
                // The serials come from the filter entities alone; interface filters in the search
                // are not applied to CPU or memory.
                return runDeviceQueries(id, deviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            case CPU_MEMORY_USAGE_TIMESERIES:
                final List<DeviceSerial> cpuMemoryDeviceSerials = new ArrayList<>(
                        flexSearchStringDeviceResolver.getDeviceSerialsFromFlexFilterEntries(flexFilterEntities));
                return runDeviceQueries(id, cpuMemoryDeviceSerials, direction, queryType, start, end, numResults,
                        timeFilters, deviceSerialToTimeRanges);
            case CLASS_BANDWIDTH_BIT_RATE:
            case CLASS_BANDWIDTH_PACKET_RATE:
            case CLASS_DROPS_BIT_RATE:
            case CLASS_DROPS_PACKET_RATE:
            case CLASS_PRE_POLICY_BIT_RATE:
            case CLASS_PRE_POLICY_PACKET_RATE:
            case CLASS_POST_POLICY_BIT_RATE:
            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
            case NBAR:
            case INTERFACE_ERROR:
                // SnmpFilterUtils derives the ifIndex sets per device from the filter entities
                // using the historical device information.
                final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap =
                        SnmpFilterUtils.getDeviceInterfaceMapFromFlexFilterEntries(historicalDeviceInfoService, flexFilterEntities);
                return runInterfaceQueries(id, deviceInterfaceMap, direction, queryType, start, end, numResults,
                        includeDefaultClass, timeFilters);
            default:
                throw new IllegalArgumentException(queryType + " is not supported");
        }
    }

    /**
     * Example: ("Querying nbar data...", 1000, 1250) gives 'Querying nbar data... completed in 250
     * ms.'
     */
    private static String getPerfMsg(final String perfMsg, final long perfStart, final long perfEnd) {
        return perfMsg + " completed in " + (perfEnd - perfStart) + " ms.";
    }

    /**
     * Runs one device-level query and turns it into an event. CPU and memory use the multi-range
     * search, which groups devices by time range so one store scan covers several devices; the
     * timeseries type uses the per-device combined query with direction and time filters. Any
     * exception is logged and null returned, so callers must handle a null event.
     */
    private QosQueryEvent runDeviceQueries(final String id,
                                           final List<DeviceSerial> deviceSerials,
                                           final InterfaceDirection direction,
                                           final QosQueryType queryType,
                                           final long start,
                                           final long end,
                                           final int numResults,
                                           final Map<DeviceSerial, TimeFilter> timeFilters,
                                           final Map<Pair<Long, Long>, Collection<DeviceSerial>> allTimeRangesToSerials) {
        QosQueryEvent returnedEvent = null;
        long perfTotalStartTime = 0;
        long perfTotalEndTime = 0;

        // Log output only; the formatter shows clock time without a date.
        final String eTime = TIME_FORMATTER.format(end);
        final String sTime = TIME_FORMATTER.format(start);
        LOGGER.info("*** Start: " + sTime + " - End: " + eTime + " ***");
        perfTotalStartTime = System.currentTimeMillis();

        long perfStartTime = 0;
        long perfEndTime = 0;
        String perfMsg = "";

        try {
            switch (queryType) {
                case CPU_USAGE:
                    perfMsg = "Querying CPU usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();

                    final Set<DeviceSerial> remainingSerialsForNode = new HashSet<>();
                    remainingSerialsForNode.addAll(deviceSerials);

                    // QosQueryEngineUtils builds the range-to-serials map for this query from the
                    // caller's map, this device list, and start and end.
                    final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials =
                            QosQueryEngineUtils.reduceMapToOnlyNodeDevices(allTimeRangesToSerials, deviceSerials, start, end);

                    // Flags are processMemoryUsage=false and processCpuUsage=true; the memory
                    // branch below passes them the other way round.
                    final Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults =
                            queryDeviceCombinedDataMultipleSearches(id, timeRangeToSerials, timeFilters, false, true);

                    // Merges the per-device DTOs, then processData sorts by CPU usage and cuts the
                    // list to numResults.
                    final DeviceCombinedQueryResultsDto resultsDto = processDeviceCombinedDataMulti(allResults);
                    final List<QosQueryData> cpuUsageData = new ArrayList<>(resultsDto.getDeviceUsageQueryResultsDto().getCpuUsageData());

                    // processData sorts the list it is given in place; that list is a fresh copy
                    // here.
                    returnedEvent = processData(QosQueryType.CPU_USAGE, cpuUsageData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                case MEMORY_USAGE:
                    perfMsg = "Querying memory usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();

                    final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials2 =
                            QosQueryEngineUtils.reduceMapToOnlyNodeDevices(allTimeRangesToSerials, deviceSerials, start, end);

                    final Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults2 =
                            queryDeviceCombinedDataMultipleSearches(id, timeRangeToSerials2, timeFilters, true, false);

                    final DeviceCombinedQueryResultsDto resultsDto2 = processDeviceCombinedDataMulti(allResults2);
                    final List<QosQueryData> memoryUsageData = new ArrayList<>(resultsDto2.getDeviceUsageQueryResultsDto().getMemoryUsageData());

                    returnedEvent = processData(QosQueryType.MEMORY_USAGE, memoryUsageData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                case CPU_MEMORY_USAGE_TIMESERIES:
                    perfMsg = "Querying cpu and memory usage data...";
                    LOGGER.info(perfMsg);
                    perfStartTime = System.currentTimeMillis();
                    // Usage processing with all three usage flags on; the interface properties
                    // below switch interface data off.
                    final DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start,
                            end, true, true, true);
                    final DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(
                            direction, false, false, false, false);
                    final DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(
                            usageQueryProperties, interfaceQueryProperties);
                    // Per-device combined query rather than the multi-range search; the time-range
                    // map is not used in this branch.
                    final DeviceCombinedQueryResultsDto resultsDto3 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end,
                            deviceQueryProperties, true, timeFilters);
                    final List<QosQueryData> cpuMemoryUsageData = new ArrayList<>(
                            resultsDto3.getDeviceUsageQueryResultsDto().getQosCpuMemoryTimeseriesData());
                    // processData passes timeseries rows through without sorting or truncating, so
                    // numResults has no effect here.
                    returnedEvent = processData(QosQueryType.CPU_MEMORY_USAGE_TIMESERIES, cpuMemoryUsageData, numResults);
                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + queryType);
            }
        } catch (Exception e) {
            // Any failure, including an unsupported type, ends in this log line and a null return.
            LOGGER.error("Exception occurred...", e);
        }

        perfTotalEndTime = System.currentTimeMillis();
        LOGGER.info("*** Total query time: " + (perfTotalEndTime - perfTotalStartTime) + " ms ***");

        return returnedEvent;
    }

    /**
     * Runs one interface, class or nbar query over a device-to-ifIndex map and builds the matching
     * event. Class types go through the QoS combined query; interface bandwidth, drops and errors
     * go through the device combined query with one interface dataset switched on. Exceptions are
     * logged and null is returned.
     */
    private QosQueryEvent runInterfaceQueries(final String id, final Map<DeviceSerial, Set<Integer>> deviceSerials, final InterfaceDirection direction, QosQueryType queryType, final long start, final long end, final int numResults,
            boolean includeDefaultClass, final Map<DeviceSerial, TimeFilter> timeFilters) {

        QosQueryEvent event = null;
        long perfTotalStartTime = 0L;
        long perfTotalEndTime = 0L;

        final String eTime = TIME_FORMATTER.format(end);
        final String sTime = TIME_FORMATTER.format(start);
        LOGGER.info("*** Start: " + sTime + " - End: " + eTime + " ***");
        perfTotalStartTime = System.currentTimeMillis();

        long perfStartTime = 0L;
        long perfEndTime = 0L;

        String perfMsg = "";
        try {
            switch (queryType) {
                case CLASS_BANDWIDTH_BIT_RATE:
                case CLASS_BANDWIDTH_PACKET_RATE:
                    perfMsg = "Querying class bandwidth data...";
                    LOGGER.info(perfMsg);

                    // The packet-rate type selects PACKET_RATE; the bit-rate type gets BIT_RATE.
                    QosClassDataType dataType = (queryType == QosQueryType.CLASS_BANDWIDTH_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    // Requests pre-policy data of the chosen rate type plus post-policy data, and
                    // no drops; the event below therefore carries empty drop lists.
                    final QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, dataType, true);

                    perfStartTime = System.currentTimeMillis();
                    final QosQueryProperties qosQueryProperties = new QosQueryProperties(direction, classBwQueryProperties, null);
                    // Unlike the other class cases, this one calls queryQosCombinedDataMulti
                    // directly and reads both pre- and post-policy lists from the same result.
                    final QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti(id, deviceSerials, start, end, qosQueryProperties, true, timeFilters);

                    final QosClassQueryResultsDto results = combinedDto.getQosClassQueryResultsDto();
                    // QosClassEvent takes inbound pre-policy, post-policy and drops, then the
                    // outbound three in the same order; each list is copied into a new ArrayList.
                    final List<QosClassData> inboundPrePolicyBandwidthData = results.getPrePolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> inboundPostPolicyBandwidthData = results.getPostPolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPrePolicyBandwidthData = results.getPrePolicyData(InterfaceDirection.OUTPUT);
                    final List<QosClassData> outboundPostPolicyBandwidthData = results.getPostPolicyData(InterfaceDirection.OUTPUT);

                    // create the Class event
                    event = new QosClassEvent(new ArrayList<>(inboundPrePolicyBandwidthData), new ArrayList<>(inboundPostPolicyBandwidthData), new ArrayList<>(),
                            new ArrayList<>(outboundPrePolicyBandwidthData), new ArrayList<>(outboundPostPolicyBandwidthData), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));

                    break;

                case CLASS_DROPS_BIT_RATE:
                case CLASS_DROPS_PACKET_RATE:
                    perfMsg = "Querying class drops data...";
                    LOGGER.info(perfMsg);

                    // Same rate-type choice, here for the drops lists.
                    dataType = (queryType == QosQueryType.CLASS_DROPS_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    // Only drops of the chosen type are requested, so the pre- and post-policy
                    // slots of the event are empty lists.
                    final QosClassQueryProperties classBwQueryProperties2 = new QosClassQueryProperties(true, numResults, includeDefaultClass, dataType, null, false);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results2 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties2, timeFilters);
                    final List<QosClassData> inboundDroppedBandwidthData = results2.getDroppedData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundDroppedBandwidthData = results2.getDroppedData(InterfaceDirection.OUTPUT);

                    // create the QoS class data event
                    event = new QosClassEvent(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(inboundDroppedBandwidthData), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundDroppedBandwidthData));

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case CLASS_PRE_POLICY_BIT_RATE:
                case CLASS_PRE_POLICY_PACKET_RATE:
                    perfMsg = "Querying class pre policy bandwidth data...";
                    LOGGER.info(perfMsg);

                    dataType = (queryType == QosQueryType.CLASS_PRE_POLICY_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE);

                    // Only pre-policy data of the chosen type is requested; post-policy and drops
                    // slots stay empty.
                    final QosClassQueryProperties classBwQueryProperties3 = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, dataType, false);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results3 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties3, timeFilters);
                    final List<QosClassData> inboundPrePolicyBandwidthData3 = results3.getPrePolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPrePolicyBandwidthData3 = results3.getPrePolicyData(InterfaceDirection.OUTPUT);

                    // create the QoS class data event
                    event = new QosClassEvent(new ArrayList<>(inboundPrePolicyBandwidthData3), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundPrePolicyBandwidthData3), new ArrayList<>(), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case CLASS_POST_POLICY_BIT_RATE:
                    perfMsg = "Querying class post policy bandwidth data...";
                    LOGGER.info(perfMsg);

                    // Only post-policy processing is on. processQosCombinedDataMulti labels
                    // post-policy rows BIT_RATE regardless of type, and this switch has no
                    // packet-rate post-policy case.
                    final QosClassQueryProperties classBwQueryProperties4 = new QosClassQueryProperties(true, numResults, includeDefaultClass, null, null, true);

                    perfStartTime = System.currentTimeMillis();
                    final QosClassQueryResultsDto results4 = queryHistoricalClassData3(id, deviceSerials, direction, start, end, classBwQueryProperties4, timeFilters);
                    final List<QosClassData> inboundPostPolicyBandwidthData4 = results4.getPostPolicyData(InterfaceDirection.INPUT);
                    final List<QosClassData> outboundPostPolicyBandwidthData4 = results4.getPostPolicyData(InterfaceDirection.OUTPUT);

                    // create the QoS class event
                    event = new QosClassEvent(new ArrayList<>(), new ArrayList<>(inboundPostPolicyBandwidthData4), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(outboundPostPolicyBandwidthData4), new ArrayList<>());

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case INTERFACE_BANDWIDTH:
                    // combined call for interface stats
                    perfMsg = "Querying interface bandwidth data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    // Usage processing is off; of the interface flags (process interface data,
                    // bandwidth, drops, errors) only the first two are on.
                    final DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    final DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(direction, true, true, // query
                                                                                                                                               // bandwidth
                                                                                                                                               // data
                            false, false);
                    final DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                    final DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties, true, timeFilters);

                    // processData builds separately sorted inbound and outbound top lists from
                    // these rows.
                    final List<QosQueryData> interfaceBandwidthData = new ArrayList<>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceBandwidthData());

                    event = processData(QosQueryType.INTERFACE_BANDWIDTH, interfaceBandwidthData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));

                    break;

                case INTERFACE_DROPS:
                    // combined call for interface stats
                    perfMsg = "Querying interface drops data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    final DeviceUsageQueryProperties usageQueryProperties2 = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    // Interface processing with only the drops dataset enabled.
                    final DeviceInterfaceQueryProperties interfaceQueryProperties2 = new DeviceInterfaceQueryProperties(direction, true, false, true, // query
                                                                                                                                                     // drops
                                                                                                                                                     // data
                            false);
                    final DeviceCombinedQueryProperties deviceQueryProperties2 = new DeviceCombinedQueryProperties(usageQueryProperties2, interfaceQueryProperties2);

                    final DeviceCombinedQueryResultsDto resultsDto2 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties2, true, timeFilters);

                    final List<QosQueryData> interfaceDropsData = new ArrayList<>(resultsDto2.getDeviceInterfaceQueryResultsDto().getInterfaceDropsData());

                    event = processData(QosQueryType.INTERFACE_DROPS, interfaceDropsData, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case NBAR:
                    // combined call for nbar stats
                    perfMsg = "Querying nbar data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    // nbar rows are limited to numResults per direction when the per-device
                    // results are merged.
                    final QosNbarQueryProperties nbarQueryProperties = new QosNbarQueryProperties(true, numResults);
                    // Class properties are null here, so only the nbar part of the combined query
                    // is requested.
                    final QosQueryProperties qosQueryProperties4 = new QosQueryProperties(direction, null, nbarQueryProperties);
                    final QosCombinedQueryResultsDto combinedDto2 = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties4, true, timeFilters);

                    // Inbound and outbound rows go into one list; processData splits them again by
                    // direction before ranking.
                    final List<QosQueryData> nbarQueryResults = new ArrayList<>();
                    final QosNbarQueryResultsDto nbarDto = combinedDto2.getQosNbarQueryResultsDto();
                    nbarQueryResults.addAll(nbarDto.getNbarData(InterfaceDirection.INPUT));
                    nbarQueryResults.addAll(nbarDto.getNbarData(InterfaceDirection.OUTPUT));

                    event = processData(QosQueryType.NBAR, nbarQueryResults, numResults);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                case INTERFACE_ERROR:
                    perfMsg = "Querying interface error data...";
                    LOGGER.info(perfMsg);

                    perfStartTime = System.currentTimeMillis();

                    final DeviceUsageQueryProperties usageQueryProperties3 = new DeviceUsageQueryProperties(false, start, end, false, false, false);
                    // Interface processing with only the errors dataset enabled.
                    final DeviceInterfaceQueryProperties interfaceQueryProperties3 = new DeviceInterfaceQueryProperties(direction, true, false, false,
                            true); // query error data
                    final DeviceCombinedQueryProperties deviceQueryProperties3 = new DeviceCombinedQueryProperties(usageQueryProperties3, interfaceQueryProperties3);

                    final DeviceCombinedQueryResultsDto resultsDto3 = queryDeviceCombinedDataMulti(id, deviceSerials, start, end, deviceQueryProperties3, true, timeFilters);

                    // Error rows are neither sorted nor truncated; they go into the event as
                    // returned.
                    final List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<>(resultsDto3.getDeviceInterfaceQueryResultsDto().getInterfaceErrorData());

                    event = new QosInterfaceErrorEvent(QosQueryType.INTERFACE_ERROR, interfaceErrorData);

                    perfEndTime = System.currentTimeMillis();
                    LOGGER.info(getPerfMsg(perfMsg, perfStartTime, perfEndTime));
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + queryType);
            }
        } catch (final Exception e) {
            LOGGER.error("Exception occurred...", e);
        }

        perfTotalEndTime = System.currentTimeMillis();
        LOGGER.info("*** Total query time: " + (perfTotalEndTime - perfTotalStartTime) + " ms ***");

        return event;
    }

    /**
     * Maps each serial to a new empty interface set; duplicate serials in the list collapse into
     * one key.
     */
    private Map<DeviceSerial, Set<Integer>> getDeviceInterfaceMapForDevices(final List<DeviceSerial> deviceSerials) {
        final Map<DeviceSerial, Set<Integer>> deviceInterfaceMap = new HashMap<>();
        for (final DeviceSerial serial : deviceSerials) {
            deviceInterfaceMap.put(serial, new HashSet<Integer>());
        }

        return deviceInterfaceMap;
    }

    /**
     * Turns raw rows into the event for a query type. CPU and memory rows are sorted descending
     * and cut to numResults; interface bandwidth and drops yield separate inbound and outbound top
     * lists from the same rows; nbar rows are split by direction first. Timeseries rows pass
     * through untouched, and sorting happens in place on the given list.
     */
    private QosQueryEvent processData(final QosQueryType queryType, final List<QosQueryData> data, final int numResults) {
        ValidationUtils.checkNull(data);

        switch (queryType) {
            case CPU_USAGE:
            case MEMORY_USAGE:
                final List<QosQueryData> usageData = createSortedDeviceDataList(data, queryType, numResults);
                return new QosUsageEvent(queryType, usageData);

            case CPU_MEMORY_USAGE_TIMESERIES:
                return new QosUsageEvent(queryType, data);

            case INTERFACE_BANDWIDTH:
            case INTERFACE_DROPS:
                // Both lists come from the same input rows, sorted once by inbound value and once
                // by outbound value, so one interface can appear in both.
                final List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data, numResults);
                final List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data, numResults);
                return new QosDataEvent(queryType, interfaceDataIn, interfaceDataOut);

            case NBAR:
                final List<QosQueryData> nbarDataIn = createSortedNbarDataList(data, InterfaceDirection.INPUT, numResults);
                final List<QosQueryData> nbarDataOut = createSortedNbarDataList(data, InterfaceDirection.OUTPUT, numResults);
                return new QosDataEvent(QosQueryType.NBAR, nbarDataIn, nbarDataOut);

            default:
                throw new IllegalArgumentException("Invalid type: " + queryType);
        }
    }

    /**
     * Creates the polling task for one query type and records its future in futuresMap, replacing
     * any earlier entry. Each run reads the configured devices, queries the 30 minutes ending now,
     * then builds, caches and dispatches the event; a DataAccessException becomes an error event
     * for that type's listeners. Callers hold the type's lock while calling this.
     */
    private void startScheduledQuery(final QosQueryType queryType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A run that starts after shutdown has begun does nothing; the task itself stays
                // scheduled.
                if (shutdown.acquire()) {
                    try {
                        // The device list is read on every run, so devices added to or removed
                        // from configuration are picked up at the next run.
                        List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
                        List<QosQueryData> data = querySampleBase(deviceSerials, queryType);
                        processData(queryType, data);
                    } catch (DataAccessException e) {
                        processException(e);
                    } finally {
                        shutdown.release();
                    }
                }
            }

            //Query sample base (defined with the QosQueryType)
            private List<QosQueryData> querySampleBase(List<DeviceSerial> deviceSerials, QosQueryType queryType) throws DataAccessException {
                // Example: a run at 12:00:00 covers 11:30:00 to 12:00:00.
                long end = System.currentTimeMillis();
                long start = end - RANGE_MILLIS;

                switch (queryType) {
                    case CPU_USAGE: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, false, true, false); //Only get CPU usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, false, false, false, false); //Don't get anything for interface properties
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        // Scheduled runs use the empty request id and no time filters, so they are
                        // not tied to a cancellable request.
                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceUsageQueryResultsDto().getCpuUsageData());
                    }
                    case MEMORY_USAGE: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, true, false, false); //Only get Memory usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, false, false, false, false); //Don't get anything for interface properties
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceUsageQueryResultsDto().getMemoryUsageData());
                    }
                    case CLASS_BANDWIDTH_BIT_RATE:
                    case CLASS_BANDWIDTH_PACKET_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        QosClassDataType dataType = queryType == QosQueryType.CLASS_BANDWIDTH_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE;
                        // Limit NUM_CLASS_DATA with the default class included; pre- and
                        // post-policy lists of both directions are concatenated into one list.
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, NUM_CLASS_DATA, true, null, dataType, true);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.INPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case CLASS_PRE_POLICY_BIT_RATE:
                    case CLASS_PRE_POLICY_PACKET_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        QosClassDataType dataType = queryType == QosQueryType.CLASS_PRE_POLICY_PACKET_RATE ? QosClassDataType.PACKET_RATE : QosClassDataType.BIT_RATE;
                        // Pre-policy only, outbound rows first and then inbound.
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, NUM_CLASS_DATA, true, null, dataType, false);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPrePolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case CLASS_POST_POLICY_BIT_RATE: {
                        List<QosQueryData> results = new ArrayList<>();
                        QosClassQueryProperties classBwQueryProperties = new QosClassQueryProperties(true, NUM_CLASS_DATA, true, null, null, true);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classBwQueryProperties, null);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosClassQueryResultsDto resultDto = combinedDto.getQosClassQueryResultsDto();

                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.OUTPUT));
                        results.addAll(resultDto.getPostPolicyData(InterfaceDirection.INPUT));

                        return results;
                    }
                    case INTERFACE_BANDWIDTH: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false); //Don't get anything for device usage
                        // Only the interface bandwidth dataset is enabled.
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, true, true, false, false); //Only get interface bandwidth data
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceBandwidthData());
                    }
                    case INTERFACE_DROPS: {
                        DeviceUsageQueryProperties usageQueryProperties = new DeviceUsageQueryProperties(false, start, end, false, false, false); //Don't get anything for device usage
                        DeviceInterfaceQueryProperties interfaceQueryProperties = new DeviceInterfaceQueryProperties(null, true, false, true, false); //Only get interface drops data
                        DeviceCombinedQueryProperties deviceQueryProperties = new DeviceCombinedQueryProperties(usageQueryProperties, interfaceQueryProperties);

                        DeviceCombinedQueryResultsDto resultsDto = queryDeviceCombinedDataMulti("", deviceSerials, start, end, deviceQueryProperties, true, null);
                        return new ArrayList<QosQueryData>(resultsDto.getDeviceInterfaceQueryResultsDto().getInterfaceDropsData());
                    }
                    case NBAR: {
                        List<QosQueryData> results = new ArrayList<>();
                        // Class processing is switched off (first flag false); only the nbar
                        // properties request data.
                        QosClassQueryProperties classQueryProperties = new QosClassQueryProperties(false, NUM_CLASS_DATA, false, null, null, false);
                        QosNbarQueryProperties nbarQueryProperties = new QosNbarQueryProperties(true, NUM_NBAR_DATA);
                        QosQueryProperties qosQueryProperties = new QosQueryProperties(null, classQueryProperties, nbarQueryProperties);

                        QosCombinedQueryResultsDto combinedDto = queryQosCombinedDataMulti("", deviceSerials, start, end, qosQueryProperties, true, null);
                        QosNbarQueryResultsDto nbarDto = combinedDto.getQosNbarQueryResultsDto();

                        results.addAll(nbarDto.getNbarData(InterfaceDirection.INPUT));
                        results.addAll(nbarDto.getNbarData(InterfaceDirection.OUTPUT));

                        return results;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }

            // Wraps the failure in a QosDataEvent and sends it to the listeners of this task's
            // type; the cached event is left unchanged.
            private void processException(DataAccessException e) {
                QosQueryEvent event = new QosDataEvent(e);

                switch (queryType) {
                    case CPU_USAGE:
                        cpuUsageChanged(event);
                        break;
                    case MEMORY_USAGE:
                        memoryUsageChanged(event);
                        break;
                    case INTERFACE_BANDWIDTH:
                        bandwidthChanged(event);
                        break;
                    case INTERFACE_DROPS:
                        interfaceDropsChanged(event);
                        break;
                    case NBAR:
                        nbarInfoChanged(event);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }

            // Sends rows to the process*Data method that builds, caches and dispatches the event
            // for this type.
            private void processData(QosQueryType queryType, List<QosQueryData> data) {
                switch (queryType) {
                    case CPU_USAGE:
                        processCpuUsageData(data);
                        break;
                    case MEMORY_USAGE:
                        processMemoryUsageData(data);
                        break;
                    case INTERFACE_BANDWIDTH:
                        processInterfaceBandwidthData(data);
                        break;
                    case INTERFACE_DROPS:
                        processInterfaceDropsData(data);
                        break;
                    case NBAR:
                        processNbarData(data);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }
        };

        // An initial delay of 0 runs the first query at once; listeners added later to a running
        // task get the cached event instead.
        futuresMap.put(queryType, scheduler.scheduleAtFixedRate(task, 0, REFRESH_INTERVAL_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * Fixed cut of 10 rows, used by the subscription path.
     */
    private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data) {
        return createdSortedIngressDataList(data, 10);
    }

    /**
     * Sorts the shared list in place by getDataIn descending with Float.compare, then returns a
     * copy of the first numResults rows. Each row must be a QosInterfaceData or the cast fails.
     * Example: values 3.0, 9.5, 1.2 with numResults 2 give 9.5 then 3.0.
     */
    private static List<QosQueryData> createdSortedIngressDataList(List<QosQueryData> data, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNegative(numResults);
        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                return Float.compare(((QosInterfaceData) result2).getDataIn(), ((QosInterfaceData) result1).getDataIn());
            }
        });

        // When the size equals numResults both branches give the same rows; below it the whole
        // list is copied.
        if (data.size() < numResults) {
            return new ArrayList<>(data);
        } else {
            return new ArrayList<>(data.subList(0, numResults));
        }
    }

    /**
     * Fixed cut of 10 rows for the outbound list of the subscription path.
     */
    private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data) {
        return createdSortedEgressDataList(data, 10);
    }

    /**
     * Mirror of the inbound version, ordered by getDataOut descending; it re-sorts the same list
     * the inbound call already sorted.
     */
    private static List<QosQueryData> createdSortedEgressDataList(List<QosQueryData> data, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNegative(numResults);
        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                return Float.compare(((QosInterfaceData) result2).getDataOut(), ((QosInterfaceData) result1).getDataOut());
            }
        });

        if (data.size() < numResults) {
            return new ArrayList<>(data);
        } else {
            return new ArrayList<>(data.subList(0, numResults));
        }
    }

    /**
     * Inbound and outbound lists are built from the same rows, each cut to 10. The event is stored
     * in the cache before it is dispatched, so a replay by add*Listener and this dispatch hand out
     * the same object.
     */
    private void processInterfaceBandwidthData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data);
        List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data);
        cachedInterfaceBandwidthEvent = new QosDataEvent(QosQueryType.INTERFACE_BANDWIDTH, interfaceDataIn, interfaceDataOut);
        bandwidthChanged(cachedInterfaceBandwidthEvent);
    }

    private void processInterfaceDropsData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> interfaceDataIn = createdSortedIngressDataList(data);
        List<QosQueryData> interfaceDataOut = createdSortedEgressDataList(data);
        cachedInterfaceDropsEvent = new QosDataEvent(QosQueryType.INTERFACE_DROPS, interfaceDataIn, interfaceDataOut);
        interfaceDropsChanged(cachedInterfaceDropsEvent);
    }

    /**
     * Top 10 devices by CPU usage, cached and then dispatched.
     */
    private void processCpuUsageData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> cpuUsageData = createSortedDeviceDataList(data, QosQueryType.CPU_USAGE);
        cachedCpuUsageEvent = new QosUsageEvent(QosQueryType.CPU_USAGE, cpuUsageData);
        cpuUsageChanged(cachedCpuUsageEvent);
    }

    /**
     * Top 10 devices by memory usage, cached and then dispatched.
     */
    private void processMemoryUsageData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> memoryUsageData = createSortedDeviceDataList(data, QosQueryType.MEMORY_USAGE);
        cachedMemoryUsageEvent = new QosUsageEvent(QosQueryType.MEMORY_USAGE, memoryUsageData);
        memoryUsageChanged(cachedMemoryUsageEvent);
    }

    /**
     * Top 10 nbar rows per direction, cached and then dispatched.
     */
    private void processNbarData(List<QosQueryData> data) {
        ValidationUtils.checkNull(data);
        List<QosQueryData> nbarDataIn = createSortedNbarDataList(data, InterfaceDirection.INPUT, 10);
        List<QosQueryData> nbarDataOut = createSortedNbarDataList(data, InterfaceDirection.OUTPUT, 10);
        cachedNbarEvent = new QosDataEvent(QosQueryType.NBAR, nbarDataIn, nbarDataOut);
        nbarInfoChanged(cachedNbarEvent);
    }

    /**
     * Keeps the rows of one direction, sorts them by average kbps descending and returns a copy of
     * the top numResults. Each row must be a QosNbarData. Example: INPUT 5.0, OUTPUT 7.0, INPUT
     * 8.0 with INPUT and numResults 1 give the 8.0 row.
     */
    private static List<QosQueryData> createSortedNbarDataList(List<QosQueryData> data, final InterfaceDirection interfaceDirection, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(interfaceDirection);

        //Filter out NBAR info for the given interface direction.
        List<QosQueryData> nbarData = new ArrayList<>();
        for (QosQueryData d : data) {
            QosNbarData qosNbarData = (QosNbarData) d;
            if (qosNbarData.getInterfaceDirection().equals(interfaceDirection)) {
                nbarData.add(qosNbarData);
            }
        }

        //Sort descending
        Collections.sort(nbarData, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                return Float.compare(((QosNbarData) data2).getAverageKbps(), ((QosNbarData) data1).getAverageKbps());
            }
        });

        if (nbarData.size() < numResults) {
            return new ArrayList<>(nbarData);
        } else {
            return new ArrayList<>(nbarData.subList(0, numResults));
        }
    }

    /**
     * Fixed cut of 10 rows, used by the subscription path.
     */
    private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, QosQueryType queryType) {
        return createSortedDeviceDataList(data, queryType, 10);
    }

    /**
     * Sorts in place by CPU or memory usage descending through integer subtraction (data2 -
     * data1), then returns a copy of the first numResults. Example: usages 40, 75, 10 become 75,
     * 40, 10, and numResults 2 yields 75 and 40. Another query type throws from the comparator,
     * which runs only when there are at least two rows.
     */
    private static List<QosQueryData> createSortedDeviceDataList(List<QosQueryData> data, final QosQueryType queryType, int numResults) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(queryType);

        //Sort descending
        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                if (queryType.equals(QosQueryType.CPU_USAGE)) {
                    //Sort descending
                    return ((QosCpuUsageData) data2).getCpuUsage() - ((QosCpuUsageData) data1).getCpuUsage();
                } else if (queryType.equals(QosQueryType.MEMORY_USAGE)) {
                    //Sort descending
                    return ((QosMemoryUsageData) data2).getMemoryUsage() - ((QosMemoryUsageData) data1).getMemoryUsage();
                } else {
                    throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }
        });

        if (data.size() < numResults) {
            return new ArrayList<QosQueryData>(data);
        } else {
            return new ArrayList<QosQueryData>(data.subList(0, numResults));
        }
    }

  /**
   * Registers a listener and either replays the cached event, when the task is running, or starts
   * the polling task. Check and start happen under the type's lock, so two concurrent first
   * subscribers cannot start two tasks. Throws IllegalStateException after close().
   */
  @Override
  public void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_BANDWIDTH_LOCK) {
          interfaceBandwidthDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.INTERFACE_BANDWIDTH)) {
            // The replay happens under the lock; before the task's first run completes the cached
            // field is still null and null is what gets dispatched.
            bandwidthChanged(cachedInterfaceBandwidthEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.INTERFACE_BANDWIDTH);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Removes the listener and, when none remain, removes the task from futuresMap and cancels it
   * without interrupting a run in progress. The cached event is kept, yet a later subscriber
   * starts a new task because the futuresMap key is gone.
   */
  @Override
  public void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_BANDWIDTH_LOCK) {
          interfaceBandwidthDispatcher.removeListener(listener);
          if (interfaceBandwidthDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.INTERFACE_BANDWIDTH).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Dispatches while holding a shutdown permit; once shutdown has begun the event is dropped
   * without an error.
   */
  private void bandwidthChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        interfaceBandwidthDispatcher.getDispatchingProxy().bandwidthChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Same subscribe logic as the bandwidth listener, for CPU usage under CPU_USAGE_LOCK.
   */
  @Override
  public void addCpuUsageListener(QosCpuUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CPU_USAGE_LOCK) {
          cpuUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.CPU_USAGE)) {
            cpuUsageChanged(cachedCpuUsageEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.CPU_USAGE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Cancels the CPU task once its last listener is gone.
   */
  @Override
  public void removeCpuUsageListener(QosCpuUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CPU_USAGE_LOCK) {
          cpuUsageDispatcher.removeListener(listener);
          if (cpuUsageDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.CPU_USAGE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Dispatch is skipped once shutdown has begun.
   */
  private void cpuUsageChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        cpuUsageDispatcher.getDispatchingProxy().cpuUsageChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Same subscribe logic, for memory usage under MEMORY_USAGE_LOCK.
   */
  @Override
  public void addMemoryUsageListener(QosMemoryUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (MEMORY_USAGE_LOCK) {
          memoryUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.MEMORY_USAGE)) {
            memoryUsageChanged(cachedMemoryUsageEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.MEMORY_USAGE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Cancels the memory task once its last listener is gone.
   */
  @Override
  public void removeMemoryUsageListener(QosMemoryUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (MEMORY_USAGE_LOCK) {
          memoryUsageDispatcher.removeListener(listener);
          if (memoryUsageDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.MEMORY_USAGE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void memoryUsageChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        memoryUsageDispatcher.getDispatchingProxy().memoryUsageChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Same subscribe logic, for interface drops under INTERFACE_DROPS_LOCK.
   */
  @Override
  public void addInterfaceDropsListener(QosInterfaceDropsListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_DROPS_LOCK) {
          interfaceDropsDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.INTERFACE_DROPS)) {
            interfaceDropsChanged(cachedInterfaceDropsEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.INTERFACE_DROPS);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Cancels the drops task once its last listener is gone.
   */
  @Override
  public void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_DROPS_LOCK) {
          interfaceDropsDispatcher.removeListener(listener);
          if (interfaceDropsDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.INTERFACE_DROPS).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void interfaceDropsChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        interfaceDropsDispatcher.getDispatchingProxy().interfaceDropsChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Same subscribe logic, for nbar data under NBAR_LOCK.
   */
  @Override
  public void addNbarInfoListener(QosNbarInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (NBAR_LOCK) {
          nbarUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.NBAR)) {
            nbarInfoChanged(cachedNbarEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.NBAR);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Cancels the nbar task once its last listener is gone.
   */
  @Override
  public void removeNbarInfoListener(QosNbarInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (NBAR_LOCK) {
          nbarUsageDispatcher.removeListener(listener);
          if (nbarUsageDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.NBAR).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void nbarInfoChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        nbarUsageDispatcher.getDispatchingProxy().nbarInfoChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Teardown runs only when shutdown() reports true; the dispatchers are closed after
   * waitForShutdown() returns, so work still holding a permit can dispatch first.
   */
  public void close() {
    if (shutdown.shutdown()) {
      shutdown.waitForShutdown();

      interfaceBandwidthDispatcher.close();
      cpuUsageDispatcher.close();
      memoryUsageDispatcher.close();
      interfaceDropsDispatcher.close();
      nbarUsageDispatcher.close();
    }
  }

  @Override
  public void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
  }

  /**
   * Class subscribers share one task keyed by CLASS_BANDWIDTH_BIT_RATE, and a late subscriber is
   * replayed cachedClassEvent.
   */
  @Override
  public void addClassInfoListener(QosClassInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CLASS_LOCK) {
          classDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.CLASS_BANDWIDTH_BIT_RATE)) {
            classInfoChanged(cachedClassEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.CLASS_BANDWIDTH_BIT_RATE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Cancels the class task, keyed by CLASS_BANDWIDTH_BIT_RATE, once its last listener is gone.
   */
  @Override
  public void removeClassInfoListener(QosClassInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CLASS_LOCK) {
          classDispatcher.removeListener(listener);
          if (classDispatcher.getListenerCount() == 0) {
            futuresMap.remove(QosQueryType.CLASS_BANDWIDTH_BIT_RATE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Dispatch to class listeners, skipped once shutdown has begun.
   */
  private void classInfoChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        classDispatcher.getDispatchingProxy().classInfoChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  /**
   * Request ids are supplied by callers; this engine only uses them as keys in cancelSet and
   * cancelMap.
   */
  @Override
  public String generateId() {
    throw new UnsupportedOperationException("Not supported on node side. Request IDs are generated on server side.");
  }

  /**
   * Marks the id so scan loops stop at their next check, and cancels a registered task directly.
   * The id stays in cancelSet until a query method removes it, so an id cancelled before its query
   * starts stops that query at its first check.
   */
  @Override
  public void cancelRequest(String id) {
    cancelSet.add(id);
    Cancellable<?> cancellable = cancelMap.get(id);
    if (cancellable != null) {
      cancellable.cancel();
    }

  }

  /**
   * Builds the aggregation task, registers it under the id for cancelRequest, runs it on the
   * calling thread and returns its entries together with the options manager the task built while
   * running.
   */
  @Override
  public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
    SiteCountByAlertTypeAggregationTask siteAlertAggregationTask = new SiteCountByAlertTypeAggregationTask(alertStore, historicalDeviceInfoService, alertsManager,
        userTagStore, sitesManager, configManager, hierarchyModel, new AlertsDashboardNameMappings().getTriggerNameMapping(), deviceSerialsToQueryFor, start, end);

    cancelMap.put(id, siteAlertAggregationTask);

    List<FlexDataEntry> flexEntries = siteAlertAggregationTask.call();
    // Read after call() because the task fills its options manager during the run.
    FlexFlowOptionsManager optionsManager = siteAlertAggregationTask.getFlexFlowOptionsManager();
    cancelMap.remove(id);
    return new ImmutablePair<List<FlexDataEntry>, FlexFlowOptionsManager>(flexEntries, optionsManager);
  }

  /**
   * Same pattern as the site count: register, call on this thread, unregister, return entries and
   * options manager.
   */
  @Override
  public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor,
      long start, long end) {
    DeviceCountByAlertTypeAggregationTask deviceCountAggregationTask = new DeviceCountByAlertTypeAggregationTask(alertStore, historicalDeviceInfoService, alertsManager, configManager, hierarchyModel,
        deviceSerialsToQueryFor, start, end);
    cancelMap.put(id, deviceCountAggregationTask);
    List<FlexDataEntry> flexEntries = deviceCountAggregationTask.call();
    FlexFlowOptionsManager optionsManager = deviceCountAggregationTask.getFlexFlowOptionsManager();
    cancelMap.remove(id);
    return new ImmutablePair<List<FlexDataEntry>, FlexFlowOptionsManager>(flexEntries, optionsManager);
  }

  /**
   * Passes 0 for both time bounds; failures are logged and an empty list returned, and the
   * cancelMap entry is removed in finally.
   */
  @Override
  public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
    NxDeviceStatusAggregationTask nxDeviceStatusAggregationTask = new NxDeviceStatusAggregationTask(hierarchyModel, configManager, userTagStore, deviceSerialsToQueryFor, 0L, 0L);
    cancelMap.put(id, nxDeviceStatusAggregationTask);
    List<NxDeviceStatusAggregation> nxDeviceStatusAggregations = new ArrayList<NxDeviceStatusAggregation>();
    try {
      nxDeviceStatusAggregations.addAll(nxDeviceStatusAggregationTask.call());
    }
    catch (Exception e) {
      LOGGER.error("", e);
      return nxDeviceStatusAggregations;
    }
    finally {
      cancelMap.remove(id);
    }
    return nxDeviceStatusAggregations;
  }

  /**
   * Site variant of the current monitor-model status; an exception is logged and yields an empty
   * list.
   */
  @Override
  public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
    NxSiteStatusAggregationTask nxSiteStatusAggregationTask = new NxSiteStatusAggregationTask(hierarchyModel, configManager, userTagStore, sitesManager, deviceSerialsToQueryFor);
    cancelMap.put(id, nxSiteStatusAggregationTask);
    List<NxSiteStatusAggregation> nxSiteStatusAggregations = new ArrayList<NxSiteStatusAggregation>();
    try {
      nxSiteStatusAggregations.addAll(nxSiteStatusAggregationTask.call());
    }
    catch (Exception e) {
      LOGGER.error("", e);
      return nxSiteStatusAggregations;
    }
    finally {
      cancelMap.remove(id);
    }

    return nxSiteStatusAggregations;
  }

  /**
   * Runs the CPU and memory top lists (limit 2000, INPUT direction, no filters or ranges) and
   * hands both events to DeviceStatusAggregationTask, which queries the store for the same window.
   */
  @Override
  public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
    QosQueryEvent cpuResults = runDeviceQueries(id, new ArrayList<DeviceSerial>(deviceSerialsToQueryFor), InterfaceDirection.INPUT, QosQueryType.CPU_USAGE, start, end,
        2000, null, null);
    // runDeviceQueries returns null after a failure, and a null event is passed on to the task as
    // is.
    QosUsageEvent cpuUsageResults = (QosUsageEvent) cpuResults;
    QosQueryEvent memoryResults = runDeviceQueries(id, new ArrayList<DeviceSerial>(deviceSerialsToQueryFor), InterfaceDirection.INPUT, QosQueryType.MEMORY_USAGE, start, end,
        2000, null, null);
    QosUsageEvent memoryUsageResults = (QosUsageEvent) memoryResults;

    DeviceStatusAggregationTask newTask = new DeviceStatusAggregationTask(snmpStore, userTagStore, configManager, snmpStoreSchemaVersionManager, cpuUsageResults, memoryUsageResults,
        sitesManager);
    Recordset retSet = newTask.query(deviceSerialsToQueryFor, new TimeRange(start, end));
    return retSet;
  }

    /**
     * Computes per-interface average bandwidth in each direction and average utilisation against
     * configured capacity, then passes these maps and the flex-filtered interface scope to
     * InterfaceStatusAggregationTask. Bandwidth is keyed by interface name per device; the
     * capacity map only gets interfaces with a positive capacity in at least one direction.
     */
    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) {
        // Final argument false; getSiteDataImmediately passes true for the same parameter.
        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceToSiteInterfaceData = SnmpFilterUtils.getDeviceToSiteInterfaceDataMap(
                configManager, userTagStore, historicalDeviceInfoService, flexSearchStringDeviceResolver, wanService, capacityService,
                flexSearchString, deviceSerialsToQueryFor, false);

        Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceBwMap = new HashMap<>();
        Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceCapacityMap = new HashMap<>();
        for (Map.Entry<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceSiteInterfaceDataEntry : deviceToSiteInterfaceData.entrySet()) {
            DeviceSerial deviceSerial = deviceSiteInterfaceDataEntry.getKey();
            Map<Integer, SiteInterfaceData> ifIndexSiteInterfaceData = deviceSiteInterfaceDataEntry.getValue();
            // Two store scans per device, one per direction, with no time filter.
            Map<Integer, ImmutablePair<Float, Float>> interfaceBandwidthsIn =
                    calculateBandwidthsForMultipleInterfaces(deviceSerial, ifIndexSiteInterfaceData, start, end, InterfaceDirection.INPUT, null);
            Map<Integer, ImmutablePair<Float, Float>> interfaceBandwidthsOut =
                    calculateBandwidthsForMultipleInterfaces(deviceSerial, ifIndexSiteInterfaceData, start, end, InterfaceDirection.OUTPUT, null);
            deviceInterfaceBwMap.put(deviceSerial, new HashMap<String, Pair<Float, Float>>());
            Map<String, Pair<Float, Float>> interfaceBwMap = deviceInterfaceBwMap.get(deviceSerial);

            for (Map.Entry<Integer, SiteInterfaceData> ifIndexSiteInterfaceDataEntry : ifIndexSiteInterfaceData.entrySet()) {
                Integer ifIndex = ifIndexSiteInterfaceDataEntry.getKey();
                SiteInterfaceData siteInterfaceData = ifIndexSiteInterfaceDataEntry.getValue();
                String ifName = siteInterfaceData.getEntityId().getInterfaceName();

                ImmutablePair<Float, Float> ifBandwidthIn = interfaceBandwidthsIn.get(ifIndex);
                ImmutablePair<Float, Float> ifBandwidthOut = interfaceBandwidthsOut.get(ifIndex);
                // Only the averages (first of each pair) go into the bandwidth map; peaks are used
                // only in the capacity call below.
                interfaceBwMap.put(ifName, new ImmutablePair<>(ifBandwidthIn.getFirst(), ifBandwidthOut.getFirst()));

                Long inputCapacity = siteInterfaceData.getInputCapacity();
                Long outputCapacity = siteInterfaceData.getOutputCapacity();

                Float avgCapacityIn = null;
                Float avgCapacityOut = null;

                // A missing or zero capacity leaves that direction null. Example: average 250 kbps
                // on a capacity of 1000 kbps gives 25.0.
                if (inputCapacity != null && inputCapacity > 0) {
                    ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, ifBandwidthIn.getFirst(), ifBandwidthIn.getSecond());
                    avgCapacityIn = calculateCapacityStatsIn.getFirst();
                }

                if (outputCapacity != null && outputCapacity > 0) {

                    ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, ifBandwidthOut.getFirst(), ifBandwidthOut.getSecond());
                    avgCapacityOut = calculateCapacityStatsOut.getFirst();
                }
                // Interfaces with no positive capacity in either direction are left out of the
                // capacity map.
                if (avgCapacityIn != null || avgCapacityOut != null) {
                    if (!deviceInterfaceCapacityMap.containsKey(deviceSerial)) {
                        deviceInterfaceCapacityMap.put(deviceSerial, new HashMap<>());
                    }
                    Map<String, Pair<Float, Float>> interfaceValuesMap = deviceInterfaceCapacityMap.get(deviceSerial);
                    interfaceValuesMap.put(ifName, new ImmutablePair<>(avgCapacityIn, avgCapacityOut));
                }
            }
        }

        // Create a map of DeviceSerials to the set of if-indexes for that device that are allowed to query for the interface status,
        // based on the FlexSearchString filter set in the widget.
        Map<DeviceSerial, Set<Integer>> serialToIfIndexMap = new HashMap<>();

        // Without a flex search both scope maps stay empty.
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            deviceToSiteInterfaceData.forEach((key, value) -> serialToIfIndexMap.put(key, value.keySet()));
        }

        // Create a map of DeviceSerials to the set of if-names for that device that are allowed to query for the interface status,
        // based on the FlexSearchString filter set in the widget.
        Map<DeviceSerial, Set<String>> serialToIfNameMap = new HashMap<>();

        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            deviceToSiteInterfaceData.forEach((key, value) -> serialToIfNameMap.put(key, value.values().stream()
                    .map(siteInterfaceData -> siteInterfaceData.getEntityId().getInterfaceName())
                    .collect(Collectors.toSet())));
        }

        // Start and end here match the window used for the bandwidth scans above.
        InterfaceStatusAggregationTask aggregationTask = new InterfaceStatusAggregationTask(alertStore, historicalDeviceInfoService,
                alertsManager, userTagStore, configManager, hierarchyModel, capacityService, groupService, deviceSerialsToQueryFor, start,
                end, deviceInterfaceBwMap, deviceInterfaceCapacityMap, serialToIfIndexMap, serialToIfNameMap);

        // Registered so cancelRequest can stop the task while call() runs on this thread.
        cancelMap.put(id, aggregationTask);
        List<FlexDataEntry> flexEntries = aggregationTask.call();
        FlexFlowOptionsManager optionsManager = aggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        // The application variant also receives the SNMP store, unlike the device and site alert
        // tasks.
        AlertsByApplicationAggregationTask aggregationTask = new AlertsByApplicationAggregationTask(
                snmpStore, alertStore, historicalDeviceInfoService, alertsManager, configManager,
                hierarchyModel, deviceSerialsToQueryFor, start, end);
        cancelMap.put(id, aggregationTask);
        List<FlexDataEntry> flexEntries = aggregationTask.call();
        FlexFlowOptionsManager optionsManager = aggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    /**
     * For each WAN-tagged interface of a permitted device, computes peak utilisation in each
     * direction and keeps the highest per site label, then runs the site aggregation with those
     * maxima. Cancellation is checked before each interface and after each bandwidth scan; a
     * cancelled request returns null.
     */
    @Override
    public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        boolean isCancelled = false;
        Map<String, Float> truePeakCapacityIn = new HashMap<>();
        Map<String, Float> truePeakCapacityOut = new HashMap<>();
        // Interfaces carrying the WAN tag, restricted to configured devices and the given serials.
        List<SiteInterfaceData> interfaceEntitys = getSiteWanInterfaceEntityTags(deviceSerialsToQueryFor);
        for (SiteInterfaceData interfaceStats : interfaceEntitys) {
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                isCancelled = true;
                break;
            }

            String siteLabel = interfaceStats.getSiteLabel();
            Long inputCapacity = interfaceStats.getInputCapacity();
            Long outputCapacity = interfaceStats.getOutputCapacity();

            DeviceSerial serial = interfaceStats.getEntityId().getDeviceSerial();
            String interfaceName = interfaceStats.getEntityId().getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            // The interface speed sets the invalid-rate threshold inside calculateBandwidths; null
            // is allowed and only logged.
            Long ifSpeedBps = InvalidIfSpeedThresholdUtils.getIfSpeedOrNull(interfaceId, historicalDeviceInfoService);
            if (ifSpeedBps == null) {
                LOGGER.warn("Interface speed not found for " + interfaceId + ". Rate limiting will not be used for getAlertsUtilizationBySiteDataImmediately().");
            }

            Float peakCapacityIn = null;
            Float peakCapacityOut = null;
            if (inputCapacity != null && inputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsIn = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.INPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                // Only the peak percentage (second value) is kept for the site maximum.
                ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, bandwidthsIn.getFirst(), bandwidthsIn.getSecond());
                peakCapacityIn = calculateCapacityStatsIn.getSecond();
                if (!truePeakCapacityIn.containsKey(siteLabel)) {
                    truePeakCapacityIn.put(siteLabel, peakCapacityIn);
                } else {
                    // Example: two interfaces at site 'A' peaking at 40% and 65% inbound leave 65
                    // for 'A'.
                    truePeakCapacityIn.put(siteLabel, Math.max(truePeakCapacityIn.get(siteLabel), peakCapacityIn));
                }
            }

            if (outputCapacity != null && outputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsOut = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.OUTPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, bandwidthsOut.getFirst(), bandwidthsOut.getSecond());
                peakCapacityOut = calculateCapacityStatsOut.getSecond();
                if (!truePeakCapacityOut.containsKey(siteLabel)) {
                    truePeakCapacityOut.put(siteLabel, peakCapacityOut);
                } else {
                    truePeakCapacityOut.put(siteLabel, Math.max(truePeakCapacityOut.get(siteLabel), peakCapacityOut));
                }
            }
        }
        // A cancelled request returns before the aggregation task is created or registered.
        if (isCancelled) return null;
        AlertsUtilizationBySiteAggregationTask siteAlertAggregationTask = new AlertsUtilizationBySiteAggregationTask(
                snmpStore, snmpStoreSchemaVersionManager, userTagStore,
                configManager, hierarchyModel, deviceSerialsToQueryFor, start, end,
                truePeakCapacityIn, truePeakCapacityOut);
        cancelMap.put(id, siteAlertAggregationTask);
        Recordset results = siteAlertAggregationTask.call();
        cancelMap.remove(id);
        return results;
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser,
                                                                                              String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

        AlertsByDeviceAggregationTask alertsByDeviceAggregationTask = new AlertsByDeviceAggregationTask(
                alertStore, historicalDeviceInfoService, alertsManager, configManager,
                hierarchyModel, deviceSerialsToQueryFor, start, end);
        cancelMap.put(id, alertsByDeviceAggregationTask);
        List<FlexDataEntry> flexEntries = alertsByDeviceAggregationTask.call();
        FlexFlowOptionsManager optionsManager = alertsByDeviceAggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    /**
     * Like the site variant, but over the selected interfaces of each permitted device and keyed
     * by serial and interface name; an interface without positive capacity gets null for that
     * direction.
     */
    @Override
    public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser,
                                                         String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        boolean isCancelled = false;
        Map<DeviceSerial, Map<String, Pair<Float, Float>>> peakUtilizationValues = new HashMap<>();
        // Interfaces selected in each permitted device's settings rather than WAN-tagged ones.
        List<SiteInterfaceData> interfaceEntitys = getInterfaceData(deviceSerialsToQueryFor);
        for (SiteInterfaceData interfaceStats : interfaceEntitys) {
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                isCancelled = true;
                break;
            }

            Long inputCapacity = interfaceStats.getInputCapacity();
            Long outputCapacity = interfaceStats.getOutputCapacity();

            DeviceSerial serial = interfaceStats.getEntityId().getDeviceSerial();
            String interfaceName = interfaceStats.getEntityId().getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            Long ifSpeedBps = InvalidIfSpeedThresholdUtils.getIfSpeedOrNull(interfaceId, historicalDeviceInfoService);
            if (ifSpeedBps == null) {
                LOGGER.warn("Interface speed not found for " + interfaceId + ". Rate limiting will not be used for getAlertsUtilizationBySiteDataImmediately().");
            }

            Float peakCapacityIn = null;
            Float peakCapacityOut = null;
            if (inputCapacity != null && inputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsIn = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.INPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, bandwidthsIn.getFirst(), bandwidthsIn.getSecond());
                peakCapacityIn = calculateCapacityStatsIn.getSecond();
            }

            if (outputCapacity != null && outputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsOut = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.OUTPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, bandwidthsOut.getFirst(), bandwidthsOut.getSecond());
                peakCapacityOut = calculateCapacityStatsOut.getSecond();
            }

            if (!peakUtilizationValues.containsKey(serial)) {
                peakUtilizationValues.put(serial, new HashMap<>());
            }
            Map<String, Pair<Float, Float>> interfaceValuesMap = peakUtilizationValues.get(serial);
            // Records a pair for each interface reached, with null in a direction whose capacity
            // is missing or zero.
            interfaceValuesMap.put(interfaceName, new ImmutablePair<>(peakCapacityIn, peakCapacityOut));
        }

        AlertsByInterfaceAggregationTask task = new AlertsByInterfaceAggregationTask(
                snmpStore, snmpStoreSchemaVersionManager, historicalDeviceInfoService, hierarchyModel, configManager, peakUtilizationValues);
        // Runs on the calling thread and is not registered in cancelMap.
        return task.query(deviceSerialsToQueryFor, new TimeRange(start, end));
    }

    /**
     * Task creation and registration happen under SITE_ALERT_DETAILS_LOCK, shared with the detail
     * variant; the call itself runs without the lock.
     */
    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser,
                                                                                         String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

        SiteAlertAggregationTask siteAlertAggregationTask = null;
        synchronized (SITE_ALERT_DETAILS_LOCK) {
            siteAlertAggregationTask = new SiteAlertAggregationTask(
                    alertStore, historicalDeviceInfoService, alertsManager, userTagStore, sitesManager, configManager,
                    new AlertsDashboardNameMappings().getTriggerNameMapping(),
                    deviceSerialsToQueryFor, start, end);
            cancelMap.put(id, siteAlertAggregationTask);
        }

        List<FlexDataEntry> flexEntries = siteAlertAggregationTask.call();
        FlexFlowOptionsManager optionsManager = siteAlertAggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);

        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    /**
     * Same locking and registration pattern as getSiteAlertDataImmediately, with the detail
     * aggregation task.
     */
    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser,
                                                                                               String id,
                                                                                               Set<DeviceSerial> deviceSerialsToQueryFor,
                                                                                               long start,
                                                                                               long end) {
        SiteDetailsAlertAggregationTask siteDetailsAlertAggregationTask = null;
        synchronized (SITE_ALERT_DETAILS_LOCK) {
            siteDetailsAlertAggregationTask =
                    new SiteDetailsAlertAggregationTask(alertStore,
                                                        historicalDeviceInfoService,
                                                        alertsManager,
                                                        userTagStore,
                                                        sitesManager,
                                                        configManager,
                                                        new AlertsDashboardNameMappings().getTriggerNameMapping(),
                                                        deviceSerialsToQueryFor,
                                                        start,
                                                        end
                    );
            cancelMap.put(id, siteDetailsAlertAggregationTask);
        }
        List<FlexDataEntry> flexEntries = siteDetailsAlertAggregationTask.call();
        FlexFlowOptionsManager optionsManager = siteDetailsAlertAggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(final QosReportType qosReportType,
                                                                                 final String id,
                                                                                 final Set<DeviceSerial> deviceSerialsToQueryFor,
                                                                                 final long start,
                                                                                 final long end) {
        return null;
    }

    /**
     * Builds one flex entry per interface of each resolved device with capacities, average and
     * peak utilisation per direction, and the device's average and peak CPU and memory. Each
     * device costs three store scans (inbound, outbound, device stats) with a cancellation check
     * after each; cancellation ends the loop and returns the entries built so far.
     */
    @Override
    public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String id,
                                                      Set<DeviceSerial> deviceSerialsToQueryFor, long start,
                                                      long end, String flexSearchString,
                                                      Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        List<FlexDataEntry> data = new ArrayList<>();

        // Final argument true; getInterfaceStatusDataImmediately passes false for the same
        // parameter.
        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> siteInterfaceDataDeviceData = SnmpFilterUtils
                .getDeviceToSiteInterfaceDataMap(configManager, userTagStore,
                        historicalDeviceInfoService,
                        flexSearchStringDeviceResolver,
                        wanService,
                        capacityService,
                        flexSearchString, deviceSerialsToQueryFor, true);

        for (Map.Entry<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceSerialMapEntry : siteInterfaceDataDeviceData
                .entrySet()) {
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            DeviceSerial serial = deviceSerialMapEntry.getKey();
            Map<Integer, SiteInterfaceData> siteInterfaceDataMap = deviceSerialMapEntry.getValue();
            // A missing filter map or a device without an entry gives null, which accepts every
            // record.
            TimeFilter timeFilter = (deviceSerialTimeFilterMap != null) ? deviceSerialTimeFilterMap.get(serial) : null;
            // Calculate the input/output average and peak bandwidth for a device over the given timestamp range
            Map<Integer, ImmutablePair<Float, Float>> bandwidthsIn = calculateBandwidthsForMultipleInterfaces(serial,
                    siteInterfaceDataMap, start, end, InterfaceDirection.INPUT, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            Map<Integer, ImmutablePair<Float, Float>> bandwidthsOut = calculateBandwidthsForMultipleInterfaces(serial,
                    siteInterfaceDataMap, start, end, InterfaceDirection.OUTPUT, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            // One device-stat scan yields CPU and memory values shared by all interface entries of
            // this device.
            Map<String, ImmutablePair<Float, Float>> calculateCpuMemoryUsage = calculateCpuMemoryUsage(serial, start,
                    end, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            // Values are rounded to whole percent, so 37.5 becomes 38 with Math.round.
            int cpuUsage = Math.round(calculateCpuMemoryUsage.get("CPU").getFirst());
            int cpuPeak = Math.round(calculateCpuMemoryUsage.get("CPU").getSecond());
            int memUsage = Math.round(calculateCpuMemoryUsage.get("MEMORY").getFirst());
            int memPeak = Math.round(calculateCpuMemoryUsage.get("MEMORY").getSecond());
            for (Map.Entry<Integer, SiteInterfaceData> integerSiteInterfaceDataEntry : siteInterfaceDataMap
                    .entrySet()) {
                Integer ifIndex = integerSiteInterfaceDataEntry.getKey();
                SiteInterfaceData siteInterfaceData = integerSiteInterfaceDataEntry.getValue();
                Long inputCapacity = siteInterfaceData.getInputCapacity();
                Long outputCapacity = siteInterfaceData.getOutputCapacity();
                String interfaceName = siteInterfaceData.getEntityId().getInterfaceName();
                String siteLabel = siteInterfaceData.getSiteLabel();
                String label = siteInterfaceData.getLabel();
                // -1 marks a direction whose capacity is missing or not positive.
                int avgCapacityIn = -1;
                int peakCapacityIn = -1;
                int avgCapacityOut = -1;
                int peakCapacityOut = -1;
                // Example: capacity 2000 kbps with average 500 and peak 1500 kbps gives 25 and 75.
                if (inputCapacity != null && inputCapacity > 0) {
                    final ImmutablePair<Float, Float> calculateCapacityStatsIn =
                            calculateCapacityStats(inputCapacity, bandwidthsIn.get(ifIndex).getFirst(),
                                    bandwidthsIn.get(ifIndex).getSecond());
                    avgCapacityIn = Math.round(calculateCapacityStatsIn.getFirst());
                    peakCapacityIn = Math.round(calculateCapacityStatsIn.getSecond());
                }
                if (outputCapacity != null && outputCapacity > 0) {
                    final ImmutablePair<Float, Float> calculateCapacityStatsOut =
                            calculateCapacityStats(outputCapacity, bandwidthsOut.get(ifIndex).getFirst(),
                                    bandwidthsOut.get(ifIndex).getSecond());
                    avgCapacityOut = Math.round(calculateCapacityStatsOut.getFirst());
                    peakCapacityOut = Math.round(calculateCapacityStatsOut.getSecond());
                }
                // One entry per interface; the device-level CPU and memory values repeat on each
                // of them.
                data.add(QosQueryDataFlexHelper.createSiteReportFlexEntry(serial, siteLabel, interfaceName,
                        label, inputCapacity, outputCapacity, avgCapacityIn, peakCapacityIn, avgCapacityOut,
                        peakCapacityOut, cpuUsage, cpuPeak, memUsage, memPeak));
            }
        }
        return data;
    }

    /**
     * Returns (average, peak) as percent of capacity, so bandwidth and capacity must share units.
     * Example: capacity 1000, average 250, peak 900 give (25.0, 90.0). Callers only pass a
     * positive capacity.
     */
    private ImmutablePair<Float, Float> calculateCapacityStats(long capacity, float avgBandwidth,
                                                               float peakBandwidth) {

        float avgCapacity = ((avgBandwidth / capacity) * 100);
        float percentPeakCapacity = (peakBandwidth / capacity) * 100;
        return new ImmutablePair<>(avgCapacity, percentPeakCapacity);
    }

    private List<SiteInterfaceData> getSiteWanInterfaceEntityTags(Set<DeviceSerial> viewableDeviceSerials) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        // A null result from the tag store returns an empty list.
        final Set<EntityId> interfaceEntityIds = userTagStore.getEntityIdsForTag(EntityTag.getWanInstance());
        if (interfaceEntityIds == null) {
            return interfaces;
        }

        Set<DeviceSerial> applicableDeviceSerials = new HashSet<>();
        // A null viewable set means no restriction beyond configuration; otherwise the given
        // serials are intersected with the configured ones.
        if (viewableDeviceSerials == null) {
            //no restriction, return ALL interfaces
            applicableDeviceSerials.addAll(configManager.getDeviceSerials());
        } else {
            //restrict to the devices provided (e.g. the ones that the user can see)
            applicableDeviceSerials.addAll(viewableDeviceSerials);
            applicableDeviceSerials.retainAll(configManager.getDeviceSerials());
        }

        for (EntityId next : interfaceEntityIds) {
            // Device-level entities carrying the WAN tag are skipped; only interface entities are
            // turned into rows.
            if (next instanceof InterfaceEntityId) {
                final DeviceSerial deviceSerial = ((InterfaceEntityId) next).getDeviceSerial();
                if (!applicableDeviceSerials.contains(deviceSerial)) {
                    continue;
                }
                interfaces.addAll(
                        getSiteInterfaceData(deviceSerial, Collections.singleton(((InterfaceEntityId) next).getInterfaceName())));
            }
        }

        return interfaces;
    }

    /**
     * Builds site rows for the interfaces selected in each permitted device's settings; devices
     * without settings are skipped.
     */
    private List<SiteInterfaceData> getInterfaceData(Set<DeviceSerial> viewableDeviceSerials) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        final Set<DeviceSerial> applicableDeviceSerials = new HashSet<>();

        if (viewableDeviceSerials == null) {
            //no restriction, return ALL interfaces
            applicableDeviceSerials.addAll(configManager.getDeviceSerials());
        } else {
            //restrict to the devices provided (e.g. the ones that the user can see)
            applicableDeviceSerials.addAll(viewableDeviceSerials);
            applicableDeviceSerials.retainAll(configManager.getDeviceSerials());
        }

        for (DeviceSerial deviceSerial : applicableDeviceSerials) {
            final DeviceSettings deviceSetting = configManager.getDeviceSettings(deviceSerial);
            if (deviceSetting != null) {
                final Set<String> interfaceNames = deviceSetting.getSelectedInterfaceNames();
                interfaces.addAll(getSiteInterfaceData(deviceSerial, interfaceNames));
            }
        }

        return interfaces;
    }

    /**
     * For each interface name: the first LABEL tag as label (empty if none), capacities in kbps
     * from capacityService, and the device's first SITE tag as site, else the unspecified-site
     * name. Device tags are fetched once and reused for all interfaces of the device.
     */
    private List<SiteInterfaceData> getSiteInterfaceData(DeviceSerial deviceSerial,
                                                         final Collection<String> interfaceNames) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        final DeviceEntityId id = new DeviceEntityId(deviceSerial);
        final Set<EntityTag> tags = userTagStore.getTagsForEntityId(id, true);

        for (String interfaceName : interfaceNames) {
            final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            String label = "";
            final Set<EntityTag> labelEntity =
                    userTagStore.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.LABEL);
            Iterator<EntityTag> labelIterator = labelEntity.iterator();
            // With several LABEL tags, whichever the set's iterator yields first is used.
            if (labelIterator.hasNext()) {
                label = labelIterator.next().getDisplayName();
            }
            final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
            final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);
            String site = SiteConstants.UNSPECIFIED_SITE.getSiteName();

            // Site comes from the device's tags, so all interfaces of a device share one site.
            if (tags != null && !tags.isEmpty()) {
                Optional<EntityTag> foundSiteTag = tags.stream()
                                                       .filter(tag -> tag.getType() == EntityTag.EntityTagType.SITE)
                                                       .findFirst();
                if (foundSiteTag.isPresent()) {
                    site = foundSiteTag.get().getDisplayName();
                }
            }
            interfaces.add(new SiteInterfaceData(interfaceEntityId, site, label, inputCapacity, outputCapacity, ""));
        }

        return interfaces;
    }

    /**
     * Calculate the average and peak CPU usage and the average and peak memory usage of a device over the given
     * timestamp range
     */
    private Map<String, ImmutablePair<Float, Float>> calculateCpuMemoryUsage(DeviceSerial serial,
                                                                             long start, long end,
                                                                             TimeFilter timeFilter) {
        // Returns a map with keys 'CPU' and 'MEMORY', each (average, peak). The CPU average is the
        // mean of the one-minute CPU readings; the memory average is total used over total used
        // plus free, so larger pools weigh more. Example: (used 300, free 700) and (used 100, free
        // 900) give peak 30% and average 400 / 2000 = 20%.
        int count = 0;
        int cpuTotal = 0;
        long memUsedTotal = 0;
        long memFreeTotal = 0;
        float memPeak = 0f;
        float cpuPeak = 0f;
        // The scan runs up to end + 1, as most scans in this class do; records failing the time
        // filter are skipped one by one.
        try (ResourceIterator<DataRecord> recordIterator =
                     SnmpStoreQueryUtil.queryDeviceStat(
                             snmpStore, snmpStoreSchemaVersionManager,
                             Collections.singletonList(serial),
                             start,
                             end + 1)) {
            while (recordIterator.hasNext()) {
                final DataRecord record = recordIterator.next();
                if (!isWithinValidTimeRange(record, timeFilter)) {
                    continue;
                }
                // A record with the CPU field counts as a CPU sample only; memory is read only
                // from records without it.
                final ByteBuffer cpuTotalBytes = record.getFieldDataOrNull(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId());
                if (cpuTotalBytes != null) {
                    int cpuUsage = cpuTotalBytes.getInt(0);
                    if (cpuUsage > cpuPeak) {
                        cpuPeak = cpuUsage;
                    }
                    cpuTotal += cpuUsage;
                    count++;
                } else if (record.hasInfoElementId(SnmpInfoElements.CISCO_MEMORY_POOL_FREE.getId())
                        || record.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64.getId())) {
                    // Missing free or used details count as 0; a record whose used plus free is 0
                    // adds nothing to the totals and 0% to the peak test.
                    long memFree =
                            MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryFreeDetails(record), 0L);
                    long memUsed =
                            MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryUsedDetails(record), 0L);
                    double percentMemUsed = 0d;
                    if (memFree + memUsed > 0) {
                        percentMemUsed = (double) memUsed / (memUsed + memFree) * 100;
                    }
                    if ((float) percentMemUsed > memPeak) {
                        memPeak = (float) percentMemUsed;
                    }
                    memFreeTotal += memFree;
                    memUsedTotal += memUsed;
                }
            }
        }
        float cpuUsage = 0f;
        if (count > 0) {
            // Float division; readings 10, 20 and 25 give 55 / 3, about 18.33.
            cpuUsage = (float) cpuTotal / count;
        }

        double memUsage = 0d;
        if (memUsedTotal + memFreeTotal > 0) {
            // With no memory records both totals stay 0 and the average stays 0.
            memUsage = (double) memUsedTotal / (memUsedTotal + memFreeTotal) * 100;
        }
        Map<String, ImmutablePair<Float, Float>> map = new HashMap<>();
        map.put("CPU", new ImmutablePair<>(cpuUsage, cpuPeak));
        map.put("MEMORY", new ImmutablePair<>((float) memUsage, memPeak));
        return map;
    }

    /**
     * Average and peak rate for one named interface and direction over the window. The ifIndex is
     * resolved first, with (-1, -1) returned if unknown; then each matching record's octet counter
     * and poll time go to a calculator set up with the interface speed and the invalid-speed
     * multiplier. Only samples where useLastValidRate() is true count, and the average is 0 when
     * none do.
     */
    private ImmutablePair<Float, Float> calculateBandwidths(DeviceSerial serial, String interfaceName, long start, long end, InterfaceDirection direction, Long ifSpeedBps)
    {
        boolean isIngressData = InterfaceDirection.INPUT.equals(direction);

        final Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
        if (interfaceIfIndex == null)
        {
            LOGGER.warn("could not find interface!" + serial.getSerialString() + " - " + interfaceName);
            return new ImmutablePair<>(-1f, -1f);
        }
        final int interfaceIfIndexInt = interfaceIfIndex;

        InfoElement<UnsignedInteger> bytesId32bit = isIngressData ? SnmpInfoElements.IF_IN_OCTETS : SnmpInfoElements.IF_OUT_OCTETS;
        InfoElement<UnsignedLong> bytesId64bit = isIngressData ? SnmpInfoElements.IF_HC_IN_OCTETS : SnmpInfoElements.IF_HC_OUT_OCTETS;
        InfoElement<DateTime> pollTimeId = isIngressData ? SnmpInfoElements.IF_IN_OCTETS_POLL_TIME : SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME;

        // A null ifSpeedBps is passed on as is; the multiplier comes from the current
        // server-to-node settings.
        InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = new InvalidIfSpeedThresholdSettings(ifSpeedBps, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
        String idString = InvalidIfSpeedThresholdUtils.getIdString(serial, interfaceName, direction);
        LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
        LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, loggerConfig);
        float peak = 0;
        int counter = 0;
        float total = 0;

        // Every interface of the device is scanned; records of other interfaces are filtered by
        // ifIndex below, and no time filter is applied here.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStat(snmpStore, snmpStoreSchemaVersionManager,
                Collections.singletonList(serial), start, end + 1)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                try {
                    final UnsignedInteger ifindex = dr.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
                    if (ifindex != null && ifindex.intValue() == interfaceIfIndexInt) {
                        final DateTime pollDateTime = dr.readFieldValueOrNull(pollTimeId);
                        // A record without a poll time for this direction is skipped before it
                        // reaches the calculator.
                        if (pollDateTime == null) {
                            continue;
                        }

                        final long pollTime = pollDateTime.getTime();
                        if (ifindex.intValue() == interfaceIfIndexInt) {
                            // The 64-bit counter is preferred; without it the 32-bit counter is
                            // read, and a read failure there is caught below, logged, and the
                            // record skipped.
                            UnsignedLong bytesRxdUnsignedLong = dr.readFieldValueOrNull(bytesId64bit);
                            long bytesRxd = 0;
                            if (bytesRxdUnsignedLong != null) {
                                bytesRxd = bytesRxdUnsignedLong.longValue();
                            } else {
                                bytesRxd = dr.readFieldValue(bytesId32bit).longValue();
                            }
                            long recordTime = dr.getTimeMillis();
                            // Samples reach the calculator in store iteration order; the value
                            // used below is whatever it reports as the last valid rate.
                            lastKilobitsPerSecondCalculator.addTimeStat(new BytesMillisecondsStat(bytesRxd, pollTime, recordTime));
                            if (lastKilobitsPerSecondCalculator.useLastValidRate()) {
                                float bytesRate = lastKilobitsPerSecondCalculator.getLastValidRateOrZero();
                                total += bytesRate;
                                counter++;
                                if (bytesRate > peak) {
                                    peak = bytesRate;
                                }
                            }
                        }
                    }
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn("An error occurred while reading a field when querying for qos interface stats.", e);
                }
            }
        }

        // Example: counted rates 100, 300 and 200 give average 200 and peak 300.
        float bytesRateAvg = 0;
        if (counter > 0) {
            bytesRateAvg = total / counter;
        }

        //Kb/S values
        return new ImmutablePair<>(bytesRateAvg, peak);
    }

    /**
     * Synchronous entry; passes the arguments, minus the user, to getBurstableRateData.
     */
    @Override
    public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String id, long start,
                                                               long end, String flexSearchString,
                                                               Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                               boolean retainInterfacesWithCapacityOnly,
                                                               Map<DeviceSerial, TimeFilter> timeFilters,
                                                               Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
        return getBurstableRateData(id, start, end, flexSearchString, deviceSerialsToQueryFor, directionExpanded,
                retainInterfacesWithCapacityOnly, timeFilters, timeRanges);
    }

    /**
     * Runs QosInterfaceBurstableRateTask with 5-minute bins (300,000 ms) on the calling thread,
     * registered under the id for cancellation. Any exception from the task yields an empty list.
     */
    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, String flexSearchString,
                                                    Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                    boolean retainInterfacesWithCapacityOnly,
                                                    Map<DeviceSerial, TimeFilter> timeFilters,
                                                    Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
        // 5 minute bins
        int binDuration = (int) TimeUnit.MINUTES.toMillis(5);

        QosInterfaceBurstableRateTask task = new QosInterfaceBurstableRateTask(start, end, binDuration,
                flexSearchString, deviceSerialsToQueryFor, directionExpanded, snmpStore, bandwidthStore, configManager,
                hierarchyModel, userTagStore, historicalDeviceInfoService, flexSearchStringDeviceResolver, snmpStoreSchemaVersionManager,
                retainInterfacesWithCapacityOnly, timeFilters, timeRanges,
                liveActionPerformanceInfoService, capacityService, serverToNodeSettingsService);

        cancelMap.put(id, task);
        List<FlexDataEntry> results;
        try {
            results = task.call();
            cancelMap.remove(id);
            return results;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Variant driven by flex filter entities instead of a search string; it runs the same
     * 5-minute-bin task and returns an empty list on failure.
     */
    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, Collection<FlexFilterEntity> flexFilterEntities,
                                                    String directionExpanded, boolean retainInterfacesWithCapacityOnly,
                                                    Map<DeviceSerial, TimeFilter> timeFilters) {
        // None of the requested devices is configured, nothing to compute
        List<DeviceSerial> deviceSerials = flexFilterEntities.stream().map(FlexFilterEntity::getDeviceSerial).collect(Collectors.toList());
        // Example: filters on devices A and B with only C configured share no serial, so the task
        // is never created.
        if (Collections.disjoint(configManager.getDeviceSerials(), deviceSerials)) {
            return new ArrayList<>();
        }

        // 5 minute bins
        int binDuration = (int) TimeUnit.MINUTES.toMillis(5);

        QosInterfaceBurstableRateTask task = new QosInterfaceBurstableRateTask(configManager, hierarchyModel, userTagStore,
                historicalDeviceInfoService, snmpStore, bandwidthStore, flexSearchStringDeviceResolver,
                snmpStoreSchemaVersionManager, start, end, binDuration, flexFilterEntities, directionExpanded,
                retainInterfacesWithCapacityOnly, liveActionPerformanceInfoService, timeFilters, capacityService,
                serverToNodeSettingsService);
        cancelMap.put(id, task);
        List<FlexDataEntry> results;
        try {
            results = task.call();
            cancelMap.remove(id);
            return results;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Streams start/stop/error interface records for the mapped devices through
     * InterfaceStatsQueryProcessor and returns its results. Returns EMPTY_INSTANCE when the engine
     * is shut down or the scan is cancelled; the id is not removed from cancelSet here.
     */
    @Override
    public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(
            final String id,
            final Set<InterfaceStatDatasetType> interfaceDatasetTypes,
            final Set<AggregatedStatType> aggregatedStatisticTypes,
            final InterfaceStatSortBy sortBy,
            final int maxResults,
            final Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap,
            final long startMillis,
            final long endMillis,
            final boolean handleStartStopRecords,
            final ManualBinDuration binDuration,
            final Integer truncateField,
            final Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
            final UtilizationThresholdSettings utilizationThresholdSettings) {
        // The id must be a non-empty string and at least one dataset type must be requested; the
        // other required arguments are checked for null.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
        ValidationUtils.checkNull(aggregatedStatisticTypes);
        ValidationUtils.checkNull(sortBy);
        ValidationUtils.checkNull(deviceInterfacesMap);

        if (shutdown.acquire()) {
            try {
                // The processor gets the device-to-interface map, so it decides which interfaces'
                // records count; the store scan covers all records of those devices.
                final InterfaceStatsQueryProcessor processor = new InterfaceStatsQueryProcessor(
                        interfaceDatasetTypes,
                        aggregatedStatisticTypes,
                        sortBy,
                        maxResults,
                        deviceInterfacesMap,
                        startMillis,
                        endMillis,
                        handleStartStopRecords,
                        binDuration,
                        truncateField,
                        deviceSerialTimeFilterMap,
                        utilizationThresholdSettings,
                        historicalDeviceInfoService,
                        serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());

                try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
                        snmpStore,
                        snmpStoreSchemaVersionManager,
                        new ArrayList<>(deviceInterfacesMap.keySet()),
                        startMillis,
                        endMillis)) {
                    // processRecords returns false on cancellation; control then falls through to
                    // EMPTY_INSTANCE after the iterator is closed and the permit released.
                    if (processRecords(iterator, processor::processDataRecord, id)) {
                        return processor.getProcessedResults();
                    }
                }
            } finally {
                shutdown.release();
            }
        }

        return InterfaceDatasetsStatisticsDto.EMPTY_INSTANCE;
    }

    /**
     * Queries each device separately with an empty interface set, then merges, ranks and names the
     * results in processQosCombinedDataMulti. A cancellation noticed between devices returns an
     * empty DTO and drops devices already queried.
     */
    private QosCombinedQueryResultsDto queryQosCombinedDataMulti(String id, List<DeviceSerial> deviceSerials,
                                                                 long start, long end,
                                                                 QosQueryProperties qosQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> deviceTimeFilters) {
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.debug("querying qos data for {} devices...", () -> deviceSerials.size());

        Map<DeviceSerial, QosCombinedQueryResultsDto> allResults = new HashMap<>();
        for (DeviceSerial serial : deviceSerials) {
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                return new QosCombinedQueryResultsDto();
            }
            TimeFilter timeFilter = null;
            if (deviceTimeFilters != null) {
                timeFilter = deviceTimeFilters.get(serial);
            }
            // Each device scan also checks cancelSet between records through processRecords.
            QosCombinedQueryResultsDto aResult = queryQosCombinedDataSingle(id, serial, new HashSet<Integer>(), start, end, qosQueryProperties, isHistorical, timeFilter);
            allResults.put(serial, aResult);
        }

        LOGGER.debug("*********************** done queryQosCombinedDataMulti: {}", () -> System.currentTimeMillis() - debugStartTime);

        QosCombinedQueryResultsDto truncatedResults = processQosCombinedDataMulti(allResults, snmpStore, start, end, qosQueryProperties);

        return truncatedResults;
    }

    /**
     * Same as the list overload, but each device uses the caller's interface set.
     */
    private QosCombinedQueryResultsDto queryQosCombinedDataMulti(String id, Map<DeviceSerial, Set<Integer>> deviceInterfaces,
                                                                 long start, long end,
                                                                 QosQueryProperties qosQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> deviceTimeFilters) {
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.debug("querying qos data for {} devices...", () -> deviceInterfaces.size());

        Map<DeviceSerial, QosCombinedQueryResultsDto> allResults = new HashMap<>();
        for (DeviceSerial serial : deviceInterfaces.keySet()) {
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                return new QosCombinedQueryResultsDto();
            }
            TimeFilter timeFilter = null;
            if (deviceTimeFilters != null) {
                timeFilter = deviceTimeFilters.get(serial);
            }
            QosCombinedQueryResultsDto aResult = queryQosCombinedDataSingle(id, serial, deviceInterfaces.get(serial), start, end, qosQueryProperties, isHistorical, timeFilter);
            allResults.put(serial, aResult);
        }

        LOGGER.debug("*********************** done queryQosCombinedDataMulti: {}", () -> System.currentTimeMillis() - debugStartTime);

        QosCombinedQueryResultsDto truncatedResults = processQosCombinedDataMulti(allResults, snmpStore, start, end, qosQueryProperties);

        return truncatedResults;
    }

    /**
     * Reads QoS report records for one device once and feeds each record to both the class and the
     * nbar processor, so both results come from a single store scan. The QosOptionsManager built
     * here travels with the result so class names can be resolved after the multi-device merge.
     * Post-processing also runs after a cancelled scan, using the records seen so far.
     */
    private QosCombinedQueryResultsDto queryQosCombinedDataSingle(String id, DeviceSerial deviceSerial, Set<Integer> interfaces, long start, long end, QosQueryProperties qosQueryProperties, boolean isHistorical, TimeFilter timeFilter) {
        System.currentTimeMillis();
        QosCombinedQueryResultsDto combinedResults = new QosCombinedQueryResultsDto();

        QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
        QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();

        InterfaceOptionsManager interfaceOptionsManager = InterfaceOptionsManager.createInterfaceOptionsManager(historicalDeviceInfoService, configManager, deviceSerial, interfaces, isHistorical);
        // Built from the store for [start, end] and kept on the combined result for
        // processClassDataV2.
        QosOptionsManager qosOptionsManager = QosOptionsManager.createQosClassOptionsManager(snmpStore, siteResolver, deviceSerial, start, end, true);
        combinedResults.setQosOptionsManager(qosOptionsManager);

        QosClassDataProcessor2  classProcessor = new QosClassDataProcessor2(deviceSerial, qosQueryProperties.getDirection(), interfaceOptionsManager, qosOptionsManager, classQueryProperties, timeFilter, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
        QosNbarDataProcessor2 nbarProcessor = new QosNbarDataProcessor2(deviceSerial, interfaceOptionsManager, nbarQueryProperties, timeFilter);

        // Run a single query for both class and nbar processors.
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryQosReportData(snmpStore, Collections.singletonList(deviceSerial), start, end + 1, classQueryProperties, nbarQueryProperties)) {
            // The consumer runs class processing before nbar processing for each record.
            processRecords(iterator, dataRecord -> {
                classProcessor.processDataRecord(dataRecord);
                nbarProcessor.processDataRecord(dataRecord);
            }, id);
        }
        // Post-processing must follow the scan; getResult() is read only afterwards.
        classProcessor.handlePostProcessing();
        nbarProcessor.handlePostProcessing();

        QosClassQueryResultsDto classResults = classProcessor.getResult();
        combinedResults.setQosClassQueryResultsDto(classResults);

        QosNbarQueryResultsDto nbarResults = nbarProcessor.getResult();
        combinedResults.setQosNbarQueryResultsDto(nbarResults);

        return combinedResults;
    }

    /**
     * Merges per-device QoS results: nbar rows are concatenated per direction, ranked and named;
     * class rows are concatenated per direction and kind (pre-policy, post-policy, drops), ranked
     * and named with per-device key maps. Key counts are summed across devices. A class kind is
     * computed only when the properties request it; otherwise its list is an empty immutable list.
     */
    private QosCombinedQueryResultsDto processQosCombinedDataMulti(Map<DeviceSerial, QosCombinedQueryResultsDto> allResults, FlowStore snmpStore, long start, long end, QosQueryProperties qosQueryProperties) {
        LOGGER.debug("processing {} combined query results...", new Supplier[]{() -> allResults.size()});
        // start with a new result
        QosCombinedQueryResultsDto truncatedCombinedResult = new QosCombinedQueryResultsDto();

        QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
        QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();

        // **** nbar ****
        QosNbarQueryResultsDto truncatedNbarResult = new QosNbarQueryResultsDto();

        // cache map of application id to name to avoid repeated lookups
        Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache = new HashMap<>();

        List<QosNbarData> inboundNbarResults = new ArrayList<>();
        List<QosNbarData> outboundNbarResults = new ArrayList<>();

        // Totals of keys seen across devices, reported alongside the truncated lists.
        long totalInNbarKeyCount = 0;
        long totalOutNbarKeyCount = 0;

        // combine all nbar results into two large concat lists
        for (Map.Entry<DeviceSerial, QosCombinedQueryResultsDto> aResult : allResults.entrySet()) {
            DeviceSerial serial = aResult.getKey();

            QosCombinedQueryResultsDto dto = aResult.getValue();
            QosNbarQueryResultsDto aNbarResult = dto.getQosNbarQueryResultsDto();

            // gather inbound and outbound nbar data results
            inboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.INPUT));
            outboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.OUTPUT));

            // keep track of total key counts
            totalInNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.INPUT);
            totalOutNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.OUTPUT);
        }

        // sort, truncate and name the nbar results
        List<QosNbarData> topInboundNbarResults = processNbarDataV2(inboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);
        // Each direction is ranked independently and cut to getNumNbarResults; names are looked up
        // only for rows that survive the cut.
        List<QosNbarData> topOutboundNbarResults = processNbarDataV2(outboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);

        truncatedNbarResult.setNbarData(InterfaceDirection.INPUT, topInboundNbarResults);
        truncatedNbarResult.setNbarData(InterfaceDirection.OUTPUT, topOutboundNbarResults);

        truncatedNbarResult.setTotalKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        truncatedNbarResult.setTotalKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);

        // **** class ****
        QosClassQueryResultsDto truncatedClassResult = new QosClassQueryResultsDto();

        // cache mapping maps -- we will need these later to group data
        Map<DeviceSerial, Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey>> serialToObjectIdKeyMap = new HashMap<>();
        // Per-device maps built here are what processClassDataV2 needs to resolve class paths
        // after rows of different devices are mixed.
        Map<DeviceSerial, QosObjectIdToConfigIndexMapper> serialToConfigIndexMapper = new HashMap<>();

        // class data individual concat lists to fill with all data and keep track
        List<QosClassData> inPrePolResults = new ArrayList<>();
        List<QosClassData> inPostPolResults = new ArrayList<>();
        List<QosClassData> inDropsResults = new ArrayList<>();

        List<QosClassData> outPrePolResults = new ArrayList<>();
        List<QosClassData> outPostPolResults = new ArrayList<>();
        List<QosClassData> outDropsResults = new ArrayList<>();

        long totalInClassKeyCount = 0;
        long totalOutClassKeyCount = 0;

        // Per-device options managers, since config indexes only name classes within their own
        // device.
        Map<DeviceSerial, QosOptionsManager> qosOptionsManagerCache = new HashMap<>();

        // combine all class results into concat lists
        for (Map.Entry<DeviceSerial, QosCombinedQueryResultsDto> aResult : allResults.entrySet()) {
            DeviceSerial serial = aResult.getKey();

            QosCombinedQueryResultsDto dto = aResult.getValue();
            qosOptionsManagerCache.put(serial, dto.getQosOptionsManager());

            QosClassQueryResultsDto aClassResult = dto.getQosClassQueryResultsDto();

            // gather key mapping maps and all result lists
            serialToObjectIdKeyMap.put(serial, aClassResult.getObjectIdToKeyMap());
            serialToConfigIndexMapper.put(serial, aClassResult.getConfigIndexMapper());

            inPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.INPUT));
            inPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.INPUT));
            inDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.INPUT));

            outPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.OUTPUT));
            outPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.OUTPUT));
            outDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.OUTPUT));

            // gather global key counts
            totalInClassKeyCount += aClassResult.getTotalInKeyCount();
            totalOutClassKeyCount += aClassResult.getTotalOutKeyCount();
        }

        // now that data lists have been compiled, sort/reduce/process them
        int numClassResults = classQueryProperties.getNumClassResults();
        // Pre-policy and drops use a nullable data type as their on/off switch, post-policy a
        // boolean.
        boolean includeClassDefault = classQueryProperties.shouldIncludeClassDefault();
        QosClassDataType prePolicyDataType = classQueryProperties.getProcessPrePolicyType();
        QosClassDataType classDropsDataType = classQueryProperties.getProcessClassDropsType();

        // process incoming data first (pre type, post, drops)
        List<QosClassData> topInPrePolResults = null;
        if (prePolicyDataType != null) {
            topInPrePolResults = processClassDataV2(prePolicyDataType, inPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInPrePolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topInPostPolResults = null;
        if (classQueryProperties.shouldProcessPostPolicy()) {
            // Post-policy rows are labelled BIT_RATE whatever pre-policy type was requested.
            topInPostPolResults = processClassDataV2(QosClassDataType.BIT_RATE, inPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInPostPolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topInDroppedResults = null;
        if (classDropsDataType != null) {
            topInDroppedResults = processClassDataV2(classDropsDataType, inDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInDroppedResults = CollectionUtils.emptyImmutableList();
        }

        // populate new results for global class
        truncatedClassResult.setTotalInKeyCount(totalInClassKeyCount);
        // The inbound key total is set together with the inbound lists; the outbound one is set
        // after the outbound lists.
        truncatedClassResult.setPrePolicyData(InterfaceDirection.INPUT, topInPrePolResults);
        truncatedClassResult.setPostPolicyData(InterfaceDirection.INPUT, topInPostPolResults);
        truncatedClassResult.setDroppedData(InterfaceDirection.INPUT, topInDroppedResults);

        // process outgoing data second (pre type, post, drops)
        List<QosClassData> topOutPrePolResults = null;
        if (prePolicyDataType != null) {
            topOutPrePolResults = processClassDataV2(prePolicyDataType, outPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutPrePolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topOutPostPolResults = null;
        if (classQueryProperties.shouldProcessPostPolicy()) {
            topOutPostPolResults = processClassDataV2(QosClassDataType.BIT_RATE, outPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutPostPolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topOutDroppedResults = null;
        if (classDropsDataType != null) {
            topOutDroppedResults = processClassDataV2(classDropsDataType, outDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutDroppedResults = CollectionUtils.emptyImmutableList();
        }

        // populate final results
        truncatedClassResult.setTotalOutKeyCount(totalOutClassKeyCount);
        truncatedClassResult.setPrePolicyData(InterfaceDirection.OUTPUT, topOutPrePolResults);
        truncatedClassResult.setPostPolicyData(InterfaceDirection.OUTPUT, topOutPostPolResults);
        truncatedClassResult.setDroppedData(InterfaceDirection.OUTPUT, topOutDroppedResults);

        // populate full combined result
        truncatedCombinedResult.setQosNbarQueryResultsDto(truncatedNbarResult);
        // Key counts are stored on both the nbar DTO and the combined DTO.
        truncatedCombinedResult.setTotalNbarKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        truncatedCombinedResult.setTotalNbarKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);

        truncatedCombinedResult.setQosClassQueryResultsDto(truncatedClassResult);
        truncatedCombinedResult.setTotalClassKeyCount(InterfaceDirection.INPUT, totalInClassKeyCount);
        truncatedCombinedResult.setTotalClassKeyCount(InterfaceDirection.OUTPUT, totalOutClassKeyCount);

        // return the final, truncated result
        return truncatedCombinedResult;
    }

    /**
     * Ranks and truncates the rows, then replaces each with a copy carrying a readable application
     * name. The id-to-name map is loaded once per device from the store for the last millisecond
     * of the window, [end - 1, end], and kept in the shared cache for the other direction. An
     * unknown id is shown as its number, so id 13 becomes '13'.
     */
    private static List<QosNbarData> processNbarDataV2(List<QosNbarData> data, int numResults, Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache, FlowStore snmpStore, long start, long end) {
        // first sort and trim data
        List<QosNbarData> sortedAndTruncated = sortAndTruncateNbarData(data, numResults);

        List<QosNbarData> namedSortedAndTruncated = new ArrayList<>();
        // now populate names
        for (QosNbarData nbarData : sortedAndTruncated) {
            DeviceSerial serial = nbarData.getDeviceSerial();

            // check app name map cache for serial
            Map<Integer, String> applicationIdToNameMap = applicationIdToNameCache.get(serial);
            if (applicationIdToNameMap == null) {
                // get application name map from snmp store
                applicationIdToNameMap = SnmpStoreCalcUtils.getApplicationIdToNameMap(snmpStore, serial, end - 1, end);

                // save to cache
                applicationIdToNameCache.put(serial, applicationIdToNameMap);
            }

            String applicationName = applicationIdToNameMap.get(nbarData.getApplicationId());
            if (applicationName == null) {
                applicationName = nbarData.getApplicationId() + "";
            }

            // The new row also carries the device's whole id-to-name map alongside the chosen
            // name.
            QosNbarData newNbarData = new QosNbarData(serial, nbarData.getInterfaceName(), nbarData.getApplicationId(), applicationName, applicationIdToNameMap, nbarData.getInterfaceDirection(), nbarData.getAverageKbps());
            namedSortedAndTruncated.add(newNbarData);
        }

        return namedSortedAndTruncated;
    }

    /**
     * Per-device combined query with no interface restriction. On cancellation the loop stops, and
     * the devices already queried are still merged and returned.
     */
    private DeviceCombinedQueryResultsDto queryDeviceCombinedDataMulti(String id, List<DeviceSerial> deviceSerials, long start, long end, DeviceCombinedQueryProperties deviceQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> timeFilters) {
        LOGGER.debug("querying qos data for {} devices...", new Supplier[]{() -> deviceSerials.size()});
        Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults = new HashMap<>();

        long startMs = System.currentTimeMillis();
        // iterate over devices for which we are querying info
        for (DeviceSerial serial : deviceSerials) {
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                break;
            }

            // A missing filter map or missing entry gives null, which accepts every record.
            TimeFilter timeFilter = null;
            if (timeFilters != null) {
                timeFilter = timeFilters.get(serial);
            }
            // get results for the given device and add them to the list
            DeviceCombinedQueryResultsDto aResult = queryDeviceCombinedDataSingle(id, serial, Collections.EMPTY_SET, start, end, deviceQueryProperties, isHistorical, timeFilter);
            allResults.put(serial, aResult);
        }

        long stopMs = System.currentTimeMillis();

        // now process all the data
        DeviceCombinedQueryResultsDto truncatedResults = processDeviceCombinedDataMulti(allResults);

        // Debug logging only.
        LOGGER.debug("totalDataRecordCount: {}", new Supplier[]{() -> truncatedResults.getDataRecordCount()});

        return truncatedResults;
    }

    /**
     * Runs either the interface or the device availability query; a null (cancelled) result leaves
     * the list empty.
     */
    private DeviceInterfaceAvailabilityCombinedQueryResultsDto queryDeviceInterfaceAvailabilityReport(String id, Set<DeviceSerial> deviceSerials, Map<DeviceSerial, Set<String>> deviceInterfaceMap, long start, long end, boolean isInterface, Duration customBinDuration, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkAllNull(new Object[]{deviceSerials, deviceInterfaceMap});

        List<DeviceInterfaceAvailabilityDataDto> allResults = new ArrayList<>();

        if (isInterface) {
            List<DeviceInterfaceAvailabilityDataDto> interfaceResults = queryInterfaceAvailabilityData(id, deviceSerials, deviceInterfaceMap, start, end, customBinDuration, deviceSerialTimeFilterMap);
            if (interfaceResults != null) {
                allResults.addAll(interfaceResults);
            }
        } else {
            List<DeviceInterfaceAvailabilityDataDto> deviceResults = queryDeviceAvailabilityData(id, deviceSerials, start, end, customBinDuration, deviceSerialTimeFilterMap);
            if (deviceResults != null) {
                allResults.addAll(deviceResults);
            }
        }

        return new DeviceInterfaceAvailabilityCombinedQueryResultsDto(allResults);
    }

    /**
     * Builds per-device ifIndex-to-name maps and hostnames for the requested interfaces, dropping
     * unknown interfaces and devices left with none. For a daily bandwidth summary over more than
     * 50 interfaces it first queries the final day of the window and narrows the maps to
     * interfaces that pass returned, then queries the full window. Returns null if either pass is
     * cancelled.
     */
    private List<InterfaceSummaryDataDto> queryInterfaceSummaryData(String id, QosQueryType qosQueryType, Set<DeviceSerial> deviceSerials, Map<DeviceSerial, Set<String>> deviceToInterfaceNameMap, long startTime, long endTime, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkAllNull(new Object[]{id, qosQueryType, deviceSerials, deviceToInterfaceNameMap});
        // map serial to device name and map of if indexes to names
        Map<DeviceSerial, String> deviceSerialToNameMap = new HashMap<>();
        Map<DeviceSerial, Map<Integer, String>> deviceSerialToIfIndexNameMap = new HashMap<>();

        // build interfaceIndex -> interface name maps per device, skipping unknown interfaces
        for (DeviceSerial serial : deviceSerials) {

            // get information for this serial
            if (serial != null) {
                Set<String> interfaceNames = deviceToInterfaceNameMap.get(serial);
                // Devices without requested interface names are left out of both maps.
                if (interfaceNames != null && !interfaceNames.isEmpty()) {

                    Map<Integer, String> ifIndexToNameMap = new LinkedHashMap<>();

                    for (String interfaceName : interfaceNames) {
                        // ensure interface is known for the device
                        Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
                        // An interface name with no known ifIndex is skipped.
                        if (interfaceIndex == null) {
                            // missing interface entirely
                            continue;
                        }

                        ifIndexToNameMap.put(interfaceIndex, interfaceName);
                    }

                    // A device is kept only when at least one interface resolved to an ifIndex.
                    if (!ifIndexToNameMap.isEmpty()) {
                        // get device name/hostname
                        DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                        // Falls back to the literal 'Device name unknown' when device info or its
                        // hostname is missing.
                        String deviceHostname = (deviceInfo != null && deviceInfo.getHostName() != null) ? deviceInfo.getHostName() : "Device name unknown";

                        deviceSerialToNameMap.put(serial, deviceHostname != null ? deviceHostname : "Device name unknown");
                        deviceSerialToIfIndexNameMap.put(serial, ifIndexToNameMap);
                    }
                }
            }
        }

        // for a daily bandwidth summary over many interfaces, first query the last day to narrow down the interfaces
        long totalInterfaces = deviceToInterfaceNameMap.values().stream().mapToLong(p -> p.size()).sum();

        // The count comes from the caller's map, so interfaces later dropped as unknown still
        // count toward the threshold of 50.
        if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY && totalInterfaces > 50) {
            // Example: endTime E gives a first pass over [E - 86,400,000 ms, E].
            long startTimeForLastDayQuery = endTime - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

            List<InterfaceSummaryDataDto> interfaceSummaryDataDtos = queryInterfaceSummaryData(id, qosQueryType, deviceSerialToIfIndexNameMap, deviceSerialToNameMap, startTimeForLastDayQuery, endTime, deviceSerialTimeFilterMap);
            // A cancelled first pass ends the whole query with null.
            if (interfaceSummaryDataDtos == null) {
                return null;
            }

            // The ifIndex maps are rebuilt from the first pass, so only interfaces with a summary
            // row survive; the hostname map is kept as it was.
            deviceSerialToIfIndexNameMap.clear();

            for (InterfaceSummaryDataDto interfaceSummaryDataDto : interfaceSummaryDataDtos) {
                DeviceSerial serial = interfaceSummaryDataDto.getDeviceSerial();
                Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceSummaryDataDto.getInterfaceName());
                if (interfaceIndex == null) {
                    continue;
                }
                // New per-device maps are HashMaps, so interface order may differ from the
                // first-pass maps.
                deviceSerialToIfIndexNameMap.computeIfAbsent(serial, k -> Maps.newHashMap()).put(interfaceIndex, interfaceSummaryDataDto.getInterfaceName());
            }
        }

        // now do the query
        return queryInterfaceSummaryData(id, qosQueryType, deviceSerialToIfIndexNameMap, deviceSerialToNameMap, startTime, endTime, deviceSerialTimeFilterMap);
    }

  /**
   * Streams start/stop/error interface records for the mapped devices into
   * InterfaceSummaryQueryProcessor, then post-processes and returns its rows; null signals
   * cancellation.
   */
  private List<InterfaceSummaryDataDto> queryInterfaceSummaryData(
          String id,
          QosQueryType qosQueryType,
          Map<DeviceSerial, Map<Integer, String>> deviceSerialToIfIndexNameMap,
          Map<DeviceSerial, String> deviceSerialToNameMap,
          long startTime,
          long endTime,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
    InterfaceSummaryQueryProcessor interfaceSummaryQueryProcessor = new InterfaceSummaryQueryProcessor(
            deviceSerialToNameMap,
            deviceSerialToIfIndexNameMap,
            qosQueryType,
            startTime,
            endTime,
            userTagStore,
            deviceSerialTimeFilterMap,
            capacityService,
            historicalDeviceInfoService,
            serverToNodeSettingsService
    );

    // This scan passes endTime as given, not endTime + 1.
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerialToIfIndexNameMap.keySet()),
            startTime, endTime
    )) {
      if (!processRecords(iterator, interfaceSummaryQueryProcessor::processInterfaceBandwidthSummaryDataRecord, id)) {
        return null;
      }
    }

    interfaceSummaryQueryProcessor.handleInterfacePostProcessing();
    return interfaceSummaryQueryProcessor.getInterfacesSummaryData();
  }


  /**
   * Map variant: each device uses its own ifIndex set; record counts are summed only for the debug
   * log.
   */
  private DeviceCombinedQueryResultsDto queryDeviceCombinedDataMulti(
          String id,
          Map<DeviceSerial, Set<Integer>> deviceInterfaces,
          long start,
          long end,
          DeviceCombinedQueryProperties deviceQueryProperties,
          boolean isHistorical,
          Map<DeviceSerial, TimeFilter>timeFilters
  ) {
    LOGGER.debug("querying qos data for {} devices...", () -> deviceInterfaces.size());
    Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults = new HashMap<>();
    long totalDataRecordCount = 0; // for logging only

    for (DeviceSerial serial : deviceInterfaces.keySet()) {
      // Stops at the first cancelled check; devices already queried are still merged below.
      if (cancelSet.contains(id)) {
        LOGGER.debug("cancelled");
        break;
      }

      TimeFilter timeFilter = null;
      if( timeFilters!=null ) {
          timeFilter = timeFilters.get(serial);
      }

      DeviceCombinedQueryResultsDto aResult = queryDeviceCombinedDataSingle(
              id,
              serial,
              deviceInterfaces.get(serial),
              start,
              end,
              deviceQueryProperties,
              isHistorical,
              timeFilter
      );

      totalDataRecordCount += aResult.getDataRecordCount();
      allResults.put(serial, aResult);
    }

    LOGGER.debug("processed {} records", totalDataRecordCount);

    DeviceCombinedQueryResultsDto truncatedResults = processDeviceCombinedDataMulti(allResults);
    return truncatedResults;
  }


  /**
   * Runs up to two store scans for one device: device stats for usage, and start/stop interface
   * stats for interface data, each only when its properties ask for it. A cancellation during
   * either scan returns the DTO before any results are set. Afterwards each processor is
   * post-processed and its result stored; the reported record count is the interface processor's.
   */
  private DeviceCombinedQueryResultsDto queryDeviceCombinedDataSingle(
          String id,
          DeviceSerial serial,
          Set<Integer> ifIndexes,
          long start,
          long end,
          DeviceCombinedQueryProperties deviceQueryProperties,
          boolean isHistorical,
          TimeFilter timeFilter
  ) {
    DeviceCombinedQueryResultsDto combinedResults = new DeviceCombinedQueryResultsDto();

    DeviceUsageQueryProperties usageQueryProperties = deviceQueryProperties.getDeviceUsageQueryProperties();
    DeviceInterfaceQueryProperties interfaceQueryProperties = deviceQueryProperties.getDeviceInterfaceQueryProperties();
    InterfaceOptionsManager interfaceOptionsManager = InterfaceOptionsManager.createInterfaceOptionsManager(
            historicalDeviceInfoService,
            configManager,
            serial,
            ifIndexes,
            isHistorical);
    // Both processors are created even when their scan is switched off; the unused one is still
    // post-processed below.
    DeviceUsageQueryProcessor usageProcessor = new DeviceUsageQueryProcessor(serial, usageQueryProperties, timeFilter);
    DeviceInterfaceQueryProcessor2 interfaceProcessor = new DeviceInterfaceQueryProcessor2(serial, interfaceQueryProperties,
            interfaceOptionsManager, timeFilter, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());

    // enable record count & timing for debugging
    long debugStartExecutionTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

    // Device-stat scan for CPU and memory usage, up to end + 1.
    if (usageQueryProperties != null && usageQueryProperties.shouldProcessDeviceUsage()) {
      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStat(
              snmpStore,
              snmpStoreSchemaVersionManager,
              Collections.singletonList(serial),
              start,
              end + 1
      )) {
        if (!processRecords(iterator, usageProcessor::processDataRecord, id)) {
          return combinedResults;
        }
      }
    }


    // Interface start/stop scan for bandwidth, drops or errors, up to end + 1.
    if (interfaceQueryProperties != null && interfaceQueryProperties.shouldProcessDeviceInterfaceData()) {
      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStop(
              snmpStore,
              snmpStoreSchemaVersionManager,
              Collections.singletonList(serial),
              start,
              end + 1
      )) {
        if (!processRecords(iterator, interfaceProcessor::processDataRecord, id)) {
          return combinedResults;
        }
      }
    }

    LOGGER.debug(() -> serial.getSerialString() + ", records: " + interfaceProcessor.getDataRecordCount() + ", executionTime: " + (System.currentTimeMillis() - debugStartExecutionTime));

    if (usageProcessor != null) {
      usageProcessor.handlePostProcessing();
      DeviceUsageQueryResultsDto usageResults = usageProcessor.getResult();
      combinedResults.setDeviceUsageQueryResultsDto(usageResults);
    }

    if (interfaceProcessor != null) {
      interfaceProcessor.handlePostProcessing();
      DeviceInterfaceQueryResultsDto interfaceResults = interfaceProcessor.getResult();
      combinedResults.setDeviceInterfaceQueryResultsDto(interfaceResults);
    }

    // Only interface records are counted; usage records add nothing to this count.
    long dataRecordCount = interfaceProcessor.getDataRecordCount();
    combinedResults.setDataRecordCount(dataRecordCount);

    return combinedResults;
  }


  /**
   * Creates one availability processor per device, keyed by ExporterId, with empty interface maps,
   * then routes records of a single multi-device error-stat scan to the processor of each record's
   * exporter. Records of unknown exporters are skipped. Returns null when cancelled, otherwise the
   * post-processed result of each processor.
   */
  private List<DeviceInterfaceAvailabilityDataDto> queryDeviceAvailabilityData(
          String id,
          Set<DeviceSerial> deviceSerials,
          long start,
          long end,
          Duration customBinDuration,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {
    ValidationUtils.checkAllNull(id, deviceSerials);

    Map<ExporterId, DeviceInterfaceAvailabilityQueryProcessor> deviceInterfaceAvailabilityQueryProcessorMap =
            new HashMap<>();

    for (DeviceSerial serial : deviceSerials) {

      DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
      // Missing device info leaves address and hostname null for the processor.
      IpAddress deviceAddress = deviceInfo != null ? deviceInfo.getAddress() : null;
      String deviceHostname = deviceInfo != null ? deviceInfo.getHostName() : null;

      DeviceInterfaceAvailabilityQueryProcessor deviceAvailabilityProcessor = new DeviceInterfaceAvailabilityQueryProcessor(
              serial,
              deviceAddress,
              deviceHostname,
              Collections.emptyMap(),
              Collections.emptyMap(),
              start,
              end,
              customBinDuration,
              deviceSerialTimeFilterMap
      );

      // Keying by ExporterId lets the shared scan find the processor straight from
      // dataRecord.getExporterId().
      deviceInterfaceAvailabilityQueryProcessorMap.put(
              ExporterId.fromDeviceSerial(serial),
              deviceAvailabilityProcessor
      );
    }

    boolean isProcessed;
    // One scan for all devices, up to end + 1.
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStatError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerials),
            start,
            end + 1
    )) {

      isProcessed = processRecords(
              iterator,
              dataRecord -> {
                DeviceInterfaceAvailabilityQueryProcessor
                        deviceAvailabilityProcessor = deviceInterfaceAvailabilityQueryProcessorMap.get(
                        dataRecord.getExporterId());

                if (deviceAvailabilityProcessor != null) {
                  deviceAvailabilityProcessor.processDeviceAvailabilityDataRecord(dataRecord);
                }
              },
              id
      );

      if (!isProcessed) {
        return null;
      }
    }

    // Post-processing follows the scan and precedes getResultsDto.
    deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull).forEach(
            DeviceInterfaceAvailabilityQueryProcessor::handleDevicePostProcessing);

    return deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .map(DeviceInterfaceAvailabilityQueryProcessor::getResultsDto).collect(Collectors.toList());
  }

  /**
   * Builds a site-name-to-devices map, from all site-tagged polled devices without a flex search
   * or from the flex resolver otherwise, then scans device error stats for the union of those
   * devices. Cancellation before the scan returns null; during the scan it only ends processing
   * early. Exceptions are logged and null returned, and the permit is released in finally.
   */
  @Override
  public SiteAvailabilityDto getSiteAvailabilityDataImmediately(
          LiveActionUser liveActionUser,
          String id,
          String flexSearchString,
          Set<DeviceSerial> viewableSerials,
          long start,
          long end,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {

    if (!shutdown.acquire()) {
      throw new IllegalStateException("QosQueryEngine closed");
    }

    try {
      ImmutableMapBuilder<String, Set<DeviceSerial>> siteNameToDevicesSerialMap = new ImmutableMapBuilder<>();
      Set<DeviceSerial> allDeviceSerials = new HashSet<>();

      if (StringUtils.isEmpty(flexSearchString)) {
        for (Map.Entry<String, Set<DeviceSerial>> entry : SiteHelperUtils
                .getAllSitesToPolledDevicesMapping(
                        userTagStore,
                        configManager
                ).entrySet()) {

          String siteName = entry.getKey();
          Set<DeviceSerial> memberSerials = entry.getValue();
          // The union of member serials means a device in several sites is scanned once.
          allDeviceSerials.addAll(memberSerials);

          siteNameToDevicesSerialMap.put(siteName, memberSerials);
        }

      } else {
        FlexSearchSiteDeviceMappingResolver flexSearchSiteDeviceMappingResolver =
                new FlexSearchSiteDeviceMappingResolver(
                        userTagStore,
                        configManager
                );

        siteNameToDevicesSerialMap.putAll(flexSearchSiteDeviceMappingResolver.resolveSiteNameToSerialSet(
                flexSearchString,
                viewableSerials
        ));

        siteNameToDevicesSerialMap.values().forEach(allDeviceSerials::addAll);
      }

      // freeze() turns the builder into the immutable site map the processor keeps.
      SiteAvailabilityQueryProcessor siteAvailabilityQueryProcessor = new SiteAvailabilityQueryProcessor(
              siteNameToDevicesSerialMap.freeze(),
              start,
              end,
              deviceSerialTimeFilterMap
      );

      // A cancellation noticed here clears the id and returns null before the store is read.
      if (cancelSet.contains(id)) {
        cancelSet.remove(id);
        return null;
      }

      // This scan passes end as given, not end + 1.
      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStatError(
              snmpStore,
              snmpStoreSchemaVersionManager,
              CollectionUtils.toImmutableList(allDeviceSerials),
              start,
              end
      )) {
        // The return value is ignored, so a cancelled scan still produces a result from the
        // records seen.
        processRecords(
                iterator,
                siteAvailabilityQueryProcessor::processDeviceRecord,
                id
        );
      }

      // Clears any cancel mark for this id before finishing.
      cancelSet.remove(id);

      siteAvailabilityQueryProcessor.endProcessing();

      return siteAvailabilityQueryProcessor.createResultsDto();

    } catch (Exception e) {
      LOGGER.error("Failed to query site availability data", e);
      return null;

    } finally {
      shutdown.release();
    }
  }


  /**
   * Per device: maps requested interface names to ifIndexes (unknown names skipped), reads
   * interface addresses from the monitor model, and creates a processor keyed by ExporterId.
   * Devices without requested names get no processor, so their records are skipped. One
   * start/stop/error scan then routes each record by exporter; returns null when cancelled.
   */
  private List<DeviceInterfaceAvailabilityDataDto> queryInterfaceAvailabilityData(
          String id,
          Set<DeviceSerial> deviceSerials,
          Map<DeviceSerial, Set<String>> deviceToInterfaceNameMap,
          long start,
          long end,
          Duration customBinDuration,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {
    ValidationUtils.checkAllNull(deviceSerials, deviceToInterfaceNameMap);
    Map<ExporterId, DeviceInterfaceAvailabilityQueryProcessor> deviceInterfaceAvailabilityQueryProcessorMap =
            new HashMap<>();

    deviceSerials.stream().filter(Objects::nonNull).forEach((DeviceSerial serial) -> {
      Set<String> interfaceNames = deviceToInterfaceNameMap.get(serial);
      if (interfaceNames == null || interfaceNames.isEmpty()) {
        return;
      }

      // Insertion order of requested names is kept in the ifIndex map.
      Map<Integer, String> ifIndexToNameMap = new LinkedHashMap<>();
      for (String interfaceName : interfaceNames) {
        Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(
                historicalDeviceInfoService,
                serial,
                interfaceName
        );
        if (interfaceIndex == null) {
          continue;
        }

        ifIndexToNameMap.put(interfaceIndex, interfaceName);
      }

      DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
      IpAddress deviceAddress = deviceInfo != null ? deviceInfo.getAddress() : null;
      String deviceHostname = deviceInfo != null ? deviceInfo.getHostName() : null;

      // Addresses are collected for every interface the monitor model lists for the router, not
      // only the requested ones; a repeated ifIndex keeps its last address.
      Map<Integer, IpAddress> ifIndexToAddresssMap = new HashMap<>();

        final List<InterfaceMonitorModel> interfaceMonitorModels =
            hierarchyModel.getInterfacesForRouter(serial);

        interfaceMonitorModels.forEach(interfaceMonitorModel ->
        {
            ifIndexToAddresssMap.put(interfaceMonitorModel.getIfIndex(), interfaceMonitorModel.getIpAddress());
        });

      DeviceInterfaceAvailabilityQueryProcessor interfaceAvailabilityProcessor = new DeviceInterfaceAvailabilityQueryProcessor(
              serial,
              deviceAddress,
              deviceHostname,
              ifIndexToNameMap,
              ifIndexToAddresssMap,
              start,
              end,
              customBinDuration,
              deviceSerialTimeFilterMap
      );

      deviceInterfaceAvailabilityQueryProcessorMap.put(
              ExporterId.fromDeviceSerial(serial),
              interfaceAvailabilityProcessor
      );
    });

    boolean isProcessed;
    // One scan for all given serials, up to end + 1.
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerials),
            start,
            end + 1
    )) {

      isProcessed = processRecords(
              iterator,
              (DataRecord dataRecord) -> {
                DeviceInterfaceAvailabilityQueryProcessor interfaceAvailabilityProcessor = deviceInterfaceAvailabilityQueryProcessorMap
                        .get(dataRecord.getExporterId());
                if (interfaceAvailabilityProcessor != null) {
                  interfaceAvailabilityProcessor.processInterfaceAvailabilityDataRecord(dataRecord);
                }
              },
              id
      );

      if (!isProcessed) {
        return null;
      }
    }

    deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .forEach(DeviceInterfaceAvailabilityQueryProcessor::handleInterfacePostProcessing);

    return deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .map(DeviceInterfaceAvailabilityQueryProcessor::getResultsDto).collect(Collectors.toList());
  }

	/**
	 * Runs one device-stat scan per time range covering all serials of that range and feeds
	 * records to per-device usage processors. When all serials of a range have the same filter it
	 * goes to the store query; otherwise each record is tested against its own device's filter
	 * here. Returns per-serial DTOs with usage results only; a cancellation returns the map while
	 * it is still empty.
	 */
	private Map<DeviceSerial, DeviceCombinedQueryResultsDto> queryDeviceCombinedDataMultipleSearches(final String requestId,
																									Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials,
																									final Map<DeviceSerial, TimeFilter> timeFilters,
																									boolean processMemoryUsage,
																									boolean processCpuUsage) {
		DeviceUsageQueryProperties usageQueryProperties = null;
		Map<DeviceSerial, DeviceCombinedQueryResultsDto> combinedResults = new HashMap<>();

		// Filters re-keyed by ExporterId so records can be matched without converting ids back to
		// serials.
		final Map<ExporterId, TimeFilter> exporterIdToTimeFilters = new HashMap<>();
		if (timeFilters != null) {
			for (final Map.Entry<DeviceSerial, TimeFilter> entry : timeFilters.entrySet()) {
				final DeviceSerial deviceSerial = entry.getKey();
				exporterIdToTimeFilters.put(ExporterId.fromDeviceSerial(deviceSerial), entry.getValue());
			}
		}

		Map<ExporterId, DeviceUsageQueryProcessor> processorMap = new HashMap<>();

		for (Map.Entry<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeAndSerials : timeRangeToSerials.entrySet()) {
			final Collection<DeviceSerial> serials = timeRangeAndSerials.getValue();
			// A range with no serials is logged and skipped without a store query.
			if (serials == null || serials.isEmpty()) {
				LOGGER.warn("Skipping time range, no serials found");
				continue;
			}
			Pair<Long, Long> timeRange = timeRangeAndSerials.getKey();

			final long start = timeRange.getFirst();
			final long end = timeRange.getSecond();

			// The filter is handed to the store only when every serial of the range has the same one
			TimeFilter sharedTimeFilter = null;
			boolean useSharedTimeFilter = true;
			// The properties carry this range's start and end; the memory and CPU flags come from
			// the caller.
			usageQueryProperties = new DeviceUsageQueryProperties(true, start, end, processMemoryUsage, processCpuUsage, false);

			for (DeviceSerial deviceSerial : serials) {
				TimeFilter timeFilter = null;
				if (timeFilters != null) {
					timeFilter = timeFilters.get(deviceSerial);
				}

				DeviceUsageQueryProcessor usageProcessor = new DeviceUsageQueryProcessor(deviceSerial, usageQueryProperties, timeFilter);
				ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);

				processorMap.put(exporterId, usageProcessor);

				// Example: serials A and B both mapped to filter F share F; if B has no filter or
				// a different one, the range falls back to per-record filtering.
				if (useSharedTimeFilter && timeFilters != null && timeFilters.containsKey(deviceSerial)) {
					TimeFilter filter = timeFilters.get(deviceSerial);
					if (sharedTimeFilter == null) {
						sharedTimeFilter = filter;
					} else if (!sharedTimeFilter.equals(filter)) {
						useSharedTimeFilter = false;
					}
				} else {
					useSharedTimeFilter = false;
				}
			}
			if (!useSharedTimeFilter) {
				sharedTimeFilter = null;
			}
			LOGGER.printf(Level.DEBUG, "Querying range from %tc to %tc", start, end);
			final long startExecutionTime = System.currentTimeMillis();
			long recordCount = 0;
			long actualRecordCount = 0;

			// The store receives the shared filter, or null when the range has none.
			try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil
					.queryDeviceStat(snmpStore, snmpStoreSchemaVersionManager, new ArrayList<>(serials), start, end + 1, sharedTimeFilter)) {
				while (iterator.hasNext()) {
					DataRecord dataRecord = iterator.next();
					// The check runs after a record is fetched; returning here leaves
					// combinedResults empty because DTOs are added only after all ranges.
					if (cancelSet.contains(requestId)) {
						return combinedResults;
					}
					ExporterId exporterId = dataRecord.getExporterId();

					// Per-record filtering applies only when no shared filter was given; a device
					// without a filter accepts every record.
					if (sharedTimeFilter == null && exporterIdToTimeFilters.containsKey(exporterId)) {
						final TimeFilter timeFilter = exporterIdToTimeFilters.get(exporterId);
						// The record's timestamp t is tested as the pair (t, t + 1).
						if (!timeFilter.accept(dataRecord.getTimeMillis(), dataRecord.getTimeMillis() + 1)) {
							continue;
						}
					}
					// Records from exporters without a processor count toward recordCount but not
					// actualRecordCount.
					DeviceUsageQueryProcessor usageProcessor = processorMap.get(exporterId);
					if (usageProcessor != null) {
						usageProcessor.processDataRecord(dataRecord);
						actualRecordCount++;
					}
					recordCount++;
				}
			}
			final long endExecutionTime = System.currentTimeMillis();
			final long duration = endExecutionTime - startExecutionTime;
			final long recordCountFinal = recordCount;
			final long actualRecordCountFinal = actualRecordCount;
			LOGGER.debug(() -> "serial count: " + serials.size() + ", all records: " + recordCountFinal + ", actual records: "
					+ actualRecordCountFinal + ", executionTime: " + duration);
			// Records per millisecond equal thousands of records per second: 5000 records in 250
			// ms log 20.0.
			LOGGER.debug("rate: {} krec/sec", () -> (actualRecordCountFinal / (double) duration));

		}

		// Post-processing runs once per processor after all ranges have been scanned.
		for (Map.Entry<ExporterId, DeviceUsageQueryProcessor> entry : processorMap.entrySet()) {
			ExporterId key = entry.getKey();
			DeviceUsageQueryProcessor usageProcessor = entry.getValue();
			usageProcessor.handlePostProcessing();

			DeviceUsageQueryResultsDto usageResults = usageProcessor.getResult();

			DeviceCombinedQueryResultsDto results = new DeviceCombinedQueryResultsDto();
			if (usageResults != null) {
				results.setDeviceUsageQueryResultsDto(usageResults);
			}

			try {
				// toDeviceSerial can throw InvalidDataException; such a device is logged and left
				// out of the result.
				combinedResults.put(key.toDeviceSerial(), results);
			} catch (InvalidDataException e) {
				LOGGER.error("Unable to convert the exporter id to device serial");
			}
		}

		return combinedResults;
	}


	/**
	 * Feeds items to the consumer until the iterator ends or the request id appears in cancelSet;
	 * the check follows each next() and precedes consuming, so a fetched item is dropped on
	 * cancellation. Returns true on completion, false on cancellation. The caller owns and closes
	 * the iterator, and the id stays in cancelSet.
	 */
	private <T> boolean processRecords(ResourceIterator<T> iterator, Consumer<T> consumer, String requestId) {
		ValidationUtils.checkAllNull(iterator, consumer, requestId);

		while (iterator.hasNext()) {
			T item = iterator.next();
			if (cancelSet.contains(requestId)) {
				return false;
			}

			consumer.accept(item);
		}
		return true;
	}

	/**
	 * Concatenates the usage and interface lists of all device DTOs and sums their record counts,
	 * without sorting or truncating; ranking is left to processData.
	 */
	private DeviceCombinedQueryResultsDto processDeviceCombinedDataMulti(Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults) {
		final DeviceCombinedQueryResultsDto combinedQueryResultsDto;
		final DeviceInterfaceQueryResultsDto combinedInterfaceQueryResultsDto;
		final DeviceUsageQueryResultsDto combinedUsageQueryResultsDto;
		List<QosCpuUsageData> cpuUsageData;
		List<QosMemoryUsageData> memoryUsageData;
		List<QosCpuMemoryTimeseriesData> qosCpuMemoryTimeseriesData;
		cpuUsageData = new ArrayList<>();
		memoryUsageData = new ArrayList<>();
		qosCpuMemoryTimeseriesData = new ArrayList<>();
		List<QosInterfaceBandwidthData> interfaceBandwidthData;
		List<QosInterfaceDropsData> interfaceDropsData;
		List<QosInterfaceErrorData> interfaceErrorData;
		interfaceBandwidthData = new ArrayList<>();
		interfaceDropsData = new ArrayList<>();
		interfaceErrorData = new ArrayList<>();

		long combinedDataRecordCount = 0;
		for (Map.Entry<DeviceSerial, DeviceCombinedQueryResultsDto> aResult : allResults.entrySet()) {
			DeviceUsageQueryResultsDto usageQueryResultsDto = aResult.getValue().getDeviceUsageQueryResultsDto();
			DeviceInterfaceQueryResultsDto interfaceQueryResultsDto = aResult.getValue().getDeviceInterfaceQueryResultsDto();

			// Record counts are summed only for the debug log in queryDeviceCombinedDataMulti.
			combinedDataRecordCount += aResult.getValue().getDataRecordCount();
			cpuUsageData.addAll(usageQueryResultsDto.getCpuUsageData());
			memoryUsageData.addAll(usageQueryResultsDto.getMemoryUsageData());
			qosCpuMemoryTimeseriesData.addAll(usageQueryResultsDto.getQosCpuMemoryTimeseriesData());

			interfaceBandwidthData.addAll(interfaceQueryResultsDto.getInterfaceBandwidthData());
			interfaceDropsData.addAll(interfaceQueryResultsDto.getInterfaceDropsData());
			interfaceErrorData.addAll(interfaceQueryResultsDto.getInterfaceErrorData());
		}

		combinedUsageQueryResultsDto = new DeviceUsageQueryResultsDto();
		combinedUsageQueryResultsDto.setCpuUsageData(cpuUsageData);
		combinedUsageQueryResultsDto.setMemoryUsageData(memoryUsageData);
		combinedUsageQueryResultsDto.setQosCpuMemoryTimeseriesData(qosCpuMemoryTimeseriesData);

		combinedInterfaceQueryResultsDto = new DeviceInterfaceQueryResultsDto();
		combinedInterfaceQueryResultsDto.setInterfaceBandwidthData(interfaceBandwidthData);
		combinedInterfaceQueryResultsDto.setInterfaceDropsData(interfaceDropsData);
		combinedInterfaceQueryResultsDto.setInterfaceErrorData(interfaceErrorData);

		combinedQueryResultsDto = new DeviceCombinedQueryResultsDto();
		combinedQueryResultsDto.setDeviceInterfaceQueryResultsDto(combinedInterfaceQueryResultsDto);
		combinedQueryResultsDto.setDeviceUsageQueryResultsDto(combinedUsageQueryResultsDto);
		combinedQueryResultsDto.setDataRecordCount(combinedDataRecordCount);
		return combinedQueryResultsDto;
	}

	/**
	 * Multi-interface form of calculateBandwidths: one interface-stat scan for the device serves
	 * each ifIndex in siteInterfaceDataMap, with its own calculator, total, count and peak.
	 * Records outside the time filter or of other interfaces are skipped. Returns (average, peak)
	 * per requested ifIndex, with (0, 0) when no valid rate was counted.
	 */
	private Map<Integer, ImmutablePair<Float, Float>> calculateBandwidthsForMultipleInterfaces(final DeviceSerial serial,
			final Map<Integer, SiteInterfaceData> siteInterfaceDataMap, final long start, final long end, final InterfaceDirection direction,
			final TimeFilter timeFilter) {

		ValidationUtils.checkAllNull(serial, siteInterfaceDataMap);

		final boolean isIngressData = InterfaceDirection.INPUT.equals(direction);
		final Map<Integer, LastValidKilobitsPerSecondCalculator> interfaceBwCalculatorsMap = new HashMap<>();
		final Map<Integer, Float> interfacePeakMap = new HashMap<>();
		final Map<Integer, Integer> interfaceCounterMap = new HashMap<>();
		final Map<Integer, Float> interfaceTotalMap = new HashMap<>();
		final InfoElement<UnsignedInteger> bytesId32bit;
		final InfoElement<UnsignedLong> bytesId64bit;
		final InfoElement<DateTime> pollTimeId;

		bytesId32bit = isIngressData ? SnmpInfoElements.IF_IN_OCTETS : SnmpInfoElements.IF_OUT_OCTETS;
		bytesId64bit = isIngressData ? SnmpInfoElements.IF_HC_IN_OCTETS : SnmpInfoElements.IF_HC_OUT_OCTETS;
		pollTimeId = isIngressData ? SnmpInfoElements.IF_IN_OCTETS_POLL_TIME : SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME;

		for (final Map.Entry<Integer, SiteInterfaceData> indexSiteInterfaceDataEntry : siteInterfaceDataMap.entrySet()) {
			final Integer interfaceIfIndex = indexSiteInterfaceDataEntry.getKey();
			final SiteInterfaceData siteInterfaceData = indexSiteInterfaceDataEntry.getValue();
			final String interfaceName = siteInterfaceData.getEntityId().getInterfaceName();
			final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(serial, interfaceIfIndex);
			final InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
			final String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId);
			// Calculator settings come from the stored interface speed and the server settings,
			// looked up per interface.
			final LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator = InvalidIfSpeedThresholdUtils
					.getLastInvalidRateDroppingKbpsCalculator(interfaceIndexId, idString, BANDWIDTH_LOGGER, historicalDeviceInfoService, serverToNodeSettingsService);
			interfaceBwCalculatorsMap.put(interfaceIfIndex, lastKilobitsPerSecondCalculator);
			// Zero seeds let the scan below add to each total and count without null checks.
			interfacePeakMap.put(interfaceIfIndex, 0.00f);
			interfaceCounterMap.put(interfaceIfIndex, 0);
			interfaceTotalMap.put(interfaceIfIndex, 0.00f);
		}
		// One scan for the whole device, up to end + 1; the per-record time filter is applied
		// below.
		try (ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStat(snmpStore, snmpStoreSchemaVersionManager, Collections.singletonList(serial), start,
				end + 1)) {
			while (iter.hasNext()) {
				DataRecord dr = iter.next();
				if (!isWithinValidTimeRange(dr, timeFilter)) {
					continue;
				}
				try {
					final UnsignedInteger ifindex = dr.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
					// Records for interfaces outside the requested map are skipped.
					if (ifindex != null && siteInterfaceDataMap.containsKey(ifindex.intValue())) {
						int interfaceIndex = ifindex.intValue();
						final DateTime pollDateTime = dr.readFieldValueOrNull(pollTimeId);
						if (pollDateTime == null) {
							continue;
						}
						long pollTime = pollDateTime.getTime();
						// The 64-bit counter is preferred, the 32-bit one is the fallback; a read
						// failure is caught below and the record skipped.
						final UnsignedLong bytesRxdUnsignedLong = dr.readFieldValueOrNull(bytesId64bit);
						final long bytesRxd;
						if (bytesRxdUnsignedLong != null) {
							bytesRxd = bytesRxdUnsignedLong.longValue();
						} else {
							bytesRxd = dr.readFieldValue(bytesId32bit).longValue();
						}
						LastValidKilobitsPerSecondCalculator lastBandwidthCalculator = interfaceBwCalculatorsMap.get(interfaceIndex);
						long recordTime = dr.getTimeMillis();
						lastBandwidthCalculator.addTimeStat(new BytesMillisecondsStat(bytesRxd, pollTime, recordTime));
						// Only samples the calculator marks usable change total, count and peak.
						if (lastBandwidthCalculator.useLastValidRate()) {
							float bytesRate = lastBandwidthCalculator.getLastValidRateOrZero();
							interfaceTotalMap.put(interfaceIndex, interfaceTotalMap.get(interfaceIndex) + bytesRate);
							interfaceCounterMap.put(interfaceIndex, interfaceCounterMap.get(interfaceIndex) + 1);
							if (bytesRate > interfacePeakMap.get(interfaceIndex)) {
								interfacePeakMap.put(interfaceIndex, bytesRate);
							}
						}
					}
				} catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
					LOGGER.warn("An error occurred while reading a field when querying for qos interface stats.", e);
				}
			}
		}
		final Map<Integer, ImmutablePair<Float, Float>> ifIndexToBandwidthMap = new HashMap<>();

		for (final Map.Entry<Integer, Integer> interfaceDataCounterEntry : interfaceCounterMap.entrySet()) {
			Integer ifIndex = interfaceDataCounterEntry.getKey();
			int counter = interfaceDataCounterEntry.getValue();
			float byteAvg = 0.00f;
			float peak = 0.00f;
			// Example: counted rates 100, 300 and 200 give (200, 300).
			if (counter > 0) {
				byteAvg = interfaceTotalMap.get(ifIndex) / (float) counter;
				peak = interfacePeakMap.get(ifIndex);
			}
			ifIndexToBandwidthMap.put(ifIndex, new ImmutablePair<>(byteAvg, peak));
		}
		return ifIndexToBandwidthMap;
	}

	/**
	 * A null filter accepts every record; otherwise the record's timestamp t is tested as the pair
	 * (t, t + 1).
	 */
	private boolean isWithinValidTimeRange(DataRecord dataRecord, final TimeFilter timeFilter) {
		ValidationUtils.checkNull(dataRecord);

		if (timeFilter != null) {
			return timeFilter.accept(dataRecord.getTimeMillis(), dataRecord.getTimeMillis() + 1);
		}
		return true;
	}
}
