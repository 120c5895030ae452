/*
 * Decodes an SD-WAN link policy from the first byte of the field through an index map built once
 * from the enum constants; later bytes are ignored.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Enhanced Edge SD-WAN Link Policy: LinkPolicy byte order LS
 */
public class FFVcLinkPolicy extends AbstractFlexFlowFieldValue<FFVcLinkPolicy.LinkPolicy, Byte> {

    public FFVcLinkPolicy(byte[] value) {
        super(value);
    }

    @Override
    public FlexFlowFieldValue<FFVcLinkPolicy.LinkPolicy, Byte> newInstance(final byte[] value) {
        return new FFVcLinkPolicy(value);
    }

    @Override
    public FFVcLinkPolicy.LinkPolicy getObjectValue() {
        // The byte is sign-extended; 0 gives NA and 2 gives LOAD_BALANCE, while negative values
        // and values above 3 match no constant.
        return LinkPolicy.getLinkPolicyByValue(getRawValue().byteValue());
    }

    @Override
    public Byte getRawValue() {
        // Requires at least one byte; otherwise indexing throws ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    public enum LinkPolicy implements IndexedDisplayString {
        /**
         * Code 0 is a real constant here, so a zero byte still decodes to NA.
         */
        NA                      (0, "N/A"),
        FIXED                   (1, "Fixed"),
        LOAD_BALANCE            (2, "Load balance"),
        REPLICATE               (3, "Replicate");

        private final int value;
        private final String displayName;
        private static final ImmutableMap<Integer, LinkPolicy> LINK_POLICY_MAP;

        static {
            // Built after all four constants exist and keyed by their distinct index values.
            LINK_POLICY_MAP = Arrays.stream(values()).collect(ImmutableCollectors.toImmutableMap(LinkPolicy::getIndexValue, Function.identity()));
        }

        LinkPolicy(int value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        @Override
        public int getIndexValue() {
            return value;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public static LinkPolicy getLinkPolicyByValue(final int value) {
            return LINK_POLICY_MAP.get(value);
        }
    }
}
