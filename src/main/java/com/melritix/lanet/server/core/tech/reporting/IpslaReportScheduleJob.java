/*
 * Runs a scheduled IPSLA report as a Quartz job. execute takes the report and the service bundle
 * from the job data map, reloads the saved report definition by name, sets its date range from the
 * schedule type and builds the templater that matches the report type. It then calls
 * IpslaReportGenerator in a fixed order: the interactive HTML, the printable HTML and PDF, and,
 * when the job names a collation group, the collated section. The interactive HTML becomes the job
 * result.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.core.ipsla.report.IpslaOverallHealthReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaReportTableTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSingleTestReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSingleTypeReportTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaSystemHealthReportTemplate2;
import com.melritix.lanet.server.core.ipsla.report.IpslaVideoThresholdTemplate;
import com.melritix.lanet.server.core.ipsla.report.IpslaVideoTimeSeriesTemplate;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The report schedule job executed by the scheduler.
 */
public class IpslaReportScheduleJob extends ReportScheduleJob {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The service bundle is taken from the job data map on each run and is also handed to the base
     * class through setServices.
     */
    private ReportScheduleServices services;

    /**
     * Layout template names passed to the generator for the interactive, printable and collate
     * outputs.
     */
    public static final String TEMPLATE = "ipsla-layout.ftl";
    public static final String PRINTABLE_TEMPLATE = "ipsla-layout-printable.ftl";
    public static final String COLLATE_TEMPLATE = "ipsla-layout-collate.ftl";

    /**
     * The generator holds no state, so reusing it for the three outputs carries nothing from one
     * call to the next.
     */
    private final IpslaReportGenerator generator = new IpslaReportGenerator();

    public IpslaReportScheduleJob() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobMap = context.getJobDetail().getJobDataMap();
        Object reportObject = jobMap.get(ReportScheduleJobParams.REPORT.getName());

        // Jobs carrying another kind of report return without doing anything. This also covers a
        // missing report entry, since instanceof is false for null.
        if (!(reportObject instanceof IpslaReport)) {
            return;
        }

        services = (ReportScheduleServices) jobMap.get(ReportScheduleJobParams.SERVICES.getName());
        setServices(services);

        IpslaReport report = (IpslaReport) reportObject;
        SdfConfigManager configManager = services.getConfigManager();
        // The stored custom report with the same name replaces the one in the job data, so the run
        // uses the current saved definition. A report that no longer exists or is no longer an
        // IPSLA report is logged and skipped.
        if (!configManager.hasCustomReport(report.getName())) {
            LOGGER.error(String.format("Unable to find custom report. %s does not exist.", report.getName()));
            return;
        }
        CustomReport cr = configManager.getCustomReport(report.getName());
        if (!(cr instanceof IpslaReport)) {
            LOGGER.error(String.format("%s is not an IPSLA report.", report.getName()));
            return;
        }
        report = (IpslaReport) cr;
        // The schedule type is stored as its display name and converted back here; it drives both
        // the date range and the output directory.
        final String scheduledType = jobMap.get(ReportScheduleJobParams.SCHEDULE_TYPE.getName()).toString();
        final ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduledType);

        configureReportDate(type, report);
        saveReportDateAsCalendar(report);
        // The lambda below needs an effectively final variable, because report was reassigned
        // above.
        IpslaReport reportFinal = report;
        LOGGER.debug(() -> String.format("Scheduled %s. Start: %s. End: %s.", reportFinal.getName(), reportFinal.getStartDate(), reportFinal.getEndDate()));

        final HistoricalDeviceInfoService historicalDeviceinfo = services.getHistoricalDeviceInfoService();
        final IpslaReportService reportService = services.getIpslaReportService();
        IpslaReportTableTemplate<?> template = null;
        IpslaReportType reportType = report.getReportType();
        // Picks the templater for the report type. build must run before the generator reads the
        // templater's headers, rows and charts.
        switch (reportType) {
            case OVERALL_HEALTH:
                template = new IpslaOverallHealthReportTemplate(reportService, historicalDeviceinfo, configManager, report);
                break;
            case SYSTEM_HEALTH:
                template = new IpslaSystemHealthReportTemplate2(reportService, historicalDeviceinfo, configManager, report);
                break;
            case SINGLE_TYPE_HEALTH:
                template = new IpslaSingleTypeReportTemplate(reportService, historicalDeviceinfo, configManager, report);
                break;
            case SINGLE_TEST_TIME_SERIES:
                template = new IpslaSingleTestReportTemplate(reportService, historicalDeviceinfo, configManager, report);
                break;
            case VIDEO_OPERATION_THRESHOLD:
                template = new IpslaVideoThresholdTemplate(reportService, historicalDeviceinfo, configManager, report);
                break;
            case VIDEO_OPERATION_TIME_SERIES:
                template = new IpslaVideoTimeSeriesTemplate(reportService, historicalDeviceinfo, configManager, report);
                break;
            default:
                break;
        }
        template.build();

        // The output directory is derived from the schedule type, the report and the name ipsla.
        File outputDir = createFullOutputDirectory(type, report, services, "ipsla");

        String reportName = report.getName();
        File pdfFile = new File(outputDir, reportName + ".pdf");

        // Passing true marks every output as a server report. This sets the "/" path prefix and
        // reportDay, and it enables the attachment row cap in the printable output.
        String htmlString = generator.generateReport(TEMPLATE, template, outputDir, true, services.getIpAddressProperties());

        String collationGroup = extractCollationGroupFromJobMap(jobMap);
        
        generator.generatePrintableReport(PRINTABLE_TEMPLATE, services.getConfigManager(), template, outputDir, pdfFile, true, services.getIpAddressProperties());

        // The collated section is written only when the job names a group; an empty string means
        // there is none.
        if (!collationGroup.isEmpty()) {
            FileLocations fileLocations = services.getFileLocations();
            File collationLocation ;
            try {
                // If the collation location cannot be found, the job fails with
                // JobExecutionException after the HTML and PDF have already been written.
                collationLocation = ReportUtils2.getCollationReportLocation(fileLocations, type);
            } catch (IOException e) {
                LOGGER.error("Getting Collation report Location failed." + e.getMessage());
                throw new JobExecutionException("Getting Collation report Location failed.", e);
            }
            generator.generateCollateReport(COLLATE_TEMPLATE, services.getConfigManager(), template, outputDir, pdfFile, true, services.getIpAddressProperties(), collationLocation, collationGroup);
        }

        // The interactive HTML is the job's result; it is null if that template failed.
        setResult(htmlString);
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {

    }
}
