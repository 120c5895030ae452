/*
 * Lists the built-in QoS report kinds, each with the label shown to users and a flag that marks
 * comparison reports.
 */
package com.melritix.lanet.commons.core.qos.report;

/**
 * <p>Enumeration of all out of the box QoS Report Types.</p>
 */
public enum QosReportType {
    /**
     * Declaration order fixes values() and ordinal(), so inserting a constant in the middle shifts
     * the ordinal of every constant after it.
     */
    NBAR("NBAR and Post-Policy"),
    CLASS("Pre-Policy and Post-Policy"),
    CLASS_DROP("Pre-Policy and Post-Policy Drops"),
    INTERFACE("Interface/Interface Drops"),
    INTERFACE_ERROR("Interface Errors"),
    TOP_INTERFACE_ERROR("Top Interface Errors"),
    TOP_N_CLASS("Top Class Bandwidths"),
    TOP_N_CLASS_DROP("Top Class Drops"),
    TOP_N_INTERFACE("Top Interface Bandwidths"),
    TOP_N_INTERFACE_DROP("Top Interface Drops"),
    TOP_N_CPU_USAGE("Top CPU Usage"),
    TOP_N_MEMORY_USAGE("Top Memory Usage"),
    TOP_N_NBAR_BW("Top Application Bandwidth"),
    DEVICE_INTERFACE_BW_COMPARISON("Interface Bandwidth Comparison", true),
    DEVICE_INTERFACE_BW("Interface Bandwidth"),
    DEVICE_INTERFACE_BANDWIDTH_UTILIZATION("Interface Utilization"),
    DEVICE_CPU_MEMORY_USAGE("Device CPU/Memory Usage"),
    DEVICE_AVAILABILITY_REPORT("Device Availability"),
    INTERFACE_AVAILABILITY_REPORT("Interface Availability"),
    INTERFACE_AVAILABILITY_DAILY("Daily Avg. Interface Availability"),
    WAN_AVAILABILITY_STORY("WAN Availability"),
    NBAR_COMPARISON("NBAR Comparison", true),
    CLASS_COMPARISON("Pre-Policy and Post-Policy Comparison", true),
    SITE("Site Bandwidth"),
    BURSTABLE_RATE("Interface Burstable Rate"),
    BURSTABLE_RATE_COMPARISON("Interface Burstable Rate Comparison", true),
    WAN_SITE("Site WAN Interface Utilization"),
    SITE_ALERT("Site Alert"),
    SITE_ALERT_DETAIL("Site Alert Detail"),
    ALERTS("Alerts"),
    DEVICES("Devices"),
    INTERFACES("Interfaces"),
    SITE_COUNT_BY_ALERT_TYPE("Site Count by Alert Type"),
    ALERTS_UTILIZATION_BY_SITE("Alerts/Utilization by Site"),
    ALERTS_BY_DEVICE("Alerts by Device"),
    ALERTS_BY_INTERFACE("Alerts by Interface"),

    DEVICE_COUNT_BY_ALERT_TYPE("Device Count by Alert Type"),

    SITE_WAN_BW_BY_APP("Site WAN Interface Bandwidth by Application"),

    DEVICE_STATUS("Device Status"),
    INTERFACE_STATUS("Interface Status" ),

    ALERTS_BW_BY_APP("WAN Alerts/Bandwidth by Application"),

    TOP_PERCENT_CHANGED_BURSTABLE_RATE("Top Changed - Interface Burstable Rate"),
    TOP_PERCENT_CHANGED_TOP_N_CPU_USAGE("Top Changed - CPU Usage"),
    TOP_PERCENT_CHANGED_TOP_N_MEMORY_USAGE("Top Changed - Memory Usage"),

    /**
     * Although their names contain Comparison, these three use the one-argument constructor, so
     * isComparison returns false for them.
     */
    TOP_PERCENT_CHANGED_COMPARISON_BURSTABLE_RATE("Top Changed Comparison - Interface Burstable Rate"),
    TOP_PERCENT_CHANGED_COMPARISON_TOP_N_CPU_USAGE("Top Changed Comparison - CPU Usage"),
    TOP_PERCENT_CHANGED_COMPARISON_TOP_N_MEMORY_USAGE("Top Changed Comparison - Memory Usage"),

    CLASS_DROP_ONLY("Post-Policy Drops"),

    BURSTABLE_RATE_BY_MONTH("WAN Interface Burstable Rate by Month"),

    CUSTOM_OID_REPORT("Custom OID"),

    TOP_LAYER_2_QOS_QUEUE_DROPS("Top Layer 2 QoS Queue Drops"),

    PORT_DROP_REPORT("Port Drops"),
    PORT_BANDWIDTH_REPORT("Port Bandwidth"),
    SPANNING_TREE_STATE_REPORT("Spanning Tree State Report"),
    SITE_AVAILABILITY("Site Availability"),
    SERVICE_PROVIDER_AVAILABILITY("Service Provider Availability"),
    SYSTEM_AVAILABILITY_REPORT("Availability Totals"),
    INTERFACE_BANDWIDTH_SUMMARY_REPORT("Interface Bandwidth Summary"),
    INTERFACE_UTILIZATION_SUMMARY_REPORT("Interface Utilization Summary"),
    INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT("Daily Interface Bandwidth Summary"),
    INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT("Interface Utilization Above Threshold Over Time"),
    INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT("Interface Utilization Under Threshold Over Time")
    ;

    /**
     * Each constant's constructor sets these two fields once.
     */
    private final String displayName;
    private final boolean isComparison;

    /**
     * Constants given only a label get isComparison false.
     */
    private QosReportType(String displayName) {
        this(displayName, false);
    }

    private QosReportType(String displayName, boolean isComparison) {
        this.displayName = displayName;
        this.isComparison = isComparison;
    }

    /**
     * Returns the label passed to the constructor, e.g. "Top CPU Usage" for TOP_N_CPU_USAGE.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * True only for DEVICE_INTERFACE_BW_COMPARISON, NBAR_COMPARISON, CLASS_COMPARISON and
     * BURSTABLE_RATE_COMPARISON, the four constants built with true.
     */
    public boolean isComparison() {
        return isComparison;
    }
}
