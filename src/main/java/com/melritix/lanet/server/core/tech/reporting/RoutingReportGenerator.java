/*
 * Renders a routing report into HTML through FreeMarker in three variants. The first is an
 * interactive page saved as index.html. The second is a printable page saved as
 * index_printable.html and then rendered from that file into a PDF. The third is a collation
 * fragment appended to a shared group file. Each public method builds a new model map from the
 * templater's report, its parameters and the device looked up by serial, and passes the
 * templater's rows to the template as JSON. It then processes the named template and writes the
 * result. Template and I/O failures are logged rather than thrown.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.qos.reporting.B64ImgReplacedElementFactory;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.routing.report.RoutingTemplater;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.web.ReportResource;
import com.lowagie.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Holds no instance state, so one instance can serve any number of calls, as the schedule job does
 * with its single shared field.
 */
public class RoutingReportGenerator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Produces the interactive page. When isServerReport is true it uses the templater's server
     * headers, sets absolutePath to "/" and adds a reportDay path. Returns null if the template
     * cannot be loaded or processed, but returns the HTML even if writing index.html then fails.
     */
    public String generateReport(final SdfConfigManager configManager, final String templateName,
                                 final RoutingTemplater templater, final File outputDir, final boolean isServerReport) {

        // The loading class given here is replaced inside the try block, so templates are finally
        // resolved from the "templates" folder relative to this class.
        final Configuration freeMarkerConfig = FreeMarkerUtils
                .createConfig(ReportNameListPage.class, "templates");
        final Map<String, Object> data = new HashMap<>();

        final RoutingReport report = templater.getReport();
        final String reportName = report.getName();
        data.put("reportCustomName", reportName);
        // Only the interactive page gets reportUrl and pdfReportName. Both are derived from the
        // output directory.
        data.put("reportUrl", ReportResource.getReportUrl(outputDir));

        // Weekly or monthly status is inferred from the output directory and is used only to
        // choose which date feeds reportDay.
        final boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
        data.put("pdfReportName", outputDir.getName());
        data.put("reportName", report.getReportType().getDisplayName());

        final RoutingReportParams params = report.getRoutingReportParams();

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());


        // The device is looked up only when the params carry a serial. With no serial or no match,
        // deviceName and ipAddress stay empty strings, so the template always receives strings.
        DeviceInfo deviceInfo = null;
        if (params.getDeviceSerial() != null) {
            deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
        }

        String deviceName = "";
        String ipAddress = "";
        if (deviceInfo != null) {
            deviceName = deviceInfo.getHostName();
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
        }

        // Starts as an empty string for local reports and is overwritten with "/" in the server
        // branch.
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            final Calendar calendar = Calendar.getInstance();
            // Weekly and monthly reports are dated by their end date and all others by their start
            // date. Calendar.MONTH is zero-based, hence the +1: a date on the 7th of March yields
            // year + "/3/7", with no zero padding.
            calendar.setTime(isWeeklyReport ? report.getEndDate() : report.getStartDate());
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);

            data.put("tableHeaders", templater.getServerHeaders());
        } else {
            data.put("tableHeaders", templater.getHeaders());
        }

        data.put("reportType", report.getReportType());
        data.put("deviceName", deviceName);
        data.put("ipAddress", ipAddress);
        // The rows go to the page as a JSON string for the script template. pageRowCount and
        // pageCount are fixed at 10 and 20, and hasData is false only for an empty row list.
        final List<List<String>> rows = templater.getRows();
        final Gson gson = new Gson();
        final int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        data.put("tableData", gson.toJson(rows));
        data.put("pageCount", 20);
        data.put("hasData", !rows.isEmpty());

        // sortByDisplayName comes from the report type, while sortBy carries the report's name.
        data.put("sortByDisplayName", getSortBy(report.getReportType()));
        data.put("sortBy", report.getName());

        // The layout template pulls these two sub-template paths from the model. The interactive
        // body differs from the printable body used by the other methods.
        data.put("js_template", "routing/js/routing_js.ftl");
        data.put("body_template", "routing/routing-report-body.ftl");
        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());

        // Stays null when getTemplate or process throws, and that null is what the method returns.
        String htmlString = null;
        try {
            final CharArrayWriter out = new CharArrayWriter();
            // Overrides the loading class set by createConfig, so templateName is looked up under
            // this class's "templates" package.
            freeMarkerConfig.setClassForTemplateLoading(RoutingReportGenerator.class, "templates");
            final Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            // Creates the output directory, and any missing parents, before the page is written
            // into it. The return value is not checked.
            outputDir.mkdirs();
            ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);

            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (final TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (final IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }

        return htmlString;
    }

    /**
     * Produces the printable page and its PDF. Unlike generateReport, reportDay always uses the
     * start date and no report URL is added. The model also carries rawRows, the row list itself,
     * beside the JSON copy. The HTML is written first and then re-read from disk to build pdfFile.
     * Returns null only if template loading or processing fails.
     */
    public String generatePrintableReport(final SdfConfigManager configManager, final String templateName,
                                          final RoutingTemplater templater, final File outputDir, final File pdfFile,
                                          final boolean isServerReport) {

        final Configuration freeMarkerConfig = FreeMarkerUtils
                .createConfig(ReportNameListPage.class, "templates");
        final Map<String, Object> data = new HashMap<>();

        final RoutingReport report = templater.getReport();
        final String reportName = report.getName();
        data.put("reportCustomName", reportName);
        data.put("reportName", report.getReportType().getDisplayName());

        final RoutingReportParams params = report.getRoutingReportParams();

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());


        DeviceInfo deviceInfo = null;
        if (params.getDeviceSerial() != null) {
            deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
        }

        String deviceName = "";
        String ipAddress = "";
        if (deviceInfo != null) {
            deviceName = deviceInfo.getHostName();
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
        }

        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(report.getStartDate());
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);

            data.put("tableHeaders", templater.getServerHeaders());
        } else {
            data.put("tableHeaders", templater.getHeaders());
        }


        data.put("reportType", report.getReportType());
        data.put("deviceName", deviceName);
        data.put("ipAddress", ipAddress);
        List<List<String>> rows = templater.getRows();
        // Rows are capped by PdfUtils.enforceMaxRows only for server reports whose schedule sends
        // attachments. Otherwise every row the templater returns is kept.
        if (isServerReport && configManager.getReportSchedule().isUseAttachments()) {
            rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
        }
        final Gson gson = new Gson();
        final int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        data.put("tableData", gson.toJson(rows));
        data.put("rawRows", rows);
        data.put("pageCount", 20);
        data.put("hasData", !rows.isEmpty());

        data.put("sortByDisplayName", getSortBy(report.getReportType()));
        data.put("sortBy", report.getName());

        data.put("js_template", "routing/js/routing_js.ftl");
        // Selects the printable body sub-template in place of the interactive one.
        data.put("body_template", "routing/routing-report-body-printable.ftl");
        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());

        String htmlString = null;
        try {
            final CharArrayWriter out = new CharArrayWriter();
            freeMarkerConfig.setClassForTemplateLoading(RoutingReportGenerator.class, "templates");
            final Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            outputDir.mkdirs();
            // This write must come before rendering, because the PDF is laid out from this file on
            // disk rather than from htmlString.
            ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);

            //write PDF from HTML
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
            // Flying Saucer renders in print mode with interactivity off. Replaced elements come
            // from B64ImgReplacedElementFactory, and the text smoothing threshold is set to 0.
            final ITextRenderer renderer = new ITextRenderer();
            final SharedContext sharedContext = renderer.getSharedContext();
            sharedContext.setPrint(true);
            sharedContext.setInteractive(false);
            sharedContext.setReplacedElementFactory(new B64ImgReplacedElementFactory());
            sharedContext.getTextRenderer().setSmoothingThreshold(0);
            // setDocument and layout must both run before createPDF can write pages.
            renderer.setDocument(htFile);
            renderer.layout();
            final OutputStream outputStream = new FileOutputStream(pdfFile);
            try {
                // A DocumentException here is logged only, and finishPDF is still called on the
                // same renderer.
                renderer.createPDF(outputStream);
            } catch (final DocumentException e) {
                LOGGER.error("", e);
            }
            renderer.finishPDF();

            bo.flush();
            bo.close();

            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (final TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (final IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }

        return htmlString;
    }

    /**
     * Builds the same printable model, but always caps the rows. It appends the HTML to
     * collationGroupName + ".html" inside collationLocation instead of writing into outputDir.
     * Returns null only if template loading or processing fails.
     */
    public String generateCollateReport(final SdfConfigManager configManager, final String templateName,
                                        final RoutingTemplater templater, final File outputDir, final File pdfFile,
                                        final boolean isServerReport, final File collationLocation, final String collationGroupName) {

        final Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
        final Map<String, Object> data = new HashMap<>();

        final RoutingReport report = templater.getReport();
        final String reportName = report.getName();
        data.put("reportCustomName", reportName);
        data.put("reportName", report.getReportType().getDisplayName());

        final RoutingReportParams params = report.getRoutingReportParams();

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());


        DeviceInfo deviceInfo = null;
        if (params.getDeviceSerial() != null) {
            deviceInfo = configManager.getDeviceInfo(params.getDeviceSerial());
        }

        String deviceName = "";
        String ipAddress = "";
        if (deviceInfo != null) {
            deviceName = deviceInfo.getHostName();
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
        }

        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(report.getStartDate());
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);

            data.put("tableHeaders", templater.getServerHeaders());
        } else {
            data.put("tableHeaders", templater.getHeaders());
        }


        data.put("reportType", report.getReportType());
        data.put("deviceName", deviceName);
        data.put("ipAddress", ipAddress);

        // Unlike the printable method, the row cap here is applied on every call, whatever the
        // report or schedule settings.
        final List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
        final Gson gson = new Gson();
        final int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        data.put("tableData", gson.toJson(rows));
        data.put("rawRows", rows);
        data.put("pageCount", 20);
        data.put("hasData", !rows.isEmpty());

        data.put("sortByDisplayName", getSortBy(report.getReportType()));
        data.put("sortBy", report.getName());

        data.put("js_template", "routing/js/routing_js.ftl");
        data.put("body_template", "routing/routing-report-body-printable.ftl");
        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());

        String htmlString = null;
        try {
            final CharArrayWriter out = new CharArrayWriter();
            freeMarkerConfig.setClassForTemplateLoading(RoutingReportGenerator.class, "templates");
            final Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            outputDir.mkdirs();
            // Appending lets every report in the same group build up in one file. outputDir is
            // created above but receives nothing from this method.
            ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName + ".html", collationLocation);

            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (final TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (final IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }

        return htmlString;
    }

    /**
     * Returns "Time" for adjacency-change reports and an empty string for every other type. The
     * type passes through ValidationUtils.checkNull before the switch.
     */
    private static String getSortBy(final RoutingReportType type) {
        ValidationUtils.checkNull(type);
        switch (type) {
            case ADJACENCY_CHANGES:
                return "Time";
            default:
                return "";
        }
    }
}
