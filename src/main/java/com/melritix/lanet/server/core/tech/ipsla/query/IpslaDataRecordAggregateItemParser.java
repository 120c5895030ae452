/*
 * Turns IPSLA measurement data records into aggregate and time-series results for four probe
 * kinds: voice jitter, ICMP jitter, video and data application. Each process method first checks
 * that the record carries its key field and that IpslaDataRecordHealthItemParser.processError
 * returns false. It then feeds derived latency, loss, jitter or MOS values into the item's
 * aggregate values and passes them to IpslaDataRecordHealthItemParser.processThreshold with one of
 * three thresholder arrays built once in the constructor. The AggregateAndTimeSeries variants do
 * the same aggregation, then append one point per series stamped with the record's time. Items are
 * only added to and never reset, so processing several records into one item accumulates them.
 */
package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold.IpslaThresholderImpl;

import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

/**
 * Parser for IPSLA data record into {@link IpslaAggregateItem} and {@link IpslaTimeSeriesItem} item results.
 */
public class IpslaDataRecordAggregateItemParser {

    /**
     * Used only by the two public ICMP jitter methods, which log processing failures and swallow
     * them instead of throwing.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the single round-trip-time thresholder used for data application records. Its one slot
     * matches the one-element value array built in processDataAppAggregate and its time-series
     * variant.
     */
    private final IpslaThresholderImpl[] dataAppThresholder;
    /**
     * Holds only the MOS thresholder, which is built with the extra true flag. The voice methods
     * pass it a one-element array holding the scaled MOS.
     */
    private final IpslaThresholderImpl[] voiceThresholder;
    /**
     * Order is latency, loss, jitter. The video and ICMP jitter methods build their value arrays
     * in this same order, so reordering either side would check each value against the wrong
     * threshold.
     */
    private final IpslaThresholderImpl[] videoThresholder;

    /**
     * Delegates with a default-constructed IpslaThresholdSettings, so thresholds come from
     * whatever defaults that class supplies.
     */
    public IpslaDataRecordAggregateItemParser() {
        this(new IpslaThresholdSettings());
    }

    public IpslaDataRecordAggregateItemParser(IpslaThresholdSettings ipslaThresholdSettings) {
        // Rejects null settings before any threshold is read from them.
        ValidationUtils.checkNull(ipslaThresholdSettings);
        // Thresholders are created once here and shared by every record this parser handles.
        IpslaThresholderImpl rttThresholder = new IpslaThresholderImpl(ipslaThresholdSettings.getDataAppRtt());
        IpslaThresholderImpl mosThresholder = new IpslaThresholderImpl(ipslaThresholdSettings.getVoiceMos(), true);
        IpslaThresholderImpl latencyThresholder = new IpslaThresholderImpl(ipslaThresholdSettings.getVideoLatency());
        IpslaThresholderImpl lossThresholder = new IpslaThresholderImpl(ipslaThresholdSettings.getVideoLoss());
        IpslaThresholderImpl jitterThresholder = new IpslaThresholderImpl(ipslaThresholdSettings.getVideoJitter());
        this.dataAppThresholder = new IpslaThresholderImpl[]{rttThresholder};
        this.voiceThresholder = new IpslaThresholderImpl[]{mosThresholder};
        this.videoThresholder = new IpslaThresholderImpl[]{latencyThresholder, lossThresholder, jitterThresholder};
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that replaces an element changes
     * the thresholds used by later calls; the voice and video getters behave the same way.
     */
    public IpslaThresholderImpl[] getDataAppThresholder() {
        return this.dataAppThresholder;
    }

    public IpslaThresholderImpl[] getVoiceThresholder() {
        return this.voiceThresholder;
    }

    public IpslaThresholderImpl[] getVideoThresholder() {
        return this.videoThresholder;
    }

    /**
     * Parses given data record and fills it within given voice aggregate data item.
     *
     * @param dr            Data record.
     * @param aggregateItem Data item to fill.
     * @throws InvalidDataException  If an error occurred.
     * @throws NoSuchFieldException  If an error occurred.
     */
    public void processVoiceAggregate(DataRecord dr, IpslaAggregateItem aggregateItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(aggregateItem);

        // The source-to-destination sum is read with the OrNull variant and serves as the presence
        // test. A record without it is skipped entirely, and because of the short-circuit,
        // processError is then never called for that record.
        UnsignedInteger latencyField = dr.readFieldValueOrNull(RTT_MON_LATEST_JITTER_OW_SUM_SD);
        if (latencyField != null && !IpslaDataRecordHealthItemParser.processError(dr, aggregateItem)) {

            // The remaining fields are read with readFieldValue. If one of these reads throws, any
            // aggregates applied before it stay in the item.
            Integer numRtt = dr.readFieldValue(RTT_MON_LATEST_JITTER_NUM_OW).getUnsignedValue();
            Integer rttSumSd = latencyField.getUnsignedValue();
            Integer rttSumDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_OW_SUM_DS).getUnsignedValue();

            // Latency is the sum divided by the sample count, done in float so fractions survive:
            // sums 250 and 270 over 4 samples give 62.5 and 67.5. With zero samples, both latency
            // aggregates are left untouched rather than dividing by zero.
            if (numRtt > 0) {
                aggregateItem.getLatencySDValue().aggregate(rttSumSd.floatValue() / numRtt);
                aggregateItem.getLatencyDSValue().aggregate(rttSumDs.floatValue() / numRtt);
            }

            // Loss and average jitter are aggregated as read, with no per-sample division.
            Integer lossSd = dr.readFieldValue(RTT_MON_LATEST_JITTER_PACKET_LOSS_SD).getUnsignedValue();
            aggregateItem.getLossSDValue().aggregate(lossSd.floatValue());

            Integer lossDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_PACKET_LOSS_DS).getUnsignedValue();
            aggregateItem.getLossDSValue().aggregate(lossDs.floatValue());

            Integer jitterSd = dr.readFieldValue(RTT_MON_LATEST_JITTER_AVG_JITTER_SD).getUnsignedValue();
            aggregateItem.getJitterSDValue().aggregate(jitterSd.floatValue());

            Integer jitterDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_AVG_JITTER_DS).getUnsignedValue();
            aggregateItem.getJitterDSValue().aggregate(jitterDs.floatValue());

            // MOS is read as a plain Integer and scaled down by 100, so a stored 435 aggregates as
            // 4.35.
            Integer mos = dr.readFieldValue(RTT_MON_LATEST_JITTER_MOS);
            Float mosValue = (float) mos / 100f;
            aggregateItem.getMosValue().aggregate(mosValue);

            // The scaled MOS, not the raw integer, is what the voice thresholder compares.
            IpslaDataRecordHealthItemParser.processThreshold(this.voiceThresholder, new Float[]{mosValue}, aggregateItem);

        }

    }

    /**
     * Parses given data record and fills it within given voice aggregate and time series data item.
     *
     * @param dr             Data record.
     * @param timeSeriesItem Data item result.
     * @throws InvalidDataException If an error occurred.
     * @throws NoSuchFieldException If an error occurred.
     */
    public void processVoiceAggregateAndTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(timeSeriesItem);

        // The gate and aggregation are the same as in processVoiceAggregate, so aggregates land on
        // the item before any series points are added.
        UnsignedInteger latencyField = dr.readFieldValueOrNull(RTT_MON_LATEST_JITTER_OW_SUM_SD);
        if (latencyField != null && !IpslaDataRecordHealthItemParser.processError(dr, timeSeriesItem)) {

            Integer numRtt = dr.readFieldValue(RTT_MON_LATEST_JITTER_NUM_OW).getUnsignedValue();
            Integer rttSumSd = latencyField.getUnsignedValue();
            Integer rttSumDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_OW_SUM_DS).getUnsignedValue();

            if (numRtt > 0) {
                timeSeriesItem.getLatencySDValue().aggregate(rttSumSd.floatValue() / numRtt);
                timeSeriesItem.getLatencyDSValue().aggregate(rttSumDs.floatValue() / numRtt);
            }

            Integer lossSd = dr.readFieldValue(RTT_MON_LATEST_JITTER_PACKET_LOSS_SD).getUnsignedValue();
            timeSeriesItem.getLossSDValue().aggregate(lossSd.floatValue());

            Integer lossDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_PACKET_LOSS_DS).getUnsignedValue();
            timeSeriesItem.getLossDSValue().aggregate(lossDs.floatValue());

            Integer jitterSd = dr.readFieldValue(RTT_MON_LATEST_JITTER_AVG_JITTER_SD).getUnsignedValue();
            timeSeriesItem.getJitterSDValue().aggregate(jitterSd.floatValue());

            Integer jitterDs = dr.readFieldValue(RTT_MON_LATEST_JITTER_AVG_JITTER_DS).getUnsignedValue();
            timeSeriesItem.getJitterDSValue().aggregate(jitterDs.floatValue());

            Integer mos = dr.readFieldValue(RTT_MON_LATEST_JITTER_MOS);
            Float mosValue = (float) mos / 100f;
            timeSeriesItem.getMosValue().aggregate(mosValue);

            IpslaDataRecordHealthItemParser.processThreshold(this.voiceThresholder, new Float[]{mosValue}, timeSeriesItem);

            // Every series point from this record shares the record's own timestamp, taken as
            // epoch milliseconds.
            Date date = new Date(dr.getTimeMillis());

            Collection<IpslaTimeSeriesPoint> latencySdItems = timeSeriesItem.getLatencySDTimeSeries();
            Collection<IpslaTimeSeriesPoint> latencyDsItems = timeSeriesItem.getLatencyDSTimeSeries();
            Collection<IpslaTimeSeriesPoint> jitterSdItems = timeSeriesItem.getJitterSDTimeSeries();
            Collection<IpslaTimeSeriesPoint> jitterDsItems = timeSeriesItem.getJitterDSTimeSeries();
            Collection<IpslaTimeSeriesPoint> lossSdItems = timeSeriesItem.getLossSDTimeSeries();
            Collection<IpslaTimeSeriesPoint> lossDsItems = timeSeriesItem.getLossDSTimeSeries();
            Collection<IpslaTimeSeriesPoint> mosItems = timeSeriesItem.getMosTimeSeries();

            // With zero samples, the latency series still get a date-only point. Every series
            // therefore gains exactly one point per accepted record and the series stay aligned by
            // time.
            if (numRtt > 0) {
                latencySdItems.add(new IpslaTimeSeriesPoint(date, rttSumSd.floatValue() / numRtt));
                latencyDsItems.add(new IpslaTimeSeriesPoint(date, rttSumDs.floatValue() / numRtt));
            } else {
                latencySdItems.add(new IpslaTimeSeriesPoint(date));
                latencyDsItems.add(new IpslaTimeSeriesPoint(date));
            }

            jitterSdItems.add(new IpslaTimeSeriesPoint(date, jitterSd.floatValue()));
            jitterDsItems.add(new IpslaTimeSeriesPoint(date, jitterDs.floatValue()));
            lossSdItems.add(new IpslaTimeSeriesPoint(date, lossSd.floatValue()));
            lossDsItems.add(new IpslaTimeSeriesPoint(date, lossDs.floatValue()));
            // Recomputes the same divided-by-100 MOS that was used for the aggregate.
            mosItems.add(new IpslaTimeSeriesPoint(date, (float) mos / 100f));

            // Writing each collection back through its setter makes the item hold the extended
            // collection, whatever the getter returned.
            timeSeriesItem.setLatencySDTimeSeries(latencySdItems);
            timeSeriesItem.setLatencyDSTimeSeries(latencyDsItems);
            timeSeriesItem.setJitterSDTimeSeries(jitterSdItems);
            timeSeriesItem.setJitterDSTimeSeries(jitterDsItems);
            timeSeriesItem.setLossSDTimeSeries(lossSdItems);
            timeSeriesItem.setLossDSTimeSeries(lossDsItems);
            timeSeriesItem.setMosTimeSeries(mosItems);

        }

    }

    //<editor-fold defaultstate="collapsed" desc="icmp jitter">

    /**
     * Parses given data record and fills it within given icmp jitter aggregate data item.
     *
     * @param dr            Data record.
     * @param aggregateItem Data item to fill.
     */
    public void processIcmpJitterAggregate(DataRecord dr, IpslaAggregateItem aggregateItem) {
        // Unlike the voice methods, any exception here is caught and logged, so a bad record is
        // dropped without reaching the caller. Passing false keeps time series untouched even when
        // the item is an IpslaTimeSeriesItem.
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(aggregateItem);
        try {
            this.processIcmpJitterAggregateAndTimeSeries(dr, aggregateItem, false);
        } catch (Exception ex) {
            LOGGER.error("Failed to process icmp jitter data record for aggregate result.", ex);
        }
    }

    /**
     * Parses given data record and fills it within given icmp jitter aggregate data and time series item.
     *
     * @param dr             Data record.
     * @param timeSeriesItem Data item result to fill.
     */
    public void processIcmpJitterAggregateAndTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem) {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(timeSeriesItem);
        try {
            // Passes true so the shared routine also appends series points.
            this.processIcmpJitterAggregateAndTimeSeries(dr, timeSeriesItem, true);
        } catch (Exception ex) {
            LOGGER.error("Failed to process icmp jitter data record for time series result.", ex);
        }
    }

    /**
     * Holds the shared body for both ICMP jitter entry points. IpslaTimeSeriesItem is accepted
     * where IpslaAggregateItem is declared, which lets one routine serve both callers.
     */
    private void processIcmpJitterAggregateAndTimeSeries(DataRecord dr, IpslaAggregateItem aggregateItem, boolean includeTimeSeries) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(aggregateItem);

        UnsignedInteger latencyField = dr.readFieldValueOrNull(RTT_MON_LATEST_ICMP_JITTER_OW_SUM_SD);
        if (latencyField != null && !IpslaDataRecordHealthItemParser.processError(dr, aggregateItem)) {

            // Values are read straight into float, so the divisions below are float divisions
            // without explicit conversion: a sum of 90 over 4 samples gives 22.5.
            float numRtt = dr.readFieldValue(RTT_MON_LATEST_ICMP_JITTER_NUM_OW).getUnsignedValue();
            float rttSumSd = latencyField.getUnsignedValue();
            float rttSumDs = dr.readFieldValue(RTT_MON_LATEST_ICMP_JITTER_OW_SUM_DS).getUnsignedValue();

            // With zero samples, the latency aggregates are skipped, but the threshold call below
            // still runs and receives the raw source-to-destination sum in its latency slot.
            if (numRtt > 0f) {
                aggregateItem.getLatencySDValue().aggregate(rttSumSd / numRtt);
                aggregateItem.getLatencyDSValue().aggregate(rttSumDs / numRtt);
            }

            // ICMP jitter has one loss counter. It goes into the direction-less loss value rather
            // than the SD and DS loss values the voice methods fill.
            float loss = dr.readFieldValue(RTT_MON_LATEST_ICMP_JITTER_PKT_LOSS).getUnsignedValue();
            aggregateItem.getLossValue().aggregate(loss);

            float jitterSd = dr.readFieldValue(RTT_MON_LATEST_ICMP_JITTER_AVG_SDJ).getUnsignedValue();
            aggregateItem.getJitterSDValue().aggregate(jitterSd);

            float jitterDs = dr.readFieldValue(RTT_MON_LATEST_ICMP_JITTER_AVG_DSJ).getUnsignedValue();
            aggregateItem.getJitterDSValue().aggregate(jitterDs);

            // The array order must stay latency, loss, jitter to match videoThresholder. The
            // latency slot receives the source-to-destination per-sample average.
            IpslaDataRecordHealthItemParser.processThreshold(this.videoThresholder, new Float[]{numRtt > 0f ? rttSumSd / numRtt : rttSumSd, loss, jitterSd}, aggregateItem);

            // Series are written only when the caller asked for them and the item can hold them.
            // The instanceof test guards the cast below.
            if (includeTimeSeries && (aggregateItem instanceof IpslaTimeSeriesItem)) {

                Date date = new Date(dr.getTimeMillis());

                IpslaTimeSeriesItem timeSeriesItem = (IpslaTimeSeriesItem) aggregateItem;
                Collection<IpslaTimeSeriesPoint> latencySdItems = timeSeriesItem.getLatencySDTimeSeries();
                Collection<IpslaTimeSeriesPoint> latencyDsItems = timeSeriesItem.getLatencyDSTimeSeries();
                Collection<IpslaTimeSeriesPoint> jitterSdItems = timeSeriesItem.getJitterSDTimeSeries();
                Collection<IpslaTimeSeriesPoint> jitterDsItems = timeSeriesItem.getJitterDSTimeSeries();
                Collection<IpslaTimeSeriesPoint> lossItems = timeSeriesItem.getLossTimeSeries();

                // As for voice, zero samples yield date-only latency points so that all five
                // series stay aligned.
                if (numRtt > 0f) {
                    latencySdItems.add(new IpslaTimeSeriesPoint(date, rttSumSd / numRtt));
                    latencyDsItems.add(new IpslaTimeSeriesPoint(date, rttSumDs / numRtt));
                } else {
                    latencySdItems.add(new IpslaTimeSeriesPoint(date));
                    latencyDsItems.add(new IpslaTimeSeriesPoint(date));
                }

                jitterSdItems.add(new IpslaTimeSeriesPoint(date, jitterSd));
                jitterDsItems.add(new IpslaTimeSeriesPoint(date, jitterDs));
                lossItems.add(new IpslaTimeSeriesPoint(date, loss));

                timeSeriesItem.setLatencySDTimeSeries(latencySdItems);
                timeSeriesItem.setLatencyDSTimeSeries(latencyDsItems);
                timeSeriesItem.setJitterSDTimeSeries(jitterSdItems);
                timeSeriesItem.setJitterDSTimeSeries(jitterDsItems);
                timeSeriesItem.setLossTimeSeries(lossItems);

            }

        }

    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="video">

    /**
     * Parses given data record and fills it within given video aggregate data item.
     *
     * @param dr            Data record.
     * @param aggregateItem Data item to fill.
     * @throws InvalidDataException If an error occurred.
     * @throws NoSuchFieldException If an error occurred.
     */
    public void processVideoAggregate(DataRecord dr, IpslaAggregateItem aggregateItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(aggregateItem);

        // The one-way source-to-destination average is both the presence test and the latency. It
        // is already an average, so no division by a sample count is done.
        UnsignedInteger latencyField = dr.readFieldValueOrNull(IPSLA_LATEST_VIDEO_OW_AVG_SD);
        if (latencyField != null && !IpslaDataRecordHealthItemParser.processError(dr, aggregateItem)) {

            Integer latencySd = latencyField.getUnsignedValue();
            aggregateItem.getLatencySDValue().aggregate(latencySd.floatValue());

            // The IA_JITTER_OUT field feeds the SD jitter value. Only source-to-destination
            // aggregates are filled for video records.
            Integer jitterSd = dr.readFieldValue(IPSLA_LATEST_VIDEO_IA_JITTER_OUT).getUnsignedValue();
            aggregateItem.getJitterSDValue().aggregate(jitterSd.floatValue());

            Integer lossSd = dr.readFieldValue(IPSLA_LATEST_VIDEO_PACKET_LOSS_SD).getUnsignedValue();
            aggregateItem.getLossSDValue().aggregate(lossSd.floatValue());

            // Values are passed in the latency, loss, jitter order of videoThresholder, even
            // though they were read in latency, jitter, loss order.
            IpslaDataRecordHealthItemParser.processThreshold(this.videoThresholder, new Float[]{latencySd.floatValue(), lossSd.floatValue(), jitterSd.floatValue()}, aggregateItem);

        }

    }

    /**
     * Parses given data record and fills it within given video aggregate and time series data item.
     *
     * @param dr             Data record.
     * @param timeSeriesItem Data item result.
     * @throws InvalidDataException If an error occurred.
     * @throws NoSuchFieldException If an error occurred.
     */
    public void processVideoAggregateAndTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(timeSeriesItem);

        UnsignedInteger latencyField = dr.readFieldValueOrNull(IPSLA_LATEST_VIDEO_OW_AVG_SD);
        // The same gate and aggregation as processVideoAggregate, followed by one point per video
        // series.
        if (latencyField != null && !IpslaDataRecordHealthItemParser.processError(dr, timeSeriesItem)) {

            Integer latencySd = latencyField.getUnsignedValue();
            timeSeriesItem.getLatencySDValue().aggregate(latencySd.floatValue());

            Integer jitterSd = dr.readFieldValue(IPSLA_LATEST_VIDEO_IA_JITTER_OUT).getUnsignedValue();
            timeSeriesItem.getJitterSDValue().aggregate(jitterSd.floatValue());

            Integer lossSd = dr.readFieldValue(IPSLA_LATEST_VIDEO_PACKET_LOSS_SD).getUnsignedValue();
            timeSeriesItem.getLossSDValue().aggregate(lossSd.floatValue());

            IpslaDataRecordHealthItemParser.processThreshold(this.videoThresholder, new Float[]{latencySd.floatValue(), lossSd.floatValue(), jitterSd.floatValue()}, timeSeriesItem);

            Date date = new Date(dr.getTimeMillis());

            Collection<IpslaTimeSeriesPoint> latencyItems = timeSeriesItem.getLatencySDTimeSeries();
            Collection<IpslaTimeSeriesPoint> jitterItems = timeSeriesItem.getJitterSDTimeSeries();
            Collection<IpslaTimeSeriesPoint> lossItems = timeSeriesItem.getLossSDTimeSeries();

            // Points are built from the Integer values directly, whereas the voice and ICMP points
            // pass float values.
            latencyItems.add(new IpslaTimeSeriesPoint(date, latencySd));
            jitterItems.add(new IpslaTimeSeriesPoint(date, jitterSd));
            lossItems.add(new IpslaTimeSeriesPoint(date, lossSd));

            timeSeriesItem.setLatencySDTimeSeries(latencyItems);
            timeSeriesItem.setJitterSDTimeSeries(jitterItems);
            timeSeriesItem.setLossSDTimeSeries(lossItems);

        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="data app">

    /**
     * Parses given data record and fills it within given data aggregate data item.
     *
     * @param dr            Data record.
     * @param aggregateItem Data item to fill.
     * @throws InvalidDataException If an error occurred.
     * @throws NoSuchFieldException If an error occurred.
     */
    public void processDataAppAggregate(DataRecord dr, IpslaAggregateItem aggregateItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(aggregateItem);

        // Here processError runs first and the completion-time field is checked second.
        // processError is therefore called for every record, including those later skipped for
        // lacking the field, while the voice, ICMP and video methods check their field first.
        if (!IpslaDataRecordHealthItemParser.processError(dr, aggregateItem) && dr.hasInfoElementId(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {

            // Operation completion time is taken as latency without scaling and recorded in the SD
            // latency value only.
            Integer rtt = dr.readFieldValue(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME).getUnsignedValue();
            aggregateItem.getLatencySDValue().aggregate(rtt.floatValue());
            IpslaDataRecordHealthItemParser.processThreshold(this.dataAppThresholder, new Float[]{rtt.floatValue()}, aggregateItem);

        }

    }

    /**
     * Parses given data record and fills it within given data aggregate and time series data item.
     *
     * @param dr             Data record.
     * @param timeSeriesItem Data item result.
     * @throws InvalidDataException If an error occurred.
     * @throws NoSuchFieldException If an error occurred.
     */
    public void processDataAppAggregateAndTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem) throws InvalidDataException, NoSuchFieldException {

        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(timeSeriesItem);

        // As in processDataAppAggregate, a record without the completion time field is skipped.
        if (!IpslaDataRecordHealthItemParser.processError(dr, timeSeriesItem) && dr.hasInfoElementId(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {

            Integer rtt = dr.readFieldValue(RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME).getUnsignedValue();
            timeSeriesItem.getLatencySDValue().aggregate(rtt.floatValue());

            IpslaDataRecordHealthItemParser.processThreshold(this.dataAppThresholder, new Float[]{rtt.floatValue()}, timeSeriesItem);

            // One point per accepted record is appended to the SD latency series, stamped with the
            // record's time; no other series is touched.
            Date date = new Date(dr.getTimeMillis());
            Collection<IpslaTimeSeriesPoint> latencyItems = timeSeriesItem.getLatencySDTimeSeries();
            latencyItems.add(new IpslaTimeSeriesPoint(date, rtt));
            timeSeriesItem.setLatencySDTimeSeries(latencyItems);

        }

    }

    //</editor-fold>

}
