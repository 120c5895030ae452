/*
 * Serves a REST report that counts analytics anomalies per site, optionally as a time series.
 * execute resolves the flex-search filter, runs the per-device insights query and blocks for the
 * result. While it waits, the pending query sits in a shared reference so cancel can stop it from
 * another call. parseResults then maps each device serial to its site name and sums anomaly counts
 * per site. When limiting is enabled it also caps the number of sites, then buckets any time
 * series by day and fills gaps before handing both recordsets to the row parser, which attaches
 * site and geolocation metadata.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.AnalyticsReportingUtils;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.AnalyticsReportUtils;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.TableRecordsetLimiter;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetMissingPointInserter;
import com.melritix.lanet.server.analytics.TimeSeriesRecordsetSorter;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.GeoLocationMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.SiteMetadataResponse;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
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
 * The ReportResult type parameter is what execute returns and what parseResults later receives.
 */
public class AnalyticsInsightsBySiteReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Output column holding the site name that each device serial maps to; every grouping, limit
     * and series key below uses it.
     */
    private static final String SITE_FIELD = "site_name";
    /**
     * Site cap for both the table and the time series, applied only when limitAndAggregate is
     * true.
     */
    private static final int RESULT_LIMIT = 9;

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    /**
     * Switches the table to TableRecordsetLimiter and the series to sortAndLimit; when false,
     * every site is kept and the series is only sorted.
     */
    private final boolean limitAndAggregate;
    /**
     * Decides whether TIME_SERIES is offered next to AGGREGATION in getSupportedChartTypes.
     */
    private final boolean allowSeries;
    /**
     * Holds the in-flight query between execute and cancel, which can run on different threads; it
     * is null whenever no query is pending.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsInsightsBySiteReport(
        final AnalyticsReportService reportService,
        final AnalyticsReportFilterService reportFilterService,
        final UserDefinedEntityProperties udep,
        final SitesManager sitesManager,
        final boolean limitAndAggregate,
        final boolean allowSeries) {
        // The four collaborators are checked for null; the two flags are primitives and need no
        // check.
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(udep);
        ValidationUtils.checkNull(sitesManager);
        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.udep = udep;
        this.sitesManager = sitesManager;
        this.limitAndAggregate = limitAndAggregate;
        this.allowSeries = allowSeries;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return allowSeries
            ? Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES)
            : Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(
            QueryParameterType.EXECUTION_TYPE,
            QueryParameterType.START_DATE,
            QueryParameterType.END_DATE,
            QueryParameterType.FLEX_SEARCH,
            QueryParameterType.TIME_ZONE
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // The flex-search validator receives the lowercased region, site, device, group, interface
        // and SP entity syntaxes, plus "flow.app", as the keys a filter expression may use.
        return Arrays.asList(
            new TimeRangeValidator(),
            new AnalyticsFlexSearchValidator(
                FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX.toLowerCase(),
                FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX.toLowerCase(),
                FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX.toLowerCase(),
                FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX.toLowerCase(),
                FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX.toLowerCase(),
                FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX.toLowerCase(),
                "flow.app")
        );
    }

    @Override
    protected ReportResult execute() {
        final ChartType chartType = getValue(QueryParameterType.EXECUTION_TYPE);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final EntityFilter entityFilter;
        final Expression expression;

        // A null flex search becomes an empty string, so both resolveFilter and
        // createExpressionFilter always receive a non-null string.
        String filterString = flexSearch == null ? "" : flexSearch;

        try {
            // The filter is resolved against all devices and all interfaces for the calling user,
            // then narrowed by the flex string.
            entityFilter = reportFilterService.resolveFilter(
                getUsername(),
                ReportingConstants.ALL_DEVICES_SERIAL,
                "All Interfaces",
                filterString);
            expression = reportFilterService.createExpressionFilter(filterString);
        } catch(IllegalArgumentException
               | AnalyticsReportFilterService.NoEntitiesFoundException
               | ConversionException
               | InvalidFlexExpressionException exception) {
            // Each filter-building failure is turned into a 400 response.
            // createUserFacingException throws it itself, so the throw here only tells the
            // compiler the branch ends.
            throw createUserFacingException(exception.getMessage());
        }

        try {
            // The query is started through executeSafely and stored before getUnchecked blocks.
            // This order lets cancel find the query while execute waits for its result.
            FutureReportResult futureReportResult =
                AnalyticsRestReportUtils.executeSafely(() ->
                                                           reportService.runInsightsByDevice(
                                                               chartType,
                                                               startDate.getTime(), endDate.getTime(),
                                                               entityFilter,
                                                               expression
                                                           )
                );
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Clearing the reference in finally means a cancel that arrives after completion or
            // failure finds nothing and does nothing. A cancel that arrives before set has run is
            // also a no-op.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet takes the query and clears the reference in one step, so two concurrent
        // cancels cannot both call cancelReport for the same id.
        final FutureReportResult report
            = this.report.getAndSet(null);

        if (report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (final Exception e) {
                // A failed cancel is only logged, because the caller is already abandoning the
                // report.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(final ReportResult results) {
        // A null result yields an empty list, and no parameters are read.
        if (results == null) {
            return Collections.emptyList();
        }

        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final ZoneOffset offset = getValue(QueryParameterType.TIME_ZONE);

        // Key field both recordsets are grouped on; siteFunction turns each of its DeviceSerial
        // values into a site name.
        final String tempSerialField = "device_serial";

        Recordset tableRecordset = results.getTableRecordset();
       // Called with the string-serial and serial field names so that device_serial is present for
       // the site lookup below.
       AnalyticsReportUtils.replaceSerialField(
           tableRecordset,
           "device_serial_string",
           "device_serial"
       );

        // Devices without a site resolve to a default name rather than failing. createRowMetadata
        // later skips that default, UNSPECIFIED_SITE, when building metadata.
        Extractor<DeviceSerial, String> siteExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(udep);
        Function<DeviceSerial, String> siteFunction = siteExtractor::extract;

        // Devices are collapsed into sites. For example, devices A with 5 anomalies and B with 3
        // at site X give one row X=8. Rows are sorted by descending count, so the limiter sees the
        // largest sites first.
        tableRecordset =
            RecordsetQuery.select()
                .field(tempSerialField, siteFunction, "string")
                .as(SITE_FIELD)
                .aggField("sum", "anomaly_count")
                .as("anomaly_count")
                .from(tableRecordset)
                .groupBy()
                .field(tempSerialField, siteFunction, "string")
                .orderByDesc("anomaly_count")
                .execute()
                .getResult();

        if (limitAndAggregate) {
            tableRecordset = limitTableRecordset(tableRecordset);
        }

        // The time-series recordset is optional; when it is null, the parser receives null for it.
        Recordset timeSeriesRecordset = results.getTimeSeriesRecordset();
        if (timeSeriesRecordset != null) {
           AnalyticsReportUtils.replaceSerialField(
               timeSeriesRecordset,
               "device_serial_string",
               "device_serial");

            // The per-device series is first summed per timestamp and site. Two devices at one
            // site reporting 2 and 4 at the same timestamp become a single point of 6.
            timeSeriesRecordset =
                RecordsetQuery.select()
                    .field("timestamp")
                    .field(tempSerialField, siteFunction, "string")
                    .as(SITE_FIELD)
                    .aggField("sum", "anomaly_count")
                    .as("anomaly_count")
                    .from(timeSeriesRecordset)
                    .groupBy()
                    .field("timestamp")
                    .field(tempSerialField, siteFunction, "string")
                    .execute()
                    .getResult();

            // Sorting and limiting run before day bucketing, so the sites kept are chosen from the
            // finer-grained series.
            timeSeriesRecordset = limitAndAggregate
                ? sortAndLimitTimeSeriesRecordset(timeSeriesRecordset)
                : sortTimeSeriesRecordset(timeSeriesRecordset);

            // The fill step always uses a bin of at least one day, which matches the daily
            // bucketing below. For a ten-day range the bucket duration is already one day; for a
            // shorter range, any bin under a day is raised to one day.
            long dataGroupingBucketDuration = Math.max(
                obtainDataGroupingBucketDuration(startDate, endDate).toMillis(),
                Duration.ofDays(1).toMillis());

            // Each timestamp is rounded down to the start of its day in the requested offset, so
            // days follow the user's time zone rather than UTC.
            final Function<Long, Long> bucketingFunction = time -> TimeZoneUtils.roundDownToDay(time, offset);

            // Points that fall on the same local day for one site are summed again, leaving at
            // most one point per site per day.
            timeSeriesRecordset =
                RecordsetQuery.select()
                    .field("timestamp", bucketingFunction, "long")
                    .as("timestamp")
                    .field(SITE_FIELD)
                    .aggField("sum", "anomaly_count")
                    .as("anomaly_count")
                    .from(timeSeriesRecordset)
                    .groupBy()
                    .field("timestamp", bucketingFunction, "long")
                    .field(SITE_FIELD)
                    .execute()
                    .getResult();

            // The fill starts at the local day containing startDate, matching the rounded
            // timestamps. It ends at the raw endDate.
            final long normalizedStartMillis = TimeZoneUtils.roundDownToDay(startDate.getTime(), offset);
            final long endMillis = endDate.getTime();

            timeSeriesRecordset = fillTimeSeriesRecordset(
                timeSeriesRecordset,
                normalizedStartMillis,
                endMillis,
                dataGroupingBucketDuration);
        }

        // Rows are keyed by timestamp with anomaly_count as the value and the site as the series.
        // The display schema labels the site column as a SiteName type, and columns are ordered
        // site first, then anomalies.
        final RestReportRecordsetParser parser =
            new RestReportRecordsetParser.Builder(
                "timestamp",
                "anomaly_count",
                SITE_FIELD
            )
                .rowMetadataCreator(this::createRowMetadata)
                .addFieldDisplaySchema(
                    RecordsetFieldDisplaySchema.builder(SITE_FIELD)
                        .displayName("Site")
                        .type("SiteName")
                        .build())
                .addFieldDisplaySchema(
                    RecordsetFieldDisplaySchema.builder("anomaly_count")
                        .displayName("Anomalies")
                        .build())
                .order(SITE_FIELD, "anomaly_count")
                .build();

        final List<AggregationResultsResource> resources = parser.parse(timeSeriesRecordset, tableRecordset);
        return resources;
    }

    /**
     * Called by the parser for each row. Returning null means the row gets no metadata.
     */
    private List<MetaDataResponse> createRowMetadata(final RecordsetCursor cursor) {
        ValidationUtils.checkNull(cursor);

        final String siteName = (String) cursor.getFieldValue(SITE_FIELD);
        try {
            // The default name that the site extractor gives unassigned devices is not a managed
            // site, so it is skipped before any lookup.
            if (SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
                return null;
            }

            // A name with no matching managed site raises NoSuchObjectException, which is logged
            // and treated like an unassigned site.
            final Site site = sitesManager.getSiteByName(siteName);
            return createMetadata(site);
        } catch (final NoSuchObjectException e) {
            LOGGER.info("Skipping site with name {} since it is not managed", siteName);
            return null;
        }
    }

    /**
     * A range of seven days or more always gets a one-day bucket. Shorter ranges take whatever
     * AnalyticsReportingUtils.getBinDuration computes from the two timestamps.
     */
    private static Duration obtainDataGroupingBucketDuration(final Date startDate, final Date endDate) {
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);

        final Duration queryDuration = Duration.ofMillis(endDate.getTime() - startDate.getTime());
        if (queryDuration.compareTo(Duration.ofDays(7)) >= 0) {
            return Duration.ofDays(1);
        }

        return AnalyticsReportingUtils.getBinDuration(startDate.getTime(), endDate.getTime());
    }

    /**
     * The full message becomes the detail and only its first line becomes the user message. For
     * example, "Bad token\nnear pos 3" is shown to the user as "Bad token". Because this method
     * throws, it never returns normally.
     */
    private static JsonRestApiException createUserFacingException(final String message) {
        ValidationUtils.checkNull(message);

        final String userMessage = !message.contains("\n")
            ? message
            : message.split("\n")[0];

        throw new JsonRestApiException(
            Response.Status.BAD_REQUEST,
            message,
            userMessage,
            HttpRestApiBundleActivator.getSwaggerPath());
    }

    /**
     * The table is keyed by the single site field and valued by anomaly_count, limited to
     * RESULT_LIMIT sites using the "sum" aggregation.
     */
    private static Recordset limitTableRecordset(final Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        return TableRecordsetLimiter.limit(
            recordset,
            new TableRecordsetLimiter.TableDefinition(
                Collections.singletonList(SITE_FIELD),
                "anomaly_count"),
            "sum",
            RESULT_LIMIT);
    }

    /**
     * Shared by both the sort and the sort-and-limit paths, so they key series the same way: by
     * site, over timestamp, valued by anomaly_count.
     */
    private static TimeSeriesRecordsetSorter.SeriesDefinition getSeriesDefinition() {
        return new TimeSeriesRecordsetSorter.SeriesDefinition(
            Collections.singletonList(SITE_FIELD),
            "timestamp",
            "anomaly_count");
    }

    private static Recordset sortTimeSeriesRecordset(final Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        return TimeSeriesRecordsetSorter.sort(recordset, getSeriesDefinition(), "sum");
    }

    private static Recordset sortAndLimitTimeSeriesRecordset(final Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        return TimeSeriesRecordsetSorter.sortAndLimit(recordset, getSeriesDefinition(), "sum", RESULT_LIMIT);
    }

    /**
     * Missing points are inserted for each site series between startMillis and endMillis, one bin
     * of binDurationMillis apart.
     */
    private static Recordset fillTimeSeriesRecordset(
        final Recordset recordset,
        final long startMillis,
        final long endMillis,
        final long binDurationMillis) {
        ValidationUtils.checkNull(recordset);

        final TimeSeriesRecordsetMissingPointInserter.SeriesDefinition seriesDefinition =
            new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(
                Collections.singletonList(SITE_FIELD),
                "timestamp",
                "anomaly_count");

        return  TimeSeriesRecordsetMissingPointInserter.insert(
            recordset,
            seriesDefinition,
            startMillis,
            endMillis,
            binDurationMillis);
    }

    /**
     * The site entry always comes first, and a geolocation entry is added only when the site has a
     * position. The result therefore holds either one or two entries.
     */
    private static List<MetaDataResponse> createMetadata(final Site site) {
        ValidationUtils.checkNull(site);

        final List<MetaDataResponse> metadata = new ArrayList<>();

        metadata.add(createSiteMetadataResponse(site));

        final Site.GeoLocation position = site.getPosition();
        if(position != null) {
            metadata.add(createGeoLocationMetadataResponse(position));
        }

        return metadata;
    }

    private static MetaDataResponse createSiteMetadataResponse(final Site site) {
        ValidationUtils.checkNull(site);

        return new MetaDataResponse(
            MetadataResponseType.SITE.getFieldName(),
            new SiteMetadataResponse(
                site.getSiteName(),
                site.getId()));
    }

    private static MetaDataResponse createGeoLocationMetadataResponse(final Site.GeoLocation geoLocation) {
        ValidationUtils.checkNull(geoLocation);

        return new MetaDataResponse(
            MetadataResponseType.GEOLOCATION.getFieldName(),
            new GeoLocationMetadataResponse(
                geoLocation.getLatitude(),
                geoLocation.getLongitude()));
    }
}
