/*
 * Runs one kind of alert-count report and turns its result rows into aggregation resources.
 * execute reads the flex search parameter and resolves it into interface entities, device serials,
 * alert categories and identifier types. It builds an AlertQuery from these and passes it to the
 * AlertReportQueryManager method that the subclass's reportType selects. Failures are rethrown as
 * JsonRestApiException with a 400 or 500 status. parseResults then hands the returned Recordset to
 * a parser that each subclass builds for its own columns.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertQuery;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.core.alerts2.filters.FlexAlertFilters;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchAlertEntityTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses fix the reportType in their constructor and supply the table parser, while query
 * routing and error mapping stay here.
 */
public abstract class AlertCountBaseReport extends AbstractTypedRestReport<Recordset> {
    private final static Logger LOGGER = LogManager.getLogger();
    private final AlertReportQueryManager alertReportQueryManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final AlertDefinitionManager alertDefinitionManager;
    /**
     * Set once by the subclass constructor, and execute switches on it, so it decides which query
     * manager method runs.
     */
    private final AlertReportFactory.ReportType reportType;

    /**
     * Unit label that subclasses attach to their "Count" column.
     */
    public static final String ALERTS_COUNT_UNIT = "alerts";

    public AlertCountBaseReport(AlertReportQueryManager alertReportQueryManager, FlexFilterEvaluator flexFilterEvaluator,
                                AlertReportFactory.ReportType reportType, AlertDefinitionManager alertDefinitionManager) {
        // All four collaborators are checked before assignment, and execute uses them without null
        // checks of its own.
        ValidationUtils.checkNull(alertReportQueryManager);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flexFilterEvaluator);
        ValidationUtils.checkNull(alertDefinitionManager);

        this.alertReportQueryManager = alertReportQueryManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.reportType = reportType;
        this.alertDefinitionManager = alertDefinitionManager;
    }

    @Override
    protected void cancel() {
        // currently, there are no cancellations on query execution
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same single-entry list is handed to ExecutionTypeValidator in getRequiredValidators,
        // so changing it changes what that validator receives.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchAlertEntityTypeValidator());
        return validators;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // These two types are the keys of AlertReportFactory.PARAMETER_MAP, which names them
        // executionType and flexSearch.
        Set<QueryParameterType<?>> queryParameterTypes = new HashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
        return queryParameterTypes;
    }

    @Override
    protected Recordset execute() {
        try {
            // get flex search
            String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
            // The defaults are empty sets, not null, so an absent or empty flex search, or filters
            // without entities, still passes empty collections to the query and report calls,
            // while categories and identifier types stay null in those cases.
            Set<FlexFilterEntity> interfaces = new HashSet<>();
            Set<DeviceSerial> deviceSerials = new HashSet<>();
            ImmutableSet<AlertCategory> alertCategories = null;
            ImmutableSet<AlertIdentifierType> alertIdentifierTypes = null;
            if (flexSearchString != null && !flexSearchString.isEmpty()) {
                // Exceptions of the three flex-related types caught below, from this resolution or
                // later steps, are reported as a 400 "Invalid flex search".
                FlexAlertFilters flexAlertFilters = AlertReportUtils.resolveFlexSearch(flexSearchString,
                        flexFilterEvaluator, alertDefinitionManager);

                if (flexAlertFilters != null) {
                    if (flexAlertFilters.getFlexFilterEntities() != null) {
                        ImmutableList<FlexFilterEntity> entityList = flexAlertFilters.getFlexFilterEntities();
                        // The entity list is used two ways: interface entities stay as entities
                        // for the WAN interface query, and
                        // resolveNoInterfaceEntitiesToDeviceSerials produces the serials passed to
                        // the site, device and WAN queries.
                        interfaces = FlexFilterEntityUtils.filterInterfaceEntities(entityList);
                        deviceSerials = FlexFilterEntityUtils.resolveNoInterfaceEntitiesToDeviceSerials(entityList);
                    }
                    alertCategories = flexAlertFilters.getAlertCategories();
                    alertIdentifierTypes = flexAlertFilters.getAlertIdentifierTypes();
                }
            }

            // Only devices, interfaces, categories and identifier types come from the request, and
            // the two leading flags and four trailing arguments are fixed at false and null for
            // every count report.
            AlertQuery alertQuery = AlertReportUtils.getAlertQueryOrThrow(false, false, deviceSerials, interfaces,
                    alertCategories, alertIdentifierTypes, null, null,
                    null, null);

            // route
            switch (reportType) {
                // Severity and category queries get only the AlertQuery, and site, device and WAN
                // interface queries also get the caller's username and the device serials. Only
                // the WAN query gets the interface entities, and a new ReportType constant without
                // a case here falls to default.
                case ALERT_COUNT_BY_SEVERITY:
                    return alertReportQueryManager.queryAlertCountBySeverity(alertQuery);
                case ALERT_COUNT_BY_SITE:
                    return alertReportQueryManager.queryForSiteAlertCountBasedReport(getUsername(), alertQuery, deviceSerials);
                case ALERT_COUNT_BY_DEVICE:
                    return alertReportQueryManager.queryForDeviceAlertCountBasedReport(getUsername(), alertQuery, deviceSerials);
                case ALERT_COUNT_BY_CATEGORY:
                    return alertReportQueryManager.queryForAlertCategoryBasedReport(alertQuery);
                case ALERT_COUNT_BY_WAN_INTERFACE:
                    return alertReportQueryManager.queryForWanInterfaceReport(getUsername(), alertQuery, deviceSerials, interfaces);
                default:
                    // Caught by the IllegalArgumentException handler below, so it becomes a 400,
                    // not a 500.
                    throw new IllegalArgumentException("Unsupported report type " + reportType);
            }
        } catch (AlertCategoryTypeMismatchException | ConversionException | InvalidFlexExpressionException e) {
            String message = "Invalid flex search";
            LOGGER.error(message, e);
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        } catch (IllegalArgumentException e) {
            String message = "Unsupported report type " + reportType;
            LOGGER.error(message, e);
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, message, e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        } catch (RuntimeException t) {
            String message = "Query not successful from MongoDB";
            LOGGER.error(message, t);
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, message, t.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        // The parser is built anew from the subclass on each call, so no parser instance is shared
        // between calls.
        RestReportTableRecordsetParser restReportTableRecordsetParser = createTableRecordsetParser();
        return restReportTableRecordsetParser.parse(results);
    }

    /**
     * Declares the columns, units, sort and chart field used to turn this report's Recordset into
     * resources.
     */
    abstract protected RestReportTableRecordsetParser createTableRecordsetParser();
}
