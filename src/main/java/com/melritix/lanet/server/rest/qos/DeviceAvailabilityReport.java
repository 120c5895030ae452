/*
 * Builds an availability report for one device serial over a date range. execute resolves optional
 * business-hours time filters, then runs an immediate availability query through the QoS query
 * engine under a freshly generated run id, and accepts only a QosDeviceAvailEvent as the result.
 * parseResults sorts the per-device data by average availability. It writes one summary row per
 * device, plus interpolated time-series rows for at most the first ten devices, and parses both
 * recordsets together with a RestReportRecordsetParser. The run id is the state shared with
 * cancel, which has an effect only after execute has stored an id.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosDeviceAvailEvent;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class DeviceAvailabilityReport extends AbstractTypedRestReport<QosDeviceAvailEvent> {

    private final RemoteServerServices remoteServerServices;
    /**
     * Written by each execute call and read by cancel. It is volatile so that a cancel made on
     * another thread sees the latest id. It stays null until the first execute, which makes an
     * earlier cancel a no-op.
     */
    private volatile String runId;

    /**
     * Caps how many devices get time-series rows and join the interpolation group; every device
     * still gets a summary row.
     */
    private static final int TOP_N_TO_CHART = 10;
    private static final String DEVICE = "Device";
    private static final String DEVICE_ADDRESS = "DeviceAddress";
    /**
     * Used as a column in both recordsets. In the summary it holds a device's average, and in the
     * series it holds each point's value, so the one display schema labelled Avg Availability with
     * units % covers both.
     */
    private static final String AVAILABILITY_PERCENTAGE_AVG = "AverageAvailabilityPercent";
    private static final String TIMESTAMP = "Timestamp";
    private static final String SITE = "Site";
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final TimeFilterResolver timeFilterResolver;

    public DeviceAvailabilityReport(final RemoteServerServices remoteServerServices,
                                    final TimeFilterResolver timeFilterResolver) {
        ValidationUtils.checkAllNull(remoteServerServices, timeFilterResolver);
        this.remoteServerServices = remoteServerServices;
        // Fetched once here and reused for the site resolver that each parseResults call builds.
        this.userDefinedEntityProperties = remoteServerServices.getNfServerServices().getUserDefinedEntityProperties();
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps insertion order, so the parameter types come back in the order they
        // are added below.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        validators.add(new SnmpBusinessHoursFilterValidator(true));
        return validators;
    }

    @Override
    protected QosDeviceAvailEvent execute() {
        final DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        // Stays null when business hours are NONE and is passed to the query as null in that case.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        // Any other range resolves per-device time filters for the user's flex search. INVERT sets
        // the boolean passed to the resolver, and both dates go in as epoch milliseconds.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(deviceSerial, flexSearch, getUsername(),
                    (businessHoursRange == BusinessHoursRange.INVERT), startDate.getTime(), endDate.getTime());
        }

        // A new id is generated for each run and stored before the query starts, so cancel can
        // target this request while it is in flight.
        runId = remoteServerServices.getQosQueryEngine().generateId();
        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        final QosQueryEvent reportDataQuery;
        try {
            // The device serial is wrapped in a singleton set, so the query covers only that
            // device. The flex search and the optional time-filter map are passed along with it.
            reportDataQuery = remoteServerServices.getQosQueryEngine()
                    .getReportDeviceInterfaceAvailabilityImmediately(liveActionUser,
                            runId, Collections.singleton(deviceSerial), null, null, QosQueryType.DEVICE_AVAILABILITY,
                            startDate.getTime(), endDate.getTime(), false, flexSearch, null, deviceSerialTimeFilterMap);
        } catch (NoSuchUserException e) {
            // An unknown user is turned into a user-facing REST error instead of escaping as a
            // checked exception.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }

        // A null result from the engine is reported to the client as NOT_FOUND.
        if (reportDataQuery == null) {
            final String errorMessage = "No valid results were created.";
            throw new JsonRestApiException(Response.Status.NOT_FOUND, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        // Only this subtype carries the availability data that parseResults reads; any other event
        // type falls through to the NOT_FOUND error below.
        if (reportDataQuery instanceof QosDeviceAvailEvent) {
            return (QosDeviceAvailEvent) reportDataQuery;
        }

        final String errorMessage = "The results of the report were an unexpected type and could not be parsed. Please contact Example Networks.";
        throw new JsonRestApiException(Response.Status.NOT_FOUND, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }

    @Override
    public void cancel() {
        // Null until execute has generated an id, so cancelling before any execution sends nothing
        // to the engine.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosDeviceAvailEvent result) {
        ValidationUtils.checkNull(result);
        // Counts the devices that have had series rows written, and never goes past
        // TOP_N_TO_CHART.
        int timeSeriesCounter = 0;
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        final Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryRecordset.addField(new FieldDef(SITE, "string", true));
        summaryRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        summaryRecordset.addField(new FieldDef(DEVICE_ADDRESS, "string", true));
        summaryRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));
        final RecordWriter summaryWriter = summaryRecordset.createAppender();

        final Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        seriesRecordset.addField(new FieldDef(SITE, "string", true));
        seriesRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        seriesRecordset.addField(new FieldDef(DEVICE_ADDRESS, "string", true));
        seriesRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));
        seriesRecordset.addField(new FieldDef(TIMESTAMP, "long"));
        final RecordWriter seriesWriter = seriesRecordset.createAppender();

        // Keeps only availability DTOs with a non-empty series. It sorts them ascending by average
        // availability, breaking ties by device name and treating a null name as an empty string.
        // For example, averages 99.5, 80.0 and 80.0 with names B, null and A give the order null,
        // A, B. The least available devices therefore come first and are the ones charted.
        List<DeviceInterfaceAvailabilityDataDto> sortedDtos = result.getDeviceAvailData().stream()
                .filter(qosQueryData -> qosQueryData instanceof DeviceInterfaceAvailabilityDataDto && !((DeviceInterfaceAvailabilityDataDto) qosQueryData).getDeviceAvailabilityTimeseries().isEmpty())
                .map(qosQueryData -> (DeviceInterfaceAvailabilityDataDto) qosQueryData)
                .sorted(Comparator.comparingDouble(DeviceInterfaceAvailabilityDataDto::getDeviceAvailabilityAvg)
                        .thenComparing(dto -> dto.getDeviceName() != null ? dto.getDeviceName() : ""))
                .collect(Collectors.toList());
        // The series of the first ten sorted devices form the group that Interpolator works on,
        // which matches the devices that get series rows below.
        List<List<DataPointDto<Number, Number>>> dataToInterpolate = (sortedDtos).stream()
                .map(DeviceInterfaceAvailabilityDataDto::getDeviceAvailabilityTimeseries)
                .limit(TOP_N_TO_CHART)
                .collect(Collectors.toList());
        // Runs on the whole group once, before any single series is interpolated inside the loop.
        Interpolator.addMissingDataPoints(dataToInterpolate);

        // One resolver serves the whole parse and is reused for every summary row and series row.
        IndexedDeviceToSiteResolver deviceToSiteCache = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);

        for (QosQueryData qosQueryData : sortedDtos) {
            if (qosQueryData instanceof DeviceInterfaceAvailabilityDataDto
                    && !((DeviceInterfaceAvailabilityDataDto) qosQueryData).getDeviceAvailabilityTimeseries().isEmpty()) {
                DeviceInterfaceAvailabilityDataDto data = (DeviceInterfaceAvailabilityDataDto) qosQueryData;
                HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(data.getDeviceSerial());

                // Falls back to an empty string when there is no historical record or the record
                // has no address.
                final String deviceIpString = deviceInfo != null && deviceInfo.getDeviceAddress() != null ? deviceInfo.getDeviceAddress().format() : "";

                summaryWriter.setFieldValue(SITE, getSite(data.getDeviceSerial(), deviceToSiteCache));
                summaryWriter.setFieldValue(DEVICE, data.getDeviceSerial());
                summaryWriter.setFieldValue(DEVICE_ADDRESS, deviceIpString);
                summaryWriter.setFieldValue(AVAILABILITY_PERCENTAGE_AVG, data.getDeviceAvailabilityAvg());
                summaryWriter.commit();

                // Because sortedDtos is in ascending order, this picks the ten lowest averages,
                // which are the same devices whose series are in dataToInterpolate.
                if (timeSeriesCounter < TOP_N_TO_CHART) {
                    // Each interpolated point becomes one series row, with its x as the timestamp
                    // and its y as the availability value.
                    List<DataPointDto<Number, Number>> interpolatedSeries = Interpolator.interpolate(data.getDeviceAvailabilityTimeseries(), dataToInterpolate);

                    for (DataPointDto<Number, Number> point : interpolatedSeries) {
                        seriesWriter.setFieldValue(SITE, getSite(data.getDeviceSerial(), deviceToSiteCache));
                        seriesWriter.setFieldValue(DEVICE, data.getDeviceSerial());
                        seriesWriter.setFieldValue(DEVICE_ADDRESS, deviceIpString);
                        seriesWriter.setFieldValue(AVAILABILITY_PERCENTAGE_AVG, point.getY().doubleValue());
                        seriesWriter.setFieldValue(TIMESTAMP, point.getX().longValue());
                        seriesWriter.commit();
                    }
                    timeSeriesCounter++;
                }
            }
        }

        // The display schemas tie recordset field names to labels, types and units. The device
        // column is rendered through its serial string.
        RecordsetFieldDisplaySchema siteNameSchema = new RecordsetFieldDisplaySchema.Builder<String>(SITE).type("SiteName").build();
        RecordsetFieldDisplaySchema<DeviceSerial> deviceNameSchema = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE)
                .displayName("Device")
                .stringConverter(DeviceSerial::getSerialString)
                .build();
        RecordsetFieldDisplaySchema<String> ifAddressSchema = new RecordsetFieldDisplaySchema.Builder<String>(DEVICE_ADDRESS).displayName("Ip Address").build();
        RecordsetFieldDisplaySchema<Double> availPerctAvgSchema = new RecordsetFieldDisplaySchema.Builder<Double>(AVAILABILITY_PERCENTAGE_AVG).displayName("Avg Availability").units("%").build();
        // The builder gets the timestamp, value and device field names, and the table chart is
        // driven by the availability field. The series and summary recordsets are then parsed in a
        // single call.
        final RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder(TIMESTAMP, AVAILABILITY_PERCENTAGE_AVG, DEVICE)
                .addFieldDisplaySchema(siteNameSchema).addFieldDisplaySchema(deviceNameSchema).addFieldDisplaySchema(ifAddressSchema).addFieldDisplaySchema(availPerctAvgSchema).tableChartByField(AVAILABILITY_PERCENTAGE_AVG);
        return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
    }

    /**
     * Returns an empty string when the device has no site tag, so a device without a site still
     * gets a value in the Site column.
     */
    protected String getSite(final DeviceSerial deviceSerial, IndexedDeviceToSiteResolver deviceToSiteCache) {
        ValidationUtils.checkAllNull(deviceSerial, deviceToSiteCache);
        EntityTag site = deviceToSiteCache.getSite(deviceSerial);
        return (site == null) ? "" : site.getDisplayName();
    }
}
