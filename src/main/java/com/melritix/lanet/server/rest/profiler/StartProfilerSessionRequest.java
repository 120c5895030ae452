/*
 * Mutable holder of the settings for starting a profiler session: target node ids, a sample
 * interval and a duration in millis, all set through setters rather than a constructor.
 */
package com.melritix.lanet.server.rest.profiler;

import java.util.List;

public class StartProfilerSessionRequest {
    private List<String> nodeIds;
    /**
     * These boxed Longs stay null until set, so a caller can tell an omitted value from zero.
     */
    private Long sampleIntervalMillis;
    private Long durationMillis;

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public Long getSampleIntervalMillis() {
        return sampleIntervalMillis;
    }

    public void setSampleIntervalMillis(Long sampleIntervalMillis) {
        this.sampleIntervalMillis = sampleIntervalMillis;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(Long durationMillis) {
        this.durationMillis = durationMillis;
    }
}
