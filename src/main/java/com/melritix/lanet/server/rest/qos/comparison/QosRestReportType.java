/*
 * Maps each REST report constant to a numeric report id and a core report type, with an optional
 * flag read through isHiddenFromAllReports. When the class initializes, every constant is indexed
 * by its id into SUPPORTED_REPORTS. A repeated id aborts that initialization, so a new constant
 * needs an id not already used.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.commons.core.qos.report.QosReportType;

import java.util.Map;

public enum QosRestReportType {
    NBAR(0, QosReportType.NBAR),
    CLASS(1, QosReportType.CLASS),
    CLASS_DROP(2, QosReportType.CLASS_DROP),
    INTERFACE(3, QosReportType.INTERFACE),
    INTERFACE_ERROR(4, QosReportType.INTERFACE_ERROR),
    TOP_N_CLASS(5, QosReportType.TOP_N_CLASS),
    TOP_N_CLASS_DROP(6, QosReportType.TOP_N_CLASS_DROP),
    TOP_N_INTERFACE(7, QosReportType.TOP_N_INTERFACE),
    TOP_N_INTERFACE_DROP(8, QosReportType.TOP_N_INTERFACE_DROP),
    TOP_N_CPU_USAGE(9, QosReportType.TOP_N_CPU_USAGE),
    TOP_N_MEMORY_USAGE(10, QosReportType.TOP_N_MEMORY_USAGE),
    TOP_N_NBAR_BW(11, QosReportType.TOP_N_NBAR_BW),
    DEVICE_INTERFACE_BW(12, QosReportType.DEVICE_INTERFACE_BW),
    DEVICE_INTERFACE_BANDWIDTH_UTILIZATION(13, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION),
    DEVICE_CPU_MEMORY_USAGE(14, QosReportType.DEVICE_CPU_MEMORY_USAGE),
    SITE(15, QosReportType.SITE),
    BURSTABLE_RATE(16, QosReportType.BURSTABLE_RATE),
    WAN_SITE(17, QosReportType.WAN_SITE),
    SITE_ALERT(18, QosReportType.SITE_ALERT),
    SITE_ALERT_DETAIL(19, QosReportType.SITE_ALERT_DETAIL),
    ALERTS(20, QosReportType.ALERTS),
    DEVICES(21, QosReportType.DEVICES),
    INTERFACES(22, QosReportType.INTERFACES),
    SITE_COUNT_BY_ALERT_TYPE(23, QosReportType.SITE_COUNT_BY_ALERT_TYPE),
    ALERTS_UTILIZATION_BY_SITE(24, QosReportType.ALERTS_UTILIZATION_BY_SITE),
    ALERTS_BY_DEVICE(25, QosReportType.ALERTS_BY_DEVICE),
    ALERTS_BY_INTERFACE(26, QosReportType.ALERTS_BY_INTERFACE),
    DEVICE_COUNT_BY_ALERT_TYPE(27, QosReportType.DEVICE_COUNT_BY_ALERT_TYPE),
    SITE_WAN_BW_BY_APP(28, QosReportType.SITE_WAN_BW_BY_APP),
    DEVICE_STATUS(29, QosReportType.DEVICE_STATUS),
    INTERFACE_STATUS(30, QosReportType.INTERFACE_STATUS),
    ALERTS_BW_BY_APP(31, QosReportType.ALERTS_BW_BY_APP),
    TOP_PERCENT_CHANGED_BURSTABLE_RATE(32, QosReportType.TOP_PERCENT_CHANGED_BURSTABLE_RATE),
    TOP_PERCENT_CHANGED_TOP_N_CPU_USAGE(33, QosReportType.TOP_PERCENT_CHANGED_TOP_N_CPU_USAGE),
    TOP_PERCENT_CHANGED_TOP_N_MEMORY_USAGE(34, QosReportType.TOP_PERCENT_CHANGED_TOP_N_MEMORY_USAGE),
    CLASS_DROP_ONLY(35, QosReportType.CLASS_DROP_ONLY),
    TOP_PERCENT_CHANGED_COMPARISON_BURSTABLE_RATE(36, QosReportType.TOP_PERCENT_CHANGED_COMPARISON_BURSTABLE_RATE),
    TOP_PERCENT_CHANGED_COMPARISON_TOP_N_CPU_USAGE(37, QosReportType.TOP_PERCENT_CHANGED_COMPARISON_TOP_N_CPU_USAGE),
    TOP_PERCENT_CHANGED_COMPARISON_TOP_N_MEMORY_USAGE(38, QosReportType.TOP_PERCENT_CHANGED_COMPARISON_TOP_N_MEMORY_USAGE),
    BURSTABLE_RATE_BY_MONTH(39, QosReportType.BURSTABLE_RATE_BY_MONTH),
    CUSTOM_OID_REPORT(40, QosReportType.CUSTOM_OID_REPORT),
    /**
     * The REST name and the core type name differ here; the mapping follows the second argument,
     * not the constant name.
     */
    TOP_LAYER_2_QOS_CLASS_DROPS_REPORT(41, QosReportType.TOP_LAYER_2_QOS_QUEUE_DROPS),
    DEVICE_AVAILABILITY_REPORT(42, QosReportType.DEVICE_AVAILABILITY_REPORT),
    INTERFACE_AVAILABILITY_REPORT(43, QosReportType.INTERFACE_AVAILABILITY_REPORT),
    TOP_INTERFACE_ERROR(44, QosReportType.TOP_INTERFACE_ERROR),
    /**
     * Uses the three-argument constructor to set the flag; only this constant and
     * WAN_AVAILABILITY_STORY_REPORT pass true.
     */
    INTERFACE_AVAILABILITY_REPORT_DAILY(45, QosReportType.INTERFACE_AVAILABILITY_DAILY, true),
    PORT_DROP_REPORT(46, QosReportType.PORT_DROP_REPORT),
    PORT_BANDWIDTH_REPORT(47, QosReportType.PORT_BANDWIDTH_REPORT),
    SPANNING_TREE_STATE(48, QosReportType.SPANNING_TREE_STATE_REPORT),
    SITE_AVAILABILITY_REPORT(49, QosReportType.SITE_AVAILABILITY),
    SYSTEM_AVAILABILITY_REPORT(50, QosReportType.SYSTEM_AVAILABILITY_REPORT),
    SERVICE_PROVIDER_AVAILABILITY_REPORT(51, QosReportType.SERVICE_PROVIDER_AVAILABILITY),
    WAN_AVAILABILITY_STORY_REPORT(52, QosReportType.WAN_AVAILABILITY_STORY,true),
    INTERFACE_BANDWIDTH_SUMMARY_REPORT(53, QosReportType.INTERFACE_BANDWIDTH_SUMMARY_REPORT),
    INTERFACE_UTILIZATION_SUMMARY_REPORT(54, QosReportType.INTERFACE_UTILIZATION_SUMMARY_REPORT),
    INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT(55, QosReportType.INTERFACE_BANDWIDTH_DAILY_SUMMARY_REPORT),
    INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT(56, QosReportType.INTERFACE_UTILIZATION_ABOVE_THRESHOLD_REPORT),
    INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT(57, QosReportType.INTERFACE_UTILIZATION_UNDER_THRESHOLD_REPORT);

    /**
     * Enum constants are created before this static field runs, so initMap can iterate values();
     * looking up key 17, for example, yields WAN_SITE.
     */
    public static final Map<Integer, QosRestReportType> SUPPORTED_REPORTS = initMap();

    private final int reportId;
    private final QosReportType reportType;
    /**
     * False unless a constant passes true through the three-argument constructor.
     */
    private final boolean isHiddenFromAllReports;


    /**
     * Used by most constants; delegates to the full constructor with the flag set to false.
     */
    QosRestReportType(int reportId, QosReportType reportType) {
        this(reportId, reportType, false);
    }

    QosRestReportType(int reportId, QosReportType reportType, boolean isHiddenFromAllReports) {
        this.reportId = reportId;
        this.reportType = reportType;
        this.isHiddenFromAllReports = isHiddenFromAllReports;
    }

    /**
     * Key used in SUPPORTED_REPORTS; it is set explicitly, not taken from ordinal(), although the
     * two match for the constants listed here.
     */
    public int getReportId() {
        return reportId;
    }

    /**
     * Core type this constant maps to, as given to the constructor.
     */
    public QosReportType getReportType() {
        return reportType;
    }

    public boolean isHiddenFromAllReports() {
        return isHiddenFromAllReports;
    }

    /**
     * Builds the id index in declaration order, checking each id before inserting it so that the
     * second constant carrying a repeated id is reported by number.
     */
    private static Map<Integer, QosRestReportType> initMap() {
        ImmutableMapBuilder<Integer, QosRestReportType> reportMapBuilder = new ImmutableMapBuilder<>();
        for (QosRestReportType qosRestReportType : QosRestReportType.values()) {
            // Thrown during static initialization, so the first use of this enum fails with an
            // ExceptionInInitializerError that wraps this exception.
            if (reportMapBuilder.containsKey(qosRestReportType.getReportId())) {
                throw new IllegalArgumentException("Duplicate reportIds are not allowed and were found with ID " + qosRestReportType.getReportId() + ".");
            }
            reportMapBuilder.put(qosRestReportType.getReportId(), qosRestReportType);
        }

        // Ids run from 0 to 57 with no gaps, so the frozen map holds 58 entries, one per constant.
        return reportMapBuilder.freeze();
    }

}
