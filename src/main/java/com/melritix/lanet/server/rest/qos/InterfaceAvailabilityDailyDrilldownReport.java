/*
 * Produces a daily interface availability drilldown and, through an added validator, requires a
 * specific device serial. execute asks the parent for results in one-day bins and converts them
 * into two recordsets with the same five fields and index. The summary recordset holds every raw
 * data point of every interface. The series recordset holds interpolated points only for the ten
 * interfaces with the lowest average availability. parseResults renders both through a recordset
 * parser, formats timestamps as dates in the requested offset or UTC, and names the first resource
 * it returns.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.qos.QosDeviceAvailEvent;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class InterfaceAvailabilityDailyDrilldownReport extends InterfaceAvailabilityReport {
    /**
     * The number of lowest-average interfaces that get time series rows. Every interface still
     * gets summary rows.
     */
    private static final int TOP_N_TO_CHART = 10;

    /**
     * These names are shared by makeRecordset, the row writers and the parser, so a rename must
     * change all of them together.
     */
    private static final String TIMESTAMP = "Timestamp";
    private static final String DEVICE = "Device";
    private static final String INTERFACE_NAME = "InterfaceName";
    private static final String INTERFACE_ADDRESS = "InterfaceIpAddress";
    private static final String AVAILABILITY_PERCENTAGE_AVG = "AverageAvailabilityPercent";

    public InterfaceAvailabilityDailyDrilldownReport(final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                     final SdfConfigManager configManager,
                                                     final UserDefinedEntityProperties userDefinedEntityProperties,
                                                     final QosQueryEngine qosQueryEngine,
                                                     final TimeFilterResolver timeFilterResolver) {
        super(historicalDeviceInfoService, configManager, userDefinedEntityProperties, qosQueryEngine, timeFilterResolver);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // The parent's list is changed in place, so the parent must return a mutable list.
        List<ParameterValidator> validators = super.getRequiredValidators();
        validators.add(new SpecificDeviceSerialValidator());
        return validators;
    }

    @Override
    protected RestReportRecordsetPair execute() {
        // Results are binned at one day, which is why parseResults shows only the date part.
        return convertToRecordset(executeWithCustomBinSize(Duration.ofDays(1)));
    }

    @Override
    protected List<AggregationResultsResource> parseResults(RestReportRecordsetPair result) {
        ZoneOffset timezoneParam = getParameterValueForTypeOrNull(QueryParameterType.TIME_ZONE);
        // If the request has no time zone parameter, timestamps are shown in UTC.
        ZoneOffset timezoneOffset = timezoneParam != null ? timezoneParam : ZoneOffset.UTC;

        // Daily bins are displayed as dates only
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");

        // The timestamp converter formats each bin in the chosen offset, and device serials are
        // shown as serial strings. Rows are ordered ascending by timestamp, then by device.
        RestReportRecordsetParser parser =
                new RestReportRecordsetParser.Builder(TIMESTAMP, AVAILABILITY_PERCENTAGE_AVG, TIMESTAMP, INTERFACE_NAME, DEVICE)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TIMESTAMP)
                        .stringConverter(timestamp -> dateTimeFormatter.format(DateTimeUtils.convertMillisToDate(timestamp, timezoneOffset))).build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE)
                        .stringConverter(DeviceSerial::getSerialString).build())
                .ascending(TIMESTAMP, DEVICE)
                .build();

        // The parser must return at least one resource, because get(0) on an empty list throws.
        List<AggregationResultsResource> allResources = new ArrayList<>(parser.parse(result.getTimeSeriesRecordset(), result.getSummaryRecordset()));
        allResources.get(0).setName("Daily Availability Averages");
        return allResources;
    }

    // Builds summary rows for every interface and time series rows for the lowest-availability ones.
    private static RestReportRecordsetPair convertToRecordset(final QosDeviceAvailEvent result) {
        ValidationUtils.checkNull(result);
        List<QosQueryData> allDeviceAvailabilityData = result.getDeviceAvailData();

        Recordset summaryDataRecordset = makeRecordset();
        RecordWriter summaryDataWriter = summaryDataRecordset.createAppender();
        // Summary and series rows are kept in separate recordsets that share the schema from
        // makeRecordset.
        Recordset seriesDataRecorset = makeRecordset();
        RecordWriter seriesWriter = seriesDataRecorset.createAppender();

        // Sort by average availability first, and then map to timestamped data points.
        List<Pair<DeviceInterfaceAvailabilityDataDto, DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto>>
                sortedInterfaceAvailabilityDtos = new ArrayList<>();
        for (QosQueryData qosQueryData : allDeviceAvailabilityData) {
            // Query data that is not a DeviceInterfaceAvailabilityDataDto is skipped, so it
            // appears in neither recordset.
            if (qosQueryData instanceof DeviceInterfaceAvailabilityDataDto) {
                final DeviceInterfaceAvailabilityDataDto deviceDataDto = (DeviceInterfaceAvailabilityDataDto) qosQueryData;
                for (DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto interfaceDto : deviceDataDto.getIfNameToResultDtoMap().values()) {
                    sortedInterfaceAvailabilityDtos.add(new ImmutablePair<>(deviceDataDto, interfaceDto));
                }
            }
        }
        // The ascending sort puts the least available interfaces first; averages 99.5, 42.0 and
        // 87.3 come out as 42.0, 87.3, 99.5.
        sortedInterfaceAvailabilityDtos.sort(Comparator.comparingDouble(dtoPair -> dtoPair.getSecond().getAvgAvailability()));

        // interpolate all datapoints for the top 10 lowest averages
        // gather only the top 10 lowest availability matches to compute the interpolation over
        List<List<DataPointDto<Number, Number>>> timeSeriesToInterpolate = sortedInterfaceAvailabilityDtos.stream()
            .map(Pair::getSecond)
            .map(DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto::getTimeseries)
            .limit(TOP_N_TO_CHART)
            .collect(Collectors.toList());
        // The stream takes, in sorted order, at most TOP_N_TO_CHART time series, those with the
        // lowest averages, and passes them together to addMissingDataPoints.
        Interpolator.addMissingDataPoints(timeSeriesToInterpolate);

        // Counts positions in the sorted list, so only the first ten interfaces also get series
        // rows.
        int timeSeriesLimitCounter = 0;
        // iterate through all interfaces and create summary rows for each one
        for (Pair<DeviceInterfaceAvailabilityDataDto, DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> dtoPair : sortedInterfaceAvailabilityDtos) {
            DeviceInterfaceAvailabilityDataDto deviceDto = dtoPair.getFirst();
            DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto interfaceAvailabilityDto = dtoPair.getSecond();
            List<DataPointDto<Number, Number>> interfaceAvailDataset = interfaceAvailabilityDto.getTimeseries();

            // An interface without an IP address gets an empty string rather than null in the
            // address field.
            String interfaceAddressString = interfaceAvailabilityDto.getIpAddress() != null ? interfaceAvailabilityDto.getIpAddress().format() : "";

            // Fill the summary table with all the datapoints for each interface.
            for (DataPointDto<Number, Number> dataPointDto : interfaceAvailDataset) {
                // Summary rows take each point of the interface's time series: x as the timestamp,
                // y as the availability value.
                summaryDataWriter.setFieldValues(dataPointDto.getX().longValue(),
                    deviceDto.getDeviceSerial(),
                    interfaceAvailabilityDto.getIfName(),
                    interfaceAddressString,
                    dataPointDto.getY().doubleValue());
                summaryDataWriter.commit();
            }

            //after populating the summary table, interpolate and populate the top 10 lowest availability value for interfaces
            if (timeSeriesLimitCounter < TOP_N_TO_CHART) {
                // Each of the ten lowest interfaces has its own series interpolated against the
                // whole gathered group of series.
                for (DataPointDto<Number, Number> dataPointDto : Interpolator.interpolate(interfaceAvailabilityDto.getTimeseries(), timeSeriesToInterpolate)) {
                    seriesWriter.setFieldValues(dataPointDto.getX().longValue(),
                            deviceDto.getDeviceSerial(),
                            interfaceAvailabilityDto.getIfName(),
                            interfaceAddressString,
                        dataPointDto.getY().doubleValue());
                    seriesWriter.commit();
                }
            }
            // Incremented for every interface, so once it reaches TOP_N_TO_CHART no further series
            // rows are written.
            timeSeriesLimitCounter++;
        }

        return new RestReportRecordsetPair(summaryDataRecordset, seriesDataRecorset);
    }

    private static Recordset makeRecordset() {
        // Field order matches the order of values passed to setFieldValues: timestamp, device,
        // interface name, address, availability.
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(TIMESTAMP, "long"));
        recordset.addField(new FieldDef(DEVICE, "DeviceSerial"));
        recordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        recordset.addField(new FieldDef(INTERFACE_ADDRESS, "string"));
        recordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));

        // The primary index is descending over timestamp, device and interface name, so newer bins
        // sort first within each recordset.
        IndexDef index = IndexDef.createDescendingIndex("time", Arrays.asList(TIMESTAMP, DEVICE, INTERFACE_NAME), false);
        recordset.setPrimaryIndex(index);

        return recordset;
    }
}
