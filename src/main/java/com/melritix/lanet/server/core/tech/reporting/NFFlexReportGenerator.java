/*
 * Builds NetFlow flex reports by filling a FreeMarker data model from a templater's report
 * definition, parameters, rows and JSON series, then rendering a named template. There are three
 * entry points, and each repeats the same model-building steps. The first writes an interactive
 * page as index.html. The second writes a printable page as printable_index.html, draws a chart
 * PNG beside it and renders that file to a PDF. The third hands a printable page to a collation
 * file together with its chart. Template and file errors are logged rather than thrown, and each
 * entry point returns the rendered HTML, or null if the template step fails.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.text.CommonRegexPatterns;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.web.ReportResource;
import com.lowagie.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Class that represents a report generator.
 */
public class NFFlexReportGenerator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Renders the interactive report into outputDir/index.html and returns the HTML. Every
     * templater getter is read here, so the templater must already hold its definition,
     * parameters, rows and JSON series. The parameters must supply a non-null flex search string,
     * report range, display filter and either a sort or a definition default, because each of
     * these is dereferenced without a check.
     */
    public String generateReport(SdfConfigManager configManager, String templateName, NFFlexReportTemplaterImpl templater,
                                 File outputDir, boolean isServerReport, IpAddressProperties ipAddressProperties) {
        // A new configuration is created on every call from ReportNameListPage's class and the
        // "templates" path. Nothing is cached between reports.
        final Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

        // Create the HTML report
        Map<String, Object> data = new HashMap<>();

        ReportDefinition reportDefinition = templater.getReportDefinition();
        data.put("reportName", reportDefinition.getReportName());

        NetFlowReportParameters params = templater.getNetFlowReportParameters();

        String reportName = params.getSavedReportName();

        // Unlike the printable paths, this stores the saved name even when it is null, since
        // HashMap accepts null values.
        data.put("reportCustomName", reportName);

        data.put("reportUrl", ReportResource.getReportUrl(outputDir));

        // The schedule kind is inferred from the output directory, and it only decides which date
        // names the report day below.
        boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);

        // pdfReportName is the last element of the output directory's path, not a file path.
        data.put("pdfReportName", outputDir.getName());

        String deviceName;
        String ipAddress;

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(
                params.getStartDate(), params.getEndDate()));

        data.put("timePeriod", params.getReportRange().getDisplayName());

        final DeviceSerial serial = params.getDeviceSerial();
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

        // An unknown serial gets an empty IP. It gets a name only when it equals the all-devices
        // serial; any other unknown serial leaves both values blank instead of failing.
        if (deviceInfo == null) {
            deviceName = ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)
                    ? "All Devices" : "";
            ipAddress = "";

        } else {
            // A known device must have an IPv4 address, because this chain is followed without
            // null checks.
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
            deviceName = deviceInfo.getHostName();
        }

        // absolutePath starts empty and becomes "/" for server reports, so the template always
        // sees one of those two values.
        data.put("absolutePath", "");

        if (isServerReport) {
            data.put("absolutePath", "/");

            Calendar calendar = Calendar.getInstance();
            // Weekly and monthly reports take the report day from the end date, and other reports
            // from the start date. For example, a weekly range ending on the 3rd of a month is
            // filed under that month, not the previous one.
            calendar.setTime(isWeeklyReport
                    ? params.getEndDate()
                    : params.getStartDate());

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so March gives 2 and is stored as 3. reportDay is not
            // zero-padded: day 7 of March yields ".../3/7".
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            data.put("reportDay", year + "/" + month + "/" + day);
        }

        // Only ampersands are escaped on this path. The printable paths also replace characters
        // that are invalid in XML 1.0.
        String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());

        data.put("reportType", reportDefinition.getReportType());

        // The device name is blanked when the flex search text contains "device" anywhere. The
        // check is case-sensitive, so "devices" matches but "Device" does not. The interface name
        // is blanked the same way for "interface".
        data.put("deviceName", flexSearchString.contains("device") ? "" : deviceName);

        data.put("ipAddress", ipAddress);

        data.put("interfaces", flexSearchString.contains("interface") ? "" : params.getInterfaceName());
        data.put("direction", params.getDirection());
        data.put("filter", params.getDisplayFilter().getName());
        data.put("flexFilters", flexSearchString);
        // The time-series and aggregate JSON are passed on exactly as the templater produced them.
        // APP_PERF reports add six more series below.
        data.put("timeSeriesData", templater.getTimeSeriesJson());

        data.put("aggregateData", templater.getAggregateJson());

        data.put("tableHeaders", templater.getHeaders());

        List<List<String>> rows = templater.getRows();

        // rawRows holds the full row list, with no cap and no escaping. tableData below is a JSON
        // copy capped at 200 rows.
        data.put("rawRows", rows);

        data.put("flowTech", getFlowTechnologyTypesAsString(params));

        Gson gson = new Gson();
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        // The JSON table holds at most 200 rows, at 10 per page. With 250 rows, the first 200 are
        // sent and pageCount is 20. With 45 rows, 45 / 10 = 4, and the remainder of 5 adds one
        // page, so there are 5 pages. With 0 rows there are 0 pages.
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 200 / pageRowCount);
        } else {
            data.put("tableData", gson.toJson(rows));
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            // If there's a remainder, add an extra page.
            if (pageRemainder > 0) {
                pageCount++;
            }
            data.put("pageCount", pageCount);
        }
        // hasData is taken from the whole row list, not from the capped JSON copy.
        data.put("hasData", !rows.isEmpty());

        if (params.getChartType() == null) {
            data.put("chartType", "");
        } else {
            data.put("chartType", params.getChartType().getDisplayName());
        }

        TotalDataSortBy totalDataSortBy = params.getSortBy();
        // If the definition's default is also null, the getDisplayString call below throws a
        // NullPointerException.
        if (totalDataSortBy == null) {
            // Fall back to the report definition's default sort.
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

        // APP_PERF reports use the AVC body with the pagination script and also need the six
        // performance JSON series. Every other report type uses the generic NetFlow body and
        // script.
        switch (reportDefinition.getReportType()) {
            case APP_PERF:
                data.put("avcReportType", reportDefinition.getReportName());

                data.put("js_template", "netflow/js/pagination-js.ftl");
                data.put("body_template", "netflow/avc_report_body.ftl");

                data.put("aprData", templater.getAprJson());
                data.put("clientDelayData", templater.getClientDelayJson());
                data.put("serverDelayData", templater.getServerDelayJson());
                data.put("numSessionsData", templater.getNumSessionsJson());
                data.put("totalVolumeData", templater.getTotalVolumeJson());
                data.put("numRetransData", templater.getGnumRetransJson());

                break;


            default:
                data.put("js_template", "netflow/js/netflow_js.ftl");
                data.put("body_template", "netflow/netflow_report_body.ftl");
                break;
        }

        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));

        // This stays null if loading or processing the template fails. Once rendering succeeds,
        // the HTML is returned even if writing index.html then throws.
        String htmlString = null;
        try {
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            // The boolean result of mkdirs is not checked, so a directory that cannot be created
            // only shows up if the following write fails.
            outputDir.mkdirs();
            ReportUtils2.writeReportToWindowsFile(htmlString, "index.html", outputDir);

            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }
        return htmlString;
    }

    /**
     * Escapes ampersands in the flex search string.
     */
    private static String sanitizeFlexSearchString(String flexSearchString) {
        // A null search string throws a NullPointerException here, while an empty string passes
        // through unchanged. For example, "a&b" becomes "a&amp;b", and an already escaped "&amp;"
        // becomes "&amp;amp;".
        return flexSearchString.replace("&", "&amp;");
    }

    /**
     * Overload that names the chart image my_dynamic_chart.png. Only the file's name is used
     * later, so the image lands in outputDir whatever the working directory is.
     */
    public String generatePrintableReport(SdfConfigManager configManager, String templateName, NFFlexReportTemplaterImpl templater,
                                          File outputDir, File pdfFile, boolean isServerReport, IpAddressProperties ipAddressProperties, boolean isCollate,
                                          FileLocations fileLocations) {
        return NFFlexReportGenerator.this.generatePrintableReport(configManager, templateName, templater, outputDir, pdfFile, isServerReport, ipAddressProperties,
                new File("my_dynamic_chart.png"), isCollate, fileLocations);
    }

    /**
     * Renders the printable page to outputDir/printable_index.html, draws the chart PNG beside it
     * and converts that HTML file to a PDF at pdfFile. The steps must run in this order: the HTML
     * file and the PNG have to be on disk before the renderer reads the file. It returns the HTML,
     * or null if the template step fails; image and PDF errors are only logged.
     */
    public String generatePrintableReport(SdfConfigManager configManager, String templateName, NFFlexReportTemplaterImpl templater,
                                          File outputDir, File pdfFile, boolean isServerReport, IpAddressProperties ipAddressProperties, File pngFile, boolean isCollate,
                                          FileLocations fileLocations) {
        final Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

        final Map<String, Object> data = new HashMap<>();

        ReportDefinition reportDefinition = templater.getReportDefinition();
        String customName = templater.getNetFlowReportParameters().getSavedReportName();
        // When the custom name is null, its key is left out, so the template sees it as missing
        // rather than as null.
        if (customName != null)
            data.put("reportCustomName", customName);
        String deviceName;
        NetFlowReportParameters params = templater.getNetFlowReportParameters();

        String ipAddress;

        data.put("reportName", reportDefinition.getReportName());
        // This key is added only for non-collated output, and it then holds isCollate's value.
        if (!isCollate)
            data.put("isNotCollate", isCollate);
        // The table is shown for collated output and for aggregation charts. In every other case
        // showTable is absent from the model.
        if (isCollate || params.getChartType() == ChartType.AGGREGATION) {
            data.put("showTable", true);
        }

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(
                params.getStartDate(), params.getEndDate()));

        data.put("timePeriod", params.getReportRange().getDisplayName());

        final DeviceSerial serial = params.getDeviceSerial();
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

        if (deviceInfo == null) {
            deviceName = ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)
                    ? "All Devices" : "";
            ipAddress = "";

        } else {
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
            deviceName = deviceInfo.getHostName();
        }

        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");

            Calendar calendar = Calendar.getInstance();
            // Unlike generateReport, this method takes the report day from the start date, even
            // for weekly or monthly reports.
            calendar.setTime(params.getStartDate());

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            data.put("reportDay", year + "/" + month + "/" + day);
        }

        String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
        flexSearchString = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(flexSearchString).replaceAll(" ");

        // The value includes its surrounding double quotes; a file named chart.png is stored as
        // "\"chart.png\"".
        data.put("chartPng", "\"" + pngFile.getName() + "\"");
        data.put("reportType", reportDefinition.getReportType());

        data.put("deviceName", flexSearchString.contains("device") ? "" : deviceName);

        data.put("ipAddress", ipAddress);

        data.put("interfaces", flexSearchString.contains("interface") ? "" : params.getInterfaceName());
        data.put("direction", params.getDirection());
        data.put("filter", params.getDisplayFilter().getName());
        data.put("flexFilters", flexSearchString);
        data.put("timeSeriesData", templater.getTimeSeriesJson());

        data.put("aggregateData", templater.getAggregateJson());

        data.put("tableHeaders", templater.getHeaders());

        List<List<String>> rows = templater.getRows();
        // Rows are capped only for server reports delivered as attachments. Interactive and
        // non-attachment printable reports keep every row.
        if (isServerReport && configManager.getReportSchedule().isUseAttachments()) {
            //if setting requires limiting max rows
            rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
        }

        // In each cell, invalid XML characters are first replaced with spaces, and then
        // commons-lang escapes XML entities. So "<a&b>" becomes "&lt;a&amp;b&gt;", and non-ASCII
        // characters such as "é" become numeric references like "&#233;". Only rawRows gets this
        // cleaned copy; tableData below is serialized from the uncleaned rows.
        List<List<String>> cleanedRows = new ArrayList<>();
        for (List<String> sRow : rows) {
            List<String> cleanedRow = new ArrayList<>();
            for (String s : sRow) {
                String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(s).replaceAll(" ");
                String cleaned = StringEscapeUtils.escapeXml(escapedXml);
                cleanedRow.add(cleaned);
            }
            cleanedRows.add(cleanedRow);
        }

        data.put("rawRows", cleanedRows);

        data.put("flowTech", getFlowTechnologyTypesAsString(params));

        Gson gson = new Gson();
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        // The cap of 200 rows and the count of 10 rows per page work as in generateReport, applied
        // here to the possibly capped rows.
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 200 / pageRowCount);
        } else {
            data.put("tableData", gson.toJson(rows));
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            // If there's a remainder, add an extra page.
            if (pageRemainder > 0) {
                pageCount++;
            }
            data.put("pageCount", pageCount);
        }
        data.put("hasData", !rows.isEmpty());

        if (params.getChartType() == null)
            data.put("chartType", "");
        else
            data.put("chartType", params.getChartType().getDisplayName());

        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if (totalDataSortBy == null) {
            // Fall back to the report definition's default sort.
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

        // The chart is 680x250 by default. APP_PERF raises it to 700x720, and ANYCONNECT_USER
        // widens it to 1000x250.
        int chartW = 680;
        int chartH = 250;
        switch (reportDefinition.getReportType()) {
            case APP_PERF:
                data.put("avcReportType", reportDefinition.getReportName());

                data.put("js_template", "netflow/js/pagination-js.ftl");
                data.put("body_template", "netflow/avc_report_body_printable.ftl");

                // The six performance series are sent as empty strings on this path. The chart
                // reaches the page only as the PNG drawn below.
                data.put("aprData", "");
                data.put("clientDelayData", "");
                data.put("serverDelayData", "");
                data.put("numSessionsData", "");
                data.put("totalVolumeData", "");
                data.put("numRetransData", "");

                chartW = 700;
                chartH = 720;
                break;
            // This case has no break. After setting its size, ANYCONNECT_USER continues into
            // default and gets the same script and body templates as the other types.
            case ANYCONNECT_USER:
                chartW = 1000;
                chartH = 250;
            default:
                data.put("js_template", "netflow/js/netflow_js.ftl");
                // Collated output uses the shared printable body, and single reports use the
                // variant whose name ends in _original.
                if (isCollate)
                    data.put("body_template", "netflow/netflow_report_printable_body.ftl");
                else
                    data.put("body_template", "netflow/netflow_report_printable_body_original.ftl");
                break;
        }

        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));

        String htmlString = null;
        try {
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            outputDir.mkdirs();
            // The page must be on disk before the PDF step, because that step reads this file back
            // rather than the in-memory string.
            ReportUtils2.writeReportToWindowsFile(htmlString, "printable_index.html", outputDir);

            JFreeChart printableChart = templater.getPrintableChart();
            // With no chart, no PNG is written and the PDF step still runs. If writing the image
            // fails, the error is logged and the PDF is still produced.
            if (printableChart != null) {
                try {
                    // The image goes into outputDir under pngFile's name, next to
                    // printable_index.html, whatever directory pngFile itself points at.
                    File pngOutputFile = new File(outputDir.getAbsolutePath(), pngFile.getName());
                    ImageIO.write(draw(printableChart, chartW, chartH), "png", pngOutputFile);
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            File htFile = new File(outputDir.getAbsolutePath(), "printable_index.html");
            ITextRenderer renderer = new ITextRenderer();
            // Because the document is given as a file, relative references in it, such as the
            // chart image name, resolve against outputDir.
            renderer.setDocument(htFile);
            renderer.layout();
            // Opening the stream truncates any existing PDF at pdfFile before rendering starts.
            try (OutputStream outputStream
                    = new FileOutputStream(pdfFile)) {
                // A DocumentException is logged and finishPDF still runs. The output stream is
                // closed once the PDF is finished.
                try {
                    renderer.createPDF(outputStream);
                } catch (DocumentException e) {
                    LOGGER.error("", e);
                }
                renderer.finishPDF();
            }
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write to a file used for report generation.", e);
        }

        return htmlString;
    }

    /**
     * Renders one report for a collation group. It passes the HTML to
     * ReportUtils2.appendReportToWindowsFile for collationGroupName.html in collationLocation and
     * writes the chart PNG into that same folder. This method produces no PDF. It returns the
     * HTML, or null if the template step fails.
     */
    public String generateCollateReport(SdfConfigManager configManager, String templateName, NFFlexReportTemplaterImpl templater,
                                        File outputDir, File pdfFile, boolean isServerReport, IpAddressProperties ipAddressProperties, File pngFile, File collationLocation,
                                        String collationGroupName, FileLocations fileLocations) {
        final Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

        // Fixed relative path given to the template as resourceFiles. Only the collated page
        // receives this key.
        final String resourceFiles = "../../LiveActionWebServer/public/images/";

        final Map<String, Object> data = new HashMap<>();

        ReportDefinition reportDefinition = templater.getReportDefinition();
        String customName = templater.getNetFlowReportParameters().getSavedReportName();
        if (customName != null)
            data.put("reportCustomName", customName);
        String deviceName;
        NetFlowReportParameters params = templater.getNetFlowReportParameters();

        String ipAddress;

        data.put("reportName", reportDefinition.getReportName());
        // Unlike generatePrintableReport, this path does not force the table on: only aggregation
        // charts set showTable. isNotCollate is never added here.
        if (params.getChartType() == ChartType.AGGREGATION) {
            data.put("showTable", true);
        }

        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(
                params.getStartDate(), params.getEndDate()));

        data.put("timePeriod", params.getReportRange().getDisplayName());

        final DeviceSerial serial = params.getDeviceSerial();
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);

        if (deviceInfo == null) {
            deviceName = ReportingConstants.ALL_DEVICES_SERIAL.equals(serial)
                    ? "All Devices" : "";
            ipAddress = "";

        } else {
            ipAddress = deviceInfo.getAddress().getIpv4Address().getDisplayName();
            deviceName = deviceInfo.getHostName();
        }

        data.put("resourceFiles", resourceFiles);
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");

            Calendar calendar = Calendar.getInstance();
            // The report day comes from the start date regardless of the schedule kind.
            calendar.setTime(params.getStartDate());

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            data.put("reportDay", year + "/" + month + "/" + day);
        }

        String flexSearchString = sanitizeFlexSearchString(params.getFlexSearchString());
        flexSearchString = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(flexSearchString).replaceAll(" ");

        data.put("chartPng", "\"" + pngFile.getName() + "\"");
        data.put("reportType", reportDefinition.getReportType());

        data.put("deviceName", flexSearchString.contains("device") ? "" : deviceName);

        data.put("ipAddress", ipAddress);

        data.put("interfaces", flexSearchString.contains("interface") ? "" : params.getInterfaceName());
        data.put("direction", params.getDirection());
        data.put("filter", params.getDisplayFilter().getName());
        data.put("flexFilters", flexSearchString);
        data.put("timeSeriesData", templater.getTimeSeriesJson());

        data.put("aggregateData", templater.getAggregateJson());

        data.put("tableHeaders", templater.getHeaders());


        // This method caps rows through PdfUtils on every call, not only for server attachment
        // reports.
        List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());

        List<List<String>> cleanedRows = new ArrayList<>();
        for (List<String> sRow : rows) {
            List<String> cleanedRow = new ArrayList<>();
            for (String s : sRow) {
                String escapedXml = CommonRegexPatterns.INVALID_XML_1_0_CHARACTER_CLASS_PATTERN.matcher(s).replaceAll(" ");
                String cleaned = StringEscapeUtils.escapeXml(escapedXml);
                cleanedRow.add(cleaned);
            }
            cleanedRows.add(cleanedRow);
        }

        data.put("rawRows", cleanedRows);

        data.put("flowTech", getFlowTechnologyTypesAsString(params));

        Gson gson = new Gson();
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 200 / pageRowCount);
        } else {
            data.put("tableData", gson.toJson(rows));
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            // If there's a remainder, add an extra page.
            if (pageRemainder > 0) {
                pageCount++;
            }
            data.put("pageCount", pageCount);
        }
        data.put("hasData", !rows.isEmpty());

        if (params.getChartType() == null)
            data.put("chartType", "");
        else
            data.put("chartType", params.getChartType().getDisplayName());

        TotalDataSortBy totalDataSortBy = params.getSortBy();
        if (totalDataSortBy == null) {
            // Fall back to the report definition's default sort.
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
        }
        data.put("sortByDisplayName", totalDataSortBy.getDisplayString());
        data.put("sortBy", totalDataSortBy.name());

        // There is no ANYCONNECT_USER case here, and the image below is drawn at 680x250 for every
        // type. Types other than APP_PERF use the collated printable body.
        switch (reportDefinition.getReportType()) {
            case APP_PERF:
                data.put("avcReportType", reportDefinition.getReportName());

                data.put("js_template", "netflow/js/pagination-js.ftl");
                data.put("body_template", "netflow/avc_report_body_printable.ftl");

                data.put("aprData", "");
                data.put("clientDelayData", "");
                data.put("serverDelayData", "");
                data.put("numSessionsData", "");
                data.put("totalVolumeData", "");
                data.put("numRetransData", "");

                break;


            default:
                data.put("js_template", "netflow/js/netflow_js.ftl");
                data.put("body_template", "netflow/netflow_report_printable_body.ftl");
                break;
        }

        data.put("isServerReport", isServerReport);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));

        String htmlString = null;
        try {
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());

            outputDir.mkdirs();
            ReportUtils2.appendReportToWindowsFile(htmlString, collationGroupName + ".html", collationLocation);

            JFreeChart printableChart = templater.getPrintableChart();
            if (printableChart != null) {
                try {
                    // Each chart is written under pngFile's name in collationLocation, and ImageIO
                    // replaces any existing file with that name. Reports in one group therefore
                    // need distinct image names to keep their own charts.
                    File pngOutputFile = new File(collationLocation, pngFile.getName());
                    ImageIO.write(draw(templater.getPrintableChart(), 680, 250), "png", pngOutputFile);
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }

        return htmlString;
    }

    /**
     * Paints the chart over the whole width-by-height area of an opaque image. TYPE_INT_RGB has no
     * alpha channel, so transparency is lost. The Graphics2D is disposed once painting is done, to
     * release its resources.
     */
    private static BufferedImage draw(final JFreeChart chart, final int width, final int height) {
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = img.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();
        return img;
    }

    /**
     * Each display name is appended followed by ", ", and the text is then cut at the last comma.
     * For example, names "A" and "B" build "A, B, " and return "A, B". With no types, the buffer
     * stays empty and "" is returned.
     */
    private static String getFlowTechnologyTypesAsString(NetFlowReportParameters parameters) {
        ValidationUtils.checkNull(parameters);

        StringBuffer buffer = new StringBuffer();
        for (FlowTechnologyType type : parameters.getFlowTechnologyTypes()) {
            buffer.append(type.getDisplayName());
            buffer.append(", ");
        }
        String flowTechnologies = buffer.toString();
        return flowTechnologies.isEmpty()
                ? "" : flowTechnologies.substring(0, flowTechnologies.lastIndexOf(','));
    }
}
