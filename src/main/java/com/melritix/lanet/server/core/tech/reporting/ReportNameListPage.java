/*
 * Renders the HTML page that lists the stored reports for one technology, or for all five, on a
 * single date. getReportNamesList scans each technology's folder for that date and takes every
 * subfolder as a report. It derives the schedule type from a name suffix and the URL from
 * ReportResource, then sorts the entries with ReportForTemplate.compareTo. generatePage fills the
 * FreeMarker data (title, date, version, login line, entries) and merges report-layout.ftl,
 * returning an empty string if merging fails.
 */
package com.melritix.lanet.server.core.tech.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.common.main.LanetAppVersionUtils;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.web.ReportResource;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

public class ReportNameListPage {
    private static final Logger LOGGER = LogManager.getLogger();
    private final String technology;
    private final FileLocations fileLocations;
    private final Configuration freeMarkerConfig;
    private final String year;
    private final String month;
    private final String day;
    private final boolean secure;

    /**
     * year, month and day are numeric strings that are parsed only when the list is built, so a
     * non-numeric value throws NumberFormatException from generatePage. secure controls whether
     * the logged-in user line is shown.
     */
    public ReportNameListPage(Configuration freeMarkerConfig, FileLocations fileLocations, String technology, String year, String month,
            String day, boolean secure) {
        checkNull(fileLocations);
        checkNull(technology);
        checkNull(freeMarkerConfig);
        this.fileLocations = fileLocations;
        this.technology = technology;
        this.freeMarkerConfig = freeMarkerConfig;
        this.year = year;
        this.month = month;
        this.day = day;
        this.secure = secure;
    }

    private List<ReportForTemplate> getReportNamesList() {
        List<ReportForTemplate> reports = new ArrayList<>();

        List<String> reportTechnologies = new ArrayList<>();
        // "all" expands to the five technology folders; any other value is used as the single
        // folder name.
        if (this.technology.equals("all")) {
            reportTechnologies.add("qos");
            reportTechnologies.add("netflow");
            reportTechnologies.add("ipsla");
            reportTechnologies.add("routing");
            reportTechnologies.add("lan");
        } else {
            reportTechnologies.add(this.technology);
        }

        // DAILY has no suffix, so a folder whose name ends in none of these keys is treated as
        // daily.
        Map<String, ReportScheduleType> suffixes = new HashMap<>();
        suffixes.put("_"+ReportScheduleType.HOURLY.getDisplayName().toLowerCase(), ReportScheduleType.HOURLY);
        suffixes.put("_"+ReportScheduleType.WEEKLY.getDisplayName().toLowerCase(), ReportScheduleType.WEEKLY);
        suffixes.put("_"+ReportScheduleType.MONTHLY.getDisplayName().toLowerCase(), ReportScheduleType.MONTHLY);

        int yearInt = Integer.valueOf(this.year);
        int monthInt = Integer.valueOf(this.month);
        int dayInt = Integer.valueOf(this.day);
        for (String technology : reportTechnologies) {
            File reportsForDateFolder = ReportUtils2.getReportDateLocation(this.fileLocations, technology,
                    yearInt, monthInt, dayInt);
            if (reportsForDateFolder.exists()) {
                for (File specificReportFolder : reportsForDateFolder.listFiles()) {
                    ReportScheduleType scheduleType = ReportScheduleType.DAILY;
                    String reportName = specificReportFolder.getName();
                    for (Map.Entry<String, ReportScheduleType> suffixEntry : suffixes.entrySet()) {
                        // A matching suffix is cut off; if WEEKLY's display name lower-cases to
                        // "weekly", a folder "Top Talkers_weekly" is listed as "Top Talkers" with
                        // type WEEKLY.
                        if (reportName.endsWith(suffixEntry.getKey())) {
                            reportName = reportName.substring(0, reportName.length() - suffixEntry.getKey().length());
                            scheduleType = suffixEntry.getValue();
                        }
                    }
                    
                    String reportUrlPath = ReportResource.getReportUrl(specificReportFolder);
                    String formattedTechnology = getFormattedTechnology(technology);
                    // Reached only when a single unrecognised technology was requested; such
                    // entries are labelled "QoS".
                    if (formattedTechnology == null) {
                        formattedTechnology = "QoS";
                    }
                    
                    reports.add(new ReportForTemplate(reportName, reportUrlPath, technology, formattedTechnology, scheduleType));
                }
            }
        }
        Collections.sort(reports);
        return reports;
    }
    
    private String getFormattedTechnology(String technology) {
        String formattedTechnology = null;
        if ("ipsla".equalsIgnoreCase(technology)) {
            formattedTechnology = "IP SLA";
        } else if ("qos".equalsIgnoreCase(technology)) {
            formattedTechnology = "QoS";
        } else if ("routing".equalsIgnoreCase(technology)) {
            formattedTechnology = "Routing";
        } else if ("lan".equalsIgnoreCase(technology)) {
            formattedTechnology = "LAN";
        } else if ("netflow".equalsIgnoreCase(technology)) {
            formattedTechnology = "NetFlow";
        }
        return formattedTechnology;
    }

    /**
     * When secure is true, the login line reads the current Shiro subject's principal, so a
     * logged-in subject is required.
     */
    public String generatePage() {
        Map<String, Object> data = new HashMap<>();
        
        // "all" has no pretty name, so the title becomes "All Reports"; "ipsla" gives "IP SLA
        // Reports".
        String prefix = getFormattedTechnology(this.technology);
        if (prefix == null) {
            prefix = "All";
        }
        data.put("title", prefix + " Reports");
        data.put("technology", this.technology);
        data.put("technologyPrettyName", prefix);
        data.put("namePairs", getReportNamesList());
        data.put("reportName", "");
        String dateString = FreeMarkerUtils.createCalendarDate(this.year, this.month, this.day);
        data.put("dateString", dateString);
        data.put("bodyTemplate", "report-list.ftl");
        data.put("versionString", LanetAppVersionUtils.createVersionString());
        if (!this.secure)
            data.put("securityString", "unsecure");
        else
            data.put(
                    "securityString",
                    "You are logged in as " + SecurityUtils.getSubject().getPrincipal().toString()
                            + " click <a href='/data/logout'>here</a> to logout");
        data.put("calendarDate", dateString);

        try {
            // Sets the template loader on the passed-in configuration on every call, so
            // report-layout.ftl and its body template are read from the "templates" path relative
            // to this class.
            freeMarkerConfig.setClassForTemplateLoading(ReportNameListPage.class, "templates");
            return FreeMarkerUtils.mergeTemplate(freeMarkerConfig, data, "report-layout.ftl");
        } catch (TemplateException e) {
            LOGGER.error("Failed to generate the the html page.", e);
        } catch (IOException e) {
            LOGGER.error("Failed to write the file", e);
        }

        return "";
    }
    
    /**
     * One row of the listing, which the templates read through its getters; every constructor
     * argument must be non-null.
     */
    public class ReportForTemplate implements Comparable<ReportForTemplate> {
        private final String reportName;
        private final String reportUrlPath;
        private final String technology;
        private final String formattedTechnology;
        private final ReportScheduleType scheduleType;
        
        public ReportForTemplate(String reportName, String reportUrlPath, String technology, String formattedTechnology, ReportScheduleType scheduleType) {
            checkNull(reportName);
            checkNull(reportUrlPath);
            checkNull(technology);
            checkNull(formattedTechnology);
            checkNull(scheduleType);
            
            this.reportName = reportName;
            this.reportUrlPath = reportUrlPath;
            this.technology = technology;
            this.formattedTechnology = formattedTechnology;
            this.scheduleType = scheduleType;
        }

        public String getReportName() {
            return reportName;
        }

        public String getReportUrlPath() {
            return reportUrlPath;
        }

        public String getTechnology() {
            return technology;
        }

        public String getFormattedTechnology() {
            return formattedTechnology;
        }

        /**
         * Returns the display name rather than the enum constant, for use in the template.
         */
        public String getScheduleType() {
            return this.scheduleType.getDisplayName();
        }

        @Override
        public int compareTo(ReportForTemplate other) {
            if (other == null) {
                throw new NullPointerException();
            }
            if (this.technology != other.technology) {
                return this.technology.compareTo(other.technology);
            }
            if (this.scheduleType != other.scheduleType) {
                // The reversed operands make later-declared schedule types sort first.
                return other.scheduleType.compareTo(this.scheduleType);
            }
            String thisOriginalName = getOriginalReportName();
            String otherOriginalName = other.getOriginalReportName();
            int originalNameComparison = Utils.getPrimaryCollator().compare(thisOriginalName,  otherOriginalName);
            if (originalNameComparison != 0) {
                return originalNameComparison;
            }
            if (this.scheduleType == ReportScheduleType.HOURLY) {
            	return Integer.compare(parseStartTimeValue(), other.parseStartTimeValue());
            } else {
            	return Utils.getPrimaryCollator().compare(this.reportName, other.reportName); 
            }
        }
        
        /**
         * Recovers the base report name from the URL path and schedule type, so that runs of the
         * same report sort next to each other.
         */
        private String getOriginalReportName() {
            return ReportScheduleUtils.getOriginalReportName(this.reportUrlPath, this.scheduleType);
        }
        
        /**
         * Reads the hour from a fixed position: the first four of the name's last twelve
         * characters, parsed as a 12-hour hour plus an AM/PM marker, so "09PM" gives 21. Names
         * shorter than twelve characters throw; text that cannot be parsed logs an error and
         * returns -1, which sorts first.
         */
        private int parseStartTimeValue() {
            if (this.scheduleType == ReportScheduleType.HOURLY) {
                String timeValueString = this.reportName.substring(this.reportName.length() - 12);
                String startString = timeValueString.substring(0, 4);
                DateFormat sdf = new SimpleDateFormat("hhaa");
                try {
                    Date parse = sdf.parse(startString);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(parse);
                    return calendar.get(Calendar.HOUR_OF_DAY);
                 } catch (ParseException e) {
                     LOGGER.error("Unable to parse out the string into a time value");
                     return -1;
                 }
            } else {
                return -1;
            }
        }

    }
}
