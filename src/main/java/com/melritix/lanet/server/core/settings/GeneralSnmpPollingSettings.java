/*
 * Immutable, serializable pair of SNMP polling settings: a max-repetitions mode, which may not be
 * null, and the interval in milliseconds between tests for increasing max-repetitions. The
 * no-argument constructor fills both values from the SnmpPollingConstants defaults. A shared
 * instance of those defaults is kept in DEFAULT and returned by getDefault(). equals and hashCode
 * cover both fields, so instances built from the same values are interchangeable.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.snmp.MaxRepetitionsMode;
import com.melritix.lanet.server.core.snmp.SnmpPollingConstants;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GeneralSnmpPollingSettings implements Serializable {

    /**
     * Built during class initialisation through the no-argument constructor, so it holds the
     * SnmpPollingConstants defaults and is shared by every caller of getDefault().
     */
    private static final GeneralSnmpPollingSettings DEFAULT = new GeneralSnmpPollingSettings();

    private final MaxRepetitionsMode maxRepetitionsMode;
    private final long increaseMaxRepetitionsTestIntervalMillis;

    public GeneralSnmpPollingSettings(MaxRepetitionsMode maxRepetitionsMode,
                                      long increaseMaxRepetitionsTestIntervalMillis) {
        // Only the mode is checked, so any long value is accepted as the interval, including zero
        // or a negative number.
        ValidationUtils.checkNull(maxRepetitionsMode);

        this.maxRepetitionsMode = maxRepetitionsMode;
        this.increaseMaxRepetitionsTestIntervalMillis = increaseMaxRepetitionsTestIntervalMillis;
    }

    public GeneralSnmpPollingSettings() {
        this(SnmpPollingConstants.DEFAULT_MAX_REPETITIONS_MODE,
                SnmpPollingConstants.DEFAULT_INCREASE_MAX_REPETITIONS_TEST_INTERVAL_MILLIS);
    }

    public static GeneralSnmpPollingSettings getDefault() {
        return DEFAULT;
    }

    public MaxRepetitionsMode getMaxRepetitionsMode() {
        return maxRepetitionsMode;
    }

    public long getIncreaseMaxRepetitionsTestIntervalMillis() {
        return increaseMaxRepetitionsTestIntervalMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeneralSnmpPollingSettings)) return false;
        GeneralSnmpPollingSettings that = (GeneralSnmpPollingSettings) o;
        // The mode is compared with == because it is an enum constant, which would not work if it
        // were a plain object.
        return increaseMaxRepetitionsTestIntervalMillis == that.increaseMaxRepetitionsTestIntervalMillis
                && maxRepetitionsMode == that.maxRepetitionsMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxRepetitionsMode, increaseMaxRepetitionsTestIntervalMillis);
    }

    @Override
    public String toString() {
        // The mode is printed as its integer code from getModeInt(), the same code the settings
        // utility reads from application properties.
        return getClass().getSimpleName() + "[maxRepetitionsMode=" + maxRepetitionsMode.getModeInt()
                + ", increaseMaxRepetitionsTestIntervalMillis=" + increaseMaxRepetitionsTestIntervalMillis + "]";
    }

}
