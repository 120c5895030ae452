/*
 * Runs a top-N flow aggregation report for one device or for a set of system-query devices, and
 * returns the aggregated datasets with lookup values added. execute gathers services and hands
 * them, the request and this job to a setup object, whose returned result becomes the job result.
 * runFlowReport resolves the business-hours time filter and the per-key keep/other aggregation
 * settings. It then runs an NFFlexTopAggregationTask, may run a distributed flow-options query,
 * injects user, DNS, country, site, SGT and VN values chosen by report type, and records timings.
 * interrupt may run on another thread and cancels whichever distributed request or task the fields
 * currently hold.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.monitor.Timer;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManagerResultProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexInMemoryAggregationUtil;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.KeepAndOtherValues;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.PresetOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.TopKAndOtherAggregationSetting;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.flow.filter.AllInvalidTimeFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.task.NFFlexTopAggregationTask;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationSetup;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;
import com.melritix.lanet.server.core.user.UserType;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job that keeps its in-flight options request and aggregation task in fields, so interrupt
 * can cancel them while execute is still running.
 */
public class NFTopAggregationGrabJob extends NFJob<NFTopAggregationGrabRequest,NFTopAggregationGrabResult> implements
        NFAgregationReportGrabJob<NFTopAggregationGrabResult> {

    /**
     * Log4j logger named after this class, because getLogger is called with no arguments.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One shared instance used both by the setup call in execute and by the options-query check in
     * runFlowReport, so both see the same set of option types.
     */
    private static final FlowOptionsTypeManager flowOptionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;

    /**
     * Set once runFlowReport has built the task; it stays null until then, so interrupt checks it
     * for null before cancelling.
     */
    private NFFlexTopAggregationTask nfFlexTopAggregationTask;
    /**
     * Volatile because the job thread writes it and interrupt reads it from another thread; it is
     * non-null only while a distributed options query is running.
     */
    private volatile UUID requestIdOptionsQueryRequest;
    /**
     * Paired with requestIdOptionsQueryRequest; the two are set just before a distributed call and
     * cleared once it returns, and interrupt cancels only when both are set.
     */
    private volatile NodeRequest nodeFlowOptionsQueryRequest;
    /**
     * Wall-clock start in milliseconds, set in execute; every timing and performance record in
     * runFlowReport subtracts from it, so runFlowReport relies on execute having run first.
     */
    private long jobStartTime;

    /**
     * Per-job map from address to user name, passed to both
     * getDefaultFlexSearchForUserEntitySummaryReport and the NETWORK_USERS_SUMMARY user lookup, so
     * both use the same map instance.
     */
    private Map<Ipv4Address, String> userIdAddressUserMap = new HashMap<>();
    /**
     * Companion map from address to pxGrid session, shared between the same two calls as
     * userIdAddressUserMap.
     */
    private Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap = new HashMap<>();


    /**
     * Cancellation can arrive at any point, so each step below handles the case where its target
     * does not exist yet or has already finished.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // The flag is set first, so loops and checks in runFlowReport that call isInterrupted stop
        // even if nothing is in flight yet.
        super.setInterrupted(true);

        // Each volatile field is read once into a local, so the null check and the cancel call see
        // the same pair even if the job thread clears the fields in between.
        UUID requestId = requestIdOptionsQueryRequest;
        NodeRequest nodeRequest = nodeFlowOptionsQueryRequest;
        if (requestId != null && nodeRequest != null) {

            LOGGER.debug("NFJob.interrupt cancelling options task");
            // Cancels the distributed options query by the same id and request object that were
            // passed to process.
            getServices().getServerNodeDistributionService().cancelRequest(requestId, nodeRequest);
        }

        LOGGER.debug("requestDebug - calling cancel {}", nfFlexTopAggregationTask);
        // If the task has not been built yet, nothing is cancelled here; runFlowReport then checks
        // isInterrupted after building it and cancels it before call.
        if(nfFlexTopAggregationTask != null) {
            LOGGER.debug("NFJob.interrupt cancelling top flex aggregation task");
            nfFlexTopAggregationTask.cancel();
        }

    }

    /**
     * Collects every service the setup needs and delegates the whole run to it; this method does
     * no report work itself.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        super.execute(context);
        // Taken after super.execute so that setup time in the parent is not counted in the job
        // timings.
        jobStartTime = System.currentTimeMillis();

        NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
        SdfConfigManager configManager = getServices().getSdfConfigManager();
        CustomApplicationResolver customApplicationResolver = getServices().getCustomApplicationResolver();
        PortAssignmentsManager portAssignmentsManager = getServices().getPortAssignmentsManager();
        UserDefinedEntityProperties userDefinedEntityProperties = getServices().getUserDefinedEntityProperties();
        ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties = getServices().getAppGroupProperties();
        HierarchyMonitorModel hierarchyModel = getServices().getHierarchyMonitorModel();
        GroupService groupService = getServices().getGroupService();
        UserIdManager userIdManager = getServices().getUserIdManager();
        PxGridSessionStorageManager pxGridSessionStorageManager = getServices().getPxGridSessionStorageManager();
        WanService wanService = getServices().getWanService();
        FlexFilterEvaluator flexFilterEvaluator = getServices().getFlexFilterEvaluator();
        NFAggregationReportGrabRequest grabRequest = getRequest();

        // A new setup object on each run, so no state carries over between executions.
        NFAggregationReportGrabJobSetup nfAggregationReportGrabJobSetup = new NFAggregationReportGrabJobSetup();
        // The cast assumes the setup returns the result type built by this job's runFlowReport or
        // newErrorInstance.
        setResult((NFTopAggregationGrabResult) nfAggregationReportGrabJobSetup.execute(this, grabRequest, getUserDeviceAccess(),
                displayFilterManager, historicalDeviceInfoService, configManager, groupService, customApplicationResolver,
                portAssignmentsManager, userDefinedEntityProperties, serverNodeDistributionService, appGroupProperties,
                hierarchyModel, flowOptionsTypeManager, userIdManager, pxGridSessionStorageManager, wanService,
                flexFilterEvaluator));

    }

    /**
     * Runs a distributed flow-options query over the request time range for exactly one device,
     * and loads the condensed results into the given options manager.
     */
    @Override
    public void runOptionsQuery(
            ServerNodeDistributionService serverNodeDistributionService,
            NFAggregationReportGrabRequest grabRequest, DeviceSerial grabRequestDeviceSerial,
            FlexFlowOptionsManager flexFlowOptionsManager) {
        // Assigned on the condense step below; the null start value is not read.
        FlowOptionsQueryResults flowOptionsQueryResults = null;

        // A fresh id per query, which interrupt later uses to cancel this request.
        requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
        // The device set holds only the one given serial; the fourth argument is passed as null.
        nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(grabRequest.getStartTime(),
                grabRequest.getEndTime(), new HashSet<>(Arrays.asList(grabRequestDeviceSerial)), null);
        // process returns once node results are back; its collection is copied into a new list
        // before condensing.
        List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(
                requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));
        // Cleared once results are in, so a later interrupt does not try to cancel a query that
        // has already finished.
        requestIdOptionsQueryRequest = null;
        nodeFlowOptionsQueryRequest = null;

        // Merges the per-node results into one FlowOptionsQueryResults before they are applied.
        flowOptionsQueryResults = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);

        List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();

        // The size is passed as a method reference, so it is computed only if debug logging is on.
        LOGGER.debug("flowOptionTechResult.size(): {}", flowOptionsResults::size);


        // Applies the condensed options to flexFlowOptionsManager; the caller's manager is changed
        // in place and nothing is returned.
        FlexFlowOptionsManagerResultProcessor resultsProcessor = new FlexFlowOptionsManagerResultProcessor();
        resultsProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
    }

    /**
     * Wraps the exception in the result type, so failures are returned as a result rather than
     * thrown.
     */
    @Override
    public NFTopAggregationGrabResult newErrorInstance(Exception e) {
        return NFTopAggregationGrabResult.newErrorInstance(e);
    }

    /**
     * Builds the keep/other aggregation info, runs the top aggregation task, then enriches the
     * data according to report type. Every exception, including those from the enrichment steps,
     * is caught at the end and turned into an error result.
     */
    @Override
    public NFTopAggregationGrabResult runFlowReport(
            NFAggregationReportGrabRequest grabRequest,
            DeviceSerial selectedDeviceSerial,
            String selectedInterfaceName, TotalDataSortBy totalDataSortBy,
            String flexSearchString,
            String displayFilterName,
            ResolvedNFDisplayFilter originalDisplayFilter,
            ResolvedNFDisplayFilter[] taskFiltersForFastInterfaceFilter,
            FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter,
            DeviceToInterfaceInfoMap deviceToAllInterfaceInfoMap,
            List<DeviceSerial> deviceSerialsForSystemQuery,
            FlexFlowOptionsManager flexFlowOptionsManager,
            MultipleDirectionAggregationSetup multipleDirectionAggregationSetup) {

        // Services are fetched once up front; hierarchyModel and hierarchyMonitorModel come from
        // the same getter, and the first goes to the aggregation calls while the second goes to
        // the service provider lookup.
        ServerNodeDistributionService serverNodeDistributionService = getServices().getServerNodeDistributionService();
        LongTermReportConfigurationManager longTermReportConfigurationManager = getServices().getLongTermReportConfigurationManager();
        NFDisplayFilterServerManager displayFilterManager = getServices().getDisplayFilterManager();
        NodeManager nodeManager = getServices().getNodeManager();
        HierarchyMonitorModel hierarchyModel = getServices().getHierarchyMonitorModel();
        LiveActionPerformanceInfoService performanceInfo = getServices().getPerformanceInfo();
        HistoricalDeviceInfoService historicalDeviceInfoService = getHistoricalDeviceInfoService();
        CountryLookup countryLookup = getServices().getCountryLookup();
        UserDefinedEntityProperties entityProperties = getServices().getUserDefinedEntityProperties();
        SiteResolver siteResolver = getServices().getSiteResolver();
        VnNameResolver vnNameResolver = getServices().getSdAccessManager();
        HierarchyMonitorModel hierarchyMonitorModel = getServices().getHierarchyMonitorModel();

        try {
            // Converts the request's direction type into the match type used by both the top-K
            // aggregation and the main task.
            final NFDataDirectionMatchType dataDirectionMatchType = NFJobUtils.getDirectionMatchType(grabRequest.getDirectionType());

            // One definition per requested technology type, taken in the set's iteration order;
            // the DNS branch later reads only the first one.
            final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new ArrayList<>();
            Set<FlowTechnologyType> flowTechnologyTypes = grabRequest.getFlowTechnologyTypes();
            for (FlowTechnologyType flowTechnologyType : flowTechnologyTypes) {
                FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowTechnologyType.getDefinition();
                flowTechnologyTypeDefinitions.add(flowTechnologyTypeDefinition);
            }

            // Stays null unless the business-hours branch below runs, so system queries and NONE
            // requests aggregate without time filtering.
            TimeFilter timeFilter = null;

            //business hours are only applied when running on a single device, not for system queries
            BusinessHoursRange businessHoursRange = grabRequest.getBusinessHoursRange();
            // Business hours apply only when the range is not NONE, a device is selected and the
            // system-query device list is empty.
            if ((BusinessHoursRange.NONE != businessHoursRange) && (selectedDeviceSerial != null) && (deviceSerialsForSystemQuery.size() == 0)) {
                // The device's site picks which business-hours schedule applies.
                String siteName = SiteHelperUtils.getSiteForDevice2(selectedDeviceSerial, getUserDeviceAccess(), getServices().getHistoricalDeviceInfoService(), getServices().getUserDefinedEntityProperties(),
                        getServices().getSdfConfigManager());

                //decide whether the business hours time filter is inverted
                //default to in time filter
                boolean invertTimeFilter = false;
                // ENABLE keeps data inside business hours and INVERT keeps data outside them; any
                // other value falls through and keeps the inside-hours default.
                switch (businessHoursRange) {
                    case ENABLE:
                        invertTimeFilter = false;
                        break;
                    case INVERT:
                        invertTimeFilter = true;
                        break;
                    default:
                        break;
                }


                // Looks up the business-hours resource for the device's site and turns it into a
                // time filter over the requested start and end times.
                BusinessHoursResource resource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, getServices().getServerBusinessHoursManager());
                long startMillis = grabRequest.getStartTime();
                long endMillis = grabRequest.getEndTime();
                try {
                    timeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                } catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
                    // If no business-hours range falls inside the period, an AllInvalidTimeFilter
                    // is used instead of letting the exception reach the outer catch, so the job
                    // still returns a normal result.
                    LOGGER.error("", e);
                    //no valid business hours ranges in the requested period
                    timeFilter = new AllInvalidTimeFilter();
                }

            }
            // The getter name is used as it stands on the request; the filter is passed unchanged
            // to both the top-K step and the task.
            Filter applicationPathFilter = grabRequest.getAppilcationPathFilter();

            ReportDefinition reportDef = grabRequest.getReportDefinition();
            // Keep lists supplied by the caller; when present they replace computing top K for
            // matching keys.
            OtherAggregationInfo requestedOtherAggregationInfo = grabRequest.getOtherAggregationInfo();
            // One setting per key that needs keep/other handling; each one adds a field to the
            // builder or ends the method early with an empty result.
            List<OtherAggregationSetting<?>> otherAggregationSettings = reportDef.getOtherAggregationSettings();

            // Both maps start empty, so the early returns inside the loop hand back empty datasets
            // with no names.
            Map<Integer, String> datasetNameMap = new HashMap<>();
            Map<Integer, List<FlexDataEntry>> flexTopNTotalData = new HashMap<>();


            // Accumulates one field per setting; it is built only after the loop finishes without
            // returning.
            OtherAggregationInfo.Builder otherAggregationInfoBuilder = OtherAggregationInfo.getBuilder();

            // Example: with two settings, a non-empty requested keep list for the first key and a
            // TopK setting for the second, the first adds the requested values and the second
            // computes its own top K.
            for (OtherAggregationSetting<?> otherAggregationSetting : otherAggregationSettings) {
                // Once interrupted, the loop breaks and the builder holds only the fields gathered
                // so far.
                if (!isInterrupted()) {
                    if (requestedOtherAggregationInfo != null) {
                        // if there are other aggregation keys and they are empty then return empty set
                        InfoElement<? extends Serializable> infoElement = otherAggregationSetting.getKeyInfoElement();
                        // A null result means the caller gave nothing for this key, so the setting
                        // is handled by its own type below.
                        KeepAndOtherValues<? extends Serializable> keepAndOtherValues = requestedOtherAggregationInfo.getKeepAndOtherValues(infoElement);
                        // An explicitly empty keep list means nothing can match, so an empty
                        // result is returned at once with zero execution time and the raw flow
                        // store name.
                        if (keepAndOtherValues != null && keepAndOtherValues.getValuesToKeep().isEmpty()) {
                            LOGGER.info("Empty top k list is passed in, return empty data");
                            return NFTopAggregationGrabResult.newInstance(deviceSerialsForSystemQuery, flexTopNTotalData, datasetNameMap,
                                    new FlexMetadata(), flexFlowOptionsManager, 0L, null, FlowStoreName.RAW_FLOW_STORE,
                                    new ArrayList<>(), isInterrupted());

                        } else if (keepAndOtherValues != null && !keepAndOtherValues.getValuesToKeep().isEmpty()) {
                            // Caller-supplied keep values win, and continue skips the preset and
                            // top-K handling for this key.
                            otherAggregationInfoBuilder.addField(infoElement, requestedOtherAggregationInfo);
                            continue;
                        }

                    }

                    // Besides TopK, only the preset setting type is accepted; any other type ends
                    // the report with empty data.
                    if (!(otherAggregationSetting instanceof TopKAndOtherAggregationSetting)) {
                        if (otherAggregationSetting instanceof PresetOtherAggregationSetting) {
                            PresetOtherAggregationSetting<?> presetOtherAggregationSetting = (PresetOtherAggregationSetting<?>) otherAggregationSetting;
                            otherAggregationInfoBuilder.addField(presetOtherAggregationSetting);
                        } else {
                            //for anything else return empty data
                            LOGGER.error("Unsupported Other aggregation setting type: {}, return empty data", otherAggregationSetting);
                            return NFTopAggregationGrabResult.newInstance(deviceSerialsForSystemQuery, flexTopNTotalData, datasetNameMap,
                                    new FlexMetadata(), flexFlowOptionsManager, 0L, null, FlowStoreName.RAW_FLOW_STORE,
                                    new ArrayList<>(), isInterrupted());
                        }

                    } else {
                        // Runs a separate aggregation with the same filters, devices, time filter
                        // and time range to find the top K values for this key.
                        TopKAndOtherAggregationSetting<?> topKAndOtherAggregationSetting = (TopKAndOtherAggregationSetting<?>) otherAggregationSetting;
                        ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
                        // A new ReportConfigurationManager is made for each TopK setting.
                        OtherAggregationInfo singleTopKAndOtherInfo = FlexInMemoryAggregationUtil.getTopKAndOtherAggregationInfo(topKAndOtherAggregationSetting,
                                reportConfigurationManager,
                                dataDirectionMatchType,
                                flowTechnologyTypeDefinitions,
                                grabRequest.getStartTime(),
                                grabRequest.getEndTime(),
                                grabRequest.getFlowBinDuration(),
                                selectedDeviceSerial,
                                deviceSerialsForSystemQuery,
                                selectedInterfaceName,
                                displayFilterName,
                                originalDisplayFilter, flexSearchString,
                                applicationPathFilter,
                                taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter,
                                deviceToAllInterfaceInfoMap,
                                timeFilter, serverNodeDistributionService,
                                longTermReportConfigurationManager,
                                displayFilterManager,
                                nodeManager, hierarchyModel,
                                historicalDeviceInfoService, performanceInfo);
                        // A null result means no values ranked, so the report returns empty
                        // instead of building a task.
                        if (singleTopKAndOtherInfo == null) {
                            LOGGER.info("Top K list is empty return empty data");
                            return NFTopAggregationGrabResult.newInstance(deviceSerialsForSystemQuery, flexTopNTotalData, datasetNameMap,
                                    new FlexMetadata(), flexFlowOptionsManager, 0L, null, FlowStoreName.RAW_FLOW_STORE,
                                    new ArrayList<>(), isInterrupted());
                        }
                        // Adds the computed keep/other field for this key to the builder.
                        otherAggregationInfoBuilder.addField(singleTopKAndOtherInfo);
                        LOGGER.info("Top K list: {}", singleTopKAndOtherInfo);
                    }
                } else {
                    break;
                }
            }

            // Built once all settings are handled; it is then given to the task, which applies it
            // while aggregating.
            OtherAggregationInfo otherAggregationInfo = otherAggregationInfoBuilder.build();
            LOGGER.info("Other aggregation info used: {}", otherAggregationInfo);
            // Random id used to tag this run in the performance records through the params string.
            final UUID contextId = UUID.randomUUID();
            // Kept in the field rather than a local, so interrupt from another thread can reach
            // it.
            nfFlexTopAggregationTask = new NFFlexTopAggregationTask(
                    contextId,
                    grabRequest.getReportDefinition(),
                    totalDataSortBy,
                    dataDirectionMatchType,
                    flowTechnologyTypeDefinitions,
                    grabRequest.getStartTime(),
                    grabRequest.getEndTime(),
                    grabRequest.getFlowBinDuration(),
                    selectedDeviceSerial,
                    deviceSerialsForSystemQuery,
                    selectedInterfaceName,
                    displayFilterName,
                    originalDisplayFilter, flexSearchString,
                    applicationPathFilter,
                    taskFiltersForFastInterfaceFilter, fastExporterIdInterfaceFilter,
                    deviceToAllInterfaceInfoMap, grabRequest.getNumberOfTopResults(),
                    timeFilter, serverNodeDistributionService,
                    longTermReportConfigurationManager,
                    displayFilterManager, nodeManager, hierarchyModel,
                    historicalDeviceInfoService, performanceInfo, otherAggregationInfo,
                    MultipleDirectionAggregationUtils.directionTypeToMultipleDirectionAggregationMethod(grabRequest.getDirectionType()),
                    multipleDirectionAggregationSetup
            );
            // Covers an interrupt that arrived while the task was being built, when the field was
            // still null: the task is cancelled before call runs.
            if (isInterrupted()) {
                nfFlexTopAggregationTask.cancel();
            }
            LOGGER.debug("setup task executionTime: {}", () -> (System.currentTimeMillis() - jobStartTime));
            // Runs the aggregation on this thread; the results are read from the task's getters
            // afterwards.
            nfFlexTopAggregationTask.call();
            LOGGER.debug("done task executionTime: {}", () -> (System.currentTimeMillis() - jobStartTime));
            // Fills the map created before the loop; keys are dataset indexes, and index 0 is what
            // the DNS lookup reads later.
            flexTopNTotalData.putAll(nfFlexTopAggregationTask.getTopNTotalData());
            // Dataset names come straight from the report definition, unless the interface in/out
            // transform later replaces them.
            datasetNameMap.putAll(grabRequest.getReportDefinition().getDataSetNamesMap());
            FlexMetadata metadata = nfFlexTopAggregationTask.getMetadata();
            FlowStoreName flowStoreName = nfFlexTopAggregationTask.getFlowStoreName();
            UserWarningMessage userMessage = nfFlexTopAggregationTask.getUserMessage();

            // Timer for the options step; it is stopped even when the query is skipped, in which
            // case it records close to zero.
            final Timer optionsQueryTimer = new Timer();
            optionsQueryTimer.start();

            // Only system queries whose report needs option data run the query here; the
            // single-device path does not run it at this point.
            if (grabRequest.isSystemQuery() && NFJobUtils.doesJobRequireOptionsQuery(grabRequest.getReportDefinition(), flowOptionsTypeManager)) {
                // A set removes duplicate serials from the system-query list.
                HashSet<DeviceSerial> deviceSerials = new HashSet<>();
                deviceSerials.addAll(deviceSerialsForSystemQuery);
                // With no system-query devices, the selected device is queried alone; if it is
                // null as well, the set holds a single null.
                if (deviceSerials.size() == 0) {
                    deviceSerials.add(selectedDeviceSerial);
                }

                FlowOptionsQueryResults flowOptionsQueryResults = null;

                // Same pattern as runOptionsQuery, but over every device in the set; the fields
                // are set for the call so interrupt can cancel it.
                requestIdOptionsQueryRequest = serverNodeDistributionService.generateRequestId();
                nodeFlowOptionsQueryRequest = new NodeFlowOptionsQueryTaskRequest(grabRequest.getStartTime(),
                        grabRequest.getEndTime(), deviceSerials, null);
                // process returns once node results are back, and the fields are cleared just
                // after.
                List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(
                        requestIdOptionsQueryRequest, nodeFlowOptionsQueryRequest));
                requestIdOptionsQueryRequest = null;
                nodeFlowOptionsQueryRequest = null;

                flowOptionsQueryResults = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);

                List<FlowOptionsResult> flowOptionsResults = flowOptionsQueryResults.getFlowOptionsResults();

                LOGGER.debug("flowOptionTechResult.size(): {}", flowOptionsResults::size);

                // Loads the condensed options into the manager that the final result carries.
                FlexFlowOptionsManagerResultProcessor flexFlowOptionsManagerProcessor = new FlexFlowOptionsManagerResultProcessor();

                flexFlowOptionsManagerProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
            }

            optionsQueryTimer.stop();


            // One description string is shared by all three performance records below; it reads
            // the display filter name, so a missing display filter raises an exception that ends
            // in the error result.
            String params = "contextId:"
                    + contextId
                    + ",device:" + getRequest().getDeviceSerial().getSerialString()
                    + ",systemDevices:" + getRequest().getDevicesForSystemQuery().size()
                    + ",flexSearch:" + getRequest().getFlexSearchString()
                    + ",displayFilter:" + getRequest().getDisplayFilter().getName();
            // Options timing in milliseconds, converted from the timer's nanoseconds, plus the
            // task's data and key counts.
            performanceInfo.addPerformanceInfo("NFTopAggJob-Options",
                    params,
                    getRequest().getStartTime(),
                    getRequest().getEndTime(),
                    Duration.ofNanos(optionsQueryTimer.getTotalTimeNanos()).toMillis(),
                    nfFlexTopAggregationTask.getTotalDataAvailable(),
                    nfFlexTopAggregationTask.getAggregatedKeys(),
                    jobStartTime);

            //inject lookup values (SGT, users, DNS, country, site, VN) into the results
            Timer injectionTimer = new Timer();
            injectionTimer.start();

            // The SGT-to-name map goes into the options manager for every report type, before the
            // type-specific branches.
            NFJobUtils.setSgtMap(getServices().getSdAccessManager().getSgtToName(), flexFlowOptionsManager);

            // The report type picks exactly one of the user summary, user detail,
            // NETWORK_USERS_SUMMARY or general lookup branches below.
            ReportTypeDto reportType = grabRequest.getReportDefinition().getReportType();
            // Set by the three user branches and read later to decide whether the long-range
            // warning applies.
            boolean isUserIdLookedUp = false;

            // User summary reports get user names, then the data is aggregated again with the user
            // name as a key.
            if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY
                    || reportType == ReportTypeDto.TOP_APPS_BY_USERS_PERF
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY
                    || reportType == ReportTypeDto.MEDIANET_PERFORMANCE_BY_USER
            ) {
                // Extra keys for the second aggregation: user name alone, or user name plus
                // application name.
                List<InfoElementId> additionalFilterKeys;

                // Bandwidth and endpoint profile summaries group by user only; the other user
                // summary types also keep the application.
                if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY
                        || reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY
                ) {
                    additionalFilterKeys = Arrays.asList(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId());
                } else {
                    additionalFilterKeys = Arrays.asList(
                            SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId(),
                            SnmpInfoElements.APPLICATION_NAME.getId()
                    );
                }

                // Empty immutable maps are passed in place of the per-job user maps, so this
                // branch does not use them.
                NFJobUtils.setUserIdLookup(flexTopNTotalData,
                        getServices().getUserIdManager(),
                        getServices().getPxGridSessionStorageManager(),
                        grabRequest.getStartTime(),
                        grabRequest.getEndTime(),
                        CollectionUtils.emptyImmutableMap(),
                        CollectionUtils.emptyImmutableMap(),
                        UserType.COMBINED_USER
                );
                // The fourth-from-last argument differs from the NETWORK_USERS_SUMMARY branch,
                // which passes true.
                NFJobUtils.aggregateTopNData(grabRequest.getReportDefinition(),
                        flexTopNTotalData,
                        null,
                        null,
                        additionalFilterKeys,
                        false,
                        grabRequest.getTotalDataSortBy());

                // Marks that user data was looked up, so the warning check at the end can apply.
                isUserIdLookedUp = true;

            } else {

                // Detail reports get user names but keep their existing rows without a second
                // aggregation.
                if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL
                        || reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL
                        || reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                        || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                        || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {


                    // Same lookup as the summary branch, also with empty maps.
                    NFJobUtils.setUserIdLookup(flexTopNTotalData,
                            getServices().getUserIdManager(),
                            getServices().getPxGridSessionStorageManager(),
                            grabRequest.getStartTime(),
                            grabRequest.getEndTime(),
                            CollectionUtils.emptyImmutableMap(),
                            CollectionUtils.emptyImmutableMap(),
                            UserType.COMBINED_USER
                    );

                    // Detail reports also count for the long-range warning.
                    isUserIdLookedUp = true;

                } else {

                    // The only branch that passes the per-job maps shared with setUserIdLookup.
                    if (reportType == ReportTypeDto.NETWORK_USERS_SUMMARY) {

                        // Groups by user name alone.
                        List<InfoElementId> additionalFilterKeys
                                = Arrays.asList(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId());
                        // Uses userIdAddressUserMap and pxGridAddressUserMap, which
                        // setUserIdLookup also passes to
                        // getDefaultFlexSearchForUserEntitySummaryReport.
                        NFJobUtils.setUserIdLookup(flexTopNTotalData,
                                getServices().getUserIdManager(),
                                getServices().getPxGridSessionStorageManager(),
                                grabRequest.getStartTime(),
                                grabRequest.getEndTime(),
                                userIdAddressUserMap,
                                pxGridAddressUserMap,
                                UserType.COMBINED_USER
                        );
                        // Re-aggregates by user name with the flag set to true, unlike the other
                        // user summary branch.
                        NFJobUtils.aggregateTopNData(grabRequest.getReportDefinition(),
                                flexTopNTotalData,
                                null,
                                null,
                                additionalFilterKeys,
                                true,
                                grabRequest.getTotalDataSortBy());

                        isUserIdLookedUp = true;

                    } else {

                        // Names are resolved only for the entries of dataset 0, and the request
                        // decides whether to wait for DNS.
                        Map<String, String> ipAddressToNameMap = NFJobUtils.getIpAddressToNameMap(
                                flexTopNTotalData.get(0),
                                getServices().getIpAddressNameResolver(),
                                grabRequest.shouldWaitForDnsResolution());

                        // Stores the resolved names in the options manager that the result
                        // carries.
                        NFJobUtils.setDnsMap(ipAddressToNameMap, flexFlowOptionsManager);

                        // Country values are looked up for all datasets.
                        NFJobUtils.setCountryLookup(flexTopNTotalData, countryLookup);

                        // Every dataset is tagged with the first technology type only; an empty
                        // technology set would throw here and end in the error result.
                        NFJobUtils.setFlowTechnologyType(flexTopNTotalData, flowTechnologyTypeDefinitions.get(0).getTechnologyType());

                        // Interface and device reports map sites by name and add service provider
                        // mapping; all other reports map sites by IP address.
                        if (reportType == ReportTypeDto.INTERFACE_BANDWIDTH
                                || reportType == ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY
                                || reportType == ReportTypeDto.BANDWIDTH_UTILIZATION
                                || reportType == ReportTypeDto.TOP_DEVICES_PERF
                        ) {
                            NFJobUtils.setSiteNameMappingLookup(flexTopNTotalData, entityProperties);
                            NFJobUtils.setServiceProviderMappingLookup(flexTopNTotalData, entityProperties, hierarchyMonitorModel);
                        } else {
                            NFJobUtils.setSiteIpMappingLookup(flexTopNTotalData, entityProperties, siteResolver);
                        }

                        // VN names and crosslaunch values are set per dataset, because the
                        // bidirectional choice depends on each dataset's first entry.
                        for (List<FlexDataEntry> flexDataEntries : flexTopNTotalData.values()) {
                            // The records are pulled from the entries into a new list and passed
                            // to the VN name lookup.
                            NFJobUtils.setVnName(flexDataEntries.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);

                            NFServerServices services = getServices();

                            // Defaults to one-directional, which also covers an empty dataset.
                            boolean biDir = false;
                            if (!flexDataEntries.isEmpty()) {
                                FlexDataEntry flexDataEntry = flexDataEntries.get(0);

                                // Only a NetFlowEntry carries a technology type; the dataset
                                // counts as bidirectional when its first entry is AVC.
                                if (flexDataEntry instanceof NetFlowEntry) {
                                    biDir = FlowTechnologyType.AVC.equals(((NetFlowEntry) flexDataEntry).getFlowTechnologyType());
                                }
                            }


                            // Builds a second record list for the crosslaunch step, using the
                            // bidirectional choice worked out above.
                            NFJobUtils.setOmniCrosslaunch(
                                    flexDataEntries.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()),
                                    biDir,
                                    services.getUserDefinedEntityProperties(),
                                    services.getSdfConfigManager()
                            );
                        }

                    }
                }
            }

            // Template with one %s, filled with a subject chosen by report type; it is used only
            // if the warning check below passes.
            String errorMessage = "When the time range is greater than 15 minutes, the accuracy on users' %s might be reduced.";

            // Example: NETWORK_USERS_BANDWIDTH_DETAIL fills the template with "bandwidth".
            if (reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL) {
                errorMessage = String.format(errorMessage, "bandwidth");

            } else if (reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                    || reportType == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {
                errorMessage = String.format(errorMessage, "application data");

            } else if (reportType == ReportTypeDto.NETWORK_USERS_SUMMARY) {
                errorMessage = String.format(errorMessage, "entity data");

            } else if (reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL
                    || reportType == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY) {
                errorMessage = String.format(errorMessage, "endpoint device profile");

            } else {
                // Types without a user-specific subject fall back to "data"; for them the warning
                // is not raised, because isUserIdLookedUp stays false.
                errorMessage = String.format(errorMessage, "data");

            }

            // warn when the requested time range exceeds 15 minutes
            if (isUserIdLookedUp
                    && (getServices().getUserIdManager().isConfigured() || getServices().getPxGridSessionStorageManager().isPxGridEnabled())
                    && userMessage == null
                    && (grabRequest.getEndTime() - grabRequest.getStartTime()) > 900000L) {
                // Raised only for user lookups with user id or pxGrid set up, no warning already
                // from the task, and a range over 900000 ms; for example, a range of 1,200,000 ms
                // (20 minutes) gets the warning, while exactly 900,000 ms does not.
                userMessage = new UserWarningMessage("Warning", errorMessage);
            }

            // Stopped after the warning check, so the injection timing covers every lookup branch
            // above.
            injectionTimer.stop();

            // Same shape as the options record, with the injection time in milliseconds.
            performanceInfo.addPerformanceInfo("NFTopAggJob-Injection",
                    params,
                    getRequest().getStartTime(),
                    getRequest().getEndTime(),
                    Duration.ofNanos(injectionTimer.getTotalTimeNanos()).toMillis(),
                    nfFlexTopAggregationTask.getTotalDataAvailable(),
                    nfFlexTopAggregationTask.getAggregatedKeys(),
                    jobStartTime);

            // Total time from execute's start time, so it includes setup, aggregation, options and
            // injection.
            long jobExecutionTime = System.currentTimeMillis() - jobStartTime;
            // This total is also the execution time stored in the returned result.
            performanceInfo.addPerformanceInfo("NFTopAggJob",
                    params,
                    getRequest().getStartTime(),
                    getRequest().getEndTime(),
                    jobExecutionTime,
                    nfFlexTopAggregationTask.getTotalDataAvailable(),
                    nfFlexTopAggregationTask.getAggregatedKeys(),
                    jobStartTime);

            LOGGER.debug("jobExecutionTime: {}", jobExecutionTime);

            // Read again from getRequest; the transforms below depend on its no-key flag and
            // report type.
            ReportDefinition reportDefinition = getRequest().getReportDefinition();

            // Reports without a key are pivoted so their totals fit the keyed dataset layout.
            if (reportDefinition.isHasNoKey()) {
                // Reuses the pivot transformer nested in NFTimeSeriesGrabJob.
                NFTimeSeriesGrabJob.PivotTransformer transformer = new NFTimeSeriesGrabJob.PivotTransformer();
                transformer.performNoKeyAggregationTransformation(reportDefinition, flexTopNTotalData);

                // The transformer builds a new map, which replaces the local reference; the old
                // map is no longer used.
                flexTopNTotalData = transformer.getNewFlexTopNTotalData();

            }

            // Only the interface in/out bandwidth summary expands its datasets, using historical
            // device info.
            if (ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())) {
                InterfaceReportDataSeriesExpansionTransformer interfaceReportDataSeriesExpansionTransformer = new InterfaceReportDataSeriesExpansionTransformer();
                interfaceReportDataSeriesExpansionTransformer.performExpansionTransformation(flexTopNTotalData, historicalDeviceInfoService);

                // The expansion produces new datasets with their own names, so both the data and
                // the name maps are replaced.
                flexTopNTotalData = interfaceReportDataSeriesExpansionTransformer.getNewFlexTopNTotalData();
                // The names come from the transformer, not from the report definition.
                datasetNameMap = interfaceReportDataSeriesExpansionTransformer.getDatasetNameMap();
            }

            // The cancelled flag comes from the task, so a run interrupted during aggregation
            // still returns its partial data.
            return NFTopAggregationGrabResult.newInstance(deviceSerialsForSystemQuery, flexTopNTotalData, datasetNameMap, metadata, flexFlowOptionsManager, jobExecutionTime, userMessage, flowStoreName, new ArrayList<>(), nfFlexTopAggregationTask.isCancelled());
        } catch (Exception e) {
            // Any failure in setup, aggregation, lookup or the transforms is logged with its stack
            // trace.
            LOGGER.error("", e);
            // Returns an error result, so callers get a result object rather than an exception.
            return newErrorInstance(e);
        }
    }

    /**
     * Despite its name, returns the flex search string that NFJobUtils builds for the user entity
     * summary report, over the given time range.
     */
    @Override
    public String setUserIdLookup(final UserIdManager userIdManager,
                                  final PxGridSessionStorageManager pxGridSessionStorageManager,
                                  final long startTimeMillis,
                                  final long endTimeMillis) {
        // Passes the per-job user maps, the same instances the NETWORK_USERS_SUMMARY branch hands
        // to setUserIdLookup, so anything written to them here is seen there.
        return NFJobUtils.getDefaultFlexSearchForUserEntitySummaryReport(
                userIdManager,
                pxGridSessionStorageManager,
                startTimeMillis,
                endTimeMillis,
                userIdAddressUserMap,
                pxGridAddressUserMap
       );
    }


}
