/*
 * Maps a one-byte firewall event code to a label, using the public FLOW_* constants for codes 0 to
 * 5, and sorts instances alphabetically by that label.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

public class FFFwEvent extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFFwEvent> {
    /**
     * Public codes that other code can compare a raw value against; getObjectValue checks each one
     * in turn.
     */
    public static final int FLOW_IGNORE = 0;
    public static final int FLOW_CREATED = 1;
    public static final int FLOW_DELETED = 2;
    public static final int FLOW_DENIED = 3;
    public static final int FLOW_ALERT = 4;
    public static final int FLOW_UPDATE = 5;

    public FFFwEvent(byte[] value) {
        super(value);
    }

    public FFFwEvent(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FFFwEvent newInstance(byte[] value) {
        return new FFFwEvent(value);
    }

    @Override
    public String getObjectValue() {
        // The Byte is unboxed and compared as an int, so a negative byte such as 0xFF is -1 and
        // falls through to the numeric text.
        if (getRawValue() == FLOW_IGNORE) {
            return "Default (ignore)";
        } else if (getRawValue() == FLOW_CREATED) {
            return "Flow created";
        } else if (getRawValue() == FLOW_DELETED) {
            return "Flow deleted";
        } else if (getRawValue() == FLOW_DENIED) {
            return "Flow denied";
        } else if (getRawValue() == FLOW_ALERT) {
            return "Flow alert";
        } else if (getRawValue() == FLOW_UPDATE) {
            return "Flow update";
        }
        // Unmapped codes print as signed decimal and, starting with a digit or '-', sort before
        // every label.
        return String.valueOf(getRawValue());
    }

    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFFwEvent o) {
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

}
