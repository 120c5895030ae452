/*
 * Serves a dashboard table of site-to-site performance, with jitter, loss and round-trip delay
 * each given as status, peak and average. execute() builds a BFD data filter from the optional
 * flex-search string via the parent's getDataFilter and asks ViptelaBfdManager for data aggregated
 * per (source site, destination site) pair. parseResults() hands that map to the parent's
 * constructDashboardAggregationResultsResourceList, which calls
 * constructAggregationResultsResource back with sorted rows and a sort criterion. Each callback
 * fills a recordset, parses it into an aggregation resource and tags it with the sort criterion.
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

import javax.ws.rs.core.Response;

/**
 * Dashboard REST Report that shows top site-to-site performance statistics.
 */
public class SiteToSitePerformanceDashboardRestReport extends ViptelaDashboardRestReport<Map<Pair<String, String>, ViptelaPerformanceData>> {

    private final ViptelaBfdManager viptelaBfdManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * All three collaborators go through one ValidationUtils.checkAllNull call before being
     * stored.
     */
    public SiteToSitePerformanceDashboardRestReport(ViptelaBfdManager viptelaBfdManager, FlexFilterEvaluator flexFilterEvaluator, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(viptelaBfdManager, flexFilterEvaluator, userDefinedEntityProperties);
        this.viptelaBfdManager = viptelaBfdManager;
        this.flexFilterEvaluator = flexFilterEvaluator;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * No work to interrupt; execute() runs to completion.
     */
    @Override
    protected void cancel() {
    }

    /**
     * Only the AGGREGATION chart type is supported.
     */
    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    protected Map<Pair<String, String>, ViptelaPerformanceData> execute() {
        Date startTime = this.getValue(QueryParameterType.START_DATE);
        Date endTime = this.getValue(QueryParameterType.END_DATE);
        // The flex-search string may be null or empty. It is passed as-is to getDataFilter, which
        // decides the filter from it.
        String flexSearch = this.getValue(QueryParameterType.FLEX_SEARCH);

        try {
            ViptelaBfdDataFilter filter = getDataFilter(flexFilterEvaluator, userDefinedEntityProperties, flexSearch);
            return viptelaBfdManager.getPerformanceData(startTime.getTime(), endTime.getTime(), filter, viptelaBfdManager.getRecordAggregators().getSiteToSiteAggregator());
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                    e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<Pair<String, String>, ViptelaPerformanceData> results) {
        return constructDashboardAggregationResultsResourceList(results, this::constructAggregationResultsResource);
    }

    /**
     * Called by the parent's dashboard helper with rows already sorted for sortBy. The row order
     * given here is the order written to the recordset.
     */
    private AggregationResultsResource constructAggregationResultsResource(List<Pair<Pair<String, String>, ViptelaPerformanceData>> sortedResults, TotalDataSortBy sortBy) {
        ValidationUtils.checkAllNull(sortedResults, sortBy);

        // Field order here defines the column positions that setFieldValues below must match: the
        // two sites, then a status/peak/average triple each for jitter, loss and round-trip delay.
        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryDataRecordset.addField(ViptelaReportHelperUtils.SRC_SITE_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.DST_SITE_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.JITTER_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_JITTER_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_JITTER_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.LOSS_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_LOSS_RATE_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.ROUND_TRIP_DELAY_STATUS_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_FIELD);
        summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_FIELD);
        RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

        // Each entry's key is the (source, destination) site pair and its value holds the three
        // metrics.
        for (Pair<Pair<String, String>, ViptelaPerformanceData> entry : sortedResults) {
            Pair<String, String> siteToSiteKey = entry.getFirst();
            String srcSite = siteToSiteKey.getFirst();
            String dstSite = siteToSiteKey.getSecond();
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            // Latency fills the round-trip delay columns.
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();
            // Values are positional and follow the addField order. Each metric's max goes into its
            // peak column and avg into its average column, and statuses are written as display
            // names.
            summaryDataRecordsetAppender.setFieldValues(srcSite, dstSite,
                    jitterStatusMetric.getStatus().getDisplayName(), jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(),
                    lossStatusMetric.getStatus().getDisplayName(), lossStatusMetric.getMax(), lossStatusMetric.getAvg(),
                    latencyStatusMetric.getStatus().getDisplayName(), latencyStatusMetric.getMax(), latencyStatusMetric.getAvg());
            // The row is appended only on commit(); without it the values set above would not be
            // written.
            summaryDataRecordsetAppender.commit();
        }

        // Rows are keyed by the fields named SrcSite and DstSite, so each site pair identifies one
        // row. The display schemas are added in the same order as the recordset fields.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("SrcSite", "DstSite")
                .addFieldDisplaySchema(ViptelaReportHelperUtils.SRC_SITE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.DST_SITE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.JITTER_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_JITTER_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_JITTER_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.LOSS_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_LOSS_RATE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_LOSS_RATE_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.ROUND_TRIP_DELAY_STATUS_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .addFieldDisplaySchema(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA)
                .build();
        List<AggregationResultsResource> resultsResources = parser.parse(summaryDataRecordset);
        // Only the first parsed resource is used; get(0) throws if the parser returns an empty
        // list.
        AggregationResultsResource resultsResource = resultsResources.get(0);
        // Tags the resource with the sort criterion it was built for, so the lists the parent
        // builds can be told apart.
        setDashboardKey(resultsResource, sortBy);
        return resultsResource;
    }

}
