/*
 * Decodes an SD-WAN flow path type from the first byte of the field. The byte is looked up by
 * index in a map built once from the enum constants, which gives the matching constant with its
 * display name. Bytes after the first are ignored, and the raw value is that first byte.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Enhanced Edge SD-WAN Path Type: FlowPathType byte order LS
 */
public class FFVcFlowPathType extends AbstractFlexFlowFieldValue<FFVcFlowPathType.FlowPathType, Byte> {

    public FFVcFlowPathType(byte[] value) {
        super(value);
    }

    @Override
    public FlexFlowFieldValue<FlowPathType, Byte> newInstance(final byte[] value) {
        return new FFVcFlowPathType(value);
    }

    @Override
    public FlowPathType getObjectValue() {
        // The byte is widened with its sign, so values 0x80 to 0xFF become negative ints and match
        // no constant; byte 3 gives EDGE_TO_EDGE_VIA_HUB.
        return FlowPathType.getFlowPathTypeByValue(getRawValue().byteValue());
    }

    @Override
    public Byte getRawValue() {
        // The array needs at least one byte; otherwise indexing throws
        // ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    /**
     * Index values run from 0 to 11 with none repeated, so each key in the lookup map names a
     * single constant.
     */
    public enum FlowPathType implements IndexedDisplayString {
        EDGE_TO_CLOUD_VIA_GATEWAY                              (0, "Edge to cloud via gateway"),
        EDGE_TO_CLOUD_DIRECT                                   (1, "Edge to cloud direct"),
        EDGE_TO_EDGE_VIA_GATEWAY                               (2, "Edge to edge via gateway"),
        EDGE_TO_EDGE_VIA_HUB                                   (3, "Edge to edge via hub"),
        EDGE_TO_EDGE_DIRECT                                    (4, "Edge to edge direct"),
        EDGE_TO_DATA_CENTER_DIRECT                             (5, "Edge to data center direct"),
        EDGE_TO_DATA_CENTER_VIA_GATEWAY                        (6, "Edge to data center via gateway"),
        EDGE_TO_BACKHAUL                                       (7, "Edge to backhaul"),
        EDGE_TO_PROXY                                          (8, "Edge to proxy"),
        EDGE_TO_OPG                                            (9, "Edge to OPG"),
        ROUTED                                                 (10, "Routed"),
        EDGE_TO_CLOUD_VIA_SECURITY_SERVICE                     (11, "Edge to cloud via security service");

        private final int value;
        private final String displayName;
        private static final ImmutableMap<Integer, FlowPathType> FLOW_PATH_TYPE_MAP;

        static {
            // Enum constants are created before the static block runs, so values() is complete
            // here.
            FLOW_PATH_TYPE_MAP = Arrays.stream(values()).collect(ImmutableCollectors.toImmutableMap(FlowPathType::getIndexValue, Function.identity()));
        }

        FlowPathType(int value, String displayName) {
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

        /**
         * Codes outside 0 to 11 have no map entry.
         */
        public static FlowPathType getFlowPathTypeByValue(final int value) {
            return FLOW_PATH_TYPE_MAP.get(value);
        }
    }
}
