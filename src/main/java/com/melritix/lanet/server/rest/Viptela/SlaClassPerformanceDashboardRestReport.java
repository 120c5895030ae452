/*
 * Builds dashboard aggregation results that summarise performance per SLA class over a time range,
 * optionally narrowed by a flex search. execute turns the FLEX_SEARCH value into a
 * ViptelaBfdDataFilter, using the flex filter evaluator and the user-defined entity properties,
 * then asks the BFD manager for per-class data keyed by class name. parseResults hands that map to
 * constructDashboardAggregationResultsResourceList together with
 * constructAggregationResultsResource. That callback builds one table resource from an already
 * sorted list and a sort order, then tags the resource with a dashboard key. The parameter types
 * and validators extend those of ViptelaDashboardRestReport with the sort-by setting.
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

import static com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils.*;

/**
 * This rest report returns dashboard aggregation results, each containing a summary of the sla class
 * performance data within the specified time range.
 */
public class SlaClassPerformanceDashboardRestReport extends ViptelaDashboardRestReport<Map<String, ViptelaPerformanceData>> {

    /**
     * Source of the per-SLA-class performance data.
     */
    private final ViptelaBfdManager viptelaBfdManager;
    /**
     * Used only while building the data filter in execute.
     */
    private final FlexFilterEvaluator flexFilterEvaluator;
    /**
     * Also used only while building the data filter in execute.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public SlaClassPerformanceDashboardRestReport(ViptelaBfdManager viptelaBfdManager,
                                                  FlexFilterEvaluator flexFilterEvaluator,
                                                  UserDefinedEntityProperties userDefinedEntityProperties) {
        // All three dependencies are checked at construction, because execute uses them without
        // further checks.
        ValidationUtils.checkAllNull(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
        this.viptelaBfdManager = viptelaBfdManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * Left empty: there is no state to reset on cancel.
     */
    @Override
    protected void cancel() {
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // An immutable single-element list, so only aggregation charts are supported.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // add changes whatever the parent returns, so the parent must return a fresh mutable set
        // on each call.
        Set<QueryParameterType<?>> queryParameterTypes = super.getRequiredParameterTypes();
        queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);
        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // The same rule applies here: the list from the parent is appended to directly.
        List<ParameterValidator> requiredValidators = super.getRequiredValidators();
        requiredValidators.add(VIPTELA_SORT_BY_VALIDATOR);
        return requiredValidators;
    }

    @Override
    protected Map<String, ViptelaPerformanceData> execute() {

        Date startTime = getValue(QueryParameterType.START_DATE);
        Date endTime = getValue(QueryParameterType.END_DATE);
        // FLEX_SEARCH is not added by this class, and its value is passed on as read.
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

        // Unlike the site-to-site report, any failure here becomes 400 Bad Request, whether it
        // comes from building the filter or from the manager call. The exception message fills
        // both message fields.
        try {
            ViptelaBfdDataFilter filter = getDataFilter(flexFilterEvaluator, userDefinedEntityProperties, flexSearch);

            return viptelaBfdManager.getSlaClassPerformanceData(startTime.getTime(),
                                                                endTime.getTime(),
                                                                filter);
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                                           e.getMessage(),
                                           e.getMessage(),
                                           HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<String, ViptelaPerformanceData> results) {

        // The callback receives entries that are already sorted, together with the sort order, so
        // sorting stays with the helper.
        return constructDashboardAggregationResultsResourceList(results,
                                                                this::constructAggregationResultsResource);
    }

    private AggregationResultsResource constructAggregationResultsResource(List<Pair<String, ViptelaPerformanceData>> sortedResults,
                                                                           TotalDataSortBy sortBy) {

        // Both arguments must be non-null. An empty list still produces a recordset with no
        // records.
        ValidationUtils.checkAllNull(sortBy, sortedResults);

        // Ten fields, with GROUP_FIELD holding the SLA class name; the setFieldValues arguments
        // follow this order.
        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryDataRecordset.addField(GROUP_FIELD);
        summaryDataRecordset.addField(JITTER_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_JITTER_FIELD);
        summaryDataRecordset.addField(AVG_JITTER_FIELD);
        summaryDataRecordset.addField(LOSS_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(AVG_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(ROUND_TRIP_DELAY_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_ROUND_TRIP_DELAY_FIELD);
        summaryDataRecordset.addField(AVG_ROUND_TRIP_DELAY_FIELD);

        RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

        for (Pair<String, ViptelaPerformanceData> entry : sortedResults) {
            // The class name goes into the group column and acts as the row key.
            String slaClassName = entry.getFirst();

            // The metrics and their statuses are not null-checked, so a missing one throws
            // NullPointerException outside execute's error handling.
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();

            summaryDataRecordsetAppender.setFieldValues(slaClassName,
                                                        jitterStatusMetric.getStatus().getDisplayName(), jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(),
                                                        lossStatusMetric.getStatus().getDisplayName(), lossStatusMetric.getMax(), lossStatusMetric.getAvg(),
                                                        latencyStatusMetric.getStatus().getDisplayName(), latencyStatusMetric.getMax(), latencyStatusMetric.getAvg());
            summaryDataRecordsetAppender.commit();
        }

        // Only the nine metric columns get display schemas; the Group key field gets none, unlike
        // the site fields in the site-to-site report.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("Group")
                .addFieldDisplaySchema(JITTER_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(PEAK_JITTER_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(AVG_JITTER_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(LOSS_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(PEAK_LOSS_RATE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(AVG_LOSS_RATE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ROUND_TRIP_DELAY_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .build();

        List<AggregationResultsResource> resultsResources = parser.parse(summaryDataRecordset);
        // Only the first resource is kept. This relies on the parser returning at least one, or
        // get(0) throws IndexOutOfBoundsException.
        AggregationResultsResource resultsResource = resultsResources.get(0);

        // Labels the resource with the sort order it was built for.
        setDashboardKey(resultsResource, sortBy);
        return resultsResource;
    }
}
