package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.Labeled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum represents the list of possible values related to sorting data in some of
 * the Flow Analytics REST API resources.
 * <pre>
 *   "orderBy":
 *      The field to use to sort data queried from the Flow Analytics APIs.
 *      Supported values are <code>bytes</code>, <code>bitRate</code>,
 *      <code>utilization</code>, <code>jitter</code>, <code>pktLossRate</code>,
 *      <code>networkDelay</code>, <code>applicationDelay</code> and <code>retransmission</code>
 * </pre>
 */
public enum OrderBy implements Labeled {

    /**
     * The field name and its display name are <code>bytes</code>.
     */
    BYTE_COUNT("bytes"),

    /**
     * The field name and its display name are <code>bitRate</code>.
     */
    BIT_RATE("bitRate"),

    /**
     * The field name and its display name are <code>utilization</code>.
     */
    UTILIZATION("utilization"),

    /**
     * The field name and its display name are <code>jitter</code>.
     */
    JITTER_MEAN("jitter"),

    /**
     * The field name and its display name are <code>pktLossRate</code>.
     */
    PACKET_LOSS("pktLossRate"),

    /**
     * The field name and its display name are <code>networkDelay</code>.
     */
    NETWORK_DELAY("networkDelay"),

    /**
     * The field name and its display name are <code>applicationDelay</code>.
     */
    APPLICATION_DELAY("applicationDelay"),

    /**
     * The field name and its display name are <code>retransmission</code>.
     */
    RETRANSMISSIONS("retransmission");

    /**
     * Filled once by the static block below, after every constant exists, so values() is complete
     * here. Keys are display names, so each display name must stay unique; a duplicate would
     * silently replace the earlier constant.
     */
    private static final Map<String, OrderBy> DISPLAY_NAME_TO_ENUM_MAP;

    static {
        final Map<String, OrderBy> displayNameToEnumMap = new HashMap<>();
        for (final OrderBy orderBy : values()) {
            displayNameToEnumMap.put(orderBy.getDisplayName(), orderBy);
        }
        // Wrapped as unmodifiable so lookups cannot be changed after class initialization.
        DISPLAY_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(displayNameToEnumMap);
    }

    /**
     * Exact, case-sensitive match on the display name: "bytes" gives BYTE_COUNT, but "Bytes",
     * "BYTE_COUNT" or null give null. Callers must handle the null.
     */
    public static OrderBy getEnumFromDisplayName(final String displayName) {
        return DISPLAY_NAME_TO_ENUM_MAP.get(displayName);
    }

    private final String displayName;

    private OrderBy(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
}
