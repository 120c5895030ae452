/*
 * Serves a REST aggregation report of BFD performance per source service provider over a time
 * range, with no filter applied. execute fetches a map from provider name to
 * ViptelaPerformanceData from ViptelaBfdManager, passing a null filter. parseResults reads the
 * total-data sort choice, takes the ordered pair list from
 * ViptelaReportHelperUtils.getSortedLimitedResults and writes one row per provider into a
 * ten-column Recordset. A table parser keyed on SrcServiceProvider then turns that Recordset into
 * the returned aggregation resources. Any fetch failure becomes a 500 JSON REST error.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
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
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * The result type is the raw provider map; sorting and row building wait until parseResults.
 */
public class ServiceProviderPerformanceReport extends AbstractTypedRestReport<Map<String, ViptelaPerformanceData>> {

    /**
     * The only collaborator; execute calls it once per run.
     */
    private final ViptelaBfdManager viptelaBfdManager;

    public ServiceProviderPerformanceReport(ViptelaBfdManager viptelaBfdManager) {
        ValidationUtils.checkNull(viptelaBfdManager);
        this.viptelaBfdManager = viptelaBfdManager;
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
        // Unlike the dashboard variant there is no FLEX_SEARCH here. TOTAL_DATA_SORT_BY is
        // required because parseResults reads it.
        Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);
        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> requiredValidators = new ArrayList<>();
        // Built from getSupportedChartTypes, so it checks against the same single-entry
        // AGGREGATION list.
        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        // Checks the sort value that parseResults later passes to getSortedLimitedResults.
        requiredValidators.add(ViptelaReportHelperUtils.VIPTELA_SORT_BY_VALIDATOR);
        return requiredValidators;
    }

    @Override
    protected Map<String, ViptelaPerformanceData> execute() {
        final Date startTime = getValue(QueryParameterType.START_DATE);
        final Date endTime = getValue(QueryParameterType.END_DATE);

        try {
            // A null filter is passed, so this report places no restriction on the manager call;
            // the Date values are converted to epoch milliseconds.
            return viptelaBfdManager.getSrcServiceProviderPerformanceData(startTime.getTime(), endTime.getTime(), null);
        } catch (Exception e) {
            // Every exception, runtime ones included, becomes 500 INTERNAL_SERVER_ERROR, with its
            // message used for both message arguments.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(),
                    HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<String, ViptelaPerformanceData> results) {
        // Sorting happens at parse time rather than in execute, using the sort parameter read
        // here.
        TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        // Rows follow the order of the helper's list, and any provider the list leaves out of the
        // map does not appear in the table.
        List<Pair<String, ViptelaPerformanceData>> sortedResults = ViptelaReportHelperUtils.getSortedLimitedResults(results, sortBy);

        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // Field order matters: setFieldValues below fills the ten fields by position, provider
        // first, then status, peak and average for each of jitter, loss and round-trip delay.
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

        for (Pair<String, ViptelaPerformanceData> entry : sortedResults) {
            String serviceProvider = entry.getFirst();
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            // Latency values go into the round-trip-delay columns.
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();
            // Each status is written as its display name text; peaks come from getMax and averages
            // from getAvg. For example, a provider with loss max 3.0 and avg 0.5 gets 3.0 and 0.5
            // in the peak and average loss columns.
            summaryDataRecordsetAppender.setFieldValues(serviceProvider, jitterStatusMetric.getStatus().getDisplayName(),
                    jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(), lossStatusMetric.getStatus().getDisplayName(),
                    lossStatusMetric.getMax(), lossStatusMetric.getAvg(), latencyStatusMetric.getStatus().getDisplayName(),
                    latencyStatusMetric.getMax(), latencyStatusMetric.getAvg());
            // commit closes this row before the next pair is written.
            summaryDataRecordsetAppender.commit();
        }

        // A new parser is built on each call, with its display schemas listed in the same order as
        // the Recordset fields and keyed on SrcServiceProvider.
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

        // All parsed resources are returned, unlike the dashboard variant, which keeps only the
        // first.
        return parser.parse(summaryDataRecordset);
    }
}
