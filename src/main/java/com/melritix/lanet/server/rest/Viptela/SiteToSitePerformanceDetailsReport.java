/*
 * Builds a REST aggregation table of performance between two sites, broken down per SLA class and
 * source service provider. execute reads the date range and the two site parameters that
 * getRequiredParameterTypes declares and getRequiredValidators checks. It builds a BFD data filter
 * with both sites on each side and asks the BFD manager for data grouped by its site-to-site
 * detail aggregator. parseResults turns the resulting map into one recordset row per key and hands
 * the recordset to a table parser, which produces the returned resources.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SitePairValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.InvalidFilterException;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;
import com.melritix.lanet.server.viptela.dto.SiteToSiteSpSlaClassKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * The typed result is a map from source site, destination site, source service provider and SLA
 * class to that combination's performance data; execute produces it and parseResults consumes it.
 */
public class SiteToSitePerformanceDetailsReport extends AbstractTypedRestReport<Map<SiteToSiteSpSlaClassKey, ViptelaPerformanceData>> {

    /**
     * Supplies both the performance data and the aggregator that groups it.
     */
    private final ViptelaBfdManager viptelaBfdManager;

    /**
     * Used only to build the SitePairValidator.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    @Override
    protected void cancel() {
        // Do nothing; nothing complex to clean up.
    }

    public SiteToSitePerformanceDetailsReport(final ViptelaBfdManager viptelaBfdManager, final UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(new Object[] {viptelaBfdManager, userDefinedEntityProperties});

        this.viptelaBfdManager = viptelaBfdManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Aggregation is the only chart type. The same list is handed to ExecutionTypeValidator,
        // so changing it also changes which execution types pass validation.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps the five parameter types in the order they are added and drops any
        // duplicate.
        final Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.SITE_A);
        queryParameterTypes.add(QueryParameterType.SITE_B);

        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> requiredValidators = new ArrayList<>();

        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        // Site A and site B are checked together as a pair, using the entity properties held by
        // this report.
        requiredValidators.add(new SitePairValidator(userDefinedEntityProperties));

        return requiredValidators;
    }

    @Override
    protected Map<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);

        // These two values are used only to fill the filter's site sets, so their order does not
        // matter here.
        String firstSite = getValue(QueryParameterType.SITE_A);
        String secondSite = getValue(QueryParameterType.SITE_B);

        // Get the validated start/end time
        final long validatedStartTime = startDate.getTime();
        final long validatedEndTime = endDate.getTime();

        // Both sites go into the source set and into the destination set, so the filter is built
        // the same way whichever site is A. For example, A=X and B=Y give source {X,Y} and
        // destination {X,Y}. If the two sites are equal, each set holds one entry.
        final Set<String> srcSites = new HashSet<String>();
        srcSites.add(firstSite);
        srcSites.add(secondSite);

        final Set<String> dstSites = new HashSet<String>();
        dstSites.add(secondSite);
        dstSites.add(firstSite);

        // Only the site sets are given; the other three filter arguments are passed as null.
        final ViptelaBfdDataFilter filter = new ViptelaBfdDataFilter(srcSites, dstSites, null, null, null);

        try {
            // The start and end times are passed as epoch milliseconds from the validated dates.
            // The map the manager returns is handed back unchanged.
            return viptelaBfdManager.getPerformanceData(validatedStartTime, validatedEndTime, filter, viptelaBfdManager.getRecordAggregators().getSiteToSiteDetailAggregator());
        } catch (InvalidFilterException e) {
            // A filter the sites cannot resolve is the client's error: 400 Bad Request.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        } catch (Exception e) {
            // Any other failure during the fetch, including a runtime one, reaches the client as
            // 500 Internal Server Error. The exception message is used for both message arguments.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> results) {
        // A null result yields an empty list rather than a table with no rows.
        if (results != null) {
            // The fields are added in exactly the order of the positional value array written
            // below. Reordering either side shifts values into the wrong columns.
            final Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            summaryDataRecordset.addField(ViptelaReportHelperUtils.SRC_SITE_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.DST_SITE_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.SRC_SERVICE_PROVIDER_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.GROUP_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.STATUS_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.JITTER_STATUS_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_JITTER_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_JITTER_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.LOSS_STATUS_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_LOSS_RATE_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_LOSS_RATE_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.ROUND_TRIP_DELAY_STATUS_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.PEAK_ROUND_TRIP_DELAY_FIELD);
            summaryDataRecordset.addField(ViptelaReportHelperUtils.AVG_ROUND_TRIP_DELAY_FIELD);

            // Each row is filled through this appender and only becomes part of the recordset when
            // committed.
            final RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

            // Add the records to the table using the Parser.
            for (Map.Entry<SiteToSiteSpSlaClassKey, ViptelaPerformanceData> entry : results.entrySet()) {
                final SiteToSiteSpSlaClassKey classKey = entry.getKey();
                final String srcSite = classKey.getSourceSite();
                final String dstSite = classKey.getDestinationSite();
                final String srcSp = classKey.getSrcServiceProvider();
                // The SLA class name fills the group column.
                final String className = classKey.getSlaClassName();
                // The overall status and each metric's status are written as display names rather
                // than enum values.
                final String status = entry.getValue().getStatus().getDisplayName();
                final ViptelaStatusMetric jitterStatusMetric = entry.getValue().getJitter();
                final ViptelaStatusMetric lossStatusMetric = entry.getValue().getLoss();
                final ViptelaStatusMetric latencyStatusMetric = entry.getValue().getLatency();

                // Fourteen values, in field order: source site, destination site, source provider,
                // group and overall status. Then status, peak and average follow for jitter, for
                // loss, and for latency, which fills the round-trip delay columns.
                summaryDataRecordsetAppender.setFieldValues(new Object[] {srcSite, dstSite, srcSp, className, status, jitterStatusMetric.getStatus().getDisplayName(), jitterStatusMetric.getMax(), jitterStatusMetric.getAvg(), lossStatusMetric.getStatus().getDisplayName(), lossStatusMetric.getMax(), lossStatusMetric.getAvg(),
                        latencyStatusMetric.getStatus().getDisplayName(), latencyStatusMetric.getMax(), latencyStatusMetric.getAvg()});

                // The row is committed before the next map entry overwrites the appender's values.
                summaryDataRecordsetAppender.commit();
            }

            // Rows are keyed by the literal names of source site, destination site, source service
            // provider and group. Display schemas are added for the site, provider and twelve
            // metric fields, but not for the group or overall status fields.
            final RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                    .keyFields("SrcSite", "DstSite", "SrcServiceProvider", "Group")
                    .addFieldDisplaySchema(ViptelaReportHelperUtils.SRC_SITE_DISPLAY_SCHEMA)
                    .addFieldDisplaySchema(ViptelaReportHelperUtils.DST_SITE_DISPLAY_SCHEMA)
                    .addFieldDisplaySchema(ViptelaReportHelperUtils.SRC_SERVICE_PROVIDER_AS_SERVICE_PROVIDER_DISPLAY_SCHEMA)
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

            // The parser converts the filled recordset into the resources returned to the client.
            return parser.parse(summaryDataRecordset);
        } else {
            return Collections.emptyList();
        }
    }
}
