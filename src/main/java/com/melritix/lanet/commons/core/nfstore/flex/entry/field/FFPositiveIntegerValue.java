/*
 * Decodes an int from the stored bytes and reports any value at or below zero as -1, leaving
 * positive values unchanged. getRawValue still returns the decoded number as it is. Sorting uses
 * the reported value, so raw 0 and raw -7 compare as equal.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFPositiveIntegerValue extends AbstractFlexFlowFieldValue<Integer, Integer> implements
                FlexFlowFieldValue<Integer, Integer>, Comparable<FFPositiveIntegerValue> {

        public FFPositiveIntegerValue(byte[] value) {
                super(value);
        }

        public FFPositiveIntegerValue(int value) {
                super(FFDataHelper.intToByteArray(value));
        }

        @Override
        public FFPositiveIntegerValue newInstance(byte[] value) {
                return new FFPositiveIntegerValue(value);
        }

        @Override
        public Integer getObjectValue() {
                // The bytes are decoded on each call, up to twice here: 0 becomes -1, and 42 stays
                // 42.
                if (getRawValue() <= 0) {
                        return -1;
                } else {
                        return getRawValue();
                }
        }

        @Override
        public Integer getRawValue() {
                return FFDataHelper.byteArrayToInt(getByteValue());
        }

        @Override
        public int compareTo(FFPositiveIntegerValue o) {
                Integer thisInteger = getObjectValue();
                Integer otherInteger = o.getObjectValue();

                // Compares the reported values, so every non-positive raw value ties at -1 and
                // sorts before any positive value.
                return thisInteger.compareTo(otherInteger);
        }

}
