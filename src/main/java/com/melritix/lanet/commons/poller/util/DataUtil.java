/*
 * Static helpers that turn two successive counter or timestamp readings into deltas and rates. The
 * 32-bit helpers treat a negative difference as one counter wrap. The 64-bit helpers treat it as
 * an error and return a sentinel. The rate methods build on the delta methods, and each rate is a
 * delta of counter units divided by a delta of time ticks.
 */
package com.melritix.lanet.commons.poller.util;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.util.data.RateCalculationError;

import java.time.Duration;

public class DataUtil {

    public static final int BITS_PER_BYTE = 8;
    public static final int RATE_PER_MS_TO_RATE_PER_SECOND = 1000;
    public static final Oid POLLING_LIST = new Oid(91283);
    /**
     * Sentinel from getDelta64. A real delta is never negative, so -1 cannot be mistaken for a
     * valid result.
     */
    public static final long ERROR_WRAP = -1;
    public static final long COUNTER32 = 4294967295L;
    /**
     * Equals ten times COUNTER32, so in getIfTimeDelta32 the value plus 10 makes a wrap span of
     * ten times 2^32.
     */
    public static final long IF_TIME_COUNTER32 = 42949672950L;
    public static final double MILLIS_TO_SECONDS = Duration.ofSeconds(1).toMillis();


    private DataUtil(){
    }


    /**
     * Treats a negative difference as one wrap of a 32-bit counter. Example: previous 4294967290
     * and current 5 give -4294967285 + 4294967296 = 11.
     */
    public static long getDelta32WithWrap(final long currentValue, final long previousValue) {
        long diff = currentValue - previousValue;
        if (diff < 0) {
            diff = COUNTER32 + 1 + diff;
        }
        return diff;
    }


    /**
     * Does no wrap correction: any decrease yields ERROR_WRAP instead of a delta.
     */
    public static long getDelta64(final long currentValue, final long previousValue) {
        final long diff = currentValue - previousValue;
        if (diff < 0) {
            return ERROR_WRAP;
        }
        return diff;
    }


    /**
     * Example: previous 42949672940 and current 20 give -42949672920 + 42949672960 = 40.
     */
    public static long getIfTimeDelta32(final long curentIfTime, final long previousIfTime) {
        long diff = curentIfTime - previousIfTime;
        if (diff < 0) {
            diff = IF_TIME_COUNTER32 + 10 + diff;
        }
        return diff;
    }


    /**
     * Returns 0 on a zero time delta or when both counters are zero. It returns -1 when only the
     * previous value is zero. Otherwise it returns units per tick, e.g. counter 100→400 over ticks
     * 1000→1300 gives 1.0.
     */
    public static float getRate32(final long counterCurrentValue, final long counterPreviousValue, final long currentTimestampTicks, final long previousTimestampTicks) {
        final long diffValue = getDelta32WithWrap(counterCurrentValue, counterPreviousValue);
        final long diffTime = getDelta32WithWrap( currentTimestampTicks, previousTimestampTicks);
        if (diffTime == 0L || (counterCurrentValue == 0L && counterPreviousValue == 0)) {
            return 0.0F;
        }

        if ((counterPreviousValue == 0)) {
            return -1f;
        }

        return 1.0f * diffValue / diffTime;
    }


    public static float getRate64(final long counterCurrentValue, final long counterPreviousValue,
            final long currentTimestampTicks, final long previousTimestampTicks) {
        final long diffValue = getDelta64(counterCurrentValue, counterPreviousValue);
        final long diffTime = getDelta32WithWrap(currentTimestampTicks, previousTimestampTicks);
        // Checked before the zero-time test, so a counter that went backwards gives -1 even when
        // no time has passed.
        if (diffTime < 0L || diffValue == ERROR_WRAP) {
            return -1f;
        }

        if (diffTime == 0L || (counterCurrentValue == 0L && counterPreviousValue == 0)) {
            return 0f;
        }

        if (counterPreviousValue == 0) {
            return -1f;
        }

        return 1.0f * diffValue / diffTime;
    }

    /**
     * Unlike getRate64, timestamps also go through getDelta64, so a backwards timestamp counts as
     * COUNTER_WRAP. Error codes are returned as their int value widened to float.
     */
    public static float getRateOrError(final long counterCurrentValue, final long counterPreviousValue,
            final long currentTimestampTicks, final long previousTimestampTicks) {
        final long diffValue = getDelta64(counterCurrentValue, counterPreviousValue);
        final long diffTime = getDelta64(currentTimestampTicks, previousTimestampTicks);
        if (diffValue == ERROR_WRAP || diffTime == ERROR_WRAP) {
            return RateCalculationError.COUNTER_WRAP.getIntValue();
        } else if (diffTime == 0L) {
            return RateCalculationError.TIME_DELTA_ZERO.getIntValue();
        }

        return 1.0f * diffValue / diffTime;
    }

    /**
     * Divides by a double, so 1500 ms gives 1.5 rather than a truncated 1.
     */
    public static double getSecondsFromMillis(long durationInMillis) {
        return durationInMillis / MILLIS_TO_SECONDS;
    }
}
