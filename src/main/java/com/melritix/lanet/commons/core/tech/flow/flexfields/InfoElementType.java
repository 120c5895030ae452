/*
 * Groups information elements into families, each with a small numeric id and the set of field
 * data types its elements may use. InfoElementId.makeValue shifts the id into the top 4 bits of an
 * identifier value, and InfoElement's constructor checks a data type against the set through
 * supportsDataType.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;

import java.util.Set;

public enum InfoElementType {

    /**
     * Info elements defined by NetFlow.
     */
    NETFLOW(0, getSupportedNetflowDataTypes()),
    /**
     * Info elements defined by the IPFIX specification.
     */
    IPFIX(1, getSupportedIpfixDataTypes()),
    /**
     * Synthesized, internal information elements.
     */
    @Deprecated INTERNAL(2, getSupportedNetflowDataTypes());

    private final int id;
    private final ImmutableSet<FieldDataType<?>> supportedDataTypes;

    InfoElementType(int id, Set<FieldDataType<?>> supportedDataTypes) {
        // Only ids 0 through 15 pass, since any bit above the low four makes the mask non-zero: 2
        // & ~0xf is 0, while 16 & ~0xf is 16.
        if ((id & ~0xf) != 0) {
            throw new IllegalArgumentException("info element type identifier must not exceed 4 bytes");
        } else if (supportedDataTypes == null) {
            throw new IllegalArgumentException("supportedDataTypes is null");
        }
        this.id = id;
        this.supportedDataTypes = CollectionUtils.toImmutableSet(supportedDataTypes);
    }

    /**
     * Returns this info element type identifier, which fits in the 4 least-significant bits.
     */
    public int getId() {
        return id;
    }

    public boolean supportsDataType(FieldDataType<?> dataType) {
        if (dataType == null) {
            throw new IllegalArgumentException("dataType is null");
        }
        // Membership relies on the data types' equals and hashCode as used by the immutable set.
        return this.supportedDataTypes.contains(dataType);
    }

    private static Set<FieldDataType<?>> getSupportedNetflowDataTypes() {
        ImmutableSetBuilder<FieldDataType<?>> set = new ImmutableSetBuilder<>();
        // Each NetflowDataType constant contributes its field data type; duplicates collapse
        // because the result is a set.
        for (NetflowDataType type : NetflowDataType.values()) {
            set.add(type.getFieldDataType());
        }
        return set.freeze();
    }

    private static Set<FieldDataType<?>> getSupportedIpfixDataTypes() {
        ImmutableSetBuilder<FieldDataType<?>> set = new ImmutableSetBuilder<>();
        for (IpfixDataType type : IpfixDataType.values()) {
            set.add(type.getFieldDataType());
        }
        return set.freeze();
    }
}
