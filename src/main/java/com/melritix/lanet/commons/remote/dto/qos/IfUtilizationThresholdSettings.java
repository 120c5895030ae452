/*
 * Immutable, serializable bundle of interface utilization threshold settings. It holds the in and
 * out capacities, a percentage limit, a violation duration, a value used to mark invalid data and
 * a flag for evaluating above the threshold. The constructor only stores these values, and they
 * are read back unchanged.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.Duration;

import net.jcip.annotations.Immutable;

@Immutable
public final class IfUtilizationThresholdSettings implements Serializable {
    /**
     * Capacities are boxed Longs and are not validated, so either may be null; callers must check
     * before unboxing.
     */
    private final Long inCapacity;
    private final Long outCapacity;
    private final float utilizationViolationThresholdPct;
    private final Duration violationDurationThreshold;
    private final float invalidDataValue;
    /**
     * Unlike the other settings, this flag is a public field with no getter and is read directly.
     */
    public final boolean evaluateAboveThreshold;

    public IfUtilizationThresholdSettings(Long inCapacity,
                                          Long outCapacity,
                                          float utilizationViolationThresholdPct,
                                          Duration violationDurationThreshold,
                                          float invalidDataValue,
                                          boolean evaluateAboveThreshold) {
        // Only the duration is null-checked. The two capacities may be null, and the float and
        // boolean settings cannot be.
        ValidationUtils.checkNull(violationDurationThreshold);

        this.inCapacity = inCapacity;
        this.outCapacity = outCapacity;
        this.utilizationViolationThresholdPct = utilizationViolationThresholdPct;
        this.violationDurationThreshold = violationDurationThreshold;
        this.invalidDataValue = invalidDataValue;
        this.evaluateAboveThreshold = evaluateAboveThreshold;
    }


    public Long getInCapacity() {
        return inCapacity;
    }

    public Long getOutCapacity() {
        return outCapacity;
    }

    public float getUtilizationViolationThresholdPct() {
        return utilizationViolationThresholdPct;
    }

    public Duration getViolationDurationThreshold() {
        return violationDurationThreshold;
    }

    public float getInvalidDataValue() {
        return invalidDataValue;
    }
}
