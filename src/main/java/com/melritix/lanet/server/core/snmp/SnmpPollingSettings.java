/*
 * Carries one group of SNMP poll parameters: non-repeaters, default max repetitions, timeout and
 * retries. Equality and hashing cover all four values, so two instances built from the same
 * numbers compare equal and hash alike.
 */
package com.melritix.lanet.server.core.snmp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains all settings that can be specified (by properties or by adaptive mechanisms)
 * when preparing to poll multiple targets.
 *
 */
@Immutable
public final class SnmpPollingSettings {
    private int nonRepeaters;
    private int defaultMaxRepetitions;
    private long timeoutMillis;
    private int retries;

    public SnmpPollingSettings(int nonRepeaters, int defaultMaxRepetitions, long timeoutMillis, int retries) {
        this.nonRepeaters = nonRepeaters;
        this.defaultMaxRepetitions = defaultMaxRepetitions;
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
    }

    public int getNonRepeaters() {
        return nonRepeaters;
    }

    /**
     * When the cache builds its log string, a target whose cached max repetitions equals this
     * value counts as default and is left out of the output.
     */
    public int getDefaultMaxRepetitions() {
        return defaultMaxRepetitions;
    }

    /**
     * This is in milliseconds, while the timeout constants in SnmpPollingConstants are in seconds.
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getRetries() {
        return retries;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnmpPollingSettings)) {
            return false;
        }
        SnmpPollingSettings that = (SnmpPollingSettings) o;
        // Every field is compared, so settings that differ only in retries are unequal; this
        // matches the fields hashed below.
        return nonRepeaters == that.nonRepeaters &&
               defaultMaxRepetitions == that.defaultMaxRepetitions &&
               timeoutMillis == that.timeoutMillis &&
               retries == that.retries;
    }

    @Override
    public int hashCode() {
        return Objects.hash(nonRepeaters, defaultMaxRepetitions, timeoutMillis, retries);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
               "[nonRepeaters=" + nonRepeaters +
               ", defaultMaxRepetitions=" + defaultMaxRepetitions +
               ", timeoutMillis=" + timeoutMillis +
               ", retries=" + retries +
               "]";
    }
}
