/*
 * Regex fragments for policer commands, meant to be concatenated into larger patterns: a capturing
 * DSCP value (digits or a named class) and capturing groups for conform, exceed and violate
 * actions.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

public final class PolicingConstants {

    public static final String DSCP = "(\\d+|af11|af12|af13|af21|af22|af23|af31|af32|af33|af41|af42|af43|cs1|cs2|cs3|cs4|cs5|cs6|cs7|default|ef)";
    /**
     * Contributes three groups: the whole action, the set-... number and the DSCP value.
     */
    public static final String CONFORM_ACTIONS = "((?:set-cos-transmit|set-discard-class-transmit|set-prec-transmit|set-qos-transmit)\\s+(\\d+)|set-dscp-transmit\\s+" + DSCP + "|transmit)";
    public static final String EXCEED_ACTIONS = "(?:(drop|set\\s+dscp\\s+dscp\\s+table\\s+cir-markdown-map))"; // see note in PoliceTwoRatePatternV2
    public static final String VIOLATE_ACTIONS = "(?:(drop|set\\s+dscp\\s+dscp\\s+table\\s+pir-markdown-map))"; // see note in PoliceTwoRatePatternV2

    private PolicingConstants() {}
}
