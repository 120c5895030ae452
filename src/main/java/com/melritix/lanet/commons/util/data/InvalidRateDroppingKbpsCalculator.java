/*
 * Rate calculator that runs the base rate computation, then replaces rates beyond the
 * interface-speed threshold with the MAX_RATE_EXCEEDED error code.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;

public final class InvalidRateDroppingKbpsCalculator extends KilobitsPerSecondCalculator {
    /**
     * Volatile because the setters swap in the object returned by withIfSpeedBps or
     * withInvalidIfSpeedMultiplier, and a thread computing rates must see it.
     */
    private volatile InvalidIfSpeedThresholdSettings settings;

    public InvalidRateDroppingKbpsCalculator(InvalidIfSpeedThresholdSettings settings) {
        ValidationUtils.checkNull(settings);

        this.settings = settings;
    }

    @Override
    public float addStatAndGetCurrentRate(BytesMillisecondsStat currentStat) {
        ValidationUtils.checkNull(currentStat);

        // Error codes already produced by the base calculation are kept. Only an ordinary rate
        // that the settings judge invalid becomes MAX_RATE_EXCEEDED's int value.
        final float rate = super.addStatAndGetCurrentRate(currentStat);
        final RateCalculationError rateCalculationError = parseRateCalculationError(rate, settings);
        return rateCalculationError != null ? rateCalculationError.getIntValue() : rate;
    }

    public Long getIfSpeedBps() {
        return settings.getIfSpeedBps();
    }

    public void setIfSpeedBps(Long ifSpeedBps) {
        settings = settings.withIfSpeedBps(ifSpeedBps);
    }

    public Integer getInvalidIfSpeedMultiplier() {
        return settings.getInvalidIfSpeedMultiplier();
    }

    public void setIfSpeedMultiplier(Integer ifSpeedMultiplier) {
        settings = settings.withInvalidIfSpeedMultiplier(ifSpeedMultiplier);
    }

    public static RateCalculationError parseRateCalculationError(float rate, InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
        // The rate is truncated to int to test for an error code, so 1234.7 is looked up as 1234.
        // Null settings skip the threshold test, and an ordinary valid rate yields null.
        final RateCalculationError rateCalculationError = RateCalculationError.getEnumFromIntValue((int) rate);
        // Could be null
        if (rateCalculationError == null && invalidIfSpeedThresholdSettings != null && invalidIfSpeedThresholdSettings.isInvalidRate(rate))
            return RateCalculationError.MAX_RATE_EXCEEDED;
        else
            return rateCalculationError;
    }
}
