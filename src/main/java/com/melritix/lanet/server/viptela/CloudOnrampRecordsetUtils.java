/*
 * Builds and post-processes in-memory recordsets for cloud onramp performance statistics. Each
 * create method defines the columns and, where it aggregates, an ascending primary index over its
 * key columns. The matching appender method names the aggregation applied to each metric column as
 * records are written. After appending, postProcessPerformanceRecordset derives averages and a
 * status label. postProcessHaloRecordset rolls rows keyed by site and application up into one row
 * per site. Both post-processing steps use getFlowStatus to map a score to a FlowStatus bucket.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melritix.lanet.server.rest.Viptela.ViptelaReportHelperUtils.*;

public class CloudOnrampRecordsetUtils {

    /**
     * Column names forming the primary index of the aggregation recordset;
     * createPerformanceAggregatingAppender names an aggregation for every other column it touches,
     * but none for these key columns.
     */
    private static final List<String> BASE_RECORDSET_KEYS = CollectionUtils.toImmutableList(
            "DeviceSerial",
            "Interface",
            "Application",
            "VPN",
            "ExitType"
    );

    /**
     * Time-series variant: the base columns plus the time column, with no primary index and no
     * Count column, so none of the aggregating appenders or post-processing here are built for it.
     */
    public static Recordset createNewPerformanceTSRecordset() {
        final Recordset recordset = createBasePerformanceRecordset();
        recordset.addField(TIME_FIELD);
        return recordset;
    }

    /**
     * Aggregation variant: adds Count, Site and ServiceProvider, which
     * createPerformanceAggregatingAppender fills, and indexes on BASE_RECORDSET_KEYS; Count must
     * be present because postProcessPerformanceRecordset divides by it.
     */
    public static Recordset createNewPerformanceAggregationRecordset() {
        final Recordset recordset = createBasePerformanceRecordset();
        recordset.addField(COUNT_FIELD);
        recordset.addField(SITE_FIELD);
        recordset.addField(SERVICE_PROVIDER_FIELD);
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                "CloudOnrampStats", BASE_RECORDSET_KEYS, true));
        return recordset;
    }

    /**
     * Shared columns: the five key columns plus the sum, peak and min metric columns; each caller
     * adds its own extra columns and index.
     */
    private static Recordset createBasePerformanceRecordset() {
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(DEVICE_SERIAL_FIELD);
        recordset.addField(INTERFACE_FIELD);
        recordset.addField(APPLICATION_FIELD);
        recordset.addField(VPN_ID_FIELD);
        recordset.addField(EXIT_TYPE_FIELD);
        recordset.addField(SUM_ROUND_TRIP_DELAY_FIELD);
        recordset.addField(PEAK_ROUND_TRIP_DELAY_FIELD);
        recordset.addField(SUM_LOSS_RATE_FIELD);
        recordset.addField(PEAK_LOSS_RATE_FIELD);
        recordset.addField(SUM_SCORE_FIELD);
        recordset.addField(MIN_SCORE_FIELD);
        return recordset;
    }

    /**
     * Writer for a recordset from createNewPerformanceAggregationRecordset: Site and
     * ServiceProvider take the first value, sums are built as doubles so they can later be divided
     * by Count, peaks keep the maximum, and MinScore keeps the lowest score seen.
     */
    public static RecordWriter createPerformanceAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        final Recordset.AggregatingRecordsetAppenderBuilder builder = recordset.createAggregatingAppender();
        builder.aggField("first", "Site");
        builder.aggField("first", "ServiceProvider");
        builder.aggField("sum", "SumRoundTripDelay", "double");
        builder.aggField("sum", "SumLossRate", "double");
        builder.aggField("sum", "SumScore", "double");
        builder.aggField("count", "Count");
        builder.aggField("max", "PeakRoundTripDelay");
        builder.aggField("max", "PeakLossRate");
        builder.aggField("min", "MinScore");
        return builder.build();
    }

    /**
     * Expects the sum, Count and MinScore columns to exist already; adds the average and status
     * columns, fills them in one update pass, and returns the same recordset it was given.
     */
    public static Recordset postProcessPerformanceRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        recordset.addField(AVG_ROUND_TRIP_DELAY_FIELD);
        recordset.addField(AVG_LOSS_RATE_FIELD);
        recordset.addField(AVG_SCORE_FIELD);
        recordset.addField(SCORE_STATUS_FIELD);

        // Each average is its sum divided by Count, e.g. SumRoundTripDelay 300.0 with Count 4
        // gives 75.0; ScoreStatus is the display name of getFlowStatus(MinScore), so a MinScore of
        // 6 yields the WARNING name.
        recordset.update()
                .set(AVG_ROUND_TRIP_DELAY_FIELD.getFieldName(),
                        "SumRoundTripDelay",
                        "Count",
                        (Double sumAvgLatency, Long count) -> sumAvgLatency / count.longValue())
                .set(AVG_LOSS_RATE_FIELD.getFieldName(),
                        "SumLossRate",
                        "Count",
                        (Double sumAvgLoss, Long count) -> sumAvgLoss / count.longValue())
                .set(AVG_SCORE_FIELD.getFieldName(),
                        "SumScore",
                        "Count",
                        (Double sumAvgVqoeScore, Long count) -> sumAvgVqoeScore / count.longValue())
                .set("ScoreStatus",
                        "MinScore",
                        (Long statusValue) -> getFlowStatus(statusValue).getDisplayName())
                .execute();
        return recordset;
    }

    /**
     * Popup rows are keyed only by site, service provider and application, so rows that differ
     * only in device, interface, VPN or exit type share one key.
     */
    public static Recordset createHaloPopupRecordset() {
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(SITE_FIELD);
        recordset.addField(SERVICE_PROVIDER_FIELD);
        recordset.addField(APPLICATION_FIELD);
        recordset.addField(SUM_ROUND_TRIP_DELAY_FIELD);
        recordset.addField(PEAK_ROUND_TRIP_DELAY_FIELD);
        recordset.addField(SUM_LOSS_RATE_FIELD);
        recordset.addField(PEAK_LOSS_RATE_FIELD);
        recordset.addField(SUM_SCORE_FIELD);
        recordset.addField(MIN_SCORE_FIELD);
        recordset.addField(COUNT_FIELD);
        recordset.setPrimaryIndex(
                IndexDef.createAscendingIndex(
                        "CloudOnrampHaloPopup",
                        Arrays.asList(
                                SITE_FIELD.getFieldName(),
                                SERVICE_PROVIDER_FIELD.getFieldName(),
                                APPLICATION_FIELD.getFieldName()),
                        true));
        return recordset;
    }

    /**
     * Same metric aggregations as the performance appender, but without the "first" aggregations,
     * because Site and ServiceProvider are key columns in the popup recordset.
     */
    public static RecordWriter createHaloPopupAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        final Recordset.AggregatingRecordsetAppenderBuilder builder = recordset.createAggregatingAppender();
        builder.aggField("sum", "SumRoundTripDelay", "double");
        builder.aggField("sum", "SumLossRate", "double");
        builder.aggField("sum", "SumScore", "double");
        builder.aggField("count", "Count");
        builder.aggField("max", "PeakRoundTripDelay");
        builder.aggField("max", "PeakLossRate");
        builder.aggField("min", "MinScore");
        return builder.build();
    }


    /**
     * Halo rows carry only the lowest score for each site and application key.
     */
    public static Recordset createHaloRecordset() {
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(SITE_FIELD);
        recordset.addField(APPLICATION_FIELD);
        recordset.addField(MIN_SCORE_FIELD);
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                "CloudOnrampHalo",
                Arrays.asList(
                        SITE_FIELD.getFieldName(),
                        APPLICATION_FIELD.getFieldName()),
                true));
        return recordset;
    }

    /**
     * Only MinScore is aggregated; Site and Application are the index columns.
     */
    public static RecordWriter createHaloAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        final Recordset.AggregatingRecordsetAppenderBuilder builder = recordset.createAggregatingAppender();
        builder.aggField("min", MIN_SCORE_FIELD.getFieldName());
        return builder.build();
    }

    /**
     * Reads every row of the input and writes into a new recordset indexed by Site alone, so the
     * output has one key per site.
     */
    public static Recordset postProcessHaloRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        final Recordset outRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        outRecordset.addField(SITE_FIELD);
        outRecordset.addField(MIN_SCORE_FIELD);
        outRecordset.addField(CRITICAL_COUNT_FIELD);
        outRecordset.addField(WARNING_COUNT_FIELD);
        outRecordset.addField(GOOD_COUNT_FIELD);
        outRecordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                "CloudOnrampHalo",
                Collections.singletonList("Site"),
                true));

        // For each site, MinScore keeps the lowest score and the three counters are count
        // aggregations fed by the loop below.
        final RecordWriter aggregatingAppender = outRecordset.createAggregatingAppender()
                .aggField("min", MIN_SCORE_FIELD.getFieldName())
                .aggField("count", CRITICAL_COUNT_FIELD.getFieldName())
                .aggField("count", WARNING_COUNT_FIELD.getFieldName())
                .aggField("count", GOOD_COUNT_FIELD.getFieldName())
                .build();

        // Each input row is one site and application pair; its MinScore decides which status
        // counter it feeds.
        final RecordsetCursor resultCursor = recordset.selectAll().execute().getResult();
        while (resultCursor.hasNext()) {
            resultCursor.next();
            final String siteName = resultCursor.getFieldValue("Site");

            aggregatingAppender.setFieldValue("Site", siteName);
            final Long worstStatusValue = resultCursor.getFieldValue(MIN_SCORE_FIELD.getFieldName());
            final FlowStatus worstFlowStatus = CloudOnrampRecordsetUtils.getFlowStatus(worstStatusValue);

            aggregatingAppender.setFieldValue(MIN_SCORE_FIELD.getFieldName(), worstStatusValue);
            // At most one counter is set per row: NO_DATA, which comes from a null MinScore, sets
            // none, e.g. applications scoring 3, 6 and 9 at one site feed one critical, one
            // warning and one good entry.
            switch (worstFlowStatus) {
                case CRITICAL:
                    aggregatingAppender.setFieldValue(CRITICAL_COUNT_FIELD.getFieldName(), 1L);
                    break;
                case WARNING:
                    aggregatingAppender.setFieldValue(WARNING_COUNT_FIELD.getFieldName(), 1L);
                    break;
                case NORMAL:
                    aggregatingAppender.setFieldValue(GOOD_COUNT_FIELD.getFieldName(), 1L);
                    break;
            }

            // Commits the row to outRecordset through the appender's aggregations.
            aggregatingAppender.commit();

        }

        return outRecordset;
    }

    /**
     * Null gives NO_DATA, 0 to 4 gives CRITICAL, 5 to 7 gives WARNING, and every other value,
     * including 8 and above and any negative score, gives NORMAL, e.g. 4 is CRITICAL, 5 is
     * WARNING, 8 is NORMAL.
     */
    public static FlowStatus getFlowStatus(Long score) {
        if (score != null) {
            if (score >= 0L && score < 5L)
                return FlowStatus.CRITICAL;
            else if (score >= 5L && score < 8L)
                return FlowStatus.WARNING;
            else return FlowStatus.NORMAL;
        }
        return FlowStatus.NO_DATA;
    }
}
