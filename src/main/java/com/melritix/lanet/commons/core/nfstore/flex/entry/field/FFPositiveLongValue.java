/*
 * Decodes a long from the stored bytes and reports any value at or below zero as -1L, leaving
 * positive values unchanged. getRawValue returns the decoded number as it is. Ordering uses the
 * reported value, so zero and negative raw values sort together at -1.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFPositiveLongValue extends AbstractFlexFlowFieldValue<Long, Long> implements
                FlexFlowFieldValue<Long, Long>, Comparable<FFPositiveLongValue> {

        public FFPositiveLongValue(byte[] value) {
                super(value);
        }

        public FFPositiveLongValue(long value) {
                super(FFDataHelper.longToByteArray(value));
        }

        @Override
        public FFPositiveLongValue newInstance(byte[] value) {
                return new FFPositiveLongValue(value);
        }

        @Override
        public Long getObjectValue() {
                // Decoded again on each call: a raw 0 reports -1, and a raw 3000 stays 3000.
                if (getRawValue() <= 0L) {
                        return -1L;
                } else {
                        return getRawValue();
                }
        }

        @Override
        public Long getRawValue() {
                return FFDataHelper.byteArrayToLong(getByteValue());
        }

        @Override
        public int compareTo(FFPositiveLongValue o) {
                Long thisLong = getObjectValue();
                Long otherLong = o.getObjectValue();

                // Because of the mapping above, raw 0 and raw -5 compare as equal here.
                return thisLong.compareTo(otherLong);
        }

}
