/*
 * Builds the fixed list of canned QoS reports that the report window shows. The constructor
 * captures the time window and two parameter sets. getAllCannedQosReports then creates a fresh
 * QosReport for each report type on every call, naming each one after its type's display name and
 * giving it a group name. The four comparison reports get comparisonParams, and every other report
 * gets qosReportParams.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportGroupNames;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class QosReportsCollection {
  /**
   * Holds the startDate passed to the constructor and is used as the start time of every report.
   */
  private final Date yesterday;
  /**
   * Holds the endDate passed to the constructor and is used as the end time of every report.
   */
  private final Date now;
  /**
   * The same parameter object is handed to every non-comparison report.
   */
  private final QosReportParams qosReportParams;
  /**
   * Handed only to the four comparison reports.
   */
  private ComparisonReportParams comparisonParams;

  /**
   * Stores the arguments without checking them, so null values reach each QosReport unchanged.
   */
  public QosReportsCollection(Date startDate, Date endDate, QosReportParams qosReportParams, ComparisonReportParams comparisonParams) {
    this.yesterday = startDate;
    this.now = endDate;
    this.qosReportParams = qosReportParams;
    this.comparisonParams = comparisonParams;
  }

  /**
   * Returns 22 reports in a fixed order. The list order sets their order in the tree and makes the
   * first entry the default selection when no report name is requested. The groups hold one device
   * report, eight interface reports, four comparison reports, six top-N reports and three site
   * reports.
   */
  public Collection<CustomReport> getAllCannedQosReports() {
    Collection<CustomReport> reports = new ArrayList<CustomReport>();

    // This is the only report in the device group, and it has to stay first because invokeReport
    // selects element zero by default.
    QosReport memoryUsageDeviceReport = new QosReport(QosReportType.DEVICE_CPU_MEMORY_USAGE, QosReportType.DEVICE_CPU_MEMORY_USAGE.getDisplayName(), yesterday, now, qosReportParams);
    memoryUsageDeviceReport.setGroupName(QosReportGroupNames.DEVICE_REPORTS);
    reports.add(memoryUsageDeviceReport);

    QosReport interfaceBandwidth = new QosReport(QosReportType.DEVICE_INTERFACE_BW, QosReportType.DEVICE_INTERFACE_BW.getDisplayName(), yesterday, now, qosReportParams);
    interfaceBandwidth.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(interfaceBandwidth);

    QosReport interfaceBandwidthUtilization = new QosReport(QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.getDisplayName(), yesterday, now, qosReportParams);
    interfaceBandwidthUtilization.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(interfaceBandwidthUtilization);

    // Comparison reports take comparisonParams instead of qosReportParams. The NBAR, class and
    // burstable-rate comparisons below follow the same rule.
    QosReport deviceBandwidth = new QosReport(QosReportType.DEVICE_INTERFACE_BW_COMPARISON, QosReportType.DEVICE_INTERFACE_BW_COMPARISON.getDisplayName(), yesterday, now, comparisonParams);
    deviceBandwidth.setGroupName(QosReportGroupNames.COMPARISON_REPORTS);
    reports.add(deviceBandwidth);

    QosReport interfaceReport = new QosReport(QosReportType.INTERFACE, QosReportType.INTERFACE.getDisplayName(), yesterday, now, qosReportParams);
    interfaceReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(interfaceReport);

    QosReport nbarComparison = new QosReport(QosReportType.NBAR_COMPARISON, QosReportType.NBAR_COMPARISON.getDisplayName(), yesterday, now, comparisonParams);
    nbarComparison.setGroupName(QosReportGroupNames.COMPARISON_REPORTS);
    reports.add(nbarComparison);

    QosReport nbarReport = new QosReport(QosReportType.NBAR, QosReportType.NBAR.getDisplayName(), yesterday, now, qosReportParams);
    nbarReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(nbarReport);

    QosReport classReport = new QosReport(QosReportType.CLASS, QosReportType.CLASS.getDisplayName(), yesterday, now, qosReportParams);
    classReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(classReport);

    QosReport classComparison = new QosReport(QosReportType.CLASS_COMPARISON, QosReportType.CLASS_COMPARISON.getDisplayName(), yesterday, now, comparisonParams);
    classComparison.setGroupName(QosReportGroupNames.COMPARISON_REPORTS);
    reports.add(classComparison);

    QosReport classDropReport = new QosReport(QosReportType.CLASS_DROP, QosReportType.CLASS_DROP.getDisplayName(), yesterday, now, qosReportParams);
    classDropReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(classDropReport);

    // The six top-N reports are added one after another, and all of them go in the top-N group.
    QosReport topCpuUsageReport = new QosReport(QosReportType.TOP_N_CPU_USAGE, QosReportType.TOP_N_CPU_USAGE.getDisplayName(), yesterday, now, qosReportParams);
    topCpuUsageReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topCpuUsageReport);

    QosReport topMemoryReport = new QosReport(QosReportType.TOP_N_MEMORY_USAGE, QosReportType.TOP_N_MEMORY_USAGE.getDisplayName(), yesterday, now, qosReportParams);
    topMemoryReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topMemoryReport);

    QosReport topInterfaceReport = new QosReport(QosReportType.TOP_N_INTERFACE, QosReportType.TOP_N_INTERFACE.getDisplayName(), yesterday, now, qosReportParams);
    topInterfaceReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topInterfaceReport);

    QosReport topInterfaceDropReport = new QosReport(QosReportType.TOP_N_INTERFACE_DROP, QosReportType.TOP_N_INTERFACE_DROP.getDisplayName(), yesterday, now, qosReportParams);
    topInterfaceDropReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topInterfaceDropReport);

    QosReport topClassReport = new QosReport(QosReportType.TOP_N_CLASS, QosReportType.TOP_N_CLASS.getDisplayName(), yesterday, now, qosReportParams);
    topClassReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topClassReport);

    QosReport topClassDropsReport = new QosReport(QosReportType.TOP_N_CLASS_DROP, QosReportType.TOP_N_CLASS_DROP.getDisplayName(), yesterday, now, qosReportParams);
    topClassDropsReport.setGroupName(QosReportGroupNames.TOP_N_REPORTS);
    reports.add(topClassDropsReport);

    // The SITE report goes in the site group together with the two site alert reports at the end
    // of the list.
    QosReport destinationReport = new QosReport(QosReportType.SITE, QosReportType.SITE.getDisplayName(), yesterday, now, qosReportParams);
    destinationReport.setGroupName(QosReportGroupNames.SITE_REPORTS);
    reports.add(destinationReport);

    QosReport burstableRateReport = new QosReport(QosReportType.BURSTABLE_RATE, QosReportType.BURSTABLE_RATE.getDisplayName(), yesterday, now, qosReportParams);
    burstableRateReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(burstableRateReport);

    QosReport burstableRateComparisonReport = new QosReport(QosReportType.BURSTABLE_RATE_COMPARISON, QosReportType.BURSTABLE_RATE_COMPARISON.getDisplayName(), yesterday, now, comparisonParams);
    burstableRateComparisonReport.setGroupName(QosReportGroupNames.COMPARISON_REPORTS);
    reports.add(burstableRateComparisonReport);
    
    // The WAN_SITE report is filed under the interface group, not the site group.
    QosReport aggedInterfaceReport = new QosReport(QosReportType.WAN_SITE, QosReportType.WAN_SITE.getDisplayName(), yesterday,now,qosReportParams);
    aggedInterfaceReport.setGroupName(QosReportGroupNames.INTERFACE_REPORTS);
    reports.add(aggedInterfaceReport);
    

    QosReport siteAlertReport = new QosReport(QosReportType.SITE_ALERT, QosReportType.SITE_ALERT.getDisplayName(), yesterday, now, qosReportParams);
    siteAlertReport.setGroupName(QosReportGroupNames.SITE_REPORTS);
    reports.add(siteAlertReport);
    
    QosReport siteAlertDetailReport = new QosReport(QosReportType.SITE_ALERT_DETAIL, QosReportType.SITE_ALERT_DETAIL.getDisplayName(), yesterday, now, qosReportParams);
    siteAlertDetailReport.setGroupName(QosReportGroupNames.SITE_REPORTS);
    reports.add(siteAlertDetailReport);
    
    
    // A new list is built on each call, so a caller can add to it or reorder it without affecting
    // later calls.
    return reports;
  }
}
