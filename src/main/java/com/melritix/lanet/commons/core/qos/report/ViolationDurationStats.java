package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;

import java.io.Serializable;
import java.time.Duration;

import net.jcip.annotations.Immutable;

/**
 * Durations are immutable; the settings reference is stored as given.
 */
@Immutable
public final class ViolationDurationStats implements Serializable {

    private final IfUtilizationThresholdSettings ifUtilizationThresholdSettings;
    private final Duration totalDurationInViolation;
    private final Duration longestDurationInViolation;
    private final Duration totalDurationWithData;
    private final Duration totalDuration;

    public ViolationDurationStats(IfUtilizationThresholdSettings ifUtilizationThresholdSettings, Duration totalDurationInViolation, Duration longestDurationInViolation, Duration totalDurationWithData, Duration totalDuration) {
        ValidationUtils.checkNull(ifUtilizationThresholdSettings);
        ValidationUtils.checkNull(totalDurationInViolation);
        ValidationUtils.checkNull(longestDurationInViolation);
        ValidationUtils.checkNull(totalDurationWithData);
        ValidationUtils.checkNull(totalDuration);

        this.ifUtilizationThresholdSettings = ifUtilizationThresholdSettings;
        this.totalDurationInViolation = totalDurationInViolation;
        this.longestDurationInViolation = longestDurationInViolation;
        this.totalDurationWithData = totalDurationWithData;
        this.totalDuration = totalDuration;
    }

    /**
     * Millisecond variant. Primitive values need no null checks, and any value, negative included,
     * is stored as is.
     */
    public ViolationDurationStats(IfUtilizationThresholdSettings ifUtilizationThresholdSettings, long totalDurationInViolationMillis, long longestDurationInViolationMillis, long totalDurationWithDataMillis, long totalDurationMillis) {
        ValidationUtils.checkNull(ifUtilizationThresholdSettings);
        this.ifUtilizationThresholdSettings = ifUtilizationThresholdSettings;
        this.totalDurationInViolation = Duration.ofMillis(totalDurationInViolationMillis);
        this.longestDurationInViolation = Duration.ofMillis(longestDurationInViolationMillis);
        this.totalDurationWithData = Duration.ofMillis(totalDurationWithDataMillis);
        this.totalDuration = Duration.ofMillis(totalDurationMillis);
    }

    /**
     * Get the utilization threshold settings used to compute those stats.
     *
     * @return {@link IfUtilizationThresholdSettings}
     */
    public IfUtilizationThresholdSettings getIfUtilizationThresholdSettings() {
        return ifUtilizationThresholdSettings;
    }

    /**
     * Duration in violation of utilization threshold
     *
     * @return {@link Duration}
     */
    public Duration getTotalDurationInViolation() {
        return totalDurationInViolation;
    }

    /**
     * Longest duration in a continuous violation of utilization threshold
     *
     * @return {@link Duration}
     */
    public Duration getLongestDurationInViolation() {
        return longestDurationInViolation;
    }

    /**
     * Total duration where there is NOT invalid data only.
     *
     * @return {@link Duration}
     */
    public Duration getTotalDurationWithData() {
        // Example: violating samples at 1000, 2000 and 3000, then a non-violating one at 4000,
        // count 3000 here but 0 toward the data duration if the sample at 4000 is invalid.
        return totalDurationWithData;
    }

    /**
     * Total duration, including valid data, invalid data and missing data.
     *
     * @return {@link Duration}
     */
    public Duration getTotalDuration() {
        return totalDuration;
    }

    /**
     * Whether the total duration in violation reaches the violation duration threshold of the settings.
     * @return true if in violation of utilization threshold
     */
    public boolean isInViolation() {
        // Compares the total, not the longest, time in violation, and the comparison is inclusive:
        // 5 minutes in violation against a 5 minute threshold is a violation. The settings must
        // have a non-null violation duration threshold.
        return (totalDurationInViolation.toMillis() >= ifUtilizationThresholdSettings.getViolationDurationThreshold().toMillis());
    }
}
