/*
 * Builds the flow dashboard reports for the server and feeds them to registered listeners. The
 * constructor turns a fixed set of report types into dashboard definitions and long-term configs,
 * loads the per-report long-term switches from the prop node store, and schedules a Quartz job
 * that fires each minute. Nodes report the last interval end they processed through
 * setLastEndTimeProcessed. Once every started node has reached the current end, the job runs each
 * request that has listeners through executeDashboardQuery. Each report's filter is adjusted by
 * alterFilter, node results come back through the node distribution service and are merged, and
 * the top entries are pushed to the listeners.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.google.common.collect.ImmutableBiMap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.BaseFilterConversionUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.SimpleCustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.report.RestKeyProcessing;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.dashboard.combined.SystemFlexEntryUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFSystemDashboardReportDefinition;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPair;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryOneAxisAggregationTask;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryTwoAxisAggregationTask;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptNoneFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DirectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;
import com.melritix.lanet.server.core.node.services.TagFilterManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterApplicationNameResolver;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobTagFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFJobInterfaceQuery;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigResolver;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportUserConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilter;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterForProcessingResolved;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterForProcessingResolver;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterResolver;
import com.melritix.lanet.server.core.tech.netflow.systemcache.NFSystemDashboardDeviceLevelResult;
import com.melritix.lanet.server.core.tech.netflow.systemcache.NFSystemDashboardNodeLevelResult;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTaskFilterSetup;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTimeSeriesAggregationTask;
import com.melritix.lanet.server.core.tech.netflow.task.dashboard.NodeFlowLongTermReportConfigOperationalInfo;
import com.melritix.lanet.server.core.tech.netflow.task.dashboard.ResolvedConfigOperationalInfoContainer;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Holds three kinds of state: immutable dashboard definitions built once in the constructor,
 * mutable long-term configs kept in step with the flex search string and the user switches, and
 * per-request listener dispatchers driven by the minute timer.
 */
public class ServerFlowLongTermReportConfigServiceImpl implements ServerFlowLongTermReportConfigService {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Caps every top list this service produces at 10 entries: the top-K retrieval from the nodes,
    * the device and system entry sorts, and the application group time series.
    */
   private static final int TOP_N = 10;
   /**
    * Hard-coded flex search used by the two permanent long-term reports and by the utilization
    * definitions that are configured with the flex search source disallowed, so the user's global
    * search string never replaces it.
    */
   private static final String WAN_TAG = "wan";
   /**
    * Hard-coded flex search given to every PFR definition. Those definitions disallow the flex
    * search source, so setFlexSearchString rebuilds them with this string rather than the global
    * one.
    */
   private static final String PFR_TAG = "tag=pfr";

   /**
    * When true, getOperationalInfo skips the cache and the lock and rebuilds the operational info
    * on every call.
    */
   private final boolean isTestingVersion;

   private final IpAddressNameResolver ipAddressNameResolver;
   private final PropNodeStore propNodeStore;
   private final SdfConfigManager configManager;
   private final UserDefinedEntityProperties userDefinedEntityProperties;
   private final HierarchyMonitorModel hierarchyModel;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;
   private final NFDisplayFilterServerManager displayFilterManager;
   private final NodeManager nodeManager;
   /**
    * This is the only collaborator the constructor does not null-check. startTimer tolerates null
    * by scheduling nothing, and then timerJobKey stays null and shutdown has no job to delete.
    */
   private final Scheduler scheduler;
   private final TimeService timeService;
   private final ServerNodeDistributionService serverNodeDistributionService;
   private final CustomApplicationResolver customApplicationResolver;
   private final PortAssignmentsManager portAssignmentsManager;
   private final UserAccountManager userAccountManager;
   private final GroupService groupService;
   private final UserIdManager userIdManager;
   private final PxGridSessionStorageManager pxGridSessionStorageManager;
   private final FlexFilterEvaluator flexFilterEvaluator;

   /**
    * addListener and removeListener acquire this around their work. shutdown flips it and then
    * waits, so a registration cannot slip in after the dispatchers have been closed.
    */
   private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

   // key of the job scheduled by startTimer, removed again at shutdown
   private volatile JobKey timerJobKey;

   /**
    * Serializes whole rebuilds in setFlexSearchString, so two concurrent updates cannot interleave
    * their clear-and-refill of dashboardSpecificConfigs.
    */
   private final Object flexSearchStringLock = new Object();
   /**
    * Read without the lock by getFlexSearchString, configureDashboardReportDefinition and
    * updateLongTermReportUserConfig. Every write replaces null with "", so readers never see null.
    */
   private AtomicReference<String> flexSearchString = new AtomicReference<>();

   /**
    * Owns the lists of dashboard, permanent and user long-term configs. It is registered as a
    * config listener in the constructor and unregistered in shutdown.
    */
   private final LongTermReportConfigurationManager longTermReportConfigurationManager;
   /**
    * Supplies the ReportDefinition for a report type wherever this class needs one: definition
    * setup, user configs and the application group time series.
    */
   private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();

   /**
    * Standard definitions keyed by report type. executeSystemDashboardWithDifferentData looks up
    * the COMBINED_APPLICATION and AVC_ISSUES entries here, through the operational info, to borrow
    * their filters.
    */
   private final ImmutableMap<ReportTypeDto, NFSystemDashboardReportDefinition> systemReportDefinitionMap;
   /**
    * Standard definitions in configuration order. Their filters are resolved per direction in
    * getNewOperationalInfo, and they are the only ones setFlexSearchString rebuilds.
    */
   private final ImmutableList<NFSystemDashboardReportDefinition> systemReportDefinitions;
   /**
    * Definitions whose long-term source data comes from other report types. They get no config in
    * dashboardSpecificConfigs and no entry in the map above; they are queried in a separate loop.
    */
   private final ImmutableList<NFSystemDashboardReportDefinition> systemDashReportDefsWithDiffSourceData;

   /**
    * Long-term configs of the standard dashboard definitions. The constructor fills it and
    * setFlexSearchString refills it, and a copy is handed to longTermReportConfigurationManager
    * after each change. It is copy-on-write, so iteration by other threads never throws while it
    * is rebuilt.
    */
   private final List<LongTermReportConfig> dashboardSpecificConfigs = new CopyOnWriteArrayList<>();

   /**
    * Requests act as keys, so equal requests from different clients share one dispatcher and one
    * query per run. Entries are created in addListener and dropped in removeListener once their
    * last listener leaves.
    */
   private final Map<ServerFlowDashboardRequest, EventDispatcher<NFSystemDashboardListener>> requestEventDispatcherMap = new ConcurrentHashMap<>();

   // store the last end time of a processed query for each node
   private final Map<NodeId, Long> nodeLastEndTimeProcessed = new ConcurrentHashMap<>();

   // last end time processed by the timed dashboard query
   private final AtomicLong lastEndTimeProcessed = new AtomicLong();

   // whether the above end time has already been dispatched to the listeners
   private final AtomicBoolean hasProcessedLastEndTimeProcessed = new AtomicBoolean();

   // operational info can be reused, but needs to be refreshed after this interval
   private static final long VALID_TIMESTAMP_DELTA = 5L * 60L * 1000L;

   /**
    * Guards the compare-and-refresh in getOperationalInfo, so concurrent callers in the same
    * window build the operational info only once.
    */
   private final Object operationalInfoLock = new Object();
   /**
    * Interval end that the cached operational info was built for. It is seeded with the current
    * time, but the first getOperationalInfo call still rebuilds because the cache starts as null.
    */
   @GuardedBy("operationalInfoLock") private final AtomicLong currentTimestamp = new AtomicLong();

   /**
    * Null until the first getOperationalInfo call outside testing mode. getLatestOperationalInfo
    * reads it without taking the lock.
    */
   private NodeFlowLongTermReportConfigOperationalInfo cachedOpreationalInfo = null;

   /**
    * Store layout: one child node per report key under this node, each holding a boolean property
    * named by the next constant. A missing property reads as disabled.
    */
   private static final String LONG_TERM_REPORTS_NODE = "longTermReports";
   private static final String LONG_TERM_ENABLED_PROP = "longTermEnabled";

   /**
    * Sorted by report display name, so getLongTermReportUserConfigs and the saved node list follow
    * a stable order. After loading it holds one entry for every report in
    * USER_CONFIG_LONG_TERM_REPORTS.
    */
   private final Map<ReportTypeDto, LongTermReportUserConfig> longTermReportUserConfigMap = new ConcurrentSkipListMap<>(Comparator.comparing(ReportTypeDto::getDisplayName));

   // mapping of the stored long term report keys to their report type
   public static final ImmutableBiMap<String, ReportTypeDto> USER_CONFIG_LONG_TERM_REPORTS = new ImmutableBiMap.Builder<String, ReportTypeDto>()
         .orderEntriesByValue(Comparator.comparing(ReportTypeDto::getDisplayName))
         .put("BIDIR_ADDRESS_PAIR", ReportTypeDto.BIDIR_ADDRESS_PAIR)
         .put("SRC_SITE_TRAFFIC", ReportTypeDto.SOURCE_SITE_TRAFFIC)
         .put("DEST_SITE_TRAFFIC", ReportTypeDto.DESTINATION_SITE_TRAFFIC)
         .put("AVC_NBAR_APPLICATION", ReportTypeDto.AVC_NBAR_APPLICATION)
         .put("PERFMON_SSRC_JITTER_LOSS", ReportTypeDto.PERFMON_SSRC_JITTER_LOSS)
         .put("PERFMON_SSRC_JITTER_LOSS_APPLICATION", ReportTypeDto.PERFMON_SSRC_JITTER_LOSS_APPLICATION)
         .put("SRC_OR_DST_ADDRESS", ReportTypeDto.SRC_OR_DST_ADDRESS)
         .put("SITE_TRAFFIC", ReportTypeDto.SITE_TRAFFIC)

         .put("PROTOCOLS", ReportTypeDto.PROTOCOLS)
         .put("PROTOCOLS_PORTS", ReportTypeDto.PROTOCOLS_PORTS)

         .put("BUSINESS_RELEVANCE", ReportTypeDto.BUSINESS_RELEVANCE)
         .put("TRAFFIC_CLASS", ReportTypeDto.TRAFFIC_CLASS)

         .put("BIDIR_NETWORK_PAIR", ReportTypeDto.BIDIR_NETWORK_PAIR)
         .put("SRC_OR_DST_NETWORK", ReportTypeDto.SRC_OR_DST_NETWORK)
         .put("NETWORK_PAIR", ReportTypeDto.NETWORK_PAIR)
         .put("SRC_NETWORK", ReportTypeDto.SRC_NETWORK)
         .put("DST_NETWORK", ReportTypeDto.DST_NETWORK)

         .put("BIDIR_AS_PAIR", ReportTypeDto.BIDIR_AS_PAIR)
         .put("SRC_OR_DST_AS", ReportTypeDto.SRC_OR_DST_AS)
         .put("AS_PAIR", ReportTypeDto.AS_PAIR)
         .put("SRC_AS", ReportTypeDto.SRC_AS)
         .put("DST_AS", ReportTypeDto.DST_AS)

         .put("PFR_OUT_OF_POLICY_EVENTS", ReportTypeDto.PFR_OUT_OF_POLICY_EVENTS)

         .put("TOP_SITES_PERF", ReportTypeDto.TOP_SITES_PERF)
         .put("TOP_DEVICES_PERF", ReportTypeDto.TOP_DEVICES_PERF)
         .put("SERVICE_PROVIDER_PERF", ReportTypeDto.SERVICE_PROVIDER_PERF)
         .put("PERF_BY_INTERFACE", ReportTypeDto.PERF_BY_INTERFACE)

         .put("MEDIANET_PERFORMANCE_BY_SITE", ReportTypeDto.MEDIANET_PERFORMANCE_BY_SITE)
         .put("MEDIANET_PERFORMANCE_BY_DEVICE", ReportTypeDto.MEDIANET_PERFORMANCE_BY_DEVICE)
         .put("MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER", ReportTypeDto.MEDIANET_PERFORMANCE_BY_SERVICE_PROVIDER)
         .put("MEDIANET_PERFORMANCE_BY_INTERFACE", ReportTypeDto.MEDIANET_PERFORMANCE_BY_INTERFACE)

         .put("TOP_PERFORMANCE_JITTER_LOSS_APPLICATION", ReportTypeDto.TOP_PERFORMANCE_JITTER_LOSS_APPLICATION)
         .build();

   /**
    * Production constructor: delegates with isTestingVersion false, so operational info is cached.
    */
   public ServerFlowLongTermReportConfigServiceImpl(PropNodeStore propNodeStore,
                                                    SdfConfigManager configManager,
                                                    UserDefinedEntityProperties userDefinedEntityProperties,
                                                    HierarchyMonitorModel hierarchyModel,
                                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    NFDisplayFilterServerManager displayFilterManager,
                                                    IpAddressNameResolver ipAddressNameResolver,
                                                    NodeManager nodeManager,
                                                    Scheduler scheduler,
                                                    TimeService timeService,
                                                    ServerNodeDistributionService serverNodeDistributionService,
                                                    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                    CustomApplicationResolver customApplicationResolver,
                                                    PortAssignmentsManager portAssignmentsManager,
                                                    UserAccountManager userAccountManager,
                                                    GroupService groupService,
                                                    UserIdManager userIdManager,
                                                    PxGridSessionStorageManager pxGridSessionStorageManager,
                                                    FlexFilterEvaluator flexFilterEvaluator) {
      this(false, propNodeStore, configManager, userDefinedEntityProperties, hierarchyModel,
            historicalDeviceInfoService, displayFilterManager, ipAddressNameResolver, nodeManager, scheduler, timeService,
            serverNodeDistributionService, appGroupProperties, customApplicationResolver, portAssignmentsManager,
            userAccountManager, groupService, userIdManager, pxGridSessionStorageManager,
            flexFilterEvaluator);
   }


   /**
    * Runs its steps in a fixed order. The flex search string is settled first because every
    * dashboard config built next copies it, and the user configs read it as well. The timer starts
    * last, so the minute job never runs against a half-built instance.
    */
   public ServerFlowLongTermReportConfigServiceImpl(boolean isTestingVersion,
                                                    PropNodeStore propNodeStore,
                                                    SdfConfigManager configManager,
                                                    UserDefinedEntityProperties userDefinedEntityProperties,
                                                    HierarchyMonitorModel hierarchyModel,
                                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    NFDisplayFilterServerManager displayFilterManager,
                                                    IpAddressNameResolver ipAddressNameResolver,
                                                    NodeManager nodeManager,
                                                    Scheduler scheduler,
                                                    TimeService timeService,
                                                    ServerNodeDistributionService serverNodeDistributionService,
                                                    KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                    CustomApplicationResolver customApplicationResolver,
                                                    PortAssignmentsManager portAssignmentsManager,
                                                    UserAccountManager userAccountManager,
                                                    GroupService groupService,
                                                    UserIdManager userIdManager,
                                                    PxGridSessionStorageManager pxGridSessionStorageManager,
                                                    FlexFilterEvaluator flexFilterEvaluator) {
      ValidationUtils.checkNull(propNodeStore);
      ValidationUtils.checkNull(configManager);
      ValidationUtils.checkNull(userDefinedEntityProperties);
      ValidationUtils.checkNull(hierarchyModel);
      ValidationUtils.checkNull(historicalDeviceInfoService);
      ValidationUtils.checkNull(ipAddressNameResolver);
      ValidationUtils.checkNull(displayFilterManager);
      ValidationUtils.checkNull(nodeManager);
      ValidationUtils.checkNull(timeService);
      ValidationUtils.checkNull(serverNodeDistributionService);
      ValidationUtils.checkNull(appGroupProperties);
      ValidationUtils.checkNull(customApplicationResolver);
      ValidationUtils.checkNull(portAssignmentsManager);
      ValidationUtils.checkNull(userAccountManager);
      ValidationUtils.checkNull(groupService);
      ValidationUtils.checkNull(userIdManager);
      ValidationUtils.checkNull(pxGridSessionStorageManager);
      ValidationUtils.checkNull(flexFilterEvaluator);

      this.isTestingVersion = isTestingVersion;
      this.propNodeStore = propNodeStore;
      this.configManager = configManager;
      this.userDefinedEntityProperties = userDefinedEntityProperties;
      this.hierarchyModel = hierarchyModel;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.ipAddressNameResolver = ipAddressNameResolver;
      this.displayFilterManager = displayFilterManager;
      this.nodeManager = nodeManager;
      this.appGroupProperties = appGroupProperties;
      this.scheduler = scheduler;
      this.timeService = timeService;
      this.serverNodeDistributionService = serverNodeDistributionService;
      this.customApplicationResolver = customApplicationResolver;
      this.portAssignmentsManager = portAssignmentsManager;
      this.userAccountManager = userAccountManager;
      this.groupService = groupService;
      this.userIdManager = userIdManager;
      this.pxGridSessionStorageManager = pxGridSessionStorageManager;
      this.flexFilterEvaluator = flexFilterEvaluator;

      // Seeds the timestamp that getOperationalInfo compares against. The null cache still forces
      // the first rebuild whatever this holds.
      currentTimestamp.set(this.timeService.getCurrentTimeMillis());

      longTermReportConfigurationManager = new LongTermReportConfigurationManager(configManager,
                                                                                  historicalDeviceInfoService,
                                                                                  hierarchyModel,
                                                                                  userDefinedEntityProperties,
                                                                                  displayFilterManager,
                                                                                  flexFilterEvaluator);

      // Reads any legacy tag filters. A read failure is logged and treated as "no tag filters",
      // which sends the next step down its plain-read branch.
      String tagFilter;
      try {
         tagFilter = propNodeStore.perform(new PropNodeOp<String>() {
            @Override
            public String perform(PropNode root) throws Exception {
               return TagFilterManager.getTagFilters(root);
            }
         });
      } catch (Exception e) {
         LOGGER.error("Unable to get tag filters from server.conf.", e);
         tagFilter = "";
      }
      final String tagFilterFinal = tagFilter;

      // Migration step. With no legacy tag filters, the stored flex search string is read as is.
      // Otherwise the tag filters are converted, saved as the flex search string and their old
      // node is removed, so later starts take the first branch. Failures and null both end as "".
      String flexSearchString = "";
      try {
         flexSearchString = propNodeStore.perform(new PropNodeOp<String>() {
            @Override
            public String perform(PropNode root) throws Exception {
               if (tagFilterFinal.isEmpty()) {
                  return TagFilterManager.getFlexSearchString(root);
               } else {
                  String flexSearchString = BaseFilterConversionUtils.convertTagFiltersToFlexSearchString(userDefinedEntityProperties, tagFilterFinal);
                  TagFilterManager.saveFlexSearchString(root, flexSearchString);
                  TagFilterManager.removeOldTagFiltersNode(root);
                  return flexSearchString;
               }
            }
         });
      } catch (Exception e) {
         LOGGER.error("Unable to get flex search string from server.conf.", e);
         flexSearchString = "";
      }
      if (flexSearchString == null)
         flexSearchString = "";
      this.flexSearchString.set(flexSearchString);

      // These named locals only label the positional arguments of the
      // configureDashboardReportDefinition calls below; they carry no state.
      String nullHardCodedFlexSearch = null;
      String emptyHardCodedFlexSearch = "";

      final boolean trueFlexSearchSourceAllowed = true;
      final boolean falseFlexSearchSourceAllowed = false;
      final boolean trueAcceptAllIfFlexSearchFails = true;
      final boolean falseAcceptAllIfFlexSearchFails = false;

      Map<ReportTypeDto, NFSystemDashboardReportDefinition> systemReportDefinitionMap = new HashMap<>();
      List<NFSystemDashboardReportDefinition> systemReportDefinitions = new ArrayList<>();
      List<NFSystemDashboardReportDefinition> systemDashReportDefsWithDiffSourceData = new ArrayList<>();

      // In collector mode no dashboard definitions and no permanent reports are set up. All three
      // definition collections stay empty, so dashboard queries then send only the application
      // group time series, and only when it is requested.
      if (!LongTermReportConfigurationManager.collectorModeEnabled()) {
         String flexSearchForBasicFlows = nullHardCodedFlexSearch;
         boolean isFlexSearchAllowedForBasicFlows = trueFlexSearchSourceAllowed;
         // Basic flow reports take the user's global flex search (the hard-coded search is null
         // and unused here) and do not fall back to accepting all data when the search fails.
         configureDashboardReportDefinition(ReportTypeDto.DSCP, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.SRC_ADDRESS, NFDataDirectionMatchType.INGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.DST_ADDRESS, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.COMBINED_APPLICATION, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.APPLICATION_GROUP, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.DST_COUNTRY, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.SRC_COUNTRY, NFDataDirectionMatchType.INGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.BANDWIDTH_UTILIZATION, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.TOP_CONVERSATIONS, NFDataDirectionMatchType.EGRESS,
                                            flexSearchForBasicFlows, isFlexSearchAllowedForBasicFlows, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         // These two reports are registered as permanent long-term configs filtered by the WAN tag
         // rather than as dashboard definitions. They are processed long-term, but no dashboard
         // loop here queries them.
         ReportDefinition applicationDscpAuditReportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.APPLICATION_DSCP_AUDIT);
         addPermanentLongTermReport(new LongTermReportConfig(ReportTypeDto.APPLICATION_DSCP_AUDIT, applicationDscpAuditReportDefinition,
                                                             WAN_TAG, applicationDscpAuditReportDefinition.getFlowTechnologyTypeDefinition(), falseAcceptAllIfFlexSearchFails));

         ReportDefinition siteTrafficApplicationReportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION);
         addPermanentLongTermReport(new LongTermReportConfig(ReportTypeDto.BASIC_SITE_TO_SITE_APPLICATION, siteTrafficApplicationReportDefinition,
                                                             WAN_TAG, siteTrafficApplicationReportDefinition.getFlowTechnologyTypeDefinition(), falseAcceptAllIfFlexSearchFails));

         // Performance and application-issue definitions follow the basic flows: global flex
         // search, egress direction, no accept-all fallback.
         configureDashboardReportDefinition(ReportTypeDto.PERFMON_SITE_TO_SITE_APPLICATION_JITTER, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PERFMON_SSRC_JITTER, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.AVC_ISSUES, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.AVC_SITE_TO_SITE_ISSUES, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.AVC_GROUP_ISSUES, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.AVC_HOST, NFDataDirectionMatchType.EGRESS,
                                            nullHardCodedFlexSearch, trueFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         // PFR definitions match any direction, always use the PFR tag search, and accept all data
         // if that search fails, unlike the other definitions.
         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_ALL, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_ALL, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_LOSS_BY_SP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_DELAY_BY_SP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_JITTER_BY_SP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_LOSS_BY_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_DELAY_BY_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_JITTER_BY_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_LOSS_BY_SITE, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_DELAY_BY_SITE, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.PFR_JITTER_BY_SITE, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_APP_GROUP_AND_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_AND_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_AND_APP_GROUP, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_TCA_BY_SITE_AND_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.PFR_PERFORMANCE_BY_SITE_PAIR_AND_SERVICE_PROVIDER, NFDataDirectionMatchType.ANY,
                                            PFR_TAG, falseFlexSearchSourceAllowed, trueAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         // Site, provider and group utilization definitions are egress only and pinned to the WAN
         // tag search, with no accept-all fallback.
         configureDashboardReportDefinition(ReportTypeDto.APP_GROUP_BY_SITE, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.APP_GROUP_BY_SP, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);

         configureDashboardReportDefinition(ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.SITE_UTILIZATION_BY_SP, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
         configureDashboardReportDefinition(ReportTypeDto.SP_UTILIZATION_BY_SITE, NFDataDirectionMatchType.EGRESS,
                                            WAN_TAG, falseFlexSearchSourceAllowed, falseAcceptAllIfFlexSearchFails,
                                            systemReportDefinitionMap, systemReportDefinitions, systemDashReportDefsWithDiffSourceData);
      }

      // The working lists become immutable here, so the definition set is fixed for the life of
      // the service; only the configs inside the definitions change later.
      this.systemReportDefinitionMap = CollectionUtils.toImmutableMap(systemReportDefinitionMap);
      this.systemReportDefinitions = CollectionUtils.toImmutableList(systemReportDefinitions);
      this.systemDashReportDefsWithDiffSourceData = CollectionUtils.toImmutableList(systemDashReportDefsWithDiffSourceData);

      // Lets the manager react to SDF config changes. shutdown removes the same listener.
      this.configManager.addSdfConfigListener(longTermReportConfigurationManager);
      // Hands over a copy, so later rebuilds of dashboardSpecificConfigs reach the manager only
      // through another explicit set call.
      longTermReportConfigurationManager.setLongTermDashboardConfigs(new ArrayList<>(dashboardSpecificConfigs));

      // Needs flexSearchString already set, because each enabled user report is built with the
      // current search string.
      loadLongTermReportUserConfigs();

      // Scheduled last, after all state exists. From here on the minute job can call
      // executeTimedDashboardQuery on this instance.
      startTimer();
   }

   /**
    * Same wiring as production, but getOperationalInfo returns a freshly built result on every
    * call, so changes are visible to tests without waiting for the refresh window.
    */
   public static ServerFlowLongTermReportConfigServiceImpl makeTestingVersion(PropNodeStore propNodeStore,
                                                                              SdfConfigManager configManager,
                                                                              UserDefinedEntityProperties userDefinedEntityProperties,
                                                                              HierarchyMonitorModel hierarchyModel,
                                                                              HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                              NFDisplayFilterServerManager displayFilterManager,
                                                                              IpAddressNameResolver ipAddressNameResolver,
                                                                              NodeManager nodeManager,
                                                                              Scheduler scheduler,
                                                                              TimeService timeService,
                                                                              ServerNodeDistributionService serverNodeDistributionService,
                                                                              KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                                              CustomApplicationResolver customApplicationResolver,
                                                                              PortAssignmentsManager portAssignmentsManager,
                                                                              UserAccountManager userAccountManager,
                                                                              GroupService groupService,
                                                                              UserIdManager userIdManager,
                                                                              PxGridSessionStorageManager pxGridSessionStorageManager,
                                                                              FlexFilterEvaluator flexFilterEvaluator) {
      return new ServerFlowLongTermReportConfigServiceImpl(true, propNodeStore, configManager,
                                                           userDefinedEntityProperties, hierarchyModel,
                                                           historicalDeviceInfoService, displayFilterManager,
                                                           ipAddressNameResolver, nodeManager, scheduler,
                                                           timeService, serverNodeDistributionService,
                                                           appGroupProperties, customApplicationResolver,
                                                           portAssignmentsManager, userAccountManager,
                                                           groupService, userIdManager, pxGridSessionStorageManager,
                                                           flexFilterEvaluator);
   }

   /**
    * Quartz builds a new job instance for each firing, so the job reaches the service through this
    * static field. startTimer sets it, and it holds whichever instance ran startTimer most
    * recently.
    */
   public static class CheckForCompletedLongTermProcessingTaskJob implements Job {
      private static ServerFlowLongTermReportConfigServiceImpl serverFlowLongTermReportConfigServiceImpl;

      @Override
      public void execute(JobExecutionContext arg0) throws JobExecutionException {
         // Each firing, once a minute, lets the service check whether the nodes have finished and
         // dispatch results.
         serverFlowLongTermReportConfigServiceImpl.executeTimedDashboardQuery();
      }
   }

   /**
    * Returns the two metrics used to rank the two top-N lists of a report. For example, AVC_HOST
    * ranks by HTTP hit count and by out bytes; unlisted reports rank by out bytes and total flows.
    */
   private static ImmutablePair<InfoElement<?>, InfoElement<?>> getSortPair(ReportTypeDto reportTypeDto) {
      ValidationUtils.checkNull(reportTypeDto);
      switch (reportTypeDto) {
         case AVC_ISSUES:
            return new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG, SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG);
         case AVC_GROUP_ISSUES:
            return new ImmutablePair<>(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG, SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG);
         case AVC_HOST:
            return new ImmutablePair<>(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT, SnmpInfoElements.OUT_BYTES);
         case PERFMON_SSRC_JITTER:
            return new ImmutablePair<>(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN, SnmpInfoElements.LOSS_EVENT_COUNT);
         case SITE_UTILIZATION_BY_APP_GROUP:
         case SP_UTILIZATION_BY_APP_GROUP:
            return new ImmutablePair<>(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION, SnmpInfoElements.TOTAL_FLOWS_EXP);
         case PFR_TCA_ALL:
            // Both elements are the same metric here. The id set built in
            // executeSimpleSystemDashboardReport collapses them into one sort id, and both
            // listener lists end up ranked the same way.
            return new ImmutablePair<>(SnmpInfoElements.TOTAL_FLOWS_EXP, SnmpInfoElements.TOTAL_FLOWS_EXP);
         default:
            // for other reports we use the default
            return new ImmutablePair<>(SnmpInfoElements.OUT_BYTES, SnmpInfoElements.TOTAL_FLOWS_EXP);
      }
   }

   /**
    * Sort metric for one-key rest processing. A null result makes sendRestData fall back to the
    * definition's default sort.
    */
   private TotalDataSortBy getSortByForRest(ReportTypeDto reportTypeDto) {
      ValidationUtils.checkNull(reportTypeDto);
      switch (reportTypeDto) {
         case PFR_TCA_ALL:
         case PFR_TCA_BY_SITE:
         case PFR_TCA_BY_APP_GROUP:
         case PFR_TCA_BY_SERVICE_PROVIDER:
         case PFR_TCA_BY_SITE_PAIR:
            return TotalDataSortBy.TOTAL_ALERTS;
         case PFR_REACHABILITY_BY_SITE:
         case PFR_REACHABILITY_BY_APP_GROUP:
         case PFR_REACHABILITY_BY_SP:
            return TotalDataSortBy.PFR_TCA_UNREACH_COUNT;
         case PFR_LOSS_BY_SITE:
         case PFR_LOSS_BY_APP_GROUP:
         case PFR_LOSS_BY_SP:
            return TotalDataSortBy.PFR_COMBINED_LOSS_PEAK;
         case PFR_DELAY_BY_SITE:
         case PFR_DELAY_BY_APP_GROUP:
         case PFR_DELAY_BY_SP:
            return TotalDataSortBy.PFR_DELAY_PEAK;
         case PFR_JITTER_BY_SITE:
         case PFR_JITTER_BY_APP_GROUP:
         case PFR_JITTER_BY_SP:
            return TotalDataSortBy.PFR_JITTER_PEAK;
         default:
            // for other reports we use the default
            return null;
      }
   }

   @Override
   public LongTermReportConfigurationManager getLongTermReportConfigurationManager() {
      return longTermReportConfigurationManager;
   }

   /**
    * Registers a config through the same entry point the manager uses for ad-hoc long-term
    * configs, passing its type, technology, search string and resolved display filter.
    */
   public void addLongTermReportForTesting(LongTermReportConfig longTermReportConfig) {
      longTermReportConfigurationManager.addLongTermConfig(longTermReportConfig.getReportTypeDto(),
                                                           longTermReportConfig.getFlowTechnologyTypeDefinition(),
                                                           longTermReportConfig.getFlexSearch(),
                                                           longTermReportConfig.getResolvedNFDisplayFilter());
   }

   /**
    * Permanent configs are held by the manager alongside dashboard and user configs and are
    * included in the resolution done by getNewOperationalInfo.
    */
   public void addPermanentLongTermReport(LongTermReportConfig longTermReportConfig) {
      longTermReportConfigurationManager.addPermanentLongTermReportConfig(longTermReportConfig);
   }

   /**
    * Returns the live copy-on-write list, not a snapshot, so callers see later rebuilds by
    * setFlexSearchString.
    */
   public List<LongTermReportConfig> getDashboardConfigs() {
      return dashboardSpecificConfigs;
   }

   public int getDifferentSourceCount() {
      return systemDashReportDefsWithDiffSourceData.size();
   }

   /**
    * Each standard dashboard config and each different-source definition counts once. For example,
    * 40 standard configs and 2 different-source definitions give 42.
    */
   public int getExpectedNfListenerConfigInvocationsSize() {
      return dashboardSpecificConfigs.size() + systemDashReportDefsWithDiffSourceData.size();
   }

   /**
    * Rebuilds every standard dashboard config with the new search string and stores each result
    * back into its definition. The manager then gets a copy of the list, and the string is
    * persisted. The whole sequence runs under the lock, so concurrent calls apply one after
    * another.
    */
   @Override
   public void setFlexSearchString(final String flexSearchString) {
      synchronized (flexSearchStringLock) {
         this.flexSearchString.set(flexSearchString == null ? "" : flexSearchString);

         // Cleared and refilled from the standard definitions only. Different-source definitions
         // keep the configs built in the constructor.
         dashboardSpecificConfigs.clear();

         for (NFSystemDashboardReportDefinition definition : systemReportDefinitions) {
            LongTermReportConfig ltrc;
            // Definitions that allow the flex search source take the new global string. The rest,
            // such as the PFR and WAN definitions, keep their hard-coded search.
            if (definition.isFlexSearchSourceAllowed()) {
               ltrc = new LongTermReportConfig(definition.getLongTermReportConfig().getReportTypeDto(),
                                               definition.getLongTermReportConfig().getReportDefinition(),
                                               this.flexSearchString.get(),
                                               definition.getLongTermReportConfig().getFlowTechnologyTypeDefinition(),
                                               definition.getLongTermReportConfig().isAcceptAllIfFlexSearchFails());
            } else {
               ltrc = new LongTermReportConfig(definition.getLongTermReportConfig().getReportTypeDto(),
                                               definition.getLongTermReportConfig().getReportDefinition(),
                                               definition.getHardCodedSearchString(),
                                               definition.getLongTermReportConfig().getFlowTechnologyTypeDefinition(),
                                               definition.getLongTermReportConfig().isAcceptAllIfFlexSearchFails());
            }
            // Written back so the next getNewOperationalInfo resolves each definition's filter
            // from the new config; the operational info is built from the definitions, not from
            // this list.
            definition.setLongTermReportConfig(ltrc);

            dashboardSpecificConfigs.add(ltrc);
         }

         // The manager is updated before persisting, so a store failure below still leaves the
         // in-memory configs using the new string.
         longTermReportConfigurationManager.setLongTermDashboardConfigs(new ArrayList<>(dashboardSpecificConfigs));

         try {
            // Persists the string as passed to this method. A store failure is only logged;
            // nothing is rolled back.
            propNodeStore.perform(new PropNodeOp<Void>() {
               @Override
               public Void perform(PropNode root) throws Exception {
                  TagFilterManager.saveFlexSearchString(root, flexSearchString);
                  return null;
               }
            });
         } catch (Exception e) {
            LOGGER.error("Unable to save tag filters to server.conf: " + flexSearchString, e);
         }
      }
   }

   @Override
   public String getFlexSearchString() {
      return flexSearchString.get();
   }

   /**
    * Builds one dashboard definition and files it. Definitions whose long-term source data comes
    * only from other report types go to the different-source list. All others go to the list, the
    * map and dashboardSpecificConfigs.
    */
   private void configureDashboardReportDefinition(ReportTypeDto reportType,
                                                   NFDataDirectionMatchType direction,
                                                   String hardCodedFlexSearch,
                                                   boolean isFlexSearchSourceAllowed,
                                                   boolean isAcceptAllIfFlexSearchFails,
                                                   Map<ReportTypeDto, NFSystemDashboardReportDefinition> systemReportDefinitionMap,
                                                   List<NFSystemDashboardReportDefinition> systemReportDefinitions,
                                                   List<NFSystemDashboardReportDefinition> systemDashReportDefsWithDiffSourceData) {
      ValidationUtils.checkNull(reportType);
      ValidationUtils.checkNull(direction);
      ValidationUtils.checkNull(systemReportDefinitionMap);
      ValidationUtils.checkNull(systemReportDefinitions);
      ValidationUtils.checkNull(systemDashReportDefsWithDiffSourceData);
      ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportType);
      final LongTermReportConfig longTermReportConfig;
      // The config's search string is the current global flex search string or the hard-coded one,
      // depending on the definition's flag; both are recorded in the definition for later
      // rebuilds.
      if (isFlexSearchSourceAllowed) {
         longTermReportConfig = new LongTermReportConfig(reportType, reportDefinition,
                                                         flexSearchString.get(),
                                                         reportDefinition.getFlowTechnologyTypeDefinition(),
                                                         isAcceptAllIfFlexSearchFails);
      } else {
         longTermReportConfig = new LongTermReportConfig(reportType, reportDefinition,
                                                         hardCodedFlexSearch,
                                                         reportDefinition.getFlowTechnologyTypeDefinition(),
                                                         isAcceptAllIfFlexSearchFails);
      }
      // Scans every public method of each key maker, or of both halves of a key-maker pair, for a
      // DeviceToInterfaceInfoMap parameter. One match flags the definition, and the flag later
      // decides whether the site-reduced interface map is sent with node requests.
      boolean requiresDeviceToInterfaceInfoMap = false;
      for (FlexKeyMaker flexKeyMaker : reportDefinition.getFlexKeyMakers()) {
         List<Method> methods = new ArrayList<>();
         if (flexKeyMaker instanceof FlexKeyMakerPair) {
            methods.addAll(Arrays.asList(((FlexKeyMakerPair) flexKeyMaker).getKeyMakerOne().getClass().getMethods()));
            methods.addAll(Arrays.asList(((FlexKeyMakerPair) flexKeyMaker).getKeyMakerTwo().getClass().getMethods()));
         } else {
            methods.addAll(Arrays.asList(flexKeyMaker.getClass().getMethods()));
         }
         for (Method method : methods) {
            if (Arrays.asList(method.getParameterTypes()).contains(DeviceToInterfaceInfoMap.class)) {
               requiresDeviceToInterfaceInfoMap = true;
            }
         }
         // Stops scanning further key makers once any method has matched; the flag cannot be
         // cleared again.
         if (requiresDeviceToInterfaceInfoMap) {
            break;
         }
      }
      if (requiresDeviceToInterfaceInfoMap) LOGGER.debug("{} requires the DeviceToInterfaceInfoMap to be set",
                                                         () -> reportDefinition.getReportType());
      NFSystemDashboardReportDefinition systemDashboardReportDefinition = new NFSystemDashboardReportDefinition(direction, reportDefinition, longTermReportConfig, hardCodedFlexSearch, isFlexSearchSourceAllowed, requiresDeviceToInterfaceInfoMap);
      List<ReportLongTermSourceData> longTermSourceDataReportTypes = reportDefinition.getLongTermSourceDataReportTypes();
      // Example: a report whose source data types list only a different report goes only to the
      // different-source list. A report with an empty list, or one that includes its own type,
      // goes to all three collections.
      if (!longTermSourceDataReportTypes.isEmpty()) {
         if (!NetFlowReportUtils.containsReportType(longTermSourceDataReportTypes, reportDefinition.getReportType())) {
            systemDashReportDefsWithDiffSourceData.add(systemDashboardReportDefinition);
         } else {
            systemReportDefinitions.add(systemDashboardReportDefinition);
            systemReportDefinitionMap.put(reportType, systemDashboardReportDefinition);
            dashboardSpecificConfigs.add(longTermReportConfig);
         }
      } else {
         systemReportDefinitions.add(systemDashboardReportDefinition);
         systemReportDefinitionMap.put(reportType, systemDashboardReportDefinition);
         dashboardSpecificConfigs.add(longTermReportConfig);
      }
   }

   /**
    * Returns the cached info if one exists, otherwise builds a fresh one without storing it. Until
    * getOperationalInfo has cached something, every call here rebuilds.
    */
   private NodeFlowLongTermReportConfigOperationalInfo getLatestOperationalInfo() {
      NodeFlowLongTermReportConfigOperationalInfo cachedOpreationalInfo2 = cachedOpreationalInfo;
      // if there is no cached info, then we must get a new operational info
      if (cachedOpreationalInfo2 == null)
         return getNewOperationalInfo();

      // in this case we pick up the cache
      return cachedOpreationalInfo;
   }

   @Override
   public NodeFlowLongTermReportConfigOperationalInfo getOperationalInfo() {
      // when in testing mode always return a new operational info
      if (isTestingVersion)
         return getNewOperationalInfo();

      // The check and the refresh happen under one lock, so concurrent callers never build twice
      // for the same window or see a half-updated timestamp.
      synchronized (operationalInfoLock) {
         // The second element is the end of the five-minute (300000 ms) interval derived from the
         // current time, the same end time used for the timed dashboard queries.
         Pair<Long, Long> lastFullIntervalStartAndEndTime = NFUtils.getStartAndEndTime(timeService.getCurrentTimeMillis(),
                                                                                       300000L);

         long timestamp = lastFullIntervalStartAndEndTime.getSecond();
         long currentTimestamp = this.currentTimestamp.get();
         // A missing cache forces a rebuild whatever the timestamps say.
         Long newCurrentTimestamp = isTimestampNewCurrentTimestamp(timestamp, currentTimestamp, cachedOpreationalInfo == null);
         if (newCurrentTimestamp != null) {
            // this query forms a new set of time, need to map the data and issue a new current timestamp
            cachedOpreationalInfo = getNewOperationalInfo();
            this.currentTimestamp.set(newCurrentTimestamp);
            return cachedOpreationalInfo;
         }
         // previous calculation is still useable, return the cached one
         return cachedOpreationalInfo;
      }
   }

   // returns null if the currentTimestamp is valid
   // returns a timestamp that should be set as a newCurrentTimestamp
   static Long isTimestampNewCurrentTimestamp(long timestamp, long currentTimestamp, boolean forceNewCurrentTimestamp) {
      // Reuses the cache only while the new end lies less than five minutes from the stored one.
      // Example: stored 800000, new 1000000, difference 200000, so null is returned. A new end of
      // 1100000 gives a difference of exactly 300000, which is not below the delta, so 1100000
      // becomes the new timestamp.
      if (Math.abs(timestamp - currentTimestamp) < VALID_TIMESTAMP_DELTA && !forceNewCurrentTimestamp) {
         return null;
      }
      // this query forms a new set of time, need to map the data and issue a new current timestamp
      return timestamp;
   }

   /**
    * Resolves a filter for each standard definition in its own direction. If any definition needs
    * it, collects every historical device's interface map. Then merges dashboard configs with the
    * manager's other long-term configs and resolves them into the processing container that nodes
    * use.
    */
   @Override
   public NodeFlowLongTermReportConfigOperationalInfo getNewOperationalInfo() {
      Map<NFSystemDashboardReportDefinition, ResolvedLongTermReportConfigFilter> resolvedLongTermReportConfigFilterWithDirectionMap = new HashMap<>();
      DeviceToInterfaceInfoMap.Builder deviceToInterfaceInfoMapBuilder = new DeviceToInterfaceInfoMap.Builder();
      // Only standard definitions get an entry here. Different-source definitions have none and
      // either borrow another definition's filter or run with only what alterFilter builds.
      for (NFSystemDashboardReportDefinition systemDashboardDefinition : systemReportDefinitions) {
         ResolvedLongTermReportConfigFilterResolver resolver = new ResolvedLongTermReportConfigFilterResolver(systemDashboardDefinition.getLongTermReportConfig(),
                                                                                                              NFJobUtils.getDirection(systemDashboardDefinition.getDataDirectionMatchType()),
                                                                                                              configManager,
                                                                                                              userDefinedEntityProperties,
                                                                                                              hierarchyModel,
                                                                                                              historicalDeviceInfoService,
                                                                                                              groupService,
                                                                                                              flexFilterEvaluator);
         resolvedLongTermReportConfigFilterWithDirectionMap.put(systemDashboardDefinition,
                                                                resolver.getResolvedLongTermReportConfigFilter());
         // Triggered by a flag on the report definition. All historical devices are queried, and
         // the site-tag reduction happens later, per query, in executeDashboardQuery.
         if (systemDashboardDefinition.getFlexReportDefinition().isGetAllDeviceToInterfaceMap()) {
            ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
            for (DeviceSerial serial : historicalDeviceInfos.keySet()) {
               NFJobInterfaceQuery interfaceQuery = new NFJobInterfaceQuery();
               InterfaceInfoMap interfaceInfoMap = interfaceQuery.getAllInterfaceInfoMap(historicalDeviceInfoService,
                                                                                         hierarchyModel,
                                                                                         serial);
               deviceToInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(serial, interfaceInfoMap);
            }
         }
      }
      DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = deviceToInterfaceInfoMapBuilder.build();
      // A set, so a config that is both a dashboard config and another long-term config is
      // resolved only once, as far as LongTermReportConfig equality treats them as the same.
      Set<LongTermReportConfig> longTermReportConfigs = new HashSet<>();
      for (LongTermReportConfig longTermReportConfig : longTermReportConfigurationManager.getLongTermDashboardConfigs()) {
         longTermReportConfigs.add(longTermReportConfig);
      }

      for (LongTermReportConfig longTermReportConfig : longTermReportConfigurationManager.getLongTermReportConfigs()) {
         longTermReportConfigs.add(longTermReportConfig);
      }

      List<ResolvedLongTermReportConfig> resolvedLongTermReportConfigs = LongTermReportConfigResolver.resolve(longTermReportConfigs);
      ResolvedLongTermReportConfigFilterForProcessingResolved resolvedLongTermReportConfigFilterForProcessingResolved = ResolvedLongTermReportConfigFilterForProcessingResolver.resolve(resolvedLongTermReportConfigs,
                                                                                                                                                                                     configManager,
                                                                                                                                                                                     userDefinedEntityProperties,
                                                                                                                                                                                     hierarchyModel,
                                                                                                                                                                                     historicalDeviceInfoService,
                                                                                                                                                                                     groupService,
                                                                                                                                                                                     flexFilterEvaluator);

      ResolvedConfigOperationalInfoContainer configs = new ResolvedConfigOperationalInfoContainer(resolvedLongTermReportConfigs, resolvedLongTermReportConfigFilterForProcessingResolved);
      // Bundles everything a dashboard run needs, so one run uses a consistent snapshot even if
      // configs change meanwhile.
      NodeFlowLongTermReportConfigOperationalInfo operationalInfo = new NodeFlowLongTermReportConfigOperationalInfo(systemReportDefinitionMap, systemReportDefinitions, configs, resolvedLongTermReportConfigFilterWithDirectionMap, deviceToInterfaceInfoMap);
      return operationalInfo;
   }

   /**
    * Formats a node for logs as name:uuid, for example "edge1:" followed by the UUID. An unknown
    * node gives ":" followed by the UUID, so the result is never null.
    */
   private String getNodeNameAndId(NodeId nodeId) {
      String name = ":" + nodeId.getUuid().toString(); // ensures name will never be null
      NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
      if (nodeInfo != null) {
         name = nodeInfo.getName() + ":" + nodeId.getUuid().toString();
      }
      return name;
   }

   /**
    * Loads stored switches, gives every known report without a stored switch a disabled entry,
    * then rewrites the node. The stored set ends up holding exactly the known reports. A read
    * failure returns before saving, so the store is not overwritten with defaults.
    */
   private void loadLongTermReportUserConfigs() {
      try {
         propNodeStore.perform(root -> {
            // getOrAddChild creates the node on a first start, so the loop simply finds no
            // children.
            PropNode longTermReportsNode = root.getOrAddChild(LONG_TERM_REPORTS_NODE);
            for (PropNode longTermReportNode : longTermReportsNode.getChildren()) {
               String reportKey = longTermReportNode.getName();
               boolean longTermEnabled = longTermReportNode.getBoolean(LONG_TERM_ENABLED_PROP, false);
               // Stored keys are the bimap keys, which do not always match the enum names:
               // "SRC_SITE_TRAFFIC" maps to SOURCE_SITE_TRAFFIC. Unknown keys are skipped here and
               // disappear at the save below.
               ReportTypeDto reportType = USER_CONFIG_LONG_TERM_REPORTS.get(reportKey);
               if (reportType != null) {
                  // Goes through updateLongTermReportUserConfig, so an enabled report is also
                  // registered with the manager right away, not only recorded in the map.
                  updateLongTermReportUserConfig(new LongTermReportUserConfig(reportType, longTermEnabled));
               }
            }

            // report type not in node save with a default false
            for (Map.Entry<String, ReportTypeDto> entry : USER_CONFIG_LONG_TERM_REPORTS.entrySet()) {
               ReportTypeDto reportType = entry.getValue();
               // putIfAbsent keeps any value just loaded and fills only the gaps, with disabled.
               longTermReportUserConfigMap.putIfAbsent(reportType, new LongTermReportUserConfig(reportType, false));
            }
            return null;
         });
      } catch (PropNodeStoreException e) {
         LOGGER.error("Failed to read long term report user configurations from prop node store", e);
         return;
      }

      // Writes the completed set back, so reports known to the map but missing from the store
      // become explicit false entries.
      saveLongTermReportUserConfigs();
   }


   /**
    * Read-only variant that needs no service instance. It returns only stored entries with known
    * keys and adds no defaults, so on a fresh store the list is empty.
    */
   public static List<LongTermReportUserConfig> loadLongTermReportUserConfigs(PropNodeStore propNodeStore) {
      ValidationUtils.checkNull(propNodeStore);
      try {
         return propNodeStore.perform(root -> {
            List<LongTermReportUserConfig> configs = new ArrayList<>();

            PropNode longTermReportsNode = root.getOrAddChild(LONG_TERM_REPORTS_NODE);
            for (PropNode longTermReportNode : longTermReportsNode.getChildren()) {
               String reportKey = longTermReportNode.getName();
               boolean longTermEnabled = longTermReportNode.getBoolean(LONG_TERM_ENABLED_PROP, false);
               ReportTypeDto reportType = USER_CONFIG_LONG_TERM_REPORTS.get(reportKey);
               if (reportType != null) {
                  configs.add(new LongTermReportUserConfig(reportType, longTermEnabled));
               }
            }
            return configs;
         });
      } catch (PropNodeStoreException e) {
         LOGGER.error("Failed to read long term report user configurations from prop node store", e);
      }
      // Reached only when the store read failed; a failed read and a store with no entries both
      // give an empty list.
      return Collections.emptyList();
   }

   /**
    * Writes the map's current entries in display-name order. A write failure is logged, and the
    * in-memory switches stay as they are.
    */
   private void saveLongTermReportUserConfigs() {
      try {
         propNodeStore.perform(root -> {
            // The whole node is replaced, so the stored set always mirrors the map and any stale
            // keys vanish.
            PropNode longTermReportsNode = root.addOrReplaceChild(LONG_TERM_REPORTS_NODE);
            for (LongTermReportUserConfig conf : longTermReportUserConfigMap.values()) {
               // Never null: the map only ever holds report types that are values of the bimap,
               // because both load and update filter on it.
               String reportKey = USER_CONFIG_LONG_TERM_REPORTS.inverse().get(conf.getReportType());
               PropNode longTermReportNode = longTermReportsNode.addOrReplaceChild(reportKey);
               longTermReportNode.putBoolean(LONG_TERM_ENABLED_PROP, conf.isEnabled());
            }
            return null;
         });
      } catch (PropNodeStoreException e) {
         LOGGER.error("Failed to write long term report user configurations into prop node store", e);
      }
   }

   /**
    * Registers this instance with the job class first, so the very first firing already has a
    * target.
    */
   @SuppressWarnings("unchecked")
   private void startTimer() {
      CheckForCompletedLongTermProcessingTaskJob.serverFlowLongTermReportConfigServiceImpl = this;

      try {
         // A random UUID in the name keeps job and trigger identities unique in the group, even if
         // several instances schedule on the same scheduler.
         String jobName = CheckForCompletedLongTermProcessingTaskJob.class + "-" + UUID.randomUUID().toString();
         String groupName = "FlowLongTermReport";
         // Quartz cron fields: second 0 of every minute, any day.
         String cronString = "0 0/1 * * * ?";

         Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, groupName).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
         JobDetail jobDetail = JobBuilder.newJob(CheckForCompletedLongTermProcessingTaskJob.class).withIdentity(jobName, groupName).build();
         if (scheduler != null) {
            scheduler.scheduleJob(jobDetail, trigger);
            // Stored only after scheduling succeeds, so shutdown deletes a job only when one
            // exists.
            timerJobKey = jobDetail.getKey();
         }
      } catch (SchedulerException e1) {
         LOGGER.error("unable to schedule long term job", e1);
      } catch (Exception e1) {
         LOGGER.error("unable to schedule long term job", e1);
      }
   }

   /**
    * Called as nodes finish long-term processing. The value is read by isAllNodesDoneProcessing to
    * decide whether dashboard results for the current interval end can be sent.
    */
   @Override
   public void setLastEndTimeProcessed(NodeId nodeId, long lastEndTimeProcessed) {
      LOGGER.info("nodeId: " + getNodeNameAndId(nodeId) + ", " + new Date(lastEndTimeProcessed));
      nodeLastEndTimeProcessed.put(nodeId, lastEndTimeProcessed);
   }

   /*
    * This function will:
    * 1.) Get the current time
    * 2.) Find the equivilant endTime that long term processing would look for based on the last completed timer
    * 3.) Check the state of all nodes that are currently started, returns true only if all are equal to the lastEndTimeProcessed
    */
   boolean isAllNodesDoneProcessing() {
      // Works out the interval end the nodes are expected to have reached now, using the same
      // 300000 ms interval as the timed query.
      long currentTime = timeService.getCurrentTimeMillis();
      Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(currentTime, 300000L);
      long lastEndTimeProcessed = startAndEndTime.getSecond();

      // Snapshot copy, so updates arriving during the loop do not mix old and new values for
      // different nodes.
      Map<NodeId, Long> currentStateOfNodeLastEndTimeProcessed = new HashMap<>(nodeLastEndTimeProcessed);

      boolean isAllNodesDoneProcessing = true;
      boolean isSomethingStarted = false;
      // Only STARTED nodes count. Stopped or starting nodes are neither waited for nor counted as
      // done.
      for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {
         if (NodeState.STARTED.equals(nodeInfo.getState())) {
            isSomethingStarted = true;
            Long nodeLastEndTimeProcessed = currentStateOfNodeLastEndTimeProcessed.get(nodeInfo.getNodeId());
            // The stored Long is unboxed for the comparison, so the check is numeric. A node that
            // has never reported (null) counts as not done.
            if (nodeLastEndTimeProcessed == null || nodeLastEndTimeProcessed != lastEndTimeProcessed) {
               String timeProcessing;
               if (nodeLastEndTimeProcessed == null)
                  timeProcessing = "nodeLastEndTimeProcessed: null, lastEndTimeProcessed: " + new Date(lastEndTimeProcessed);
               else
                  timeProcessing = "nodeLastEndTimeProcessed: " + new Date(nodeLastEndTimeProcessed) +
                        ", lastEndTimeProcessed: " + new Date(lastEndTimeProcessed);

               LOGGER.debug(() -> "node is not done processing long term report: " + getNodeNameAndId(nodeInfo.getNodeId()) + " - " + timeProcessing);
               isAllNodesDoneProcessing = false;
            }
         }
      }
      // Example: nodes A and B started, A reported T and B reported T minus 300000, so false. When
      // both report T, true. With no started node it is false, so nothing is dispatched.
      return isSomethingStarted && isAllNodesDoneProcessing;
   }

   /**
    * Runs every minute, but sends at most one round per interval end. When all nodes are done, it
    * queries each request that has listeners and marks the end time as dispatched. Until then it
    * retries on the next firing.
    */
   private void executeTimedDashboardQuery() {
      Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(timeService.getCurrentTimeMillis(), 300000L);
      long queryEndTime = startAndEndTime.getSecond();

      NodeFlowLongTermReportConfigOperationalInfo operationalInfo = null;

      // no reason to continue if this time has already been processed
      if (lastEndTimeProcessed.get() == queryEndTime && hasProcessedLastEndTimeProcessed.get())
         return;

      // A new interval end has arrived since the last dispatch, so the flag is reset and this end
      // time becomes eligible.
      if (lastEndTimeProcessed.get() != queryEndTime && hasProcessedLastEndTimeProcessed.get()) {
         hasProcessedLastEndTimeProcessed.set(false);
      }

      LOGGER.debug("number of active requests: {}", () -> requestEventDispatcherMap.size());

      // The map is concurrent, so requests added or removed during the loop do not break
      // iteration.
      for (Map.Entry<ServerFlowDashboardRequest, EventDispatcher<NFSystemDashboardListener>> entry : requestEventDispatcherMap.entrySet()) {
         EventDispatcher<NFSystemDashboardListener> requestEventDispatcher = entry.getValue();
         ServerFlowDashboardRequest serverFlowDashboardRequest = entry.getKey();
         // Dispatchers with no listeners are skipped, and since only listened-to requests mark the
         // time, the end time stays open when none exist.
         if (requestEventDispatcher.getListenerCount() > 0) {
            LOGGER.debug(() -> "requestEventDispatcher: " + requestEventDispatcher.getListenerCount() + ", " + serverFlowDashboardRequest);
            // Checked per request, so a node falling behind mid-loop stops the remaining requests
            // for this run.
            if (isAllNodesDoneProcessing()) {
               // NOTE: must do this here since if operational info needs to be set / filters changed
               //       the state here should move forward so this queryEndTime is not used again
               lastEndTimeProcessed.set(queryEndTime);

               // Fetched once per run and shared by all requests, so every listener in the run
               // sees the same resolved configs.
               if (operationalInfo == null)
                  operationalInfo = getLatestOperationalInfo();

               hasProcessedLastEndTimeProcessed.set(true);

               // A restricted user's view access decides the device set. Null means no
               // restriction.
               String restrictedViewAccessUsername = serverFlowDashboardRequest.getRestrictedViewAccessUsername();
               Set<DeviceSerial> deviceSerialsToQueryFor = null;
               if (restrictedViewAccessUsername != null) {
                  try {
                     UserDeviceAccess userDeviceAccess = userAccountManager.getUserDeviceAccess(restrictedViewAccessUsername);
                     // An empty view list is kept as an empty set, which differs from null (no
                     // restriction).
                     if (userDeviceAccess.getEffectiveAllViewAccess())
                        // null means all devices
                        deviceSerialsToQueryFor = null;
                     else
                        deviceSerialsToQueryFor = userDeviceAccess.getViewDevices();
                  } catch (NoSuchUserException e) {
                     LOGGER.error("User not available, " + restrictedViewAccessUsername, e);
                     // An unknown user skips only this request. The others in the run still get
                     // results.
                     continue;
                  }
               }

               executeDashboardQuery(requestEventDispatcher.getDispatchingProxy(), serverFlowDashboardRequest,
                                     deviceSerialsToQueryFor, queryEndTime, operationalInfo);
            }
         }
      }
   }

   /*
    * Execute the dashboard query as part of an extrenal call
    */
   @Override
   public void executeDashboardQuery(NFSystemDashboardListener listener,
                                     ServerFlowDashboardRequest serverFlowDashboardRequest,
                                     Set<DeviceSerial> deviceSerialsToQueryFor) {
      // Requests with their own end time are answered for that interval. Otherwise the current
      // five-minute interval end is used, matching the timed query.
      Long queryEndTime = serverFlowDashboardRequest.getQueryEndTime();
      if (queryEndTime == null) {
         queryEndTime = NFUtils.getStartAndEndTime(timeService.getCurrentTimeMillis(), 300000L).getSecond();
      }
      executeDashboardQuery(listener, serverFlowDashboardRequest,
                            deviceSerialsToQueryFor, queryEndTime, getLatestOperationalInfo());
   }


   /**
    * Shared by timed and external calls. It copies the device set, reduces the interface map to
    * site-tagged devices, and looks up NBAR names when the application group is requested. It then
    * runs the time series, the standard definitions and the different-source definitions, each
    * with its own flex search.
    */
   public void executeDashboardQuery(NFSystemDashboardListener listener,
                                     ServerFlowDashboardRequest serverFlowDashboardRequest,
                                     Set<DeviceSerial> deviceSerialsToQueryFor,
                                     long queryEndTime,
                                     NodeFlowLongTermReportConfigOperationalInfo operationalInfo) {
      NFSystemDashboardDuration duration = serverFlowDashboardRequest.getDuration();
      NFDataDirectionMatchType direction = serverFlowDashboardRequest.getDirection();
      Set<ReportTypeDto> reports = serverFlowDashboardRequest.getReports();
      String searchFilter = serverFlowDashboardRequest.getFlexSearch();
      Map<ReportTypeDto, String> reportsToFlexSearch = serverFlowDashboardRequest.getReportsToFlexSearch();
      // Treated as empty, so every report falls back to the request-wide search below.
      if (reportsToFlexSearch == null)
         reportsToFlexSearch = new HashMap<>();

      // A copy keeps the filters built below independent of the caller's set. null still means all
      // devices.
      Set<DeviceSerial> localDeviceSerialsToQueryFor = null;
      if (deviceSerialsToQueryFor != null)
         localDeviceSerialsToQueryFor = new HashSet<>(deviceSerialsToQueryFor);

      DeviceToInterfaceInfoMap.Builder pfrV3ReducedDeviceToInterfaceInfoMapBuilder = new DeviceToInterfaceInfoMap.Builder();

      // only keep devices with a site tag
      DeviceToInterfaceInfoMap fullDeviceToInterfaceInfoMap = operationalInfo.getDeviceToInterfaceInfoMap();
      // Keeps only devices with at least one SITE tag; this reduced map is what gets sent with
      // requests for definitions that need an interface map.
      Set<Map.Entry<DeviceSerial, InterfaceInfoMap>> entrySet = fullDeviceToInterfaceInfoMap.entrySetDeviceSerial();
      for (Map.Entry<DeviceSerial, InterfaceInfoMap> entry : entrySet) {
         if (userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(entry.getKey()), EntityTag.EntityTagType.SITE).size() > 0) {
            pfrV3ReducedDeviceToInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(entry.getKey(),
                                                                                  fullDeviceToInterfaceInfoMap.getFromDeviceSerial(entry.getKey()));
         }
      }

      DeviceToInterfaceInfoMap pfrV3ReducedDeviceToInterfaceInfoMap = pfrV3ReducedDeviceToInterfaceInfoMapBuilder.build();

      Map<String, Set<Integer>> combinedNbarNameToIdMap = new HashMap<>();
      Map<ByteBuffer, String> combinedNbarIdToNameMap = new HashMap<>();

      // Only an explicit APPLICATION_GROUP entry triggers the NBAR lookup and the time series. A
      // null report set runs all definitions but skips both.
      if (reports != null && reports.contains(ReportTypeDto.APPLICATION_GROUP)) {
         List<DeviceSerial> queryForAllIfNull = null;
         // Covers the single millisecond before the end time, on all nodes: the null device list
         // is labeled as "query for all".
         NodeFlowNbarQueryTaskRequest nodeFlowNbarQueryTaskRequest = new NodeFlowNbarQueryTaskRequest(queryEndTime - 1, queryEndTime, queryForAllIfNull);
         UUID requestId = serverNodeDistributionService.generateRequestId();
         List<NFNbarQueryResult> nbarResult = serverNodeDistributionService.process(requestId, nodeFlowNbarQueryTaskRequest, NFNbarQueryResult.class);
         for (NFNbarQueryResult nodeResult : nbarResult) {
            // Node maps are merged with putAll, so for a key present on several nodes the node
            // later in the result list wins.
            combinedNbarNameToIdMap.putAll(nodeResult.getCombinedNbarNameToIdMap());
            combinedNbarIdToNameMap.putAll(nodeResult.getCombinedNbarIdToNameMap());
         }
      }

      if (reports != null && reports.contains(ReportTypeDto.APPLICATION_GROUP)) {
         String flexSearchForReport = reportsToFlexSearch.get(ReportTypeDto.APPLICATION_GROUP);
         // Precedence: the per-report search from the request, then the request-wide search, then
         // "". alterFilter therefore always receives a non-null string from here.
         if (flexSearchForReport == null)
            flexSearchForReport = searchFilter != null ? searchFilter : "";
         executeApplicationGroupTimeSeriesReport(listener, localDeviceSerialsToQueryFor, queryEndTime, flexSearchForReport, combinedNbarNameToIdMap, combinedNbarIdToNameMap);
      }

      // calling for standard dashboards, no time series is required
      for (NFSystemDashboardReportDefinition dashboardReportDefinition : systemReportDefinitions) {
         // A null report set means every definition runs.
         if (reports != null && !reports.contains(dashboardReportDefinition.getReportType())) {
            continue;
         }
         String flexSearchForReport = reportsToFlexSearch.get(dashboardReportDefinition.getReportType());
         if (flexSearchForReport == null)
            flexSearchForReport = searchFilter != null ? searchFilter : "";
         executeSystemDashboardReport(dashboardReportDefinition, operationalInfo, duration, queryEndTime, direction, listener, localDeviceSerialsToQueryFor, flexSearchForReport, pfrV3ReducedDeviceToInterfaceInfoMap, combinedNbarNameToIdMap, combinedNbarIdToNameMap);
      }

      // calling for dashboards with different source data, no time series is required
      for (NFSystemDashboardReportDefinition dashboardReportDefinition : systemDashReportDefsWithDiffSourceData) {
         if (reports != null && !reports.contains(dashboardReportDefinition.getReportType())) {
            continue;
         }
         String flexSearchForReport = reportsToFlexSearch.get(dashboardReportDefinition.getReportType());
         if (flexSearchForReport == null)
            flexSearchForReport = searchFilter != null ? searchFilter : "";
         executeSystemDashboardWithDifferentData(dashboardReportDefinition, operationalInfo, duration, queryEndTime, direction, listener, localDeviceSerialsToQueryFor, flexSearchForReport, pfrV3ReducedDeviceToInterfaceInfoMap, combinedNbarNameToIdMap, combinedNbarIdToNameMap);
      }
   }

   /**
    * Picks the definition's resolved filter, applies any direction override, lets alterFilter
    * replace the filter, and dispatches by processing style: rest-key reports use merged
    * node-level totals, the others use the two-phase top-K.
    */
   private void executeSystemDashboardReport(NFSystemDashboardReportDefinition dashboardReportDefinition, NodeFlowLongTermReportConfigOperationalInfo operationalInfo, NFSystemDashboardDuration duration, long queryEndTime, NFDataDirectionMatchType direction, NFSystemDashboardListener listener, Set<DeviceSerial> deviceSerialsToQueryFor, String searchFilter, DeviceToInterfaceInfoMap pfrV3ReducedDeviceToInterfaceInfoMap, Map<String, Set<Integer>> combinedNbarNameToIdMap, Map<ByteBuffer, String> combinedNbarIdToNameMap) {
      ValidationUtils.checkNull(dashboardReportDefinition);
      ValidationUtils.checkNull(operationalInfo);
      ResolvedLongTermReportConfigFilter resolvedFilter = operationalInfo.getSystemDashReprotResolvedConfigFilterDirectionMap().get(dashboardReportDefinition);

      // Written into the definition itself before the filter is built, because alterFilter reads
      // the definition's direction when mapping the search to input or output interfaces.
      if (direction != null) {
         dashboardReportDefinition.setDataDirectionMatchType(direction);
      }

      // Null from alterFilter means nothing needed changing, so the precomputed filter is kept.
      ResolvedLongTermReportConfigFilter alterResolvedFilter = alterFilter(dashboardReportDefinition, searchFilter, deviceSerialsToQueryFor, queryEndTime, resolvedFilter, combinedNbarNameToIdMap, combinedNbarIdToNameMap);
      if (alterResolvedFilter != null)
         resolvedFilter = alterResolvedFilter;

      if (dashboardReportDefinition.getFlexReportDefinition().isRestKeyProcessing()) {
         executeSystemDashboardReportWithRestKeyProcessing(dashboardReportDefinition, duration, queryEndTime, listener, pfrV3ReducedDeviceToInterfaceInfoMap, resolvedFilter);
      } else {
         executeSimpleSystemDashboardReport(dashboardReportDefinition, duration, queryEndTime, listener, pfrV3ReducedDeviceToInterfaceInfoMap, resolvedFilter);
      }

   }

   /**
    * Same flow as executeSystemDashboardReport, except that two report types reuse the resolved
    * filter of the standard report they draw their data from.
    */
   private void executeSystemDashboardWithDifferentData(NFSystemDashboardReportDefinition dashboardReportDefinition,
                                                        NodeFlowLongTermReportConfigOperationalInfo operationalInfo,
                                                        NFSystemDashboardDuration duration,
                                                        long queryEndTime,
                                                        NFDataDirectionMatchType direction,
                                                        NFSystemDashboardListener listener,
                                                        Set<DeviceSerial> deviceSerialsToQueryFor,
                                                        String searchFilter,
                                                        DeviceToInterfaceInfoMap pfrV3ReducedDeviceToInterfaceInfoMap,
                                                        Map<String, Set<Integer>> combinedNbarNameToIdMap,
                                                        Map<ByteBuffer, String> combinedNbarIdToNameMap) {
      ResolvedLongTermReportConfigFilter resolvedFilter = operationalInfo.getSystemDashReprotResolvedConfigFilterDirectionMap().get(dashboardReportDefinition);
      // APPLICATION_GROUP takes COMBINED_APPLICATION's filter and AVC_GROUP_ISSUES takes
      // AVC_ISSUES's. If that standard definition is absent, the plain lookup result is kept.
      if (ReportTypeDto.APPLICATION_GROUP.equals(dashboardReportDefinition.getReportType())) {
         NFSystemDashboardReportDefinition nfSystemDashboardReportDefinition = operationalInfo.getSystemReportDefinitionMap().get(ReportTypeDto.COMBINED_APPLICATION);
         if (nfSystemDashboardReportDefinition != null) {
            resolvedFilter = operationalInfo.getSystemDashReprotResolvedConfigFilterDirectionMap().get(nfSystemDashboardReportDefinition);
         }
      } else if (ReportTypeDto.AVC_GROUP_ISSUES.equals(dashboardReportDefinition.getReportType())) {
         NFSystemDashboardReportDefinition nfSystemDashboardReportDefinition = operationalInfo.getSystemReportDefinitionMap().get(ReportTypeDto.AVC_ISSUES);
         if (nfSystemDashboardReportDefinition != null) {
            resolvedFilter = operationalInfo.getSystemDashReprotResolvedConfigFilterDirectionMap().get(nfSystemDashboardReportDefinition);
         }
      }

      if (direction != null) {
         dashboardReportDefinition.setDataDirectionMatchType(direction);
      }

      ResolvedLongTermReportConfigFilter alterResolvedFilter = alterFilter(dashboardReportDefinition, searchFilter, deviceSerialsToQueryFor, queryEndTime, resolvedFilter, combinedNbarNameToIdMap, combinedNbarIdToNameMap);
      if (alterResolvedFilter != null)
         resolvedFilter = alterResolvedFilter;

      if (dashboardReportDefinition.getFlexReportDefinition().isRestKeyProcessing()) {
         executeSystemDashboardReportWithRestKeyProcessing(dashboardReportDefinition, duration, queryEndTime, listener, pfrV3ReducedDeviceToInterfaceInfoMap, resolvedFilter);
      } else {
         executeSimpleSystemDashboardReport(dashboardReportDefinition, duration, queryEndTime, listener, pfrV3ReducedDeviceToInterfaceInfoMap, resolvedFilter);
      }
   }

   /**
    * Two phases. Nodes start a top-K process, the 10 best keys are retrieved, and the process is
    * ended. The device level is then queried for just those keys. Merged results go to the
    * listener as device entries for bandwidth utilization, or as system entries otherwise. Any
    * failure is logged and the report is skipped.
    */
   private void executeSimpleSystemDashboardReport(NFSystemDashboardReportDefinition dashboardReportDefinition,
                                                   NFSystemDashboardDuration duration,
                                                   long queryEndTime,
                                                   NFSystemDashboardListener listener,
                                                   DeviceToInterfaceInfoMap pfrV3ReducedDeviceToInterfaceInfoMap,
                                                   ResolvedLongTermReportConfigFilter resolvedFilter) {
      try {
         ImmutablePair<InfoElement<?>, InfoElement<?>> sortPair = getSortPair(dashboardReportDefinition.getReportType());
         // Going through a HashSet removes duplicates, so a report whose two sort metrics are the
         // same asks for one sort id.
         List<InfoElementId> sortByInfoElementIds = new ArrayList<InfoElementId>(new HashSet<>(Arrays.asList(sortPair.getFirst().getId(), sortPair.getSecond().getId())));
         UUID requestId = serverNodeDistributionService.generateRequestId();
         // Separate from the request id: this id names the top-K process on the nodes across the
         // start, retrieve and end calls.
         UUID topKProcessId = UUID.randomUUID();
         DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = null;
         // The reduced interface map is sent only when the definition's key makers take one;
         // otherwise null.
         if (dashboardReportDefinition.isRequiresDeviceToInterfaceInfoMap()) deviceToInterfaceInfoMap = pfrV3ReducedDeviceToInterfaceInfoMap;

         NodeFlowDashboardNodeLevelRequest nodeLevelRequest = new NodeFlowDashboardNodeLevelRequest(duration, dashboardReportDefinition, queryEndTime, resolvedFilter, deviceToInterfaceInfoMap, sortByInfoElementIds);
         List<NodeFlowTopKStartResult> startResults = serverNodeDistributionService.process(requestId,
                                                                                            new NodeFlowTopKStartRequest(topKProcessId, nodeLevelRequest),
                                                                                            NodeFlowTopKStartResult.class);

         List<List<ImmutablePair<FlexDataEntry, FlexIntervalData>>> topRecords;
         try {
            int maxRecordCount = TOP_N;
            boolean enableDetailedTopKLogging = false;
            boolean enableSummaryTopKLogging = true;
            String reportName = String.format("SimpleSystemDashboard-%s", dashboardReportDefinition.getFlexReportDefinition().getReportName());
            // Summary logging on, detailed logging off; the report name tags those log lines.
            topRecords = FlowTopKUtils.retrieveTopK(serverNodeDistributionService, reportName, topKProcessId, startResults, maxRecordCount, enableDetailedTopKLogging, enableSummaryTopKLogging, null);
         } finally {
            // In finally, so the nodes are told to end the top-K process even if retrieval throws.
            serverNodeDistributionService.process(serverNodeDistributionService.generateRequestId(), new NodeFlowTopKEndRequest(topKProcessId));
         }

         // Keys from all top lists are pooled; a key ranked in several lists is queried once.
         Set<FlexDataEntry> topKeys = new HashSet<>();
         for (List<ImmutablePair<FlexDataEntry, FlexIntervalData>> records : topRecords) {
            for (ImmutablePair<FlexDataEntry, FlexIntervalData> record : records) {
               topKeys.add(record.getFirst());
            }
         }

         // With no top keys the listener gets no update for this report in this run.
         if (topKeys.isEmpty()) {
            return;
         }
         UUID deviceRequestId = serverNodeDistributionService.generateRequestId();
         // Device-level data is requested only for the top keys, with the same filter as the node
         // phase.
         List<NFSystemDashboardDeviceLevelResult> deviceLevelResults = serverNodeDistributionService.process(deviceRequestId,
                                                                                                              new NodeFlowDashboardDeviceLevelRequest(duration, dashboardReportDefinition, queryEndTime, topKeys, resolvedFilter, null),
                                                                                                              NFSystemDashboardDeviceLevelResult.class);
         FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
         ServerFlowDashboardDeviceLevelResult deviceLevelRunningTotalResult = processDeviceLevelResult(dashboardReportDefinition.getReportType(),
                                                                                                       dashboardReportDefinition,
                                                                                                       deviceLevelResults,
                                                                                                       flexFlowOptionsManager);
         // Bandwidth utilization is keyed by device and interface, so it gets the device sender
         // with interface names; all other reports use system entries.
         if (ReportTypeDto.BANDWIDTH_UTILIZATION.equals(dashboardReportDefinition.getReportType())) {
            sendDeviceFlexEntry(listener, deviceLevelRunningTotalResult, dashboardReportDefinition);
         } else {
            sendSystemFlexEntry(listener, deviceLevelRunningTotalResult, flexFlowOptionsManager, dashboardReportDefinition);
         }
      } catch (Exception e) {
         LOGGER.error("failed to get system dashboard data for " + dashboardReportDefinition.getReportType(), e);
      }
   }

   /**
    * Rest-key reports skip top-K: every node returns its aggregate, the results are summed here,
    * and sendRestData ranks them.
    */
   private void executeSystemDashboardReportWithRestKeyProcessing(NFSystemDashboardReportDefinition dashboardReportDefinition, NFSystemDashboardDuration duration, long queryEndTime, NFSystemDashboardListener listener, DeviceToInterfaceInfoMap pfrV3ReducedDeviceToInterfaceInfoMap, ResolvedLongTermReportConfigFilter resolvedFilter) {
      DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = null;
      if (dashboardReportDefinition.isRequiresDeviceToInterfaceInfoMap()) deviceToInterfaceInfoMap = pfrV3ReducedDeviceToInterfaceInfoMap;
      NodeFlowDashboardNodeLevelRequest nodeFlowDashboardNodeLevelRequest = new NodeFlowDashboardNodeLevelRequest(duration, dashboardReportDefinition, queryEndTime, resolvedFilter, deviceToInterfaceInfoMap);
      UUID requestId = serverNodeDistributionService.generateRequestId();
      List<NFSystemDashboardNodeLevelResult> nodeLevelResults = serverNodeDistributionService.process(requestId,
                                                                                                      nodeFlowDashboardNodeLevelRequest,
                                                                                                      NFSystemDashboardNodeLevelResult.class);
      ServerFlowDashboardNodeLevelResult nodeLevelRunningTotalResult = processNodeLevelResult(dashboardReportDefinition.getReportType(),
                                                                                              dashboardReportDefinition,
                                                                                              nodeLevelResults);
      // Null means no node returned a result, so nothing is sent.
      if (nodeLevelRunningTotalResult == null) {
         return;
      }
      sendRestData(listener, dashboardReportDefinition, nodeLevelRunningTotalResult);
   }

   /**
    * Builds a 24-hour egress time series of application groups across all permitted devices and
    * sends it to the listener. Search problems narrow the data to nothing rather than widening it.
    */
   private void executeApplicationGroupTimeSeriesReport(NFSystemDashboardListener listener, Set<DeviceSerial> localDeviceSerialsToQueryFor, long queryEndTime, String searchFilter, Map<String, Set<Integer>> combinedNbarNameToIdMap, Map<ByteBuffer, String> combinedNbarIdToNameMap) {
      ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.APPLICATION_GROUP);
      TotalDataSortBy totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
      NFDataDirectionMatchType dataDirectionMatchType = NFDataDirectionMatchType.EGRESS; // this report is always EGRESS
      // last 24 hours
      long endTime = queryEndTime;
      // Example: an end time of 86400000 ms gives a start time of 0, one day earlier.
      long startTime = endTime - Duration.ofDays(1).toMillis();
      // always all devices
      DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
      String selectedInterfaceName = null;
      List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = Arrays.asList(reportDefinition.getFlowTechnologyTypeDefinition());
      DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = new DeviceToInterfaceInfoMap();
      LiveActionPerformanceInfoService liveActionPerformanceInfoServiceImpl = new LiveActionPerformanceInfoServiceImpl();

      // Starts from all configured devices and intersects them with the caller's set when one is
      // given; null keeps all devices.
      Set<DeviceSerial> allDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
      if (localDeviceSerialsToQueryFor != null)
         allDeviceSerials.retainAll(localDeviceSerialsToQueryFor);

      List<Filter> filters = new ArrayList<>();
      try {
         // Evaluated against the caller's device set, so entities outside the user's view are not
         // matched.
         FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(searchFilter, localDeviceSerialsToQueryFor);

         // make core filters
         NFReportJobTagFilterSetup nfJobTagFilterSetup = NFJobFlexFilterUtils.createFilterEntritiesFilter(flexFilterEntry.getFilterEntities(),
                                                                                                          NFFlowInterface.INPUT_OR_OUTPUT,
                                                                                                          hierarchyModel,
                                                                                                          historicalDeviceInfoService,
                                                                                                          true);
         FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = nfJobTagFilterSetup.getFastExporterIdInterfaceFilter();
         // Always restricted to egress flows. An exporter-interface filter from the search is
         // added when it exists.
         filters.add(new DirectionFilter(NFDataDirection.EGRESS));
         if (fastExporterIdInterfaceFilter != null) {
            filters.add(fastExporterIdInterfaceFilter);
         } else if (flexFilterEntry.isReducedVisibility()) {
            // Reduced visibility with no exporter filter drops the egress filter and accepts
            // nothing. Application filters are still appended, but the combined filter matches no
            // data.
            filters.clear();
            filters.add(new AcceptNoneFilter());
         }

         // Application names and groups from the search become filters through the NBAR maps
         // gathered earlier.
         filters.addAll(createApplicationFilters(ReportTypeDto.APPLICATION_GROUP, searchFilter, combinedNbarNameToIdMap, combinedNbarIdToNameMap, flexFilterEntry));
      } catch (Exception ex) {
         LOGGER.info("invalid filter expression for timeseries. clearing filters and accepting none", ex);
         // Any evaluation error replaces everything with accept-none, so a bad search yields an
         // empty series rather than unfiltered data.
         filters.clear();
         filters.add(new AcceptNoneFilter());
      }

      NFFlexTaskFilterSetup nfFlexTaskFilterSetup = new NFFlexTaskFilterSetup(new MultipleFilter(filters),
                                                                              deviceToInterfaceInfoMap,
                                                                              reportDefinition);

      // next get the time series data itself
      NFFlexTimeSeriesAggregationTask task = new NFFlexTimeSeriesAggregationTask(UUID.randomUUID(),
                                                                                 reportDefinition,
                                                                                 totalDataSortBy,
                                                                                 dataDirectionMatchType,
                                                                                 flowTechnologyTypeDefinitions,
                                                                                 startTime,
                                                                                 endTime,
                                                                                 deviceSerial,
                                                                                 new ArrayList<>(allDeviceSerials),
                                                                                 selectedInterfaceName,
                                                                                 true,
                                                                                 FlowBinDuration.AUTO,
                                                                                 TOP_N,
                                                                                 "",
                                                                                 null,
                                                                                 null,
                                                                                 nfFlexTaskFilterSetup,
                                                                                 deviceToInterfaceInfoMap,
                                                                                 null,
                                                                                 null,
                                                                                 serverNodeDistributionService,
                                                                                 longTermReportConfigurationManager,
                                                                                 displayFilterManager, nodeManager,
                                                                                 historicalDeviceInfoService,
                                                                                 liveActionPerformanceInfoServiceImpl);
      // Runs synchronously on this thread; the getters below read its results.
      task.call();
      NFTimeSeriesGrabResult timeSeriesResult = NFTimeSeriesGrabResult.newInstance(task.getTopNTotalData(),
                                                                                   task.getMetadata(),
                                                                                   task.getFlexDatasets(),
                                                                                   task.getFlexTotalDatasets(),
                                                                                   new HashMap<>(),
                                                                                   new FlexFlowOptionsManager(),
                                                                                   1L,
                                                                                   task.getBinInterval(),
                                                                                   task.getUserMessage(),
                                                                                   new ArrayList<>());
      // The report type, window and result reach the listener through the time series callback
      // rather than updateFlexResult.
      listener.updateFlexTimeSeries(ReportTypeDto.APPLICATION_GROUP, startTime, endTime, timeSeriesResult);
   }

   /**
    * Returns a replacement filter, or null to keep the resolved one. Four stages run in order:
    * search handling for one group of types, site-to-IP handling for PFR loss, delay and jitter, a
    * device-only restriction, then generic search handling. Every replacement keeps the original
    * config and exporter ids when a resolved filter exists.
    */
   private ResolvedLongTermReportConfigFilter alterFilter(NFSystemDashboardReportDefinition definition, String searchFilter, Set<DeviceSerial> deviceSerialsToQueryFor, long endTime, ResolvedLongTermReportConfigFilter resolvedFilter, Map<String, Set<Integer>> combinedNbarNameToIdMap, Map<ByteBuffer, String> combinedNbarIdToNameMap) {
      ResolvedLongTermReportConfigFilter newResolvedFilter = null;

      boolean isSpecializedSearch = false;
      boolean isApplicationFilter = false;
      if (searchFilter != null && !searchFilter.isEmpty()) {
         isApplicationFilter = searchFilter.contains("flow.app");
      }

      // First stage, for PFR TCA, utilization, application and issue reports with a non-empty
      // search.
      if (searchFilter != null && !searchFilter.isEmpty() && (
            ReportTypeDto.PFR_TCA_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_BY_SERVICE_PROVIDER.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_BY_SITE_PAIR.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_ALL.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_ALL.equals(definition.getReportType())
                  || ReportTypeDto.APP_GROUP_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.APP_GROUP_BY_SP.equals(definition.getReportType())
                  || ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.SITE_UTILIZATION_BY_SP.equals(definition.getReportType())
                  || ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.SP_UTILIZATION_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.APPLICATION_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.AVC_GROUP_ISSUES.equals(definition.getReportType())
                  || ReportTypeDto.COMBINED_APPLICATION.equals(definition.getReportType())
                  || ReportTypeDto.AVC_ISSUES.equals(definition.getReportType())
                  || ReportTypeDto.AVC_HOST.equals(definition.getReportType())
                  || ReportTypeDto.PERFMON_SSRC_JITTER.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_BY_SITE_PAIR_AND_SERVICE_PROVIDER.equals(definition.getReportType())
                  || ReportTypeDto.PFR_TCA_BY_SITE_PAIR_APP_GROUP.equals(definition.getReportType())
      )) {
         isSpecializedSearch = true;
         try {
            LOGGER.debug("searchFilter: {}", searchFilter);
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(searchFilter, deviceSerialsToQueryFor);
            LOGGER.debug("filterEntities: {}", () -> flexFilterEntry.getFilterEntities());
            LOGGER.debug("filterElementChains: {}", () -> flexFilterEntry.getFilterElementChains().size());
            LOGGER.debug("filterElementChains: {}", () -> flexFilterEntry.getFilterElementChains());

            NFReportJobTagFilterSetup nfReportJobTablFilterSetup = NFJobFlexFilterUtils.createFilterEntritiesFilter(flexFilterEntry.getFilterEntities(),
                                                                                                                    NFFlowInterface.INPUT_OR_OUTPUT,
                                                                                                                    hierarchyModel,
                                                                                                                    historicalDeviceInfoService,
                                                                                                                    true);
            Filter filter = null;
            // The search named entities but none resolved to exporter interfaces, so nothing can
            // match and all data is refused.
            if (flexFilterEntry.getFilterEntities().size() > 0 && nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() == null) {
               filter = new AcceptNoneFilter();
            } else if (nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() == null && flexFilterEntry.isReducedVisibility()) {
               filter = new AcceptNoneFilter();
            } else {
               // Filters are combined: the caller's devices, the entity interfaces from the
               // search, the precomputed filter, and application filters for every type except
               // AVC_HOST.
               List<Filter> filters = new ArrayList<Filter>();
               if (deviceSerialsToQueryFor != null) {
                  Set<ExporterId> exporterIdsToQueryFor = new HashSet<>();
                  for (DeviceSerial deviceSerial : deviceSerialsToQueryFor) {
                     exporterIdsToQueryFor.add(ExporterId.fromDeviceSerial(deviceSerial));
                  }
                  Filter deviceSerialsToQueryForFilter = new FastExporterIdInterfaceFilter(new HashMap<>(), exporterIdsToQueryFor);
                  filters.add(deviceSerialsToQueryForFilter);
               }

               if (nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() != null) {
                  filters.add(nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter());
               }

               if (resolvedFilter != null && resolvedFilter.getFilter() != null) {
                  filters.add(resolvedFilter.getFilter());
               }

               if (!ReportTypeDto.AVC_HOST.equals(definition.getReportType())) {
                  filters.addAll(createApplicationFilters(definition.getReportType(), searchFilter, combinedNbarNameToIdMap, combinedNbarIdToNameMap, flexFilterEntry));
               }

               filter = new MultipleFilter(filters);
            }

            // Without a resolved filter, the definition's config is wrapped fresh with an empty
            // exporter id set.
            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), filter, true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), filter, true, resolvedFilter.getFilterExporterIds());
            }

         } catch (Exception e) {
            // Evaluation errors swap in an accept-none filter, so a broken search shows no data
            // rather than all data.
            LOGGER.info("error: " + e.getMessage() + " - setting the filter to ingore all data");

            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), new AcceptNoneFilter(), true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), new AcceptNoneFilter(), true, resolvedFilter.getFilterExporterIds());
            }
         }
      }

      // if we have a searchFilter on the site and it is for pfr, we have to convert the tag=Site to an ip set
      if (searchFilter != null && !searchFilter.isEmpty() && (
            ReportTypeDto.PFR_LOSS_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.PFR_DELAY_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.PFR_JITTER_BY_SITE.equals(definition.getReportType())
                  || ReportTypeDto.PFR_LOSS_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_DELAY_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_JITTER_BY_APP_GROUP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_LOSS_BY_SP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_DELAY_BY_SP.equals(definition.getReportType())
                  || ReportTypeDto.PFR_JITTER_BY_SP.equals(definition.getReportType())

      )) {
         // Second stage, for the PFR loss, delay and jitter reports. These cannot filter on the
         // site tag directly, so the search's site values are turned into a display filter over
         // the sites' IP ranges.
         isSpecializedSearch = true;
         try {
            NFDisplayFilter flexSearchFilter = null;

            LOGGER.debug("searchFilter: {}", searchFilter);
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(searchFilter, deviceSerialsToQueryFor);

            Set<String> sites = new HashSet<>();

            // Values of the combined, source and destination site elements are collected from
            // every chain.
            List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();
            for (FlexFilterElementChain flexFilterElementChain : filterElementChains) {
               Set<FlexFilterElement<?>> flexFilterElements = flexFilterElementChain.getFlexFilterElements();
               for (FlexFilterElement<?> flexFilterElement : flexFilterElements) {
                  if (SnmpInfoElements.LIVEACTION_SITE_COMBINED.equals(flexFilterElement.getInfoElement())
                        || SnmpInfoElements.LIVEACTION_DESTINATION_SITE.equals(flexFilterElement.getInfoElement())
                        || SnmpInfoElements.LIVEACTION_SOURCE_SITE.equals(flexFilterElement.getInfoElement())) {
                     sites.add(flexFilterElement.getValue().toString());
                  }
               }
            }

            // when no site maps to an ip range, accept no data
            boolean isInvalidSiteIpMapping = true;
            // One site with IP ranges is enough to continue. Example: sites A and B where only B
            // has ranges continues; a search with no site values at all refuses everything.
            for (String site : sites) {
               EntityTag siteTag = EntityTag.newSiteInstance(site);
               if (userDefinedEntityProperties.getIpRangesForSite(siteTag).size() > 0) {
                  isInvalidSiteIpMapping = false;
                  break;
               }
            }

            Filter filter = null;
            if (isInvalidSiteIpMapping) {
               filter = new AcceptNoneFilter();
            } else {
               // make core filters
               LOGGER.debug("filterEntities: {}", flexFilterEntry::getFilterEntities);
               LOGGER.debug("filterElementChains: {}", flexFilterEntry::getFilterElementChains);

               // Built with an empty custom application resolver and empty port assignments and
               // direction ANY, so only the search's own terms shape the display filter.
               NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(historicalDeviceInfoService,
                                                                                        configManager,
                                                                                        new SimpleCustomApplicationResolver(new CustomApplication[0]),
                                                                                        new PortAssignmentsManagerImpl(new PortAssignment[0]),
                                                                                        userDefinedEntityProperties,
                                                                                        appGroupProperties,
                                                                                        userIdManager,
                                                                                        serverNodeDistributionService,
                                                                                        pxGridSessionStorageManager,
                                                                                        NFDataDirectionMatchType.ANY);
               // The query scope uses the report's end time and the caller's devices, so option
               // values resolve for that interval and device set.
               flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(new OptionsQueryScope(endTime, deviceSerialsToQueryFor), "flexSearchString", flexFilterEntry);
               ResolvedNFDisplayFilter resolvedDisplayFilter = displayFilterManager.getResolvedNetflowDisplayFilterIgnoreInterfaceResolution(flexSearchFilter,
                                                                                                                                              timeService.getCurrentTimeMillis(), null);
               List<Filter> filters = new ArrayList<Filter>();
               if (deviceSerialsToQueryFor != null) {
                  Set<ExporterId> exporterIdsToQueryFor = new HashSet<>();
                  for (DeviceSerial deviceSerial : deviceSerialsToQueryFor) {
                     exporterIdsToQueryFor.add(ExporterId.fromDeviceSerial(deviceSerial));
                  }
                  Filter deviceSerialsToQueryForFilter = new FastExporterIdInterfaceFilter(new HashMap<>(), exporterIdsToQueryFor);
                  filters.add(deviceSerialsToQueryForFilter);
               }
               // The display filter is always added; the precomputed filter joins it only when one
               // exists.
               if (resolvedFilter != null && resolvedFilter.getFilter() != null) {
                  filters.add(resolvedFilter.getFilter());
                  filters.add(new DisplayNetFlowFilter(resolvedDisplayFilter));
               } else {
                  filters.add(new DisplayNetFlowFilter(resolvedDisplayFilter));
               }
               filter = new MultipleFilter(filters);
            }

            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), filter, true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), filter, true, resolvedFilter.getFilterExporterIds());
            }
         } catch (Exception e) {
            LOGGER.info("error: " + e.getMessage() + " - setting the filter to ingore all data");

            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), new AcceptNoneFilter(), true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), new AcceptNoneFilter(), true, resolvedFilter.getFilterExporterIds());
            }
         }
      }

      // if we have device specific filter create a filter for devices
      if (newResolvedFilter == null && deviceSerialsToQueryFor != null) {
         // Third stage: no search stage produced a filter but the caller is device-restricted, so
         // the devices become an exporter filter combined with the precomputed one.
         Set<ExporterId> exporterIdsToQueryFor = new HashSet<>();
         for (DeviceSerial deviceSerial : deviceSerialsToQueryFor) {
            exporterIdsToQueryFor.add(ExporterId.fromDeviceSerial(deviceSerial));
         }
         Filter filter = new FastExporterIdInterfaceFilter(new HashMap<>(), exporterIdsToQueryFor);

         if (resolvedFilter == null) {
            newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), filter, true, new HashSet<>());
         } else {
            List<Filter> filters = new ArrayList<Filter>();
            filters.add(filter);
            filters.add(resolvedFilter.getFilter());
            newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), new MultipleFilter(filters), true, resolvedFilter.getFilterExporterIds());
         }
      }

      // Fourth stage, the generic search. It runs only when no stage produced a filter, which
      // means no device set was given and neither specialized branch matched. The empty string
      // callers substitute for "no search" also enters here.
      if (newResolvedFilter == null && searchFilter != null && !isSpecializedSearch) {
         try {
            LOGGER.debug("searchFilter: {}", searchFilter);
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(searchFilter, deviceSerialsToQueryFor);
            LOGGER.debug("filterEntities: {}", () -> flexFilterEntry.getFilterEntities());
            LOGGER.debug("filterElementChains: {}", () -> flexFilterEntry.getFilterElementChains().size());
            LOGGER.debug("filterElementChains: {}", () -> flexFilterEntry.getFilterElementChains());

            // make core filters
            NFDataDirectionMatchType dataDirectionMatchType = definition.getDataDirectionMatchType();
            NFFlowInterface direction = NFFlowInterface.INPUT_OR_OUTPUT;

            // The definition's direction picks the interface side: egress means output interfaces,
            // ingress means input, anything else means either.
            if (NFDataDirectionMatchType.EGRESS.equals(dataDirectionMatchType)) {
               direction = NFFlowInterface.OUTPUT;
            } else if (NFDataDirectionMatchType.INGRESS.equals(dataDirectionMatchType)) {
               direction = NFFlowInterface.INPUT;
            }
            NFReportJobTagFilterSetup nfReportJobTablFilterSetup = NFJobFlexFilterUtils.createFilterEntritiesFilter(flexFilterEntry.getFilterEntities(),
                                                                                                                    direction,
                                                                                                                    hierarchyModel,
                                                                                                                    historicalDeviceInfoService,
                                                                                                                    true);
            Filter filter = null;
            // Same rules as the first stage: named entities without interfaces, or reduced
            // visibility without an exporter filter, refuse all data.
            if (flexFilterEntry.getFilterEntities().size() > 0 && nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() == null) {
               filter = new AcceptNoneFilter();
            } else if (nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() == null && flexFilterEntry.isReducedVisibility()) {
               filter = new AcceptNoneFilter();
            } else {
               List<Filter> filters = new ArrayList<Filter>();
               if (deviceSerialsToQueryFor != null) {
                  Set<ExporterId> exporterIdsToQueryFor = new HashSet<>();
                  for (DeviceSerial deviceSerial : deviceSerialsToQueryFor) {
                     exporterIdsToQueryFor.add(ExporterId.fromDeviceSerial(deviceSerial));
                  }
                  Filter deviceSerialsToQueryForFilter = new FastExporterIdInterfaceFilter(new HashMap<>(), exporterIdsToQueryFor);
                  filters.add(deviceSerialsToQueryForFilter);
               }

               if (nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter() != null) {
                  filters.add(nfReportJobTablFilterSetup.getFastExporterIdInterfaceFilter());
               }

               if (resolvedFilter != null && resolvedFilter.getFilter() != null) {
                  filters.add(resolvedFilter.getFilter());
               }

               if (!ReportTypeDto.AVC_HOST.equals(definition.getReportType())) {
                  filters.addAll(createApplicationFilters(definition.getReportType(), searchFilter, combinedNbarNameToIdMap, combinedNbarIdToNameMap, flexFilterEntry));
               }

               filter = new MultipleFilter(filters);
            }

            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), filter, true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), filter, true, resolvedFilter.getFilterExporterIds());
            }

         } catch (Exception e) {
            LOGGER.info("error: " + e.getMessage() + " - setting the filter to ingore all data");

            if (resolvedFilter == null) {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(new ResolvedLongTermReportConfig(definition.getLongTermReportConfig()), new AcceptNoneFilter(), true, new HashSet<>());
            } else {
               newResolvedFilter = new ResolvedLongTermReportConfigFilter(resolvedFilter.getLongTermReportConfig(), new AcceptNoneFilter(), true, resolvedFilter.getFilterExporterIds());
            }
         }
      }
      // Null only when no stage applied: for example an empty search with no device restriction on
      // a specialized report type.
      return newResolvedFilter;
   }

   /**
    * Turns application terms of the search into flow filters, for application-related report types
    * only. Other types get an empty list.
    */
   private List<Filter> createApplicationFilters(ReportTypeDto reportTypeDto, String searchFilter, Map<String, Set<Integer>> combinedNbarNameToIdMap, Map<ByteBuffer, String> combinedNbarIdToNameMap, FlexFilterEntry flexFilterEntry) {
      List<Filter> filters = new ArrayList<>();
      // only application related reports get application filters
      if (ReportTypeDto.APPLICATION_GROUP.equals(reportTypeDto) ||
            ReportTypeDto.AVC_GROUP_ISSUES.equals(reportTypeDto) ||
            ReportTypeDto.COMBINED_APPLICATION.equals(reportTypeDto) ||
            ReportTypeDto.AVC_ISSUES.equals(reportTypeDto) ||
            ReportTypeDto.PERFMON_SSRC_JITTER.equals(reportTypeDto) ||
            ReportTypeDto.APP_GROUP_BY_SITE.equals(reportTypeDto) ||
            ReportTypeDto.APP_GROUP_BY_SP.equals(reportTypeDto) ||
            ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP.equals(reportTypeDto) ||
            ReportTypeDto.SITE_UTILIZATION_BY_SP.equals(reportTypeDto) ||
            ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP.equals(reportTypeDto) ||
            ReportTypeDto.SP_UTILIZATION_BY_SITE.equals(reportTypeDto)) {

         NFDisplayFilterApplicationNameResolver appNameResolver = new NFDisplayFilterApplicationNameResolver(customApplicationResolver,
                                                                                                             portAssignmentsManager,
                                                                                                             historicalDeviceInfoService,
                                                                                                             appGroupProperties,
                                                                                                             serverNodeDistributionService);

         List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();
         for (FlexFilterElementChain flexFilterElementChain : filterElementChains) {
            for (FlexFilterElement<?> flexFilterElement : flexFilterElementChain.getFlexFilterElements()) {
               List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries = appNameResolver.resolveNameToNFDisplayFilterEntries(flexFilterElement, combinedNbarNameToIdMap, combinedNbarIdToNameMap, null);

               // A term contributes only when it resolves to exactly one entry marked for
               // filtering. Ambiguous or non-filtering terms are ignored rather than narrowing the
               // data.
               if (resolveNameToNFDisplayFilterEntries.size() == 1 && resolveNameToNFDisplayFilterEntries.get(0).getFilterOnSet().contains(FilterOn.FILTER)) {
                  filters.addAll(resolveNameToNFDisplayFilterEntries.get(0).getFilters());
               }
            }
         }
      }
      return filters;

   }

   /**
    * Ranks merged node totals and sends them. Two-key reports use a two-axis aggregation, one-key
    * reports a one-axis sort. Each listener call gets its own copy of a fresh options manager.
    */
   private void sendRestData(NFSystemDashboardListener listener, NFSystemDashboardReportDefinition systemReportDefinition, ServerFlowDashboardNodeLevelResult nodeLevelRunningTotalResult) {
      if (systemReportDefinition.getFlexReportDefinition().isRestKeyProcessing()) {
         // The two-key path sends the same top list in both list slots of the update.
         if (RestKeyProcessing.TWO_KEY.equals(systemReportDefinition.getFlexReportDefinition().getRestKeyProcessing())) {
            // NOTE: create the new flex flow manager that the listener will use
            FlexFlowOptionsManager newflexFlowOptionsManager = new FlexFlowOptionsManager();

            // NOTE: steps to get 2 keys are aggregate than sort results to top
            // NOTE: process the total flows in aggregate in single result
            Map<FlexDataEntry, FlexIntervalData> aggregatedPeriodResult = nodeLevelRunningTotalResult.getNodeLevelResult();
            ReportDefinition pairedReportDefinition = systemReportDefinition.getFlexReportDefinition();

            FlexInMemoryTwoAxisAggregationTask flexTwoAxisAggregationTask = new FlexInMemoryTwoAxisAggregationTask(new ApplicationGroupPropertiesImpl());
            List<FlexDataEntry> topBytes = flexTwoAxisAggregationTask.aggregate(nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime(), nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime(), pairedReportDefinition, aggregatedPeriodResult);
            List<SystemFlexEntry> topBytesSystemFlex = SystemFlexEntryUtils.createSystemFlexEntry(topBytes);
            LOGGER.debug(() -> "sending update to client: " +
                  systemReportDefinition.getReportType() + ", " +
                  new Date(nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime()) + ", " +
                  new Date(nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime()));
            listener.updateFlexResult(systemReportDefinition.getReportType(),
                                      nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime(), nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime(),
                                      new FlexFlowOptionsManager(newflexFlowOptionsManager),
                                      topBytesSystemFlex, topBytesSystemFlex);

         } else if (RestKeyProcessing.ONE_KEY.equals(systemReportDefinition.getFlexReportDefinition().getRestKeyProcessing())) {
            // NOTE: create the new flex flow manager that the listener will use
            FlexFlowOptionsManager newflexFlowOptionsManager = new FlexFlowOptionsManager();
            // NOTE:  steps to get one key aggregate for both and sort results one and two
            ReportDefinition reportDefinition = systemReportDefinition.getFlexReportDefinition();
            ReportTypeDto reportTypeDto = reportDefinition.getReportType();
            Map<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<>();

            List<SystemFlexEntry> topFirstSystemFlex = new ArrayList<>();
            // NOTE: get sort by and create report definition to be threaded and sorted
            TotalDataSortBy sortBy = getSortByForRest(reportTypeDto);
            // Falls back to the report's own default when no rest sort applies.
            if (sortBy == null) {
               sortBy = reportDefinition.getDefaultTotalDataSortBy();
            }
            // A renamed copy of the definition carries the chosen sort, so the shared definition's
            // default sort stays unchanged.
            ReportDefinition changedSortedReportDefinition = new ReportDefinition("changed-" + sortBy.getDisplayString(), reportDefinition);
            changedSortedReportDefinition.setDefaultTotalDataSortBy(sortBy);
            List<SystemFlexEntry> sortedBySystemFlex = processOneAxis(nodeLevelRunningTotalResult, changedSortedReportDefinition);
            topFirstSystemFlex.addAll(sortedBySystemFlex);
            // The datasets map is keyed by the info element of the sort metric, so the listener
            // knows which metric ordered the list.
            dataSets.put(changedSortedReportDefinition.getDefaultTotalDataSortBy().getInfoElementId(), sortedBySystemFlex);
            LOGGER.debug(() -> "sending update to client: " +
                  reportTypeDto + ", " +
                  new Date(nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime()) + ", " +
                  new Date(nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime()));
            // Two updates are sent for one-key reports: first the datasets map, then the same list
            // in both list slots.
            listener.updateFlexResult(reportTypeDto,
                                      nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime(), nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime(),
                                      new FlexFlowOptionsManager(newflexFlowOptionsManager),
                                      dataSets);
            listener.updateFlexResult(reportTypeDto,
                                      nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime(), nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime(),
                                      new FlexFlowOptionsManager(newflexFlowOptionsManager),
                                      topFirstSystemFlex, topFirstSystemFlex);
         }
      }
   }

   /**
    * Aggregates the merged node totals along one axis over the normalized window, then sorts the
    * entries by the info element of the definition's default sort.
    */
   private static List<SystemFlexEntry> processOneAxis(ServerFlowDashboardNodeLevelResult nodeLevelRunningTotalResult, ReportDefinition changedSortedReportDefinition) {
      Map<FlexDataEntry, FlexIntervalData> aggregatedPeriodResult = nodeLevelRunningTotalResult.getNodeLevelResult();
      List<SystemFlexEntry> topSystemFlex = new ArrayList<>();

      FlexInMemoryOneAxisAggregationTask flexOneAxisAggregationTask = new FlexInMemoryOneAxisAggregationTask(new ApplicationGroupPropertiesImpl());
      List<FlexDataEntry> topEntries = flexOneAxisAggregationTask.aggregate(nodeLevelRunningTotalResult.getNormalizedFullQueryStartTime(), nodeLevelRunningTotalResult.getNormalizedFullQueryEndTime(), changedSortedReportDefinition, aggregatedPeriodResult);
      topSystemFlex.addAll(SystemFlexEntryUtils.createSystemFlexEntryAndSort(topEntries, SnmpInfoElements.getInfoElement(changedSortedReportDefinition.getDefaultTotalDataSortBy().getInfoElementId())));

      return topSystemFlex;
   }

   /**
    * Folds the node results into one map. The first result supplies the window times and seeds the
    * map; later ones add new keys or aggregate into existing entries. An empty result list yields
    * null.
    */
   private ServerFlowDashboardNodeLevelResult processNodeLevelResult(ReportTypeDto reportTypeDto, NFSystemDashboardReportDefinition systemReportDefinition, List<NFSystemDashboardNodeLevelResult> nodeLevelResults) {
      ServerFlowDashboardNodeLevelResult nodeLevelRunningTotalResult = null;
      for (NFSystemDashboardNodeLevelResult nodeLevelResult : nodeLevelResults) {
         if (nodeLevelRunningTotalResult == null) {
            Map<FlexDataEntry, FlexIntervalData> aggregatePeriodResult = new HashMap<>();
            // A new map is created, but the FlexIntervalData values are the first node's objects,
            // and aggregation below mutates them in place.
            aggregatePeriodResult.putAll(nodeLevelResult.getNodeAggregatePeriodResult());
            nodeLevelRunningTotalResult = new ServerFlowDashboardNodeLevelResult(nodeLevelResult.getNodeId(), aggregatePeriodResult, nodeLevelResult.getNormalizedFullQueryStartTime(), nodeLevelResult.getNormalizedFullQueryEndTime());
            continue;
         }
         Map<FlexDataEntry, FlexIntervalData> runningTotalPeriodResult = nodeLevelRunningTotalResult.getNodeLevelResult();
         Map<FlexDataEntry, FlexIntervalData> newAggregatePeriodResult = nodeLevelResult.getNodeAggregatePeriodResult();
         for (Map.Entry<FlexDataEntry, FlexIntervalData> newAggregatePeriodResultEntry : newAggregatePeriodResult.entrySet()) {
            // A key seen first on a later node is adopted as is; one already present is combined
            // into the running value.
            FlexIntervalData runningTotalPeriodResultEntryDataFlexInterval = runningTotalPeriodResult.get(newAggregatePeriodResultEntry.getKey());
            if (runningTotalPeriodResultEntryDataFlexInterval == null) {
               runningTotalPeriodResultEntryDataFlexInterval = newAggregatePeriodResultEntry.getValue();
               runningTotalPeriodResult.put(newAggregatePeriodResultEntry.getKey(), runningTotalPeriodResultEntryDataFlexInterval);
            } else {
               runningTotalPeriodResultEntryDataFlexInterval.aggregateFlexIntervalData(newAggregatePeriodResultEntry.getValue());
            }
         }
      }
      return nodeLevelRunningTotalResult;
   }

   /**
    * Same folding as processNodeLevelResult, nested per exporter. It also merges every result's
    * options manager, including the first, into the caller's manager.
    */
   private ServerFlowDashboardDeviceLevelResult processDeviceLevelResult(ReportTypeDto reportTypeDto, NFSystemDashboardReportDefinition systemReportDefinition, List<NFSystemDashboardDeviceLevelResult> deviceLevelResults, FlexFlowOptionsManager flexFlowOptionsManager) {
      ServerFlowDashboardDeviceLevelResult deviceLevelRunningTotalResult = null;
      for (NFSystemDashboardDeviceLevelResult deviceLevelResult : deviceLevelResults) {
         // Merged before the null check, so the first result's options are kept too.
         if (deviceLevelResult.getFlexFlowOptionsManager() != null) {
            flexFlowOptionsManager.merge(deviceLevelResult.getFlexFlowOptionsManager());
         }
         if (deviceLevelRunningTotalResult == null) {
            Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResult = new HashMap<>();
            aggregatePeriodResult.putAll(deviceLevelResult.getAggregatePeriodResult());
            deviceLevelRunningTotalResult = new ServerFlowDashboardDeviceLevelResult(deviceLevelResult.getNodeId(), aggregatePeriodResult, deviceLevelResult.getDataStartTime(), deviceLevelResult.getDataEndTime(), deviceLevelResult.getNormalizedFullQueryStartTime(), deviceLevelResult.getNormalizedFullQueryEndTime());
            continue;
         }
         Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> runningTotalPeriodResult = deviceLevelRunningTotalResult.getDeviceLevelResult();
         Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> newAggregatePeriodResult = deviceLevelResult.getAggregatePeriodResult();
         for (Map.Entry<ExporterId, Map<FlexDataEntry, FlexIntervalData>> newAggregatePeriodResultEntry : newAggregatePeriodResult.entrySet()) {
            Map<FlexDataEntry, FlexIntervalData> runningTotalPeriodResultEntryData = runningTotalPeriodResult.get(newAggregatePeriodResultEntry.getKey());
            if (runningTotalPeriodResultEntryData == null) {
               // An exporter seen for the first time adopts that node's inner map directly; later
               // nodes aggregate into it.
               runningTotalPeriodResult.put(newAggregatePeriodResultEntry.getKey(), newAggregatePeriodResultEntry.getValue());
               continue;
            }
            for (Map.Entry<FlexDataEntry, FlexIntervalData> newAggregatePeriodResultEntryData : newAggregatePeriodResultEntry.getValue().entrySet()) {
               FlexIntervalData runningTotalPeriodResultEntryDataFlexInterval = runningTotalPeriodResultEntryData.get(newAggregatePeriodResultEntryData.getKey());
               if (runningTotalPeriodResultEntryDataFlexInterval == null) {
                  runningTotalPeriodResultEntryDataFlexInterval = newAggregatePeriodResultEntryData.getValue();
                  runningTotalPeriodResultEntryData.put(newAggregatePeriodResultEntryData.getKey(), runningTotalPeriodResultEntryDataFlexInterval);
                  continue;
               }
               runningTotalPeriodResultEntryDataFlexInterval.aggregateFlexIntervalData(newAggregatePeriodResultEntryData.getValue());
            }
         }
      }
      return deviceLevelRunningTotalResult;
   }

   /**
    * Ranks device entries by out bytes and by total flows, top 10 each. It adds ifIndex-to-name
    * mappings for the devices in either list, so the client can label output interfaces.
    */
   private void sendDeviceFlexEntry(NFSystemDashboardListener listener, ServerFlowDashboardDeviceLevelResult deviceLevelRunningTotalResult, NFSystemDashboardReportDefinition systemReportDefinition) {
      FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
      Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> flexDeviceMap = new HashMap<>(deviceLevelRunningTotalResult.getDeviceLevelResult());

      List<FlexDataEntry> flexEntries = SystemFlexEntryUtils.createDeviceEntries(systemReportDefinition.getFlexReportDefinition(), flexDeviceMap);
      // Two independent rankings from the same entries; a device interface can appear in both
      // lists.
      List<FlexDataEntry> topBytes = SystemFlexEntryUtils.sortTopNDeviceEntry(flexEntries, SnmpInfoElements.OUT_BYTES, TOP_N);
      List<FlexDataEntry> topFlows = SystemFlexEntryUtils.sortTopNDeviceEntry(flexEntries, SnmpInfoElements.TOTAL_FLOWS_EXP, TOP_N);

      List<SystemFlexEntry> topBytesSystemFlex = SystemFlexEntryUtils.createSystemFlexEntry(topBytes);
      List<SystemFlexEntry> topFlowsSystemFlex = SystemFlexEntryUtils.createSystemFlexEntry(topFlows);

      Map<DeviceSerial, Map<String, String>> deviceMapping = new HashMap<>();
      // The lookup is cached per device, so a device in both lists is looked up once.
      buildInterfaceMap(deviceMapping, topBytesSystemFlex);
      buildInterfaceMap(deviceMapping, topFlowsSystemFlex);

      for (Map.Entry<DeviceSerial, Map<String, String>> deviceMappingEntry : deviceMapping.entrySet()) {
         DeviceSerial deviceSerial = deviceMappingEntry.getKey();
         // Keys are ifIndex strings, mapped for the output SNMP element under the ALL technology
         // type.
         FlexFlowOptionsMapper mapper = new FlexFlowOptionsMapper(SnmpInfoElements.OUTPUT_SNMP.getId(), deviceMappingEntry.getValue());
         flexFlowOptionsManager.addDevice(deviceSerial, FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), mapper);
      }
      LOGGER.debug(() -> "sending update to client: " +
            systemReportDefinition.getReportType() + ", " +
            new Date(deviceLevelRunningTotalResult.getNormalizedFullQueryStartTime()) +
            ", " +
            new Date(deviceLevelRunningTotalResult.getNormalizedFullQueryEndTime()));
      listener.updateFlexResult(systemReportDefinition.getReportType(),
                                deviceLevelRunningTotalResult.getNormalizedFullQueryStartTime(), deviceLevelRunningTotalResult.getNormalizedFullQueryEndTime(),
                                new FlexFlowOptionsManager(flexFlowOptionsManager),
                                topBytesSystemFlex, topFlowsSystemFlex);
   }

   /**
    * Ranks system entries by the report's two sort metrics, adds IP-to-name mappings for address
    * reports, and sends both lists with a copy of the merged options manager.
    */
   private void sendSystemFlexEntry(NFSystemDashboardListener listener, ServerFlowDashboardDeviceLevelResult deviceLevelRunningTotalResult, FlexFlowOptionsManager flexFlowOptionsManager, NFSystemDashboardReportDefinition systemReportDefinition) {
      Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> flexDeviceMap = new HashMap<>(deviceLevelRunningTotalResult.getDeviceLevelResult());

      List<SystemFlexEntry> systemFlexEntries = SystemFlexEntryUtils.createSystemFlexEntry(systemReportDefinition.getFlexReportDefinition(), flexDeviceMap);
      Pair<InfoElement<?>, InfoElement<?>> sortPair = getSortPair(systemReportDefinition.getReportType());
      InfoElement<?> sortOne = sortPair.getFirst();
      InfoElement<?> sortTwo = sortPair.getSecond();
      List<SystemFlexEntry> topSortOne = SystemFlexEntryUtils.sortTopNSystemFlexEntry(systemFlexEntries, sortOne, TOP_N);
      List<SystemFlexEntry> topSortTwo = SystemFlexEntryUtils.sortTopNSystemFlexEntry(systemFlexEntries, sortTwo, TOP_N);

      // create not found mapping
      if (ReportTypeDto.SRC_ADDRESS.equals(systemReportDefinition.getReportType()) || ReportTypeDto.DST_ADDRESS.equals(systemReportDefinition.getReportType())) {
         // Only the IPs in the two top lists get names resolved, for source and destination
         // address reports.
         Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(topSortOne, topSortTwo, ipAddressNameResolver);
         if (ipAddressToNameMap != null) {
            FlexFlowOptionsMapper originalMapping = flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_SRC_ADDR.getId());
            // Existing mappings are applied after the resolved names, so on a conflicting IP the
            // mapping already present wins.
            if (originalMapping != null)
               ipAddressToNameMap.putAll(originalMapping.getMapping());

            FlexFlowOptionsMapper mapping = new FlexFlowOptionsMapper(SnmpInfoElements.IPV4_SRC_ADDR.getId(), ipAddressToNameMap);
            // One mapping object serves both source and destination address elements.
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), mapping);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_DST_ADDR.getId(), mapping);
         }
      }

      LOGGER.debug(() -> "sending update to client: " +
            systemReportDefinition.getReportType() + ", " +
            systemFlexEntries.size() + ", " +
            ", " +
            new Date(deviceLevelRunningTotalResult.getNormalizedFullQueryStartTime()) +
            ", " +
            new Date(deviceLevelRunningTotalResult.getNormalizedFullQueryEndTime()));

      listener.updateFlexResult(systemReportDefinition.getReportType(),
                                deviceLevelRunningTotalResult.getNormalizedFullQueryStartTime(), deviceLevelRunningTotalResult.getNormalizedFullQueryEndTime(),
                                new FlexFlowOptionsManager(flexFlowOptionsManager),
                                topSortOne, topSortTwo);
   }

   /**
    * Joins the listener to the dispatcher for an equal request, creating it on first use. Throws
    * IllegalStateException after shutdown has begun.
    */
   @Override
   public void addListener(ServerFlowDashboardRequest serverFlowDashboardRequest,
                           NFSystemDashboardListener listener) {
      ValidationUtils.checkNull(listener, "NFSystemDashboardListener is null");
      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException("service is closed");
      }
      try {
         // The map lock makes get-or-create and remove-and-close atomic with each other, so a
         // listener is never added to a dispatcher that is being closed.
         synchronized (requestEventDispatcherMap) {
            EventDispatcher<NFSystemDashboardListener> eventDispatcher = requestEventDispatcherMap.get(serverFlowDashboardRequest);
            if (eventDispatcher == null) {
               eventDispatcher = EventDispatcher.makeDispatcher(NFSystemDashboardListener.class);
               requestEventDispatcherMap.put(serverFlowDashboardRequest, eventDispatcher);
            }
            eventDispatcher.addListener(listener);
            EventDispatcher<NFSystemDashboardListener> eventDispatcherFinal = eventDispatcher;
            LOGGER.debug(() -> "addListener. Remaining: " + serverFlowDashboardRequest + ", durationEventDispatcher: " + eventDispatcherFinal.getListenerCount());
         }
      } finally {
         // Released in finally, so shutdown can complete even when adding throws.
         shutdownSynchronizer.release();
      }
   }

   /**
    * Removes the listener. When none remain, the dispatcher is closed and dropped, so the timed
    * query stops running that request.
    */
   @Override
   public void removeListener(ServerFlowDashboardRequest serverFlowDashboardRequest,
                              NFSystemDashboardListener listener) {
      ValidationUtils.checkNull(listener, "NFSystemDashboardListener is null");
      if (!shutdownSynchronizer.acquire()) {
         throw new IllegalStateException("service is closed");
      }
      try {
         synchronized (requestEventDispatcherMap) {
            EventDispatcher<NFSystemDashboardListener> eventDispatcher = requestEventDispatcherMap.get(serverFlowDashboardRequest);
            if (eventDispatcher != null) {
               LOGGER.debug(() -> "before removeListener. Remaining: " + serverFlowDashboardRequest + ", durationEventDispatcher: " + eventDispatcher.getListenerCount());
               eventDispatcher.removeListener(listener);
               // Closing and removal happen together under the lock, so a concurrent addListener
               // creates a new dispatcher instead of reusing a closed one.
               if (eventDispatcher.getListenerCount() == 0) {
                  eventDispatcher.close();
                  requestEventDispatcherMap.remove(serverFlowDashboardRequest);
                  LOGGER.debug(() -> "removeListener. removed " + serverFlowDashboardRequest);
               } else {
                  LOGGER.debug(() -> "removeListener. Remaining: " + serverFlowDashboardRequest + ", durationEventDispatcher: " + eventDispatcher.getListenerCount());
               }
            }
         }
      } finally {
         shutdownSynchronizer.release();
      }
   }

   /**
    * Immutable snapshot in display-name order; later updates do not change it.
    */
   @Override
   public List<LongTermReportUserConfig> getLongTermReportUserConfigs() {
      return CollectionUtils.toImmutableList(longTermReportUserConfigMap.values());
   }

   /**
    * Looks up by stored key, such as "DEST_SITE_TRAFFIC". Returns null for keys outside the bimap.
    */
   @Override
   public LongTermReportUserConfig getLongTermReportUserConfig(String reportKey) {
      ReportTypeDto reportType = USER_CONFIG_LONG_TERM_REPORTS.get(reportKey);
      if (reportType != null) {
         return longTermReportUserConfigMap.get(reportType);
      }
      return null;
   }

   /**
    * Applies the switch to the manager and the map, then rewrites the whole stored node.
    */
   @Override
   public void updateLongTermReportUserConfigAndSave(LongTermReportUserConfig userConfig) {
      ValidationUtils.checkNull(userConfig);
      updateLongTermReportUserConfig(userConfig);
      saveLongTermReportUserConfigs();
   }

   /**
    * The block runs only when the synchronizer reports that it performed the shutdown. It deletes
    * the minute job, closes every dispatcher, detaches the config listener, then waits for running
    * add or remove calls.
    */
   public void shutdown() {
      if (shutdownSynchronizer.shutdown()) {
         // No key means scheduling failed or there was no scheduler, so there is nothing to
         // delete.
         if (timerJobKey != null) {
            try {
               scheduler.deleteJob(timerJobKey);
            } catch (SchedulerException e) {
               LOGGER.error("unable to unschedule long term job", e);
            }
         }
         for (EventDispatcher<NFSystemDashboardListener> eventDispatcher : requestEventDispatcherMap.values()) {
            eventDispatcher.close();
         }

         configManager.removeSdfConfigListener(longTermReportConfigurationManager);

         shutdownSynchronizer.waitForShutdown();
      }
   }

   /**
    * Registers or unregisters the report with the manager and records the switch. Report types
    * outside the bimap are ignored entirely.
    */
   private void updateLongTermReportUserConfig(LongTermReportUserConfig userConfig) {
      ValidationUtils.checkNull(userConfig);
      ReportTypeDto reportType = userConfig.getReportType();
      if (USER_CONFIG_LONG_TERM_REPORTS.containsValue(reportType)) {
         ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportType);
         // The config uses the current global flex search string and never falls back to accepting
         // all data.
         final LongTermReportConfig reportConfig = new LongTermReportConfig(reportType, reportDefinition,
                                                                            flexSearchString.get(),
                                                                            reportDefinition.getFlowTechnologyTypeDefinition(),
                                                                            false);
         if (userConfig.isEnabled()) {
            longTermReportConfigurationManager.addUserLongTermReportConfig(reportConfig);
         } else {
            longTermReportConfigurationManager.removeUserLongTermReportConfig(reportConfig);
         }
         // Recorded only after the manager has been updated, so the map reflects a switch the
         // manager has already applied.
         longTermReportUserConfigMap.put(reportType, userConfig);
      }
   }

   /**
    * Fills ifIndex-to-name maps for each entry's device. It prefers the live router's interface
    * configuration and falls back to the historical interface map; a device already in the map is
    * not looked up again.
    */
   private void buildInterfaceMap(Map<DeviceSerial, Map<String, String>> deviceMapping, List<SystemFlexEntry> entries) {
      for (SystemFlexEntry entry : entries) {
         DeviceSerial deviceSerial = entry.getAggregateEntry().getDeviceSerial();
         Map<String, String> interfaceMap = deviceMapping.get(deviceSerial);
         if (interfaceMap == null) {
            RouterMonitorModel routerMonitorModel = hierarchyModel.getRouter(deviceSerial);
            if (routerMonitorModel != null) {
               InterfaceConfiguration interfaceConfiguraiton = routerMonitorModel.getInterfaceConfiguration();
               if (interfaceConfiguraiton != null) {
                  interfaceMap = new HashMap<>();
                  // The ifIndex is stored as a string key; for example ifIndex 3 becomes "3",
                  // matching the string keys of the fallback map.
                  for (InterfaceInfoV3 info : interfaceConfiguraiton.getAllInterfaceInfoMap().values()) {
                     interfaceMap.put("" + info.getIfIndex(), info.getInterfaceName());
                  }
                  deviceMapping.put(deviceSerial, interfaceMap);
               }
            }
         }
         // No live router or no interface configuration, so the historical interface data is used
         // instead.
         if (interfaceMap == null) {
            interfaceMap = new HashMap<>();
            InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
            for (Map.Entry<String, ? extends InterfaceInfo> mapEntry : interfaceInfoMap.entrySetString()) {
               interfaceMap.put(mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
            }
            deviceMapping.put(deviceSerial, interfaceMap);
         }
      }
   }
}
