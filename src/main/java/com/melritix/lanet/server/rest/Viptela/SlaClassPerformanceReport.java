/*
 * Builds a table report of per-SLA-class BFD performance (jitter, loss and round-trip delay) over
 * a requested time window. The execute method asks the injected BFD manager for a map from SLA
 * class name to performance data, and parseResults turns that map into table resources. It sorts
 * the entries, writes one recordset row per class with a status, peak and average for each metric,
 * and passes the recordset to a table parser keyed on the group column. The manager is the only
 * state the report holds.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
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

import static com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils.*;

public class SlaClassPerformanceReport extends AbstractTypedRestReport<Map<String, ViptelaPerformanceData>>
{
    /**
     * Sole data source for execute; the constructor passes it to ValidationUtils.checkNull before
     * storing it.
     */
    private final ViptelaBfdManager viptelaBfdManager;

    public SlaClassPerformanceReport(ViptelaBfdManager viptelaBfdManager)
    {
        ValidationUtils.checkNull(viptelaBfdManager);
        this.viptelaBfdManager = viptelaBfdManager;
    }

    /**
     * Left empty: execute makes one call to the manager and keeps no handle that could be stopped.
     */
    @Override
    protected void cancel()
    {
    }

    @Override
    public List<ChartType> getSupportedChartTypes()
    {
        // This list is also handed to ExecutionTypeValidator, so adding a chart type here widens
        // what that validator accepts.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes()
    {
        // LinkedHashSet keeps insertion order, so the parameter types are returned in the order
        // listed.
        Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.TOTAL_DATA_SORT_BY);

        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators()
    {
        List<ParameterValidator> requiredValidators = new ArrayList<>();

        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        // Checks the sort key that parseResults later reads from TOTAL_DATA_SORT_BY.
        requiredValidators.add(VIPTELA_SORT_BY_VALIDATOR);

        return requiredValidators;
    }

    @Override
    protected Map<String, ViptelaPerformanceData> execute()
    {
        // getTime is called on both dates, so both parameters must hold a value by the time
        // execute runs.
        Date startTime = getValue(QueryParameterType.START_DATE);
        Date endTime = getValue(QueryParameterType.END_DATE);
        return viptelaBfdManager.getSlaClassPerformanceData(startTime.getTime(), endTime.getTime(), null);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<String, ViptelaPerformanceData> results)
    {
        ValidationUtils.checkNull(results);

        // getSortedLimitedResults returns name/data pairs in order, and the table rows follow that
        // order.
        TotalDataSortBy sortBy = this.getValue(QueryParameterType.TOTAL_DATA_SORT_BY);
        List<Pair<String, ViptelaPerformanceData>> sortedResults =
                getSortedLimitedResults(results, sortBy);

        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        // The value array written for each row uses this same field order, so adding or moving a
        // field means changing both.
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

        for (Pair<String, ViptelaPerformanceData> entry : sortedResults)
        {
            String slaClassName = entry.getFirst();

            // Jitter, loss and latency, and each metric's status, are dereferenced without checks,
            // so every performance entry must carry all three metrics with a status.
            ViptelaStatusMetric jitterStatusMetric = entry.getSecond().getJitter();
            ViptelaStatusMetric lossStatusMetric = entry.getSecond().getLoss();
            // Latency fills the round-trip delay columns.
            ViptelaStatusMetric latencyStatusMetric = entry.getSecond().getLatency();

            // For each metric, the status goes in as its display name string, the max value into
            // the peak column and the average into the average column.
            summaryDataRecordsetAppender.setFieldValues(new Object[]{
                    slaClassName,
                    jitterStatusMetric.getStatus().getDisplayName(),
                    jitterStatusMetric.getMax(),
                    jitterStatusMetric.getAvg(),
                    lossStatusMetric.getStatus().getDisplayName(),
                    lossStatusMetric.getMax(),
                    lossStatusMetric.getAvg(),
                    latencyStatusMetric.getStatus().getDisplayName(),
                    latencyStatusMetric.getMax(),
                    latencyStatusMetric.getAvg()
            });

            // Each row is committed before the next set of values is written; with an empty result
            // map the recordset keeps its fields and has no rows.
            summaryDataRecordsetAppender.commit();
        }

        // The key is the literal "Group" rather than GROUP_FIELD, and the display schemas follow
        // the same order as the nine non-key fields.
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
                .addFieldDisplaySchema(AVG_ROUND_TRIP_DELAY_DISPLAY_SCHEMA).build();

        // The parsed table resources are the report's output for the aggregation chart type.
        return parser.parse(summaryDataRecordset);
    }
}
