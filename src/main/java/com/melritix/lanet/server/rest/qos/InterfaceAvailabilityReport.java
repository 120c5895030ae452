/*
 * Builds an interface availability report for one device and interface over a start-to-end window,
 * optionally limited by a business-hours time filter. execute asks executeWithCustomBinSize for a
 * QosDeviceAvailEvent from the QoS query engine, then convertToRecordsetPair flattens it into two
 * recordsets. The summary recordset gets one row per interface, ordered by ascending average
 * availability. The series recordset gets interpolated points only for the first TOP_N_TO_CHART of
 * those rows. parseResults then turns the pair into resources through the parser configured by
 * makeRecordsetBuilder. The runId field links a running query to cancel, which can only reach the
 * most recently started query.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosDeviceAvailEvent;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * The generic argument makes every run produce a summary and time-series recordset pair, which
 * parseResults consumes.
 */
public class InterfaceAvailabilityReport extends AbstractTypedRestReport<RestReportRecordsetPair> {

    /**
     * Caps both the series handed to the Interpolator and the rows written to the series
     * recordset; the summary is not capped. For example, 25 interfaces give 25 summary rows but
     * only the 10 least available are charted.
     */
    private static final int TOP_N_TO_CHART = 10;
    // field names
    protected static final String DEVICE = "Device";
    /**
     * These values become column names in both recordsets and are referenced again by
     * makeRecordsetBuilder, so changing a value changes the output keys in every place at once.
     */
    protected static final String INTERFACE_NAME = "Interface";
    protected static final String INTERFACE_ADDRESS = "InterfaceIpAddress";
    protected static final String AVAILABILITY_PERCENTAGE_AVG = "AverageAvailabilityPercent";
    protected static final String TIME_STAMP = "Timestamp";
    protected static final String SITE = "Site";
    protected static final String SERVICE_PROVIDER = "ServiceProvider";

    // units
    protected static final String PERCENTAGE_UNITS = "%";

    private final UserDefinedEntityProperties userDefinedEntityProperties;
    protected final HistoricalDeviceInfoService historicalDeviceInfoService;
    protected final SdfConfigManager configManager;
    protected final QosQueryEngine qosQueryEngine;
    private final TimeFilterResolver timeFilterResolver;
    /**
     * Written by the thread running the query and read by cancel, which may run on another thread;
     * volatile makes the latest id visible there. It stays null until the first run, so an early
     * cancel does nothing.
     */
    private volatile String runId;

    public InterfaceAvailabilityReport(
            HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            QosQueryEngine qosQueryEngine,
            TimeFilterResolver timeFilterResolver) {
        ValidationUtils.checkAllNull(historicalDeviceInfoService, configManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.qosQueryEngine = qosQueryEngine;
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same list is handed to ExecutionTypeValidator, so adding a chart type here also
        // makes it pass validation.
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the parameters in the order they are added here for anyone iterating
        // the set.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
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
        // The validators are returned in this order, starting with the time range check.
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new DeviceInterfaceValidator(configManager, historicalDeviceInfoService, true));
        validators.add(new SnmpBusinessHoursFilterValidator(true));
        return validators;
    }

    @Override
    protected RestReportRecordsetPair execute() {
        // Passing null means no custom bin size is sent with the query; other callers can pass a
        // specific Duration to the same method.
        return convertToRecordsetPair(executeWithCustomBinSize(null));
    }

    @Override
    public void cancel() {
        // Only the id from the latest executeWithCustomBinSize call is cancelled; if no query has
        // started yet, the call is skipped.
        if (runId != null) {
            qosQueryEngine.cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(RestReportRecordsetPair result) {
        ValidationUtils.checkNull(result);
        // A new parser is built on every call from makeRecordsetBuilder, so an override of that
        // method changes parsing here too.
        RestReportRecordsetParser restReportRecordsetParser = makeRecordsetBuilder().build();
        return restReportRecordsetParser.parse(result.getTimeSeriesRecordset(), result.getSummaryRecordset());
    }

    /**
     * Names the timestamp, value, device and interface columns for the parser and attaches display
     * metadata to the other columns. The device column is rendered via its serial string, and the
     * table chart is keyed on average availability; field names must match those used in
     * convertToRecordsetPair.
     */
    protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {
        RecordsetFieldDisplaySchema<String> siteNameSchema;
        siteNameSchema = new RecordsetFieldDisplaySchema.Builder<String>(SITE)
                .type("SiteName")
                .build();

        RecordsetFieldDisplaySchema<DeviceSerial> deviceNameSchema;
        deviceNameSchema = new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE)
                .displayName("Device")
                .stringConverter(DeviceSerial::getSerialString)
                .build();

        RecordsetFieldDisplaySchema<String> serviceProviderSchema = new RecordsetFieldDisplaySchema.Builder<String>(SERVICE_PROVIDER)
                .type("ServiceProvider")
                .build();

        RecordsetFieldDisplaySchema<String> ifAddressSchema;
        ifAddressSchema = new RecordsetFieldDisplaySchema.Builder<String>(INTERFACE_ADDRESS)
                .displayName("Ip Address")
                .build();

        RecordsetFieldDisplaySchema<Double> availPerctAvgSchema;
        availPerctAvgSchema = new RecordsetFieldDisplaySchema.Builder<Double>(AVAILABILITY_PERCENTAGE_AVG)
                .displayName("Avg Availability")
                .units(PERCENTAGE_UNITS)
                .build();

        return new RestReportRecordsetParser
                .Builder(TIME_STAMP, AVAILABILITY_PERCENTAGE_AVG, DEVICE, INTERFACE_NAME)
                .addFieldDisplaySchema(siteNameSchema)
                .addFieldDisplaySchema(deviceNameSchema)
                .addFieldDisplaySchema(serviceProviderSchema)
                .addFieldDisplaySchema(ifAddressSchema)
                .addFieldDisplaySchema(availPerctAvgSchema)
                .tableChartByField(AVAILABILITY_PERCENTAGE_AVG);
    }

    /**
     * Flattens every interface of every device entry into pairs and sorts them. It fills gaps only
     * in the first ten series, then writes one summary row per pair and, for the first ten pairs,
     * their interpolated points.
     */
    protected RestReportRecordsetPair convertToRecordsetPair(QosDeviceAvailEvent result) {
        ValidationUtils.checkNull(result);
        // Caches the site per device serial so that repeated interfaces of one device skip the
        // lookup. A site that resolves to null is not recognised as cached and is looked up again
        // on each row.
        Map<DeviceSerial, String> cacheDeviceSite = new HashMap<>();


        // create summary table
        Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // Summary columns appear in this order, and setFieldValues at the summary write must pass
        // values in the same order.
        summaryRecordset.addField(new FieldDef(SITE, "string"));
        summaryRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        summaryRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        summaryRecordset.addField(new FieldDef(SERVICE_PROVIDER, "string"));
        summaryRecordset.addField(new FieldDef(INTERFACE_ADDRESS, "string", true));
        summaryRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));

        RecordWriter summaryWriter = summaryRecordset.createAppender();

        // Create chart recordset
        Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // Series columns have no site or service provider; the value order at the series write
        // must match this layout.
        seriesRecordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        seriesRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        seriesRecordset.addField(new FieldDef(INTERFACE_ADDRESS, "string", true));
        seriesRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));
        seriesRecordset.addField(new FieldDef(TIME_STAMP, "long"));

        RecordWriter seriesWriter = seriesRecordset.createAppender();


        // device-wide data
        List<QosQueryData> allDeviceAvailabilityData = result.getDeviceAvailData();

        // Get an aggregated list of all interface data
        // Apply a sort on the aggregated data list
        List<Pair<DeviceInterfaceAvailabilityDataDto, DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto>> sortedInterfaceAvailabilityDtos = new ArrayList<>();
        for (QosQueryData qosQueryData : allDeviceAvailabilityData) {
            if (qosQueryData instanceof DeviceInterfaceAvailabilityDataDto) {
                DeviceInterfaceAvailabilityDataDto deviceDataDto = (DeviceInterfaceAvailabilityDataDto) qosQueryData;
                // Each device contributes one pair per entry in its interface-name map, so a
                // device with three interfaces adds three pairs.
                for (DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto interfaceDto : deviceDataDto.getIfNameToResultDtoMap().values()) {
                    sortedInterfaceAvailabilityDtos.add(new ImmutablePair<>(deviceDataDto, interfaceDto));
                }
            }
        }
        // Sort data by avg availability ascending (if same, sort by device name, then interface)
        sortedInterfaceAvailabilityDtos.sort(Comparator.comparingDouble((Pair<DeviceInterfaceAvailabilityDataDto, DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> dtoPair) -> dtoPair.getSecond().getAvgAvailability())
                .thenComparing(dtoPair -> dtoPair.getFirst().getDeviceName() != null ? dtoPair.getFirst().getDeviceName() : "")
                .thenComparing(dtoPair -> dtoPair.getSecond().getIfName()));

        // Grab only the top N time series for interpolation
        List<List<DataPointDto<Number, Number>>> timeSeriesToInterpolate = sortedInterfaceAvailabilityDtos.stream()
                .map(Pair::getSecond)
                .map(DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto::getTimeseries)
                .limit(TOP_N_TO_CHART)
                .collect(Collectors.toList());

        // fill in missing data points across the charted series
        Interpolator.addMissingDataPoints(timeSeriesToInterpolate);

        // write sorted interface data
        int timeseriesLimitCounter = 0;
        // Walks the pairs in sorted order: lowest average first, ties broken by device name (a
        // null name counts as empty and sorts first), then interface name. Averages 99.5, 87.0 on
        // device B and 87.0 on device A come out as A, B, then the 99.5 row.
        for (Pair<DeviceInterfaceAvailabilityDataDto, DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> dtoPair : sortedInterfaceAvailabilityDtos) {
            DeviceInterfaceAvailabilityDataDto deviceDto = dtoPair.getFirst();
            DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto interfaceAvailabilityDto = dtoPair.getSecond();

            // A missing IP is written as an empty string, so both recordsets always get a string
            // for the address column.
            String interfaceIpString = interfaceAvailabilityDto.getIpAddress() != null ? interfaceAvailabilityDto.getIpAddress().format() : "";
            String siteName = cacheDeviceSite.get(deviceDto.getDeviceSerial());
            // The service provider is resolved for every interface row without caching, keyed by
            // device serial plus interface name; a null result becomes an empty string.
            String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(new InterfaceEntityId(deviceDto.getDeviceSerial(), interfaceAvailabilityDto.getIfName()), userDefinedEntityProperties);
            serviceProvider = serviceProvider != null ? serviceProvider : "";
            // The site lookup only runs for a device not yet cached, and its result is stored for
            // the following rows of that device.
            if (siteName == null) {
                siteName = SiteHelperUtils.getSiteForDevice(deviceDto.getDeviceSerial(), userDefinedEntityProperties);
                cacheDeviceSite.put(deviceDto.getDeviceSerial(), siteName);
            }

            // Values follow the summary column order: site, device, interface, service provider,
            // address, average availability.
            summaryWriter.setFieldValues(siteName, deviceDto.getDeviceSerial(), interfaceAvailabilityDto.getIfName(), serviceProvider, interfaceIpString, interfaceAvailabilityDto.getAvgAvailability());
            summaryWriter.commit();

            // time series only for the top N
            if (timeseriesLimitCounter < TOP_N_TO_CHART) {
                // The first ten pairs here are exactly the series collected for interpolation,
                // since both use the same sorted order and limit. Each point's Y becomes the
                // availability value and X the long timestamp.
                for (DataPointDto<Number, Number> point : Interpolator.interpolate(interfaceAvailabilityDto.getTimeseries(), timeSeriesToInterpolate)) {
                    // Values follow the series column order: device, interface, address,
                    // availability, timestamp.
                    seriesWriter.setFieldValues(deviceDto.getDeviceSerial(), interfaceAvailabilityDto.getIfName(), interfaceIpString, point.getY().doubleValue(), point.getX().longValue());
                    seriesWriter.commit();
                }
            }
            // Counts every pair, not just charted ones, so from the eleventh pair onward only
            // summary rows are written.
            timeseriesLimitCounter++;
        }


        // The summary recordset comes first, then the series; parseResults reads them back through
        // the matching getters.
        return new RestReportRecordsetPair(summaryRecordset, seriesRecordset);
    }

    /**
     * Reads the request parameters, resolves optional business-hours filters, and runs an
     * immediate interface availability query scoped to one device and one interface. Only a
     * QosDeviceAvailEvent result is returned; any other outcome becomes a user-facing exception.
     */
    protected QosDeviceAvailEvent executeWithCustomBinSize(Duration customBinSize) {
        DeviceSerial deviceSerial = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_SERIAL);
        String interfaceName = getParameterValueForTypeOrNull(QueryParameterType.DEVICE_INTERFACE);
        Date startDate = getParameterValueForTypeOrNull(QueryParameterType.START_DATE);
        Date endDate = getParameterValueForTypeOrNull(QueryParameterType.END_DATE);
        String flexSearchString = getParameterValueForTypeOrNull(QueryParameterType.FLEX_SEARCH);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        // Handle the translation from the Business Hours Range notion to the time filter mapping
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        // With NONE the filter map stays null; otherwise the resolver maps devices to time
        // filters, told whether the range is INVERT and given the window in epoch milliseconds.
        if(businessHoursRange != BusinessHoursRange.NONE) {
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(deviceSerial, flexSearchString, getUsername(),
                    businessHoursRange == BusinessHoursRange.INVERT, startDate.getTime(), endDate.getTime());
        }

        // Fire the event
        runId = qosQueryEngine.generateId();
        // runId has already been assigned just before this point, so a cancel arriving while the
        // immediate query runs can target it.
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());

        QosQueryEvent reportDataQuery = null;
        try {
            // The device and interface sets both hold single entries, and the window is passed as
            // epoch milliseconds from Date.getTime.
            reportDataQuery = qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(
                    liveActionUser,
                    runId,
                    Collections.singleton(deviceSerial),
                    null,
                    Collections.singletonMap(deviceSerial, Collections.singleton(interfaceName)),
                    QosQueryType.INTERFACE_AVAILABILITY,
                    startDate.getTime(),
                    endDate.getTime(),
                    true,
                    flexSearchString,
                    customBinSize,
                    deviceSerialTimeFilterMap);
        } catch (NoSuchUserException e) {
            // An unknown user is reported to the caller using the exception's own message.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // A null query result is reported as NOT_FOUND.
        if(reportDataQuery == null) {
            throw ReportExceptionUtils.createUserFacingException(Response.Status.NOT_FOUND, "No valid results were created.");
        }
        // Only this event type carries the availability data convertToRecordsetPair reads; every
        // other subtype falls through to the NOT_FOUND error below.
        if(reportDataQuery instanceof QosDeviceAvailEvent) {
            QosDeviceAvailEvent availEvent = (QosDeviceAvailEvent) reportDataQuery;
            return availEvent;
        }
        // else wrong data type for the reportDataQuery
        String errorMessage = "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks.";
        throw ReportExceptionUtils.createUserFacingException(Response.Status.NOT_FOUND, errorMessage);
    }
}
