/*
 * Runs a scheduled job that builds a security-analysis report from flow data for the devices in a
 * request. execute first narrows the requested devices to those the user may view and resolves the
 * display filter. It can build extra filters from a flex search string through createFilters, then
 * runs an NFSecurityAnalysisTask synchronously through executeNetflowQuery. When entries come
 * back, it fetches flow options through the node distribution service, then adds DNS names,
 * country and site lookups and threshold checks before storing the result. The three volatile
 * fields hold in-flight work so that interrupt, called from another thread, can cancel it; each is
 * set before its blocking call and set back to null after that call returns.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.tagging.ConflictingTagFilterException;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFSecurityAnalysisGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.report.NFSecurityAnalysisTaskReturn;
import com.melritix.lanet.remote.netflow.request.report.NFSecurityAnalysisGrabRequest;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.tech.flow.filter.NFDisplayFilterFactory;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFlexFilterUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFReportJobFilterSetupForAll;
import com.melritix.lanet.server.core.tech.netflow.task.NFSecurityAnalysisTask;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The job is typed by its request and its command result; execute reports every expected failure
 * through setResult with an error instance rather than by throwing.
 */
public class NFSecurityAnalysisGrabJob extends NFJob<NFSecurityAnalysisGrabRequest, NFSecurityAnalysisGrabCommandResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the task only while executeNetflowQuery is running it, so interrupt can cancel it;
     * null before and after.
     */
    private volatile NFSecurityAnalysisTask nfSecurityAnalysisTask;
    /**
     * Paired with nodeFlowOptionsQueryRequest; interrupt cancels the options query only when both
     * are non-null, that is, while process is running.
     */
    private volatile UUID requestIdOptionsQueryRequest;
    private volatile NodeRequest nodeFlowOptionsQueryRequest;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        super.setInterrupted(true);
        final UUID requestId = requestIdOptionsQueryRequest;
        final NodeRequest nodeRequest = nodeFlowOptionsQueryRequest;
        if (requestId != null && nodeRequest != null) {
            LOGGER.debug("NFJob.interrupt cancelling options task");
            getServices().getServerNodeDistributionService().cancelRequest(requestId, nodeRequest);
        }
        final NFSecurityAnalysisTask task = nfSecurityAnalysisTask;
        if (task != null) {
            LOGGER.debug("NFJob.interrupt cancelling top analysis task");
            task.cancel();
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);

        // Without an authenticated user, nothing is queried and an error result is stored.
        final UserDeviceAccess userDeviceAccess = getUserDeviceAccess();
        if (userDeviceAccess == null) {
            setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UserDeviceAccessException("No authenticated user")));
            return;
        }

        final NFSecurityAnalysisGrabRequest grabRequest = getRequest();
        // No copy is made here; retainAll below and the flex narrowing later act directly on the
        // set returned by getDeviceSerials.
        Set<DeviceSerial> deviceSerialsToQueryFor = grabRequest.getDeviceSerials();
        // Users with effective all-view access skip the intersection. For example, requested
        // {A,B,C} with view devices {B,D} leaves {B}, while requested {A} with view devices {D}
        // leaves nothing and ends the job with an error.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();

            // device list should only contains devices that this user can access
            deviceSerialsToQueryFor.retainAll(viewDevices);

            if (deviceSerialsToQueryFor.isEmpty()) {
                setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UserDeviceAccessException("No selected devices are authorized for viewing")));
                return;
            }
        }

        ResolvedNFDisplayFilter resolvedUserFilter;
        try {
            final NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();

            // The filter is resolved at the request end time, against the single device serial,
            // not against the device set.
            resolvedUserFilter = displayFilterManager.getResolvedNetflowDisplayFilter(grabRequest.getDisplayFilter(), grabRequest.getEndTime(), grabRequest.getDeviceSerial());

            // a pass-through filter is replaced by the "No Display Filtering" filter
            if (resolvedUserFilter.isPassthroughFilter()) {
                LOGGER.info("reseting the *DefaultFilterGroup filter to to the No Display Filter");
                resolvedUserFilter = displayFilterManager.getResolvedNetflowDisplayFilter(displayFilterManager.getFilterUuid("No Display Filtering"), grabRequest.getEndTime(), grabRequest.getDeviceSerial());
            } else {
                // A filter that is not pass-through keeps its own entries, reduced by
                // NFFilterUtils before use.
                resolvedUserFilter = NFFilterUtils.reduceFilterEntries(resolvedUserFilter);
            }
        } catch (InterfaceFilterResolutionException ifre) {
            setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(ifre));
            return;
        }

        try {
            // Paging filters are copied into a fresh list, so a null array in the request yields
            // an empty list.
            final List<ResolvedNFDisplayFilter> pagingFilters = new ArrayList<>();
            if (grabRequest.getResolvedPagingFilters() != null) {
                pagingFilters.addAll(Arrays.asList(grabRequest.getResolvedPagingFilters()));
            }

            // The task always receives an empty interface map from this job.
            final InterfaceInfoMap interfaceInfoMap = new InterfaceInfoMap(new HashMap<>());
            // A one-element placeholder filter named "empty", with a random UUID and no entries,
            // is always passed as the original task filters; taskFilters stays null unless a flex
            // search builds it.
            final ResolvedNFDisplayFilter[] taskFiltersOriginal = {ResolvedNFDisplayFilter.newNoColorMappingInstance("empty", UUID.randomUUID(), new ArrayList())};
            ResolvedNFDisplayFilter[] taskFilters = null;
            FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
            final String flexSearchString = getRequest().getFlexSearchString();
            LOGGER.debug("flexSearchString: {}", flexSearchString);
            // The flex filter path runs only for a non-null, non-empty search string; otherwise
            // the task gets null taskFilters and a null exporter/interface filter.
            if (flexSearchString != null && flexSearchString.length() > 0) {
                try {
                    final Triple<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter, Set<DeviceSerial>> createdFilters = createFilters(resolvedUserFilter);
                    taskFilters = createdFilters.getFirst();
                    fastExporterIdInterfaceFilter = createdFilters.getSecond();

                    // in evaluating a Flex filter, we may find that the device list needs to be further restricted to the overlap between our user's
                    // assigned device list and those that are used by the flex filter.
                    Set<DeviceSerial> uniqueSerials = createdFilters.getThird();
                    // An empty set means the flex filter named no devices and puts no limit on
                    // them. For example, with access-narrowed devices {A,B} and flex devices
                    // {B,C}, only {B} is queried; with flex devices {C} alone, the set becomes
                    // empty and an error is stored.
                    if (!uniqueSerials.isEmpty()) {
                        deviceSerialsToQueryFor.retainAll(uniqueSerials);

                        if (deviceSerialsToQueryFor.isEmpty()) {
                            setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UserDeviceAccessException("No selected devices are authorized for viewing")));
                            return;
                        }
                    }
                } catch (InvalidFlexExpressionException ifee) {
                    // The user sees both the parser message and the expression it failed on.
                    setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + ifee.getMessage() + '\n' + ifee.getExpression())));
                    LOGGER.error("invalid flex expression exception", ifee);
                    return;
                } catch (InterfaceFilterResolutionException e) {
                    // Only these three causes produce an error result. Any other cause is neither
                    // reported nor rethrown, so execution continues to the query with taskFilters
                    // and fastExporterIdInterfaceFilter still null, because createFilters threw
                    // before returning them.
                    if (InterfaceFilterResolutionException.Cause.MISSING_INTERFACE.equals(e.getExceptionCause())) {
                        setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
                        LOGGER.error("interface filter resolution exception", e);
                        return;
                    } else if (InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH.equals(e.getExceptionCause())) {
                        setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n\"" + e.getInterfaceName() + "\" is not an valid interface on this device.")));
                        LOGGER.error("interface filter resolution exception", e);
                        return;
                    } else if (InterfaceFilterResolutionException.Cause.MISSING_DEVICE.equals(e.getExceptionCause())) {
                        setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \nthis device is not valid")));
                        LOGGER.error("interface filter resolution exception", e);
                        return;
                    }
                } catch (Exception e) {
                    setResult(NFSecurityAnalysisGrabCommandResult.newErrorInstance(new UnsupportedFlexAttributeException("Invalid flex search string. \n" + e.getMessage())));
                    LOGGER.error("exception", e);
                    return;
                }
            }

            // Blocks until the analysis task finishes or is cancelled through interrupt.
            final NFSecurityAnalysisTaskReturn taskReturn = this.executeNetflowQuery(deviceSerialsToQueryFor, pagingFilters, interfaceInfoMap, taskFilters, taskFiltersOriginal, fastExporterIdInterfaceFilter);

            // Flow options are fetched only when the task returned at least one entry.
            if (taskReturn.getEntries().size() > 0) {
                long optionsQueryStartTime = grabRequest.getStartTime();
                long optionsQueryEndTime = grabRequest.getEndTime();
                // With at least 5000 entries and any display type except SORTED, the options
                // window shrinks to the time span the entries cover. For example, a request over
                // the whole day whose entries span only one hour queries options for that hour
                // alone.
                if (taskReturn.getEntries().size() >= 5000 && grabRequest.getNFTopAnalysisDisplayType() != NFTopAnalysisDisplayType.SORTED) {
                    optionsQueryStartTime = taskReturn.getFirstTimeOfEntries();
                    optionsQueryEndTime = taskReturn.getLastTimeOfEntries();
                    LOGGER.printf(Level.DEBUG, "modifying options query startTime and endTime: %tc, %tc", optionsQueryStartTime, optionsQueryEndTime);
                }
                FlowOptionsQueryResults flowOptionsQueryResult = null;
                // The id and request are published before process so that interrupt can cancel the
                // node request while it runs; both are cleared once process returns.
                requestIdOptionsQueryRequest = getServices().getServerNodeDistributionService().generateRequestId();
                // The options query covers only the request's single device serial, not the
                // narrowed device set.
                nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(optionsQueryStartTime, optionsQueryEndTime, new HashSet<>(Arrays.asList(grabRequest.getDeviceSerial())), null);

                // The results of each node are copied into a list and condensed into one
                // FlowOptionsQueryResults.
                List<NodeResult> nodeResults = new ArrayList<>(getServices().getServerNodeDistributionService().process(requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));
                requestIdOptionsQueryRequest = null;
                nodeFlowOptionsQueryRequest = null;
                flowOptionsQueryResult = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);

                final List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResult.getFlowOptionsResults();
                // The Supplier cast makes the size computed only when debug logging is enabled.
                LOGGER.debug("flowOptionTechResult.size(): {}", (Supplier<?>) () -> flowOptionsResults.size());

                taskReturn.setOptionsResults(flowOptionsQueryResult);
            }


            // Names are resolved for addresses found in the entries; the request decides whether
            // to wait for DNS resolution to finish.
            Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(taskReturn.getEntries(), getServices().getIpAddressNameResolver(), grabRequest.shouldWaitForDnsResolution());
            taskReturn.setDnsMap(ipAddressToNameMap);
            taskReturn.setCountryLookup(getServices().getCountryLookup());
            taskReturn.setSiteIpMappingLookup(getServices().getUserDefinedEntityProperties(), getServices().getSiteResolver());
            // Threshold checks run over the same entries after the name, country and site lookups
            // are attached.
            NFThresholdUtils.checkFlowThresholds(taskReturn.getEntries(), getServices().getAlertsServerConfigManager(), getServices().getSdfConfigManager(), getServices().getHistoricalDeviceInfoService(), getServices().getUserDefinedEntityProperties());

            // The result carries the effective user filter, which is the no-filtering filter when
            // the request's filter was pass-through.
            this.setResult(NFSecurityAnalysisGrabCommandResult.newInstance(resolvedUserFilter, taskReturn, false));

            LOGGER.debug("finished top analysis");
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new JobExecutionException(e);
        }

    }

    /**
     * Reads the flex string from the request again and, when it is empty, returns null filters and
     * an empty device set. Otherwise the string is parsed once, turned into a display filter, and
     * combined with the user filter into task filters and an exporter/interface filter; the third
     * element holds the device serials that the flex filter entities name.
     */
    private Triple<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter, Set<DeviceSerial>> createFilters(ResolvedNFDisplayFilter resolvedUserFilter) throws InvalidFlexExpressionException, ConversionException, InterfaceFilterResolutionException, ConflictingTagFilterException {
        ResolvedNFDisplayFilter[] taskFilters = null;
        FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter = null;
        Set<DeviceSerial> uniqueDeviceSerials = new HashSet<>();
        final String flexSearchString = getRequest().getFlexSearchString();
        LOGGER.debug("flexSearchString: {}", flexSearchString);
        if (flexSearchString != null && flexSearchString.length() > 0) {
            FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);

            LOGGER.debug("filterEntities: {}", (Supplier<?>) () -> flexFilterEntry.getFilterEntities());
            LOGGER.debug("filterElementChains: {}", (Supplier<?>) () -> flexFilterEntry.getFilterElementChains());

            // collect the devices referenced by the flex filter entities
            if (flexFilterEntry.getFilterEntities().size() != 0 || flexFilterEntry.isReducedVisibility()) {
                final List<FlexFilterEntity> filterEntities = flexFilterEntry.getFilterEntities();
                uniqueDeviceSerials.addAll(filterEntities.stream()
                        .map(flexFilterEntity -> flexFilterEntity.getDeviceSerial())
                        .collect(Collectors.toSet()));
            }

            HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
            SdfConfigManager configManager = getServices().getSdfConfigManager();
            CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
            PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
            UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
            ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
            UserIdManager userIdManager = getServices().getUserIdManager();
            PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
            // Every dependency comes from the job's services; ANY makes the flex filter match
            // flows regardless of data direction.
            NFDisplayFilterFactory displayFilterFactory = new NFDisplayFilterFactory(
                    historicalDeviceInfoService,
                    configManager,
                    customApplicationResolver,
                    portAssignmentsManager,
                    userDefinedEntityProperties,
                    appGroupProperties,
                    userIdManager,
                    serverNodeDistributionService,
                    pxGridSessionStorageManager,
                    NFDataDirectionMatchType.ANY);

            // The flex filter's options are resolved at the request end time for the request's
            // device serials, under the fixed name "flexSearchString".
            NFDisplayFilter flexSearchFilter = displayFilterFactory.createNFDisplayFilterFromFlexFilterEntry(new OptionsQueryScope(this.getRequest().getEndTime(), getRequest().getDeviceSerials()),
                    "flexSearchString",
                    flexFilterEntry);

            // Merges the resolved user filter with the flex filter, using the request start time,
            // the direction type and the flex entities, into the filters the task applies.
            NFReportJobFilterSetupForAll setup = NFJobFlexFilterUtils.setupReportFilterForFlexStringFilter(resolvedUserFilter,
                    new NFDisplayFilter[]{flexSearchFilter},
                    this.getRequest().getStartTime(),
                    this.getRequest().getDirectionType(),
                    flexFilterEntry.getFilterEntities(),
                    this.getServices().getDisplayFilterManager(),
                    this.getServices().getHistoricalDeviceInfoService(),
                    this.getServices().getHierarchyMonitorModel());

            taskFilters = setup.getTaskFilters();
            fastExporterIdInterfaceFilter = setup.getFastExporterIdInterfaceFilter();
        }
        return new ImmutableTriple<ResolvedNFDisplayFilter[], FastExporterIdInterfaceFilter, Set<DeviceSerial>>(taskFilters, fastExporterIdInterfaceFilter, uniqueDeviceSerials);
    }

    /**
     * Builds the task from the request plus the prepared filters, publishes it in the volatile
     * field, runs it on the calling thread, and clears the field before returning its result.
     */
    private NFSecurityAnalysisTaskReturn executeNetflowQuery(Set<DeviceSerial> deviceSerialsToQueryFor,
                                                             final List<ResolvedNFDisplayFilter> filters, final InterfaceInfoMap interfaceInfoMap,
                                                             ResolvedNFDisplayFilter[] taskFilters, final ResolvedNFDisplayFilter[] taskFiltersOriginal, FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {

        final NFSecurityAnalysisGrabRequest grabRequest = getRequest();

        final ResolvedNFDisplayFilter[] pagingFilters = filters.toArray(new ResolvedNFDisplayFilter[0]);

        nfSecurityAnalysisTask = new NFSecurityAnalysisTask(
                grabRequest.getStartTime(),
                grabRequest.getStartMarker(),
                grabRequest.getEndTime(),
                grabRequest.getEndMarker(),
                deviceSerialsToQueryFor,
                grabRequest.getDeviceSystemName(),
                grabRequest.getFlowTechnologyTypeDefinition(),
                interfaceInfoMap,
                getServices(),
                grabRequest.getNFTopAnalysisDisplayType(),
                pagingFilters,
                taskFilters,
                taskFiltersOriginal,
                fastExporterIdInterfaceFilter
        );

        // Covers an interrupt that arrived before the field was set, when interrupt found no task
        // to cancel; an interrupt arriving after this point cancels the task itself.
        if (isInterrupted()) {
            nfSecurityAnalysisTask.cancel();
        }

        final NFSecurityAnalysisTaskReturn taskReturn = nfSecurityAnalysisTask.call();

        // Cleared so that a later interrupt does not cancel a task that has already finished.
        nfSecurityAnalysisTask = null;

        return taskReturn;
    }

}
