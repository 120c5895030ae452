/*
 * Builds an interface-errors report for one device interface over a date range. execute()
 * optionally builds business-hours time filters for the device's site, then queues and runs two
 * historical QoS jobs through the QoS service, the input direction first and the output direction
 * second, and merges their chart maps. parseResults() turns the inbound and outbound error charts
 * into one time-series and summary resource keyed by dataset name, then attaches the filter ranges
 * and interface metadata. cancel() may run on another thread; it shares jobDetail and isCancelled
 * with execute() under jobLockObject, and the business-hours fields written by execute() are read
 * later by parseResults().
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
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
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.MetaDataField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource.FilterRange;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * The type argument is the chart map keyed by QosChartType that execute() fills and parseResults()
 * expects to hold the inbound and outbound error charts.
 */
public class InterfaceErrorsReport extends QosSingleResourceReport<Map<QosChartType, QosChartDto>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The name element is both the sole aggregation key and the series name column in each summary
     * row.
     */
    private final InfoElementResource nameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NAME.getId());
    /**
     * The average and peak elements name the two numeric summary columns filled from each
     * dataset's current and max values.
     */
    private final InfoElementResource averageInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
    private final InfoElementResource peakInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());
    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    /**
     * Guards jobDetail and the isCancelled checks that precede queuing, so queuing a job and
     * cancelling it cannot interleave.
     */
    private final Object jobLockObject = new Object();
    /**
     * Set only by cancel(); once true, execute() stops before queuing any further job.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Non-null only between queuing a job and that job returning, which is the window in which
     * cancel() can reach it.
     */
    private JobDetail jobDetail = null;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final HierarchyMonitorModel hierarchyModel;
    /**
     * Set only when execute() builds a business-hours filter; parseResults() reads its time zone
     * when present.
     */
    private BusinessHoursResource businessHoursResource;
    /**
     * Holds four filter ranges from execute(), or stays null when no business-hours filter is
     * used.
     */
    private List<FilterRange> timeFiltersForRange;


    public InterfaceErrorsReport(RemoteServerServices remoteServerServices,
                                 SdfConfigManager configManager,
                                 UserDefinedEntityProperties userDefinedEntityProperties,
                                 ServerBusinessHoursManager serverBusinessHoursManager,
                                 HierarchyMonitorModel hierarchyModel, CapacityService capacityService) {
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.hierarchyModel = hierarchyModel;
        this.capacityService = capacityService;
    }


    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only time-series output is offered; the same list is passed to ExecutionTypeValidator so
        // other chart types are rejected.
        return Arrays.asList(ChartType.TIME_SERIES);
    }


    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps the parameter types in the order they are added.
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.BUSINESS_HOURS);

        return types;
    }


    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        // These validators check the parameters that execute() reads back with getValue, so it
        // assumes a known device, a valid interface and a usable time range.
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        validators.add(new DeviceInterfaceValidator(configManager,
                remoteServerServices.getHistoricalDeviceInfoService(),
                false));
        return validators;
    }


    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        final List<InfoElementId> keyInfoElements = new ArrayList<>();
        keyInfoElements.add(nameInfoElementResource.getInfoElementId());

        return keyInfoElements;
    }


    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // The time-series element is the average packet rate, which matches the "Avg pps" axis
        // label set in parseResults().
        return SnmpInfoElements.LIVEACTION_AVG_PACKET_RATE.getId();
    }


    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // These three ids match the three keys put into every summary map in parseResults().
        return Arrays.asList(nameInfoElementResource.getInfoElementId(),
                averageInfoElementResource.getInfoElementId(),
                peakInfoElementResource.getInfoElementId());
    }


    @Override
    protected Map<QosChartType, QosChartDto> execute() {
        // The parameter values come back already typed and checked by the validators listed above.
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String validNetworkInterface = getValue(QueryParameterType.DEVICE_INTERFACE);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        final Map<QosChartType, QosChartDto> results = new HashMap<>();

        // Perform the report

        // Create the time filter
        boolean useTimeFilter = false;
        boolean invertTimeFilter = false;

        // ENABLE builds the business-hours filter, INVERT builds it inverted, and NONE builds
        // none; any other value keeps the defaults and so builds none. A null range would make the
        // switch throw a NullPointerException.
        switch (businessHoursRange) {
            case ENABLE:
                useTimeFilter = true;
                invertTimeFilter = false;
                break;
            case INVERT:
                useTimeFilter = true;
                invertTimeFilter = true;
                break;
            case NONE:
                useTimeFilter = false;
                break;
            default:
                break;
        }

        // Stays null when no business-hours filter applies, and that null is passed to both chart
        // requests.
        MultipleRangesTimeFilter timeFilter = null;

        if (useTimeFilter) {
            try {
                // Business hours are defined per site, so the device's site is resolved first for
                // this user and its hours looked up.
                final String siteName = SiteHelperUtils.getSiteForDevice(deviceSerial,
                        getUsername(),
                        remoteServerServices.getUserAccountManager(),
                        remoteServerServices.getHistoricalDeviceInfoService(),
                        userDefinedEntityProperties,
                        configManager);
                final BusinessHoursResource resource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, serverBusinessHoursManager);

                // The filters work on epoch milliseconds, so both dates are converted once and
                // reused for all four filters.
                final long startMillis = startDate.getTime();
                final long endMillis = endDate.getTime();
                // The main filter follows the business-hours settings across the span, while the
                // daily filter built next covers the same span at day granularity.
                timeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(),
                        startMillis,
                        endMillis,
                        invertTimeFilter);

                final MultipleRangesTimeFilter dailyFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createDailyFilter(resource.getTimeSettings(),
                        startMillis,
                        endMillis,
                        invertTimeFilter);


                // Save data.
                businessHoursResource = resource;
                // Inverting each filter over the same start and end yields the time the filter
                // leaves out.
                final MultipleRangesTimeFilter ignoreTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, timeFilter);
                final MultipleRangesTimeFilter ignoreDailyTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, dailyFilter);

                // The numbers are periods in milliseconds: 60000 is one minute and 86400000 is one
                // day (24 × 60 × 60 × 1000). The two kept filters are marked true and the two
                // inverted filters false.
                timeFiltersForRange = Arrays.asList(new FilterRange(60000L, timeFilter, true),
                        new FilterRange(86400000L, dailyFilter, true),
                        new FilterRange(60000L, ignoreTimeFilter, false),
                        new FilterRange(86400000L, ignoreDailyTimeFilter, false));

            } catch (final BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
                // When the site's hours give no valid range in the requested span, a web exception
                // is thrown and no job is queued.
                throw TimeFilterResolverUtils.generateNoValidTimeWebException();
            }
        }

        // The inbound request asks for interface error history for the INPUT direction with the
        // same dates and filter that the outbound request uses later.
        final QosHistoricalChartRequest inboundRequest = new QosHistoricalChartRequest(this.getClass().getName(),
                deviceSerial,
                validNetworkInterface,
                InterfaceDirection.INPUT,
                startDate,
                endDate,
                QoSHistoricalChartType.INTERFACE_ERROR,
                timeFilter);

        // Publishing the queued job under the lock lets cancel() reach it while it runs. The flag
        // is checked under the same lock so a cancelled report never starts a job. The map
        // returned at this point is empty.
        synchronized (jobLockObject) {
            if (isCancelled.get()) {
                return results;
            }
            jobDetail = remoteServerServices.getQosService().queue(inboundRequest);
        }

        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        // The job runs outside the lock, so cancel() can take the lock and cancel it while it is
        // running.
        final Result inboundResult = remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);


        synchronized (jobLockObject) {
            // Clearing the reference keeps a later cancel() from targeting a job that has already
            // returned.
            jobDetail = null;
        }

        // Send a error if inboundResults is the wrong type
        if (inboundResult instanceof QosHistoricalChartDto) {
            final QosHistoricalChartDto qosHistoricalChartDto = (QosHistoricalChartDto) inboundResult;

            // A job cancelled through cancel() comes back flagged, and it is reported as a
            // NOT_FOUND error rather than as empty data.
            if (!qosHistoricalChartDto.isCancelled()) {
                // Inbound charts go in first; the outbound put later overwrites any chart type key
                // the two maps share.
                results.putAll(qosHistoricalChartDto.getChartMap());

            } else {
                throw new JsonRestApiException(Response.Status.NOT_FOUND,
                        "The report was cancelled.",
                        HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            // Any Result that is not a QosHistoricalChartDto, including null, fails the report
            // with NOT_FOUND.
            throw new JsonRestApiException(Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }

        // The outbound request differs from the inbound one only in its OUTPUT direction.
        final QosHistoricalChartRequest outboundRequest = new QosHistoricalChartRequest(this.getClass().getName(),
                deviceSerial,
                validNetworkInterface,
                InterfaceDirection.OUTPUT,
                startDate,
                endDate,
                QoSHistoricalChartType.INTERFACE_ERROR,
                timeFilter);

        synchronized (jobLockObject) {
            // A cancel between the two jobs returns the map with only the inbound charts, and no
            // outbound job is queued.
            if (isCancelled.get()) {
                return results;
            }
            jobDetail = remoteServerServices.getQosService().queue(outboundRequest);
        }

        // The user object built for the inbound job is reused, so both jobs run for the same user.
        final Result outboundResult = remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);

        synchronized (jobLockObject) {
            jobDetail = null;
        }

        // Send a error if outboundResult is the wrong type
        if (outboundResult instanceof QosHistoricalChartDto) {
            final QosHistoricalChartDto qosHistoricalChartDto = (QosHistoricalChartDto) outboundResult;

            if (!qosHistoricalChartDto.isCancelled()) {
                // The returned map holds charts from both directions merged into one.
                results.putAll(qosHistoricalChartDto.getChartMap());
                return results;
            } else {
                throw new JsonRestApiException(Response.Status.NOT_FOUND,
                        "The report was cancelled.",
                        HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks",
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }


    @Override
    public void cancel() {
        // The flag is set before taking the lock, so an execute() that has not yet reached its
        // check will see it even if the lock is busy.
        isCancelled.set(true);
        synchronized (jobLockObject) {
            if (jobDetail != null) {
                // Only the job published in jobDetail can be cancelled; with none queued, the flag
                // alone stops the next queuing step.
                remoteServerServices.getQosService().cancel(jobDetail);
            }
        }
    }


    @Override
    protected java.util.List<AggregationResultsResource> parseResults(final Map<QosChartType, QosChartDto> results) {
        // Both directions must be present; a missing chart, for example in a map returned early
        // after a cancel, throws NOT_FOUND here.
        final QosChartType[] chartTypes = {QosChartType.IN_INTERFACE_ERROR, QosChartType.OUT_INTERFACE_ERROR};
        final List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData = new ArrayList<>();
        final List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
        final String seriesNameInfoElementResourceId = nameInfoElementResource.getId();
        final String averageInfoElementResourceId = averageInfoElementResource.getId();
        final String peakInfoElementResourceId = peakInfoElementResource.getId();

        for (final QosChartType chartType : chartTypes) {
            // This list holds at most the single chart for the current type, and each of its
            // datasets is processed in the loop below.
            final List<QosChartDto> chartDataToProcess = new ArrayList<>();
            final QosChartDto potentialQosChartDto = results.get(chartType);
            if (potentialQosChartDto == null) {
                throw new JsonRestApiException(Response.Status.NOT_FOUND,
                        "Chart data is missing for the interface errors.",
                        HttpRestApiBundleActivator.getSwaggerPath());
            } else {
                chartDataToProcess.add(potentialQosChartDto);
            }

            for (final QosChartDto qosChartDto : chartDataToProcess) {
                final List<QosDatasetDto> interfaceDatasets = qosChartDto.getDatasets();

                // Each dataset becomes one series keyed by its name, contributing one time-series
                // entry and one summary row under that same key.
                for (final QosDatasetDto qosDatasetDto : interfaceDatasets) {
                    final AggregationKey interfaceKey = new AggregationKey();
                    interfaceKey.addInfoElementResourceIdValuePair(seriesNameInfoElementResourceId, qosDatasetDto.getName());

                    // Retrieve the datapoints, put it in a map. Keys of this map are the X's of the datapoints.
                    final Collection<DataPointDto> dataPoints = qosDatasetDto.getDataPoints();
                    // Data points become an ordered map from X to value, keeping their order for
                    // the chart.
                    final LinkedHashMap<Long, Number> timeSeriesMap = createTimeSeriesMap(dataPoints);

                    timeSeriesData.add(new ImmutablePair<>(interfaceKey, timeSeriesMap));

                    final Map<String, Object> summaryMap = new HashMap<>();
                    // The dataset's current value fills the average column and its max fills the
                    // peak column.
                    final Number outAverage = qosDatasetDto.getCurrent();
                    final Number outMax = qosDatasetDto.getMax();
                    summaryMap.put(seriesNameInfoElementResourceId, qosDatasetDto.getName());
                    summaryMap.put(averageInfoElementResourceId, outAverage);
                    summaryMap.put(peakInfoElementResourceId, outMax);

                    summaryData.add(new ImmutablePair<>(interfaceKey, summaryMap));
                }
            }
        }

        // All series from both directions are combined into a single results resource.
        final AggregationResultsResource resource = getResource(timeSeriesData, summaryData);

        // Filter ranges are attached only when execute() built business-hours filters; otherwise
        // the resource carries none.
        if (businessHoursResource != null &&
                timeFiltersForRange != null &&
                !timeFiltersForRange.isEmpty()) {
            // Ranges are expressed in the business-hours time zone of the device's site.
            final TimeFilterRangeResource timeFilterRangeResource = new TimeFilterRangeResource(businessHoursResource.getTimeSettings().getTimeZone());

            for (final FilterRange timeFilterRange : timeFiltersForRange) {
                final MultipleRangesTimeFilter timeFilter = timeFilterRange.getFilter();

                if (timeFilter == null || timeFilter instanceof MultipleRangesTimeFilter) {
                    timeFilterRangeResource.addFilterRange(timeFilterRange);
                }
            }

            resource.setTimeFilterRangeResource(timeFilterRangeResource);
        }

        // The axis label matches the average packet-rate time-series element.
        resource.setyAxisLabel("Avg pps");

        final List<MetaDataResponse> metadata = generateMetadata();
        // When the metadata lookup fails and returns null, the resource is still returned without
        // metadata.
        if (metadata != null) {
            resource.setMetadata(metadata);
        }

        // The report always yields exactly one resource holding both directions.
        return Arrays.asList(resource);
    }


    /**
     * Asks ReportUtils for five interface fields (capacity, description, site, service provider
     * and tags) for the requested device and interface. Returns that list, or logs a warning and
     * returns null when the lookup gives none.
     */
    protected List<MetaDataResponse> generateMetadata() {
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        final List<MetaDataResponse> metaDataResponseList = ReportUtils.generateMetadata(deviceSerial, interfaceName,
                                                                                         userDefinedEntityProperties, capacityService,
                                                                                         Arrays.asList(MetaDataField.INTERFACE_CAPACITY,
                                                                                                       MetaDataField.INTERFACE_DESCRIPTION,
                                                                                                       MetaDataField.SITE,
                                                                                                       MetaDataField.SERVICE_PROVIDER,
                                                                                                       MetaDataField.TAGS),
                                                                                         hierarchyModel);
        if (metaDataResponseList != null) {
            return metaDataResponseList;
        } else {
            LOGGER.warn("Unable to get the interface resource for " + deviceSerial + " interface " + interfaceName);
        }
        return null;
    }
}
