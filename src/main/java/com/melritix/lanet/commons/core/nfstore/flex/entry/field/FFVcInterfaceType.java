/*
 * Decodes an SD-WAN interface type from the first byte of the field by looking it up in an index
 * map built once from the enum constants; later bytes are ignored.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.IndexedDisplayString;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Enhanced Edge SD-WAN Interface Type: InterfaceType byte order LS
 */
public class FFVcInterfaceType extends AbstractFlexFlowFieldValue<FFVcInterfaceType.InterfaceType, Byte> {

    public FFVcInterfaceType(byte[] value) {
        super(value);
    }

    @Override
    public FlexFlowFieldValue<FFVcInterfaceType.InterfaceType, Byte> newInstance(final byte[] value) {
        return new FFVcInterfaceType(value);
    }

    @Override
    public FFVcInterfaceType.InterfaceType getObjectValue() {
        // The byte is sign-extended; codes start at 1, so 0, negative values and values above 5
        // match no constant, while 2 gives SDWAN_E2E.
        return FFVcInterfaceType.InterfaceType.getInterfaceTypeByValue(getRawValue().byteValue());
    }

    @Override
    public Byte getRawValue() {
        // Requires at least one byte; otherwise indexing throws ArrayIndexOutOfBoundsException.
        return getByteValue()[0];
    }

    /**
     * Each index is distinct, so each map key names one constant.
     */
    public enum InterfaceType implements IndexedDisplayString {
        PHYSICAL                (1, "Physical"),
        SDWAN_E2E               (2, "SDWAN E2E"),
        SDWAN_E2DC              (3, "SDWAN E2DC"),
        SDWAN_E2C               (4, "SDWAN E2C"),
        PHYSICAL_SUB_INTERFACE  (5, "Physical sub interface");

        private final int value;
        private final String displayName;
        private static final ImmutableMap<Integer, InterfaceType> INTERFACE_TYPE_MAP;

        static {
            // Runs after every constant is created, so the map covers all five.
            INTERFACE_TYPE_MAP = Arrays.stream(values()).collect(ImmutableCollectors.toImmutableMap(InterfaceType::getIndexValue, Function.identity()));
        }

        InterfaceType(int value, String displayName) {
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
         * Only codes 1 to 5 have entries.
         */
        public static InterfaceType getInterfaceTypeByValue(final int value) {
            return INTERFACE_TYPE_MAP.get(value);
        }
    }
}
