/*
 * Turns per-path BFD time series into availability summaries and keeps only the paths whose total
 * time in violation reaches a given duration. The constructor reads each key's list from a
 * SrcSiteSpToDstSitePerformanceResult and passes it to calculateAvailabilityFromSeries. That
 * method classifies every point as up or down through isOverThreshold, and the surviving entries
 * go into an immutable map. The thresholds are fields because isOverThreshold reads them, so they
 * must be assigned before any series is processed.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.viptela.ViptelaStatusMetric;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SrcSiteSpToDstSitePerformanceDto {
    /**
     * Every data point adds exactly this many milliseconds (300000) to up or down time, whatever
     * its timestamp; gaps or overlaps between timestamps are not measured.
     */
    private final Long BIN_DURATION = Duration.ofMinutes(5).toMillis();
    private final ImmutableMap<SrcSiteSpToDstSiteKey, SiteToSiteAvailabilityEntry> srcSiteSpToDstSitePerformanceMap;
    private final Integer packetLossRateThreshold;
    private final Long jitterMsThreshold;
    private final Long delayMsThreshold;

    public SrcSiteSpToDstSitePerformanceDto(SrcSiteSpToDstSitePerformanceResult srcSiteSpToDstSitePerformanceResult,
                                            Integer packetLossRateThreshold, Long jitterMsThreshold, Long delayMsThreshold,
                                            Duration violationDurationThreshold
    ) throws InvalidParametersException {
        ValidationUtils.checkNull(srcSiteSpToDstSitePerformanceResult);
        ValidationUtils.checkNull(violationDurationThreshold);
        // Any mix of thresholds works as long as one is present. A metric whose threshold is null
        // is never checked in isOverThreshold.
        if (packetLossRateThreshold == null && jitterMsThreshold == null && delayMsThreshold == null) {
            throw new InvalidParametersException("Need to have at least one BFD Metrics Threshold");
        }
        // save thresholds as we will need them to calculate availability
        this.packetLossRateThreshold = packetLossRateThreshold;
        this.jitterMsThreshold = jitterMsThreshold;
        this.delayMsThreshold = delayMsThreshold;
        ImmutableMapBuilder<SrcSiteSpToDstSiteKey, SiteToSiteAvailabilityEntry> srcSiteSpToDstSitePerformanceMapBuilder = new ImmutableMapBuilder<>();
        Map<SrcSiteSpToDstSiteKey, List<BfdTimeSeriesCombinedDataPoint>> timeSeriesData = srcSiteSpToDstSitePerformanceResult.getTimeSeriesData();
        for (SrcSiteSpToDstSiteKey srcSiteSpToDstSiteKey : timeSeriesData.keySet()) {
            List<BfdTimeSeriesCombinedDataPoint> combinedDataPoints = timeSeriesData.get(srcSiteSpToDstSiteKey);
            SiteToSiteAvailabilityEntry siteToSiteAvailabilityEntry = calculateAvailabilityFromSeries(combinedDataPoints);
            // skip entries whose violation duration is below the threshold
            if (siteToSiteAvailabilityEntry.violationDuration < violationDurationThreshold.toMillis()) {
                continue;
            }
            srcSiteSpToDstSitePerformanceMapBuilder.put(srcSiteSpToDstSiteKey, siteToSiteAvailabilityEntry);
        }
        this.srcSiteSpToDstSitePerformanceMap = srcSiteSpToDstSitePerformanceMapBuilder.freeze();
    }

    public ImmutableMap<SrcSiteSpToDstSiteKey, SiteToSiteAvailabilityEntry> getSrcSiteSpToDstSitePerformanceMap() {
        return srcSiteSpToDstSitePerformanceMap;
    }

    /**
     * Produces one status point per input point (0 for down, 100 for up, at the input timestamp),
     * plus total down time, total time, down fraction and the longest run of consecutive down
     * bins. Example: statuses down, down, up, down give downTimeSum 900000, total 1200000,
     * fraction 0.75 and longest run 600000.
     */
    private SiteToSiteAvailabilityEntry calculateAvailabilityFromSeries(List<BfdTimeSeriesCombinedDataPoint> series) {
        ValidationUtils.checkNull(series);
        // Empty input yields an entry with no points and every figure zero.
        if (series.isEmpty()) {
            return new SiteToSiteAvailabilityEntry(new ArrayList<>(), 0, 0, 0f, 0);
        }
        List<DataPointDto<Long, Number>> statusSeries = new ArrayList<>();
        long upTimeSum = 0;
        long downTimeSum = 0;
        long curDownTimeDuration = 0;
        long maxDownTimeDuration = 0;
        // starting series
        // 0 means down, 100 means up
        if (isOverThreshold(series.get(0))) {
            downTimeSum += BIN_DURATION;
            curDownTimeDuration = BIN_DURATION;
            maxDownTimeDuration = BIN_DURATION;
            statusSeries.add(new DataPointDto<>(series.get(0).getTimeStamp(), 0));
        } else {
            upTimeSum = BIN_DURATION;
            statusSeries.add(new DataPointDto<>(series.get(0).getTimeStamp(), 100));
        }

        // continuing
        for (int i = 1; i < series.size(); i++) {
            BfdTimeSeriesCombinedDataPoint thisPoint = series.get(i);
            // Index i - 1 lines up with the input because exactly one status point is appended per
            // input point, the first one included.
            DataPointDto<Long, Number> previousStatusPoint = statusSeries.get(i - 1);
            if (previousStatusPoint.getY().intValue() == 0) {
                // previous one was down, if this one is still down, then keep going, if this one is up, then stop the downTimeDuration
                if (isOverThreshold(thisPoint)) { // this one is also down
                    downTimeSum += BIN_DURATION;
                    // Extends the current down run. The maximum is updated on every down bin, so a
                    // run still open at the end of the series is counted.
                    curDownTimeDuration += BIN_DURATION;
                    maxDownTimeDuration = Math.max(maxDownTimeDuration, curDownTimeDuration);
                    statusSeries.add(new DataPointDto<>(thisPoint.getTimeStamp(), 0));
                } else { // if this one is up
                    // curDownTimeDuration is not reset here. The next up-to-down transition
                    // overwrites it with one bin, and that is what ends the old run.
                    upTimeSum += BIN_DURATION;
                    statusSeries.add(new DataPointDto<>(thisPoint.getTimeStamp(), 100));
                }
            } else {
                // previous one was up, if this one is still up, then keep going, if this is down, then start downTimeDuration
                if (isOverThreshold(thisPoint)) { // this is down
                    downTimeSum += BIN_DURATION;
                    curDownTimeDuration = BIN_DURATION;
                    maxDownTimeDuration = Math.max(maxDownTimeDuration, curDownTimeDuration);
                    statusSeries.add(new DataPointDto<>(thisPoint.getTimeStamp(), 0));
                } else {
                    upTimeSum += BIN_DURATION;
                    statusSeries.add(new DataPointDto<>(thisPoint.getTimeStamp(), 100));
                }
            }
        }

        // The fraction is down time divided by total time, between 0 and 1, not scaled to 100 as
        // the status values are.
        return new SiteToSiteAvailabilityEntry(
                statusSeries,
                downTimeSum,
                upTimeSum + downTimeSum,
                (upTimeSum + downTimeSum) == 0 ? 0f : ((float) downTimeSum) / (upTimeSum + downTimeSum),
                maxDownTimeDuration
        );
    }

    /**
     * A point counts as down when any configured metric's max is strictly above its threshold.
     * Because && binds tighter than ||, each threshold, null and compare triple is evaluated as a
     * unit, and a null threshold or null max skips only that metric. Packet loss max is cut to an
     * int first, so with threshold 2 a max of 2.9 becomes 2 and is not over. The metric objects
     * themselves are dereferenced whenever their threshold is set.
     */
    private boolean isOverThreshold(BfdTimeSeriesCombinedDataPoint point) {
        return
                jitterMsThreshold != null && point.getJitterMetric().getMax() != null && point.getJitterMetric().getMax() > jitterMsThreshold ||
                        delayMsThreshold != null && point.getLatencyMetric().getMax() != null && point.getLatencyMetric().getMax() > delayMsThreshold ||
                        packetLossRateThreshold != null && point.getPacketLossMetric().getMax() != null && point.getPacketLossMetric().getMax().intValue() > packetLossRateThreshold;
    }

    @Immutable
    public static final class SiteToSiteAvailabilityEntry implements Serializable {
        private final ImmutableList<DataPointDto<Long, Number>> series;
        private final long violationDuration;
        private final long totalTime;
        private final float percentageOfTimeInViolation;
        private final long longestViolationDuration;

        public SiteToSiteAvailabilityEntry(List<DataPointDto<Long, Number>> series, long violationDuration, long totalTime, float percentageOfTimeInViolation, long longestViolationDuration) {
            ValidationUtils.checkNull(series);
            this.series = CollectionUtils.toImmutableList(series);
            this.violationDuration = violationDuration;
            this.totalTime = totalTime;
            this.percentageOfTimeInViolation = percentageOfTimeInViolation;
            this.longestViolationDuration = longestViolationDuration;
        }

        public ImmutableList<DataPointDto<Long, Number>> getSeries() {
            return series;
        }

        public long getViolationDuration() {
            return violationDuration;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public float getPercentageOfTimeInViolation() {
            return percentageOfTimeInViolation;
        }

        public long getLongestViolationDuration() {
            return longestViolationDuration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SiteToSiteAvailabilityEntry that = (SiteToSiteAvailabilityEntry) o;
            return Objects.equals(series, that.series) &&
                    violationDuration == that.violationDuration &&
                    totalTime == that.totalTime &&
                    percentageOfTimeInViolation == that.percentageOfTimeInViolation &&
                    longestViolationDuration == that.longestViolationDuration;
        }

        @Override
        public int hashCode() {
            return Objects.hash(series, violationDuration, totalTime, percentageOfTimeInViolation, longestViolationDuration);
        }
    }

    @Immutable
    public static final class BfdTimeSeriesCombinedDataPoint implements Serializable{
        private final long timeStamp;
        private final ViptelaStatusMetric jitterMetric;
        private final ViptelaStatusMetric latencyMetric;
        private final ViptelaStatusMetric packetLossMetric;

        public BfdTimeSeriesCombinedDataPoint(long millis, ViptelaStatusMetric jitterMetric, ViptelaStatusMetric latencyMetric, ViptelaStatusMetric packetLossMetric) {
            ValidationUtils.checkAllNull(jitterMetric, latencyMetric, packetLossMetric);
            this.timeStamp = millis;
            this.jitterMetric = jitterMetric;
            this.latencyMetric = latencyMetric;
            this.packetLossMetric = packetLossMetric;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public ViptelaStatusMetric getJitterMetric() {
            return jitterMetric;
        }

        public ViptelaStatusMetric getLatencyMetric() {
            return latencyMetric;
        }

        public ViptelaStatusMetric getPacketLossMetric() {
            return packetLossMetric;
        }
    }
}
