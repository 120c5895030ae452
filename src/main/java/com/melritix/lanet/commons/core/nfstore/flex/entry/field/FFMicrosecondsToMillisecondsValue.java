/*
 * Converts a microsecond count to milliseconds once, in the constructor, and stores the converted
 * bytes, so every later read already sees milliseconds. The getters decode that stored int,
 * getUnsignedValue reads it back as unsigned, and compareTo orders by the signed int.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

public class FFMicrosecondsToMillisecondsValue extends AbstractFlexFlowFieldValue<Integer, Integer>
        implements FlexFlowFieldValue<Integer, Integer>, Comparable<FFMicrosecondsToMillisecondsValue> {

    public FFMicrosecondsToMillisecondsValue(byte[] value) {
        // newInstance also goes through this constructor, so passing it bytes that are already
        // converted divides them by 1000 again.
        super(convertToMilliseconds(value));
    }

    @Override
    public FFMicrosecondsToMillisecondsValue newInstance(byte[] value) {
        return new FFMicrosecondsToMillisecondsValue(value);
    }

    @Override
    public Integer getObjectValue() {
        return getRawValue();
    }

    @Override
    public Integer getRawValue() {
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFMicrosecondsToMillisecondsValue o) {
        if (o != null) {
            Integer thisInteger = this.getObjectValue();
            Integer otherInteger = o.getObjectValue();
            return thisInteger.compareTo(otherInteger);
        }

        return 1;
    }

    public long getUnsignedValue() {
        Integer intValue = getObjectValue();
        // Masking with 0xFFFFFFFFL recovers the unsigned range; for example, a stored int of -1
        // gives 4294967295.
        long unsignedValue = intValue != null ? ((long) intValue.intValue()) & 0xFFFFFFFFL : 0;
        return unsignedValue;
    }

    private static byte[] convertToMilliseconds(byte[] value) {
        // Arrays shorter than four bytes are stored without conversion.
        if (value.length >= 4) {
            FixedByteBuffer buffer = new FixedByteBuffer(value);
            // The first four bytes are read as unsigned before dividing, so 0xFFFFFFFF
            // microseconds becomes 4294967 ms, which fits back into an int.
            int milliseconds = (int) ((buffer.getInt() & 0xFFFFFFFFL) / 1000L); // /1000 to convert to milliseconds

            buffer.putInt(0, milliseconds);
            return buffer.toByteArray();
        }
        return value;
    }
}
