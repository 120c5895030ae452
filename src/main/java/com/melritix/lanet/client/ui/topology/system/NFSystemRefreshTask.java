/*
 * Runs one refresh of the system-wide flow view as a cancellable task. call() first takes all
 * configured devices and removes the hidden collapsed ones, then resolves any interface filter
 * entries into concrete per-flow entries by querying that interface's device. For historical
 * queries it next serves devices from their device caches where the cached settings match, and it
 * sends one batched grab request to the server for the devices that remain. Each device result
 * goes through processGrabResult, which feeds flows into the shared segment batch creator, records
 * status and counts down a latch sized to the number of queried devices. Once the latch opens,
 * trunk and end-point segments are built and published, and aggregate data by color mapping is
 * packed into the result. A cancel from another thread sets an atomic flag that is checked between
 * these steps.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.NFSyncServiceInvoker;
import com.melritix.lanet.client.core.netflow.command.device.NFCachedGrabTask;
import com.melritix.lanet.client.core.netflow.command.system.NFCallableTaskWaitCanceler;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemViewRefreshResult;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFSystemFlowColorMappingValuesMapper;
import com.melritix.lanet.client.core.netflow.event.NFSystemViewRefreshErrorEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemRefreshRequest;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.AbstractSystemViewFlowSegmentBatchCreator;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.MergedSystemViewFlowSegmentBatchCreator;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.UnmergedSystemViewFlowSegmentBatchCreator;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowSystemTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.system.NFSystemRefreshStatusProxy;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFSystemGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Processes an {@link NFSystemRefreshRequest}.
 *
 * @param <E> The general type of the segment batch creator to use, either unmerged or merged.
 *
 * @see MergedSystemViewFlowSegmentBatchCreator
 * @see UnmergedSystemViewFlowSegmentBatchCreator
 */
public class NFSystemRefreshTask<E extends AbstractSystemViewFlowSegmentBatchCreator>
        implements Cancellable<NFSystemViewRefreshResult>, ModelSubscriber {


    //  Defines a reason for which a flow segment batch is empty after resolving an interface filter
    private enum InterfaceFilterNoDataReason {
        /**
         * Each reason carries a weight, and assignInterfaceNoDataReason keeps the higher weight.
         * NONE has weight 0, so any other reason replaces it. POLLING_OFF, POLLING_ERROR and
         * DEVICE_DOES_NOT_EXIST share weight 1, so whichever of those is recorded first stays. For
         * example, POLLING_OFF followed by QUERY_ERROR ends as QUERY_ERROR, because 4 > 1.
         */
        NONE(0),
        POLLING_OFF(1),
        POLLING_ERROR(1),
        DEVICE_DOES_NOT_EXIST(1),
        NO_DATA(2),
        NO_MATCHES(3),
        QUERY_ERROR(4);

        /**
         * Only compared, never shown; the ordering of weights alone decides which reason's status
         * message resolveInterfaceFilter reports.
         */
        private final int weight;

        InterfaceFilterNoDataReason(int weight) {
            this.weight = weight;
        }

        public int getWeight() {
            return weight;
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One mapper instance shared by all tasks; it is passed to NFAggregationUtils when the color
     * mapping type is not DISPLAY_FILTER, to read the values of system flows.
     */
    private static final NFSystemFlowColorMappingValuesMapper SYSTEM_FLOW_MAPPER
            = new NFSystemFlowColorMappingValuesMapper();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * The request type decides whether device caches are kept (REFRESH_CACHED_DATA) or cleared
     * first. Its timestamp decides current versus historical querying in every step.
     */
    private final NFSystemRefreshRequest request;
    private final NFSystemCommandId commandId;
    private final NFSystemController netflowSystemController;
    private final NFSystemModel model;
    private final NFService nfService;
    private final NFServiceAsync nfServiceAsync;
    private final NFDisplayFilter origDisplayFilter;
    private final NFlowSetValue nFlowSetValue;
    /**
     * Shared accumulator for the whole refresh. Every processGrabResult call adds its device's
     * flows here, and segments, the flow id map and the flow technology map are all read back from
     * it, so flows of earlier devices remain when later devices are added.
     */
    private final E segmentBatchCreator;
    /**
     * Created in call() with one count per queried device and null before that, which is why every
     * countDown site and cancelCountDownLatch test for null first.
     */
    private CountDownLatch allGrabsCompletedLatch = null;
    /**
     * Volatile so the value read by updateModelSubscribers is the latest. It starts false and
     * becomes true after the first segment batch is handed to the controller.
     */
    private volatile boolean segmentEventFired = false;
    /**
     * DEVICE_INTERVAL keeps each device's own poll interval. Any other value replaces it with that
     * value's fixed interval in both query methods.
     */
    private final NFPollIntervals pollIntervalType;
    /**
     * Status proxy bound to this refresh's command id; every status, progress and cancel message
     * of this task goes through it.
     */
    private final NFSystemRefreshStatusProxy statusManager;


    // Collapsed topology elements; their hidden devices are excluded from the refresh.
    private final CollapsedTopologyElements collapsedTopologyElements;

    // People can cancel from any thread. Use this to make sure everything stops right away.
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Set only while the batched server request is running, so that cancel() called from another
     * thread can reach it. It is cleared after a successful response.
     */
    private volatile NFSyncServiceInvoker invoker;
    /**
     * Holds the most recent interface-filter grab task so that cancel() can stop it. It is
     * overwritten by each interface entry that resolveInterfaceFilter queries.
     */
    private NFCachedGrabTask deviceGrabTask;
    /**
     * Starts as the base aggregate map built in the constructor. With DISPLAY_FILTER color
     * mapping, call() adds byte and flow counts into its entries and returns this same map in the
     * result.
     */
    private LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>
            displayedAggregateData;


    /**
     * Private; instances come from newInstance, which picks the batch creator. Every argument is
     * passed to ValidationUtils.checkNull before any field is set.
     */
    private NFSystemRefreshTask(NFSystemRefreshRequest netflowSystemRequest,
                                NFSystemCommandId commandId,
                                NFSystemController netflowSystemController,
                                NFSystemModel model,
                                NFService nfService,
                                NFServiceAsync nfServiceAsync,
                                E segmentBatchCreator,
                                NFDisplayFilter displayFilter,
                                ColorMappingType colorMappingType,
                                NFResources.FlowDirectionalType flowDirectionalType,
                                NFlowSetValue nFlowSetValue,
                                NFPollIntervals queryPollInterval,
                                CollapsedTopologyElements collapsedTopologyElements) {
        ValidationUtils.checkNull(netflowSystemRequest);
        ValidationUtils.checkNull(commandId);
        ValidationUtils.checkNull(netflowSystemController);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);
        ValidationUtils.checkNull(segmentBatchCreator);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(flowDirectionalType);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(queryPollInterval);
        ValidationUtils.checkNull(collapsedTopologyElements);

        this.request = netflowSystemRequest;
        this.commandId = commandId;
        this.netflowSystemController = netflowSystemController;
        // Fetched once, so all status updates of this refresh go to the proxy registered for this
        // command id.
        this.statusManager = this.netflowSystemController.getStatusProxy(commandId);

        this.model = model;
        this.nfService = nfService;
        this.nfServiceAsync = nfServiceAsync;
        this.segmentBatchCreator = segmentBatchCreator;
        this.origDisplayFilter = displayFilter;
        this.nFlowSetValue = nFlowSetValue;
        this.pollIntervalType = queryPollInterval;
        // The color mapping type used for the aggregate map is read from the current system view
        // settings, not from the colorMappingType argument. The map is built from a copy of the
        // filter repository set together with the given display filter.
        final NFViewSettingsManager viewSettingsManager = this.model.getServices().getNFViewSettingsManager();
        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(
                NFViewId.getInstance(NFViewId.Type.SYSTEM));

        this.displayedAggregateData = NFAggregationUtils.getBaseColorMappingAggregateDataMap(
                viewSettings.getColorMappingType(),
                this.model.getServices().getFlowColorMappingManager(),
                this.model.getServices().getNFDisplayFilterManager().getRepositorySetCopy(),
                displayFilter);

        this.collapsedTopologyElements = collapsedTopologyElements;
    }


    /* Creates a new NFSystemRefreshTask with the appropriate batch creator based on the function parameters.
     */
    public static NFSystemRefreshTask<?> newInstance(NFSystemRefreshRequest netflowSystemRequest,
                                                     NFSystemCommandId commandId,
                                                     NFSystemControllerImpl netflowSystemController,
                                                     NFSystemModel model,
                                                     NFService nfService,
                                                     NFServiceAsync nfServiceAsync,
                                                     NFDisplayFilter displayFilter,
                                                     boolean useMergedFlows,
                                                     ColorMappingType colorMappingType,
                                                     NFResources.FlowDirectionalType flowDirectionalType,
                                                     NFlowSetValue nFlowSetValue,
                                                     NFPollIntervals queryPollInterval,
                                                     CollapsedTopologyElements collapsedTopologyElements) {
        // These stay null if there is no config manager or if a service throws
        // ServiceUnavailableException, and the batch creator then receives nulls for them.
        List<GenericNetworkObject> genericNetworkObjects = null;
        List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges  = null;

        try {
            final SdfConfigManager sdfConfigManager = model.getServices().getSdfConfigManager();

            if (sdfConfigManager != null) {
                genericNetworkObjects = sdfConfigManager.getGenericNetworkObjects();
                final AnnotationManager annotationManager = model.getServices().getAnnotationManager();
                userDefinedEdges = annotationManager.getUserDefinedEdges();
            }
        } catch (ServiceUnavailableException ignored) {
        }

        // Trunk links are taken from the controller's topology view as a map from each device
        // serial to its inter-device trunk links.
        final SystemTopologyModelView systemTopologyModelView
                = netflowSystemController.getSystemTopologyModelView();

        final Map<DeviceSerial, List<InterDeviceTrunkLink>> devicesTrunkLinksMap
                =  systemTopologyModelView.getAllInterDeviceTrunkLinks();

        // Create a map of Interfaces to their links to pass to segment batch creators.
        final Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap = new HashMap<>();

        // Each link is registered under both of its interfaces, so a flow seen on either end finds
        // the same link. For example, a link between interfaces A and B adds A→link and B→link. An
        // interface that appears in several links keeps the last one put.
        for (List<InterDeviceTrunkLink> deviceTrunkLinks : devicesTrunkLinksMap.values()) {
            for (InterDeviceTrunkLink deviceTrunkLink : deviceTrunkLinks) {
                InterfaceId interfaceId1 = deviceTrunkLink.getInterface1();
                interfacesToTrunkLinksMap.put(interfaceId1, deviceTrunkLink);
                InterfaceId interfaceId2 = deviceTrunkLink.getInterface2();
                interfacesToTrunkLinksMap.put(interfaceId2, deviceTrunkLink);
            }
        }

        // The merged creator also receives the flow directional type. The unmerged creator is
        // built without it, so that argument only matters when useMergedFlows is true.
        if (useMergedFlows) {
            final MergedSystemViewFlowSegmentBatchCreator segmentBatchCreator
                    = MergedSystemViewFlowSegmentBatchCreator.newInstance(model,
                    NFResources.EndPointType.IP_ADDRESS,
                    flowDirectionalType,
                    colorMappingType,
                    genericNetworkObjects,
                    userDefinedEdges,
                    collapsedTopologyElements,
                    interfacesToTrunkLinksMap);

            // The type parameter is inferred as the merged creator type here and as the unmerged
            // one below; callers see only NFSystemRefreshTask<?>.
            return new NFSystemRefreshTask<>(netflowSystemRequest,
                    commandId,
                    netflowSystemController,
                    model,
                    nfService,
                    nfServiceAsync,
                    segmentBatchCreator,
                    displayFilter,
                    colorMappingType,
                    flowDirectionalType,
                    nFlowSetValue,
                    queryPollInterval,
                    collapsedTopologyElements);
        }

        final UnmergedSystemViewFlowSegmentBatchCreator segmentBatchCreator
                = UnmergedSystemViewFlowSegmentBatchCreator.newInstance(model,
                NFResources.EndPointType.IP_ADDRESS,
                colorMappingType,
                genericNetworkObjects,
                userDefinedEdges,
                collapsedTopologyElements,
                interfacesToTrunkLinksMap);

        return new NFSystemRefreshTask<>(netflowSystemRequest,
                commandId,
                netflowSystemController,
                model,
                nfService,
                nfServiceAsync,
                segmentBatchCreator,
                displayFilter,
                colorMappingType,
                flowDirectionalType,
                nFlowSetValue,
                queryPollInterval,
                collapsedTopologyElements);
    }


    // Get all device serial numbers from the config manager.
    private Set<DeviceSerial> getAllDeviceSerials() {
        // Copied into a LinkedHashSet so call() gets its own set in the config manager's order,
        // which is the order devices are queried and logged.
        final SdfConfigManager sdfConfigManager = model.getServices().getSdfConfigManager();
        return new LinkedHashSet<>(sdfConfigManager.getDeviceSerials());
    }


    /**
     * Uses the controller's device serials, not the config manager's. Only the DEVICE cache type
     * is cleared, and devices with no model are skipped. call() runs this only when the request is
     * not REFRESH_CACHED_DATA.
     */
    private void clearAllDeviceCaches() {
        for (DeviceSerial deviceSerial : netflowSystemController.getDeviceSerials()) {
            final NFModel deviceModel = model.getDeviceModel(deviceSerial);

            if (deviceModel != null) {
                deviceModel.clearCache(new NFBasicCacheTypeKey(NFCacheType.DEVICE));
            }
        }
    }


    /**
     * May return null. Callers treat null as a device that no longer exists: they log a warning or
     * record DEVICE_DOES_NOT_EXIST.
     */
    private DeviceSettings getDeviceSettings(DeviceSerial deviceSerial) {
        final SdfConfigManager sdfConfigManager = model.getServices().getSdfConfigManager();
        return sdfConfigManager.getDeviceSettings(deviceSerial);
    }


    // A convenience method which queries device data from the device model cache.
    // The cached data is used only if its polling interval, display filter and flow technology types
    // match those of the query.
    private NFGrabCommandResult queryCacheDevice(DeviceSerial deviceSerial,
                                                 boolean isHistoricalQuery,
                                                 NFlowSetValue nFlowSetValue,
                                                 ResolvedNFDisplayFilter displayFilter,
                                                 long queryTime,
                                                 boolean isCurrentTime)
            throws InterruptedException, RejectedExecutionException, CancellationException, ExecutionException {
        // Polling stays false and the interval stays 0 unless settings are found, and a missing
        // device returns null at the end.
        boolean isNetflowPollingEnabled = false;
        long pollInterval = 0;
        final DeviceSettings deviceSettings = getDeviceSettings(deviceSerial);

        if (deviceSettings != null) {
            // NetFlow polling counts as enabled only when general polling is on, NetFlow polling
            // is on and the polling type is not NONE.
            isNetflowPollingEnabled = deviceSettings.isEnablePoll()
                    && deviceSettings.isEnableNetflowPoll()
                    && deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE;
            pollInterval = deviceSettings.getPollInterval();

            // A historical query goes on to the cache even when polling is off. A current query
            // with polling off returns null.
            if (isNetflowPollingEnabled || isHistoricalQuery) {
                // A chosen fixed interval overrides the device's interval. For example, a device
                // set to poll every 60 units gets the fixed interval instead unless
                // pollIntervalType is DEVICE_INTERVAL.
                if (pollIntervalType != NFPollIntervals.DEVICE_INTERVAL) {
                    pollInterval = pollIntervalType.getPollInterval();
                }

                // Only REFRESH_DATA and REFRESH_CACHED_DATA are handled; any other request type
                // throws IllegalArgumentException.
                switch (request.getType()) {
                    case REFRESH_DATA:
                    case REFRESH_CACHED_DATA:
                        final NFViewSettingsManager viewSettingsManager
                                = model.getServices().getNFViewSettingsManager();
                        final NFViewSettings viewSettings
                                = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
                        final String searchString = viewSettings.getSearchString();
                        final NFModel clientModel  = model.getDeviceModel(deviceSerial);

                        final NFDeviceCacheValue cachedValue;

                        //  If the query time is not positive, use the latest cached value.
                        if (queryTime <= 0) {
                            // The latest value is taken without the filter or technology
                            // arguments, but it still has to pass the equality checks below before
                            // it is used.
                            cachedValue = NFViewUtils.getLatestCachedDeviceValue(clientModel);
                        }

                        // If the query time is greater than 0, use it to query for the cached value
                        else {
                            // The cache lookup window is derived from the query time, the
                            // effective poll interval and the interval type, and the lookup also
                            // passes the filter, technology types, set value and search string.
                            Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(queryTime,
                                    pollInterval, pollIntervalType);

                            cachedValue = NFViewUtils.getCachedDeviceValue(clientModel,
                                    startAndEndTime.getFirst(),
                                    startAndEndTime.getSecond(),
                                    displayFilter,
                                    viewSettings.getSelectedFlowTechnologyTypes().stream()
                                            .map(FlowTechnologyTypeDefinition::getTechnologyType)
                                            .collect(Collectors.toSet()),
                                    nFlowSetValue,
                                    searchString);
                        }

                        // If the cached data is non-null, check whether the polling interval, filter and flow
                        // technology types match those of the query. If they do, return a result for the device
                        // using the cached data. Otherwise, return null so that the server is queried instead.
                        if (cachedValue != null) {
                            // The cached interval is measured as end time minus start time of the
                            // cached task return and must equal the effective interval exactly.
                            // For example, a cached start of 1000 and end of 61000 gives 60000,
                            // which matches only a poll interval of 60000.
                            final long cachedPollingInterval = cachedValue.getTaskReturn().getEndTime()
                                    - cachedValue.getTaskReturn().getStartTime();

                            if (cachedPollingInterval == pollInterval
                                    && displayFilter.equals(cachedValue.getFilter())
                                    && cachedValue.getFlowTechnologyTypes().equals(
                                    viewSettings.getSelectedFlowTechnologyTypes())) {
                                // A cached result is built from the cached task return, filter and
                                // technology types, and the caller handles it like a fresh grab
                                // result.
                                return NFGrabCommandResult.newCachedInstance(cachedValue.getTaskReturn(),
                                        cachedValue.getFilter(), cachedValue.getFlowTechnologyTypes());
                            }
                        }

                        // No usable cached data is available, so a new query is required.
                        return null;
                    default:
                        throw new IllegalArgumentException("Command request type \""
                                + request.getType() + "\" not supported.");
                }
            }
        } else {
            LOGGER.warn("Device settings not found for " + deviceSerial.getSerialString());
        }
        // Also reached when settings are missing or polling is off for a current query. call()
        // then leaves the device in the list sent to the server.
        return null;
    }


    /* Queries a single device for flow data using an interface filter and returns the result.
    Parameter isHistoricalQuery is true if the query time is set to a past time.
    Parameter isCurrentTime is set to true if querying for current flow data.
     */
    private NFGrabCommandResult queryDeviceWithInterfaceFilter(DeviceSerial deviceSerial,
                                                               boolean isHistoricalQuery,
                                                               NFlowSetValue nFlowSetValue,
                                                               NFDisplayFilter displayFilter,
                                                               long queryTime,
                                                               boolean isCurrentTime)
            throws InterruptedException, RejectedExecutionException, CancellationException, ExecutionException {
        // Mirrors queryCacheDevice's polling and interval rules, but performs a real grab for a
        // single device with a one-entry temporary filter.
        boolean isNetflowPollingEnabled = false;
        long pollInterval = 0;
        final DeviceSettings deviceSettings = getDeviceSettings(deviceSerial);

        if (deviceSettings != null) {
            isNetflowPollingEnabled = deviceSettings.isEnablePoll()
                    && deviceSettings.isEnableNetflowPoll()
                    && deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE;
            pollInterval = deviceSettings.getPollInterval();

            if (isNetflowPollingEnabled || isHistoricalQuery) {
                if (pollIntervalType != NFPollIntervals.DEVICE_INTERVAL) {
                    pollInterval = pollIntervalType.getPollInterval();
                }

                final DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(deviceSerial);
                NetFlowSource forceNetFlowSource = null;

                // The device's configured NetFlow source is forced only for current-time queries
                // on the device's own interval; otherwise null is passed.
                if (pollIntervalType == NFPollIntervals.DEVICE_INTERVAL && isCurrentTime) {
                    forceNetFlowSource = NFViewUtils.getNetflowSourcePollingType(model.getServices(), deviceSerial);
                }

                switch (request.getType()) {
                    case REFRESH_DATA:
                    case REFRESH_CACHED_DATA:
                        final NFViewSettingsManager viewSettingsManager
                                = model.getServices().getNFViewSettingsManager();
                        final NFViewSettings viewSettings
                                = viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));
                        final String searchString = viewSettings.getSearchString();

                        // Current-time requests use the no-cache grab variant, and historical
                        // requests use the regular initial instance. Both get the same arguments.
                        if (request.isCurrentTimestamp()) {
                            // Stored in the field before waiting so that cancel() from another
                            // thread can cancel this grab.
                            deviceGrabTask
                                    = NFCachedGrabTask.newInitialNoCacheInstance(model.getDeviceModel(deviceSerial),
                                    nfService,
                                    nfServiceAsync,
                                    displayFilter,
                                    searchString,
                                    deviceParams,
                                    nFlowSetValue,
                                    pollInterval,
                                    queryTime,
                                    pollIntervalType,
                                    forceNetFlowSource,
                                    viewSettings.getSelectedFlowTechnologyTypes());
                        } else {
                            deviceGrabTask
                                    = NFCachedGrabTask.newInitialInstance(model.getDeviceModel(deviceSerial),
                                    nfService,
                                    nfServiceAsync,
                                    displayFilter,
                                    searchString,
                                    deviceParams,
                                    nFlowSetValue,
                                    pollInterval,
                                    queryTime,
                                    pollIntervalType,
                                    forceNetFlowSource,
                                    viewSettings.getSelectedFlowTechnologyTypes());
                        }

                        // The waiter's isCanceled reads this task's shared cancel flag, so it sees
                        // a cancel made on any thread while it waits for the grab result.
                        return new NFCallableTaskWaitCanceler<NFGrabCommandResult>() {
                            @Override
                            public boolean isCanceled() {
                                return NFSystemRefreshTask.this.isCancelled.get();
                            }
                        }.getResult(deviceGrabTask);
                    default:
                        throw new IllegalArgumentException("Command request type \""
                                + request.getType() + "\" not supported.");
                }
            }
        } else {
            LOGGER.warn("Device settings not found for " + deviceSerial.getSerialString());
        }
        // Null here means settings were missing or polling was off for a current query, and
        // resolveInterfaceFilter records QUERY_ERROR for it.
        return null;
    }


    /**
     * Handles one device's entry from the batched server result. The error check looks at the
     * whole system result, so a failed batch reports against each device passed in. Errors are
     * sorted by their first throwable: interface filter resolution failure gives a
     * components-missing status, IOException gives an error status, and anything else is only
     * logged. Without error, non-empty entries are added to the batch creator and counted in a
     * success status; empty ones record success with zero flows. Segments are not published here;
     * call() does that after the latch opens.
     */
    private void processGrabResult(DeviceSerial deviceSerial,
                                   NFSystemGrabCommandResult nfSystemGrabCommandResult,
                                   NFDeviceTaskReturn nfDeviceTaskReturn) {
        // After a cancel the latch is drained fully, so call()'s await returns immediately, and no
        // status is recorded for the device.
        if (isCancelled.get()) {
            cancelCountDownLatch();
            return;
        }

        try {
            if (nfSystemGrabCommandResult.isError()) {
                final List<Throwable> errorList = nfSystemGrabCommandResult.getErrorList();

                // A null or empty error list records nothing for the device; it only counts down
                // the latch.
                if (errorList != null && errorList.size() > 0) {
                    if (errorList.get(0) instanceof InterfaceFilterResolutionException) {
                        statusManager.addInterfaceFilterComponentsMissingStatus();
                    } else if (errorList.get(0) instanceof IOException) {
                        statusManager.addErrorDeviceStatus(deviceSerial,
                                "A database IOException occcured",
                                segmentBatchCreator.getFlowCount());
                    } else {
                        for (Throwable throwable : errorList) {
                            LOGGER.error("An unexpected error occurred while executing a grab command",
                                    throwable);
                        }
                    }
                }
            } else {
                final List<NetFlowEntry> netFlowEntries = nfDeviceTaskReturn.getNetFlowEntries();

                if (!netFlowEntries.isEmpty()) {
                    final ResolvedNFDisplayFilter colorMappingDisplayFilter = nfSystemGrabCommandResult.getDisplayFilter();
                    // Match values are updated against the result's resolved filter before the
                    // flows are added, so the creator sees the color mapping matches.
                    FlowSegmentUtilities.updateNFEntryFilterMatchValues(colorMappingDisplayFilter, netFlowEntries);
                    final Map<String, InterfaceInfo> adjustedInterfaceInfoMap
                            = FlowSegmentUtilities.getAdjustedInterfaceInfoMap(deviceSerial, model.getServices());
                    final InterfaceInfoMap selectedInterfaceInfoMap = nfDeviceTaskReturn.getSelectedInterfaceInfoMap();

                    final int numSystemFlowsAdded
                            = segmentBatchCreator.addDeviceFlows(selectedInterfaceInfoMap,
                            adjustedInterfaceInfoMap,
                            netFlowEntries);
                    statusManager.addSuccessfulDeviceStatus(deviceSerial, numSystemFlowsAdded, true);
                } else {
                    statusManager.addSuccessfulDeviceStatus(deviceSerial, 0, false);
                }
            }
        } finally {
            // The finally block counts down exactly once per processed device, even if adding
            // flows throws, so one failing device cannot block the await in call().
            if (allGrabsCompletedLatch != null) {
                allGrabsCompletedLatch.countDown();
            }
        }
    }


    /**
     * Handles one NFGrabCommandResult, which call() supplies from the device cache. Unlike the
     * batched variant, a result without poll count data records a no-data status. When
     * updateSubscribers is true, it also builds segments and publishes them at once. call() passes
     * false, so cached devices only accumulate flows and the final batch is published once after
     * the latch opens.
     */
    private void processGrabResult(DeviceSerial deviceSerial,
                                   NFGrabCommandResult grabCommandResult,
                                   boolean updateSubscribers) {
        // Same cancel rule as the batched variant: drain the latch and return without recording
        // status.
        if (isCancelled.get()) {
            cancelCountDownLatch();
            return;
        }

        try {
            if (grabCommandResult.isError()) {
                final List<Throwable> errorList = grabCommandResult.getErrorList();

                if (errorList != null && errorList.size() > 0) {
                    if (errorList.get(0) instanceof InterfaceFilterResolutionException) {
                        statusManager.addInterfaceFilterComponentsMissingStatus();
                    } else if (errorList.get(0) instanceof IOException) {
                        statusManager.addErrorDeviceStatus(deviceSerial,
                                "A database IOException occcured",
                                segmentBatchCreator.getFlowCount());
                    } else {
                        for (Throwable throwable : errorList) {
                            LOGGER.error("An unexpected error occurred while executing a grab command",
                                    throwable);
                        }
                    }
                }
            } else if (!grabCommandResult.getTaskReturn().hasPollCountData()) {
                statusManager.addNoDataDeviceStatus(deviceSerial, segmentBatchCreator.getFlowCount());
            } else {
                FlowSegmentBatch flowSegmentBatch = null;

                final List<NetFlowEntry> netFlowEntries
                        = grabCommandResult.getTaskReturn().getNetFlowEntries();

                if (!netFlowEntries.isEmpty()) {
                    final ResolvedNFDisplayFilter colorMappingDisplayFilter = grabCommandResult.getDisplayFilter();
                    FlowSegmentUtilities.updateNFEntryFilterMatchValues(colorMappingDisplayFilter, netFlowEntries);

                    final Map<String, InterfaceInfo> adjustedInterfaceInfoMap
                            = FlowSegmentUtilities.getAdjustedInterfaceInfoMap(deviceSerial, model.getServices());
                    final InterfaceInfoMap selectedInterfaceInfoMap
                            = grabCommandResult.getTaskReturn().getSelectedInterfaceInfoMap();

                    final int numSystemFlowsAdded = segmentBatchCreator.addDeviceFlows(selectedInterfaceInfoMap,
                            adjustedInterfaceInfoMap,
                            netFlowEntries);

                    // updateSubscribers = false only during the processing of the individual results initially
                    // pulled from the cache.
                    if (updateSubscribers) {
                        // Segments are regenerated from all flows accumulated so far in the
                        // creator, not only this device's, and trunk segments come before
                        // end-point segments.
                        segmentBatchCreator.generateTrunkFlowSegments();
                        segmentBatchCreator.generateEndPointSegments();
                        flowSegmentBatch = FlowSegmentBatchImpl.newInstance(segmentBatchCreator.getSegments());
                    }

                    statusManager.addSuccessfulDeviceStatus(deviceSerial, numSystemFlowsAdded, true);
                } else {
                    statusManager.addSuccessfulDeviceStatus(deviceSerial, 0, false);
                }

                // The batch is non-null only when updateSubscribers was true and the device had
                // entries. Only then are the flow id and technology maps cached with it.
                if (flowSegmentBatch != null) {
                    model.cacheFlowIdMap(segmentBatchCreator.getFlowIdMap());
                    model.cacheFlowTechnologyMap(segmentBatchCreator.getFlowTechSystemFlows());
                    updateModelSubscribers(flowSegmentBatch);
                }
            }
        } finally {
            if (allGrabsCompletedLatch != null) {
                allGrabsCompletedLatch.countDown();
            }
        }
    }


    /**
     * The flag is set first, so loops in call() stop at their next checkpoint even while the
     * underlying requests are being cancelled. Both the invoker and the grab task may still be
     * null, and the finally block records the cancel status even if a cancel call throws.
     */
    @Override
    public void cancel() {
        isCancelled.set(true);
        LOGGER.debug("canceling NFSystemRefreshTask");

        try {
            if (invoker != null) {
                invoker.cancel();
            }

            if (deviceGrabTask != null) {
                deviceGrabTask.cancel();
            }
        } finally {
            statusManager.addCancelRefresh();
        }
    }


    /**
     * A CountDownLatch cannot be reset, so it is counted down until zero, which releases every
     * waiting await. Before call() creates the latch this does nothing.
     */
    public void cancelCountDownLatch() {
        if (allGrabsCompletedLatch != null) {
            while (allGrabsCompletedLatch.getCount() > 0) {
                allGrabsCompletedLatch.countDown();
            }
        }
    }

    // Statistics logging is disabled.
    private void logStatisticDebugMessage(Supplier<String> statDescription, long duration) {
    }

    // Statistics logging is disabled.
    private void logStatisticDebugMessage(Supplier<String> message) {
    }


    /**
     * Returns null when the controller has no device serials, when resolveInterfaceFilter yields
     * no filter, or when the server reports an error. At each cancel checkpoint it records the
     * cancel, drains the latch and throws CancellationException.
     */
    @Override
    public NFSystemViewRefreshResult call() throws RejectedExecutionException, InterruptedException, CancellationException, ExecutionException {
        LOGGER.debug("Starting NFSystemRefreshTask");
        logStatisticDebugMessage(() -> "Starting NFSystemRefreshTask");

        // A null serial set skips the whole refresh, and call() returns null without touching
        // status.
        if (netflowSystemController.getDeviceSerials() != null) {
            // Hidden devices are the collapsed devices minus those collapsed with external
            // subnets. For example, collapsed {A, B} with external subnets on {B} hides only A, so
            // B is still queried.
            final Set<DeviceSerial> hiddenDevices
                    = CollectionUtils.setDifference(collapsedTopologyElements.getCollapsedDevices(),
                    collapsedTopologyElements.getCollapsedDevicesWithExternalSubnets());
            final boolean isHistoricalQuery = !request.isCurrentTimestamp();

            // Hidden devices are excluded from the query.
            final Set<DeviceSerial> allSerials = getAllDeviceSerials();
            final Set<DeviceSerial> serialsToQuery = CollectionUtils.setDifference(allSerials, hiddenDevices);
            // Sizes the latch: one countdown is expected for each device that is actually queried,
            // not for the hidden ones.
            final int queryCount = serialsToQuery.size();

            LOGGER.debug("*****Config Manager Devices:*****");

            for (DeviceSerial deviceSerial : hiddenDevices) {
                LOGGER.debug(() -> deviceSerial.getSerialString());
            }

            // The total includes hidden devices; status reset receives it together with the hidden
            // set and the query time.
            final int totalDevices = allSerials.size();

            LOGGER.debug("*****Serials to Query:*****");

            for (DeviceSerial deviceSerial : serialsToQuery) {
                LOGGER.debug(() -> deviceSerial.getSerialString());
            }

            // Status is reset before the first cancel checkpoint so that any cancel message
            // belongs to this refresh.
            statusManager.reset(totalDevices, hiddenDevices, request.getQueryTimestamp(), isHistoricalQuery);

            if (isCancelled.get()) {
                statusManager.addCancelRefresh();
                cancelCountDownLatch();
                throw new CancellationException();
            }

            // Created only now, after every cancel checkpoint that precedes it, so
            // cancelCountDownLatch before this point finds null.
            allGrabsCompletedLatch = new CountDownLatch(queryCount);

            // Any request type other than REFRESH_CACHED_DATA clears the device caches before the
            // interface filter is resolved.
            boolean useCachedData = request.getType().equals(NFSystemCommands.REFRESH_CACHED_DATA);

            if (!useCachedData) {
                clearAllDeviceCaches();
            }

            // The interface filter is resolved before any device is grabbed, because the grabs
            // below use the resolved filter.
            final NFDisplayFilter parsedDisplayFilter = resolveInterfaceFilter(origDisplayFilter, useCachedData);

            // If there is an interface filter, parsedDisplayFilter is a newly created filter in which the
            // interface filter entries are replaced by entries built from the flows that matched them.
            // It is null if no such entries were produced.

            if (parsedDisplayFilter != null) {
                // Both the original and the resolved filter are stored with the timestamp, and
                // only for fresh queries.
                if (!useCachedData) {
                    // Record the refresh parameters used for a query.
                    model.cacheRefreshParams(request.getQueryTimestamp(),
                            origDisplayFilter, parsedDisplayFilter);
                }

                // Holds only the results served from cache; the server results are processed
                // directly and never added here. It is passed into the refresh result.
                final Map<DeviceSerial, NFGrabCommandResult> grabCommandResults = new HashMap<>();
                // Set to the first non-null filter among cached results and stays null when every
                // device is served by the server.
                ResolvedNFDisplayFilter resolvedFilter = null;


                NFViewSettings viewSettings = model.getServices().getNFViewSettingsManager()
                        .getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));

                // Loop through the devices and try to retrieve cached flow data. Devices without cached data
                // are queried from the server afterwards.
                int deviceWithDataCount = 0;
                long startTime = System.currentTimeMillis();
                // Devices served from cache are removed from this copy, and whatever remains goes
                // to the server. For current-time requests the cache pass is skipped, so every
                // queried device stays in it.
                List<DeviceSerial> serialsToQueryFromServer = new ArrayList<>(serialsToQuery);
                ResolvedNFDisplayFilter resolvedPlaceholderFilter = null;

                final NFDisplayFilterRepositorySet repositorySet
                        = model.getServices().getNFDisplayFilterManager().getRepositorySetCopy();

                // The placeholder filter resolved here is the filter compared in queryCacheDevice.
                // The same placeholder is stored in new cache values below, so later cached
                // lookups compare against the same kind of filter.
                if (!request.isCurrentTimestamp()) {
                    resolvedPlaceholderFilter = repositorySet.getPlaceholderResolvedDisplayFilter(
                            parsedDisplayFilter, null);

                    for (DeviceSerial deviceSerial : serialsToQuery) {
                        if (isCancelled.get()) {
                            statusManager.addCancelRefresh();
                            cancelCountDownLatch();
                            throw new CancellationException();
                        }

                        // Ensure this device is still in the system.
                        if (netflowSystemController.hasDevice(deviceSerial)) {
                            // Fetch cached data if available and use that instead of calling grabs
                            long startTime2 = System.currentTimeMillis();
                            // A cache hit is processed at once with updateSubscribers false, which
                            // also counts the latch down for that device and removes it from the
                            // server list.
                            NFGrabCommandResult commandResult
                                    = queryCacheDevice(deviceSerial,
                                    isHistoricalQuery,
                                    nFlowSetValue,
                                    resolvedPlaceholderFilter,
                                    request.getQueryTimestamp(),
                                    request.isCurrentTimestamp());

                            // Cached data is processed immediately for the device without updating the
                            // subscribers, and the device no longer needs to be queried from the server.

                            if (commandResult != null) {
                                grabCommandResults.put(deviceSerial, commandResult);
                                serialsToQueryFromServer.remove(deviceSerial);

                                if (resolvedFilter == null && commandResult.getDisplayFilter() != null) {
                                    resolvedFilter = commandResult.getDisplayFilter();
                                }

                                // deviceWithDataCount only feeds the log line after the loop; it
                                // has no effect on the result.
                                if (commandResult.getTaskReturn().getNetFlowEntries().size() > 0) {
                                    LOGGER.debug(() -> "processGrabResult for " + deviceSerial + ", "
                                            + commandResult.getTaskReturn().getNetFlowEntries().size());
                                    deviceWithDataCount++;
                                }

                                processGrabResult(deviceSerial, commandResult, false);
                            }
                        } else {
                            // A device the controller no longer has gets a polling-off status. The
                            // latch is counted down here because processGrabResult is not called
                            // for it, and the device stays in the server list.
                            LOGGER.warn("Controller not present for " + deviceSerial);
                            statusManager.addPollingOffDeviceStatus(deviceSerial);

                            if (allGrabsCompletedLatch != null) {
                                allGrabsCompletedLatch.countDown();
                            }
                        }
                    }
                    LOGGER.info("deviceWithDataCount: " + deviceWithDataCount);
                }

                // The server is contacted only when at least one device had no usable cache entry.
                if (!serialsToQueryFromServer.isEmpty()) {
                    if (isCancelled.get()) {
                        statusManager.addCancelRefresh();
                        cancelCountDownLatch();
                        throw new CancellationException();
                    }

                    // Generate a placeholder display filter if one doesn't already exist.
                    if (resolvedPlaceholderFilter == null) {
                        // For current-time requests the placeholder is first created here; it is
                        // needed for the cache values written below.
                        resolvedPlaceholderFilter
                                = repositorySet.getPlaceholderResolvedDisplayFilter(parsedDisplayFilter, null);
                    }

                    // Assigned to the field before the blocking call so that cancel() from another
                    // thread can cancel the request in flight.
                    invoker = new NFSyncServiceInvoker(nfService, nfServiceAsync);

                    final String searchString = viewSettings.getSearchString();

                    // One request carries all remaining devices, the resolved filter, the search
                    // string, the set value, the interval type, the timestamp and the selected
                    // technology types.
                    final NFSystemGrabRequest nfSystemGrabRequest = new NFSystemGrabRequest(getClass().getName(),
                            NFCommands.SYSTEM_GRAB_DATA, parsedDisplayFilter, searchString, nFlowSetValue,
                            pollIntervalType, request.getQueryTimestamp(),
                            viewSettings.getSelectedFlowTechnologyTypes(),
                            serialsToQueryFromServer,
                            model.getServices().getSdfConfigManager());

                    // Progress arrives as a fraction, is scaled to a percentage and capped at 100.
                    // For example, 0.42 becomes 42.0, and 1.3 becomes 100.
                    final NFSystemRefreshProgressSubscriber refreshProgressSubscriber = new NFSystemRefreshProgressSubscriber() {
                        @Override
                        public void updateNfSystemRefreshProgress(float progress, int precision) {
                            float percentage = Math.min(100, progress * 100);
                            LOGGER.trace("System refresh progress: {}", percentage);
                            statusManager.updateSystemRefreshProgress(percentage, precision);
                        }

                        @Override
                        public void updateNfSystemRefreshPackagingProgress(float progress, int precision) {
                            float percentage = Math.min(100, progress * 100);
                            LOGGER.trace("System refresh packaging progress: {}", percentage);
                            statusManager.updateSystemRefreshPackagingProgress(percentage, precision);
                        }
                    };

                    // Blocks until the server answers, and progress callbacks arrive through the
                    // subscriber meanwhile.
                    final CommandResult commandResult = invoker.getRemote(nfSystemGrabRequest,
                            refreshProgressSubscriber);

                    // An error result logs the joined non-null messages, sends an error event to
                    // the view subscribers, sets a status message and returns null. It does this
                    // without awaiting the latch or publishing segments.
                    if (commandResult instanceof NFErrorResultImpl) {
                        LOGGER.warn("Error during system refresh: " + ((NFErrorResultImpl) commandResult).getErrorList()
                                .stream()
                                .filter(Objects::nonNull)
                                .map(Throwable::getMessage)
                                .collect(Collectors.joining("\n")));

                        List<Throwable> errorList = ((NFErrorResultImpl) commandResult).getErrorList();
                        NFSystemViewRefreshErrorEvent event = new NFSystemViewRefreshErrorEvent((String) request.getSource(), errorList);
                        netflowSystemController.updateViewSubscribers(event);
                        statusManager.setMessage("Unable to filter flow data due to a problem that occurred when querying for data.");
                        return null;
                    }

                    // Any non-error result is cast to the system grab type; a different type would
                    // throw ClassCastException here.
                    final NFSystemGrabCommandResult nfSystemGrabCommandResult = (NFSystemGrabCommandResult) commandResult;

                    // Cleared once the response is in, so a later cancel() does not act on a
                    // finished invoker.
                    invoker = null;
                    logStatisticDebugMessage(() -> "Remote query for " + serialsToQueryFromServer.size() + " devices completed",
                            System.currentTimeMillis() - startTime);

                    // A system result flagged as an error is handled the same way as an
                    // NFErrorResultImpl: error event, message, null result.
                    if (nfSystemGrabCommandResult.isError()) {
                        List<Throwable> errorList = nfSystemGrabCommandResult.getErrorList();
                        NFSystemViewRefreshErrorEvent event = new NFSystemViewRefreshErrorEvent((String) request.getSource(), errorList);
                        netflowSystemController.updateViewSubscribers(event);
                        statusManager.setMessage("Unable to filter flow data due to a problem that occurred when querying for data.");
                        return null;
                    } else {
                        startTime = System.currentTimeMillis();

                        // Each device's return is written to that device's DEVICE cache and then
                        // processed. The cache value carries the placeholder filter, set value,
                        // technology types and search string that later cache lookups compare.
                        for (Map.Entry<DeviceSerial, NFDeviceTaskReturn> entry : nfSystemGrabCommandResult.getTaskReturnMap().entrySet()) {
                            long startTime2 = System.currentTimeMillis();
                            final DeviceSerial deviceSerial = entry.getKey();
                            final NFDeviceTaskReturn taskReturn = entry.getValue();
                            final NFModel nfModel
                                    = model.getDeviceModel(deviceSerial);

                            // A device without a model is not cached, but its flows are still
                            // processed below.
                            if (nfModel != null) {
                                NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);

                                // The DEVICE cache is created on first use, because
                                // clearAllDeviceCaches may have cleared it.
                                if (!nfModel.hasCache(cacheTypeKey)) {
                                    nfModel.createCache(cacheTypeKey);
                                }

                                final NFDeviceCacheValue newCacheValue
                                        = new NFDeviceCacheValue(resolvedPlaceholderFilter,
                                        nFlowSetValue,
                                        taskReturn,
                                        viewSettings.getSelectedFlowTechnologyTypes(),
                                        searchString);
                                // The cache key is derived from the value itself, so values with
                                // different filters or settings are stored under separate keys.
                                final NFDeviceCacheKey filterKey = NFViewUtils.createDeviceCacheKeyForValue(newCacheValue);
                                nfModel.updateCache(cacheTypeKey, filterKey, newCacheValue);
                            }

                            if (entry.getValue().getNetFlowEntries().size() > 0) {
                                LOGGER.debug(() -> "processGrabResult for " + entry.getKey() + ", "
                                        + entry.getValue().getNetFlowEntries().size());
                                deviceWithDataCount++;
                            }

                            startTime2 = System.currentTimeMillis();
                            // Counts the latch down once for this device, and in the same way the
                            // cached results were counted above.
                            processGrabResult(deviceSerial, nfSystemGrabCommandResult, entry.getValue());
                        }
                    }
                }


                // Opens when every queried device has counted down, or at once if a cancel drained
                // the latch.
                allGrabsCompletedLatch.await();
                logStatisticDebugMessage(() -> "All grabs processed ", System.currentTimeMillis() - startTime);

                // This check catches a cancel that drained the latch, so no segments are published
                // for a cancelled refresh.
                if (isCancelled.get()) {
                    statusManager.addCancelRefresh();
                    cancelCountDownLatch();
                    throw new CancellationException();
                }

                // Generate the segment batch from the processed device flows.
                if (!useCachedData && serialsToQueryFromServer.isEmpty()
                        && segmentBatchCreator.getFlowCount() == 0) {
                    // For a fresh query where no device was sent to the server and no flows were
                    // collected, an empty batch is published and the flow id and technology caches
                    // are cleared.
                    FlowSegmentBatch flowSegmentBatch = FlowSegmentBatchImpl.newInstance();
                    updateModelSubscribers(flowSegmentBatch);
                    model.clearFlowIdCache();
                    model.clearFlowTechnologyMapCache();
                } else {
                    // Otherwise segments are built from every flow collected, trunk segments
                    // before end-point segments as in processGrabResult, and the maps are cached
                    // before the batch is published.
                    startTime = System.currentTimeMillis();
                    segmentBatchCreator.generateTrunkFlowSegments();
                    logStatisticDebugMessage(() -> "Trunk segments created", System.currentTimeMillis() - startTime);

                    long startTime2 = System.currentTimeMillis();
                    segmentBatchCreator.generateEndPointSegments();
                    logStatisticDebugMessage(() -> "End point segments created", System.currentTimeMillis() - startTime2);

                    startTime2 = System.currentTimeMillis();
                    model.cacheFlowIdMap(segmentBatchCreator.getFlowIdMap());
                    model.cacheFlowTechnologyMap(segmentBatchCreator.getFlowTechSystemFlows());

                    FlowSegmentBatch flowSegmentBatch
                            = FlowSegmentBatchImpl.newInstance(segmentBatchCreator.getSegments());
                    logStatisticDebugMessage(() -> "Segments created", System.currentTimeMillis() - startTime2);

                    updateModelSubscribers(flowSegmentBatch);
                    logStatisticDebugMessage(() -> "All segments created", System.currentTimeMillis() - startTime);
                }

                // Update system flow aggregation data.
                viewSettings = model.getServices().getNFViewSettingsManager()
                        .getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM));

                // Settings are read again before aggregating. With DISPLAY_FILTER mapping, each
                // model flow adds its bytes and one flow to the entry for its color mapping
                // definition, using the wrapper as the map key.
                if (viewSettings.getColorMappingType() == ColorMappingType.DISPLAY_FILTER) {
                    for (SystemFlow systemFlow : model.getSystemFlowMap().values()) {
                        final ResolvedColorMappingDefinitionAlternateLabelWrapper flowWrapper
                                = new ResolvedColorMappingDefinitionAlternateLabelWrapper(
                                systemFlow.getResolvedColorMappingDefinition());
                        final AggregateFilterData aggregateData = displayedAggregateData.get(flowWrapper);

                        if (aggregateData != null) {
                            aggregateData.addToAggregateBytes(systemFlow.getTotalByteCount());
                            aggregateData.addToAggregateFlows(1);
                        } else {
                            LOGGER.debug("color mapping definition not found--should not occur");
                        }
                    }
                } else {
                    // Get aggregations based on only the list of flows in the model, not the list of matching items.
                    NFAggregationUtils.getNonFilterColorMappingAggregateData(viewSettings.getColorMappingType(),
                            model.getServices().getFlowColorMappingManager(),
                            NFSystemRefreshTask.SYSTEM_FLOW_MAPPER,
                            new ArrayList<>(model.getSystemFlowMap().values()));
                }

                // Non-display-filter types are aggregated from the model's flows. DISPLAY_FILTER
                // returns the map filled in the loop above.
                final LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>
                        aggregateDataMap = (viewSettings.getColorMappingType() != ColorMappingType.DISPLAY_FILTER
                        // Use the model flows for aggregation instead of the partial device flow list.
                        ? NFAggregationUtils.getNonFilterColorMappingAggregateData(
                        viewSettings.getColorMappingType(),
                        model.getServices().getFlowColorMappingManager(),
                        NFSystemRefreshTask.SYSTEM_FLOW_MAPPER,
                        new ArrayList<>(model.getSystemFlowMap().values()))

                        // Use the color mapping definitions and aggregation data from the model.
                        : this.displayedAggregateData);

                // The result combines the cached grab results, the first resolved filter from
                // cache, the model's system flow and technology maps, and the aggregates.
                final NFSystemViewRefreshResult result
                        = NFSystemViewRefreshResult.newInstance(request.getTimestampId(),
                        grabCommandResults,
                        resolvedFilter,
                        model.getSystemFlowMap(),
                        model.getSystemFlowTechnologyMap(),
                        aggregateDataMap);
                return result;
            } else {
                // No usable filter: the stored refresh parameters are dropped and call() returns
                // null. resolveInterfaceFilter has already reported the reason.
                model.clearRefreshParamsCache();
            }

            LOGGER.debug("NetFlow system refresh task completed");
        }

        return null;
    }


    /**
     * Events received as a ModelSubscriber are ignored.
     */
    @Override
    public void update(ModelEvent event) {
    }

    /**
     * The flag is passed before it is set, so the first batch goes to the controller with false
     * and every later batch with true. For example, an early publish from processGrabResult
     * followed by the final publish gives false, then true.
     */
    private void updateModelSubscribers(FlowSegmentBatch flowSegmentBatch) {
        netflowSystemController.handleSegmentBatchEvent(getClass().getName(), commandId, segmentEventFired, flowSegmentBatch);

        if (!segmentEventFired) {
            segmentEventFired = true;
        }
    }


    /* Compares two 'enum' instances of Class InterfaceFilterNoDataReason. The notion of a maximum is considered.
     *
     * @param existingEnterfaceFilterNoDataReason a non-null instance of Class InterfaceFilterNoDataReason
     * @param newEnterfaceFilterNoDataReason a non-null instance of Class InterfaceFilterNoDataReason
     * @return the maximum with respect to the enummeration defined numeric weights of the parameters, or
     * the exsiting reason in the event of a tie.
     */
    private static InterfaceFilterNoDataReason assignInterfaceNoDataReason(
            InterfaceFilterNoDataReason existingEnterfaceFilterNoDataReason,
            InterfaceFilterNoDataReason newEnterfaceFilterNoDataReason) {
        // Both reasons are rejected by ValidationUtils.checkNull when null. The new reason wins
        // only with a strictly higher weight, so POLLING_OFF followed by DEVICE_DOES_NOT_EXIST
        // keeps POLLING_OFF.
        ValidationUtils.checkNull(existingEnterfaceFilterNoDataReason);
        ValidationUtils.checkNull(newEnterfaceFilterNoDataReason);

        if (newEnterfaceFilterNoDataReason.getWeight() > existingEnterfaceFilterNoDataReason.getWeight()) {
            return newEnterfaceFilterNoDataReason;
        }

        return existingEnterfaceFilterNoDataReason;
    }


    /* Resolves any interface filters in the display filter into non-interface filter entries built from
     * the flows that each interface filter matches on its device.
     *
     * Returns the display filter itself if it contains no interface filter, a new filter with the resolved
     * entries otherwise, or null if no entries could be produced for the interface filters.
     */
    private NFDisplayFilter resolveInterfaceFilter(NFDisplayFilter displayFilter,
                                                   boolean useCachedData)
            throws InterruptedException, RejectedExecutionException, CancellationException, ExecutionException {
        ValidationUtils.checkNull(displayFilter);
        final NFDisplayFilterClientManager displayFilterManager = model.getServices().getNFDisplayFilterManager();
        // Entries are expanded to full settings entries so that each one's filter-on set and
        // interface filter can be inspected.
        final List<NFDisplayFilterSettingsEntry> entriesList
                = displayFilterManager.getUnresolvedFullDisplayFilterSettingsEntryList(displayFilter.getFilterEntries());
        List<NFDisplayFilterEntry> newEntriesList = new ArrayList<>();
        // The reason starts at NONE and can only rise as failures are recorded across the
        // interface entries.
        InterfaceFilterNoDataReason interfaceFilterNoDataReason = InterfaceFilterNoDataReason.NONE;
        boolean hasInterfaceFilter = false;

        for (NFDisplayFilterSettingsEntry entry : entriesList) {
            // An entry counts as an interface filter only when INTERFACE is in its filter-on set
            // and it has an interface filter. Every other entry is copied into the new list
            // unchanged.
            if (entry.getFilterOnSet().contains(FilterOn.INTERFACE) && entry.getInterfaceFilter() != null) {
                hasInterfaceFilter = true;

                final DeviceSettings deviceSettings = getDeviceSettings(entry.getInterfaceFilter().getDeviceSerial());

                if (deviceSettings != null) {
                    boolean isNetflowPollingEnabled
                            = deviceSettings.isEnablePoll()
                            && deviceSettings.isEnableNetflowPoll()
                            && deviceSettings.getNetflowPollingType() != NetflowPollingType.NONE;

                    // Here NetFlow polling must be on even for historical queries; otherwise the
                    // reason becomes POLLING_OFF.
                    if (isNetflowPollingEnabled) {
                        final long pollInterval = deviceSettings.getPollInterval();

                        // A poll interval of -1 or below is treated as unusable and records
                        // QUERY_ERROR. The query method then works out the effective interval on
                        // its own.
                        if (pollInterval > -1) {
                            final DeviceInfoRequestParameters deviceInfo
                                    = new DeviceInfoRequestParameters(entry.getInterfaceFilter().getDeviceSerial());
                            final List<NFDisplayFilterEntry> interfaceEntriesList = new ArrayList<>();
                            final NFDisplayFilterSettingsEntry entryCopy;

                            // If the color mapping action indicates that flows matching this filter should be hidden,
                            // it must be reset to "SHOW", so the temporary interface filter will actually return
                            // flow data.
                            if (entry.getFilterEntryAction().equals(FilterEntryAction.HIDE)) {
                                // The copy carries over every sub-filter of the original entry, so
                                // only the action differs from the original.
                                entryCopy = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(false,
                                        FilterEntryAction.SHOW,
                                        entry.getIpVersionMatchType(),
                                        entry.getFilterOnSet(),
                                        entry.getIpFilterOnSet(),
                                        entry.getIpv6FilterOnSet(),
                                        entry.getProtocolApplicationFilter(),
                                        entry.getIpv4Filter(),
                                        entry.getIpv6Filter(),
                                        entry.getDscpValue(),
                                        entry.getFlowSizeFilter(),
                                        entry.getInterfaceFilter(),
                                        entry.getDeviceFilter(),
                                        entry.getTcpFlagsFilter(),
                                        entry.getAsnSourceDestinationFilter(),
                                        entry.getNextHopIpv4Filter(),
                                        entry.getNextHopIpv6Filter(),
                                        entry.getIpv6FlowLabelFilter(),
                                        entry.getMacAddressFilter(),
                                        entry.getVlanFilter(),
                                        entry.getCountryFilter(),
                                        entry.getNbarApplicationFilter(),
                                        entry.getSsrcFilter(),
                                        entry.getPacketLossCountFilter(),
                                        entry.getLossEventCountFilter(),
                                        entry.getJitterMeanFilter(),
                                        entry.getJitterMaxFilter(),
                                        entry.getJitterMinFilter(),
                                        entry.getRoundTripTimeFilter(),
                                        entry.getMeanMediaBitRateFilter(),
                                        entry.getDataRecordFilter());
                            } else {
                                entryCopy = entry;
                            }

                            interfaceEntriesList.add(entryCopy);

                            // Each interface entry gets its own one-entry filter under a fresh
                            // random UUID, keeping the original color mapping definitions.
                            final NFDisplayFilter interfaceDisplayFilter
                                    = NFDisplayFilter.newInstance("Temporary Interface Filter",
                                    UUID.randomUUID(),
                                    interfaceEntriesList,
                                    displayFilter.getColorMappingDefinitions(),
                                    false);

                            final boolean isHistoricalQuery = !request.isCurrentTimestamp();

                            // Interface entries are queried one after another, and each call
                            // blocks until its grab finishes or the task is cancelled.
                            final NFGrabCommandResult commandResult
                                    = queryDeviceWithInterfaceFilter(deviceInfo.getDeviceSerial(),
                                    isHistoricalQuery,
                                    nFlowSetValue,
                                    interfaceDisplayFilter,
                                    request.getQueryTimestamp(),
                                    request.isCurrentTimestamp());

                            if (commandResult != null) {
                                // An error result is only logged and leaves the reason unchanged,
                                // so it adds no entries.
                                if (commandResult.isError()) {
                                    LOGGER.error("An error occurred while trying to query data for an interface filter");

                                    if (commandResult.getErrorList() != null) {
                                        for (Throwable error : commandResult.getErrorList()) {
                                            LOGGER.error("Interface query error", error);
                                        }
                                    }
                                } else {
                                    // A missing task return records QUERY_ERROR. A return without
                                    // poll count data, or with no entries, adds nothing and leaves
                                    // the reason as it is.
                                    if (commandResult.getTaskReturn() != null) {
                                        final NFDeviceTaskReturn taskReturn = commandResult.getTaskReturn();

                                        if (taskReturn.hasPollCountData()) {
                                            final List<NetFlowEntry> netFlowEntries = taskReturn.getNetFlowEntries();

                                            if (netFlowEntries != null && !netFlowEntries.isEmpty()) {
                                                // Each returned flow becomes one new entry that
                                                // matches that flow's addresses, protocol with
                                                // ports, and DSCP, using the original entry's action
                                                // and color mapping id. For example, a TCP flow from
                                                // one IPv4 host port 1234 to another on port 80
                                                // yields an IPv4 source-and-destination entry plus a
                                                // TCP ports entry.
                                                for (NetFlowEntry netFlowEntry : netFlowEntries) {
                                                    final Set<FilterOn> filterOnSet = new HashSet<>();

                                                    // DSCP is matched only when the flow carries a TOS
                                                    // value.
                                                    if (netFlowEntry.getTos() != null) {
                                                        filterOnSet.add(FilterOn.DSCP);
                                                    }

                                                    final IpAddress srcIpAddress
                                                            = netFlowEntry.getSrcIPAddress().getObjectValue();
                                                    final IpAddress destIpAddress
                                                            = netFlowEntry.getDstIPAddress().getObjectValue();

                                                    IpAddress.IpAddressVersion ipVersion = null;

                                                    // The IP version comes from the source address, or
                                                    // from the destination address if the source is
                                                    // absent.
                                                    if (srcIpAddress != null) {
                                                        ipVersion = srcIpAddress.getVersion();
                                                    } else if (destIpAddress != null) {
                                                        ipVersion = destIpAddress.getVersion();
                                                    }

                                                    Ipv6AddressSourceDestinationFilter ipv6AddressFilter = null;
                                                    Ipv4AddressSourceDestinationFilter ipv4AddressFilter = null;
                                                    IpVersionMatchType ipVersionMatchType;

                                                    // Without any address the entry matches both IP
                                                    // versions, and IP is not added to the filter-on
                                                    // set.
                                                    if (ipVersion == null) {
                                                        ipVersionMatchType = IpVersionMatchType.IPv4_AND_IPv6;
                                                    } else {
                                                        filterOnSet.add(FilterOn.IP);

                                                        ipVersionMatchType
                                                                = ipVersion == IpAddress.IpAddressVersion.IPV6
                                                                ? IpVersionMatchType.IPv6
                                                                : IpVersionMatchType.IPv4;

                                                        // A missing side becomes an empty string, and the
                                                        // zero-compressing format style is passed for either
                                                        // version.
                                                        final String srcIpAddressString = srcIpAddress != null
                                                                ? srcIpAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS)
                                                                : "";
                                                        final String dstIpAddressString = destIpAddress != null
                                                                ? destIpAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS)
                                                                : "";

                                                        switch (ipVersionMatchType) {
                                                            case IPv4:
                                                                ipv4AddressFilter
                                                                        = Ipv4AddressSourceDestinationFilter.newInstance(
                                                                        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                        srcIpAddressString,
                                                                        dstIpAddressString);
                                                                break;
                                                            case IPv6:
                                                                ipVersionMatchType = IpVersionMatchType.IPv6;
                                                                ipv6AddressFilter
                                                                        = Ipv6AddressSourceDestinationFilter.newInstance(
                                                                        SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                        srcIpAddressString,
                                                                        dstIpAddressString);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }

                                                    final List<ProtocolApplicationEntry> protocolApplicationList = new ArrayList<>();

                                                    // The protocol is looked up from the raw value, and
                                                    // a missing port becomes an empty string.
                                                    if (netFlowEntry.getProtocol() != null) {
                                                        final IpProtocol protocol
                                                                = IpProtocol.valueOf(netFlowEntry.getProtocol().getRawValue());
                                                        filterOnSet.add(FilterOn.PROTOCOL_APPLICATION);

                                                        String srcPortString = "";
                                                        String destPortString = "";

                                                        if (netFlowEntry.getSrcPort() != null
                                                                && netFlowEntry.getSrcPort().getObjectValue() != null) {
                                                            srcPortString = String.valueOf(netFlowEntry.getSrcPort().getObjectValue());
                                                        }

                                                        if (netFlowEntry.getDstPort() != null
                                                                && netFlowEntry.getDstPort().getObjectValue() != null) {
                                                            destPortString = String.valueOf(netFlowEntry.getDstPort().getObjectValue());
                                                        }

                                                        final L4ProtocolPortsEntry protocolPortsEntry
                                                                = L4ProtocolPortsEntry.newInstance(false,
                                                                protocol,
                                                                SourceDestinationMatchType.SOURCE_AND_DESTINATION,
                                                                srcPortString,
                                                                destPortString);
                                                        protocolApplicationList.add(protocolPortsEntry);
                                                    }

                                                    // The two empty sets sit where the HIDE copy above
                                                    // passes the IPv4 and IPv6 filter-on sets. Every
                                                    // sub-filter after DSCP is null.
                                                    final NFDisplayFilterSettingsEntry deviceInterfaceFilterEntry
                                                            = NFDisplayFilterSettingsEntry.newCustomProtocolInstance(
                                                            false,
                                                            entry.getFilterEntryAction(),
                                                            ipVersionMatchType,
                                                            entry.getColorMappingId(),
                                                            filterOnSet,
                                                            EnumSet.noneOf(FilterOn.class),
                                                            EnumSet.noneOf(FilterOn.class),
                                                            protocolApplicationList,
                                                            ipv4AddressFilter,
                                                            ipv6AddressFilter,
                                                            NFEntryUtil.getDscpValue(netFlowEntry),
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null);
                                                    // Resolved entries join the list in the order the
                                                    // entries are processed, mixed with the
                                                    // non-interface entries kept earlier or later.
                                                    newEntriesList.add(deviceInterfaceFilterEntry);
                                                }
                                            }
                                        }
                                    } else {
                                        interfaceFilterNoDataReason
                                                = assignInterfaceNoDataReason(interfaceFilterNoDataReason,
                                                InterfaceFilterNoDataReason.QUERY_ERROR);
                                    }
                                }
                            } else {
                                // There is no data for the interface filter, as the interface filter returned a null.
                                LOGGER.error("commandResult is null");
                                interfaceFilterNoDataReason
                                        = assignInterfaceNoDataReason(interfaceFilterNoDataReason,
                                        InterfaceFilterNoDataReason.QUERY_ERROR);
                            }
                        } else {
                            LOGGER.error("Unable to get polling interval.");
                            interfaceFilterNoDataReason
                                    = assignInterfaceNoDataReason(interfaceFilterNoDataReason,
                                    InterfaceFilterNoDataReason.QUERY_ERROR);
                        }
                    } else {
                        interfaceFilterNoDataReason = assignInterfaceNoDataReason(interfaceFilterNoDataReason,
                                InterfaceFilterNoDataReason.POLLING_OFF);
                    }
                } else {
                    // No settings were found for the device, so it no longer exists.
                    interfaceFilterNoDataReason = assignInterfaceNoDataReason(interfaceFilterNoDataReason,
                            InterfaceFilterNoDataReason.DEVICE_DOES_NOT_EXIST);
                }
            } else {
                newEntriesList.add(entry);
            }
        }

        // Only return a new filter if there was an interface filter.
        if (hasInterfaceFilter) {
            // Return a new filter in which the original entries that contained interface filters
            // are replaced by the entries resolved from them.
            if (!newEntriesList.isEmpty()) {
                // Any surviving entry, interface-resolved or not, yields a new filter with the
                // original name, alternate id and color mapping definitions. For example, one
                // interface entry with no flows plus one protocol entry gives a filter holding
                // just the protocol entry, and no status is reported.
                return NFDisplayFilter.newInstance(displayFilter.getName(),
                        displayFilter.getAlternateId(),
                        newEntriesList,
                        displayFilter.getColorMappingDefinitions(),
                        false);
            } else {
                // The highest-weight reason picks the status message. NONE and NO_MATCHES both
                // fall to the default no-matching-flows status.
                switch (interfaceFilterNoDataReason) {
                    case NO_DATA:
                        statusManager.addInterfaceFilterNoDataStatus();
                        break;
                    case POLLING_OFF:
                        statusManager.addInterfaceFilterDeviceDownStatus();
                        break;
                    case POLLING_ERROR:
                        statusManager.addInterfaceFilterPollingErrorStatus();
                        break;
                    case DEVICE_DOES_NOT_EXIST:
                        statusManager.addInterfaceFilterComponentsMissingStatus();
                        break;
                    case QUERY_ERROR:
                        statusManager.addInterfaceFilterQueryError();
                        break;
                    default:
                        statusManager.addInterfaceFilterNoMatchingFlowsStatus();
                        break;
                }

                // call() then clears the refresh parameters and returns null without grabbing, so
                // this event is the only segment notification for the refresh.
                NetflowSystemTopologySegmentEvent topologySegmentEvent
                        = new NetflowSystemTopologySegmentEvent(this.getClass().getName(), commandId.getId(), false);
                netflowSystemController.updateModelSubscribers(topologySegmentEvent);
                return null;
            }
        }

        // Without interface entries the same filter object is returned unchanged.
        return displayFilter;
    }
}
