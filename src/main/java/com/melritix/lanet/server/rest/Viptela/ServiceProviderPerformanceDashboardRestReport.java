/*
 * Builds a dashboard-style REST report of source service providers and their BFD jitter, loss and
 * round-trip delay. execute derives a ViptelaBfdDataFilter from the flex-search parameter through
 * the inherited getDataFilter. It then fetches a map from provider name to ViptelaPerformanceData
 * from ViptelaBfdManager. parseResults passes that map, together with a reference to
 * constructAggregationResultsResource, to the inherited
 * constructDashboardAggregationResultsResourceList. constructAggregationResultsResource takes
 * sorted pairs and the sort choice, writes one Recordset row per provider, parses the rows into a
 * single aggregation resource and tags that resource with setDashboardKey. The parameter types and
 * validators extend the base class lists with the total-data sort choice.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * TOP SERVICE PROVIDER PERFORMANCE DASHBOARD REPORT
 */
public class ServiceProviderPerformanceDashboardRestReport extends ViptelaDashboardRestReport<Map<String, ViptelaPerformanceData>> {

    /**
     * Source of the per-provider performance map; used only in execute.
     */
    private final ViptelaBfdManager viptelaBfdManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    /**
     * Passed together with the evaluator to getDataFilter when the flex-search text is turned into
     * a filter.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public ServiceProviderPerformanceDashboardRestReport(ViptelaBfdManager viptelaBfdManager, FlexFilterEvaluator flexFilterEvaluator, UserDefinedEntityProperties userDefinedEntityProperties) {
        // All three collaborators are checked in one call before being stored.
        ValidationUtils.checkAllNull(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
        this.viptelaBfdManager = viptelaBfdManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    protected void cancel() {
        /* nothing */
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Starts from the base dashboard parameter set and adds TOTAL_DATA_SORT_BY, the sort
        // choice that the rows are ordered by and that setDashboardKey receives.
        Set<QueryParameterType<?>> queryParameterTypes = super.getRequiredParameterTypes();
        queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);
        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // The sort-by validator is appended to the base validators, so the sort value is checked
        // alongside the other parameters.
        List<ParameterValidator> requiredValidators = super.getRequiredValidators();
        requiredValidators.add(ViptelaReportHelperUtils.VIPTELA_SORT_BY_VALIDATOR);
        return requiredValidators;
    }

    @Override
    protected Map<String, ViptelaPerformanceData> execute() {
        final Date startTime = getValue(QueryParameterType.START_DATE);
        final Date endTime = getValue(QueryParameterType.END_DATE);
        // FLEX_SEARCH is read without a null check; getDataFilter receives it exactly as given.
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final ViptelaBfdDataFilter filter;

        try {
            // Filter building sits inside the try block, so an unusable flex-search string and a
            // fetch failure both surface as 400 BAD_REQUEST. ServiceProviderPerformanceReport, by
            // contrast, maps fetch failures to 500.
            filter = getDataFilter(flexFilterEvaluator, userDefinedEntityProperties, flexSearch);
            return viptelaBfdManager.getSrcServiceProviderPerformanceData(startTime.getTime(), endTime.getTime(), filter);
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<String, ViptelaPerformanceData> results) {
        // The method reference lets the shared dashboard code drive the list building, while this
        // class supplies how one resource is built from the sorted pairs.
        return constructDashboardAggregationResultsResourceList(results, this::constructAggregationResultsResource);
    }

    /**
     * Construct the AggregationResultsResource from the sorted results of the Source Service Provider Performance
     *
     * @param sortedResults sorted list of pairs with first = Service Provider && second = ViptelaPerformanceData
     * @param sortBy TotalDataSortBy that contains the sort type & order
     * @return AggregationResultsResource JSON
     */
    private AggregationResultsResource constructAggregationResultsResource(List<Pair<String, ViptelaPerformanceData>> sortedResults,
                                                                          TotalDataSortBy sortBy) {
        // Both arguments are checked up front, before any Recordset work.
        ValidationUtils.checkAllNull(sortedResults, sortBy);

        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // Ten fields are declared: the provider first, then status, peak and average for each of
        // jitter, loss and round-trip delay. setFieldValues below fills them by position, so this
        // field order and that argument order must match.
        summaryDataRecordset.addField(ViptelaReportHelperUtils.SRC_SERVICE_PROVIDER_FIELD);
        // Jitter
        summaryDataRecordset.addField(ViptelaReportHelperUtils.JITTER_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_JITTER_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_JITTER_FIELD);
        // Loss
        summaryDataRecordset.addField(ViptelaReportHelperUtils.LOSS_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_LOSS_RATE_FIELD);
        // Round Trip Delay
        summaryDataRecordset.addField(ViptelaReportHelperUtils.ROUND_TRIP_DELAY_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_FIELD);

        RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

        // Rows are appended in list order, so the order decided by the caller carries into the
        // Recordset.
        for (Pair<String, ViptelaPerformanceData> entry : sortedResults) {
            String serviceProvider = entry.getFirst();
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            // Latency data fills the round-trip-delay columns.
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();
            // Status columns take the status display name, while the peak and average columns take
            // getMax and getAvg. For a provider with jitter max 12 and avg 4, the row holds the
            // name, the jitter status text, 12 and 4, followed by the loss and delay triples.
            summaryDataRecordsetAppender.setFieldValues(serviceProvider, jitterStatusMetric.getStatus().getDisplayName(),
                    jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(), lossStatusMetric.getStatus().getDisplayName(),
                    lossStatusMetric.getMax(), lossStatusMetric.getAvg(), latencyStatusMetric.getStatus().getDisplayName(),
                    latencyStatusMetric.getMax(), latencyStatusMetric.getAvg());
            // commit ends this row before the next entry's values are set.
            summaryDataRecordsetAppender.commit();
        }

        // Use parser to return the AggregationResultsResource as JSON instead of the Recordset
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("SrcServiceProvider")
                .addFieldDisplaySchema(ViptelaReportHelperUtils.SRC_SERVICE_PROVIDER_AS_SERVICE_PROVIDER_DISPLAY_SCHEMA)
                // Jitter
                .addFieldDisplaySchema(ViptelaReportHelperUtils.JITTER_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_JITTER_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_JITTER_DISPLAY_SCHEMA)
                // Loss
                .addFieldDisplaySchema(ViptelaReportHelperUtils.LOSS_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_LOSS_RATE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_LOSS_RATE_DISPLAY_SCHEMA)
                // Round Trip Delay (latency)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.ROUND_TRIP_DELAY_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .build();

        // If parse returns an empty list, get(0) throws IndexOutOfBoundsException; if it returns
        // several resources, only the first is kept.
        List<AggregationResultsResource> resultsResources = parser.parse(summaryDataRecordset);
        // This function is expected to return a List with only 1 element
        AggregationResultsResource resultsResource = resultsResources.get(0);
        // setDashboardKey receives the sort choice, which links this resource to the ordering used
        // to build it.
        setDashboardKey(resultsResource, sortBy);
        return resultsResource;
    }
}
