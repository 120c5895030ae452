/*
 * Immutable holder for one SLA class. It keeps a required name and index and three optional Long
 * thresholds, for jitter, loss percentage and latency, plus an enum naming those three metrics.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class ViptelaSlaClass {

    private final String className;
    private final String classIndex;
    private final Long lossPercentageThreshold;
    private final Long jitterThreshold;
    private final Long latencyThreshold;

    /**
     * The thresholds come in jitter, loss, latency order, which differs from the field order, so
     * callers must match this signature. Only the name and the index are checked for null.
     */
    public ViptelaSlaClass(String className, String classIndex,
                           Long jitterThreshold, Long lossPercentageThreshold, Long latencyThreshold) {
        ValidationUtils.checkNull(classIndex);
        ValidationUtils.checkNull(className);

        this.classIndex = classIndex;
        this.className = className;
        this.lossPercentageThreshold = lossPercentageThreshold;
        this.jitterThreshold = jitterThreshold;
        this.latencyThreshold = latencyThreshold;
    }

    public String getClassName() {
        return className;
    }

    public String getClassIndex() {
        return classIndex;
    }

    public Long getLossPercentageThreshold() {
        return lossPercentageThreshold;
    }

    public Long getJitterThreshold() {
        return jitterThreshold;
    }

    public Long getLatencyThreshold() {
        return latencyThreshold;
    }

    public enum MetricType {
        JITTER, LOSS_PERCENTAGE, LATENCY;

        /**
         * Upper-cases the text and passes it to valueOf. For example, "latency" gives LATENCY,
         * "loss" throws IllegalArgumentException because the constant is LOSS_PERCENTAGE, and null
         * throws NullPointerException.
         */
        public static MetricType of(String string) {
            return MetricType.valueOf(string.toUpperCase());
        }
    }
}
