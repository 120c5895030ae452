/*
 * Shared base for interface summary reports, each of which runs one QoS summary query for a single
 * device interface over a time window. execute reads the request parameters, limits the query to
 * devices the current user may view, and optionally resolves business-hours time filters. It also
 * stores a run id so cancel can stop the query, then hands the returned summary event to the
 * subclass's convertToRecordsetPair. parseResults uses the subclass's parser builder to turn each
 * recordset pair into result resources. The protected helpers let subclasses write time series
 * rows and build per-interface metadata. The qosQueryType fixed at construction turns on daily
 * date alignment and the empty-result check for utilization queries.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceUtilizationSummaryDataDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.InterfaceSummaryValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.InterfaceCapacityMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base version of the Interface summary report
 *
 */
public abstract class InterfaceSummaryBaseReport extends AbstractTypedRestReport<List<RestReportRecordsetPair>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Labels for the generic metadata entries built in getMetaDataResponses; they are also visible
     * to subclasses.
     */
    protected static final String DEVICE = "Device";
    protected static final String INTERFACE_NAME = "Interface";
    protected static final String DIRECTION = "Direction";
    protected static final String SITE = "Site";
    protected static final String SERVICE_PROVIDER = "ServiceProvider";
    protected static final String INPUT_CAPACITY = "InputCapacity";
    protected static final String OUTPUT_CAPACITY = "OutputCapacity";

    protected final UserDefinedEntityProperties userDefinedEntityProperties;
    protected final CapacityService capacityService;
    protected final SdfConfigManager configManager;
    private final UserAccountManager userAccountManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final QosQueryEngine qosQueryEngine;

    /**
     * Selects which summary query the engine runs. execute aligns dates to whole days only for the
     * daily bandwidth summary, and checks for empty data only for the utilization summary.
     */
    private final QosQueryType qosQueryType;

    private final TimeFilterResolver timeFilterResolver;
    /**
     * Written by execute just before the query and read by cancel. It is volatile so that a cancel
     * call made from another thread sees the latest id. It stays null until execute reaches that
     * point, so an earlier cancel does nothing.
     */
    private volatile String runId;

    public InterfaceSummaryBaseReport(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, QosQueryEngine qosQueryEngine,
            UserDefinedEntityProperties userDefinedEntityProperties,
            QosQueryType qosQueryType, UserAccountManager userAccountManager, TimeFilterResolver timeFilterResolver,
            CapacityService capacityService) {

        // All eight collaborators must be non-null; the report has no fallback for a missing one.
        ValidationUtils.checkAllNull(historicalDeviceInfoService, configManager, qosQueryEngine,
                userDefinedEntityProperties, qosQueryType, userAccountManager, timeFilterResolver, capacityService);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        this.qosQueryEngine = qosQueryEngine;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.qosQueryType = qosQueryType;
        this.userAccountManager = userAccountManager;
        this.timeFilterResolver = timeFilterResolver;
        this.capacityService = capacityService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same list is passed to ExecutionTypeValidator, so only these two chart types are
        // accepted.
        return Arrays.asList(ChartType.TIME_SERIES, ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps the parameter types in the order they are added here.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.TIME_ZONE);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Each request is checked by all six validators, covering time range, execution type,
        // device and interface, flex search form, summary rules and business-hours filter.
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new DeviceInterfaceValidator(configManager, historicalDeviceInfoService, true));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        validators.add(new InterfaceSummaryValidator());
        validators.add(new SnmpBusinessHoursFilterValidator(true));
        return validators;
    }

    @Override
    protected List<RestReportRecordsetPair> execute() {
        DeviceSerial deviceSerial = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_SERIAL);
        String interfaceName = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_INTERFACE);

        Date startDate = getParameterValueForTypeOrNull(QueryParameterType.START_DATE);
        Date endDate = getParameterValueForTypeOrNull(QueryParameterType.END_DATE);
        String flexSearchString = getParameterValueForTypeOrNull(QueryParameterType.FLEX_SEARCH);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY) {
            // For the daily summary align both dates to whole days.
            // sub 1 from the end date to account for end dates at midnight
            endDate = new Date(DateUtils.truncate(endDate, Calendar.DAY_OF_MONTH).getTime() - 1);
            // Example: a start time of 14:30 becomes 00:00 of the same day. An end time of 10:15
            // becomes 23:59:59.999 of the previous day, and an end exactly at midnight becomes
            // 23:59:59.999 of the day before it. A partial final day is therefore left out.
            startDate = DateUtils.truncate(startDate, Calendar.DAY_OF_MONTH);
        }

        // We need to ensure that sections we are requesting results for are viewable by the current user.
        String userName = getUsername();
        // The viewable set is passed to the query next to the requested device.
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, userName, false);

        // Stays null when no business-hours range is chosen, and that null is what the query
        // receives.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        // if the user has selected any business hour range, then resolve the devices to the related time filters.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            // The invert flag is true only for BusinessHoursRange.INVERT. The resolved filters
            // cover the same, possibly day-aligned, start and end times as the query.
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(deviceSerial, flexSearchString, userName, (businessHoursRange == BusinessHoursRange.INVERT),
                    startDate.getTime(), endDate.getTime());
        }

        // A fresh id is made for every execution before the query starts, so cancel targets the
        // request in flight.
        runId = qosQueryEngine.generateId();

        LiveActionUser liveActionUser = new LiveActionUser(getUsername());

        // The request names exactly one device and one interface on it, together with the viewable
        // devices, the time window, the flex search string and the optional per-device time
        // filters.
        InterfacesSummaryEvent interfacesSummaryEvent = qosQueryEngine.getReportInterfaceSummaryImmediately(liveActionUser,
                runId, qosQueryType, Collections.singleton(deviceSerial), viewableDeviceSerials,
                Collections.singletonMap(deviceSerial, Collections.singleton(interfaceName)), startDate.getTime(),
                endDate.getTime(), flexSearchString, deviceSerialTimeFilterMap);

        // A null event is reported as 404. A utilization summary whose data is null or empty is
        // also reported as 404, with a message about unreachable interfaces or unset capacity.
        if (interfacesSummaryEvent == null) {
            String errorMessage = "No valid results were created.";
            throw new JsonRestApiException(Response.Status.NOT_FOUND, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
        } else if (qosQueryType == QosQueryType.INTERFACE_UTILIZATION_SUMMARY
                && (interfacesSummaryEvent.getInterfaceSummaryData() == null
                        || interfacesSummaryEvent.getInterfaceSummaryData().isEmpty())) {
            String errorMessage = "Either the given interfaces are not reachable or the capacity of given interfaces are not set";
            throw new JsonRestApiException(Response.Status.NOT_FOUND, errorMessage, errorMessage,
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // The subclass decides how the event's data is split into recordset pairs.
        return convertToRecordsetPair(interfacesSummaryEvent);
    }

    @Override
    public void cancel() {
        // Without a run id no query has been started, so there is nothing to cancel.
        if (runId != null) {
            qosQueryEngine.cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<RestReportRecordsetPair> result) {
        ValidationUtils.checkNull(result);
        // One builder is reused for every pair; each pass sets that pair's table name and metadata
        // before building its own parser.
        final RestReportRecordsetParser.Builder restReportRecordsetBuilder = makeRecordsetBuilder();

        // Map each RestReportRecordsetPair to a List<AggregationResultsResource> and then flatten to make a single List<AggregationResultsResource> of all the results
        List<AggregationResultsResource> aggregationResultsResources = result.stream().map(restReportRecordsetPair -> {
            RestReportRecordsetParser parser = restReportRecordsetBuilder
                    .tableName(restReportRecordsetPair.getSummaryRecordsetName())
                    .metadataResponses(restReportRecordsetPair.getMetaDataResponses())
                    .build();

            return parser.parse(restReportRecordsetPair.getTimeSeriesRecordset(), restReportRecordsetPair.getSummaryRecordset());
        }).flatMap(Collection::stream).collect(Collectors.toList());

        // When the flattened list holds exactly 50 resources, a warning saying only the top 50
        // interfaces are shown is injected; a count of 49 or 51 gets no warning.
        if (aggregationResultsResources.size() == 50) {
            ReportUtils.injectGenericMetaDataResponse(
                    aggregationResultsResources,
                    new ReportGenericMetadataResponse(
                            "Warning",
                            String.format("Only the top %s interfaces are shown.", 50)
                    )
            );
        }

        return aggregationResultsResources;
    }

    /**
     * Method to write time series data to a recordset if it exists
     */
    protected void writeTimeSeriesData(Recordset seriesRecordset, InterfaceSummaryDataDto interfaceSummaryDataDto,
            boolean isInbound, boolean isPeakTimeSeries, String directionString) {
        // The series recordset, the DTO and the direction label must be non-null.
        ValidationUtils.checkAllNull(seriesRecordset, interfaceSummaryDataDto, directionString);

        RecordWriter seriesWriter = seriesRecordset.createAppender();

        // Starts empty so that a peak request with a DTO that is not a utilization summary writes
        // no rows and only logs a warning.
        Collection<DataPointDto> timeSeriesData = Collections.emptyList();
        if (isPeakTimeSeries) {
            if (interfaceSummaryDataDto instanceof InterfaceUtilizationSummaryDataDto) {
                InterfaceUtilizationSummaryDataDto interfaceUtilizationSummaryDataDto =
                        (InterfaceUtilizationSummaryDataDto) interfaceSummaryDataDto;
                // The peak series are taken from the utilization DTO, choosing inbound or outbound
                // by isInbound.
                timeSeriesData =
                        isInbound ? interfaceUtilizationSummaryDataDto.getPeakInboundTimeseries()
                                : interfaceUtilizationSummaryDataDto.getPeakOutboundTimeseries();
            } else {
                LOGGER.warn(String.format("Invalid data received for peak time series : %s", interfaceSummaryDataDto.getClass()));
            }
        } else {
            // Regular series come from the base DTO, so any InterfaceSummaryDataDto works here.
            timeSeriesData =
                    isInbound ? interfaceSummaryDataDto.getInboundTimeseries() : interfaceSummaryDataDto.getOutboundTimeseries();
        }

        for (DataPointDto timeSeriesDataPoint : timeSeriesData) {
            // Points with a null x, or with a y that is not a Float, are skipped. Each kept point
            // becomes one row of device serial, interface name, direction, value and x as a long,
            // committed before the next point is written.
            if (timeSeriesDataPoint.getX() != null && timeSeriesDataPoint.getY() instanceof Float) {
                seriesWriter.setFieldValues(
                        interfaceSummaryDataDto.getDeviceSerial(),
                        interfaceSummaryDataDto.getInterfaceName(),
                        directionString,
                        timeSeriesDataPoint.getY(),
                        timeSeriesDataPoint.getX().longValue()
                );

                seriesWriter.commit();
            }
        }
    }

    protected List<MetaDataResponse> getMetaDataResponses(String deviceName, String interfaceName, String siteName,
            String serviceProvider, Long inputCapacity, Long outputCapacity) {
        // Device and interface names are required. Site and service provider are optional and are
        // left out of the list when null.
        ValidationUtils.checkAllNull(deviceName, interfaceName);// site name can be null
        ImmutableListBuilder<MetaDataResponse> metadataListBuilder = new ImmutableListBuilder<>();
        metadataListBuilder.add(new MetaDataResponse(
                MetadataResponseType.GENERIC.getFieldName(),
                new ReportGenericMetadataResponse(
                        DEVICE,
                        deviceName)));
        metadataListBuilder.add(new MetaDataResponse(
                MetadataResponseType.GENERIC.getFieldName(),
                new ReportGenericMetadataResponse(
                        INTERFACE_NAME,
                        interfaceName)));

        if (siteName != null) {
            metadataListBuilder.add(new MetaDataResponse(
                    MetadataResponseType.GENERIC.getFieldName(),
                    new ReportGenericMetadataResponse(
                            SITE,
                            siteName)));
        }
        // The service provider entry uses the spaced label "Service Provider" rather than the
        // SERVICE_PROVIDER constant.
        if (serviceProvider != null) {
            metadataListBuilder.add(new MetaDataResponse(
                    MetadataResponseType.GENERIC.getFieldName(),
                    new ReportGenericMetadataResponse(
                            "Service Provider",
                            serviceProvider)));
        }

        // The capacity entry is always added, even when one or both capacities are null, and
        // carries the kilobits-per-second unit label.
        metadataListBuilder.add(new MetaDataResponse(
                MetadataResponseType.INTERFACE_CAPACITY.getFieldName(),
                new InterfaceCapacityMetadataResponse(
                        inputCapacity,
                        outputCapacity,
                        QosUnits.KILO_BITS_PER_SECOND.getDisplayName())));

        // freeze returns the collected entries in the order they were added.
        return metadataListBuilder.freeze();
    }

    /**
     * Method to get the recordset builder that will be used to parse the results
     *
     * @return The recordset parser builder
     */
    protected abstract RestReportRecordsetParser.Builder makeRecordsetBuilder();

    /**
     * Method to convert the {@link InterfacesSummaryEvent} to recordset pairs
     */
    protected abstract List<RestReportRecordsetPair> convertToRecordsetPair(
            InterfacesSummaryEvent interfacesSummaryEvent);

}
