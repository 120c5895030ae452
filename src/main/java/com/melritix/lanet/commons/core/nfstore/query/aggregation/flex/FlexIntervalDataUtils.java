package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers that choose the aggregation path and combine values while honouring the invalid-field
 * markers.
 */
public class FlexIntervalDataUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The fast path needs both OUT_BYTES and OUT_PKTS in the definition, and both must use SUM.
     * Any other algorithm on either one falls back to the slower path.
     */
    public static boolean isUseFastAggregation(final FlexAggregationAlgorithmDefinition flexAggregationDefinition) {
        boolean useFastAggregation = false;
        if (flexAggregationDefinition.getInfoElementIds().containsAll(
                Arrays.asList(new InfoElementId[]{SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.OUT_PKTS.getId()}))) {
            useFastAggregation = flexAggregationDefinition
                    .getAggregationAlgorithms(SnmpInfoElements.OUT_BYTES.getId()) == FlexAggregationAlgorithms.SUM
                    && flexAggregationDefinition.getAggregationAlgorithms(
                            SnmpInfoElements.OUT_PKTS.getId()) == FlexAggregationAlgorithms.SUM;
        }

        if (!useFastAggregation) {
            LOGGER.trace("not using fast aggregation");
        }
        return useFastAggregation;
    }

    /**
     * Tells whether the given type of flex interval uses the flex interval data implementation.
     *
     * @param flexIntervalDataType Flex interval data type
     *
     * @return {@code true} for GENERIC, FAST_BYTE and AVC, otherwise {@code false}
     */
    public static boolean isUseFlexIntervalDataImpl(final FlexIntervalDataType flexIntervalDataType) {
        // Runs before the switch, which would otherwise throw a NullPointerException on a null
        // enum.
        ValidationUtils.checkNull(flexIntervalDataType);

        switch (flexIntervalDataType) {
        case GENERIC:
        case FAST_BYTE:
        case AVC:
            return true;
        default:
            return false;
        }
    }

    /**
     * Return the max between two long integers, or, if both are invalid fields,
     * then "fieldInvalid" is returned.
     *
     * If one of the two values is an invalid field (ad hoc integer value 4294967295), and
     * the other is a valid integer, then this function returns the value
     * corresponding to the valid field.
     *
     * @param newValue first value
     * @param oldValue second value
     *
     * @return long
     */
    public static long maxValidIntegerLongOrInvalid(long newValue, long oldValue) {
        // 4294967295 (2^32 - 1) marks an invalid field. For example, max(4294967295, 10) = 10
        // rather than the marker. If both are invalid, oldValue, which is the marker, is returned.
        if (newValue == 4294967295L) {
            return oldValue;
        }

        if (oldValue == 4294967295L) {
            return newValue;
        }

        return Math.max(newValue, oldValue);
    }

    /**
     * Return the min between two long integers, or, if both are invalid fields,
     * then "fieldInvalid" is returned.
     *
     * If one of the two values is an invalid field (ad hoc integer value 4294967295), and
     * the other is a valid integer, then this function returns the value
     * corresponding to the valid field.
     *
     * @param newValue first value
     * @param oldValue second value
     *
     * @return long
     */
    public static long minValidIntegerLongOrInvalid(long newValue, long oldValue) {
        // Same marker rule as the max variant. min(10, 4294967295) = 10, and two markers return
        // the marker.
        if (newValue == 4294967295L) {
            return oldValue;
        }

        if (oldValue == 4294967295L) {
            return newValue;
        }

        return Math.min(newValue, oldValue);
    }

    /**
     * Return the result of "(newValue + oldValue)" if both arguments are
     * valid fields (i.e. not equal to -1), or one of the values if
     * the other is corresponding to an invalid field.
     * <p>
     * If both arguments are invalid fields, then -1 is returned.
     *
     * @param newValue first value
     * @param oldValue second value
     *
     * @return int
     */
    public static int sumValidIntsOrInvalid(int newValue, int oldValue) {
        // -1 marks an invalid field, so sum(-1, 5) = 5 and sum(3, 5) = 8. Two valid ints can
        // overflow and wrap; a wrapped result of -1 would later read as invalid.
        if (newValue == -1) {
            return oldValue;
        }

        if (oldValue == -1) {
            return newValue;
        }

        return newValue + oldValue;
    }

    /**
     * Return the result of "(newValue + oldValue)" if both arguments are
     * valid fields (i.e. not equal to 4294967295), or one of the values if
     * the other is corresponding to an invalid field.
     * <p>
     * If both arguments are invalid fields, then 4294967295 is returned.
     *
     * @param newValue first value
     * @param oldValue second value
     *
     * @return long
     */
    public static long sumValidUnsignedIntegerLongOrInvalid(long newValue, long oldValue) {
        if (newValue == 4294967295L) {
            return oldValue;
        }

        if (oldValue == 4294967295L) {
            return newValue;
        }

        // Two valid values can add up past 4294967295, and a long holds the result. A sum landing
        // exactly on 4294967295, such as 4294967294 + 1, would read as invalid in later calls.
        return newValue + oldValue;
    }

    /**
     * The bound value1 is the new value. applyAsLong(old) returns the combined result, so one
     * instance can be applied to successive stored values.
     */
    public static class MaxValidIntegerLongOrInvalidFunction implements LongUnaryOperator {
        private final long value1;

        public MaxValidIntegerLongOrInvalidFunction(long value1) {
            this.value1 = value1;
        }

        @Override
        public long applyAsLong(long value2) {
            return FlexIntervalDataUtils.maxValidIntegerLongOrInvalid(value1, value2);
        }

    }

    public static class MinValidIntegerLongOrInvalidFunction implements LongUnaryOperator {
        private final long value1;

        public MinValidIntegerLongOrInvalidFunction(long value1) {
            this.value1 = value1;
        }

        @Override
        public long applyAsLong(long value2) {
            return FlexIntervalDataUtils.minValidIntegerLongOrInvalid(value1, value2);
        }

    }

    /**
     * Int version of the same pattern, using -1 as the invalid marker.
     */
    public static class SumValidIntsOrInvalidFunction implements IntUnaryOperator {
        private final int value1;

        public SumValidIntsOrInvalidFunction(int value1) {
            this.value1 = value1;
        }

        @Override
        public int applyAsInt(int value2) {
            return FlexIntervalDataUtils.sumValidIntsOrInvalid(value1, value2);
        }

    }

    public static class SumValidUnsignedIntegerLongOrInvalid implements LongUnaryOperator {
        private final long value1;

        public SumValidUnsignedIntegerLongOrInvalid(long value1) {
            this.value1 = value1;
        }

        @Override
        public long applyAsLong(long value2) {
            return FlexIntervalDataUtils.sumValidUnsignedIntegerLongOrInvalid(value1, value2);
        }

    }

    /**
     * Calculates performance rate.
     *
     * @param artClientBytes Bytes were sent from the client towards the server.
     * @param artServerBytes Bytes were sent from the server towards the client.
     * @param transactionTime Transaction time.
     *
     * @return calculated performance rate.
     */
    public static double calculatePerformanceRate(double artClientBytes, double artServerBytes,
            double transactionTime) {
        // A zero or negative time returns 0.0 instead of dividing. For example, 1000 + 500 bytes
        // over a time of 2 gives 8 * 1500 / 2 = 6000 bits per time unit.
        if (transactionTime > 0) {
            return (8 * (artClientBytes + artServerBytes)) / transactionTime;
        } else {
            return 0.0D;
        }
    }

    /**
     * Converts bytes per millisecond to bits per second:
     * <li>multiplies the number of bytes per millisecond by 8 ==> # Bits sent or received during a millisecond</li>
     * <li>multiplies the number of bits per millisecond by 1000 ==> # Bits sent or received during a second</li>
     *
     * @param bytesPerMillis Number of bytes transfered each millisecond.
     *
     * @return Bits per second.
     */
    public static double convertBytesPerMillisToBitsPerSecond(final double bytesPerMillis) {
        // For example, 2 bytes per ms gives 16 bits per ms, which is 16000 bits per second.
        return (bytesPerMillis * 8.0) * 1000.0;
    }
}
