/*
 * Serves a REST report of per-site cloud on-ramp performance as an aggregation table. The required
 * parameter types and validators describe the inputs. execute turns the start and end dates, plus
 * either an optional composed filter or a flex-search string, into a CloudOnrampDataFilter. It
 * then asks CloudOnrampManager for halo stats as a Recordset. parseResults hands that Recordset to
 * a table parser built once in the constructor and keyed on the Site field. Filter errors and
 * Influx errors become JSON REST errors with 400 and 500 statuses.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.CloudOnrampDataFilter;
import com.melritix.lanet.server.viptela.CloudOnrampManager;
import com.melritix.lanet.server.viptela.InvalidFilterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The result type is the raw Recordset from the manager; conversion to resources happens only in
 * parseResults.
 */
public class CloudOnrampSitePerformanceReport extends AbstractTypedRestReport<Recordset> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final CloudOnrampManager cloudOnrampManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    /**
     * Built once and reused by every parseResults call; it maps the Site and worst-score columns
     * to their display schemas.
     */
    private final RestReportTableRecordsetParser parser;

    public CloudOnrampSitePerformanceReport(CloudOnrampManager cloudOnrampManager, FlexFilterEvaluator flexFilterEvaluator) {
        // Collaborators are checked once here, at construction, rather than on each request.
        ValidationUtils.checkNull(cloudOnrampManager);
        ValidationUtils.checkNull(flexFilterEvaluator);

        this.cloudOnrampManager = cloudOnrampManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("Site")
                .addFieldDisplaySchema(ViptelaReportHelperUtils.SITE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.WORST_SCORE_DISPLAY_SCHEMA)
                .build();
    }

    @Override
    protected void cancel() {
        /* nothing */
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only AGGREGATION is offered, and the execution-type validator below is built from this
        // same list, so changing it here also changes what that validator checks against.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the parameters in insertion order. COMPOSED_FILTER is not listed;
        // execute looks it up only when it is present.
        Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> requiredValidators = new ArrayList<>();
        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        requiredValidators.add(ViptelaReportHelperUtils.getCloudOnrampFlexSearchIdentifierValidator());
        return requiredValidators;
    }

    @Override
    protected Recordset execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);

        try {
            CloudOnrampDataFilter filter = null;
            // The raw parameter map is checked rather than getValue, so a request without a
            // composed filter falls through to the flex-search branch. If the composed filter is
            // present but its value resolves to null, filter stays null and the manager receives a
            // null filter.
            if (getQueryParameters().get(QueryParameterType.COMPOSED_FILTER) != null) {
                ComposedFilter composedFilter = getValue(QueryParameterType.COMPOSED_FILTER);
                if (composedFilter != null) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(composedFilter, flexFilterEvaluator);
                }
            } else {
                // Both sets start empty and are passed to the helper along with the evaluator.
                Set<String> sitesFromParam = new HashSet<String>();
                Set<String> serviceProvidersFromParam = new HashSet<String>();
                String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
                // A null or empty flex-search string takes the overload without a search string;
                // for example, FLEX_SEARCH set to "" goes to the else branch.
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(flexSearchString, sitesFromParam,
                            serviceProvidersFromParam, flexFilterEvaluator);
                } else {
                    filter = ViptelaReportHelperUtils.getCloudOnrampDataFilter(sitesFromParam, serviceProvidersFromParam,
                            flexFilterEvaluator);
                }
            }

            // Date.getTime gives epoch milliseconds, the unit the manager call receives.
            long validatedStartTime = startDate.getTime();
            long validatedEndTime = endDate.getTime();

            return cloudOnrampManager.getCloudOnrampHaloStats(validatedStartTime, validatedEndTime, filter);
        } catch (InvalidFilterException e) {
            // An InvalidFilterException is logged at warn level and mapped to 400 BAD_REQUEST,
            // with the exception message used for both message arguments.
            LOGGER.warn(e);
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
                    HttpRestApiBundleActivator.getSwaggerPath());
        } catch (InfluxException e) {
            // Failures from the Influx query layer map to 500 INTERNAL_SERVER_ERROR instead, after
            // the same warn-level log.
            LOGGER.warn(e);
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(),
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        // A null Recordset yields an empty list instead of reaching the parser.
        if (results == null) {
            return Collections.emptyList();
        }

        return parser.parse(results);
    }
}
