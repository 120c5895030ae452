/*
 * Maps the first byte of the field through the public value and label constants: 0 to "Invalid", 1
 * to "Add Event", 2 to "Delete Event", and any other byte to its signed decimal text. compareTo
 * sorts by those labels, so "Add Event" comes before "Delete Event", which comes before "Invalid".
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFNatEvent extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFNatEvent> {

    public static final int INVALID_VALUE = 0;
    public static final int ADD_EVENT_VALUE = 1;
    public static final int DELETE_EVENT_VALUE = 2;

    public static final String INVALID = "Invalid";
    public static final String ADD_EVENT = "Add Event";
    public static final String DELETE_EVENT = "Delete Event";

    public FFNatEvent(byte[] value) {
        super(value);
    }

    public FFNatEvent(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFNatEvent newInstance(byte[] value) {
        return new FFNatEvent(value);
    }

    @Override
    public String getObjectValue() {
        // Each branch reads the byte again, and the Byte unboxes and widens to int to match the
        // int constants.
        if (getRawValue() == INVALID_VALUE) {
            return INVALID;
        } else if (getRawValue() == ADD_EVENT_VALUE) {
            return ADD_EVENT;
        } else if (getRawValue() == DELETE_EVENT_VALUE) {
            return DELETE_EVENT;
        }
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return this.getByteValue()[0];
    }

    @Override
    public int compareTo(FFNatEvent o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }
}
