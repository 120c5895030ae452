/*
 * Runs an anomaly-count "insights by application" analytics report for a time range and an
 * optional flex search, and turns its table into at most nine application rows with an added
 * application group column. execute resolves an entity filter and an expression from the flex
 * search and starts the report through the report service. While it waits through getUnchecked, it
 * keeps the pending result in the shared atomic reference so that cancel can reach it by id.
 * parseResults then limits the table, adds the group column through the groups manager, and hands
 * the rows to a table parser that builds the aggregation resources. Errors from building the
 * filter become a 400 response.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.lanet.server.rest.parameters.QueryParameterType.END_DATE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.EXECUTION_TYPE;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.FLEX_SEARCH;
import static com.melritix.lanet.server.rest.parameters.QueryParameterType.START_DATE;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.analytics.TableRecordsetLimiter;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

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
 * Top 9 most anomalous applications and their application group (no series)
 */
public class AnalyticsInsightsByApplicationReport extends AbstractTypedRestReport<ReportResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the derived column built in parseResults; the query alias, the display schema and
     * the parser order all use this constant, so they stay in step.
     */
    private static final String APPLICATION_GROUP_FIELD = "application_group";

    /**
     * Row cap passed to TableRecordsetLimiter, so the table holds at most nine applications.
     */
    private static final int RESULT_LIMIT = 9;

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    private final ApplicationGroupsManager applicationGroupsManager;

    /**
     * Holds the pending report only while execute is between starting it and its finally block; a
     * null value tells cancel there is nothing to stop.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsInsightsByApplicationReport(AnalyticsReportService reportService, AnalyticsReportFilterService reportFilterService, ApplicationGroupsManager applicationGroupsManager) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(applicationGroupsManager);

        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.applicationGroupsManager = applicationGroupsManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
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
        // The flex search validator is given the lower-cased region, site, device and group
        // syntaxes plus "flow.app", and it runs alongside the time range check.
        return Arrays.asList(new TimeRangeValidator(), new AnalyticsFlexSearchValidator(
            FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX.toLowerCase(),
            "flow.app"
        ));
    }

    @Override
    protected ReportResult execute() {
        Date startDate = getValue(START_DATE);
        Date endDate = getValue(END_DATE);
        String flexSearch = getValue(FLEX_SEARCH);
        // A missing flex search becomes an empty string, so both filter-service calls below
        // receive a non-null string.
        flexSearch = flexSearch == null ? "" : flexSearch;
        final EntityFilter entityFilter;
        final Expression expression;
        try {
            // Any of the four caught exceptions from either call ends the request as a 400 error
            // carrying the exception message.
            entityFilter = reportFilterService.resolveFilter(getUsername(), ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // createUserFacingException throws and never returns; the throw keyword only tells the
            // compiler that this branch ends, which keeps the final entityFilter and expression
            // definitely assigned below.
            throw createUserFacingException(exception.getMessage());
        }
        try {
            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() -> reportService.runInsightsByApplication(startDate.getTime(), endDate.getTime(), entityFilter, expression));
            // The result is published before waiting on it, so a cancel arriving during the wait
            // finds its id.
            report.set(futureReportResult);
            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Cleared whether the wait returns or throws, so a later cancel does nothing for a
            // finished run.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet takes the reference and nulls it in one atomic step, so a stored report is
        // cancelled by at most one cancel call and is no longer seen by later ones.
        FutureReportResult report = this.report.getAndSet(null);
        if(report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (Exception e) {
                // Cancel failures are only logged at info level and are swallowed, so cancel
                // itself does not throw them.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        // A null result yields an empty resource list rather than an error.
        if (results == null) {
            return Collections.emptyList();
        }

        Recordset tableRecordset = results.getTableRecordset();
        // Limiting first means the group lookup below runs only for the rows that are kept.
        tableRecordset = limitTableRecordset(tableRecordset);

        // Maps an application name to its group's name; null or empty names and applications
        // without a group give null in the new column.
        final Function<String, String> applicationGroupFunction = application -> {
            if (StringUtils.isNullOrEmptyString(application)) {
                return null;
            }
            final ApplicationGroup applicationGroup = applicationGroupsManager.getGroupForApplication(application);
            return applicationGroup != null ? applicationGroup.getName() : null;
        };

        // Rebuilds the recordset with three columns: application_name is read twice, the second
        // time through the group function and renamed to APPLICATION_GROUP_FIELD, and any other
        // column of the source is not selected.
        tableRecordset = RecordsetQuery.select()
            .field("application_name")
            .field("anomaly_count")
            .field("application_name", applicationGroupFunction, "string").as(APPLICATION_GROUP_FIELD)
            .from(tableRecordset)
            .toRecordset();

        // Rows are keyed by application name and charted by anomaly count; the display names set
        // the column headers and order sets the column sequence.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
            .keyFields("application_name")
            .chartByField("anomaly_count")
            .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("application_name").displayName("Application").build())
            .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_GROUP_FIELD).displayName("Application Group").build())
            .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("anomaly_count").displayName("Anomaly Count").build())
            .order("application_name", APPLICATION_GROUP_FIELD, "anomaly_count")
            .build();

        return parser.parse(tableRecordset);
    }

    /**
     * Declared to return the exception so callers can write throw, but the method always throws it
     * itself with a BAD_REQUEST status.
     */
    private static JsonRestApiException createUserFacingException(final String message) {
        ValidationUtils.checkNull(message);
        // Only the first line goes to the user: a message "Bad filter\nat token 3" gives "Bad
        // filter", while the full message is still passed as the other argument.
        final String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }

    private static Recordset limitTableRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        // application_name is the row key and anomaly_count the value; "sum" and RESULT_LIMIT are
        // passed to the limiter as the aggregation and the row cap.
        return TableRecordsetLimiter.limit(
            recordset,
            new TableRecordsetLimiter.TableDefinition(
                Collections.singletonList("application_name"),
                "anomaly_count"
            ),
            "sum",
            RESULT_LIMIT
        );
    }
}
