/*
 * Measures how long a time series of rates for one interface direction stays at or beyond a
 * utilization threshold, how long it carries valid data and how long it spans overall. Each sample
 * goes through addDataValue to three independent trackers that keep running state: one for
 * violation time, one for valid-data time and one for the first-to-last span. getResults snapshots
 * all three with the settings into a ViolationDurationStats, and reset clears them so the instance
 * can be reused.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.IfUtilizationThresholdSettings;

import java.time.Duration;
import java.util.Collection;

/**
 * Computes the total duration and longest duration in a series of interface utilization threshold violations.
 * <p>
 * A threshold violation occurs when a data value is less than (resp. greater) than the threshold for a minimum
 * threshold (resp. maximum threshold).
 * A violation ends when a data value is no longer less (resp. greater) than the threshold or when a data value is invalid.
*/
public final class UtilizationViolationTracker {

    private final InterfaceDirection direction;
    private final IfUtilizationThresholdSettings ifUtilizationThresholdSettings;

    private final ViolationDurationTracker violationDurationTracker;
    private final TotalDataDurationTracker totalDataDurationTracker;
    private final TotalDurationTracker totalDurationTracker;

    public UtilizationViolationTracker(InterfaceDirection direction, IfUtilizationThresholdSettings ifUtilizationThresholdSettings) {
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(ifUtilizationThresholdSettings);

        // INPUT takes the inbound capacity and every other direction the outbound one; the chosen
        // capacity is the divisor in each utilization test, so it must be present.
        final Long capacity = (direction == InterfaceDirection.INPUT) ? ifUtilizationThresholdSettings.getInCapacity() : ifUtilizationThresholdSettings.getOutCapacity();
        if (capacity == null) {
            throw new IllegalArgumentException("Capacity is null for interface direction " + direction.getDisplayName());
        }

        this.direction = direction;
        this.ifUtilizationThresholdSettings = ifUtilizationThresholdSettings;

        this.violationDurationTracker = new ViolationDurationTracker(capacity,
            ifUtilizationThresholdSettings.getUtilizationViolationThresholdPct(),
            ifUtilizationThresholdSettings.getInvalidDataValue());
        this.totalDataDurationTracker = new TotalDataDurationTracker(ifUtilizationThresholdSettings.getInvalidDataValue());
        this.totalDurationTracker = new TotalDurationTracker();
    }

    /**
     * Each sample reaches all three trackers, including samples equal to the invalid marker, which
     * end violations and valid-data runs but still extend the overall span. Samples are expected
     * in ascending time order, since every tracker measures differences from the previous time it
     * saw.
     */
    public void addDataValue(long timeMillis, float rate) {
        violationDurationTracker.addDataValue(timeMillis, rate);
        totalDataDurationTracker.addDataValue(timeMillis, rate);
        totalDurationTracker.addTimeValue(timeMillis);
    }

    public void addDataValues(Collection<DataValue<Float>> dataValues) {
        ValidationUtils.checkNull(dataValues);

        for (final DataValue<Float> dataValue : dataValues) {
            // Null values are skipped entirely, so unlike invalid-marker values they neither end a
            // violation nor stretch the overall span.
            if (dataValue.getValue() == null) {
                continue;
            }
            addDataValue(dataValue.getTime(), dataValue.getValue());
        }
    }

    public InterfaceDirection getDirection() {
        return direction;
    }

    public IfUtilizationThresholdSettings getIfUtilizationThresholdSettings() {
        return ifUtilizationThresholdSettings;
    }

    /**
     * The trackers are not cleared, so calling this again after more samples gives cumulative
     * figures; a violation still open is counted only up to its last violating sample.
     */
    public ViolationDurationStats getResults() {
        return new ViolationDurationStats(ifUtilizationThresholdSettings,
            violationDurationTracker.getTotalViolationDuration(),
            violationDurationTracker.getLongestViolationDuration(),
            totalDataDurationTracker.getTotalDataDuration(),
            totalDurationTracker.getTotalDuration());
    }

    public void reset() {
        violationDurationTracker.reset();
        totalDataDurationTracker.reset();
        totalDurationTracker.reset();
    }

    /**
     * Kept as an inner class rather than static because isViolation reads evaluateAboveThreshold
     * from the enclosing settings.
     */
    private final class ViolationDurationTracker {

        private final long capacity;
        private final float utilizationViolationThresholdPct;
        private final float invalidDataValue;

        private long totalViolationDurationMillis = 0;
        private long longestViolationDurationMillis = 0;
        /** Beginning of a violation. Equals 0 if currently not in violation. */
        private long startViolationTimeMillis = 0;
        /** Currently evaluated last value for a violation. Equals 0 if currently not in violation. */
        private long lastViolationTimeMillis = 0;

        public ViolationDurationTracker(long capacity, float utilizationViolationThresholdPct, float invalidDataValue) {
            this.capacity = capacity;
            this.utilizationViolationThresholdPct = utilizationViolationThresholdPct;
            this.invalidDataValue = invalidDataValue;
        }

        public long getCapacity() {
            return capacity;
        }

        public float getUtilizationViolationThresholdPct() {
            return utilizationViolationThresholdPct;
        }

        public float getInvalidDataValue() {
            return invalidDataValue;
        }

        /**
         * A violation runs from its first violating sample to the next sample that is invalid or
         * not violating, so the closing gap is charged to it. Example: violating at 1000 and 2000,
         * then normal at 3000: start becomes 1000, the total gains 1000 at 2000, and at 3000 the
         * longest becomes 3000 - 1000 = 2000 and the total gains 3000 - 2000, reaching 2000.
         */
        public void addDataValue(long timeMillis, float rate) {
            // Tracking of threshold
            if (rate != invalidDataValue && isViolation(rate)) {
                if (startViolationTimeMillis == 0) {
                    // First value of data in violation
                    startViolationTimeMillis = timeMillis;
                    lastViolationTimeMillis = timeMillis;
                } else {
                    // Extend the current violation
                    totalViolationDurationMillis += timeMillis - lastViolationTimeMillis;
                    lastViolationTimeMillis = timeMillis;
                }
            } else {
                if (startViolationTimeMillis != 0) {
                    // End the current violation
                    final long durationViolationMillis = timeMillis - startViolationTimeMillis;
                    // Reset the beginning of the violation
                    startViolationTimeMillis = 0;
                    // Compare the duration of the current violation with the longest one
                    if (durationViolationMillis > longestViolationDurationMillis) {
                        longestViolationDurationMillis = durationViolationMillis;
                    }
                    // Add the duration of the current violation to the total duration of in violation
                    totalViolationDurationMillis += timeMillis - lastViolationTimeMillis;
                    // Reset the currently evaluated last value for a violation
                    lastViolationTimeMillis = 0;

                }
            }
        }

        public Duration getTotalViolationDuration() {
            return Duration.ofMillis(totalViolationDurationMillis);
        }

        /**
         * An open violation is measured only up to its last violating sample and compared without
         * being stored, so reading the value leaves the state unchanged.
         */
        public Duration getLongestViolationDuration() {
            if (startViolationTimeMillis != 0) {
                // Compare the current duration with the longest duration
                final long durationViolationMillis = lastViolationTimeMillis - startViolationTimeMillis;
                if (durationViolationMillis > longestViolationDurationMillis) {
                    return Duration.ofMillis(durationViolationMillis);
                }
            }
            return Duration.ofMillis(longestViolationDurationMillis);
        }

        public void reset() {
            this.totalViolationDurationMillis = 0;
            this.longestViolationDurationMillis = 0;
            this.startViolationTimeMillis = 0;
            this.lastViolationTimeMillis = 0;
        }

        /**
         * Utilization is the rate as a percentage of capacity, and reaching the threshold exactly
         * counts as a violation in both modes. Example: rate 900 on capacity 1000 gives 90, a
         * violation for an 80 threshold evaluated above but not for one evaluated below.
         */
        private boolean isViolation(float bitRate) {
            if (ifUtilizationThresholdSettings.evaluateAboveThreshold) {
                return (bitRate / capacity) * 100  >= utilizationViolationThresholdPct;
            } else {
                return (bitRate / capacity) * 100  <= utilizationViolationThresholdPct;
            }
        }
    }

    private static final class TotalDataDurationTracker {

        private final float invalidDataValue;

        private long totalDataDurationMillis = 0;
        private long lastDataMillis = 0;

        public TotalDataDurationTracker(float invalidDataValue) {
            this.invalidDataValue = invalidDataValue;
        }

        /**
         * Time accumulates between consecutive valid samples, and an invalid sample adds the gap
         * since the last valid one before stopping the count. Example: valid at 1000 and 2000,
         * invalid at 3000, then valid at 5000 and 6000 gives 1000 + 1000 + 1000 = 3000; the gap
         * from 3000 to 5000 is not counted.
         */
        public void addDataValue(long timeMillis, float value) {
            if (value != invalidDataValue) {
                if (lastDataMillis != 0) {
                    totalDataDurationMillis += timeMillis - lastDataMillis;
                }
                lastDataMillis = timeMillis;
            } else {
                if (lastDataMillis == 0) {
                    // Invalid data before any valid data. Ignore it.
                } else {
                    // Stop the current duration with data and reset it
                    totalDataDurationMillis += timeMillis - lastDataMillis;
                    lastDataMillis = 0;
                }
            }
        }

        public Duration getTotalDataDuration() {
            return Duration.ofMillis(totalDataDurationMillis);
        }

        public void reset() {
            totalDataDurationMillis = 0;
            lastDataMillis = 0;
        }
    }

    private static final class TotalDurationTracker {

        private long startMillis = 0;
        private long endMillis = 0;

        public TotalDurationTracker() {
        }

        /**
         * The span runs from the first time ever added to the most recent one, whatever the values
         * were; the end is overwritten rather than maximized, so an out-of-order last sample
         * shortens it.
         */
        public void addTimeValue(long timeMillis) {
            if (startMillis == 0) {
                startMillis = timeMillis;
                endMillis = timeMillis;
            } else {
                endMillis = timeMillis;
            }
        }

        /**
         * With no samples or only one, both ends are equal and the duration is zero.
         */
        public Duration getTotalDuration() {
            return Duration.ofMillis(endMillis - startMillis);
        }

        public void reset() {
            startMillis = 0;
            endMillis = 0;
        }
    }
}
