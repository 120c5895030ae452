/*
 * Runs as a Quartz job that turns a scheduled LAN report into HTML and PDF files, and can append
 * it to a shared collation page. It reads the report and services from the job data map, reloads
 * the report definition by name from the config manager, and sets its date range from the schedule
 * type. BANDWIDTH and DROPS reports go through a LanReportTemplater and the LanReportGenerator.
 * SPANNING_TREE_STATE reports query port states through LanService, build sorted table rows,
 * render them with the generic table generator and produce the PDF with ITextRenderer. The main
 * HTML is handed to setResult.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.client.ui.layer2.reporting.LanReportingFrame;
import com.melritix.lanet.client.ui.qos.reporting.B64ImgReplacedElementFactory;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.commons.table.LabeledTableColumnEnumMapper;
import com.melritix.lanet.commons.util.DeviceIdComparator;
import com.melritix.lanet.server.core.devicestore.ServerDeviceSystemNameResolver;
import com.melritix.lanet.server.core.lan.reporting.LanReportTemplater;
import com.melritix.lanet.server.core.lan.reporting.StpPortStateRowBean;
import com.lowagie.text.DocumentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class LanReportScheduleJob extends ReportScheduleJob {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Assigned from the job data map on every execute call, not in the constructor, so it holds
     * the services of the most recent run.
     */
    private ReportScheduleServices services;
    public static final String TEMPLATE = "lan-report-layout.ftl";
    public static final String PRINTABLE_TEMPLATE = "lan-report-layout-printable.ftl";
    public static final String COLLATE_TEMPLATE = "lan-report-layout-collate.ftl";

    /**
     * Created once per job instance and reused by each run of the bandwidth and drops branch.
     */
    private final LanReportGenerator generator;

    public LanReportScheduleJob() {
        this.generator = new LanReportGenerator();
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // The map supplies the report, the services, the schedule type display name and the
        // collation group.
        JobDataMap jobMap = context.getJobDetail().getJobDataMap();

        Object reportObj = jobMap.get(ReportScheduleJobParams.REPORT.getName());

        // Reports that are not LAN reports end the run silently, with no log entry and no result
        // set.
        if (!(reportObj instanceof AbstractLanReport)) {
            return;
        }
        this.services = (ReportScheduleServices) jobMap.get(ReportScheduleJobParams.SERVICES.getName());
        setServices(services);
        AbstractLanReport<?> report = (AbstractLanReport<?>) reportObj;
        SdfConfigManager configManager =  services.getConfigManager();

        if (!configManager.hasCustomReport(report.getName())) {
            LOGGER.error(String.format("Unable to find custom report. %s does not exist.", report.getName()));
            return;
        }

        CustomReport customReport = configManager.getCustomReport(report.getName());
        // A config entry with the same name may be another kind of report, so it is type-checked
        // again.
        if (!(customReport instanceof AbstractLanReport)) {
            LOGGER.error(String.format("%s is not a LAN report.", report.getName()));
            return;
        }
        report = (AbstractLanReport<?>)customReport;


        String scheduledType = jobMap.get(ReportScheduleJobParams.SCHEDULE_TYPE.getName()).toString();
        String collationGroup = extractCollationGroupFromJobMap(jobMap);

        // The map stores the display name, which is mapped back to the enum here.
        ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(scheduledType);
        // The range must be configured before getEndDate is read below, because both the debug
        // line and the calendar depend on it.
        configureReportDate(type, report);
        saveReportDateAsCalendar(report);

        // The copy is needed because report is reassigned above, so the lambda cannot capture it.
        final AbstractLanReport<?> reportFinal = report;
        LOGGER.debug(()->String.format("Scheduled %s. Start: %s. End: %s.", reportFinal.getName(), reportFinal.getStartDate(), reportFinal.getEndDate()));

        Date endDate = report.getEndDate();
        // This calendar is set to the end date and is passed only to the generic table generator
        // in the spanning tree branch.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);

        File outputDir = createFullOutputDirectory(type, report, services, "lan");

        String reportName = report.getName();
        // The PDF is named after the report and written into the same output directory as the
        // HTML.
        File pdfFile = new File(outputDir, reportName + ".pdf");

        FileLocations fileLocations =  services.getFileLocations();
        String htmlString;
        try {
            switch(report.getReportType()) {
                case BANDWIDTH:
                case DROPS: {
                    LanReportService lanReportService = services.getLanReportService();
                    LanReportTemplater templater = new LanReportTemplater(services.getHistoricalDeviceInfoService(), lanReportService, (LanReport) report);
                    templater.build();

                    htmlString = generator.generateReport( configManager, TEMPLATE, templater, outputDir, true);
                    generator.generatePrintableReport(configManager, PRINTABLE_TEMPLATE, templater, outputDir, pdfFile, true);

                    // An empty collation group means the report is not collated. The IOException
                    // below is logged and wrapped before it can reach the outer catch.
                    if (!collationGroup.isEmpty()) {
                        File collationLocation;
                        try {
                            collationLocation = ReportUtils2.getCollationReportLocation(fileLocations, type);
                        } catch (IOException e) {
                            LOGGER.error("Getting Collation report Location failed." + e.getMessage());
                            throw new JobExecutionException("Getting Collation report Location failed.", e);
                        }
                        generator.generateCollateReport(configManager, COLLATE_TEMPLATE, templater, outputDir, pdfFile, true, collationLocation, collationGroup);
                    }
                    break;
                }
                case SPANNING_TREE_STATE: {
                    // Get data
                    final LanService lanService = services.getLanService();
                    // The cast assumes every SPANNING_TREE_STATE report carries
                    // StpStateReportParams.
                    final StpStateReportParams reportParams = (StpStateReportParams) report.getReportParams();

                    // The list stays empty when all devices are queried and otherwise holds
                    // exactly one device. The same list is used as the request's device list and
                    // inside the parameters.
                    final List<DeviceSerial> deviceSerials = new ArrayList<>();
                    if (!reportParams.shouldQueryAllDevices()) {
                        deviceSerials.add(reportParams.getDeviceToQuery());
                    }

                    final List<Short> vlanIndexes = new ArrayList<>();
                    // Only a single VLAN index is queried.
                    vlanIndexes.add(reportParams.getVlanIndex());

                    // The time range is built from the report's end time alone, so the start date
                    // plays no part in this query.
                    final long timestamp = report.getEndDate().getTime();
                    final LanTimeRangeDeviceVlanParams requestParams = new LanTimeRangeDeviceVlanParams(
                            new LongRange(timestamp),
                            deviceSerials,
                            vlanIndexes);
                    // The request is tagged with the reporting frame's class name and the STP
                    // query job type.
                    final LanRequest<LanTimeRangeDeviceVlanParams> lanJobRequest = new LanRequest<>(
                            LanReportingFrame.class.getName(),
                            LanJobType.GET_DEVICE_VLAN_STP_QUERY,
                            deviceSerials,
                            requestParams);

                    // The job is queued first, then started. Its result is cast to a list of
                    // StpPort.
                    final JobDetail jobDetail = lanService.queue(lanJobRequest);
                    final LanJobListResult<StpPort> jobResult = (LanJobListResult<StpPort>) lanService.startCancellable(jobDetail);

                    // Every column enum value is used, in declaration order, for both the mapper
                    // and the templater.
                    final List<StpPortStateRowBean.StpPortStateColumn> tableColumns = Arrays.asList(StpPortStateRowBean.StpPortStateColumn.values());
                    LabeledTableColumnEnumMapper<StpPortStateRowBean.StpPortStateColumn> tableColumnsMapper = new LabeledTableColumnEnumMapper<>(tableColumns);
                    List<StpPortStateRowBean> tableRows = new ArrayList<>();
                    // The same comparator instance is given to each row bean and to the row
                    // sorter, so device ordering is consistent.
                    DeviceIdComparator deviceIdComparator = new DeviceIdComparator(true);
                    for (StpPort stpPort : jobResult.getResultsList()) {
                        tableRows.add(new StpPortStateRowBean(tableColumnsMapper, deviceIdComparator, stpPort));
                    }
                    StpPortStateRowBean.StpPortStateRowBeanComparator comparator = new StpPortStateRowBean.StpPortStateRowBeanComparator(deviceIdComparator);
                    // The rows are sorted before templating, so the HTML table follows the
                    // comparator's order rather than the query result order.
                    Collections.sort(tableRows, comparator);

                    // Generate the report
                    ServerDeviceSystemNameResolver systemNameResolver = new ServerDeviceSystemNameResolver(services.getHistoricalDeviceInfoService());
                    GenericTableReportTemplater genericTableTemplater = new StpStateReportTemplater(systemNameResolver,
                            true,
                            report.getName(),
                            requestParams,
                            tableColumns,
                            tableRows
                    );
                    htmlString = GenericTableHtmlReportGenerator.generateReport(genericTableTemplater,
                            outputDir,
                            true,
                            calendar);
                    // This ensures the directory exists before index.html is written into it.
                    outputDir.mkdirs();
                    ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);
                    // The printable HTML is kept in memory. It is written to index_printable.html
                    // below and that file is then rendered to the PDF.
                    String content = GenericTableHtmlReportGenerator.generatePrintableReport(genericTableTemplater,
                            outputDir,
                            true,
                            calendar);
                    if (!collationGroup.isEmpty()) {
                        File collationLocation;
                        try {
                            collationLocation = ReportUtils2.getCollationReportLocation(fileLocations, type);
                        } catch (IOException e) {
                            LOGGER.error("Getting Collation report Location failed." + e.getMessage());
                            throw new JobExecutionException("Getting Collation report Location failed.", e);
                        }
                        String collateContent = GenericTableHtmlReportGenerator.generateCollateReport(genericTableTemplater,
                                outputDir,
                                true,
                                calendar);
                        // Appending, rather than overwriting, lets every report in the same group
                        // accumulate in one group-named HTML file.
                        ReportUtils2.appendReportToWindowsFile(collateContent, collationGroup + ".html", collationLocation);
                    }

                    // Generate the printable report
                    File htFile = new File(outputDir, "index_printable.html");
                    if (!htFile.exists()) {
                        htFile.createNewFile();
                        
                    }
                    try (FileOutputStream htmlStream = new FileOutputStream(htFile)) {
                        // getBytes with no argument encodes the text with the platform default
                        // charset.
                        htmlStream.write(content.getBytes());
                    }
                    // The renderer is set to print mode and is non-interactive. Replaced elements
                    // such as images go through B64ImgReplacedElementFactory, and the text
                    // smoothing threshold is set to 0.
                    ITextRenderer renderer = new ITextRenderer();
                    SharedContext sharedContext = renderer.getSharedContext();
                    sharedContext.setPrint(true);
                    sharedContext.setInteractive(false);

                    sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
                    sharedContext.getTextRenderer().setSmoothingThreshold(0);

                    // Loading from the file rather than a string lets relative references resolve
                    // against the output directory.
                    renderer.setDocument(htFile);
                    renderer.layout();
                    // The try-with-resources block closes the PDF stream whether or not rendering
                    // succeeds.
                    try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                        // A DocumentException is logged and rethrown, so finishPDF does not run after it.
                        try {
                            renderer.createPDF(outputStream);
                        } catch (DocumentException e) {
                            LOGGER.error("", e);
                            throw e;
                        }
                        renderer.finishPDF();
                    }

                    break;
                }
                default:
                    // Any other report type fails here, and the outer catch wraps the failure.
                    throw new IllegalArgumentException(report.getReportType().name() + " is not a currently supported LAN report type");
            }
        } catch (Exception e) {
            // Every failure, including the JobExecutionExceptions thrown above, is wrapped once
            // more, so Quartz sees a JobExecutionException whose cause is the original exception.
            throw new JobExecutionException(e);
        }

        // This is reached only on success. For spanning tree reports, the result is the same HTML
        // that was written to index.html.
        setResult(htmlString);
    }
}
