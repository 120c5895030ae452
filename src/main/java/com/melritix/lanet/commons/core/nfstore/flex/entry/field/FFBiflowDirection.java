/*
 * Presents a one-byte biflow direction code as a display name, falling back to the decimal code
 * when no BiflowDirection constant matches. getRawValue reads the first stored byte,
 * getObjectValue maps it through the enum lookup, and ordering compares the resulting texts, so
 * the order is alphabetical rather than numeric.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import java.util.Arrays;

public class FFBiflowDirection extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFBiflowDirection> {

    public static enum BiflowDirection {

        ARBITRARY(0, "Arbitrary"),
        INITIATOR(1, "Initiator"),
        REVERSE_INITIATOR(2, "Reverse initiator"),
        PERIMETER(3, "Perimeter");


        private final int value;
        private final String displayName;

        private BiflowDirection(int value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public int getValue() {
            return this.value;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        /**
         * Returns the BiflowDirection by value, or null if not found
         */
        public static BiflowDirection getBiflowDirectionByValue(int value) {
            // Scans the constants in declaration order and returns the first whose value matches,
            // or null.
            return Arrays.asList(BiflowDirection.values()).stream()
                    .filter(item -> value == item.getValue())
                    .findFirst()
                    .orElse(null);
        }

    }

    public FFBiflowDirection(byte[] value) {
        super(value);
    }

    public FFBiflowDirection(byte value) {
        super(new byte[]{value});
    }

    @Override
    public FlexFlowFieldValue<String, Byte> newInstance(byte[] value) {
        return new FFBiflowDirection(value);
    }

    @Override
    public String getObjectValue() {
        // The byte is signed, so a stored 0xFF becomes -1 and is shown as "-1".
        final int rawValue = getRawValue().intValue();
        final BiflowDirection biflowDirection = BiflowDirection.getBiflowDirectionByValue(rawValue);
        return biflowDirection == null ? Integer.toString(rawValue) : biflowDirection.displayName;
    }

    @Override
    public Byte getRawValue() {
        // Only byte 0 is read; an empty array fails here with ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFBiflowDirection o) {
        // Example order: "Arbitrary", "Initiator", "Perimeter", "Reverse initiator", and fallback
        // digits such as "7" sort before all of them.
        return getObjectValue().compareTo(o.getObjectValue());
    }

}
