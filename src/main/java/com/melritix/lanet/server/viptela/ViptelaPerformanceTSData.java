/*
 * Holds jitter, loss and latency time series and an overall status taken from their peaks. Each
 * BfdTimeSeriesData finds its peak once, as the greatest status metric among its points, and the
 * outer constructor then takes the greatest status of the three peaks. Each point keeps its full
 * metric for these comparisons, while it exposes only the metric's maximum as its value.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaPerformanceTSData {

    private final FlowStatus status;
    private final BfdTimeSeriesData jitterTs;
    private final BfdTimeSeriesData lossTs;
    private final BfdTimeSeriesData latencyTs;

    public ViptelaPerformanceTSData(BfdTimeSeriesData jitterTs,
                                    BfdTimeSeriesData lossTs,
                                    BfdTimeSeriesData latencyTs) {
        ValidationUtils.checkAllNull(jitterTs, lossTs, latencyTs);
        this.jitterTs = jitterTs;
        this.lossTs = lossTs;
        this.latencyTs = latencyTs;
        this.status = Collections.max(Arrays.asList(jitterTs.getPeak().getStatus(),
                                                    lossTs.getPeak().getStatus(),
                                                    latencyTs.getPeak().getStatus()));
    }

    public BfdTimeSeriesData getJitterTs() {
        return jitterTs;
    }

    public BfdTimeSeriesData getLossTs() {
        return lossTs;
    }

    public BfdTimeSeriesData getLatencyTs() {
        return latencyTs;
    }

    public FlowStatus getStatus() {
        return status;
    }

    @Immutable
    public static final class BfdTimeSeriesData {

        private final ViptelaStatusMetric peak;
        private final List<BfdTimeSeriesDataPoint> dataPoints;

        public BfdTimeSeriesData(List<BfdTimeSeriesDataPoint> dataPoints) {
            ValidationUtils.checkNull(dataPoints);
            // Rejecting an empty list ensures getWorstPoint always has a first element to start
            // from.
            ValidationUtils.checkEmptyCollection(dataPoints);
            this.dataPoints = dataPoints;
            this.peak = getWorstPoint(dataPoints).getStatusMetric();
        }

        private BfdTimeSeriesDataPoint getWorstPoint(List<BfdTimeSeriesDataPoint> dataPoints) {
            BfdTimeSeriesDataPoint worstPoint = dataPoints.get(0);
            for(BfdTimeSeriesDataPoint dataPoint : dataPoints) {
                // The candidate is replaced only when a later point compares strictly greater, so
                // among equal metrics the earliest point wins. For points whose metrics compare as
                // 2, 5, 5, the first 5 is returned.
                if(worstPoint.getStatusMetric().compareTo(dataPoint.getStatusMetric()) < 0) {
                    worstPoint = dataPoint;
                }
            }

            return worstPoint;
        }

        public ViptelaStatusMetric getPeak() {
            return peak;
        }

        public List<BfdTimeSeriesDataPoint> getDataPoints() {
            return dataPoints;
        }

    }

    @Immutable
    public static final class BfdTimeSeriesDataPoint extends DataPointDto<Long, Number> implements Serializable {

        private ViptelaStatusMetric metric;

        public BfdTimeSeriesDataPoint(long millis, ViptelaStatusMetric metric) {
            // The timestamp in millis becomes the point's key and the metric's max becomes its
            // value, so a null metric fails here.
            super(millis, metric.getMax());
            this.metric = metric;
        }

        public ViptelaStatusMetric getStatusMetric() {
            return metric;
        }
    }

}
