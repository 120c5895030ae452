/*
 * Runs a historical QoS chart query for one device interface and turns the returned chart into
 * time-series report resources, optionally limited to the site's business hours. execute reads the
 * request parameters, resolves business-hours filters when asked, queues a QoS job and runs it at
 * once under the caller's name. It stores the job in jobDetail so cancel can stop it, and stores
 * the resolved filters for later. parseResults then asks the subclass, through resourcesToParse,
 * how to group the returned charts, and builds one interpolated resource per group. Each group
 * gets per-series summaries, an interface-bandwidth total line, time-filter ranges and interface
 * metadata.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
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
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.MetaDataField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;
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
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public abstract class QosPolicyBaseReport extends AbstractTypedRestReport<QosHistoricalChartDto> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Info element resources for the series name, average rate and peak rate; their ids are the
     * keys in every AggregationKey and summary map built in addTimeSeriesAndSummaryData.
     */
    private final InfoElementResource seriesNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId());
    private final InfoElementResource averageInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
    private final InfoElementResource peakInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE_KBPS.getId());
    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final HierarchyMonitorModel hierarchyModel;
    /**
     * Fixed per subclass through the constructor and sent unchanged in every
     * QosHistoricalChartRequest this report builds.
     */
    private final QoSHistoricalChartType chartType;
    /**
     * Per-run state written by execute through setBusinessHoursAndTimeFilter and read in
     * parseResults; both stay null when business hours are off, and parseResults then adds no
     * time-filter ranges.
     */
    private BusinessHoursResource businessHoursResource;
    private List<TimeFilterRangeResource.FilterRange> timeFiltersForRange;
    /**
     * Set only once execute has queued the job, so cancel before that point does nothing.
     */
    private JobDetail jobDetail = null;


    public QosPolicyBaseReport(final RemoteServerServices remoteServerServices,
                               final SdfConfigManager configManager,
                               final UserDefinedEntityProperties userDefinedEntityProperties,
                               final ServerBusinessHoursManager serverBusinessHoursManager,
                               final QoSHistoricalChartType chartType,
                               final HierarchyMonitorModel hierarchyModel,
                               final CapacityService capacityService) {
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.chartType = chartType;
        this.hierarchyModel = hierarchyModel;
        this.capacityService = capacityService;
    }

    /**
     * A LinkedHashSet keeps the parameters in the order they are added here.
     */
    @Override
    public final Set<QueryParameterType<?>> getRequiredParameterTypes() {
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
        types.add(QueryParameterType.INTERFACE_DIRECTION);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.BUSINESS_HOURS);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    /**
     * The execution-type validator is built from getSupportedChartTypes, so it only admits a
     * time-series execution.
     */
    @Override
    public final List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        validators.add(new DeviceInterfaceValidator(configManager, remoteServerServices.getHistoricalDeviceInfoService(), false));
        return validators;
    }

    @Override
    public final List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.TIME_SERIES);
    }

    /**
     * Series are keyed by the name element alone, so two datasets that resolve to the same series
     * name share a key value.
     */
    protected final List<InfoElementId> getKeyInfoElementIds() {
        return Arrays.asList(seriesNameInfoElementResource.getInfoElementId());
    }

    protected final InfoElementId getTimeSeriesInfoElementId() {
        return SnmpInfoElements.LIVEACTION_AVG_BIT_RATE.getId();
    }

    /**
     * The three ids match the three entries put into every summary map: name, average and peak.
     */
    protected final Collection<InfoElementId> getSummaryInfoElementIds() {
        return Arrays.asList(seriesNameInfoElementResource.getInfoElementId(), averageInfoElementResource.getInfoElementId(), peakInfoElementResource.getInfoElementId());
    }

    /**
     * Lets each subclass decide how the returned charts are grouped: each ParsingParameters
     * becomes one output resource, and each of its DataParameters adds the datasets of one chart
     * type to it.
     */
    protected abstract List<ParsingParameters> resourcesToParse(final QosHistoricalChartDto results);

    /**
     * Blocks until the QoS job ends and returns its chart; parseResults depends on the
     * business-hours state this method leaves on the instance.
     */
    @Override
    protected QosHistoricalChartDto execute() {
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        final InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        // ENABLE filters to business hours, INVERT filters to the hours outside them, and NONE or
        // any other value sends the request with a null time filter.
        boolean useTimeFilter = false;
        boolean invertTimeFilter = false;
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

        MultipleRangesTimeFilter timeFilter = null;
        if (useTimeFilter) {
            // A site is resolved for the device first, because business hours are configured per
            // site.
            try {
                final String siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, getUsername(), remoteServerServices.getUserAccountManager(),
                        remoteServerServices.getHistoricalDeviceInfoService(), userDefinedEntityProperties, configManager);
                final BusinessHoursResource resource = TimeFilterResolverUtils.getBusinessHoursForSite(siteName, serverBusinessHoursManager);
                final long startMillis = startDate.getTime();
                final long endMillis = endDate.getTime();
                // Two filters are built over the requested span, one at fine granularity and one
                // daily; each is then inverted over the same span to give its complement.
                timeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                final MultipleRangesTimeFilter dailyFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.createDailyFilter(resource.getTimeSettings(), startMillis, endMillis, invertTimeFilter);
                final MultipleRangesTimeFilter ignoreTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, timeFilter);
                final MultipleRangesTimeFilter ignoreDailyTimeFilter = TimeFilterResolverUtils.TIME_FILTER_CONVERTER.invertTimeFilter(startMillis, endMillis, dailyFilter);
                // Four ranges are kept for the response: the filter and its complement at
                // one-minute steps (60,000 ms), and the daily filter and its complement at one-day
                // steps (86,400,000 ms).
                this.setBusinessHoursAndTimeFilter(resource,
                        Arrays.asList(
                                new TimeFilterRangeResource.FilterRange(60_000L, timeFilter, true),
                                new TimeFilterRangeResource.FilterRange(86_400_000L, dailyFilter, true),
                                new TimeFilterRangeResource.FilterRange(60_000L, ignoreTimeFilter, false),
                                new TimeFilterRangeResource.FilterRange(86_400_000L, ignoreDailyTimeFilter, false)
                        )
                );
            } catch (final BusinessHoursTimeFilterConverter.NoValidRangesFoundException e) {
                // A business-hours setup that yields no valid ranges for the span becomes a web
                // error instead of running the query.
                throw TimeFilterResolverUtils.generateNoValidTimeWebException();
            }
        }

        QosHistoricalChartRequest dataRequest = null;

        dataRequest = new QosHistoricalChartRequest(this.getClass().getName(),
                deviceSerial,
                interfaceName,
                interfaceDirection,
                startDate,
                endDate,
                chartType,
                timeFilter
        );


        // Queueing happens before the job starts and the returned JobDetail is saved first, so a
        // cancel arriving while the job runs can reach it.
        jobDetail = remoteServerServices.getQosService().queue(dataRequest);

        final LiveActionUser liveActionUser = new LiveActionUser(this.getUsername());
        final Result result = remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);

        // A null result also fails this check and ends in the NOT_FOUND error below.
        if (result instanceof QosHistoricalChartDto) {
            final QosHistoricalChartDto qosHistoricalChartDto = (QosHistoricalChartDto) result;
            return qosHistoricalChartDto;

        }

        throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact Example Corp", HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * Safe to call more than once from the caller's side; it only forwards to the QoS service when
     * a job was queued.
     */
    @Override
    public void cancel() {
        if (jobDetail != null) {
            remoteServerServices.getQosService().cancel(jobDetail);
        }
    }

    /**
     * Builds one AggregationResultsResource per ParsingParameters. Series data and summaries are
     * collected in matching order, the total line is appended last, and all lines are interpolated
     * together before being split apart again.
     */
    @Override
    protected final List<AggregationResultsResource> parseResults(final QosHistoricalChartDto results) {
        final List<ParsingParameters> resourcesToParse = resourcesToParse(results);
        final List<AggregationResultsResource> resources = new ArrayList<>();
        for (final ParsingParameters resourceResultsParameters : resourcesToParse) {
            final List<Pair<AggregationKey, List<DataPointDto<Number, Number>>>> rawTimeSeriesDataPointsByKey = new ArrayList<>();
            final List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

            List<DataPointDto<Number, Number>> totalTimeSeriesRawData = null;

            final List<ParsingParameters.DataParameters> dataParametersList = resourceResultsParameters.getDataParameters();
            // Each DataParameters appends its datasets to the same two lists, so one resource can
            // hold series from several chart types.
            for (final ParsingParameters.DataParameters dataParameters : dataParametersList) {
                this.addTimeSeriesAndSummaryData(rawTimeSeriesDataPointsByKey, summaryData, dataParameters.getChartMap(), dataParameters.getChartType(), dataParameters.getPolicyName());
                totalTimeSeriesRawData = createTotalTimeSeriesLine(dataParameters.getChartMap(), dataParameters.getChartType());
            }

            final List<List<DataPointDto<Number, Number>>> timeSeriesAndTotal = new ArrayList<>(rawTimeSeriesDataPointsByKey.stream()
                    .map(entry -> entry.getSecond())
                    .collect(Collectors.toList())
            );

            // The total list is appended after every series, so after interpolation the code takes
            // the last list as the total.
            final boolean hasTotal = totalTimeSeriesRawData != null;

            if (hasTotal) {
                timeSeriesAndTotal.add(totalTimeSeriesRawData);
            }
            final List<List<DataPointDto<Number, Number>>> interpolatedAllSeries = Interpolator.getInterpolatedLists(timeSeriesAndTotal);

            // A copy is taken so the total can be removed without changing interpolatedAllSeries.
            // Example: three series plus a total give four lists; removing index 3 leaves three
            // series.
            List<List<DataPointDto<Number, Number>>> interpolatedTimeSeriesOnly = new ArrayList<>(interpolatedAllSeries);
            List<DataPointDto<Number, Number>> interpolatedTotalSeries = null;

            if (hasTotal && !interpolatedTimeSeriesOnly.isEmpty() && !interpolatedAllSeries.isEmpty()) {
                interpolatedTotalSeries = interpolatedTimeSeriesOnly.remove(interpolatedAllSeries.size() - 1);
            }

            final List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData = new ArrayList<>();

            // Pairs each interpolated list with its key by position; taking the minimum of the two
            // sizes keeps the loop inside both lists if their counts differ.
            int size = Math.min(rawTimeSeriesDataPointsByKey.size(), interpolatedTimeSeriesOnly.size());
            for (int seriesIndex = 0; seriesIndex < size; seriesIndex++) {
                final Pair<AggregationKey, List<DataPointDto<Number, Number>>> pair = rawTimeSeriesDataPointsByKey.get(seriesIndex);
                final AggregationKey key = pair.getFirst();

                final List<DataPointDto<Number, Number>> dataPoints = interpolatedTimeSeriesOnly.get(seriesIndex);
                final LinkedHashMap<Long, Number> timeSeriesMap = createTimeSeriesMap(dataPoints);
                timeSeriesData.add(new ImmutablePair<>(key, timeSeriesMap));
            }

            LinkedHashMap<Long, Number> totalTimeSeriesLine = null;
            if (interpolatedTotalSeries != null) {
                totalTimeSeriesLine = createTimeSeriesMap(interpolatedTotalSeries);
            }
            // Time-series and summary lists share the same AggregationKey objects, which links
            // each plotted line to its summary row.
            final AggregationResultsResource resource = getResource(getKeyInfoElementIds(), getTimeSeriesInfoElementId(), timeSeriesData, getSummaryInfoElementIds(), summaryData, totalTimeSeriesLine);
            resource.setName(resourceResultsParameters.getName());
            resource.setyAxisLabel("Avg Bit Rate");

            // Time-filter ranges are attached only when execute resolved business hours, and every
            // resource in this run gets the same ranges.
            if (businessHoursResource != null && timeFiltersForRange != null && !timeFiltersForRange.isEmpty()) {
                final TimeFilterRangeResource timeFilterRangeResource = new TimeFilterRangeResource(businessHoursResource.getTimeSettings().getTimeZone());
                for (final TimeFilterRangeResource.FilterRange timeFilterRange : timeFiltersForRange) {
                    final MultipleRangesTimeFilter timeFilter = timeFilterRange.getFilter();
                    if (timeFilter == null || timeFilter instanceof MultipleRangesTimeFilter) {
                        timeFilterRangeResource.addFilterRange(timeFilterRange);
                    }
                }
                resource.setTimeFilterRangeResource(timeFilterRangeResource);
            }
            // Metadata is looked up again for each resource; a null result leaves the resource's
            // metadata unset.
            final List<MetaDataResponse> metadata = generateMetadata();
            if (metadata != null) {
                resource.setMetadata(metadata);
            }

            resources.add(resource);
        }
        return resources;
    }

    /**
     * Asks ReportUtils for capacity, description, site, service provider and tags of the requested
     * interface. It returns null after logging a warning when none are found.
     */
    protected List<MetaDataResponse> generateMetadata() {
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);
        final List<MetaDataResponse> metaDataResponseList = ReportUtils.generateMetadata(deviceSerial, interfaceName, userDefinedEntityProperties, capacityService,
                Arrays.asList(MetaDataField.INTERFACE_CAPACITY, MetaDataField.INTERFACE_DESCRIPTION, MetaDataField.SITE, MetaDataField.SERVICE_PROVIDER, MetaDataField.TAGS),
                hierarchyModel);
        if (metaDataResponseList != null) {
            return metaDataResponseList;
        } else {
            LOGGER.warn("Unable to get the interface resource for " + deviceSerial + " interface " + interfaceName);
        }
        return null;
    }

    /**
     * Stores a copy of the given ranges, so later changes to the caller's collection do not reach
     * this report.
     */
    protected void setBusinessHoursAndTimeFilter(final BusinessHoursResource resource, final Collection<TimeFilterRangeResource.FilterRange> timeFilter) {
        this.businessHoursResource = resource;
        this.timeFiltersForRange = new ArrayList<>(timeFilter);
    }

    /**
     * Appends one time-series entry and one summary entry per dataset of the selected chart, in
     * dataset order and under the same key. A chart type absent from chartMap is an internal
     * server error.
     */
    protected final void addTimeSeriesAndSummaryData(final List<Pair<AggregationKey, List<DataPointDto<Number, Number>>>> timeSeriesData,
                                                     final List<Pair<AggregationKey, Map<String, Object>>> summaryData,
                                                     final Map<QosChartType, QosChartDto> chartMap, final QosChartType chartType, final String policyName) {
        final QosChartDto qosChartDto = chartMap.get(chartType);
        if (qosChartDto != null) {
            final List<QosDatasetDto> datasets = qosChartDto.getDatasets();
            for (final QosDatasetDto qosDatasetDto : datasets) {
                final String datasetName = qosDatasetDto.getName();
                final List<String> nameValues = new ArrayList<>();
                // With a policy name, the series name is that policy followed by every path
                // element after the first match of the policy, skipping "Hier Policy" entries.
                // Example: policy "P1" with path [root, P1, Hier Policy, voice] gives "P1 -
                // voice". If the policy never appears in the path, the name is just "P1".
                if (policyName != null) {
                    nameValues.add(policyName);
                    final Collection<String> path = qosDatasetDto.getPath();
                    boolean foundPolicy = false;
                    for (final String pathValue : path) {
                        if (foundPolicy) {
                            if (!"Hier Policy".equals(pathValue)) {
                                nameValues.add(pathValue);
                            }
                        } else if(policyName.equals(pathValue)){
                            foundPolicy = true;
                        }
                    }
                } else {
                    // Without a policy name, the dataset's own name is used on its own.
                    nameValues.add(datasetName);
                }
                final String seriesName = String.join(" - ", nameValues);
                final AggregationKey seriesKey = new AggregationKey();
                seriesKey.addInfoElementResourceIdValuePair(seriesNameInfoElementResource.getId(), seriesName);
                final Collection<DataPointDto> dataPoints = qosDatasetDto.getDataPoints();
                final List<DataPointDto<Number, Number>> rawDataPoints = new ArrayList<>();
                // The raw DataPointDto entries are added to a typed list, so their values are
                // taken to be numbers.
                for (final DataPointDto dataPointDto : dataPoints) {
                    rawDataPoints.add(dataPointDto);
                }
                timeSeriesData.add(new ImmutablePair<>(seriesKey, rawDataPoints));
                // The dataset's current value is reported as the average and its max as the peak.
                final Number average = qosDatasetDto.getCurrent();
                final Number peak = qosDatasetDto.getMax();
                final Map<String, Object> summaryMap = new HashMap<>();
                summaryMap.put(seriesNameInfoElementResource.getId(), seriesName);
                summaryMap.put(averageInfoElementResource.getId(), average);
                summaryMap.put(peakInfoElementResource.getId(), peak);
                summaryData.add(new ImmutablePair<>(seriesKey, summaryMap));
            }
        } else {
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "No data found for type " + chartType, HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Builds the total line from the chart's interface-bandwidth dataset, not from summing the
     * series. A missing chart type is an internal server error, as in addTimeSeriesAndSummaryData.
     */
    protected final List<DataPointDto<Number, Number>> createTotalTimeSeriesLine(final Map<QosChartType, QosChartDto> chartMap, final QosChartType chartType) {
        final QosChartDto qosChartDto = chartMap.get(chartType);
        if (qosChartDto != null) {
            final QosDatasetDto interfaceBwTotalLine = qosChartDto.getInterfaceBw();
            final Collection<DataPointDto> dataPoints = interfaceBwTotalLine.getDataPoints();
            final List<DataPointDto<Number, Number>> rawDataPoints = new ArrayList<>();
            for (final DataPointDto dataPointDto : dataPoints) {
                rawDataPoints.add(dataPointDto);
            }
            return rawDataPoints;
        } else {
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "No total data line found for type " + chartType, HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Inner class, so instances are bound to the enclosing report; subclasses create them in
     * resourcesToParse. The name becomes the resource name in parseResults.
     */
    protected class ParsingParameters {
        private final String name;
        private final List<DataParameters> dataParameters;

        public ParsingParameters(final String name) {
            this.name = name;
            dataParameters = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the live list, so changes made through it change what parseResults reads.
         */
        public List<DataParameters> getDataParameters() {
            return dataParameters;
        }

        /**
         * Convenience form that builds the nested DataParameters here, since that inner class
         * needs an enclosing ParsingParameters to be created.
         */
        public void addDataParameter(final String policyName, final QosChartType chartType, final Map<QosChartType, QosChartDto> chartMap) {
            this.dataParameters.add(new DataParameters(policyName, chartType, chartMap));
        }

        public void addDataParameter(final DataParameters dataParameter) {
            this.dataParameters.add(dataParameter);
        }

        /**
         * One chart selection: which chart type to read from chartMap and, when non-null, the
         * policy name used to build series names from dataset paths.
         */
        public class DataParameters {
            private final String policyName;
            private final QosChartType chartType;
            private final Map<QosChartType, QosChartDto> chartMap;

            public DataParameters(final String policyName, final QosChartType chartType, final Map<QosChartType, QosChartDto> chartMap) {
                this.policyName = policyName;
                this.chartType = chartType;
                this.chartMap = chartMap;
            }

            public String getPolicyName() {
                return policyName;
            }

            public QosChartType getChartType() {
                return chartType;
            }

            public Map<QosChartType, QosChartDto> getChartMap() {
                return chartMap;
            }
        }
    }
}
