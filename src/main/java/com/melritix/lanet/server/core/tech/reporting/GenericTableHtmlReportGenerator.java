/*
 * Renders a tabular technology report to an HTML string with FreeMarker, in three variants:
 * interactive, printable and collate. Each method pulls names, period, criteria, headers and rows
 * from a GenericTableReportTemplater into one data model. It adds navigation fields when
 * isServerReport is set and formats the period. It serializes up to 200 rows to JSON, with a page
 * count for ten-row pages, then merges the model into a layout template that names a body
 * template. The variants differ only in how pdfReportName is chosen, the extra rawRows key and the
 * template names.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.google.gson.Gson;
import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import freemarker.template.Configuration;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericTableHtmlReportGenerator {

    /**
     * Alias of the shared range format; every method clones it before formatting instead of using
     * it directly.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = TimeRangePrintingUtils.RANGE_DATE_FORMAT;

    /**
     * Builds the interactive variant. When calendar is given it sets the reportDay shown for
     * server reports; otherwise the day comes from the end of the report period.
     */
    public static String generateReport(GenericTableReportTemplater templater, File outputDir, boolean isServerReport, Calendar calendar) throws IOException, TemplateException {

        // The class and folder name passed here decide where the .ftl names used below are
        // resolved.
        final Configuration cfg = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates"); //$NON-NLS-1$

        //build data model
        final Map<String, Object> dataModel = new HashMap<String, Object>();

        // Read once here. The period feeds both reportDay (through its end) and prettyDate.
        LongRange reportTimePeriod = templater.getReportPeriod();

        //add data requested by the template
        if (isServerReport) {
            dataModel.put("absolutePath", "/");

            String techLabel, techReportsPath;

            TechnologyType techType = templater.getTechnologyType();
            techLabel = techType.getDisplayName();

            // Only server reports map the technology type to a reports path. ROUTING and
            // NEXT_HOP_ROUTING share the routing path, and any other type fails with
            // IllegalArgumentException before any template is merged.
            switch (techType) {
                case QOS:
                    techReportsPath = "/data/reports/qos";
                    break;
                case NETFLOW:
                    techReportsPath = "/data/reports/netflow";
                    break;
                case ROUTING:
                case NEXT_HOP_ROUTING:
                    techReportsPath = "/data/reports/routing";
                    break;
                case IPSLA:
                    techReportsPath = "/data/reports/ipsla";
                    break;
                case LAYER2:
                    techReportsPath = "/data/reports/lan";
                    break;
                default:
                    throw new IllegalArgumentException(techType.name() + " is not a currently supported technolgy type");
            }

            dataModel.put("techLabel", techLabel);
            dataModel.put("techReportsPath", techReportsPath);

            // Without a calendar, the period's end in milliseconds is formatted with the shared
            // server-report format. With a calendar, the day is built as year/month/day without
            // zero padding.
            if (calendar == null) {
                Date date = new Date(reportTimePeriod.getEnd());
                dataModel.put("reportDay", ReportViewConstants.SERVER_REPORT_DATE_FORMAT.format(date));
            } else {
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so month index 2 becomes 3.
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                dataModel.put("reportDay", String.format("%d/%d/%d", year, month, day));
            }
        } else {
            // Non-server reports get no techLabel, techReportsPath or reportDay keys at all.
            dataModel.put("absolutePath", "");
        }

        dataModel.put("isServerReport", isServerReport);

        String reportName = templater.getCustomReportName();
        boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
        // This variant always names the PDF after the output directory, whatever the schedule.
        dataModel.put("pdfReportName", outputDir.getName());
        dataModel.put("reportName", templater.getReportName());
        dataModel.put("customReportName", templater.getCustomReportName());

        String prettyDate;

        // A range prints as "start to end"; a single instant prints once.
        // The shared format is not thread-safe: each report formats with its own copy.
        SimpleDateFormat dateTimeFormat = (SimpleDateFormat) DATE_TIME_FORMAT.clone();
        if (templater.getReportPeriod().isRange()) {

            Long start = reportTimePeriod.getStart(), end = reportTimePeriod.getEnd();

            // start and end are boxed millisecond values; DateFormat.format(Object) accepts any
            // Number as a timestamp.
            prettyDate = String.format(
                    "%s to %s",
                    dateTimeFormat.format(start),
                    dateTimeFormat.format(end)
            );
        } else {
            prettyDate = dateTimeFormat.format(reportTimePeriod.getValue());
        }

        dataModel.put("prettyDate", prettyDate);
        // enterprise is fixed to false in every variant.
        dataModel.put("enterprise", false);
        dataModel.put("versionString", LanetAppVersionUtils.createVersionString());
        // SimpleHash wraps the criteria map so the template can read each criterion by its key.
        dataModel.put("options", new SimpleHash(templater.getReportCriteria()));
        dataModel.put("tableHeaders", templater.getTableHeaders());

        // getTableData is called once, and its size alone decides the paging below.
        List<List<String>> tableData = templater.getTableData();

        // Ten rows per page feeds both pageRowCount and the pageCount worked out below.
        int pageRowCount = 10;
        dataModel.put("pageRowCount", pageRowCount);

        Gson gson = new Gson();
        int rowCount = tableData.size();
        // Above 200 rows, only the first 200 are serialized and pageCount is pinned at 20. That
        // fixed 20 equals 200 / 10, so it must follow any change to either number.
        if (rowCount > 200) {
            dataModel.put("tableData", gson.toJson(tableData.subList(0, 200)));
            dataModel.put("pageCount", 20);
        } else if (rowCount > 0) {    //if we have no data, dont do anything

            // Ceiling division. For 23 rows, 23 / 10 gives 2 full pages with a remainder of 3, so
            // pageCount becomes 3; exactly 20 rows give 2 with no extra page. With zero rows,
            // neither tableData nor pageCount is put, so the template sees both as missing.
            int pageCount = rowCount / pageRowCount;
            int pageRemainder = rowCount % pageRowCount;
            if (pageRemainder > 0) {
                ++pageCount;
            }

            dataModel.put("tableData", gson.toJson(tableData));
            dataModel.put("pageCount", pageCount);
        }

        // The body template travels in the model by name; only the layout is merged directly
        // below.
        dataModel.put("body_template", "table-report-body.ftl");

        return FreeMarkerUtils.mergeTemplate(cfg, dataModel, "html-report-layout.ftl"); //$NON-NLS-1$
    }

    /**
     * Printable variant. It builds the same model as generateReport, except that pdfReportName
     * follows the schedule and the raw rows are added for the printable templates.
     */
    public static String generatePrintableReport(GenericTableReportTemplater templater, File outputDir, boolean isServerReport, Calendar calendar) throws IOException, TemplateException {

        final Configuration cfg = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates"); //$NON-NLS-1$

        //build data model
        final Map<String, Object> dataModel = new HashMap<String, Object>();

        LongRange reportTimePeriod = templater.getReportPeriod();

        //add data requested by the template
        if (isServerReport) {
            dataModel.put("absolutePath", "/");

            String techLabel, techReportsPath;

            TechnologyType techType = templater.getTechnologyType();
            techLabel = techType.getDisplayName();

            switch (techType) {
                case QOS:
                    techReportsPath = "/data/reports/qos";
                    break;
                case NETFLOW:
                    techReportsPath = "/data/reports/netflow";
                    break;
                case ROUTING:
                case NEXT_HOP_ROUTING:
                    techReportsPath = "/data/reports/routing";
                    break;
                case IPSLA:
                    techReportsPath = "/data/reports/ipsla";
                    break;
                case LAYER2:
                    techReportsPath = "/data/reports/lan";
                    break;
                default:
                    throw new IllegalArgumentException(techType.name() + " is not a currently supported technolgy type");
            }

            dataModel.put("techLabel", techLabel);
            dataModel.put("techReportsPath", techReportsPath);

            if (calendar == null) {
                Date date = new Date(reportTimePeriod.getEnd());
                dataModel.put("reportDay", ReportViewConstants.SERVER_REPORT_DATE_FORMAT.format(date));
            } else {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                dataModel.put("reportDay", String.format("%d/%d/%d", year, month, day));
            }

        } else {
            dataModel.put("absolutePath", "");
        }

        dataModel.put("isServerReport", isServerReport);

        String reportName = templater.getCustomReportName();
        boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
        // For weekly or monthly output the PDF is named after the output directory; otherwise it
        // uses the templater's custom report name.
        dataModel.put("pdfReportName", isWeeklyReport ? outputDir.getName() : reportName);
        dataModel.put("reportName", templater.getReportName());
        dataModel.put("customReportName", templater.getCustomReportName());

        String prettyDate;

        // The shared format is not thread-safe: each report formats with its own copy.
        SimpleDateFormat dateTimeFormat = (SimpleDateFormat) DATE_TIME_FORMAT.clone();
        if (templater.getReportPeriod().isRange()) {

            Long start = reportTimePeriod.getStart(), end = reportTimePeriod.getEnd();

            prettyDate = String.format(
                    "%s to %s",
                    dateTimeFormat.format(start),
                    dateTimeFormat.format(end)
            );
        } else {
            prettyDate = dateTimeFormat.format(reportTimePeriod.getValue());
        }

        dataModel.put("prettyDate", prettyDate);
        dataModel.put("enterprise", false);
        dataModel.put("versionString", LanetAppVersionUtils.createVersionString());
        dataModel.put("options", new SimpleHash(templater.getReportCriteria()));
        dataModel.put("tableHeaders", templater.getTableHeaders());

        List<List<String>> tableData = templater.getTableData();

        int pageRowCount = 10;
        dataModel.put("pageRowCount", pageRowCount);

        Gson gson = new Gson();
        int rowCount = tableData.size();
        if (rowCount > 200) {
            dataModel.put("tableData", gson.toJson(tableData.subList(0, 200)));
            dataModel.put("pageCount", 20);
        } else if (rowCount > 0) {    //if we have no data, dont do anything

            int pageCount = rowCount / pageRowCount;
            int pageRemainder = rowCount % pageRowCount;
            if (pageRemainder > 0) {
                ++pageCount;
            }

            dataModel.put("tableData", gson.toJson(tableData));
            dataModel.put("pageCount", pageCount);
        }

        // rawRows is the unserialized list itself. Unlike tableData, it is not capped at 200 rows
        // and is present even when empty.
        dataModel.put("rawRows", tableData);
        dataModel.put("body_template", "table-report-body-printable.ftl");

        return FreeMarkerUtils.mergeTemplate(cfg, dataModel, "html-report-layout-printable.ftl"); //$NON-NLS-1$
    }

    /**
     * Convenience overload without a calendar, so reportDay for server reports comes from the
     * period's end.
     */
    public static String generatePrintableReport(GenericTableReportTemplater templater, File outputDir, boolean isServerReport) throws IOException, TemplateException {
        return generatePrintableReport(templater, outputDir, isServerReport, null);
    }

    /**
     * Collate variant. It builds the same model as generatePrintableReport and differs only in its
     * body and layout template names.
     */
    public static String generateCollateReport(GenericTableReportTemplater templater, File outputDir, boolean isServerReport, Calendar calendar) throws IOException, TemplateException {

        final Configuration cfg = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates"); //$NON-NLS-1$

        //build data model
        final Map<String, Object> dataModel = new HashMap<String, Object>();

        LongRange reportTimePeriod = templater.getReportPeriod();

        //add data requested by the template
        if (isServerReport) {
            dataModel.put("absolutePath", "/");

            String techLabel, techReportsPath;

            TechnologyType techType = templater.getTechnologyType();
            techLabel = techType.getDisplayName();

            switch (techType) {
                case QOS:
                    techReportsPath = "/data/reports/qos";
                    break;
                case NETFLOW:
                    techReportsPath = "/data/reports/netflow";
                    break;
                case ROUTING:
                case NEXT_HOP_ROUTING:
                    techReportsPath = "/data/reports/routing";
                    break;
                case IPSLA:
                    techReportsPath = "/data/reports/ipsla";
                    break;
                case LAYER2:
                    techReportsPath = "/data/reports/lan";
                    break;
                default:
                    throw new IllegalArgumentException(techType.name() + " is not a currently supported technolgy type");
            }

            dataModel.put("techLabel", techLabel);
            dataModel.put("techReportsPath", techReportsPath);

            if (calendar == null) {
                Date date = new Date(reportTimePeriod.getEnd());
                dataModel.put("reportDay", ReportViewConstants.SERVER_REPORT_DATE_FORMAT.format(date));
            } else {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                dataModel.put("reportDay", String.format("%d/%d/%d", year, month, day));
            }

        } else {
            dataModel.put("absolutePath", "");
        }

        dataModel.put("isServerReport", isServerReport);

        String reportName = templater.getCustomReportName();
        boolean isWeeklyReport = ReportScheduleUtils.isWeeklyOrMonthlyReport(outputDir);
        dataModel.put("pdfReportName", isWeeklyReport ? outputDir.getName() : reportName);
        dataModel.put("reportName", templater.getReportName());
        dataModel.put("customReportName", templater.getCustomReportName());

        String prettyDate;

        // The shared format is not thread-safe: each report formats with its own copy.
        SimpleDateFormat dateTimeFormat = (SimpleDateFormat) DATE_TIME_FORMAT.clone();
        if (templater.getReportPeriod().isRange()) {

            Long start = reportTimePeriod.getStart(), end = reportTimePeriod.getEnd();

            prettyDate = String.format(
                    "%s to %s",
                    dateTimeFormat.format(start),
                    dateTimeFormat.format(end)
            );
        } else {
            prettyDate = dateTimeFormat.format(reportTimePeriod.getValue());
        }

        dataModel.put("prettyDate", prettyDate);
        dataModel.put("enterprise", false);
        dataModel.put("versionString", LanetAppVersionUtils.createVersionString());
        dataModel.put("options", new SimpleHash(templater.getReportCriteria()));
        dataModel.put("tableHeaders", templater.getTableHeaders());

        List<List<String>> tableData = templater.getTableData();

        int pageRowCount = 10;
        dataModel.put("pageRowCount", pageRowCount);

        Gson gson = new Gson();
        int rowCount = tableData.size();
        if (rowCount > 200) {
            dataModel.put("tableData", gson.toJson(tableData.subList(0, 200)));
            dataModel.put("pageCount", 20);
        } else if (rowCount > 0) {    //if we have no data, dont do anything

            int pageCount = rowCount / pageRowCount;
            int pageRemainder = rowCount % pageRowCount;
            if (pageRemainder > 0) {
                ++pageCount;
            }

            dataModel.put("tableData", gson.toJson(tableData));
            dataModel.put("pageCount", pageCount);
        }

        // As in the printable variant, rawRows carries every row uncapped alongside the capped
        // JSON.
        dataModel.put("rawRows", tableData);
        dataModel.put("body_template", "table-report-body-collate.ftl");

        return FreeMarkerUtils.mergeTemplate(cfg, dataModel, "html-report-layout-collate.ftl"); //$NON-NLS-1$
    }

}
