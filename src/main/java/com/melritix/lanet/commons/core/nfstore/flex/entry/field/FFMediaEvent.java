/*
 * Wraps a one-byte field and maps it to a label: 0 gives "Normal", 1 "Error", 2 "Stop", and any
 * other byte "-". Ordering compares those labels as strings, so "Error" comes before "Normal",
 * which comes before "Stop", and all unmapped bytes tie at "-".
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFMediaEvent extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFMediaEvent> {

    public FFMediaEvent(byte[] value) {
        super(value);
    }

    @Override
    public FFMediaEvent newInstance(byte[] value) {
        return new FFMediaEvent(value);
    }

    @Override
    public String getObjectValue() {
        byte mediaEvent = getRawValue();
        if (mediaEvent == 0) {
            return "Normal";
        } else if (mediaEvent == 1) {
            return "Error";
        } else if (mediaEvent == 2) {
            return "Stop";
        }
        return "-";
    }

    @Override
    public Byte getRawValue() {
        // Only the first byte is read, so extra bytes are ignored and an empty array throws
        // ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFMediaEvent o) {
        String mediaEvent = getObjectValue();
        String otherMediaEvent = o.getObjectValue();
        return mediaEvent.compareTo(otherMediaEvent);
    }
}
