/*
 * Maps report URLs to report folders on disk. The two static getReportUrl methods build the URLs
 * that the GET methods later resolve. A date URL lists the day's reports through
 * ReportNameListPage. A report folder URL is first redirected so that it ends with a slash, then
 * served as its index.html. Any other file inside the folder is streamed with a content type
 * guessed from its name. Every path segment is checked before use: the technology must be on a
 * fixed list, each date part must be one to four digits, and a resolved file must lie inside its
 * report folder. fileLocations, freeMarkerConfig and secure are injected by type as
 * LiveActionBinder binds them.
 */
package com.melritix.lanet.server.web;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the scheduled reports written under the static report directory
 * (<code>{static}/{technology}/{year}_{month}_{day}/{report folder}</code>) at
 * <code>/data/reports/{technology}/{year}/{month}/{day}[/{report folder}[/{file}]]</code>. The date
 * alone lists the day's reports; a report folder serves its index.html, and any file inside it.
 * The technology "all" looks in every technology folder.
 */
@Path("/reports")
public class ReportResource {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The web server servlet is mapped under /data.
     */
    private static final String REPORTS_URL_PREFIX = "/data/reports/";
    /**
     * A URL segment standing for every entry of TECHNOLOGIES; it never names a folder itself.
     */
    private static final String ALL_TECHNOLOGIES = "all";
    /**
     * The order matters for "all": findReportDir returns the first technology whose date folder
     * holds the report, so a report name present under two technologies resolves to the earlier
     * one.
     */
    private static final List<String> TECHNOLOGIES = Arrays.asList("qos", "netflow", "ipsla", "routing", "lan");
    private static final String INDEX_FILE = "index.html";

    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    @Context
    Boolean secure;

    @Context
    UriInfo uriInfo;

    /**
     * URL of a report written to outputDir, which lies in a technology's date folder.
     */
    public static String getReportUrl(File outputDir) {
        ValidationUtils.checkNull(outputDir);
        final File dateDir = outputDir.getParentFile();
        final File technologyDir = dateDir.getParentFile();
        // Underscores in the date folder name become slashes. For example,
        // {static}/qos/Y_M_D/Weekly gives /data/reports/qos/Y/M/D/Weekly.
        return REPORTS_URL_PREFIX + technologyDir.getName() + "/" + dateDir.getName().replace('_', '/') + "/" + outputDir.getName();
    }

    /**
     * URL of the scheduled report of the given name, schedule type and report date, whatever its
     * technology.
     */
    public static String getReportUrl(String reportName, ReportScheduleType type, Calendar reportCalendar) {
        ValidationUtils.checkNull(reportName);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(reportCalendar);
        // The URL uses "all" because the technology is not known here; findReportDir then searches
        // each technology in turn.
        final String folderName = ReportScheduleUtils.getExtendedReportName(type, reportCalendar, reportName);
        // Calendar.MONTH is zero-based, hence the +1, and no zero padding is added; for example,
        // month index 2 and day 7 give ".../3/7/".
        return REPORTS_URL_PREFIX + ALL_TECHNOLOGIES + "/" + reportCalendar.get(Calendar.YEAR) + "/" + (reportCalendar.get(Calendar.MONTH) + 1) + "/"
                + reportCalendar.get(Calendar.DAY_OF_MONTH) + "/" + folderName;
    }

    @GET
    @Path("/{technology}/{year}/{month}/{day}")
    @Produces(MediaType.TEXT_HTML)
    public String getReportList(@PathParam("technology") String technology, @PathParam("year") String year,
                                @PathParam("month") String month, @PathParam("day") String day) {
        // Rejects an unknown technology or a non-numeric date part with 404 before any path is
        // built from them.
        if (!isKnownTechnology(technology) || !isNumber(year) || !isNumber(month) || !isNumber(day)) {
            throw new NotFoundException();
        }
        return new ReportNameListPage(freeMarkerConfig, fileLocations, technology, year, month, day, secure).generatePage();
    }

    @GET
    @Path("/{technology}/{year}/{month}/{day}/{report}")
    public Response getReport(@PathParam("technology") String technology, @PathParam("year") String year,
                              @PathParam("month") String month, @PathParam("day") String day,
                              @PathParam("report") String report) {
        // Relative links in the page (charts, the PDF) need the folder URL to end with a slash.
        if (!uriInfo.getPath().endsWith("/")) {
            // Answers 303 with the same URI plus a trailing slash. The request URI builder keeps
            // the query string, and the raw path keeps any percent-encoding unchanged.
            return Response.seeOther(uriInfo.getRequestUriBuilder().replacePath(uriInfo.getRequestUri().getRawPath() + "/").build()).build();
        }
        // Serves the folder's index.html through the same checks as any other file.
        return getReportFile(technology, year, month, day, report, INDEX_FILE);
    }

    @GET
    @Path("/{technology}/{year}/{month}/{day}/{report}/{file: .+}")
    public Response getReportFile(@PathParam("technology") String technology, @PathParam("year") String year,
                                  @PathParam("month") String month, @PathParam("day") String day,
                                  @PathParam("report") String report, @PathParam("file") String fileName) {
        // A null result covers both bad segments and a missing folder, so either case answers 404.
        final File reportDir = findReportDir(technology, year, month, day, report);
        if (reportDir == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        final File file = new File(reportDir, fileName);
        // The file segment may contain slashes. A directory, a missing file, or a path that
        // resolves outside the report folder (for example "../../x") answers 404.
        if (!file.isFile() || !isInside(reportDir, file)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Guesses the type from the file name through the JDK file name map; an unknown extension
        // falls back to application/octet-stream.
        final String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        return Response.ok(file, contentType != null ? contentType : MediaType.APPLICATION_OCTET_STREAM).build();
    }

    private File findReportDir(String technology, String year, String month, String day, String report) {
        if (!isKnownTechnology(technology) || !isNumber(year) || !isNumber(month) || !isNumber(day)) {
            return null;
        }
        // A single named technology is searched alone; "all" tries each technology in list order.
        final List<String> technologies = ALL_TECHNOLOGIES.equals(technology) ? TECHNOLOGIES : Arrays.asList(technology);
        for (String candidate : technologies) {
            // The digit check above keeps these parses from failing: at most four ASCII digits, so
            // at most 9999, and "07" parses as 7.
            final File dateDir = ReportUtils2.getReportDateLocation(fileLocations, candidate, Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            final File reportDir = new File(dateDir, report);
            // The containment check stops a report segment such as ".." from resolving to the date
            // folder's parent.
            if (reportDir.isDirectory() && isInside(dateDir, reportDir)) {
                return reportDir;
            }
        }
        return null;
    }

    private static boolean isKnownTechnology(String technology) {
        return ALL_TECHNOLOGIES.equals(technology) || TECHNOLOGIES.contains(technology);
    }

    private static boolean isNumber(String value) {
        // Accepts one to four digits only; a value such as 0 or 13 for a month passes here and
        // simply finds no folder.
        return value != null && value.matches("\\d{1,4}");
    }

    /**
     * True if file resolves to a path below dir, so "../" in a request cannot leave the report
     * folders.
     */
    private static boolean isInside(File dir, File file) {
        try {
            // Appending the separator stops a sibling such as "reports2" from matching the prefix
            // "reports", and it means dir itself does not count as inside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller answers 404.
            LOGGER.warn("Unable to resolve the report path {}", file.getPath(), e);
            return false;
        }
    }
}
