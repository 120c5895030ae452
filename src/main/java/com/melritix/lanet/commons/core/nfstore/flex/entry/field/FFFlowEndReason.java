/*
 * Decodes a one-byte flow end reason into a display name through the nested FlowEndReason enum.
 * Codes the enum lacks fall back to the decimal number, and instances sort alphabetically by the
 * resulting text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import java.util.Arrays;

public class FFFlowEndReason extends AbstractFlexFlowFieldValue<String, Byte> implements FlexFlowFieldValue<String, Byte>, Comparable<FFFlowEndReason> {

    public FFFlowEndReason(byte[] value) {
        super(value);
    }

    public FFFlowEndReason(byte value) {
        super(new byte[] {value});
    }

    @Override
    public FlexFlowFieldValue<String, Byte> newInstance(byte[] value) {
        return new FFFlowEndReason(value);
    }

    @Override
    public String getObjectValue() {
        // The Byte is unboxed and sign-extended, so 0xFF becomes -1 and matches no constant.
        int rawValue = this.getRawValue();
        FlowEndReason flowEndReason = FlowEndReason.getFlowEndReasonByValue(rawValue);
        // Codes 0, 6 and above, and negative codes print as numbers; for example, 0 gives "0".
        return flowEndReason == null ? Integer.toString(rawValue) : flowEndReason.displayName;
    }

    @Override
    public Byte getRawValue() {
        return getByteValue()[0];
    }

    @Override
    public int compareTo(FFFlowEndReason o) {
        // Order is by text, so "Active timeout" sorts before "Idle timeout", and numeric fallbacks
        // sort before every name.
        return this.getObjectValue().compareTo(o.getObjectValue());
    }

    enum FlowEndReason {
        IDLE_TIMEOUT(0x01, "Idle timeout"),
        ACTIVE_TIMEOUT(0x02, "Active timeout"),
        END_OF_FLOW_DETECTED(0x03, "End of flow detected"),
        FORCED_END(0x04, "Forced end"),
        LACK_OF_RESOURCE(0x05, "Lack of resource");

        private final int value;
        private final String displayName;

        FlowEndReason(int value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public int getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Scans the constants in order and returns null when none has the value, which
         * getObjectValue turns into numeric text.
         */
        public static FlowEndReason getFlowEndReasonByValue(int value) {
            return Arrays.asList(values()).stream()
                    .filter(item -> value == item.getValue())
                    .findFirst()
                    .orElse(null);
        }
    }

}
