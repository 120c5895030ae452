/*
 * Maps the first stored byte to a Boolean, where 1 is true, any other byte false, and a null array
 * null. Ordering puts null before any value and false before true.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFBooleanValue extends AbstractFlexFlowFieldValue<Boolean, Byte> implements FlexFlowFieldValue<Boolean, Byte>, Comparable<FFBooleanValue> {

    public FFBooleanValue(byte[] value) {
        super(value);
    }

    public FFBooleanValue(boolean value) {
        super(new byte[]{value ? (byte) 1 : (byte) 0});
    }

    @Override
    public FlexFlowFieldValue<Boolean, Byte> newInstance(byte[] value) {
        return new FFBooleanValue(value);
    }

    @Override
    public Boolean getObjectValue() {
        if (getRawValue() != null) {
            // Only exactly 1 gives true; bytes such as 2 or -1 give false.
            return getRawValue() == (byte) 1 ? true : false;
        }
        return null;
    }

    @Override
    public Byte getRawValue() {
        final byte[] byteArray = getByteValue();
        if (byteArray != null) {
            // An empty array fails here with ArrayIndexOutOfBoundsException.
            return byteArray[0];
        }
        return null;
    }

    @Override
    public int compareTo(FFBooleanValue o) {
        final Boolean thisValue = getObjectValue();
        final Boolean thatValue = o.getObjectValue();

        if (thisValue != null && thatValue == null) {
            return 1;
        } else if (thisValue == null && thatValue != null) {
            return -1;
        } else if (thisValue == thatValue) {
            return 0;
        } else {
            return thisValue.compareTo(thatValue);
        }
    }
}
