/*
 * Runs one device's flow query as a cancellable task and packages the outcome for the caller.
 * call() derives the time window from the query timestamp and polling interval, and runQuery sends
 * a request through the node distribution service. retrieveNetFlowEntries then re-filters the
 * returned entries with the display filter and records its aggregate data. The outcome is kept in
 * fields (queryResult, totalDataAvailable, topResultsAggregateData, startTime, endTime), which
 * getNetflowTaskReturn reads. cancel() may run on another thread: it sets a flag and, if a request
 * is in flight, cancels it through the node service.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.remote.netflow.dto.device.FilteredFlowTechnologyResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowTechnologyQueryResult;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilterWithAggregate;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.FilterWithAggregate;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredFieldSetsFilter;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDeviceQueryRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceTask implements Cancellable<NFDeviceTaskReturn> {
    private static final Logger LOGGER = LogManager.getLogger();

    private long queryTimestamp;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final ResolvedNFDisplayFilter displayFilter, resolvedFlexSearchFilter;
    private final InterfaceInfoMap allInterfaceInfoMap, selectedInterfaceInfoMap;
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final NFServerServices serverServices;
    private final long pollingInterval;
    private final NFPollIntervals pollIntervalType;
    private final NFResources.NFlowSetType nFlowSetType;
    private final int maxFlows;
    /**
     * Set only when runQuery reaches its end. A cancelled or failed query leaves both at 0 in the
     * returned result.
     */
    private long startTime, endTime;

    private long totalDataAvailable = 0L;

    /**
     * Starts as an empty result so getNetflowTaskReturn can read entries even when the query
     * throws before this field is replaced.
     */
    private FlowTechnologyQueryResult queryResult = new FlowTechnologyQueryResult();
    /**
     * Volatile because it is replaced after the query and read when the return value is built. It
     * starts as the display filter's base color mapping map and becomes the filter's aggregate
     * data after a non-null query result.
     */
    private volatile Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> topResultsAggregateData;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Both request fields are read by cancel() on another thread. They are non-null only while a
     * node request is being prepared or processed.
     */
    private volatile UUID requestId;
    private volatile NodeRequest nodeRequest;

    public NFDeviceTask(long queryTimestamp,
                        long pollingInterval,
                        NFPollIntervals pollIntervalType,
                        DeviceSerial deviceSerial,
                        String deviceInfoSystemName,
                        ResolvedNFDisplayFilter displayFilter,
                        ResolvedNFDisplayFilter resolvedFlexSearchFilter,
                        InterfaceInfoMap allInterfaceInfoMap,
                        InterfaceInfoMap selectedInterfaceInfoMap,
                        Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
                        NFResources.NFlowSetType nFlowSetType,
                        int maxFlows,
                        NFServerServices serverServices) {

        // resolvedFlexSearchFilter may be null. In that case runQuery uses the display filter
        // alone.
        ValidationUtils.checkNegative(queryTimestamp);
        ValidationUtils.checkNegative(pollingInterval);
        ValidationUtils.checkNull(pollIntervalType);
        ValidationUtils.checkNull(displayFilter, "displayFilter should not be null");
        ValidationUtils.checkNull(allInterfaceInfoMap, "allInterfaceInfoMap should not be null");
        ValidationUtils.checkNull(selectedInterfaceInfoMap, "selectedInterfaceInfoMap should not be null");
        ValidationUtils.checkNull(nFlowSetType, "should not be null");
        ValidationUtils.checkNegative(maxFlows);

        this.queryTimestamp = queryTimestamp;
        this.pollingInterval = pollingInterval;
        this.pollIntervalType = pollIntervalType;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.displayFilter = displayFilter;
        this.resolvedFlexSearchFilter = resolvedFlexSearchFilter;
        // Seeded here so getTopAggregateData still returns the filter's base entries when no query
        // result arrives.
        this.topResultsAggregateData = NFAggregationUtils.getBaseColorMappingAggregateDataMapForFilterColorMapping(displayFilter);
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.selectedInterfaceInfoMap = selectedInterfaceInfoMap;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        this.nFlowSetType = nFlowSetType;
        this.maxFlows = maxFlows;
        this.serverServices = serverServices;
    }

    @Override
    public NFDeviceTaskReturn call() {
        try {
            // If the query throws, the field keeps its previous value, which is the empty initial
            // result on a first call.
            queryResult = retrieveNetFlowEntries();
        } catch (Exception e) {
            LOGGER.error(deviceInfoSystemName + ": Exception", e);
        }
        // Reached on both the success path and the logged-failure path, so the caller always gets
        // a return object.
        return getNetflowTaskReturn();
    }

    @Override
    public void cancel() {
        // The flag is set first so the check in runQuery sees it even when the request fields are
        // not yet assigned. Each volatile is read once into a local, so the null test and the
        // cancel call use the same pair.
        this.isCancelled.set(true);
        UUID currentRequestId = requestId;
        NodeRequest currentNodeRequest = nodeRequest;
        if (currentRequestId != null && currentNodeRequest != null) {
            serverServices.getServerNodeDistributionService().cancelRequest(currentRequestId, currentNodeRequest);
        }
    }

    /**
     * @return the query result with its entries filtered by the display filter
     * @throws DataAccessException if the query fails
     */
    private FlowTechnologyQueryResult retrieveNetFlowEntries() throws DataAccessException {
        Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(queryTimestamp, pollingInterval, pollIntervalType);
        long startTime = startAndEndTime.getFirst();
        long endTime = startAndEndTime.getSecond();
        // This is null when the task was cancelled before dispatch, or when the node results
        // contain no FlowTechnologyQueryResult.
        FlowTechnologyQueryResult queryResult = runQuery(startTime, endTime);
        if (null != queryResult) {
            // A fresh filter is built for each run. Its aggregate data is read after every entry
            // has passed through accept. It uses the original display filter, not the one reduced
            // or replaced in runQuery.
            FilterWithAggregate filter = new DisplayNetFlowFilterWithAggregate(displayFilter);
            List<FilteredFlowTechnologyResult> newTechResults = new ArrayList<>();
            for (FilteredFlowTechnologyResult techResult : queryResult.getFlowTechnologyResults()) {
                List<NetFlowEntry> newEntries = new ArrayList<>();
                for (NetFlowEntry entry : techResult.getEntries()) {
                    boolean accepted = filter.accept(entry.getFlexDataRecord());
                    if (accepted) {
                        newEntries.add(entry);
                    } else {
                        LOGGER.debug("filter not accepted... {}", entry);
                    }
                }
                // Each technology result is rebuilt with only the accepted entries and keeps its
                // type. A technology whose entries are all rejected stays in the list with an
                // empty entry list.
                FilteredFlowTechnologyResult newTechResult = new FilteredFlowTechnologyResult(techResult.getFlowTechnologyType(), newEntries);
                newTechResults.add(newTechResult);
            }
            // The total count and aggregate data are copied from the node result unchanged, so
            // totalDataAvailable reflects the count before this filtering.
            queryResult = new FlowTechnologyQueryResult(newTechResults, queryResult.getTotalDataCount(), queryResult.getAggregateData());
            topResultsAggregateData = filter.getAggregateData();
            totalDataAvailable = queryResult.getTotalDataCount();
        } else {
            // On a null result, totalDataAvailable and topResultsAggregateData keep their earlier
            // values.
            queryResult = new FlowTechnologyQueryResult();
        }
        return queryResult;
    }

    private FlowTechnologyQueryResult runQuery(long startTime, long endTime) throws DataAccessException {
        FlowTechnologyQueryResult flowQueryResult = null;
        String deviceSerialString = this.deviceSerial.getSerialString();
        // TOP_N uses the default comparator, and every other set type uses
        // ByteCountComparator(false).
        ByteCountComparator comparator = (nFlowSetType == NFResources.NFlowSetType.TOP_N) ? new ByteCountComparator() : new ByteCountComparator(false);
        ResolvedNFDisplayFilter resolvedDisplayFilter = this.displayFilter;
        // A passthrough filter is swapped for the no-display-filtering filter, resolved for
        // endTime and this device. Any other filter is reduced by NFFilterUtils instead.
        if (this.displayFilter.isPassthroughFilter()) {
            LOGGER.debug("resetting the *DefaultFilterGroup filter to the No Display Filter");
            resolvedDisplayFilter = serverServices.getDisplayFilterManager().getResolvedNetflowDisplayFilter(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID, endTime, this.deviceSerial);
        } else {
            resolvedDisplayFilter = NFFilterUtils.reduceFilterEntries(resolvedDisplayFilter);
        }

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(() -> "query: " + deviceSerialString + ", " + deviceInfoSystemName + ", " + new Date(startTime) + ", " + new Date(endTime));
            }
            TemplateFilter templateFilter = makeTemplateFilter(this.flowTechnologyTypeDefinitions);
            Filter filter = null;
            // When a flex search filter is present, it and the display filter are combined into
            // one multiple filter.
            if (null != this.resolvedFlexSearchFilter) {
                filter = new DisplayNetFlowMultipleFilter(resolvedDisplayFilter, this.resolvedFlexSearchFilter);

            } else {
                filter = new DisplayNetFlowFilter(resolvedDisplayFilter);
            }

            // requestId is assigned before nodeRequest. A cancel that arrives between the two
            // assignments does not reach the node service, but the flag check below then skips
            // the query.
            this.requestId = serverServices.getServerNodeDistributionService().generateRequestId();
            // Interface maps for all historical devices are copied into the request, not only this
            // device's map.
            Map<DeviceSerial, InterfaceInfoMap> deviceSerialInterfaceInfoMap = serverServices.getHistoricalDeviceInfoService().getAllDevicesInterfaceInfoMaps();
            DeviceToInterfaceInfoMap.Builder deviceInterfaceInfoMapBuilder = new DeviceToInterfaceInfoMap.Builder();
            for (DeviceSerial deviceSerial : deviceSerialInterfaceInfoMap.keySet()) {
                deviceInterfaceInfoMapBuilder.putDeviceInterfaceInfoMap(deviceSerial, deviceSerialInterfaceInfoMap.get(deviceSerial));
            }
            DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = deviceInterfaceInfoMapBuilder.build();
            this.nodeRequest = new NodeFlowDeviceQueryRequest(this.pollingInterval, comparator, maxFlows, filter, this.allInterfaceInfoMap, templateFilter, this.flowTechnologyTypeDefinitions, deviceSerial, startTime, endTime, deviceToInterfaceInfoMap);
            // Checked after both fields are set. A cancel that arrives after this point reaches
            // the node service through cancel() instead.
            if (this.isCancelled.get()) {
                this.requestId = null;
                this.nodeRequest = null;
                return null;
            }
            // Copied into a list so the fallback below can index the first element.
            List<NodeResult> nodeResults = new ArrayList<>(serverServices.getServerNodeDistributionService().process(this.requestId, this.nodeRequest));
            // Cleared once processing returns, so a later cancel() finds nothing to cancel.
            this.requestId = null;
            this.nodeRequest = null;
            // The last FlowTechnologyQueryResult with a positive total count wins. For counts [0,
            // 5, 3], the third result is kept.
            for (NodeResult nodeResult : nodeResults) {
                if (nodeResult instanceof FlowTechnologyQueryResult) {
                    if (((FlowTechnologyQueryResult) nodeResult).getTotalDataCount() > 0) {
                        flowQueryResult = (FlowTechnologyQueryResult) nodeResult;
                    }
                }
            }
            // If none has a positive count, the first result is used when it is a
            // FlowTechnologyQueryResult. For [0, 0] that is the first result; if the first is
            // another type, the method returns null.
            if (flowQueryResult == null && nodeResults.size() >= 1 && nodeResults.get(0) instanceof FlowTechnologyQueryResult) {
                flowQueryResult = (FlowTechnologyQueryResult) nodeResults.get(0);
            }
        } catch (Exception e) {
            // Every failure, including one from the node service, is wrapped, and call() logs it.
            throw new DataAccessException(e);
        }

        if (LOGGER.isDebugEnabled() && flowQueryResult != null) {
            FlowTechnologyQueryResult flowQueryResultFinal = flowQueryResult;
            LOGGER.debug("retrieved {} records", () -> flowQueryResultFinal.getEntries().size());
            LOGGER.debug("total data available: {}", () -> flowQueryResultFinal.getTotalDataCount());
        }
        // The window is recorded only here, after a completed query. The cancel return and
        // exceptions skip it.
        this.startTime = startTime;
        this.endTime = endTime;
        return flowQueryResult;
    }

    /**
     * A single definition yields a filter built from its required and must-not-have fields. Zero
     * or several definitions yield a RequiredFieldSetsFilter over the union of their required
     * field sets, and must-not-have fields are ignored. A definition with no required fields
     * contributes an empty set, so definitions X [{a,b}] and Y [] give [{a,b}, {}].
     */
    private static TemplateFilter makeTemplateFilter(Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions) {
        TemplateFilter templateFilter = null;
        if (flowTechnologyTypeDefinitions.size() == 1) {
            for (FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : flowTechnologyTypeDefinitions) {
                templateFilter = new RequiredAndMustNotHaveFieldsFilter(flowTechnologyTypeDefinition.getRequiredFields(), flowTechnologyTypeDefinition.getMustNotHaveFields());
            }
        } else {
            List<Collection<InfoElementId>> fieldTypeFilter = new ArrayList<>();
            for (FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : flowTechnologyTypeDefinitions) {
                List<Collection<InfoElementId>> requiredFields = flowTechnologyTypeDefinition.getRequiredFields();
                if (!requiredFields.isEmpty()) {
                    fieldTypeFilter.addAll(requiredFields);
                } else {
                    fieldTypeFilter.add(new ArrayList<>());
                }
            }
            templateFilter = new RequiredFieldSetsFilter(fieldTypeFilter);
        }
        return templateFilter;
    }

    private long getQueryTimestamp() {
        return queryTimestamp;
    }

    private long getStartTime() {
        return startTime;
    }

    private long getEndTime() {
        return endTime;
    }

    /**
     * Copies the entries into a new list and wraps it as unmodifiable.
     */
    private List<NetFlowEntry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(queryResult.getEntries()));
    }

    private long getTotalDataAvailable() {
        return totalDataAvailable;
    }

    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getTopAggregateData() {
        // The LinkedHashMap copy keeps the source map's iteration order.
        return Collections.unmodifiableMap(new LinkedHashMap<>(this.topResultsAggregateData));
    }

    /**
     * Builds the return from the current field state. Called before call(), it reports the
     * constructor-time state: empty entries, zero start and end times, and the base aggregate map.
     * The name map is built from a copied entry list, while the return receives queryResult's
     * entries directly.
     */
    public NFDeviceTaskReturn getNetflowTaskReturn() {
        final Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMapNoWait(getEntries(), serverServices.getIpAddressNameResolver());
        return new NFDeviceTaskReturn(getQueryTimestamp(), getStartTime(), getEndTime(), queryResult.getEntries(), getTotalDataAvailable(), allInterfaceInfoMap, this.selectedInterfaceInfoMap, getTopAggregateData(), ipAddressToNameMap, this.serverServices.getSdAccessManager().getSgtToName());
    }
}
