package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.core.scheduler.ResultJobImpl;

import freemarker.template.Configuration;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;

/**
 * Controls the scheduling of reports
 *
 */
public class ReportScheduleJob extends ResultJobImpl<String> {

    /**
     * Must be set through setServices before configureReportDate or createFullOutputDirectory run.
     * Both read it, and nothing else in this class assigns it.
     */
    private ReportScheduleServices services;
    /**
     * Stays null until saveReportDateAsCalendar runs, and getReportCalendar returns it as is.
     */
    private Calendar fileDateCalendar;     // the calendar holding the end date of the report

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Configure the dates on the report based on the request type.
     * This sets the start and end date on the report.
     * The latter is used to calculate the root directory
     * where the report is being stored.
     *
     * @param type   - the report type
     * @param report - the report we're configuring
     */
    public void configureReportDate(ReportScheduleType type, CustomReport report) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(report);

        // The schedule is read for every type, but only the daily and weekly cases use it.
        ReportSchedule reportSchedule = this.services.getConfigManager().getReportSchedule();
        Date startDate, endDate;

        switch (type) {
            case HOURLY:
                Pair<Date, Date> datesForHourlyReport = ReportScheduleUtils.getDatesForHourlyReport();
                startDate = datesForHourlyReport.getFirst();
                endDate = datesForHourlyReport.getSecond();
                break;

            case DAILY:
                Date startTime = reportSchedule.getStartTime();
                Date endTime = reportSchedule.getEndTime();
                // The current time is passed in, so the daily window depends on the moment the job
                // runs.
                Pair<Date, Date> datesForDailyReport = ReportScheduleUtils.getDatesForDailyReport(startTime, endTime, ZonedDateTime.now());
                startDate = datesForDailyReport.getFirst();
                endDate = datesForDailyReport.getSecond();
                break;

            case WEEKLY:
                startDate = ReportScheduleUtils.getStartDateForWeeklyReport(reportSchedule);
                endDate = ReportScheduleUtils.getEndDateForWeeklyReport(reportSchedule);
                break;

            case MONTHLY:
                startDate = ReportScheduleUtils.getStartDateForMonthlyReport();
                endDate = ReportScheduleUtils.getEndDateForMonthlyReport();
                break;

            // This throws before any setter runs, so an unsupported type leaves the report
            // untouched.
            default:
                throw new UnsupportedOperationException("Only daily, weekly, monthly reports are supported.");
        }

        LOGGER.info("Report range: " + startDate + " - " + endDate);

        // The end date also decides the dated output directory, via getReportCalendarFromReport.
        report.setStartDate(startDate);
        report.setEndDate(endDate);

        // Must set report range to a custom value so
        // the dates can be used.
        report.setReportRange(ReportRange.CUSTOM);

        // some reports need the time for additional data (e.g. the Spanning Tree State report)
        // We extract the report params, set the appropriate timestamp, and update the report
        if (report instanceof StpStateReport) {
            StpStateReport stpStateReport = (StpStateReport) report;
            StpStateReportParams reportParams = stpStateReport.getReportParams();
            // With the current-time flag set, the snapshot is taken at the report's end in epoch
            // milliseconds. Otherwise the stored timestamp is kept.
            long timestamp = reportParams.isCurrentTime() ? endDate.getTime() : reportParams.getTimestamp();
            // The params are rebuilt rather than changed in place. The current-time flag, VLAN
            // index and device are carried across unchanged.
            reportParams = new StpStateReportParams(reportParams.isCurrentTime(), timestamp, reportParams.getVlanIndex(), reportParams.getDeviceToQuery());
            stpStateReport.setReportParams(reportParams);
        }

    }

    /**
     * Return a freemarker config for the class.
     */
    public Configuration createFreeMarkerConfig() {
        // Templates are looked up under "templates" relative to ReportNameListPage, not this
        // class.
        return FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");
    }

    public ReportScheduleServices getServices() {
        return this.services;
    }

    public void setServices(ReportScheduleServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    /**
     * Get the shared base output directory for all the reports. This is in the following format:
     * <code>{base}/{technology}/{year}/{month}/{day}</code>
     *
     * @param type     - The report type
     * @param calendar - The calendar for the root directory we're getting the output directory for
     * @return - the shared directory for the reports
     */
    public File getBaseOutputDirectory(ReportScheduleType type, Calendar calendar, ReportScheduleServices services, String technology) {
        // Year, month and day follow the calendar's own time zone. Calendars built by
        // getReportCalendarFromReport use the JVM default zone.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // the calendar's month is zero-based: January is '0' by the default implementation.
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        FileLocations fileLocations = services.getFileLocations();
        File reportDateLocation = ReportUtils2.getReportDateLocation(fileLocations, technology, year, month, day);
        return reportDateLocation;
    }

    /**
     * Create the full output directory for the report.
     *
     * @param type    - The report type
     * @param report- The report we're getting the output directory for
     * @return - the output directory for the report
     */
    public File createFullOutputDirectory(ReportScheduleType type, CustomReport report, ReportScheduleServices services, String technology) {
        // This needs the report's end date, so configureReportDate must have run first.
        // Calendar.setTime with a null date throws NullPointerException.
        Calendar calendar = getReportCalendarFromReport(report);
        File baseOutputDirectory = getBaseOutputDirectory(type, calendar, this.services, technology);
        String reportName = report.getName();
        String reportPath = ReportScheduleUtils.getExtendedReportName(type, calendar, reportName);
        File outputDir = new File(baseOutputDirectory, reportPath);
        return outputDir;
    }

    public Calendar getReportCalendar() {
        return this.fileDateCalendar;
    }

    /**
     * Saves the report's end date as a calendar so it can later be
     * retrieved with {@link #getReportCalendar()}.
     *
     * @param report - The report whose end date is saved
     */
    protected void saveReportDateAsCalendar(CustomReport report) {
        this.fileDateCalendar = getReportCalendarFromReport(report);
    }

    /**
     * Returns a new calendar on each call, in the default time zone and locale, so folder dates
     * follow the server's zone.
     */
    private Calendar getReportCalendarFromReport(CustomReport report) {
        Date endDate = report.getEndDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        return calendar;
    }

    /**
     * Retrieve the collation group from the job map. If the collation group is
     * not found, a blank string is returned.
     *
     */
    protected String extractCollationGroupFromJobMap(JobDataMap jobMap) {
        String collationGroup = "";

        // A missing key gives an empty string. A present key mapped to null throws on toString.
        if (jobMap.containsKey(ReportScheduleJobParams.COLLATION_GROUP.getName())) {
            collationGroup = jobMap.get(ReportScheduleJobParams.COLLATION_GROUP.getName()).toString();
        }

        return collationGroup;
    }
}
