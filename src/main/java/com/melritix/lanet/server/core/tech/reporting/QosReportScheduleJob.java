/*
 * Runs a scheduled QoS report as a Quartz job, as the NetFlow job does. It reloads the saved
 * report by name, sets its date range and then calls executeReport. That method picks a templater
 * from the report type, builds it and passes it to one generator. The generator writes the HTML
 * result, a printable PDF and, when a collation group is set, a collated printable report. The
 * generator's historical device service is replaced on every run, before executeReport uses it.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.qos.report.QosSiteReportTemplater;
import com.melritix.lanet.common.core.qos.report.QosTopNReportTemplater;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.QosTimeSeriesReportTemplater;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportTemplater;
import com.melritix.lanet.commons.core.qos.report.CpuMemoryReportTemplater;
import com.melritix.lanet.commons.core.qos.report.InterfaceBandwidthUtilizationReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosFlexTableReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosInterfaceBandwidthReportTemplater;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosTemplater;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class QosReportScheduleJob extends ReportScheduleJob {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Reassigned from the job data map on each run; executeReport reads it to build the templaters
   * and to get file locations.
   */
  private ReportScheduleServices services;
  public static final String TEMPLATE = "qos-report-layout.ftl";
  public static final String PRINTABLE_TEMPLATE = "qos-report-layout-printable.ftl";
  public static final String COLLATE_TEMPLATE = "qos-report-layout-printable-collate.ftl";


  /**
   * A single generator for the life of the job instance; its device service is set again at the
   * start of every execution.
   */
  private final QosReportGenerator generator = new QosReportGenerator();


  /**
   * Main method for generating and outputting QoS reports
   *
   * @param context
   * @throws org.quartz.JobExecutionException
   */

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {

    // Start time for the total-runtime log line at the end of execute.
    long start = System.currentTimeMillis();

    JobDataMap jobMap = context.getJobDetail().getJobDataMap();
    Object o = jobMap.get(ReportScheduleJobParams.REPORT.getName());
    // Jobs whose report is missing or is not a QosReport end without logging.
    if (!(o instanceof QosReport)) {
      return;
    }

    services = (ReportScheduleServices) jobMap.get(ReportScheduleJobParams.SERVICES.getName());
    setServices(services);
    QosReport report = (QosReport) o;

    SdfConfigManager configManager = services.getConfigManager();
    // The report is reloaded by name so the stored configuration is used; if none exists under
    // that name, the run is logged and skipped.
    if (!configManager.hasCustomReport(report.getName())) {
      LOGGER.error(String.format("Unable to find custom report. %s does not exist.", report.getName()));
      return;
    }
    CustomReport cr = configManager.getCustomReport(report.getName());
    if (!(cr instanceof QosReport)) {
      LOGGER.error(String.format("%s is not a QoS report.", report.getName()));
      return;
    }
    report = (QosReport) cr;

    String scheduleType = jobMap.get(ReportScheduleJobParams.SCHEDULE_TYPE.getName()).toString();
    String collationGroup = this.extractCollationGroupFromJobMap(jobMap);
    ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduleType);
    // Must be set before executeReport, which calls the generator's output methods.
    generator.setService(services.getHistoricalDeviceInfoService());

    // Order matters: the date range is set before executeReport builds the templater from the
    // report.
    this.configureReportDate(type, report);
    this.saveReportDateAsCalendar(report);
    this.executeReport(type, report, collationGroup);
    long end = System.currentTimeMillis();
    // Elapsed milliseconds are divided and cast to int, which truncates. For example, 12345 ms
    // gives 12.345, logged as 12 seconds.
    LOGGER.info(String.format("*** Total runtime for report: %d seconds ***", (int) ((end - start) / 1000.00)));
  }

  /**
   * Builds the templater that matches the report's type, then writes the HTML result, the PDF and
   * any collated report into the schedule's output folder.
   */
  private void executeReport(ReportScheduleType type, QosReport report, String collationGroupName) throws JobExecutionException {
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(report);

    LOGGER.debug(() -> String.format("Scheduled %s. Start: %s. End: %s.",
        report.getName(),
        report.getStartDate(),
        report.getEndDate()));


    QosTemplater qosTemplater = null;

    // Report types not listed here fall to the default case and use the time-series templater.
    switch (report.getReportType()) {
      case SITE:
        qosTemplater = new QosSiteReportTemplater(services, report);
        break;

      // All six Top-N types share one templater, which is given the device service, the hierarchy
      // monitor and the query engine.
      case TOP_N_CLASS:
      case TOP_N_CLASS_DROP:
      case TOP_N_CPU_USAGE:
      case TOP_N_INTERFACE:
      case TOP_N_INTERFACE_DROP:
      case TOP_N_MEMORY_USAGE:
        qosTemplater = new QosTopNReportTemplater(
            services.getHistoricalDeviceInfoService(),
            services.getHierarchyMonitor(),
            services.getQueryEngine(),
            report);
        break;
      case DEVICE_INTERFACE_BW_COMPARISON:
      case CLASS_COMPARISON:
      case NBAR_COMPARISON:
        qosTemplater = new ComparisonReportTemplater(services.getQosService(), report);
        break;
      case DEVICE_CPU_MEMORY_USAGE:
        qosTemplater = new CpuMemoryReportTemplater(services.getQueryEngine(), report);
        break;
      case WAN_SITE:
      case SITE_ALERT:
      case SITE_ALERT_DETAIL:
      case BURSTABLE_RATE:
        qosTemplater = new QosFlexTableReportTemplater(services.getQueryEngine(), services.getHistoricalDeviceInfoService(), report);
        break;
      case DEVICE_INTERFACE_BW:
        qosTemplater = new QosInterfaceBandwidthReportTemplater(services.getQosService(), report);
        break;
      case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
        qosTemplater = new InterfaceBandwidthUtilizationReportTemplater(services.getQosService(), report);
        break;
      default:
        qosTemplater = new QosTimeSeriesReportTemplater(services.getQosService(), report);
        break;
    }
    // The templater is built once, and the same built instance feeds the HTML, PDF and collation
    // outputs.
    qosTemplater.build();

    LOGGER.info("qs report schedule: " + type + ", " +
        report.getName() + ", " + report.getReportType());

    // Get folder structure for charts output
    File outputDir = this.createFullOutputDirectory(type, report, services, "qos");
    // Get file path to save the pdf to
    String reportName = report.getName();
    // The PDF is named after the report inside the output folder created just above.
    File pdfFile = new File(outputDir, reportName + ".pdf");

    // The HTML result is set before the PDF and collation steps run.
    String htmlString = generator.generateReport(TEMPLATE, qosTemplater, outputDir, true);
    setResult(htmlString);

    generator.generatePrintableReport(PRINTABLE_TEMPLATE, getServices().getConfigManager(), qosTemplater, outputDir, pdfFile, true);
    // An empty group name means no collation; failing to resolve the collation folder ends the job
    // with a JobExecutionException.
    if (!collationGroupName.isEmpty()) {
      FileLocations fileLocations = services.getFileLocations();
      File collationLocation;
      try {
        collationLocation = ReportUtils2.getCollationReportLocation(fileLocations, type);
      } catch (IOException e) {
        LOGGER.error("Getting Collation report Location failed." + e.getMessage());
        throw new JobExecutionException("Getting Collation report Location failed.", e);
      }
      generator.generateCollatePrintableReport(
          COLLATE_TEMPLATE,
          services.getConfigManager(),
          qosTemplater,
          outputDir,
          true,
          collationGroupName,
          collationLocation
      );
    }
  }

  /**
   * Interruption is not supported; this does nothing.
   */
  @Override
  public void interrupt() throws UnableToInterruptJobException {
  }
}
