package com.melritix.lanet.commons.core.netflow.collector;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum for Netflow Data direction field. Can be either ingress, egress or unknown
 */
public enum NFDataDirection implements Labeled, Serializable {
    /**
     * -1 as a byte is 0xFF in the record, so UNKNOWN matches a direction byte of 0xFF.
     */
    UNKNOWN((byte) -1, "Unknown", "UNKNOWN"),
    INGRESS((byte) 0, "Ingress", "INGRESS"),
    EGRESS((byte) 1, "Egress", "EGRESS");

    /**
     * Filled in the static block. Enum constants are created before that block runs, so values()
     * is complete. Flow values must be distinct, since a duplicate would overwrite the earlier
     * constant's entry.
     */
    private static final Map<Byte, NFDataDirection> byteToEnumMap = new HashMap<>();

    static {
        for (final NFDataDirection nfDataDirection : NFDataDirection.values()) {
            byteToEnumMap.put(nfDataDirection.getFlowDataValue(), nfDataDirection);
        }
    }

    /* The byte value of direction as stored in the flow data */
    private final byte flowDataValue;
    /* human-readable display name */
    private final String displayName;
    /* Value used for filtering */
    private final String filterString;

    /**
     * @param flowDataValue The byte value used to identify this direction in the Flow record
     * @param displayName   A human-readable name
     * @param filterString  A machine-readable name
     */
    NFDataDirection(final byte flowDataValue, final String displayName, final String filterString) {
        ValidationUtils.checkNull(displayName);
        ValidationUtils.checkNull(filterString);

        this.flowDataValue = flowDataValue;
        this.displayName = displayName;
        this.filterString = filterString;
    }

    /**
     * Getter for the direction value as stored in the flow data.
     *
     * @return The flow data value for this direction
     */
    public byte getFlowDataValue() {
        return flowDataValue;
    }

    /**
     * Getter for a human-readable display name.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the direction associated with the value provided by flow
     *
     * @param flowDataDirection the flow value
     * @return The appropriate enum instance, or null if the value is not mapped
     */
    public static NFDataDirection getEnumFromFlowValue(final byte flowDataDirection) {
        // Only -1, 0 and 1 are mapped, so any other byte, e.g. 2, returns null rather than
        // UNKNOWN. The byte is boxed for the lookup.
        return byteToEnumMap.get(flowDataDirection);
    }

    /**
     * Used for filter field in Flow query
     *
     * @return the filter string of this direction
     */
    public String getFilterString() {
        return filterString;
    }
}
