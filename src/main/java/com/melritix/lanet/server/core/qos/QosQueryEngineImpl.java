package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDeviceAvailEvent;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceAvailabilityCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryProperties;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectId;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves QoS report queries for devices and interfaces. Each "Immediately" query runs on the
 * caller's thread and holds a shutdown permit while it runs. The class also keeps a dispatcher and
 * a cached last event for each query kind.
 */
public class QosQueryEngineImpl implements QosQueryEngine {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
    private static final int REFRESH_INTERVAL_SECONDS = 60;
    private static final int RANGE_MILLIS = 30 * 60 * 1000;
    private static final int NUM_CLASS_DATA = 11;
    private static final int NUM_NBAR_DATA = 20;
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");
    /**
     * Always matched with endsWith, so it matches both a bare class name and a resolved path such
     * as "policy/class-default".
     */
    private static final String DEFAULT_CLASS_NAME = "class-default";
    /**
     * The locks are static, so they are shared by every instance of this class and not only by
     * this one.
     */
    private static final Object INTERFACE_BANDWIDTH_LOCK = new Object();
    private static final Object CPU_USAGE_LOCK = new Object();
    private static final Object MEMORY_USAGE_LOCK = new Object();
    private static final Object INTERFACE_DROPS_LOCK = new Object();
    private static final Object NBAR_LOCK = new Object();
    private static final Object CLASS_LOCK = new Object();
    private static final Object SITE_ALERT_DETAILS_LOCK = new Object();

    private final UserDefinedEntityProperties userTagStore;

    private final SiteResolver siteResolver;
    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    private final FlowStore snmpStore;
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
     * Each immediate query calls acquire before doing any work and calls release in a finally
     * block. Once acquire returns false, queries throw IllegalStateException.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    private final ScheduledExecutorService scheduler =
            ThreadManagement.createScheduledExecutorService(1, "QosQueryEngineScheduler");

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
     * Volatile so a thread reading a cached event sees the latest one without taking a lock.
     */
    private volatile QosQueryEvent cachedInterfaceBandwidthEvent;
    private volatile QosQueryEvent cachedCpuUsageEvent;
    private volatile QosQueryEvent cachedMemoryUsageEvent;
    private volatile QosQueryEvent cachedInterfaceDropsEvent;
    private volatile QosQueryEvent cachedNbarEvent;
    private volatile QosQueryEvent cachedClassEvent;

    /**
     * Keyed by query type, so it holds at most one future per type.
     */
    private final Map<QosQueryType, ScheduledFuture<?>> futuresMap =
            Collections.synchronizedMap(new EnumMap<QosQueryType, ScheduledFuture<?>>(QosQueryType.class));
    /**
     * An id is removed here when an immediate query returns normally.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<String, Cancellable<?>>());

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
     * Sorts the caller's list in place, largest first. A list shorter than numResults comes back
     * as is. Otherwise the result is a subList view backed by that same list. For example, 25
     * entries with numResults 20 gives a view of the first 20. A negative numResults makes subList
     * throw.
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
     * Delegates to the combined multi-query with the class properties attached and keeps only the
     * class part of the result.
     */
    private QosClassQueryResultsDto queryHistoricalClassData3(String id,
                                                              Map<DeviceSerial, Set<Integer>> deviceInterfaces,
                                                              InterfaceDirection direction,
                                                              long start,
                                                              long end,
                                                              QosClassQueryProperties classQueryProperties,
                                                              Map<DeviceSerial, TimeFilter> timeFilters) {
        QosQueryProperties qosQueryProperties = new QosQueryProperties(direction, classQueryProperties, null);
        QosCombinedQueryResultsDto combinedDto =
                queryQosCombinedDataMulti(id, deviceInterfaces, start, end, qosQueryProperties, true, timeFilters);

        return combinedDto.getQosClassQueryResultsDto();
    }

    /**
     * Resolves a display path for each top entry and can drop class-default entries. Up to 2 *
     * numResults entries survive the sort, because each group is truncated on its own. For
     * example, with numResults 5, 7 default entries and 9 others give 10 entries. With
     * includeClassDefault false, that becomes 5 after filtering. Every serial in data needs an
     * entry in serialToObjectIdKeyMap and qosOptionsManagerCache. A missing entry reaches
     * resolveClassPath as null, and resolveClassPath dereferences both.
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

        List<QosClassData> sortedAndTruncated = sortAndTruncateClassDataWithClassDefault(data, numResults);
        List<QosClassData> namedSortedAndTruncated = new ArrayList<>();
        for (QosClassData classData : sortedAndTruncated) {
            DeviceSerial serial = classData.getDeviceSerial();
            QosOptionsManager qosOptionsManager = qosOptionsManagerCache.get(serial);
            Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = serialToObjectIdKeyMap.get(serial);
            QosObjectIdToConfigIndexMapper configIndexMapper = serialToConfigIndexMapper.get(serial);
            QosClassDataKey key = classData.getKey();
            // This test uses the resolved path, while the earlier split used the stored class
            // name. An empty path, returned when the grandparent key is unknown, does not end with
            // the default name. Such an entry is kept, and its name is empty.
            final String className = resolveClassPath(key, objectIdToKeyMap, configIndexMapper, qosOptionsManager, true);
            if (!className.endsWith(DEFAULT_CLASS_NAME) || includeClassDefault) {
                // Key, serial, interface and the data values are carried over unchanged. Only the
                // name becomes the resolved path, and the type becomes the requested
                // classDataType.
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
     * Takes the top numResults from the class-default entries and from the others separately.
     * Neither group can then push the other out of the result. The output holds up to 2 *
     * numResults entries, sorted in descending order. The input list itself is not reordered.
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

        // Reversed so the largest values come first.
        Comparator<QosClassData> comparator = Comparators.getReverseComparator(QosClassData.CLASS_DATA_COMPARATOR);

        // Collect the top numResults class-default entries
        Collections.sort(classDefaultList, comparator);
        List<QosClassData> classDefaultListTopN = classDefaultList.size() <= numResults ?
                classDefaultList : classDefaultList.subList(0, numResults);

        // Collect the top numResults non-class-default entries
        Collections.sort(nonClassDefaultList, comparator);
        List<QosClassData> nonClassDefaultListTopN = nonClassDefaultList.size() <= numResults ?
                nonClassDefaultList : nonClassDefaultList.subList(0, numResults);

        // Finally combine both list and sort again
        List<QosClassData> combined2TopNList = new ArrayList<>(classDefaultListTopN);
        combined2TopNList.addAll(nonClassDefaultListTopN);

        // Re-sorting merges both groups into one descending order. Class-default entries can
        // therefore end up between the other entries.
        Collections.sort(combined2TopNList, comparator);
        return combined2TopNList;
    }

    /**
     * Builds "parent/class" for a two tier policy. For three tiers, the grandparent key's own path
     * is resolved first and "/parent/class" is appended. For example, with grandparent path
     * "Root/G", parent "P" and class "C", the result is "Root/G/P/C". A name the options manager
     * cannot supply becomes the config index as text, so index 42 gives "42". The root policy id
     * and the grandparent id must be non-null, since one is dereferenced and the other unboxed.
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
        QosObjectId policyObjectId = QosObjectId.make(key.getSerial(),
                key.getIfindex(),
                key.getDirection(),
                parentId,
                parentIndex,
                parentsParentId,
                rootPolicyId);
        // The lookup key pairs the grandparent id with the root policy (id and config index). An
        // entry therefore only matches within the same root policy.
        QosClassDataKey parentsParentKey = objectIdToKeyMap.get(ImmutablePair.makePair(parentsParentId,
                RootPolicyId.make(rootPolicyId, rootPolicyIndex)));
        Integer classConfigIndex = key.getQosConfigIndex();
        String className = optionsManager.getName(classConfigIndex, "" + classConfigIndex);
        String path = "";
        // Three tier only when the parent is not the root policy and a grandparent is either given
        // by a non-zero id or found in the map. A parent equal to the root always takes the two
        // tier branch.
        if (!rootPolicyId.equals(parentId) && (parentsParentId != 0 || parentsParentKey != null)) {
            // Three tier policy
            if (parentsParentKey == null) {
                // Grandparent policy is unknown, so no path can be built
                return path;
            }
            path += resolveClassPath(parentsParentKey, objectIdToKeyMap, configIndexMapper, optionsManager, false);
            // The parent's config index comes from the object id built from the key's parent
            // fields. The class's own config index is not used here.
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
     * Delegates to getReportDataQuery with every argument except liveActionUser.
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
     * Interfaces are resolved first. The device set passed to the query is the key set of that
     * result, so devices and interfaces always agree.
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
        // A failed acquire throws before the try block, so release only runs for a permit that was
        // actually taken.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("QosQueryEngine closed");
        }
        try {
            Map<DeviceSerial, Set<String>> deviceInterfaceMap = QosJobUtil.getDeviceToInterfacesMap(
                    deviceSerials,
                    viewableSerials,
                    deviceSerialToInterfaceNameMap,
                    flexSearchString,
                    historicalDeviceInfoService,
                    flexSearchStringDeviceResolver,
                    wanService);
            DeviceInterfaceAvailabilityCombinedQueryResultsDto resultsDto =
                    queryDeviceInterfaceAvailabilityReport(id, deviceInterfaceMap.keySet(), deviceInterfaceMap,
                            start, end, isInterface, customBinDuration, deviceSerialTimeFilterMap);
            // Copied into a new list before it is placed in the event.
            List<QosQueryData> deviceInterfaceAvailabilityData = new ArrayList<>(resultsDto.getDeviceInterfaceAvailabilityQueryResultsDto());
            // Reached only when the query returns normally. If the query throws, the id stays in
            // cancelSet.
            cancelSet.remove(id);
            return new QosDeviceAvailEvent(queryType, deviceInterfaceAvailabilityData);
        } finally {
            shutdown.release();
        }
    }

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
        // Checked before acquire, so a rejected call never holds a shutdown permit.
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
            List<InterfaceSummaryDataDto> interfaceResults =
                    queryInterfaceSummaryData(id, qosQueryType, deviceInterfaceMap.keySet(), deviceInterfaceMap, start, end, deviceSerialTimeFilterMap);
            // As above, the id is removed only when the query returns normally.
            cancelSet.remove(id);
            List<InterfaceSummaryDataDto> summaryResultDto = new ArrayList<>();
            // A null result becomes an empty list, so the event never holds null.
            if (interfaceResults != null) {
                summaryResultDto.addAll(interfaceResults);
            }
            return new InterfacesSummaryEvent(summaryResultDto);
        } finally {
            shutdown.release();
        }
    }
}
