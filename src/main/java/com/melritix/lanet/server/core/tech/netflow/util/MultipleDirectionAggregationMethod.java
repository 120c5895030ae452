package com.melritix.lanet.server.core.tech.netflow.util;

/**
 * How Inbound and Outbound data are aggregated in a report.
 */
public enum MultipleDirectionAggregationMethod {
    /**
     * Inbound and Outbound data aggregated into one dataset. This is the default.
     */
    INBOUND_OUTBOUND_COMBINED("Inbound and Outbound Combined"),
    /**
     * Inbound and Outbound data aggregated separately.
     */
    INBOUND_OUTBOUND_SEPARATED("Inbound and Outbound Separated");

    /**
     * This label is also the value that MultipleDirectionAggregationUtils compares direction
     * strings against, so renaming it changes which stored values count as separated.
     */
    private final String name;

    MultipleDirectionAggregationMethod(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.name;
    }
}
