/*
 * Maps the four lower-case flow direction query values to readable labels, and provides
 * comma-joined lists of those values. The inherited base class builds the reverse map by
 * lower-casing each label, so "Inbound and Outbound Combined" is looked up as "inbound and
 * outbound combined" and converts back to "both".
 */
package com.melritix.lanet.server.rest.parameters.converters;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Map;

public class FlowDirectionConverter extends StringParameterConverter {
    public static final String INBOUND_DIRECTION = "inbound";
    public static final String OUTBOUND_DIRECTION = "outbound";
    public static final String INBOUND_OUTBOUND_DIRECTION_SEPARATED = "separated";
    public static final String INBOUND_OUTBOUND_DIRECTION_COMBINED = "both";

    /**
     * Resolves to "separated,inbound,outbound,both", covering every direction that the map below
     * accepts.
     */
    public static final String SWAGGER_ALL_VALUES = INBOUND_OUTBOUND_DIRECTION_SEPARATED + ","
            + INBOUND_DIRECTION + ","
            + OUTBOUND_DIRECTION + ","
            + INBOUND_OUTBOUND_DIRECTION_COMBINED;

    /**
     * The same list without the separated option, giving "inbound,outbound,both".
     */
    public static final String SWAGGER_ALL_BUT_SEPARATED = INBOUND_DIRECTION + ","
            + OUTBOUND_DIRECTION + ","
            + INBOUND_OUTBOUND_DIRECTION_COMBINED;

    /**
     * The superclass calls this from its field initializer, before this subclass's own instance
     * state exists, so it may use only static constants like the ones above.
     */
    @Override
    protected Map<String, String> buildInputToOutputMap() {
        ImmutableMapBuilder<String, String> builder = new ImmutableMapBuilder<>();

        builder.put(INBOUND_OUTBOUND_DIRECTION_SEPARATED, "Inbound and Outbound Separated");
        builder.put(INBOUND_DIRECTION, "Inbound");
        builder.put(OUTBOUND_DIRECTION, "Outbound");
        builder.put(INBOUND_OUTBOUND_DIRECTION_COMBINED, "Inbound and Outbound Combined");

        return builder.freeze();
    }
}
