/*
 * Maps the three NetFlow direction choices to the byte stored in flow data and to a display label.
 * A static lookup goes from that byte back to the constant.
 */
package com.melritix.lanet.commons.core.netflow.filter;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"OverlyNestedMethod", "UnnecessarilyQualifiedInnerClassAccess"})
public enum NFDataDirectionMatchType implements Labeled {

    ANY((byte) -1, "Any"),
    INGRESS((byte) 0, "Ingress"),
    EGRESS((byte) 1, "Egress");

    // Filled once by the static block below. The keys are the boxed flow bytes, so ANY is found
    // under -1.
    private static final Map<Byte, NFDataDirectionMatchType> byteToEnumMap = new HashMap<Byte, NFDataDirectionMatchType>();

    static {
        for (NFDataDirectionMatchType nfDataDirection : NFDataDirectionMatchType.values()) {
            byteToEnumMap.put(nfDataDirection.getFlowDataValue(), nfDataDirection);
        }
    }

    private final byte flowDataValue;
    private final String displayName;

    private NFDataDirectionMatchType(final byte flowDataValue, final String displayName) {
        this.flowDataValue = flowDataValue;
        this.displayName = displayName;
    }

    public byte getFlowDataValue() {
        return flowDataValue;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    // Unknown bytes give null: 0 returns INGRESS, 1 returns EGRESS, and 2 has no entry.
    public static NFDataDirectionMatchType getEnumFromFlowValue(final byte flowDataDirection) {
        return byteToEnumMap.get(flowDataDirection);
    }
}
