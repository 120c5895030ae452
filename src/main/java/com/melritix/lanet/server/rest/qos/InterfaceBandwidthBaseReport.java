/*
 * Builds a bandwidth report for one device interface by queuing a historical QoS chart job and
 * turning its result into a summary recordset and a time-series recordset. execute reads the
 * request parameters and rejects a utilization report when the interface has no capacity. It can
 * also build business-hours time filters for the device's site, then runs the job and hands the
 * returned chart DTO to convertToRecordsetPair. parseResults relies on execute having run first,
 * because it reads the business-hours resource and filter ranges that execute stores in instance
 * fields, and attaches them and interface metadata to each parsed result. cancel stops the job
 * that execute last queued, and subclasses choose which chart types are read and how the fields
 * are displayed.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.BusinessHoursTimeFilterConverter;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolverUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.MetaDataField;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public abstract class InterfaceBandwidthBaseReport extends AbstractTypedRestReport<RestReportRecordsetPair> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These column names are shared by both recordsets built in convertToRecordsetPair and by the
     * subclass parser builders, so a rename has to be made in all of those places.
     */
    protected static final String TIME_STAMP = "Timestamp";
    protected static final String NAME = "Name";
    protected static final String AVERAGE = "Average";
    protected static final String NINETY_FIFTH = "NinetyFifth";
    protected static final String NINETY_NINTH = "NinetyNinth";
    protected static final String PEAK = "Peak";
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final HierarchyMonitorModel hierarchyModel;
    private final SdfConfigManager configManager;
    private final RemoteServerServices remoteServerServices;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final QosReportType reportType;
    /**
     * Set through setBusinessHoursAndTimeFilter only when business hours are enabled or inverted;
     * parseResults treats a null resource or an empty range list as meaning no time filter.
     */
    private BusinessHoursResource businessHoursResource;
    private List<TimeFilterRangeResource.FilterRange> timeFiltersForRange;
    private DeviceSerial deviceSerial;
    private String interfaceName;
    /**
     * volatile makes the job detail stored by execute visible to a cancel call made on another
     * thread.
     */
    private volatile JobDetail jobDetail;

    public InterfaceBandwidthBaseReport(
            UserDefinedEntityProperties userDefinedEntityProperties,
            HierarchyMonitorModel hierarchyModel,
            SdfConfigManager configManager,
            RemoteServerServices remoteServerServices,
            ServerBusinessHoursManager serverBusinessHoursManager,
            QosReportType reportType,
            CapacityService capacityService) {
        // All seven collaborators pass through this check before being stored.
        ValidationUtils.checkAllNull(
                userDefinedEntityProperties,
                hierarchyModel,
                configManager,
                remoteServerServices,
                serverBusinessHoursManager,
                reportType,
                capacityService);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.hierarchyModel = hierarchyModel;
        this.configManager = configManager;
        this.remoteServerServices = remoteServerServices;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.reportType = reportType;
        this.capacityService = capacityService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // A single time-series chart type; the same list is handed to ExecutionTypeValidator in
        // getRequiredValidators.
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Each parameter type listed here is read with getValue in execute; a new set is built on
        // every call.
        final Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.BIN_DURATION);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        // The validators check the time range, the execution type against the supported chart
        // types, the device serial, and the interface against the config manager and historical
        // device info service.
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        validators.add(new DeviceInterfaceValidator(configManager, remoteServerServices.getHistoricalDeviceInfoService(), false));
        return validators;
    }

    @Override
    protected RestReportRecordsetPair execute() {
        // Device serial and interface name are kept in fields, while the dates, bin duration and
        // business-hours option stay local to this call.
        deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final ManualBinDuration binDuration = getValue(QueryParameterType.BIN_DURATION);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        // Both capacities are looked up in kbps for the same interface id and can be null when
        // none is defined.
        final Long inputCapacity = this.capacityService.getInputCapacityInKbps(interfaceEntityId);
        final Long outputCapacity = this.capacityService.getOutputCapacityInKbps(interfaceEntityId);

        // Only the utilization report type needs a capacity, and it fails with 400 only when both
        // directions are null; for example, an input capacity of 1000 with a null output capacity
        // lets the report run.
        if (reportType == QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION && inputCapacity == null && outputCapacity == null) {
            final String errorMessage = String.format("The interface %s does not have a capacity defined", interfaceName);
            final String userMessage = "Please set the capacity for this interface to view this report.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        boolean useTimeFilter = false;
        boolean invertTimeFilter = false;
        // ENABLE turns the filter on and INVERT also flips it; any other value leaves both flags
        // false, so timeFilter stays null and no business-hours ranges are stored.
        switch (businessHoursRange) {
            case ENABLE:
                useTimeFilter = true;
                break;
            case INVERT:
                useTimeFilter = true;
                invertTimeFilter = true;
                break;
        }

        MultipleRangesTimeFilter timeFilter = null;

        if (useTimeFilter) {
            try {
                // Business hours come from the site the device belongs to, resolved for the
                // requesting user's account.
                final String siteName = SiteHelperUtils.getSiteForDevice(
                        deviceSerial,
                        getUsername(),
                        remoteServerServices.getUserAccountManager(),
                        remoteServerServices.getHistoricalDeviceInfoService(),
                        userDefinedEntityProperties,
                        configManager);

                final BusinessHoursResource resource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, serverBusinessHoursManager);
                final long startMillis = startDate.getTime();
                final long endMillis = endDate.getTime();

                // Only this filter is sent with the data request; the daily filter is built solely
                // to be reported back through the filter ranges.
                timeFilter =
                        TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                final MultipleRangesTimeFilter dailyFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createDailyFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);

                // Complements of the two filters within the same start-to-end window, giving the
                // periods that the filter leaves out.
                final MultipleRangesTimeFilter ignoreTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, timeFilter);
                final MultipleRangesTimeFilter ignoreDailyTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, dailyFilter);

                // Four ranges are stored: the filter and daily filter with the flag true, and
                // their complements with the flag false, paired with 60000 (one minute in
                // milliseconds) and 86400000 (one day).
                setBusinessHoursAndTimeFilter(resource, Arrays.asList(
                        new TimeFilterRangeResource.FilterRange(60000L, timeFilter, true),
                        new TimeFilterRangeResource.FilterRange(86400000L, dailyFilter, true),
                        new TimeFilterRangeResource.FilterRange(60000L, ignoreTimeFilter, false),
                        new TimeFilterRangeResource.FilterRange(86400000L, ignoreDailyTimeFilter, false)
                ));
            } catch (BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
                // The converter throws when the business hours leave no valid range inside the
                // requested window, and that case becomes the shared no-valid-time web error.
                throw TimeFilterResolverUtils.generateNoValidTimeWebException();
            }
        }

        // timeFilter is null here when no business-hours option was chosen, and the report type
        // passed in is the one the subclass supplied.
        final QosHistoricalChartRequest dataRequest =
                new QosHistoricalChartRequest(getClass().getName(),
                        deviceSerial,
                        interfaceName,
                        null,
                        startDate,
                        endDate,
                        binDuration,
                        QoSHistoricalChartType.INTERFACE_BANDWIDTH,
                        timeFilter,
                        reportType);

        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        // The job detail is stored before the job starts, so cancel has a job to target while it
        // runs.
        jobDetail = remoteServerServices.getQosService().queue(dataRequest);
        final Result result = remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);

        // Any result that is not a historical chart DTO ends the request with a 404.
        if (result instanceof QosHistoricalChartDto) {
            final QosHistoricalChartDto qosHistoricalChartDto = (QosHistoricalChartDto) result;
            return convertToRecordsetPair(qosHistoricalChartDto);
        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(RestReportRecordsetPair result) {
        // The parser comes from the subclass builder and receives the time-series recordset and
        // the summary recordset produced by convertToRecordsetPair.
        final RestReportRecordsetParser.Builder builder = makeRecordsetBuilder();
        final RestReportRecordsetParser restReportRecordsetParser = builder.build();
        final List<AggregationResultsResource> resources = restReportRecordsetParser.parse(result.getTimeSeriesRecordset(), result.getSummaryRecordset());

        for (AggregationResultsResource resource : resources) {
            // Filter ranges are attached only when execute stored both a resource and a non-empty
            // range list; each result gets its own TimeFilterRangeResource in the business-hours
            // time zone.
            if (businessHoursResource != null && (timeFiltersForRange != null && !timeFiltersForRange.isEmpty())) {
                final TimeFilterRangeResource timeFilterRangeResource = new TimeFilterRangeResource(businessHoursResource.getTimeSettings().getTimeZone());
                for (TimeFilterRangeResource.FilterRange timeFilterRange : timeFiltersForRange) {
                    timeFilterRangeResource.addFilterRange(timeFilterRange);
                }
                resource.setTimeFilterRangeResource(timeFilterRangeResource);
            }
            // Metadata is generated again for each resource, and a null result leaves that
            // resource's metadata unset.
            final List<MetaDataResponse> metadata = generateMetadata();
            if (metadata != null ) {
                resource.setMetadata(metadata);
            }
        }
        return resources;
    }

    @Override
    public void cancel() {
        // Does nothing until execute has queued a job.
        if (jobDetail != null) {
            remoteServerServices.getQosService().cancel(jobDetail);
        }
    }

    private List<MetaDataResponse> generateMetadata() {
        // Serial and interface are read again from the request parameters rather than from the
        // fields that execute set.
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);

        // Asks for five metadata fields for the interface: capacity, description, site, service
        // provider and tags.
        final List<MetaDataResponse> metaDataResponseList = ReportUtils.generateMetadata(
                deviceSerial,
                interfaceName,
                userDefinedEntityProperties,
                capacityService,
                Arrays.asList(MetaDataField.INTERFACE_CAPACITY, MetaDataField.INTERFACE_DESCRIPTION, MetaDataField.SITE, MetaDataField.SERVICE_PROVIDER, MetaDataField.TAGS),
                hierarchyModel
                );
        // A null list is logged as a warning and returned as null, so callers must handle a
        // missing result.
        if (metaDataResponseList != null) {
            return metaDataResponseList;
        } else {
            LOGGER.warn("Unable to get the interface resource for " + deviceSerial + " interface " + interfaceName);
        }
        return null;
    }

    /**
     * Only the range collection is checked; a null resource is accepted, and parseResults then
     * attaches no filters. The collection is copied into a new list.
     */
    protected void setBusinessHoursAndTimeFilter(BusinessHoursResource resource, Collection<TimeFilterRangeResource.FilterRange> timeFilter) {
        ValidationUtils.checkNull(timeFilter);
        this.businessHoursResource = resource;
        this.timeFiltersForRange = new ArrayList<>(timeFilter);
    }

    private RestReportRecordsetPair convertToRecordsetPair(QosHistoricalChartDto result) {
        ValidationUtils.checkNull(result);

        // A cancelled job yields a 404 instead of recordsets.
        if (!result.isCancelled()) {
            final Map<QosChartType, QosChartDto> chartMap = result.getChartMap();
            final List<QosChartDto> chartDataToProcess = new ArrayList<>();
            // Every chart type named by the subclass must be present in the map; one missing type
            // fails with 404 before any recordset is built, and summary rows follow the
            // getChartTypes order.
            for (QosChartType qosChartType : getChartTypes()) {
                final QosChartDto qosChartDto = chartMap.get(qosChartType);
                if (qosChartDto == null) {
                    throw new JsonRestApiException(
                            Response.Status.NOT_FOUND,
                            "Chart data is missing for the input and/or output bandwidth.",
                            HttpRestApiBundleActivator.getSwaggerPath());
                }
                chartDataToProcess.add(qosChartDto);
            }

            // Summary rows hold the dataset name, its current value in the Average column, then
            // the 95th percentile, 99th percentile and peak.
            final Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            summaryRecordset.addField(new FieldDef(NAME, "string"));
            summaryRecordset.addField(new FieldDef(AVERAGE, "float"));
            summaryRecordset.addField(new FieldDef(NINETY_FIFTH, "float", true));
            summaryRecordset.addField(new FieldDef(NINETY_NINTH, "float", true));
            summaryRecordset.addField(new FieldDef(PEAK, "float", true));
            final RecordWriter summaryWriter = summaryRecordset.createAppender();

            // Each series row holds the dataset name, one data point's Y value in the Average
            // column, and its X value as the Timestamp.
            final Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            seriesRecordset.addField(new FieldDef(NAME, "string"));
            seriesRecordset.addField(new FieldDef(AVERAGE, "float"));
            seriesRecordset.addField(new FieldDef(TIME_STAMP, "long"));

            for (QosChartDto qosChartDto : chartDataToProcess) {
                // A chart with no interface bandwidth dataset adds no rows.
                final QosDatasetDto qosDatasetDto = qosChartDto.getInterfaceBw();
                if (qosDatasetDto != null) {
                    final Object currentValue = qosDatasetDto.getCurrent();
                    // Datasets without a current value are skipped entirely
                    if (currentValue != null) {
                        final String tupleName = qosDatasetDto.getName();
                        // Values are given in the same order as the summary fields were added:
                        // name, current, 95th, 99th, max.
                        summaryWriter.setFieldValues(
                                tupleName,
                                qosDatasetDto.getCurrent(),
                                qosDatasetDto.getPercentile95(),
                                qosDatasetDto.getPercentile99(),
                                qosDatasetDto.getMax());
                        summaryWriter.commit();

                        // Series rows are written only when the dataset has data points, but the
                        // summary row is already committed either way.
                        if (!qosDatasetDto.getDataPoints().isEmpty()) {
                            writeTimeSeriesData(seriesRecordset, qosDatasetDto.getDataPoints(), tupleName);
                        }
                    }
                }
            }
            return new RestReportRecordsetPair(summaryRecordset, seriesRecordset);
        } else {
            throw new JsonRestApiException(
                    Response.Status.NOT_FOUND,
                    "The report was cancelled.",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    private void writeTimeSeriesData(final Recordset seriesRecordset,
                                     final Collection<DataPointDto> timeSeriesData,
                                     final String keyName) {
        ValidationUtils.checkAllNull(seriesRecordset);

        // A new appender is opened on each call to the same recordset, so rows for every dataset
        // build up in one series recordset told apart by name.
        final RecordWriter seriesWriter = seriesRecordset.createAppender();
        for (final DataPointDto timeSeriesDataPoint : timeSeriesData) {
            // Points with a null X or a Y that is not a Float are dropped, and X is converted to
            // long to match the Timestamp column.
            if (timeSeriesDataPoint.getX() != null && timeSeriesDataPoint.getY() instanceof Float) {
                seriesWriter.setFieldValues(keyName, timeSeriesDataPoint.getY(), timeSeriesDataPoint.getX().longValue());
                seriesWriter.commit();
            }
        }
    }

    /**
     * Subclasses supply the parser builder used by parseResults and the chart types that
     * convertToRecordsetPair must find in the result.
     */
    protected abstract RestReportRecordsetParser.Builder makeRecordsetBuilder();
    protected abstract List<QosChartType> getChartTypes();
}
