/*
 * Builds and runs the flow (NetFlow) query behind a REST report, and describes the parameters and
 * validators that the query relies on. Subclasses supply createGrabRequest.
 * createRequestAndGetResult reads the validated query parameters and the report resource's
 * definition, resolves the display filter, and works out which device lists to send. It then
 * queues the request on NFService and starts it at once, keeping the JobDetail so that cancel()
 * can stop it later. Static helpers map a report definition to the info element ids that form its
 * aggregation keys, and build the standard field mappers.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.BarracudaLogOpMapper;
import com.melritix.lanet.commons.core.flexentry.util.BarracudaTrafficTypeMapper;
import com.melritix.lanet.commons.core.flexentry.util.EpochSecondsMapper;
import com.melritix.lanet.commons.core.flexentry.util.FFValidFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.InvalidIntegerLongFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.IpAddressToNameMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerPairImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerTripletImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.reporting.flow.FlowReportInfoUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.DisplayFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchFlowTechnologyTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchNonAlertTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlowBusinessHoursValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlowTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.InterfaceSummaryValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.parameters.validators.TotalDataSortByValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.FlowReportResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Base for flow-backed REST reports whose command result type is T; the report resource passed in
 * at construction fixes the definition, required parameters and chart types.
 */
public abstract class FlowReport<T extends CommandResult> extends AbstractTypedRestReport<T> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of the report definition, default params, required parameters and chart types; every
     * validator and request built here reads from it.
     */
    private final FlowReportResource reportResource;

    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final NFService nfService;
    private final NFDisplayFilterServerManager displayFilterManager;
    private final WanService wanService;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final ApiDrillDownManager drillDownManagerApi;
    private final TimeRangeRestrictionManager timeRangeRestrictionManager;
    /**
     * Set by createRequestAndGetResult and read by cancel(); stays null until a request has been
     * queued, so cancel() before that does nothing.
     */
    private JobDetail jobDetail;
    /**
     * Only stored and exposed through its getter and setter here; starts false.
     */
    private boolean forceLongTermStore = false;

    /**
     * Most collaborators are checked for null before being stored; userDefinedEntityProperties and
     * groupService are only checked and are not kept.
     */
    public FlowReport(
            final SdfConfigManager configManager,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final NFService nfService,
            final NFDisplayFilterServerManager displayFilterManager,
            final WanService wanService,
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final GroupService groupService,
            final FlowReportResource reportResource,
            final FlexFilterEvaluator flexFilterEvaluator,
            final ApiDrillDownManager apiDrillDownManager,
            final TimeRangeRestrictionManager timeRangeRestrictionManager) {

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(reportResource);
        ValidationUtils.checkNull(timeRangeRestrictionManager);

        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.nfService = nfService;
        this.displayFilterManager = displayFilterManager;
        this.wanService = wanService;
        this.reportResource = reportResource;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.drillDownManagerApi = apiDrillDownManager;

        this.timeRangeRestrictionManager = timeRangeRestrictionManager;
    }

    /**
     * Subclasses turn the resolved values into the concrete grab request;
     * createRequestAndGetResult passes itself as report, GRAB_TOP_AGGREGATION_DATA as command and
     * false as queueDebugLevel.
     */
    protected abstract NFReportGrabRequest createGrabRequest(
            Object report,
            final NFCommands command,
            final ReportDefinition reportDefinition,
            final NFDisplayFilter displayFilter,
            final Set<FlowTechnologyType> flowTechnologyTypeNames,
            final DeviceInfoRequestParameters deviceInfoRequestParameters,
            final long startTime,
            final long endTime,
            final boolean queueDebugLevel,
            final ReportTypeDto reportType,
            final TotalDataSortBy totalDataSortBy,
            final String deviceInterface,
            final String direction,
            final String flexSearch,
            final List<HistoricalDeviceInfo2> devicesForSystemQuery,
            final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap,
            final List<DeviceSerial> devicesWithWan,
            final List<DeviceSerial> devicesForAllWanInterfaceMap,
            final BusinessHoursRange businessHoursRange,
            FlowBinDuration binDuration,
            final OtherAggregationInfo otherAggregationInfo,
            boolean shouldWaitForDnsResolution);

    /**
     * Reads parameter values, picks the device lists from the requested serial, builds the request
     * through createGrabRequest, queues it and starts it for the current user, returning the
     * command result. Calling it again replaces the stored jobDetail, so cancel() then only
     * reaches the latest job.
     */
    protected final CommandResult createRequestAndGetResult() {
        final ReportDefinition reportDefinition = getReportResource().getReportDefinition();
        final NetFlowReportParams reportParams = getReportResource().getReportParams();

        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final FlowTechnologyType flowType = getValue(QueryParameterType.FLOW_TYPE);
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        final FlowBinDuration binDuration = getValue(QueryParameterType.FLOW_BIN_DURATION);
        // Unlike the values above, this one is fetched with the OrNull accessor, so it may be null
        // when the request has no such parameter.
        final OtherAggregationInfo otherAggregationInfo = getParameterValueForTypeOrNull(QueryParameterType.OTHER_AGGREGATION_PARAMETER);

        final Set<QueryParameterType<?>> requiredParameterTypes = getRequiredParameterTypes();

        // The resource's default device interface is the fallback given to getValueOrDefault,
        // together with the set of required parameter types.
        final String deviceInterface = getValueOrDefault(
                QueryParameterType.DEVICE_INTERFACE,
                requiredParameterTypes,
                reportParams.getDeviceInterface());

        // Resolved the same way as in getAllParamsAsReportParams, so both report the same
        // direction string.
        final String direction = getDataDirection(reportDefinition, requiredParameterTypes);

        final TotalDataSortBy totalDataSortBy = getValueOrDefault(
                QueryParameterType.TOTAL_DATA_SORT_BY,
                requiredParameterTypes,
                reportDefinition.getDefaultTotalDataSortBy());

        final NFDisplayFilter emptyDisplayFilter = getValue(QueryParameterType.DISPLAY_FILTER);
        // The raw parameter filter is swapped for the server's current copy of the same name, or
        // for a "No Display Filtering" instance when it is null.
        final NFDisplayFilter displayFilter = getUsableDisplayFilter(emptyDisplayFilter, displayFilterManager);

        final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(deviceSerial);

        // Device snapshots are read once per request and feed both the query lists and the
        // interface-map lists below.
        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
        ImmutableMap<DeviceSerial, ImmutableList<String>> deviceToWanInterfacesMap = wanService.getDeviceToWanInterfacesMap();
        Set<DeviceSerial> deviceSerialSet = wanService.getDevicesWithWan();
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
        List<DeviceSerial> devicesWithWan = new ArrayList<>();
        // Only the two special serials fill a list; for any specific serial both
        // devicesForSystemQuery and devicesWithWan stay empty, and the serial travels only in
        // deviceInfoRequestParameters.
        if (deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
            devicesWithWan.addAll(deviceSerialSet);
        } else if (deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            devicesForSystemQuery.addAll(historicalDeviceInfos.values());
        }

        // By default, the device to interface map is limited to the devices selected in the request
        final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<>(devicesForSystemQuery);
        // These copies start equal to the query lists, so without the override below, the
        // interface maps cover only the devices being queried.
        final List<DeviceSerial> devicesForAllWanInterfaceMap = new ArrayList<>(devicesWithWan);

        // When the definition asks for the full map, ALL_WAN_DEVICES widens the WAN list to every
        // key of the WAN interface map. Any other serial, including a specific one, widens the
        // device list to every historical device. For example, a specific serial here gives an
        // empty devicesForSystemQuery but a full devicesForAllInterfaceMap.
        if (reportDefinition.isGetAllDeviceToInterfaceMap()) {
            if (deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES)) {
                devicesForAllWanInterfaceMap.clear();
                devicesForAllWanInterfaceMap.addAll(deviceToWanInterfacesMap.keySet());
            } else {
                devicesForAllInterfaceMap.clear();
                devicesForAllInterfaceMap.addAll(historicalDeviceInfos.values());
            }
        }

        // The technology types come from both the requested flow type and the report type.
        final Set<FlowTechnologyType> flowTechnologyTypes = FlowReportInfoUtils.getFlowTechnologyTypeNames(
                flowType,
                reportDefinition.getReportType());

        // This call rebuilds the full parameter set only to read one flag, which is false unless
        // getValueOrDefault yields another value for SHOULD_WAIT_FOR_DNS_RESOLUTION.
        boolean shouldWaitForDnsResolution = getAllParamsAsReportParams().shouldWaitForDnsResolution();

        final NFReportGrabRequest request = createGrabRequest(
                this,
                NFCommands.GRAB_TOP_AGGREGATION_DATA,
                reportDefinition,
                displayFilter,
                flowTechnologyTypes,
                deviceInfoRequestParameters,
                startDate.getTime(),
                endDate.getTime(),
                false,
                reportDefinition.getReportType(),
                totalDataSortBy,
                deviceInterface,
                direction,
                flexSearch,
                devicesForSystemQuery,
                devicesForAllInterfaceMap,
                devicesWithWan,
                devicesForAllWanInterfaceMap,
                businessHoursRange,
                binDuration,
                otherAggregationInfo,
                shouldWaitForDnsResolution);

        // Queued first so the JobDetail exists before starting; storing it in the field is what
        // lets cancel() reach the running job.
        jobDetail = nfService.queue(request);

        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        // Runs the queued job on behalf of the requesting user's name and hands back whatever
        // result NFService returns.
        CommandResult commandResult = nfService.startCancellableImmediately(liveActionUser, jobDetail, null);
        return commandResult;
    }

    /**
     * Returns the query parameters of this report as a NetFlowReportParams
     */
    public NetFlowReportParams getAllParamsAsReportParams() {
        // Builds a new NetFlowReportParams, either empty or constructed from the resource's
        // params, and sets the resolved query values on that new instance; the setters below act
        // on the new object.
        final ReportDefinition reportDefinition = getReportResource().getReportDefinition();
        NetFlowReportParams allParametersAsReportParams = getReportResource().getReportParams();

        if (allParametersAsReportParams == null) {
            allParametersAsReportParams = new NetFlowReportParams();
        } else {
            allParametersAsReportParams = new NetFlowReportParams(allParametersAsReportParams);
        }

        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final FlowTechnologyType flowType = getValue(QueryParameterType.FLOW_TYPE);
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final FlowBinDuration flowBinDuration = getValue(QueryParameterType.FLOW_BIN_DURATION);

        final Set<QueryParameterType<?>> requiredParameterTypes = getRequiredParameterTypes();

        // Here the fallback interface comes from the params object being built, which was made
        // from the resource params when they exist.
        final String deviceInterface = getValueOrDefault(
                QueryParameterType.DEVICE_INTERFACE,
                requiredParameterTypes,
                allParametersAsReportParams.getDeviceInterface());

        boolean shouldWaitForDnsResolution = getValueOrDefault(
                QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION,
                requiredParameterTypes,
                false);

        final String direction = getDataDirection(reportDefinition, requiredParameterTypes);

        // Unlike createRequestAndGetResult, the display filter is stored as given in the
        // parameter, without being resolved through getUsableDisplayFilter.
        final NFDisplayFilter displayFilter = getValue(QueryParameterType.DISPLAY_FILTER);

        allParametersAsReportParams.setStartDate(startDate);
        allParametersAsReportParams.setEndDate(endDate);
        allParametersAsReportParams.setFlowTechType(flowType);
        allParametersAsReportParams.setDeviceSerial(deviceSerial);
        allParametersAsReportParams.setFlexSearchString(flexSearch);
        allParametersAsReportParams.setFlowBinDuration(flowBinDuration);
        allParametersAsReportParams.setDeviceInterface(deviceInterface);
        allParametersAsReportParams.setDirection(direction);
        // The report type always comes from the definition, not from any value already present in
        // the starting params.
        allParametersAsReportParams.setNetFlowReportType(reportDefinition.getReportType());
        allParametersAsReportParams.setShouldWaitForDnsResolution(shouldWaitForDnsResolution);
        allParametersAsReportParams.setDisplayFilter(displayFilter);

        return allParametersAsReportParams;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return reportResource.getSupportedChartTypes();
    }

    @Override
    public final List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();

        // A restriction validator is added only when the manager returns one for this report
        // group, and it is then placed first.
        final ParameterValidator timeRangeRestrictionValidator = timeRangeRestrictionManager.getRequiredTimeRangeRestrictionValidator(reportResource.getReportDefinition().getReportGroup());
        if (timeRangeRestrictionValidator != null) {
            validators.add(timeRangeRestrictionValidator);
        }

        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(reportResource.getSupportedChartTypes()));
        validators.add(new FlowBusinessHoursValidator());

        final List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitionOptions = QueryParameterFactory.getAcceptableTechnologyTypeOptions(reportResource.getReportDefinition());
        validators.add(new FlowTypeValidator(flowTechnologyTypeDefinitionOptions));

        // Sort-by and interface validation are added only when the resource lists those parameters
        // as required.
        if (getRequiredParameterTypes().contains(QueryParameterType.TOTAL_DATA_SORT_BY)) {
            validators.add(new TotalDataSortByValidator(reportResource.getReportDefinition().getTotalDataSortByOptions()));
        }

        if (getRequiredParameterTypes().contains(QueryParameterType.DEVICE_INTERFACE)) {
            validators.add(new DeviceInterfaceValidator(configManager, historicalDeviceInfoService, true));
        }

        // When the resource allows all devices or all WAN devices, the special serials used in
        // createRequestAndGetResult must pass, so no specific-serial validator is added.
        if (!reportResource.allowsAllDevices() && !reportResource.allowsAllWanDevices()) {
            // Reports that allow neither all devices nor all WAN devices need a specific device serial
            validators.add(new SpecificDeviceSerialValidator());
        }

        validators.add(new DisplayFilterValidator(displayFilterManager));

        // Only the inbound/outbound interface bandwidth summary report type gets this extra check.
        if (ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportResource.getReportTypeDto())) {
            validators.add(new InterfaceSummaryValidator());
        }

        // Both flex-search checks are added for every flow report, after the display-filter check.
        validators.add(new FlexSearchFlowTechnologyTypeValidator(flexFilterEvaluator));
        validators.add(new FlexSearchNonAlertTypeValidator());

        return validators;
    }

    @Override
    public final Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Final and delegated to the resource, so validators, value lookups and request building
        // all see the same required set.
        return reportResource.getRequiredParameters();
    }

    @Override
    public void cancel() {
        // Does nothing when no job has been queued yet.
        if (jobDetail != null) {
            nfService.cancel(jobDetail);
        }
    }

    public FlowReportResource getReportResource() {
        return reportResource;
    }

    protected ApiDrillDownManager getDrillDownManagerApi() {
        return drillDownManagerApi;
    }

    public boolean isForceLongTermStore() {
        return forceLongTermStore;
    }

    public void setForceLongTermStore(boolean forceLongTermStore) {
        this.forceLongTermStore = forceLongTermStore;
    }

    /**
     * Maps each key maker's array index to the info element ids of its key template. The
     * LinkedHashMap keeps index order 0, 1, 2, and an empty array gives an empty map.
     */
    private static LinkedHashMap<Integer, Set<InfoElementId>> createKeyInfoElementIdsMap(final FlexKeyMaker[] flexKeyMakers) {
        final LinkedHashMap<Integer, Set<InfoElementId>> keyInfoElementsMap = new LinkedHashMap<>();

        for (int keyMakerIndex = 0; keyMakerIndex < flexKeyMakers.length; keyMakerIndex++) {
            final FlexKeyMaker flexKeyMaker = flexKeyMakers[keyMakerIndex];
            keyInfoElementsMap.put(keyMakerIndex, flexKeyMaker.getKeyTemplate().getInfoElementIds());
        }

        return keyInfoElementsMap;
    }

    /**
     * Returns, per key index, the info element ids that make up a report's aggregation key.
     * Several network-user report types get fixed single-element IPFIX key makers built here, and
     * every other type uses the definition's own key makers. Each fixed choice is a one-element
     * array, so for those types the result holds at most index 0.
     */
    public static Map<Integer, Set<InfoElementId>> createKeyInfoElementIdsMap(final ReportDefinition reportDefinition) {
        LinkedHashMap<Integer, Set<InfoElementId>> keyInfoElementsMap = new LinkedHashMap<>();
        final FlexKeyMaker[] flexKeyMakers;

        if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_DETAIL) {

            // Detail by address, user name and session id: one triplet key maker, each part a
            // one-field IPFIX template.
            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerTripletImpl(
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_SESSION_ID).build())) };

        } else if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_DETAIL
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_DETAIL) {

            // These three application detail types share one key: application name, then user
            // name, then IPv4 address, in that order.
            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerTripletImpl(
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build())) };

        } else if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_BANDWIDTH_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_SUMMARY) {

            // User summaries key on user name alone, so each row aggregates one user.
            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()) };

        } else if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_APPLICATIONS_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_AVC_ISSUES_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.NETWORK_USER_APPLICATION_MEDIANET_ISSUES_SUMMARY
                || reportDefinition.getReportType() == ReportTypeDto.TOP_APPS_BY_USERS_PERF
                || reportDefinition.getReportType() == ReportTypeDto.MEDIANET_PERFORMANCE_BY_USER) {

            // User and application pair for the application summary, AVC, medianet and
            // top-apps-by-user performance types.
            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerPairImpl(
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build())) };

        } else if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_DETAIL) {
            // Same triplet shape as the bandwidth detail, with endpoint profile in place of
            // session id.
            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerTripletImpl(
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE).build())) };

        } else if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_ENDPOINT_PROFILE_SUMMARY) {

            flexKeyMakers = new FlexKeyMaker[] {
                    new FlexKeyMakerPairImpl(
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED).build()),
                            new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                                    .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE).build())) };

        } else {
            // All other report types take their key makers from the definition itself.
            flexKeyMakers = reportDefinition.getFlexKeyMakers();
        }

        // Three cases. With no key, every index maps to the single pivot-description id, or the
        // map stays empty when that id is null. Without AND processing, only index 0 is filled,
        // from the first key maker. With AND processing, every key maker gets its own index.
        if (reportDefinition.isHasNoKey()) {
            final InfoElementId noKeyPivotDescriptionInfoElementId = reportDefinition.getNoKeyPivotDescriptionInfoElementId();
            if (noKeyPivotDescriptionInfoElementId != null) {
                // For example, a one-element key maker array with pivot id P gives {0: {P}}.
                int length = flexKeyMakers.length;
                for (int i = 0; i < length; i++) {
                    keyInfoElementsMap.put(i, Collections.singleton(noKeyPivotDescriptionInfoElementId));
                }
            }
        } else if (!reportDefinition.isAndProcessing()) {
            // Reads flexKeyMakers[0], so this branch needs at least one key maker; any later key
            // makers are left out of the map.
            keyInfoElementsMap.put(0, flexKeyMakers[0].getKeyTemplate().getInfoElementIds());
        } else {
            keyInfoElementsMap = createKeyInfoElementIdsMap(flexKeyMakers);
        }

        return keyInfoElementsMap;
    }

    /**
     * Turns the definition's default direction into its display string, or null when the
     * definition has none. That string is the fallback for the FLOW_DIRECTION parameter.
     */
    private String getDataDirection(ReportDefinition reportDefinition, Set<QueryParameterType<?>> requiredParameterTypes) {
        final DataDirection defaultDataDirection = reportDefinition.getDefaultDataDirection();

        String defaultDataDirectionString = null;

        if (defaultDataDirection != null) {
            defaultDataDirectionString = defaultDataDirection.getDisplayString();
        }
        final String direction = getValueOrDefault(
                QueryParameterType.FLOW_DIRECTION,
                requiredParameterTypes,
                defaultDataDirectionString);
        return direction;
    }

    /**
     * Returns a filter safe to send: a new "No Display Filtering" instance for null, and the given
     * filter for that name, compared case-insensitively. Otherwise it returns the server's stored
     * filter found by name, or the given filter when the name is unknown or the stored filter
     * cannot be loaded.
     */
    protected NFDisplayFilter getUsableDisplayFilter(NFDisplayFilter displayFilter, final NFDisplayFilterServerManager displayFilterManager) {
        ValidationUtils.checkNull(displayFilterManager);

        if (displayFilter == null) {
            return NFDisplayFilter.newInstance("No Display Filtering");
        }

        if ("No Display Filtering".equalsIgnoreCase(displayFilter.getName())) {
            return displayFilter;
        }

        // The name is what is looked up; the UUID carried by the incoming filter is only compared,
        // for logging.
        final UUID currentFilterUuid = displayFilter.getAlternateId();
        final UUID serverFilterUuid = displayFilterManager.getFilterUuid(displayFilter.getName());

        if (serverFilterUuid != null) {
            // A UUID mismatch is logged at debug level only; the server's UUID for that name still
            // wins.
            if (!currentFilterUuid.equals(serverFilterUuid)) {
                LOGGER.debug(
                        "The stored filter uuid {} for {} does not match looked up value for the same name of {}",
                        currentFilterUuid,
                        displayFilter.getName(),
                        serverFilterUuid);
            }

            // Replaces the incoming filter with the server's unresolved copy found by UUID.
            try {
                displayFilter = displayFilterManager.getUnresolvedDisplayFilter(serverFilterUuid);
            } catch (FilterDoesNotExistException e) {
                LOGGER.error(
                        String.format("Display filter %s with UUID %s was not found for report %s",
                                displayFilter.getName(),
                                serverFilterUuid.toString(),
                                getReportResource().getName()));
            }
        }

        return displayFilter;
    }

    /**
     * Combines a list of errors into one BAD_REQUEST exception. Each message is appended with a
     * newline and also wrapped as its own nested exception carrying the full stack trace. An empty
     * list gives an empty message and no nested exceptions.
     */
    protected JsonRestApiException generateApiException(List<Throwable> errorList) {
        ValidationUtils.checkNull(errorList);

        final StringBuilder stringBuilder = new StringBuilder();

        boolean flexSearchProblem = false;
        final List<JsonRestApiException> exceptions = new ArrayList<>();
        for (Throwable throwable : errorList) {
            stringBuilder.append(throwable.getMessage()).append("\n");
            // Only these two flex-search exception types set the flag that allows the friendlier
            // message below.
            if (throwable instanceof InvalidFlexExpressionException || throwable instanceof UnsupportedFlexAttributeException) {
                flexSearchProblem = true;
            }
            exceptions.add(new JsonRestApiException(Response.Status.BAD_REQUEST, throwable.getMessage(), throwable.getMessage(), null, null, ExceptionUtils.getFullStackTrace(throwable)));
        }

        // The phrase may come from any error in the list, not just a flex one. When it matches, a
        // single short message replaces the combined text and the nested exceptions are dropped.
        if (flexSearchProblem && stringBuilder.toString().contains("Unable to resolve the filter string to any devices or interfaces for ")) {
            return new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), "No valid WAN devices or interfaces were found.",
                    HttpRestApiBundleActivator.getSwaggerPath());
        } else {
            // Default case: the combined message is both the message and the detail, with each
            // error attached as a nested exception.
            return new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), stringBuilder.toString(), exceptions,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Package-private factory that creates five new mapper instances on each call and reuses the
     * shared STANDARD_VALID_FIELD_MAPPER from FlowReportInfoUtils.
     */
    static List<FlexFieldMapper> createStandardFlowMappers() {
        final IpAddressToNameMapper ipAddressToNameMapper = new IpAddressToNameMapper();
        final FFValidFieldMapper validFieldMapper = FlowReportInfoUtils.STANDARD_VALID_FIELD_MAPPER;
        final BarracudaLogOpMapper logOpMapper = new BarracudaLogOpMapper();
        final BarracudaTrafficTypeMapper trafficTypeMapper = new BarracudaTrafficTypeMapper();
        final EpochSecondsMapper epochSecondsMapper = new EpochSecondsMapper();
        final InvalidIntegerLongFieldMapper invalidIntegerLongFieldMapper = new InvalidIntegerLongFieldMapper();

        // Arrays.asList gives a fixed-size list in exactly this order; callers cannot add or
        // remove mappers from it.
        return Arrays.asList(ipAddressToNameMapper, validFieldMapper, logOpMapper, trafficTypeMapper, epochSecondsMapper, invalidIntegerLongFieldMapper);
    }

}
