/*
 * Quartz job that runs one scheduled routing report. It takes the report from the job data map and
 * looks up the configured definition of that name. It sets the report's dates from the schedule
 * type and builds a templater, which must be built before the generator reads its rows. The
 * generator then writes the interactive page and the printable page plus PDF into an output
 * directory for the schedule. When the job names a collation group, it also appends a fragment to
 * that group's file. The interactive HTML becomes the job result.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportTamplaterImpl;
import com.melritix.lanet.commons.core.routing.report.RoutingTemplater;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.service.RoutingService;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class RoutingReportScheduleJob extends ReportScheduleJob {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Overwritten from the job data map on every execution and also handed to the parent through
     * setServices.
     */
    private ReportScheduleServices services;

    /**
     * These names are resolved by RoutingReportGenerator against its own "templates" folder.
     */
    public static final String TEMPLATE = "routing-report-layout.ftl";
    public static final String PRINTABLE_TEMPLATE = "routing-report-layout-printable.ftl";
    public static final String COLLATE_TEMPLATE = "routing-report-layout-collate.ftl";

    private final RoutingReportGenerator generator = new RoutingReportGenerator();

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {

        final JobDataMap jobMap = context.getJobDetail().getJobDataMap();

        final Object o = jobMap.get(ReportScheduleJobParams.REPORT
                .getName());

        // Jobs whose payload is not a RoutingReport end here without logging.
        if (!(o instanceof RoutingReport)) {
            return;
        }

        services = (ReportScheduleServices) jobMap.get(ReportScheduleJobParams.SERVICES.getName());
        setServices(services);

        RoutingReport report = (RoutingReport) o;
        final SdfConfigManager configManager = services.getConfigManager();
        // The map's report supplies only the name. The definition actually used is the one the
        // config manager holds now, and an unknown name or non-routing type aborts the job with an
        // error log.
        if (!configManager.hasCustomReport(report.getName())) {
            LOGGER.error(String.format("Unable to find custom report. %s does not exist.", report.getName()));
            return;
        }

        final CustomReport cr = configManager.getCustomReport(report.getName());
        if (!(cr instanceof RoutingReport)) {
            LOGGER.error(String.format("%s is not a Routing report.", report.getName()));
            return;
        }

        report = (RoutingReport) cr;

        final String scheduledType = jobMap.get(ReportScheduleJobParams.SCHEDULE_TYPE
                .getName()).toString();

        final ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduledType);

        // Start and end dates are set before anything else reads them, since both the log line and
        // the generator use them.
        configureReportDate(type, report);
        saveReportDateAsCalendar(report);

        // Gives the lambda an effectively final reference. The message is only formatted when
        // debug logging is enabled.
        final RoutingReport reportFinal = report;
        LOGGER.debug(() -> String.format("Scheduled %s. Start: %s. End: %s.", reportFinal.getName(), reportFinal.getStartDate(), reportFinal.getEndDate()));

        final RoutingService reportService = services.getRoutingReportService();
        RoutingTemplater template = null;
        // Both supported report types use the same templater implementation.
        switch (report.getReportType()) {
            case ADJACENCY_NEIGHBORS:
                template = new RoutingReportTamplaterImpl(reportService, report);
                break;

            case ADJACENCY_CHANGES:
                template = new RoutingReportTamplaterImpl(reportService, report);
                break;

            default:
                break;
        }
        template.build();

        // "routing" is passed with the schedule type and report to form the output directory. The
        // PDF inside it is named after the report.
        final File outputDir = createFullOutputDirectory(type, report, services, "routing");
        final String reportName = report.getName();
        final File pdfFile = new File(outputDir, reportName + ".pdf");
        // Passing true as isServerReport selects server headers, the "/" absolute path and a
        // reportDay entry in both pages.
        final String htmlString = generator.generateReport(configManager, TEMPLATE, template, outputDir, true);

        final String collationGroup = extractCollationGroupFromJobMap(jobMap);
        generator.generatePrintableReport(configManager, PRINTABLE_TEMPLATE, template, outputDir, pdfFile, true);

        // An empty collation group skips collation. When a group is set but its location cannot be
        // resolved, the job fails with JobExecutionException after the HTML and PDF have already
        // been written.
        if (!collationGroup.isEmpty()) {
            final FileLocations fileLocations = services.getFileLocations();
            File collationLocation;
            try {
                collationLocation = ReportUtils2.getCollationReportLocation(fileLocations, type);
            } catch (final IOException e) {
                LOGGER.error("Getting Collation report Location failed." + e.getMessage());
                throw new JobExecutionException(
                        "Getting Collation report Location failed.", e);
            }
            generator.generateCollateReport(configManager, COLLATE_TEMPLATE, template, outputDir, pdfFile, true, collationLocation, collationGroup);
        }

        // The stored result is the interactive page's HTML, which is null if its template failed.
        setResult(htmlString);
    }

    /**
     * Does nothing, so an interrupt request leaves a running report to finish.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
    }
}
