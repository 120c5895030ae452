/*
 * Runs a scheduled NetFlow report as a Quartz job. It takes the report, services, schedule type
 * and collation group from the job data map and reloads the saved report by name. It then sets the
 * report's date range and turns the saved NetFlow parameters into a NetFlowReportParameters
 * object, re-fetching the display filter from the filter manager. The report definition's
 * multiple-charts flag picks the single-chart or multi-chart templater and generator. Each branch
 * writes a printable PDF, a collated printable report when a collation group is set, and an HTML
 * string that becomes the job result.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Netflow Implementation of the schedule job for netflow reports
 */
@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public class NFReportScheduleJob extends ReportScheduleJob {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Reassigned from the job data map at the start of each run and also handed to the base class
   * through setServices, so it holds whichever services the latest execution used.
   */
  private ReportScheduleServices services;
  /**
   * Layout used for the HTML string that becomes the job result; PRINT_TEMPLATE drives the PDF and
   * COLLATE_TEMPLATE the collated report.
   */
  public static final String TEMPLATE = "nf-layout.ftl";
  public static final String PRINT_TEMPLATE = "nf-printable-layout.ftl";
  public static final String COLLATE_TEMPLATE = "nf-printable-layout-collate.ftl";

  /**
   * Both generators live as long as the job instance; a run uses only one of them, chosen by
   * whether the report definition has multiple charts.
   */
  private final NFFlexReportGenerator flexGenerator = new NFFlexReportGenerator();
  private final NFFlexMultiReportGenerator flexMultiGenerator = new NFFlexMultiReportGenerator();

  /**
   * Main method for generating and outputting Netflow reports
   *
   * @param context
   * @throws org.quartz.JobExecutionException
   */
  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    // The job data map supplies the report, the services, the schedule type and the collation
    // group, each read through a ReportScheduleJobParams key name.
    JobDataMap jobMap = context.getJobDetail().getJobDataMap();
    Object o = jobMap.get(ReportScheduleJobParams.REPORT.getName());
    // The instanceof test also fails for null, so a job without a NetFlow report ends quietly,
    // with nothing logged.
    if (!(o instanceof NetFlowTimeSeriesReport)) {
      return;
    }

    services = (ReportScheduleServices) jobMap.get(ReportScheduleJobParams.SERVICES.getName());
    setServices(services);
    NetFlowTimeSeriesReport report = (NetFlowTimeSeriesReport) o;

    SdfConfigManager configManager = services.getConfigManager();
    // The report is looked up again by name so the run uses the stored configuration rather than
    // the copy kept in the job data; a report that is no longer stored is logged and skipped.
    if (!configManager.hasCustomReport(report.getName())) {
      LOGGER.error(String.format("Unable to find custom report. %s does not exist.", report.getName()));
      return;
    }
    CustomReport cr = configManager.getCustomReport(report.getName());
    if (!(cr instanceof NetFlowTimeSeriesReport)) {
      LOGGER.error(String.format("%s is not a NetFlow report.", report.getName()));
      return;
    }
    report = (NetFlowTimeSeriesReport) cr;

    // The schedule type is stored under its display name and mapped back to a ReportScheduleType,
    // which later picks the date range and output folders.
    String scheduleType = jobMap.get(ReportScheduleJobParams.SCHEDULE_TYPE.getName()).toString();
    String collationGroup = this.extractCollationGroupFromJobMap(jobMap);
    ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduleType);
    ReportConfigurationManager reportManager = new ReportConfigurationManager();

    // The date range has to be set here, because the start and end dates are read below when the
    // report parameters are built.
    this.configureReportDate(type, report);
    this.saveReportDateAsCalendar(report);

    // A copy that never changes, needed because the lambda cannot capture report, which is
    // reassigned above.
    final NetFlowTimeSeriesReport reportFinal = report;
    LOGGER.debug(() -> String.format("Scheduled %s. Start: %s. End: %s.",
        reportFinal.getName(),
        reportFinal.getStartDate(),
        reportFinal.getEndDate())
    );

    // retrieve the necessary params
    NetFlowTimeSeriesReport timeSeriesReport = report;
    NetFlowReportParams netFlowReportParams = timeSeriesReport.getNetFlowReportParams();
    ReportTypeDto reportTypeDto = timeSeriesReport.getReportType();

    // we should change this out for the actual flex table definitions...
    ReportDefinition reportDefinition = reportManager.getReportDefinition(reportTypeDto);

    LOGGER.info("flow report schedule: " + scheduleType + ", " + cr.getName() + ", " + reportTypeDto.getDisplayName() + ", "
        + netFlowReportParams.getFlowTechType() + ", " + netFlowReportParams.getFlexSearchString());

    // For DYNAMIC reports the definition stored with the report replaces the one from the
    // configuration manager, and its multiple-charts flag picks the branch below.
    if (reportTypeDto == ReportTypeDto.DYNAMIC) {
      // Dynamic reports carry their own report definition
      reportDefinition = report.getReportDefinition();
    }
    boolean isMultipleCharts = reportDefinition.isMultipleCharts();

    //set the parameters required to generate any type of report
    NetFlowReportParameters netFlowReportParameters = new NetFlowReportParameters(netFlowReportParams.getDeviceSerial(),
        report.getStartDate(), report.getEndDate());
    netFlowReportParameters.setFlexSearchString(netFlowReportParams.getFlexSearchString());
    netFlowReportParameters.setReportRange(netFlowReportParams.getReportRange());
    netFlowReportParameters.setInterfaceName(netFlowReportParams.getDeviceInterface());
    netFlowReportParameters.setShouldWaitForDnsResolution(netFlowReportParams.shouldWaitForDnsResolution());

    // If the saved parameters give no data type to show, the definition's default sort is used
    // instead.
    TotalDataSortBy dataTypeToDisplay = netFlowReportParams.getDataTypeToDisplay();
    if (dataTypeToDisplay == null) {
      dataTypeToDisplay = reportDefinition.getDefaultTotalDataSortBy();
    }
    netFlowReportParameters.setSortBy(dataTypeToDisplay);

    //Handle display filter inconsistencies
    NFDisplayFilter displayFilter = netFlowReportParams.getDisplayFilter();
    // A DYNAMIC report with no filter gets a placeholder filter named "N/A". Every other report
    // has its filter fetched again from the filter manager.
    if (reportTypeDto == ReportTypeDto.DYNAMIC && displayFilter == null) {
      //Add dummy display filter
      displayFilter = NFDisplayFilter.newInstance("N/A");
    } else {
      NFDisplayFilterServerManager displayFilterManager = services.getDisplayFilterManager();
      //First check that UUID looked up and UUID stored match
      UUID storedFilterUuid = displayFilter.getAlternateId();
      UUID filterUuid = displayFilterManager.getFilterUuid(displayFilter.getName());
      if (!storedFilterUuid.equals(filterUuid)) {
        LOGGER.warn(String.format("The stored filter uuid %s for %s does not match looked up value for the same name of %s",
            storedFilterUuid.toString(), displayFilter.getName(), filterUuid.toString()));
      }
      // If no filter exists for the saved UUID, an error is logged and the filter saved with the
      // report is kept.
      try {
        displayFilter = displayFilterManager.getUnresolvedDisplayFilter(displayFilter.getAlternateId());
      } catch (FilterDoesNotExistException e) {
        LOGGER.error(String.format("Display filter %s with UUID %s was not found for report %s",
            displayFilter.getName(), storedFilterUuid.toString(), report.getName()));
      }
    }

    // Direction and chart type are saved as strings and mapped to their enum types here.
    netFlowReportParameters.setDirection(DataDirection.getDataDirection(netFlowReportParams.getDirection()));
    netFlowReportParameters.setDisplayFilter(displayFilter);
    String chartTypeString = netFlowReportParams.getChartType();
    ChartType ct = ChartType.getChartType(chartTypeString);
    netFlowReportParameters.setChartType(ct);
    netFlowReportParameters.setFlowTechnologyType(netFlowReportParams.getFlowTechType());

    //Set the custom report name for the netflow generator
    netFlowReportParameters.setSavedReportName(report.getName());

    // Get folder structure for charts output
    File outputDir = this.createFullOutputDirectory(type, report, services, "netflow");
    // Get file path to save the pdf to
    String reportName = report.getName();
    // The PDF is named after the report and placed in the schedule-specific output folder built
    // just above.
    File pdfFile = new File(outputDir, reportName + ".pdf");

    // Single-chart path. The last constructor argument tells the templater whether the report is
    // part of a collation group.
    if (!isMultipleCharts) {
      NFFlexReportTemplaterImpl flexTemplater = new NFFlexReportTemplaterImpl(services.getHistoricalDeviceInfoService(),
          services,
          services.getCustomApplicationResolver(),
          services.getPortAssignmentsManager(),
          services.getIpAddressProperties(),
          reportDefinition,
          netFlowReportParameters,
          !collationGroup.isEmpty()
      );
      // build() must run before any generator call, since all three outputs use the same built
      // templater.
      flexTemplater.build();
      // The printable PDF is written first, then the collated report, then the HTML result.
      flexGenerator.generatePrintableReport(services.getConfigManager(), PRINT_TEMPLATE, flexTemplater, outputDir, pdfFile,
          true, services.getIpAddressProperties(), false, services.getFileLocations());

      // An empty collation group means no collation. Otherwise, failing to resolve the collation
      // folder for this schedule type ends the job with a JobExecutionException.
      if (!collationGroup.isEmpty()) {
        File collationLocation;
        try {
          collationLocation = ReportUtils2.getCollationReportLocation(services.getFileLocations(), type);
        } catch (IOException e) {
          LOGGER.error("Getting Collation report Location failed." + e.getMessage());
          throw new JobExecutionException("Getting Collation report Location failed.", e);
        }
        // Output file inside the collation folder, named after the report without an extension.
        File chartFile = new File(collationLocation, reportName);
        flexGenerator.generateCollateReport(services.getConfigManager(), COLLATE_TEMPLATE, flexTemplater, outputDir, pdfFile,
            true, services.getIpAddressProperties(), chartFile, collationLocation, collationGroup, services.getFileLocations());
      }

      String htmlString = flexGenerator.generateReport(services.getConfigManager(),
          TEMPLATE,
          flexTemplater,
          outputDir,
          true,
          services.getIpAddressProperties());

      // A null HTML string fails the job, and no result is set.
      if (htmlString == null) {
        throw new JobExecutionException("Unable to Create Html Report for WebServer");
      }
      setResult(htmlString);

    } else {
      // Multi-chart path. It passes null in place of one templater argument and does not pass the
      // IP address properties.
      NFFlexMultiReportTemplaterImpl flexTemplater = new NFFlexMultiReportTemplaterImpl(services.getHistoricalDeviceInfoService(),
          services,
          services.getCustomApplicationResolver(),
          services.getPortAssignmentsManager(),
          reportDefinition,
          netFlowReportParameters,
          null,
          !collationGroup.isEmpty());
      flexTemplater.build();
      flexMultiGenerator.generatePrintableReport(services.getConfigManager(), PRINT_TEMPLATE, flexTemplater, outputDir, pdfFile,
          true, false, services.getFileLocations());
      // Same collation handling as the single-chart path, through the multi-chart generator.
      if (!collationGroup.isEmpty()) {
        File collationLocation = null;
        try {
          collationLocation = ReportUtils2.getCollationReportLocation(services.getFileLocations(), type);
        } catch (IOException e) {
          LOGGER.error("Getting Collation report Location failed." + e.getMessage());
          throw new JobExecutionException("Getting Collation report Location failed.", e);
        }
        flexMultiGenerator.generateCollateReport(services.getConfigManager(),
            COLLATE_TEMPLATE,
            flexTemplater,
            outputDir,
            pdfFile,
            true,
            collationLocation,
            collationGroup,
            services.getFileLocations());
      }

      String htmlString = flexMultiGenerator.generateReport(services.getConfigManager(),
          TEMPLATE,
          flexTemplater,
          outputDir,
          true);

      // Stores the multi-chart HTML string as the job result.
      setResult(htmlString);
    }
  }

  /**
   * Interruption is not supported; this does nothing.
   *
   * @throws UnableToInterruptJobException
   */
  @Override
  public void interrupt() throws UnableToInterruptJobException {
  }
}
