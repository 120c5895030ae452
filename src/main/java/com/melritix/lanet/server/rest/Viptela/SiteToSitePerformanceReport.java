/*
 * Serves a table of performance per pair of sites over a requested time range. execute asks the
 * BFD manager for performance data between the START_DATE and END_DATE values, grouped by the
 * manager's site-to-site aggregator and keyed by a source and destination site pair. parseResults
 * takes a map of that same type, sorts and limits its entries by the TOTAL_DATA_SORT_BY value,
 * writes one eleven-field record per site pair, and turns the recordset into aggregation result
 * resources with a table parser keyed on both sites. The parameter types and validators declared
 * here cover every value that execute and parseResults read through getValue.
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import static com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils.*;

/**
 * This rest report returns a table containing the site to site performance summaries within the specified time range.
 */
public class SiteToSitePerformanceReport extends AbstractTypedRestReport<Map<Pair<String, String>, ViptelaPerformanceData>> {

    /**
     * Supplies both the performance data and the aggregator that groups it by site pair.
     */
    private final ViptelaBfdManager viptelaBfdManager;

    public SiteToSitePerformanceReport(ViptelaBfdManager viptelaBfdManager) {
        // Checked once here, because execute dereferences the manager with no further null check.
        ValidationUtils.checkNull(viptelaBfdManager);
        this.viptelaBfdManager = viptelaBfdManager;
    }

    /**
     * Left empty: this report keeps no state that cancelling would need to reset.
     */
    @Override
    protected void cancel() {
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same list is handed to ExecutionTypeValidator below, so the validator accepts
        // exactly the chart types this report declares.
        return Arrays.asList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps insertion order. START_DATE and END_DATE are read in execute, and
        // TOTAL_DATA_SORT_BY is read in parseResults.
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
        // Built from getSupportedChartTypes so the validator and the declared chart types cannot
        // drift apart. The sort-by validator is the shared constant from ViptelaReportHelperUtils.
        requiredValidators.add(new ExecutionTypeValidator(this.getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        requiredValidators.add(VIPTELA_SORT_BY_VALIDATOR);
        return requiredValidators;
    }

    @Override
    protected Map<Pair<String, String>, ViptelaPerformanceData> execute() {

        // getTime converts both dates to epoch milliseconds, which is the form the manager call
        // takes.
        Date startTime = getValue(QueryParameterType.START_DATE);
        Date endTime = getValue(QueryParameterType.END_DATE);

        // No filter is resolved here, so any failure, including one from the manager, is returned
        // as 500 Internal Server Error. The exception message is used for both message fields.
        try {
            // No additional filters are applied
            return viptelaBfdManager.getPerformanceData(startTime.getTime(),
                                                        endTime.getTime(),
                                                        null /* ViptelaBfdDataFilter as additional filters */,
                                                        viptelaBfdManager.getRecordAggregators().getSiteToSiteAggregator());
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR,
                                           e.getMessage(),
                                           e.getMessage(),
                                           HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<Pair<String, String>, ViptelaPerformanceData> results) {

        // A null map is rejected. An empty map gives a recordset with fields but no records.
        ValidationUtils.checkNull(results);
        TotalDataSortBy sortBy = getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        // The order of this list becomes the row order of the table.
        List<Pair<Pair<String, String>, ViptelaPerformanceData>> sortedResults = getSortedLimitedResults(results,
                                                                                                         sortBy);

        // Values are passed to setFieldValues by position, so this field order must match the
        // argument order in the loop below.
        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryDataRecordset.addField(SRC_SITE_FIELD);
        summaryDataRecordset.addField(DST_SITE_FIELD);
        summaryDataRecordset.addField(JITTER_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_JITTER_FIELD);
        summaryDataRecordset.addField(AVG_JITTER_FIELD);
        summaryDataRecordset.addField(LOSS_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(AVG_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(ROUND_TRIP_DELAY_STATUS_FIELD);
        summaryDataRecordset.addField(PEAK_ROUND_TRIP_DELAY_FIELD);
        summaryDataRecordset.addField(AVG_ROUND_TRIP_DELAY_FIELD);

        // One appender writes every row, and each row is filled and then committed in turn.
        RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

        for (Pair<Pair<String, String>, ViptelaPerformanceData> entry : sortedResults) {
            Pair<String, String> siteToSiteKey = entry.getFirst();
            // The first element of the key is the source site and the second is the destination.
            String srcSite = siteToSiteKey.getFirst();
            String dstSite = siteToSiteKey.getSecond();

            // These metrics and their statuses are not null-checked. A missing one throws
            // NullPointerException here, outside the error handling in execute().
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();

            summaryDataRecordsetAppender.setFieldValues(srcSite, dstSite,
                                                        jitterStatusMetric.getStatus().getDisplayName(), jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(),
                                                        lossStatusMetric.getStatus().getDisplayName(), lossStatusMetric.getMax(), lossStatusMetric.getAvg(),
                                                        latencyStatusMetric.getStatus().getDisplayName(), latencyStatusMetric.getMax(), latencyStatusMetric.getAvg());
            // Commits after each row so that every site pair becomes its own record.
            summaryDataRecordsetAppender.commit();
        }

        // The literal key names identify each row by its site pair. The display schemas are added
        // in the same order as the recordset fields.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("SrcSite", "DstSite")
                .addFieldDisplaySchema(SRC_SITE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(DST_SITE_DISPLAY_SCHEMA)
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

        // The parser's whole list is returned, whereas the SLA class dashboard report keeps only
        // the first resource.
        return parser.parse(summaryDataRecordset);
    }
}
