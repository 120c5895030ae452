/*
 * Decodes a byte array as a long and returns it unchanged as the object value, with 4294967295 and
 * -1 marking a missing reading. isInvalid drives compareTo, which orders all missing values after
 * all valid ones and otherwise compares the numbers; the bit-rate subclass inherits both rules.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMedianetLongValue extends AbstractFlexFlowFieldValue<Long, Long>
        implements InvalidFlexFlowFieldValue<Long, Long>, Comparable<FFMedianetLongValue> {

    public FFMedianetLongValue(byte[] value) {
        super(value);
    }

    public FFMedianetLongValue(int value) {
        super(FFDataHelper.intToByteArray(value));
    }

    public FFMedianetLongValue(long value) {
        super(FFDataHelper.longToByteArray(value));
    }

    @Override
    public boolean isInvalid() {
        // 4294967295 == Integer,
        // -1 == Long
        return getRawValue() == 4294967295L || getRawValue() == -1L;
    }

    @Override
    public FFMedianetLongValue newInstance(byte[] value) {
        return new FFMedianetLongValue(value);
    }

    @Override
    public Long getObjectValue() {
        return getRawValue();
    }

    @Override
    public Long getRawValue() {
        return FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public int compareTo(FFMedianetLongValue o) {
        // When both sides are missing the result is 0; otherwise the missing side is greater, so
        // raw -1 against raw 5 returns 1 even though -1 is numerically smaller.
        if ((this.isInvalid()) && (o.isInvalid())) {
            return 0;
        } else if (this.isInvalid()) {
            return 1;
        } else if (o.isInvalid()) {
            return -1;
        } else {
            Long thisLongValue = this.getObjectValue();
            Long otherLongValue = o.getObjectValue();
            return thisLongValue.compareTo(otherLongValue);
        }
    }
}
