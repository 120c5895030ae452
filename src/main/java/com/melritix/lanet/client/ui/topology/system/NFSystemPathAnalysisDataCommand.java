/*
 * Gathers per-device statistics for one flow along its network path. execute reads the request's
 * flow descriptor and turns its attributes into a display filter. It then runs a blocking grab
 * through a synchronous invoker for the top 200 matching flows on all historically known devices.
 * Each device's entries become one FlowStatistics, and the devices are ordered by
 * FlowPathAnalysisUtils. The NFSystemCommand accessors forward to an inner NFSystemCommandImpl.
 * The invoker field is shared with cancel and is set only around the remote call, so cancel can
 * stop a grab that another thread is waiting on.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.dummy.DummyPropNodeStore;
import com.melritix.lanet.client.core.netflow.FlowPathAnalysisUtils;
import com.melritix.lanet.client.core.netflow.NFSyncServiceInvoker;
import com.melritix.lanet.client.core.netflow.command.system.FlowStatistics;
import com.melritix.lanet.client.core.netflow.command.system.FlowStatisticsFactory;
import com.melritix.lanet.client.core.netflow.command.system.MedianetStatistics;
import com.melritix.lanet.client.core.netflow.command.system.MedianetStatisticsComparator;
import com.melritix.lanet.client.core.netflow.command.system.MedianetStatisticsFactory;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemPathAnalysisDataResult;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemPathAnalysisDataRequest;
import com.melritix.lanet.client.ui.netflow.FlowDescriptorUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFSystemGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.system.NFSystemGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.server.core.pxgrid.connection.DummyPxGridSessionStorageManagerImpl;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.DummyFlowStoreImpl;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionServiceImpl;
import com.melritix.lanet.server.core.userid.DummyUserManager;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemPathAnalysisDataCommand implements NFSystemCommand<NFSystemPathAnalysisDataRequest, NFSystemPathAnalysisDataResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Delegate built from the controller, model and request; getType, getRequest, getModel,
     * getController, getExecutionId and isBackgroundTask all return its values.
     */
    private final NFSystemCommand<?, ?> command;
    private final NFSystemModel model;
    private final NFService nfService;
    private final NFServiceAsync nfServiceAsync;
    /**
     * Volatile because cancel may run on a different thread from execute. It holds a value only
     * from just before the grab until the grab returns.
     */
    private volatile NFSyncServiceInvoker invoker;
    /**
     * Lookup from information element id to element definition; the descriptor conversion rejects
     * any id that is not a key here.
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENTS_MAP = SnmpInfoElements.getInfoElementMap();
    private boolean isCanceled = false;
    /**
     * Shared by all instances and built once in the static block from every registered technology
     * definition, with the UNKNOWN definition as the fallback for entries that match none of them.
     */
    private final static FlowTechnologyTypeEntryMatcher FLOW_TECH_TYPE_ENTRY_MATCHER;
    static {
        Set<FlowTechnologyTypeDefinition> allFlowTechTypes = FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions();
        FLOW_TECH_TYPE_ENTRY_MATCHER = new FlowTechnologyTypeEntryMatcher(allFlowTechTypes, FlowTechnologyType.UNKNOWN
                .getDefinition());
    }

    public NFSystemPathAnalysisDataCommand(NFSystemController controller,
                                           NFSystemModel model,
                                           NFService nfService,
                                           NFServiceAsync nfServiceAsync,
                                           NFSystemPathAnalysisDataRequest request) {
        // Only the two services are checked here; the controller, model and request go to the
        // delegate unchecked.
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(nfServiceAsync);
        this.command = new NFSystemCommandImpl(controller, model, request);
        this.model = model;
        this.nfService = nfService;
        this.nfServiceAsync = nfServiceAsync;
    }

    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemPathAnalysisDataRequest getRequest() {
        // The delegate was constructed with an NFSystemPathAnalysisDataRequest, so this cast
        // matches what it returns.
        return (NFSystemPathAnalysisDataRequest) command.getRequest();
    }

    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }

    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    @Override
    public NFSystemCommandId getExecutionId() {
        return command.getExecutionId();
    }

    /**
     * Turns each descriptor attribute into one FlexFilterElement pairing the element definition
     * with the attribute value, and puts them all in a single chain. The returned entry has empty
     * first and second lists and that one chain as its third argument. T exists only to make the
     * unchecked casts line up; values are not checked against the element's type here. An empty
     * attribute map yields a chain with no elements.
     */
    private <T> FlexFilterEntry convertFlowDescriptorToFlexFilterEntry(FlowDescriptor flowDescriptor) {
        Map<InfoElementId, Object> flowAttributesMap = flowDescriptor.getAttributesMap();

        // A HashSet, so the chain does not keep the descriptor's attribute order; equal elements
        // collapse into one.
        Set<FlexFilterElement<?>> flexFilterElements = new HashSet<>(flowAttributesMap.size());
        for (Map.Entry<InfoElementId, Object> entry : flowAttributesMap.entrySet()) {
            InfoElementId infoElementId = entry.getKey();
            @SuppressWarnings("unchecked") InfoElement<T> infoElement = (InfoElement<T>) INFO_ELEMENTS_MAP.get(infoElementId);
            if (infoElement != null) {
                @SuppressWarnings("unchecked") T value = (T) entry.getValue();
                FlexFilterElement<T> flexFilterElement = new FlexFilterElement<>(infoElement, value);
                flexFilterElements.add(flexFilterElement);
            } else {
                // One unknown id aborts the whole conversion. The catch in createDisplayFilter
                // does not handle IllegalArgumentException, so it propagates out of execute.
                throw new IllegalArgumentException(infoElementId + " is not a currently defined information element");
            }
        }

        FlexFilterElementChain flexFilterElementChain = new FlexFilterElementChain(flexFilterElements);

        return new FlexFilterEntry(Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.singletonList
                (flexFilterElementChain));
    }

    /**
     * Collects the services the filter factory needs from the model, builds the factory on the
     * event thread, then converts the descriptor and asks the factory for a filter named for path
     * analysis.
     */
    private NFDisplayFilter createDisplayFilter(FlowDescriptor flowDescriptor) {

        String filterName = "Path Analysis Flow";
        HistoricalDeviceInfoService historicalDeviceInfoService = getModel().getServices()
                .getHistoricalDeviceInfoService();
        SdfConfigManager configManager = getModel().getServices().getSdfConfigManager();
        CustomApplicationResolver customApplicationResolver = getModel().getServices()
                .getCustomApplicationResolver();
        PortAssignmentsManager portAssignmentsManager = getModel().getServices().getPortAssignmentsManager();
        UserDefinedEntityProperties userDefinedEntities = getModel().getServices().getUserDefinedEntityProperties();
        final ServerNodeDistributionService placeholderServerNodeDistributionService = new
                ServerNodeDistributionServiceImpl();
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition>
                applicationGroupPropertiesService = model.getServices().getApplicationGroupPropertiesService();
        final UserIdManager placeholderUserIdManager = new UserIdManager
                (new DummyPropNodeStore(), getModel().getServices().getFileLocations(),
                        new DummyFlowStoreImpl(), new DummyUserManager());
        final PxGridSessionStorageManager placeholderPxGridSessionStorageManager = new
                DummyPxGridSessionStorageManagerImpl();

        // the filter factory is built on the Swing event thread
        final MutableSingleton<NFDisplayFilterFactory> filterFactory = new MutableSingleton<>();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                filterFactory.set(new NFDisplayFilterFactory(historicalDeviceInfoService, configManager,
                        customApplicationResolver, portAssignmentsManager, userDefinedEntities,
                        applicationGroupPropertiesService, placeholderUserIdManager,
                        placeholderServerNodeDistributionService, placeholderPxGridSessionStorageManager,
                        NFDataDirectionMatchType.ANY));
            }
        };

        try {
            // Blocks until run has finished, so filterFactory.get() below sees the built factory.
            // SwingUtilities.invokeAndWait throws an Error if called on the event dispatch thread
            // itself, so execute must run on some other thread.
            SwingUtilities.invokeAndWait(runnable);

            FlexFilterEntry flexFilterEntry = convertFlowDescriptorToFlexFilterEntry(flowDescriptor);

            // The query scope pairs the request's timestamp with all historical device serials,
            // matching the serial list that execute puts in the grab request.
            return filterFactory.get().createNFDisplayFilterFromFlexFilterEntry(new OptionsQueryScope(getRequest()
                    .getQueryTimestamp(), getSerialsToQuery()), filterName, flexFilterEntry);

        } catch (InterruptedException | InvocationTargetException e) {
            // On interruption, or if the factory constructor throws, no display filter can be
            // built, so the failure propagates out of execute instead of issuing an unfiltered grab.
            LOGGER.warn("", e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by the InterruptedException so code further
                // up the stack can still see the interruption.
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Display filter could not be created", e);
        }
    }

    /**
     * Builds the technology list sent with the grab. MEDIANET takes precedence over AVC, and
     * NETFLOW is always appended last; the LinkedHashSet keeps that order. For example, a Medianet
     * descriptor yields [MEDIANET, NETFLOW], and a descriptor that is neither yields [NETFLOW].
     */
    private Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypes(FlowDescriptor flowDescriptor) {
        Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new LinkedHashSet<>();

        FlowTechnologyTypeDefinition flowTechType;
        if (FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor)) {
            flowTechType = FlowTechnologyType.MEDIANET.getDefinition();
            flowTechnologyTypeDefinitions.add(flowTechType);
        } else if (FlowDescriptorUtils.isAvcFlowDescriptor(flowDescriptor)) {
            flowTechType = FlowTechnologyType.AVC.getDefinition();
            flowTechnologyTypeDefinitions.add(flowTechType);
        }
        flowTechType = FlowTechnologyType.NETFLOW.getDefinition();
        flowTechnologyTypeDefinitions.add(flowTechType);

        return flowTechnologyTypeDefinitions;
    }

    /**
     * Returns a fresh list of every serial the historical device service reports, so callers can
     * hold it without sharing the service's set.
     */
    private List<DeviceSerial> getSerialsToQuery() {
        HistoricalDeviceInfoService historicalDeviceInfoService = model.getServices().getHistoricalDeviceInfoService();
        return new ArrayList<>(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
    }

    /**
     * Same as the no-argument form but drops the given serials, e.g. known {A, B, C} with
     * exclusions {B} gives A and C.
     */
    private List<DeviceSerial> getSerialsToQuery(Set<DeviceSerial> serialsToExclude) {
        HistoricalDeviceInfoService historicalDeviceInfoService = model.getServices().getHistoricalDeviceInfoService();
        Set<DeviceSerial> addDeviceSerials = historicalDeviceInfoService.getAllHistoricalDeviceSerials();

        Set<DeviceSerial> serialsToQuery = CollectionUtils.setDifference(addDeviceSerials, serialsToExclude);
        return new ArrayList<>(serialsToQuery);
    }

    /**
     * Returns the serials whose task return holds at least one flow entry; an error result yields
     * an immutable empty set instead of inspecting the task map.
     */
    private Set<DeviceSerial> extractSerialsWithData(NFSystemGrabCommandResult grabResult) {
        if (!grabResult.isError()) {
            Map<DeviceSerial, NFDeviceTaskReturn> taskReturnMap = grabResult.getTaskReturnMap();
            Set<DeviceSerial> serialsWithData = new HashSet<>();
            for (Map.Entry<DeviceSerial, NFDeviceTaskReturn> entry : taskReturnMap.entrySet()) {
                NFDeviceTaskReturn taskReturn = entry.getValue();
                List<NetFlowEntry> netFlowEntries = taskReturn.getNetFlowEntries();
                if (!netFlowEntries.isEmpty()) {
                    DeviceSerial deviceSerial = entry.getKey();
                    serialsWithData.add(deviceSerial);
                }
            }
            return serialsWithData;
        }
        return Collections.emptySet();
    }

    @Override
    public NFSystemPathAnalysisDataResult execute() {

        FlowDescriptor flowDescriptor = getRequest().getFlowDescriptor();
        LOGGER.debug(flowDescriptor);

        Set<FlowTechnologyTypeDefinition> flowTechTypes = getFlowTechnologyTypes(flowDescriptor);

        // Uses the same checks and precedence as getFlowTechnologyTypes, so a descriptor matching
        // both is treated only as Medianet.
        boolean isMedianetFlow = FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor);
        boolean isAvcFlow = FlowDescriptorUtils.isAvcFlowDescriptor(flowDescriptor);

        // these attributes are left out of the display filter
        if (isMedianetFlow) {
            // The attribute map is copied and a new descriptor is assigned to the local only. The
            // request still holds the original with its RTP SSRC, which filterOutNonMatchingSsrc
            // reads after the grab to keep only the matching stream's entries.
            Map<InfoElementId, Object> attributesMap = new HashMap<>(flowDescriptor.getAttributesMap());
            attributesMap.remove(SnmpInfoElements.RTP_SSRC.getId());
            flowDescriptor = new FlowDescriptor(attributesMap);
        } else if (isAvcFlow) {
            Map<InfoElementId, Object> attributesMap = new HashMap<>(flowDescriptor.getAttributesMap());
            // For AVC, the retransmission count is dropped from the filter; no per-entry check on
            // it follows the grab.
            attributesMap.remove(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
            flowDescriptor = new FlowDescriptor(attributesMap);
        }

        // Assigned before the grab so that a cancel arriving during getRemote reaches this
        // invoker.
        invoker = new NFSyncServiceInvoker(nfService, nfServiceAsync);

        // Built with the possibly reduced descriptor; it blocks on the event thread and can throw,
        // which ends execute before any grab is sent.
        NFDisplayFilter displayFilter = createDisplayFilter(flowDescriptor);

        String searchString = "";
        // Asks for a top-N flow set capped at 200 flows per query.
        NFlowSetValue flowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200);

        // The grab carries the class name, the SYSTEM_GRAB_DATA command, the filter, the request's
        // polling interval and timestamp, the technology list and every historical serial, so all
        // known devices are queried.
        NFSystemGrabRequest nfSystemGrabRequest = new NFSystemGrabRequest(getClass().getName(),
                NFCommands.SYSTEM_GRAB_DATA, displayFilter, searchString, flowSetValue, getRequest()
                        .getPollingIntervalType(), getRequest().getQueryTimestamp(), flowTechTypes,
                getSerialsToQuery(), model.getServices().getSdfConfigManager());

        // Progress is only logged at trace level. The fraction is scaled to a percentage and
        // capped at 100, e.g. 0.457 logs 45.7 and 1.2 logs 100; precision is ignored.
        NFSystemRefreshProgressSubscriber refreshProgressSubscriber = new NFSystemRefreshProgressSubscriber() {
            @Override
            public void updateNfSystemRefreshProgress(float progress,
                                                      int precision) {
                final float percentage = Math.min(100f, (progress * 100));
                LOGGER.trace("System refresh progress: {}", percentage);
            }

            @Override
            public void updateNfSystemRefreshPackagingProgress(float progress, int precision) {
                final float percentage = Math.min(100f, (progress * 100));
                LOGGER.trace("System refresh packaging progress: {}", percentage);
            }
        };
        // Blocks until the remote grab returns; the result is cast to the system grab result type.
        NFSystemGrabCommandResult grabResult = (NFSystemGrabCommandResult) invoker.getRemote(nfSystemGrabRequest,
                refreshProgressSubscriber);
        // Cleared once the grab returns so that a later cancel does not act on a finished invoker.
        invoker = null;

        // Result map iteration order is the device order along the path.
        LinkedHashMap<DeviceSerial, FlowStatistics> flowStatisticsMap = createFlowStatisticsMap(grabResult);
        NFSystemPathAnalysisDataResult result = new NFSystemPathAnalysisDataResult(flowStatisticsMap);

        return result;
    }

    /**
     * Groups a device under its TTL in the supplied map, treating a missing TTL as 0. Devices
     * sharing a TTL keep insertion order, e.g. A then B at 64 gives {64: [A, B]}.
     */
    private void addTtlValueToMap(Short ttl, DeviceSerial deviceSerial, Map<Short, Set<DeviceSerial>>
            ttlToDeviceSerialMap) {
        if (ttl == null) {
            ttl = 0;
        }
        Set<DeviceSerial> devices = ttlToDeviceSerialMap.get(ttl);
        if (devices == null) {
            devices = new LinkedHashSet<>();
            ttlToDeviceSerialMap.put(ttl, devices);
        }
        devices.add(deviceSerial);
    }

    /**
     * Flattens the TTL groups from highest TTL to lowest. Because IP routers decrement TTL at each
     * hop, a higher value means a device closer to the source. For example, {62: [C], 64: [A, B]}
     * gives [A, B, C].
     */
    private List<DeviceSerial> getDeviceOrderUsingTtl(TreeMap<Short, Set<DeviceSerial>> ttlToDeviceSerialMap) {
        List<DeviceSerial> deviceOrder = new ArrayList<>();
        for (Set<DeviceSerial> deviceSerials : ttlToDeviceSerialMap.descendingMap().values()) {
            deviceOrder.addAll(deviceSerials);
        }
        return deviceOrder;
    }

    /**
     * Reads the SSRC from the request's original descriptor, not the copy used for the filter.
     * With no SSRC the input list itself is returned; otherwise only entries whose SSRC equals it
     * are kept, in input order.
     */
    private List<NetFlowEntry> filterOutNonMatchingSsrc(List<NetFlowEntry> netFlowEntries) {
        FlowDescriptor flowIdDescriptor = getRequest().getFlowDescriptor();
        UnsignedInteger ssrc = (UnsignedInteger) flowIdDescriptor.getValue(SnmpInfoElements.RTP_SSRC.getId());
        if (ssrc != null) {
            List<NetFlowEntry> filteredEntries = new ArrayList<>();
            for (NetFlowEntry netFlowEntry : netFlowEntries) {
                UnsignedInteger entrySsrc = FlowStatisticsFactory.getDefaultUnsignedIntValue(netFlowEntry,
                        SnmpInfoElements.RTP_SSRC);
                if (Objects.equals(ssrc, entrySsrc)) {
                    filteredEntries.add(netFlowEntry);
                }
            }
            return filteredEntries;
        } else {
            return netFlowEntries;
        }
    }

    /**
     * Groups entries by the technology type the shared matcher assigns, keeping input order within
     * each group. An empty input returns an immutable empty map.
     */
    private Map<FlowTechnologyType, List<NetFlowEntry>> getFlowTechTypeEntriesMap(List<NetFlowEntry> netFlowEntries) {
        if (!netFlowEntries.isEmpty()) {
            Map<FlowTechnologyType, List<NetFlowEntry>> flowTechTypeEntriesMap = new HashMap<>();
            for (NetFlowEntry netFlowEntry : netFlowEntries) {
                FlowTechnologyTypeDefinition flowTechType = FLOW_TECH_TYPE_ENTRY_MATCHER.getType(netFlowEntry);
                List<NetFlowEntry> techNetFlowEntries = flowTechTypeEntriesMap.get(flowTechType.getTechnologyType());
                if (techNetFlowEntries == null) {
                    techNetFlowEntries = new ArrayList<>();
                    flowTechTypeEntriesMap.put(flowTechType.getTechnologyType(), techNetFlowEntries);
                }
                techNetFlowEntries.add(netFlowEntry);
            }
            return flowTechTypeEntriesMap;
        }
        return Collections.emptyMap();
    }

    /**
     * For each device with entries, exactly one technology is chosen: MEDIANET if any Medianet
     * entries are present, else AVC, else NETFLOW. Entries of the other types on that device are
     * not used. A device whose entries are all of some other type gets no statistics and no place
     * in the result. An error result gives an empty map.
     */
    private LinkedHashMap<DeviceSerial, FlowStatistics> createFlowStatisticsMap(NFSystemGrabCommandResult
                                                                                        grabResult) {
        if (!grabResult.isError()) {
            HierarchyMonitorModel monitorModel = model.getServices().getHierarchyMonitorModel();
            SdfConfigManager configManager = model.getServices().getSdfConfigManager();
            Map<DeviceSerial, FlowStatistics> flowStatisticsMapTemp = new HashMap<>();
            Map<DeviceSerial, NFDeviceTaskReturn> taskReturnMap = grabResult.getTaskReturnMap();
            TreeMap<Short, Set<DeviceSerial>> ttlToDeviceSerialMap = new TreeMap<>();
            for (Map.Entry<DeviceSerial, NFDeviceTaskReturn> entry : taskReturnMap.entrySet()) {
                NFDeviceTaskReturn taskReturn = entry.getValue();
                List<NetFlowEntry> netFlowEntries = taskReturn.getNetFlowEntries();
                if (!netFlowEntries.isEmpty()) {
                    // The statistics cover the time span reported by that device's task return.
                    LongRange timeRange = new LongRange(taskReturn.getStartTime(), taskReturn.getEndTime());
                    DeviceSerial deviceSerial = entry.getKey();
                    Map<FlowTechnologyType, List<NetFlowEntry>> flowTechTypeEntriesMap = getFlowTechTypeEntriesMap(netFlowEntries);
                    FlowStatistics flowStatistics = null;
                    List<NetFlowEntry> flowTechTypeEntries = null;
                    FlexFlowOptionsMapper flowSamplerMap = null;
                    if (flowTechTypeEntriesMap.containsKey(FlowTechnologyType.MEDIANET)) {
                        flowTechTypeEntries = flowTechTypeEntriesMap.get(FlowTechnologyType.MEDIANET);
                        // The sampler mapping is looked up under the technology's display name, so
                        // it must match the chosen branch.
                        flowSamplerMap = getFlowSamplerMap(taskReturn, FlowTechnologyType.MEDIANET
                                .getDisplayName());
                        // Only the Medianet branch filters by SSRC, because only Medianet
                        // descriptors have it removed from the display filter.
                        flowTechTypeEntries = filterOutNonMatchingSsrc(flowTechTypeEntries);
                        flowStatistics = FlowStatisticsFactory.createMedianetStatisticsRangeFromNetFlowEntries(model
                                .getServices(), timeRange, deviceSerial, flowTechTypeEntries, flowSamplerMap);
                    } else if (flowTechTypeEntriesMap.containsKey(FlowTechnologyType.AVC)) {
                        flowTechTypeEntries = flowTechTypeEntriesMap.get(FlowTechnologyType.AVC);
                        flowSamplerMap = getFlowSamplerMap(taskReturn, FlowTechnologyType.AVC
                                .getDisplayName());
                        flowStatistics = FlowStatisticsFactory.createAvcStatisticsRangeFromNetFlowEntries(model
                                .getServices(), timeRange, deviceSerial, flowTechTypeEntries, flowSamplerMap);
                    } else {
                        flowTechTypeEntries = flowTechTypeEntriesMap.get(FlowTechnologyType.NETFLOW);
                        if (flowTechTypeEntries != null) {
                            flowSamplerMap = getFlowSamplerMap(taskReturn, FlowTechnologyType.NETFLOW
                                    .getDisplayName());
                            flowStatistics = FlowStatisticsFactory.createBasicStatisticsRangeFromNetFlowEntries
                                    (model.getServices(), timeRange, deviceSerial, flowTechTypeEntries,
                                            flowSamplerMap);
                        }
                    }
                    if (flowStatistics != null) {
                        // The TTL statistic is read as an UnsignedByte. It is converted to a short
                        // before grouping, so values above 127 stay positive.
                        UnsignedByte ttl = (UnsignedByte) flowStatistics.getStatisticsValue(SnmpInfoElements
                                .IP_TTL);
                        addTtlValueToMap(ttl != null ? ttl.shortValue() : null, deviceSerial, ttlToDeviceSerialMap);
                        flowStatisticsMapTemp.put(deviceSerial, flowStatistics);
                    }
                }
            }

            // The final path order comes from FlowPathAnalysisUtils, using the hierarchy monitor
            // model and config manager together with the collected statistics.
            List<DeviceSerial> deviceOrder = FlowPathAnalysisUtils.getDeviceOrderForPathsFromStatistics
                    (monitorModel, configManager, flowStatisticsMapTemp);

            LinkedHashMap<DeviceSerial, FlowStatistics> flowStatisticsMap = new LinkedHashMap<>(flowStatisticsMapTemp
                    .size());

            // Only serials listed in deviceOrder enter the result, and they appear in exactly that
            // order.
            for (DeviceSerial deviceSerial : deviceOrder) {
                FlowStatistics flowStatistics = flowStatisticsMapTemp.get(deviceSerial);
                flowStatisticsMap.put(deviceSerial, flowStatistics);
            }
            return flowStatisticsMap;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Tries the sampler id from SnmpInfoElements first and falls back to the SnmpInfoElementsV9
     * id. If neither mapping exists, null is returned and passed on to the statistics factories.
     */
    private FlexFlowOptionsMapper getFlowSamplerMap(NFDeviceTaskReturn taskReturn, String flowTechnology) {
        FlexFlowOptionsMapper ffopm = taskReturn.getFlexFlowOptionsManager().getMapping(flowTechnology,
                SnmpInfoElements.FLOW_SAMPLER_ID.getId());
        if (ffopm == null) {
            ffopm = taskReturn.getFlexFlowOptionsManager().getMapping(flowTechnology,
                    SnmpInfoElementsV9.FLOW_SAMPLER_ID.getId());
        }
        return ffopm;
    }

    /**
     * Builds Medianet statistics for each device with entries and groups them by IP TTL, highest
     * first. Devices with equal TTL are ordered with MedianetStatisticsComparator. An empty input
     * map gives an empty map.
     */
    private LinkedHashMap<DeviceSerial, MedianetStatistics> createMedianetStatisticsMap(Map<DeviceSerial, NFDeviceTaskReturn>
                                                                                                grabCommandResultsMap) {
        if (!grabCommandResultsMap.isEmpty()) {
            Map<DeviceSerial, MedianetStatistics> medianetStatisticsMapTemp = new HashMap<>();
            TreeMap<Short, Set<DeviceSerial>> ttlToDeviceSerialMap = new TreeMap<>();
            for (Map.Entry<DeviceSerial, NFDeviceTaskReturn> entry : grabCommandResultsMap.entrySet()) {
                NFDeviceTaskReturn taskReturn = entry.getValue();
                if (!taskReturn.getNetFlowEntries().isEmpty()) {
                    LongRange timeRange = new LongRange(taskReturn.getStartTime(), taskReturn.getEndTime());
                    DeviceSerial deviceSerial = entry.getKey();

                    // The factory receives an immutable copy of the entries, so it cannot change
                    // the task return's list.
                    List<NetFlowEntry> netflowEntries = CollectionUtils.toImmutableList(taskReturn.getNetFlowEntries());
                    MedianetStatistics medianetStatistics = MedianetStatisticsFactory
                            .createMedianetStatisticsRangeFromNetFlowEntries(timeRange,
                                    deviceSerial, netflowEntries);
                    LOGGER.debug(medianetStatistics);
                    medianetStatisticsMapTemp.put(deviceSerial, medianetStatistics);
                    addTtlValueToMap(medianetStatistics.getIpTtl(), deviceSerial, ttlToDeviceSerialMap);
                }
            }
            LinkedHashMap<DeviceSerial, MedianetStatistics> medianetStatisticsMap = new LinkedHashMap<>();
            for (Set<DeviceSerial> deviceSerials : ttlToDeviceSerialMap.descendingMap().values()) {
                List<MedianetStatistics> medianetStatisticsList = new ArrayList<>();
                for (DeviceSerial deviceSerial : deviceSerials) {
                    MedianetStatistics medianetStatistics = medianetStatisticsMapTemp.get(deviceSerial);
                    medianetStatisticsList.add(medianetStatistics);
                }
                // Sorting happens only within one TTL group; the groups themselves stay in
                // descending TTL order. For example, if A and B share TTL 64 and C has 62, the
                // comparator decides only between A and B, and C always comes last.
                Collections.sort(medianetStatisticsList, new MedianetStatisticsComparator());
                for (MedianetStatistics medianetStatistics : medianetStatisticsList) {
                    DeviceSerial deviceSerial = medianetStatistics.getDeviceSerial();
                    medianetStatisticsMap.put(deviceSerial, medianetStatistics);
                }
            }
            return medianetStatisticsMap;
        }
        return new LinkedHashMap<>();
    }

    @Override
    public void cancel() {
        isCanceled = true;
        LOGGER.debug("canceling {}", this);
        // The volatile field is read once into a local because execute may null it at any moment.
        // Checking and calling through the field directly could then throw a NullPointerException.
        NFSyncServiceInvoker currentInvoker = invoker;
        if (currentInvoker != null) {
            currentInvoker.cancel();
        }
    }

    public void undo() {
    }

    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }

}
