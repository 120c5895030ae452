/*
 * Runs a top-N flow aggregation report for the REST API and converts its grab result into
 * AggregationResultsResource lists. execute first checks business hours. When a range other than
 * NONE is requested for a single device, it resolves that device's site, stores the site's
 * business hours in a field and makes sure the report window yields a valid range, failing before
 * any flow query otherwise. It then fetches the result through createRequestAndGetResult and
 * returns it only when it is an error-free NFTopAggregationGrabResult. parseResults filters each
 * dataset's display fields, picks field mappers and has the constructor-built parser make the
 * resources, then adds interface capacity data.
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
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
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
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.netflow.util.MultipleDirectionAggregationUtils;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.InterfaceCapacityUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.FlowReportResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * Bound to NFTopAggregationGrabResult, so execute must hand back that type and parseResults works
 * on it directly.
 */
public class FlowAggregationReport extends FlowReport<NFTopAggregationGrabResult>
{
    /**
     * This field and the user-defined properties, user account and device-info fields below feed
     * the site lookup in execute; the config manager and device-info service also go to the
     * superclass.
     */
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Read only at the end of parseResults, to add interface capacity data to the parsed
     * resources.
     */
    private final CapacityService capacityService;
    /**
     * Built once in the constructor and reused by every parseResults call on this instance.
     */
    private final FlexDataEntryParser parser;
    /**
     * Looked up with the device's site name in execute to get that site's business hours.
     */
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    /**
     * Kept here and also given to the parser builder in the constructor.
     */
    private final PortAssignmentsManager portAssignmentsManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Not final and null until execute reaches the business-hours branch; after that it holds the
     * last resolved site's business hours, and runs that skip the branch leave it unchanged.
     */
    private BusinessHoursResource businessHoursResource;

    public FlowAggregationReport(
            SdfConfigManager _configManager, HistoricalDeviceInfoService _historicalDeviceInfoService,
            NFService _netFlowService, NFDisplayFilterServerManager _displayFilterManager,
            WanService _wanService, UserDefinedEntityProperties _userDefinedEntityProperties,
            GroupService _groupService,
            ServerBusinessHoursManager _serverBusinessHoursManager,
            FlowReportResource reportResource,
            FlexFilterEvaluator flexFilterEvaluator,
            ApiDrillDownManager apiDrillDownManager,
            PortAssignmentsManager portAssignmentsManager, UserAccountManager userAccountManager,
            CapacityService capacityService, TimeRangeRestrictionManager timeRangeRestrictionManager)
    {
        // The report resource, filter evaluator, drill-down manager and time-range manager are
        // passed on to the superclass and not kept in fields here.
        super(_configManager, _historicalDeviceInfoService, _netFlowService, _displayFilterManager, _wanService, _userDefinedEntityProperties, _groupService, reportResource, flexFilterEvaluator, apiDrillDownManager, timeRangeRestrictionManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(_historicalDeviceInfoService);
        ValidationUtils.checkNull(capacityService);
        ValidationUtils.checkNull(timeRangeRestrictionManager);
        this.configManager = _configManager;
        this.userDefinedEntityProperties = _userDefinedEntityProperties;
        this.serverBusinessHoursManager = _serverBusinessHoursManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.userAccountManager = userAccountManager;
        this.historicalDeviceInfoService = _historicalDeviceInfoService;
        this.capacityService = capacityService;

        // The port assignments manager is always set on the builder; the drill-down manager is
        // added only when the superclass returns one, so a null one leaves the parser built
        // without it.
        final FlexDataEntryParser.Builder builder = new FlexDataEntryParser
                .Builder()
                .setPortAssignmentsManager(portAssignmentsManager);

        final ApiDrillDownManager drillDownManagerApi = getDrillDownManagerApi();
        if (drillDownManagerApi != null)
        {
            builder.setApiDrillDownManager(drillDownManagerApi);
        }

        parser = builder.build();
    }

    @Override
    protected NFTopAggregationGrabResult execute()
    {
        //check business hours restrictions
        final BusinessHoursRange businessHoursRange = this.getValue(QueryParameterType.BUSINESS_HOURS);

        // NONE skips the whole business-hours check; every other range value goes through it.
        if (businessHoursRange != BusinessHoursRange.NONE)
        {
            final DeviceSerial deviceSerial = this.getValue(QueryParameterType.DEVICE_SERIAL);

            // The check needs one device to find a site, so the all-devices serial skips it and
            // the report runs with no business-hours validation here.
            if (!ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial))
            {
                final boolean invertTimeFilter;
                // Only INVERT sets the invert flag for the time filter; ENABLE and any other value
                // leave it false.
                switch (businessHoursRange)
                {
                    case INVERT:
                        invertTimeFilter = true;
                        break;
                    case ENABLE:
                        invertTimeFilter = false;
                        break;
                    default:
                        invertTimeFilter = false;
                        break;
                }

                // The site name is resolved from the device serial with the requesting username,
                // then used below to fetch that site's business-hours settings.
                final String siteName = SiteHelperUtils.getSiteForDevice(
                        deviceSerial,
                        getUsername(),
                        userAccountManager,
                        historicalDeviceInfoService,
                        userDefinedEntityProperties,
                        configManager);
                final NetFlowReportParams netFlowReportParams = this.getAllParamsAsReportParams();
                this.businessHoursResource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, serverBusinessHoursManager);

                // The report window in epoch milliseconds, taken from the start and end dates of
                // the full parameter set.
                final long startMillis = netFlowReportParams.getStartDate().getTime();
                final long endMillis = netFlowReportParams.getEndDate().getTime();
                try
                {
                    // The call serves as a check: when the site's business hours, plain or
                    // inverted, leave no valid range between startMillis and endMillis,
                    // createFilter throws NoValidRangesFoundException.
                    TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(businessHoursResource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                }
                catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e)
                {
                    // That case becomes the no-valid-time web exception, so the flow request below
                    // is never sent.
                    throw TimeFilterResolverUtils.generateNoValidTimeWebException();
                }
            }
        }

        // Reached only after the business-hours check has passed or been skipped.
        final CommandResult commandResult = this.createRequestAndGetResult();
        // A result of any other type, null included since instanceof is false for null, ends in a
        // NOT_FOUND response.
        if (commandResult instanceof NFTopAggregationGrabResult)
        {
            final NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult)commandResult;
            // An error result is not returned: its error list is turned into one API exception
            // that is thrown to the caller.
            if (aggregationResult.isError())
            {
                final List<Throwable> errorList = aggregationResult.getErrorList();
                final JsonRestApiException apiException = this.generateApiException(errorList);
                throw apiException;
            }
            else
            {
                return aggregationResult;
            }
        }
        else
        {
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact LiveAction", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Builds the top-aggregation request. The command is always GRAB_TOP_AGGREGATION_DATA, the
     * report type is read from reportDefinition, this report is the request's first argument and
     * execution is classified as REST_API_HOC_REPORT. The remaining arguments pass straight
     * through in the request constructor's order.
     */
    @Override
    protected NFReportGrabRequest createGrabRequest(Object source, NFCommands commandType,
            ReportDefinition reportDefinition, NFDisplayFilter displayFilter,
            Set<FlowTechnologyType> flowTechnologyTypes, DeviceInfoRequestParameters deviceInfoRequestParameters, long startTime, long endTime,
            boolean ignoreLongTermStoreDurationThreshold, ReportTypeDto reportType, TotalDataSortBy totalDataSortBy, String interfaceName, String directionType,
            String flexSearchString,
            List<HistoricalDeviceInfo2> devicesForSystemQuery,
            List<HistoricalDeviceInfo2> devicesForAllInterfaceMap,
            List<DeviceSerial> devicesWithWan,
            List<DeviceSerial> devicesForAllWanInterfaceMap,
            BusinessHoursRange businessHoursRange,
            FlowBinDuration binDuration,
            OtherAggregationInfo otherAggregationInfo,
            boolean shouldWaitForDnsResolution)
    {
        //setup the new reportRequest
        NFTopAggregationGrabRequest request = new NFTopAggregationGrabRequest(this,
                NFCommands.GRAB_TOP_AGGREGATION_DATA,
                reportDefinition.getReportType(), reportDefinition, flowTechnologyTypes, deviceInfoRequestParameters,
                devicesForSystemQuery,
                devicesForAllInterfaceMap, devicesWithWan, devicesForAllWanInterfaceMap,
                startTime, endTime, binDuration, businessHoursRange,
                totalDataSortBy, 1000, displayFilter,
                /*interfaceName*/ interfaceName,
                /*directionType*/ directionType,
                /*flexSearchString*/flexSearchString,
                null,
                ReportExecutionClassification.REST_API_HOC_REPORT, otherAggregationInfo,
                shouldWaitForDnsResolution);

        return request;
    }

    /**
     * Turns the raw result into resources in four steps: hide aggregator-derived fields from each
     * dataset's display list, collect key fields per dataset, choose field mappers by report type,
     * then parse and add interface capacity data.
     */
    @Override
    protected List<AggregationResultsResource> parseResults(NFTopAggregationGrabResult results)
    {
        final ReportDefinition reportDefinition = this.getReportResource().getReportDefinition();

        final NetFlowReportParams netFlowReportParams = this.getAllParamsAsReportParams();
        // The sort order comes from the TOTAL_DATA_SORT_BY parameter, falling back to the report
        // definition's default total-data sort.
        final TotalDataSortBy totalDataSortBy = this.getValueOrDefault(QueryParameterType.TOTAL_DATA_SORT_BY, this.getRequiredParameterTypes(), reportDefinition.getDefaultTotalDataSortBy());

        final Map<Integer, String> datasetNameMap = results.getDatasetNameMap();

        final Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = results.getTopNFlexDataEntries();
        final Map<Integer, List<InfoElementId>> displayInfoElementIdsMap = new HashMap<>();
        final Set<InfoElementId> infoElementIdsToIgnore = new HashSet<>();
        // Derived fields from every dataset aggregator go into one shared ignore set, so a field
        // derived by any aggregator is hidden from every dataset's display list, not just its own.
        final List<FlexServerSideDatasetAggregator> datasetAggregators = reportDefinition.getFlexAggregationDefinition().getDatasetAggregators();
        for (FlexServerSideDatasetAggregator flexServerSideDatasetAggregator : datasetAggregators)
        {
            final Set<InfoElementId> derivedInfoElementIds = flexServerSideDatasetAggregator.getDerivedInfoElementIds();
            infoElementIdsToIgnore.addAll(derivedInfoElementIds);
        }
        // Only indexes present in the top-N entries get a display list. Example: display fields
        // [A, B, C] for index 0, with B derived by an aggregator, give [A, C] under 0; an index
        // with no entries gets no map entry.
        for (Integer reportIndex : topNFlexDataEntries.keySet())
        {
            final List<InfoElementId> aggregationDisplayInfoElementIds = new ArrayList<>();
            final List<InfoElementId> displayInfoElementIds = reportDefinition.getDisplayInfoElementIds(reportIndex);
            for (InfoElementId infoElementId : displayInfoElementIds)
            {
                if (!infoElementIdsToIgnore.contains(infoElementId))
                {
                    aggregationDisplayInfoElementIds.add(infoElementId);
                }
            }
            displayInfoElementIdsMap.put(reportIndex, aggregationDisplayInfoElementIds);
        }
        final Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult = this.createKeyInfoElementIdsMap(reportDefinition);
        List<FlexFieldMapper> mappers = createStandardFlowMappers();

        // The five network-user detail report types get a SessionTimeMapper on top of the standard
        // flow mappers; all other types use the standard ones alone.
        if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL)
        {
            // Reassigned because immutableAdd hands back the list with the mapper added; that
            // returned list is what the parser receives.
            mappers = CollectionUtils.immutableAdd(mappers, new SessionTimeMapper());
        }

        // The dataset names are first passed through MultipleDirectionAggregationUtils with the
        // definition, parameters and entries. The parser then gets the per-index key and display
        // fields, the entries, the result's flow-options manager and its user message.
        List<AggregationResultsResource> resources = parser.parseFlowTableReport(
                MultipleDirectionAggregationUtils.getDatasetNameMap(reportDefinition, netFlowReportParams, topNFlexDataEntries, datasetNameMap),
                keyInfoElementIdsPerResult,
                totalDataSortBy,
                displayInfoElementIdsMap,
                topNFlexDataEntries,
                results.getFlexFlowOptionsManager(),
                mappers,
                reportDefinition,
                netFlowReportParams,
                results.getUserMessage()
            );

        // Injecting interface capacity info in resources.
        InterfaceCapacityUtils.injectInterfaceCapacityInfo(netFlowReportParams.getDeviceSerial(),
                                                           netFlowReportParams.getDeviceInterface(),
                                                           capacityService,
                                                           resources);
        // The list is returned after it has been passed to the capacity injection for the report's
        // device serial and interface.
        return resources;
    }
}
