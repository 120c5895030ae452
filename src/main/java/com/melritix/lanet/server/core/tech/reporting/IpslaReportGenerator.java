/*
 * Renders an IPSLA report held by an IpslaTemplater into files through FreeMarker, in three forms:
 * an interactive index.html, a printable HTML page turned into a PDF with chart PNGs beside it,
 * and a section appended to a shared collation HTML file with its own chart PNGs. Each public
 * method builds its own template model from the report, headers, rows and chart JSON, and then
 * lets the templater's own data override it. It then renders the named layout template into memory
 * and writes the result. The generator keeps no state between calls, and draw is the shared step
 * that turns a JFreeChart into an image for the printable and collate paths.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTemplater;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.server.web.ReportResource;
import com.lowagie.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class IpslaReportGenerator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds the model for the interactive layout and writes it as index.html in outputDir,
     * creating the directory first. Returns the rendered HTML, or null if the template could not
     * be loaded or processed. If rendering succeeds but writing fails, the HTML is still returned
     * and the failure is only logged.
     */
    public String generateReport(String templateName, IpslaTemplater<?> templater, File outputDir, boolean isServerReport, IpAddressProperties ipAddressProperties) {
        Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
        Map<String, Object> data = new HashMap<>();
        IpslaReport report = templater.getReport();
        String reportName = report.getName();
        data.put("reportCustomName", reportName);
        // Weekly and monthly report directories are dated by the period's end and other schedules
        // by its start; this choice only feeds reportDay below.
        boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
        data.put("pdfReportName", outputDir.getName());
        data.put("reportName", report.getReportType().getDisplayName());
        data.put("reportUrl", ReportResource.getReportUrl(outputDir));
        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());
        // Templates get an empty path prefix by default; server reports switch it to "/" and also
        // receive reportDay.
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(isWeeklyReport ? report.getEndDate() : report.getStartDate());
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so March reads as 2 and is written as 3. reportDay
            // has no zero padding, so the fifth of March gives year/3/5.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);
        }
        data.put("chartJson", templater.getChartJson());
        data.put("tableHeaders", templater.getHeaders());
        List<List<String>> rows = templater.getRows();
        Gson gson = new Gson();
        // The table is paged ten rows at a time.
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        // Only the first 200 rows are sent to the template, and pageCount is then fixed at 20,
        // which is 200 divided by the ten rows per page.
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 20);
        } else {
            data.put("tableData", gson.toJson(rows));
            // This is ceiling division. 25 rows give 25 / 10 = 2 with remainder 5, so 3 pages;
            // exactly 20 rows give 2 pages; no rows give 0 pages.
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            if (pageRemainder > 0) {
                pageCount += 1;
            }
            data.put("pageCount", pageCount);
        }
        // Body and script templates are resolved under the ipsla folder of the template root
        // configured above, so the templater supplies only the file names.
        data.put("body_template", "ipsla/" + templater.getBodyTemplate());
        data.put("js_template", "ipsla/js/" + templater.getJsTemplate());
        // These are fixed chart series labels passed to the templates by key; the same set goes
        // into all three models.
        data.put("seriesNameJitterLatencySD", "Jitter Latest Latency S to D");
        data.put("seriesNameJitterLatencyDS", "Jitter Latest Latency D to S");
        data.put("seriesNameJitterJitterSD", "Latest Average Jitter from S to D");
        data.put("seriesNameJitterJitterDS", "Latest Average Jitter from D to S");
        data.put("seriesNameJitterLossSD", "Jitter Latest Packet Loss S to D");
        data.put("seriesNameJitterLossDS", "Jitter Latest Packet Loss D to S");
        data.put("seriesNameJitterMos", "Jitter Latest MOS Score");
        data.put("seriesNameRtt", "IpSla Latest completion time");
        data.put("seriesNameVideoLatency", "One way ave from Src to Dest");
        data.put("seriesNameVideoJitter", "Inter-Arrival Jitter");
        data.put("seriesNameVideoLoss", "Video Packets Loss Src to Dest");
        data.put("thresholds", report.getThresholdSettings());
        data.put("isServerReport", isServerReport);
        data.put("hasData", false);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        // Exposes to the templates a function that checks an IP string against the blacklist in
        // the given properties.
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));
        // This is added last so that any key the templater provides replaces the default set
        // above, including hasData and enterprise.
        data.putAll(templater.getData());
        String htmlString = null;
        try {
            // Generate HTML Report
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());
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
     * Builds the same model as generateReport, adds rawRows, and renders it with the printable
     * body template into index_printable.html. It then writes each generated chart as a 680x220
     * PNG into outputDir and converts the saved HTML into pdfFile. Returns the rendered HTML, or
     * null if rendering failed. Unlike generateReport, reportDay always uses the start date, and
     * no report URL or PDF name is passed.
     */
    public String generatePrintableReport(String templateName, SdfConfigManager configManager, IpslaTemplater<?> templater, File outputDir, File pdfFile, boolean isServerReport, IpAddressProperties ipAddressProperties) {
        Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
        Map<String, Object> data = new HashMap<>();
        IpslaReport report = templater.getReport();
        String reportName = report.getName();
        data.put("reportCustomName", reportName);
        data.put("reportName", report.getReportType().getDisplayName());
        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(report.getStartDate());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);
        }
        data.put("chartJson", templater.getChartJson());
        data.put("tableHeaders", templater.getHeaders());
        List<List<String>> rows = templater.getRows();
        // Rows of server reports sent as attachments are capped by the configured maximum before
        // paging; otherwise all rows are kept.
        if (isServerReport && configManager.getReportSchedule().isUseAttachments()) {
            rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
        }
        Gson gson = new Gson();
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 20);
        } else {
            data.put("tableData", gson.toJson(rows));
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            if (pageRemainder > 0) {
                pageCount += 1;
            }
            data.put("pageCount", pageCount);
        }
        // rawRows holds the whole row list, capped only by the step above, so it is not cut at 200
        // like tableData.
        data.put("rawRows", rows);
        data.put("body_template", "ipsla/" + templater.getPrintableBodyTemplate());
        data.put("js_template", "ipsla/js/" + templater.getJsTemplate());
        data.put("seriesNameJitterLatencySD", "Jitter Latest Latency S to D");
        data.put("seriesNameJitterLatencyDS", "Jitter Latest Latency D to S");
        data.put("seriesNameJitterJitterSD", "Latest Average Jitter from S to D");
        data.put("seriesNameJitterJitterDS", "Latest Average Jitter from D to S");
        data.put("seriesNameJitterLossSD", "Jitter Latest Packet Loss S to D");
        data.put("seriesNameJitterLossDS", "Jitter Latest Packet Loss D to S");
        data.put("seriesNameJitterMos", "Jitter Latest MOS Score");
        data.put("seriesNameRtt", "IpSla Latest completion time");
        data.put("seriesNameVideoLatency", "One way ave from Src to Dest");
        data.put("seriesNameVideoJitter", "Inter-Arrival Jitter");
        data.put("seriesNameVideoLoss", "Video Packets Loss Src to Dest");
        data.put("thresholds", report.getThresholdSettings());
        data.put("isServerReport", isServerReport);
        data.put("hasData", false);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));
        data.putAll(templater.getData());
        String htmlString = null;
        try {
            // Generate HTML Report
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());
            outputDir.mkdirs();
            ReportUtils2.writeReportToWindowsFile(htmlString, "index_printable.html", outputDir);
            // Generate charts PNG
            Map<String, JFreeChart> chartsMap = templater.getGeneratedCharts();
            if (chartsMap != null) {
                for (String chartName : chartsMap.keySet()) {
                    if (chartsMap.get(chartName) != null) {
                        JFreeChart chart = chartsMap.get(chartName);
                        try {
                            File topChartImage = new File(outputDir, chartName + ".png");
                            ImageIO.write(draw(chart, 680, 220), "png", topChartImage);
                        } catch (FileNotFoundException e) {
                            LOGGER.error("", e);
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
            // Generate PDF files
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            // The renderer loads the HTML from the file written above rather than from htmlString,
            // so that write must come first.
            File htFile = new File(outputDir.getAbsolutePath(), "index_printable.html");
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocument(htFile);
            renderer.layout();
            // Try-with-resources closes the stream even if finishPDF throws. A DocumentException
            // from createPDF is logged, and finishPDF is still called.
            try (OutputStream outputStream = new FileOutputStream(pdfFile)) {
                try {
                    renderer.createPDF(outputStream);
                } catch (DocumentException e) {
                    LOGGER.error("", e);
                }
                renderer.finishPDF();
            }
            byteOutput.flush();
            byteOutput.close();
            LOGGER.info("Finished generating report at: " + outputDir.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }
        return htmlString;
    }

    /**
     * Builds the same model with the collate body template and always caps rows by the configured
     * maximum. It appends the rendered HTML to groupName.html in collateLocation, so the group's
     * section does not go to outputDir. Charts go to collateLocation as 680x250 PNGs. Returns the
     * HTML, or null if rendering failed.
     */
    public String generateCollateReport(String templateName, SdfConfigManager configManager, IpslaTemplater<?> templater, File outputDir, File pdfFile, boolean isServerReport, IpAddressProperties ipAddressProperties, File collateLocation, String groupName) {
        Configuration freeMarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
        Map<String, Object> data = new HashMap<>();
        IpslaReport report = templater.getReport();
        String reportName = report.getName();
        data.put("reportCustomName", reportName);
        data.put("reportName", report.getReportType().getDisplayName());
        // chartPng holds the report name plus .png already wrapped in double quotes, so the
        // template can insert it as a literal.
        data.put("chartPng", "\"" + report.getName() + ".png" + "\"");
        data.put("prettyDate", TimeRangePrintingUtils.getDateRangeString(report.getStartDate(), report.getEndDate()));
        data.put("timePeriod", report.getReportRange().getDisplayName());
        data.put("absolutePath", "");
        if (isServerReport) {
            data.put("absolutePath", "/");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(report.getStartDate());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            data.put("reportDay", year + "/" + month + "/" + day);
        }
        data.put("chartJson", templater.getChartJson());
        data.put("tableHeaders", templater.getHeaders());
        List<List<String>> rows = PdfUtils.enforceMaxRows(configManager, templater.getRows());
        Gson gson = new Gson();
        int pageRowCount = 10;
        data.put("pageRowCount", pageRowCount);
        if (rows.size() > 200) {
            data.put("tableData", gson.toJson(rows.subList(0, 200)));
            data.put("pageCount", 20);
        } else {
            data.put("tableData", gson.toJson(rows));
            int pageCount = rows.size() / pageRowCount;
            int pageRemainder = rows.size() % pageRowCount;
            if (pageRemainder > 0) {
                pageCount += 1;
            }
            data.put("pageCount", pageCount);
        }
        data.put("rawRows", rows);
        data.put("body_template", "ipsla/" + templater.getCollateBodyTemplate());
        data.put("js_template", "ipsla/js/" + templater.getJsTemplate());
        data.put("seriesNameJitterLatencySD", "Jitter Latest Latency S to D");
        data.put("seriesNameJitterLatencyDS", "Jitter Latest Latency D to S");
        data.put("seriesNameJitterJitterSD", "Latest Average Jitter from S to D");
        data.put("seriesNameJitterJitterDS", "Latest Average Jitter from D to S");
        data.put("seriesNameJitterLossSD", "Jitter Latest Packet Loss S to D");
        data.put("seriesNameJitterLossDS", "Jitter Latest Packet Loss D to S");
        data.put("seriesNameJitterMos", "Jitter Latest MOS Score");
        data.put("seriesNameRtt", "IpSla Latest completion time");
        data.put("seriesNameVideoLatency", "One way ave from Src to Dest");
        data.put("seriesNameVideoJitter", "Inter-Arrival Jitter");
        data.put("seriesNameVideoLoss", "Video Packets Loss Src to Dest");
        data.put("thresholds", report.getThresholdSettings());
        data.put("isServerReport", isServerReport);
        data.put("hasData", false);
        data.put("enterprise", false);
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        data.put("isBlackListed", new IsIpBlackListedMethod(ipAddressProperties));
        data.putAll(templater.getData());
        String htmlString = null;
        try {
            // Generate HTML Report
            CharArrayWriter out = new CharArrayWriter();
            Template template = freeMarkerConfig.getTemplate(templateName);
            template.process(data, out);
            out.close();
            htmlString = new String(out.toCharArray());
            outputDir.mkdirs();
            // The file is named after the collation group and placed in collateLocation, not in
            // outputDir.
            ReportUtils2.appendReportToWindowsFile(htmlString, groupName + ".html", collateLocation);
            // Generate charts PNG
            Map<String, JFreeChart> chartsMap = templater.getGeneratedCharts();
            if (chartsMap != null) {
                for (String chartName : chartsMap.keySet()) {
                    if (chartsMap.get(chartName) != null) {
                        JFreeChart chart = chartsMap.get(chartName);
                        try {
                            // Chart file names are prefixed with the report name because
                            // collateLocation is shared. For example, a report named Core with a
                            // chart named latency gives Core-latency.png.
                            File chartFile = new File(collateLocation, reportName + "-" + chartName + ".png");
                            ImageIO.write(draw(chart, 680, 250), "png", chartFile);
                        } catch (FileNotFoundException e) {
                            LOGGER.error("", e);
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                    }
                }
            }
            LOGGER.info("Finished generating report at: " + collateLocation.getPath());
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the report from the freemarker template.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the topology image to file.", e);
        }
        return htmlString;
    }

    /**
     * Paints the chart over the whole area of an opaque RGB image that is exactly width by height
     * pixels. The graphics context is released before the image is returned.
     */
    public BufferedImage draw(JFreeChart chart, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = img.createGraphics();
        chart.draw(graphics, new Rectangle2D.Double(0, 0, width, height));
        graphics.dispose();
        return img;
    }
}
