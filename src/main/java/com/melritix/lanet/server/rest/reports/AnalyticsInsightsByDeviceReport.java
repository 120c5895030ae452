/*
 * Runs an "insights by device" analytics report that counts anomalies, either as an aggregation or
 * a time series, and shapes its table and optional series into at most nine devices. execute
 * resolves the flex search into an entity filter and an expression, starts the report with the
 * requested chart type, and keeps the pending result in an atomic reference so that cancel can
 * stop it by id. parseResults rewrites the serial string column into a device serial field in both
 * recordsets. It then limits the table, and it sorts, limits and fills the series over the
 * requested range. A parser joins both recordsets and attaches device metadata to each row, looked
 * up from historical device info and the config manager. Filter errors become a 400 response.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.lanet.server.rest.parameters.QueryParameterType.END_DATE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.EXECUTION_TYPE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.FLEX_SEARCH;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.START_DATE;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingUtils;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.AnalyticsReportUtils;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.TableRecordsetLimiter;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetSorter;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.DeviceMetadataResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Top 9 most anomalous devices
 */
public class AnalyticsInsightsByDeviceReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Column produced by replaceSerialField. The limiter, sorter, filler, parser and
     * createDeviceMetadata all key on it, and createDeviceMetadata casts its value to
     * DeviceSerial.
     */
    private static final String DEVICE_SERIAL_FIELD = "device_serial";

    /**
     * One cap shared by the table limiter and the series sorter, so both hold at most nine
     * devices.
     */
    private static final int RESULT_LIMIT = 9;

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;

    /**
     * Holds the pending report only between its start in execute and the finally block; a null
     * value means cancel has nothing to stop.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsInsightsByDeviceReport(AnalyticsReportService reportService, AnalyticsReportFilterService reportFilterService, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);

        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(
                EXECUTION_TYPE,
                START_DATE,
                END_DATE,
                FLEX_SEARCH
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Compared with the application report, the flex search validator here also receives the
        // interface and SP syntaxes.
        return Arrays.asList(new TimeRangeValidator(), new AnalyticsFlexSearchValidator(
            FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX.toLowerCase(),
            "flow.app"
        ));
    }

    @Override
    protected ReportResult execute() {
        // The requested chart type is passed to the report service, which then decides whether a
        // series is produced.
        ChartType chartType = getValue(EXECUTION_TYPE);
        Date startDate = getValue(START_DATE);
        Date endDate = getValue(END_DATE);
        String flexSearch = getValue(FLEX_SEARCH);
        // A missing flex search becomes an empty string, so both filter-service calls receive a
        // non-null string.
        flexSearch = flexSearch == null ? "" : flexSearch;
        final EntityFilter entityFilter;
        final Expression expression;
        try {
            entityFilter = reportFilterService.resolveFilter(getUsername(), ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // The throw only marks the end of the branch for the compiler;
            // createUserFacingException always throws a 400 with the first line of the message as
            // the user text.
            throw createUserFacingException(exception.getMessage());
        }
        try {
            // Dates are converted to epoch milliseconds for the service; the run goes through
            // executeSafely before its result is stored.
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> reportService.runInsightsByDevice(chartType, startDate.getTime(), endDate.getTime(), entityFilter, expression));
            // Stored before waiting, so a concurrent cancel can find the report id.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Cleared on success and on failure alike, so a cancel after this point finds nothing
            // to stop.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet nulls the reference atomically, so each stored report is cancelled by at most
        // one call.
        FutureReportResult report = this.report.getAndSet(null);
        if(report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (Exception e) {
                // Failures are logged at info level and swallowed, so cancel does not throw them.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        if(results == null) {
            return Collections.emptyList();
        }

        // The dates are read again because fillTimeSeriesRecordset needs the requested range to
        // place the missing bins.
        final Date startDate = getValue(START_DATE);
        final Date endDate = getValue(END_DATE);

        Recordset tableRecordset = results.getTableRecordset();
        // Runs before limiting, since the limiter, the parser and the metadata lookup all read
        // DEVICE_SERIAL_FIELD rather than the string column; the call's return value is not used.
        AnalyticsReportUtils.replaceSerialField(tableRecordset, "device_serial_string", DEVICE_SERIAL_FIELD);
        tableRecordset = limitTableRecordset(tableRecordset);

        Recordset timeSeriesRecordset = results.getTimeSeriesRecordset();
        // With no series, only the table is processed and the parser receives null for the series
        // argument.
        if(timeSeriesRecordset != null) {
            AnalyticsReportUtils.replaceSerialField(timeSeriesRecordset, "device_serial_string", DEVICE_SERIAL_FIELD);
            // Sorting and limiting come before filling, so the filler adds points only for the
            // devices that are kept.
            timeSeriesRecordset = sortAndLimitTimeSeriesRecordset(timeSeriesRecordset);
            timeSeriesRecordset = fillTimeSeriesRecordset(timeSeriesRecordset, startDate, endDate);
        }

        // The builder arguments name the timestamp, the value and the series key fields. Each row
        // then gets metadata from createRowMetadata, and the device column is shown as its serial
        // string.
        final RestReportRecordsetParser parser = new RestReportRecordsetParser.Builder(
            "timestamp",
            "anomaly_count",
            DEVICE_SERIAL_FIELD
        )
            .tableChartByField("anomaly_count")
            .rowMetadataCreator(this::createRowMetadata)
            .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(DEVICE_SERIAL_FIELD)
                    .displayName("Device")
                    .stringConverter(nullable(DeviceSerial::getSerialString))
                    .build()
            )
            .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("anomaly_count").displayName("Anomaly Count").build())
            .order(DEVICE_SERIAL_FIELD, "anomaly_count")
            .build();

        final List<AggregationResultsResource> resources = parser.parse(timeSeriesRecordset, tableRecordset);
        return resources;
    }

    /**
     * Wraps the single device metadata in a list, or returns null when createDeviceMetadata found
     * none.
     */
    private List<MetaDataResponse> createRowMetadata(RecordsetCursor cursor) {
        ValidationUtils.checkNull(cursor);
        final MetaDataResponse deviceMetadata = createDeviceMetadata(cursor);
        return deviceMetadata != null ? Arrays.asList(deviceMetadata) : null;
    }

    /**
     * Returns null when the row has no serial, or when DeviceUtils throws NoSuchObjectException
     * for it. Otherwise it returns a DEVICE metadata entry built from the serial string and the
     * two names that DeviceUtils resolves.
     */
    private MetaDataResponse createDeviceMetadata(RecordsetCursor cursor) {
        ValidationUtils.checkNull(cursor);
        final DeviceSerial deviceSerial = (DeviceSerial) cursor.getFieldValue(DEVICE_SERIAL_FIELD);
        try {
            if(deviceSerial == null) {
                return null;
            }
            // The pair's first and second values become the two name arguments of
            // DeviceMetadataResponse, after the serial string.
            final ImmutablePair<String, String> namePair = DeviceUtils.getDeviceNamesForDeviceSerial(historicalDeviceInfoService, configManager, deviceSerial);
            return new MetaDataResponse(
                MetadataResponseType.DEVICE.getFieldName(),
                new DeviceMetadataResponse(deviceSerial.getSerialString(), namePair.getFirst(), namePair.getSecond())
            );
        } catch (NoSuchObjectException e) {
            // The device is not managed
            LOGGER.info("Skipping device with name {} since it is not managed", deviceSerial);
            return null;
        }
    }

    /**
     * Wraps a function so that a null input returns null without calling it; the device display
     * converter uses this so rows with no serial never call getSerialString on null.
     */
    private static <T, U> Function<T, U> nullable(Function<T, U> function) {
        return input -> {
            if (input == null) {
                return null;
            }
            return function.apply(input);
        };
    }

    private static JsonRestApiException createUserFacingException(final String message) {
        ValidationUtils.checkNull(message);
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }

    private static Recordset limitTableRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        return TableRecordsetLimiter.limit(
            recordset,
            new TableRecordsetLimiter.TableDefinition(
                Collections.singletonList(DEVICE_SERIAL_FIELD),
                "anomaly_count"
            ),
            "sum",
            RESULT_LIMIT
        );
    }

    /**
     * Series are grouped by device serial over the timestamp and anomaly_count fields, and "sum"
     * and RESULT_LIMIT are passed as the aggregation and the cap, as in the table limiter.
     */
    private static Recordset sortAndLimitTimeSeriesRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        return TimeSeriesRecordsetSorter.sortAndLimit(
            recordset,
            new TimeSeriesRecordsetSorter.SeriesDefinition(
                Collections.singletonList(DEVICE_SERIAL_FIELD),
                "timestamp",
                "anomaly_count"
            ),
            "sum",
            RESULT_LIMIT
        );
    }

    /**
     * Inserts the missing points for each device series between the aligned start and endMillis,
     * one bin apart, using the same field names as the sorter.
     */
    private static Recordset fillTimeSeriesRecordset(Recordset recordset, Date startDate, Date endDate) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);

        final TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition = new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
            Collections.singletonList(DEVICE_SERIAL_FIELD),
            "timestamp",
            "anomaly_count"
        );
        final long startMillis = startDate.getTime();
        final long endMillis = endDate.getTime();
        // The bin width comes from the length of the requested range, so wider ranges can get
        // different bins.
        final long binDurationMillis = AnalyticsReportingUtils.getBinDuration(startMillis, endMillis).toMillis();

        // The start is rounded down to a whole bin by long division: a start of 1,000,000 ms with
        // 300,000 ms bins gives 1,000,000 / 300,000 = 3, and 3 × 300,000 = 900,000.
        return TimeSeriesRecordsetMissingPointInserter.insert(
            recordset,
            seriesDefinition,
            startMillis / binDurationMillis * binDurationMillis,
            endMillis,
            binDurationMillis
        );
    }
}
