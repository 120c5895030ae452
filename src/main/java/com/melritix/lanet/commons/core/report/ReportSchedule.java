/*
 * Holds one report schedule: four lists of custom reports by period (hourly, daily, weekly,
 * monthly), the run and window times, email and attachment settings, a row limit, collation
 * options and named collation groups. The no-argument constructor fills fixed defaults. The full
 * constructor passes each reference argument to checkNull and then stores everything as given.
 * export writes the settings and report names into a PropNode tree under fixed child names, and
 * isScheduled reports whether any period list has a report. equals and hashCode compare the same
 * sixteen fields, and the lists held in the final fields stay mutable.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.tech.reporting.ScheduledReportCollationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportSchedule implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final List<CustomReport> hourlyReports;
    private final List<CustomReport> dailyReports;
    private final List<CustomReport> weeklyReports;
    private final List<CustomReport> monthlyReports;
    private final Date scheduledTime;
    private final Date startTime;
    private final Date endTime;
    private final boolean isEmailEnabled;
    private final List<String> emailAddresses;
    private final int maxRows;
    private final boolean useAttachments;
    private final boolean useCollate;
    private final ScheduledReportCollationType collationType;
    private final WeeklyReportType weeklyReportType;
    private final Date weeklyScheduledTime;
    private final Date monthlyScheduledTime;
    private final List<CollationGroup> collationGroups;


    /**
     * Child names export uses for the four period lists and the collation groups, so a reader of
     * the exported tree must look for these exact strings.
     */
    public static final String HOURLY_REPORTS = "HourlyReports";
    public static final String DAILY_REPORTS = "DailyReports";
    public static final String WEEKLY_REPORTS = "WeeklyReports";
    public static final String MONTHLY_REPORTS = "MonthlyReports";
    public static final String COLLATION_REPORTS = "CollationReports";
    /**
     * These three values match the literal keys export writes inside the Settings node, so
     * renaming one side alone makes them disagree.
     */
    public static final String WEEKLY_REPORT_TYPE_KEY = "weeklyReportType";
    public static final String WEEKLY_SCHEDULED_TIME_KEY = "weeklyScheduledTime";
    public static final String MONTHLY_SCHEDULED_TIME_KEY = "monthlyScheduledTime";
    public static final String REPORTS = "Reports";
    public static final String IS_DAILY_KEY = "isDaily";

    /**
     * Builds an empty schedule with no reports, collation groups or email addresses. Email,
     * attachments and collation are off, the collation type is ALL, the weekly type is
     * MON_THRU_FRI and the row limit is 200.
     */
    public ReportSchedule() {

        this.hourlyReports = new ArrayList<>();
        this.dailyReports = new ArrayList<>();
        this.weeklyReports = new ArrayList<>();
        this.monthlyReports = new ArrayList<>();
        this.collationGroups = new ArrayList<>();

        // The fixed times come from DateTimeUtils.getDate; the weekly and monthly run times use
        // identical arguments, so they start out equal.
        this.scheduledTime = DateTimeUtils.getDate(0, 30, 0, 0);
        this.startTime = DateTimeUtils.getDate(0, 0, 0, 0);
        this.endTime = DateTimeUtils.getDate(11, 59, 59, 1);
        this.isEmailEnabled = false;
        this.emailAddresses = new ArrayList<>();
        this.maxRows = 200;
        this.useAttachments = false;
        this.useCollate = false;
        this.collationType = ScheduledReportCollationType.ALL;

        this.weeklyReportType = WeeklyReportType.MON_THRU_FRI;
        this.weeklyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
        this.monthlyScheduledTime = DateTimeUtils.getDate(2, 0, 0, 0);
    }


    /**
     * The parameter collate is stored in useCollate, which export writes under the key
     * "useCollate".
     */
    public ReportSchedule(final List<CustomReport> hourlyReports,
                          final List<CustomReport> dailyReports,
                          final List<CustomReport> weeklyReports,
                          final List<CustomReport> monthlyReports,
                          final Date scheduledTime,
                          final Date startTime,
                          final Date endTime,
                          final boolean isEmailEnabled,
                          final List<String> emailAddresses,
                          final int maxRows,
                          final boolean useAttachments,
                          final boolean collate,
                          final ScheduledReportCollationType collationType,
                          final WeeklyReportType weeklyReportType,
                          final Date weeklyScheduledTime,
                          final Date monthlyScheduledTime,
                          final List<CollationGroup> collationGroups) {

        // Each reference argument goes through checkNull before any field is assigned. The
        // primitives maxRows, isEmailEnabled, useAttachments and collate are not checked, so any
        // int, including zero or a negative value, is stored for maxRows.
        ValidationUtils.checkNull(hourlyReports);
        ValidationUtils.checkNull(dailyReports);
        ValidationUtils.checkNull(weeklyReports);
        ValidationUtils.checkNull(monthlyReports);
        ValidationUtils.checkNull(scheduledTime);
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(endTime);
        ValidationUtils.checkNull(emailAddresses);
        ValidationUtils.checkNull(collationType);
        ValidationUtils.checkNull(weeklyReportType);
        ValidationUtils.checkNull(weeklyScheduledTime);
        ValidationUtils.checkNull(monthlyScheduledTime);
        ValidationUtils.checkNull(collationGroups);

        // Lists and dates are kept by reference, not copied, so later changes the caller makes to
        // them show through the getters, export, equals and hashCode.
        this.hourlyReports = hourlyReports;
        this.dailyReports = dailyReports;
        this.weeklyReports = weeklyReports;
        this.monthlyReports = monthlyReports;
        this.scheduledTime = scheduledTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isEmailEnabled = isEmailEnabled;
        this.emailAddresses = emailAddresses;
        this.maxRows = maxRows;
        this.useAttachments = useAttachments;
        this.useCollate = collate;
        this.collationType = collationType;

        this.weeklyReportType = weeklyReportType;
        this.weeklyScheduledTime = weeklyScheduledTime;
        this.monthlyScheduledTime = monthlyScheduledTime;
        this.collationGroups = collationGroups;
    }


    public Date getStartTime() {
        return startTime;
    }


    public Date getEndTime() {
        return endTime;
    }


    public Date getScheduledTime() {
        return scheduledTime;
    }


    /**
     * Returns the stored list itself, so adding to or removing from it changes this schedule and
     * what isScheduled reports.
     */
    public List<CustomReport> getHourlyReports() {
        return hourlyReports;
    }


    public List<CustomReport> getDailyReports() {
        return dailyReports;
    }


    public List<CustomReport> getWeeklyReports() {
        return weeklyReports;
    }


    public List<CustomReport> getMonthlyReports() {
        return monthlyReports;
    }


    public int getMaxRows() {
        return maxRows;
    }


    public boolean isUseAttachments() {
        return useAttachments;
    }


    public boolean isUseCollate() {
        return useCollate;
    }


    public ScheduledReportCollationType getCollationType() {
        return collationType;
    }


    public Date getWeeklyScheduledTime() {
        return weeklyScheduledTime;
    }


    public WeeklyReportType getWeeklyReportType() {
        return weeklyReportType;
    }


    public Date getMonthlyScheduledTime() {
        return monthlyScheduledTime;
    }


    public List<CollationGroup> getCollationGroups() {
        return collationGroups;
    }


    /**
     * Appends child nodes to the given node and returns that same node, so the caller can keep
     * using it. Reports and collation groups are written by name only, and their own settings are
     * not part of this tree.
     */
    public PropNode export(final PropNode node) {

        final PropNode settingsNode = node.addChild("Settings");

        // Dates are stored as milliseconds since the epoch via getTime, so a reader rebuilds them
        // with new Date(long).
        settingsNode.putLong("scheduledTime", this.scheduledTime.getTime());
        settingsNode.putLong("startTime", this.startTime.getTime());
        settingsNode.putLong("endTime", this.endTime.getTime());
        settingsNode.putBoolean("isEmailEnabled", this.isEmailEnabled);
        settingsNode.putInt("maxRows", this.maxRows);
        settingsNode.putBoolean("useAttachments", this.useAttachments);
        settingsNode.putBoolean("useCollate", this.useCollate);
        // The collation type is written as its integer getValue under the key "collateBy", not by
        // its name.
        settingsNode.putInt("collateBy", this.collationType.getValue());
        // A null weekly type is written as the MON_THRU_FRI name, the same default the no-argument
        // constructor uses.
        settingsNode.putString("weeklyReportType", this.weeklyReportType == null ? WeeklyReportType.MON_THRU_FRI.name() : this.weeklyReportType.name());
        settingsNode.putLong("weeklyScheduledTime", this.weeklyScheduledTime.getTime());
        settingsNode.putLong("monthlyScheduledTime", this.monthlyScheduledTime.getTime());

        final PropNode hourlyReportsNode = node.addChild(HOURLY_REPORTS);
        // The hasChild check writes each report name once per list: two hourly reports both named
        // "Top Hosts" give a single child under HourlyReports.
        for (final CustomReport report : this.hourlyReports) {
            if (!hourlyReportsNode.hasChild(report.getName())) {
                hourlyReportsNode.addChild(report.getName());
            }
        }

        final PropNode dailyReportsNode = node.addChild(DAILY_REPORTS);
        for (final CustomReport report : this.dailyReports) {
            if (!dailyReportsNode.hasChild(report.getName())) {
                dailyReportsNode.addChild(report.getName());
            }
        }

        final PropNode weeklyReportsNode = node.addChild(WEEKLY_REPORTS);
        for (final CustomReport report : this.weeklyReports) {
            if (!weeklyReportsNode.hasChild(report.getName())) {
                weeklyReportsNode.addChild(report.getName());
            }
        }

        final PropNode monthlyReportsNode = node.addChild(MONTHLY_REPORTS);
        for (final CustomReport report : this.monthlyReports) {
            if (!monthlyReportsNode.hasChild(report.getName())) {
                monthlyReportsNode.addChild(report.getName());
            }
        }

        final PropNode collationReportsNode = node.addChild(COLLATION_REPORTS);
        // A group whose name is already present is skipped whole rather than merged. Groups "A"
        // holding r1 and then "A" holding r2 produce one node A with only r1. Within one group, a
        // repeated report name is written once.
        for (final CollationGroup group : this.collationGroups) {
            if (!collationReportsNode.hasChild(group.getGroupName())) {

                final PropNode collationReportGroupNode = collationReportsNode.addChild(group.getGroupName());
                for (final CustomReport report : group.getReports()) {
                    if (!collationReportGroupNode.hasChild(report.getName())) {
                        collationReportGroupNode.addChild(report.getName());
                    }
                }
            }
        }


        final PropNode addressesNode = node.addChild("EmailAddresses");
        // Addresses are added in list order with no hasChild check, unlike the report names above.
        for (final String emailAddress : this.emailAddresses) {
            addressesNode.addChild(emailAddress);
        }

        return node;
    }


    public boolean isEmailEnabled() {
        return isEmailEnabled;
    }


    public List<String> getEmailAddresses() {
        return emailAddresses;
    }


    /**
     * True when at least one of the four period lists is non-empty. Collation groups and email
     * addresses do not count, so a schedule holding only collation groups returns false.
     */
    public boolean isScheduled() {
        final boolean isScheduled = !getHourlyReports().isEmpty() ||
                !getDailyReports().isEmpty() ||
                !getWeeklyReports().isEmpty() ||
                !getMonthlyReports().isEmpty();

        return isScheduled;
    }


    /**
     * Combines the sixteen fields that equals compares using the multiply-by-31 scheme, so equal
     * schedules hash alike. A field added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((collationType == null) ? 0 : collationType.hashCode());
        result = prime * result + ((dailyReports == null) ? 0 : dailyReports.hashCode());
        result = prime * result + ((emailAddresses == null) ? 0 : emailAddresses.hashCode());
        result = prime * result + ((endTime == null) ? 0 : endTime.hashCode());
        result = prime * result + ((hourlyReports == null) ? 0 : hourlyReports.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (isEmailEnabled ? 1231 : 1237);
        result = prime * result + maxRows;
        result = prime * result + ((monthlyReports == null) ? 0 : monthlyReports.hashCode());
        result = prime * result + ((monthlyScheduledTime == null) ? 0 : monthlyScheduledTime.hashCode());
        result = prime * result + ((scheduledTime == null) ? 0 : scheduledTime.hashCode());
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result + (useAttachments ? 1231 : 1237);
        result = prime * result + (useCollate ? 1231 : 1237);
        result = prime * result + ((weeklyReportType == null) ? 0 : weeklyReportType.hashCode());
        result = prime * result + ((weeklyReports == null) ? 0 : weeklyReports.hashCode());
        result = prime * result + ((weeklyScheduledTime == null) ? 0 : weeklyScheduledTime.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ReportSchedule.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ReportSchedule other = (ReportSchedule) obj;
        // collationType, and weeklyReportType further down, are compared by reference with !=
        // rather than through equals.
        if (collationType != other.collationType) {
            return false;
        }
        // List equality goes element by element in order, so the same reports in a different order
        // make two schedules unequal.
        if (dailyReports == null) {
            if (other.dailyReports != null) {
                return false;
            }
        } else if (!dailyReports.equals(other.dailyReports)) {
            return false;
        }
        if (emailAddresses == null) {
            if (other.emailAddresses != null) {
                return false;
            }
        } else if (!emailAddresses.equals(other.emailAddresses)) {
            return false;
        }
        if (endTime == null) {
            if (other.endTime != null) {
                return false;
            }
        } else if (!endTime.equals(other.endTime)) {
            return false;
        }
        if (hourlyReports == null) {
            if (other.hourlyReports != null) {
                return false;
            }
        } else if (!hourlyReports.equals(other.hourlyReports)) {
            return false;
        }
        if (isEmailEnabled != other.isEmailEnabled) {
            return false;
        }
        if (maxRows != other.maxRows) {
            return false;
        }
        if (monthlyReports == null) {
            if (other.monthlyReports != null) {
                return false;
            }
        } else if (!monthlyReports.equals(other.monthlyReports)) {
            return false;
        }
        if (monthlyScheduledTime == null) {
            if (other.monthlyScheduledTime != null) {
                return false;
            }
        } else if (!monthlyScheduledTime.equals(other.monthlyScheduledTime)) {
            return false;
        }
        if (scheduledTime == null) {
            if (other.scheduledTime != null) {
                return false;
            }
        } else if (!scheduledTime.equals(other.scheduledTime)) {
            return false;
        }
        if (startTime == null) {
            if (other.startTime != null) {
                return false;
            }
        } else if (!startTime.equals(other.startTime)) {
            return false;
        }
        if (useAttachments != other.useAttachments) {
            return false;
        }
        if (useCollate != other.useCollate) {
            return false;
        }
        if (weeklyReportType != other.weeklyReportType) {
            return false;
        }
        if (weeklyReports == null) {
            if (other.weeklyReports != null) {
                return false;
            }
        } else if (!weeklyReports.equals(other.weeklyReports)) {
            return false;
        }
        if (weeklyScheduledTime == null) {
            if (other.weeklyScheduledTime != null) {
                return false;
            }
        } else if (!weeklyScheduledTime.equals(other.weeklyScheduledTime)) {
            return false;
        }
        // Reached only when every compared field matched.
        return true;
    }
}
