/*
 * Runs a flow report as binned time series for the REST API and turns the result into aggregation
 * resources. execute can resolve the device's site business hours into per-minute and per-day time
 * filters before it fetches the result through the inherited request path. createGrabRequest
 * builds the time-series grab request for that path. parseResults converts the result into
 * resources, then attaches the business-hours filters and interface capacity info. The two
 * business-hours fields are written by execute and read by parseResults, so execute has to run
 * first on the same instance for the filters to appear.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.SessionTimeMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTimeSeriesGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.InterfaceCapacityUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryToResourcesTimeSeriesParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

public class FlowTimeSeriesReport extends FlowReport<NFTimeSeriesGrabResult> {

    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final FlexDataEntryToResourcesTimeSeriesParser parser;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * Set by execute only when business hours apply to a single device; parseResults reads it for
     * the time zone and to decide whether to attach filters.
     */
    private BusinessHoursResource businessHoursResource;
    /**
     * Four filter ranges built together with businessHoursResource; stays null when the report has
     * no business-hours restriction or covers all devices.
     */
    private List<TimeFilterRangeResource.FilterRange> timeFiltersForRange;

    /**
     * Passes the shared services to the base report and rejects null for the ones this class
     * keeps; apiDrillDownManager may be null because the parser factory only sets it when present.
     */
    public FlowTimeSeriesReport(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, NFService nfService,
                                NFDisplayFilterServerManager displayFilterManager, WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties,
                                GroupService groupService, ServerBusinessHoursManager serverBusinessHoursManager, FlowReportResource reportResource,
                                FlexFilterEvaluator flexFilterEvaluator, ApiDrillDownManager apiDrillDownManager,
                                PortAssignmentsManager portAssignmentsManager, UserAccountManager userAccountManager, CapacityService capacityService,
                                TimeRangeRestrictionManager timeRangeRestrictionManager) {
        super(configManager, historicalDeviceInfoService, nfService, displayFilterManager, wanService, userDefinedEntityProperties, groupService, reportResource, flexFilterEvaluator, apiDrillDownManager, timeRangeRestrictionManager);

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serverBusinessHoursManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(timeRangeRestrictionManager);

        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;

        // Built through an overridable method while the constructor is still running, so an
        // override runs before this class's later fields are assigned and should rely only on its
        // arguments.
        parser = getFlexDataEntryTimeSeriesResourcesParser(portAssignmentsManager, apiDrillDownManager);

        this.capacityService = capacityService;
    }


    /**
     * Requires a port assignments manager; a null drill-down manager just leaves that builder
     * setting unset.
     */
    protected FlexDataEntryToResourcesTimeSeriesParser getFlexDataEntryTimeSeriesResourcesParser(PortAssignmentsManager portAssignmentsManager, ApiDrillDownManager apiDrillDownManager) {
        ValidationUtils.checkNull(portAssignmentsManager);

        FlexDataEntryParser.Builder builder = new FlexDataEntryParser.Builder()
                .setPortAssignmentsManager(portAssignmentsManager);

        if (apiDrillDownManager != null) {
            builder.setApiDrillDownManager(apiDrillDownManager);
        }

        return builder.build();
    }

    /**
     * Builds business-hours filters when asked, then fetches the grab result; an error result
     * becomes an exception built from its error list, and a result that is not a time-series
     * result is reported as NOT_FOUND.
     */
    @Override
    protected NFTimeSeriesGrabResult execute() {
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        // No filters are built when business hours are turned off for this request.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);

            // The all-devices serial has no single site, so no business hours can be resolved for
            // it and the report runs unfiltered.
            if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
                boolean invertTimeFilter = false;

                // ENABLE keeps the business-hours filter as it is and INVERT flips it; any other
                // value except NONE leaves invertTimeFilter false.
                switch (businessHoursRange) {
                    case ENABLE:
                        invertTimeFilter = false;
                        break;

                    case INVERT:
                        invertTimeFilter = true;
                        break;
                }

                // The site of the device, looked up for the requesting user, decides which
                // business hours apply.
                String siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, getUsername(), userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
                NetFlowReportParams netFlowReportParams = getAllParamsAsReportParams();

                businessHoursResource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, serverBusinessHoursManager);

                // Report window bounds in epoch milliseconds, shared by both filters and their
                // inversions.
                long startMillis = netFlowReportParams.getStartDate().getTime();
                long endMillis = netFlowReportParams.getEndDate().getTime();

                try {
                    MultipleRangesTimeFilter timeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(businessHoursResource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                    MultipleRangesTimeFilter dailyFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createDailyFilter(businessHoursResource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);

                    // Each ignore filter is its filter inverted within the same start..end window.
                    // In the list below the filters are flagged true and their inversions false;
                    // the bin sizes are 60000 ms = 60 × 1000 and 86400000 ms = 24 × 60 × 60 ×
                    // 1000.
                    MultipleRangesTimeFilter ignoreTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, timeFilter);
                    MultipleRangesTimeFilter ignoreDailyTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, dailyFilter);

                    // ranges are keyed by bin size: one minute and one day
                    timeFiltersForRange = Arrays.asList(
                            new TimeFilterRangeResource.FilterRange(60000L, timeFilter, true),
                            new TimeFilterRangeResource.FilterRange(86400000L, dailyFilter, true),
                            new TimeFilterRangeResource.FilterRange(60000L, ignoreTimeFilter, false),
                            new TimeFilterRangeResource.FilterRange(86400000L, ignoreDailyTimeFilter, false));
                } catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
                    // If the business hours give no usable range inside the window, the request
                    // fails with a web exception instead of running an unfiltered report.
                    throw TimeFilterResolverUtils.generateNoValidTimeWebException();
                }
            }
        }

        CommandResult commandResult = createRequestAndGetResult();

        if (commandResult instanceof NFTimeSeriesGrabResult) {
            NFTimeSeriesGrabResult timeSeriesResult = (NFTimeSeriesGrabResult) commandResult;

            // An error result is never returned; its errors are turned into the exception that is
            // thrown.
            if (timeSeriesResult.isError()) {
                List<Throwable> errorList = timeSeriesResult.getErrorList();
                JsonRestApiException apiException = generateApiException(errorList);

                throw apiException;
            }

            return timeSeriesResult;
        }

        // Reached for a null result as well as one of another type, since instanceof is false for
        // null.
        throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact LiveAction", HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Always builds a GRAB_TIME_SERIES_DATA request with this report as its source, whatever
     * source and commandType are passed. The report type comes from reportDefinition and the
     * long-term-store flag from isForceLongTermStore, not from the matching arguments.
     */
    @Override
    protected NFReportGrabRequest createGrabRequest(Object source, NFCommands commandType, ReportDefinition reportDefinition, NFDisplayFilter displayFilter, Set<FlowTechnologyType> flowTechnologyTypes, DeviceInfoRequestParameters deviceInfoRequestParameters, long startTime, long endTime, boolean ignoreLongTermStoreDurationThreshold, ReportTypeDto reportType, TotalDataSortBy totalDataSortBy, String interfaceName, String directionType, String flexSearchString, List<HistoricalDeviceInfo2> devicesForSystemQuery, List<HistoricalDeviceInfo2> devicesForAllInterfaceMap, List<DeviceSerial> devicesWithWan, List<DeviceSerial> devicesForAllWanInterfaceMap, BusinessHoursRange businessHoursRange, FlowBinDuration binDuration, OtherAggregationInfo otherAggregationInfo, boolean shouldWaitForDnsResolution) {
        NFTimeSeriesGrabRequest request = new NFTimeSeriesGrabRequest(this, NFCommands.GRAB_TIME_SERIES_DATA, reportDefinition, displayFilter, flowTechnologyTypes, deviceInfoRequestParameters,
                startTime, endTime, isForceLongTermStore(), binDuration, reportDefinition.getReportType(),
                totalDataSortBy, interfaceName, directionType, flexSearchString, devicesForSystemQuery, businessHoursRange,
                ReportExecutionClassification.REST_API_HOC_REPORT, devicesWithWan, devicesForAllWanInterfaceMap, otherAggregationInfo, shouldWaitForDnsResolution);

        // devicesForAllInterfaceMap must not be null; an empty list leaves the request's own
        // setting untouched.
        if (!devicesForAllInterfaceMap.isEmpty()) {
            request.setDevicesForAllInterfaceMap(devicesForAllInterfaceMap);
        }

        return request;
    }

    /**
     * Converts the grab result into resources using the report definition and the current
     * parameters, then adds the filter ranges left by execute and the capacity info.
     */
    @Override
    protected List<AggregationResultsResource> parseResults(NFTimeSeriesGrabResult results) {
        ReportDefinition reportDefinition = getReportResource().getReportDefinition();
        NetFlowReportParams netFlowReportParams = getAllParamsAsReportParams();
        // Uses the sort order from the query when one is given, otherwise the report definition's
        // default.
        TotalDataSortBy totalDataSortBy = getValueOrDefault(QueryParameterType.TOTAL_DATA_SORT_BY, getRequiredParameterTypes(), reportDefinition.getDefaultTotalDataSortBy());
        Map<Integer, String> datasetNameMap = results.getDatasetNameMap();
        Map<Integer, FlexAggregatorDatasets> flexDatasets = results.getDataSets();
        Map<Integer, List<FlexDataEntry>> summaryData = results.getTopNTotalData();
        Map<Integer, Map<Long, FlexDataEntry>> totalDataSets = results.getTotalDataSets();
        FlexFlowOptionsManager flexFlowOptionsManager = results.getFlexFlowOptionsManager();

        Map<Integer, List<InfoElementId>> displayInfoElementIdsMap = new HashMap<>();

        // Display element IDs are gathered for every report index found in either the datasets or
        // the summary data. An index present in both is looked up twice with the same call, so the
        // map ends with one entry per distinct index.
        for (Integer reportIndex : flexDatasets.keySet()) {
            List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(reportIndex);
            displayInfoElementIdsMap.put(reportIndex, displayInfoElementIds);
        }

        for (Integer reportIndex : summaryData.keySet()) {
            List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(reportIndex);
            displayInfoElementIdsMap.put(reportIndex, displayInfoElementIds);
        }

        Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult = createKeyInfoElementIdsMap(reportDefinition);
        List<FlexFieldMapper> mappers = createStandardFlowMappers();

        // The five network-user detail report types also get a SessionTimeMapper appended; all
        // other types use only the standard mappers.
        if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {
            mappers = CollectionUtils.immutableAdd(mappers, new SessionTimeMapper());
        }

        // Dataset names first pass through MultipleDirectionAggregationUtils, which receives the
        // definition, the params and the summary data along with the result's own name map.
        List<AggregationResultsResource> resources = parser.parseFlowTimeSeries(MultipleDirectionAggregationUtils.getDatasetNameMap(reportDefinition, netFlowReportParams, summaryData, datasetNameMap),
                keyInfoElementIdsPerResult, totalDataSortBy, flexDatasets, totalDataSets, displayInfoElementIdsMap, summaryData,
                flexFlowOptionsManager, mappers, reportDefinition, netFlowReportParams, results.getUserMessage(), results.getBinInterval());


        // Filters are attached only when execute built them; a single shared
        // TimeFilterRangeResource in the site's business-hours time zone is set on every resource.
        if (businessHoursResource != null && timeFiltersForRange != null && !timeFiltersForRange.isEmpty()) {
            TimeFilterRangeResource timeFilterRangeResource = new TimeFilterRangeResource(businessHoursResource.getTimeSettings().getTimeZone());

            timeFiltersForRange.forEach(timeFilterRangeResource::addFilterRange);

            for (AggregationResultsResource aggregationResultsResource : resources) {
                aggregationResultsResource.setTimeFilterRangeResource(timeFilterRangeResource);
            }
        }

        // Capacity info for the report's device and interface is added last, after the filter
        // ranges.
        InterfaceCapacityUtils.injectInterfaceCapacityInfo(netFlowReportParams.getDeviceSerial(), netFlowReportParams.getDeviceInterface(), capacityService, resources);

        return resources;
    }

}
