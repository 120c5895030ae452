/*
 * Static helpers for scheduled custom reports. They decide whether a report may be scheduled, by
 * its technology, its report type and the licence features, and build six-field cron expressions
 * (seconds first) for each schedule type. They work out the hourly, daily, weekly and monthly
 * report windows and add or strip the schedule-type suffix in report file names. They also rebuild
 * a ReportSchedule without named reports. Most date helpers read the current clock and the JVM
 * default time zone, so their results depend on when they are called.
 */
package com.melritix.lanet.common.core.report;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.WeeklyReportType;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.tech.reporting.ReportScheduleDays;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReportScheduleUtils {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Flow report types that isCustomReportSchedulingAllowed refuses for NetFlowTimeSeriesReport
   * instances; filled once in the static block below.
   */
  public static final Set<ReportTypeDto> EXCLUDED_FLOW_REPORTS;

  static {
    final ImmutableSetBuilder<ReportTypeDto> excludedFlowReports = new ImmutableSetBuilder<ReportTypeDto>();
    excludedFlowReports.add(ReportTypeDto.TOP_ANALYSIS);
    excludedFlowReports.add(ReportTypeDto.APP_PERF);
    excludedFlowReports.add(ReportTypeDto.DSCP_AND_COMBINED_APPLICATION);
    excludedFlowReports.add(ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME);
    EXCLUDED_FLOW_REPORTS = excludedFlowReports.freeze();
  }

  private ReportScheduleUtils() { }

  /**
   * Both checks must pass: the scheduling exclusion rules and the licence feature for the report's
   * technology. An unknown technology already throws inside isCustomReportSchedulingAllowed,
   * before this switch is reached.
   */
  public static boolean isCustomReportSupported(final LicensePropertiesService licensePropertiesService,
        final CustomReport report) {
    ValidationUtils.checkNull(licensePropertiesService);
    ValidationUtils.checkNull(report);

    final boolean isAllowed = isCustomReportSchedulingAllowed(report);
    switch (report.getTechnology()) {
      case IPSLA:
        return isAllowed && licensePropertiesService.getLicenseFeatures().isIpSlaEnabled();

      case FLOW:
        return isAllowed && licensePropertiesService.getLicenseFeatures().isHistoricalFlowSupported();

      case ROUTING:
        return isAllowed && licensePropertiesService.getLicenseFeatures().isRoutingEnabled();

      case QOS:
        return isAllowed && licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled();

      case LAN:
        return isAllowed && licensePropertiesService.getLicenseFeatures().isLanEnabled();

      default:
        throw new IllegalArgumentException("Technology is not supported: " + report.getTechnology());
    }
  }

  /**
   * Certain reports should be excluded from the scheduler.
   * Note! this is not a license check.
   *
   * @param report report to check
   * @return true if report is allowed to be scheduled
   */
  public static boolean isCustomReportSchedulingAllowed(final CustomReport report) {
    ValidationUtils.checkNull(report);

    switch (report.getTechnology()) {
      case IPSLA:
      case ROUTING:
      case LAN:
        return true;

      case FLOW:
        boolean isSupported = true;
        // Only NetFlowTimeSeriesReport carries a report type to check, so any other flow report is
        // allowed.
        if (report instanceof NetFlowTimeSeriesReport) {
          final NetFlowTimeSeriesReport netflowReport = (NetFlowTimeSeriesReport)report;
          if (EXCLUDED_FLOW_REPORTS.contains(netflowReport.getReportType())) {
            isSupported = false;
          }
        }
        return isSupported;

      case QOS:
        // Reuses the variable declared in the FLOW case, because both cases share one switch
        // scope; QoS comparison report types are refused.
        isSupported = true;
        if (report instanceof QosReport) {
          final QosReportType reportType = ((QosReport)report).getReportType();
          isSupported = !reportType.isComparison();
        }
        return isSupported;

      default:
        throw new IllegalArgumentException("Technology is not supported: " + report.getTechnology());
    }

  }

  /**
   * Matches by name only, not by identity or equals, and returns on the first match; an empty list
   * gives false.
   */
  public static boolean hasReport(final List<CustomReport> reports, final CustomReport report) {
    ValidationUtils.checkNull(reports);
    ValidationUtils.checkNull(report);

    for (final CustomReport cs: reports) {
      if (cs.getName().equals(report.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a new list and leaves the input list unchanged; every entry with the same name is
   * dropped, duplicates included, and the order of the rest is kept.
   */
  public static List<CustomReport> removeReport(final List<CustomReport> reports, final CustomReport report) {
    ValidationUtils.checkNull(reports);
    ValidationUtils.checkNull(report);

    final List<CustomReport> customReports = new ArrayList<CustomReport>();
    for (final CustomReport cs: reports) {
      if (!cs.getName().equals(report.getName())) {
        customReports.add(cs);
      }
    }

    return customReports;
  }

  /**
   * Returns null and logs an error when the report list for the type is empty or the type is
   * unsupported. Fields are seconds, minutes, hours, day of month, month and day of week. For
   * example, a daily schedule at 14:30 gives "0 30 14 * * ?".
   */
  public static String createCronString(final ReportScheduleType type, final ReportSchedule reportSchedule) {
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(reportSchedule);

    // Starts at the current time; only the daily, weekly and monthly cases overwrite it, because
    // the hourly expression never reads it.
    final Calendar calendar = Calendar.getInstance();

    switch (type) {
      case HOURLY:
        if (reportSchedule.getHourlyReports().isEmpty()) {
          LOGGER.error("No hourly reports are scheduled.");
          return null;
        }
        break;

      case DAILY:
        if (reportSchedule.getDailyReports().isEmpty()) {
          LOGGER.error("No daily reports are scheduled.");
          return null;
        }

        // Only the hour and minute of the scheduled time are used later; its date part is ignored.
        calendar.setTime(reportSchedule.getScheduledTime());
        break;

      case WEEKLY:
        if (reportSchedule.getWeeklyReports().isEmpty()) {
          LOGGER.error("No weekly reports are scheduled.");
          return null;
        }

        calendar.setTime(reportSchedule.getWeeklyScheduledTime());
        break;

      case MONTHLY:
        if (reportSchedule.getMonthlyReports().isEmpty()) {
          LOGGER.error("No monthly reports are scheduled.");
          return null;
        }

        calendar.setTime(reportSchedule.getMonthlyScheduledTime());
        break;

      default:
        final String msg = "Only daily, weekly, and monthly reports are currently supported.";
        LOGGER.error(msg);
        return null;
    }

    // The seconds field is always 0, so runs start on a whole minute.
    final int seconds = 0;
    final int mins = calendar.get(Calendar.MINUTE);
    // HOUR_OF_DAY gives 0 to 23, the range the cron hour field expects.
    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
    String cronString;

    switch (type) {
      case HOURLY:
        // Fires at minute 0 of every hour.
        cronString = "0 0 * * * ?";
        break;

      case DAILY:
        cronString = seconds + " " + mins + " " + hour + " * * ?";
        break;

      case WEEKLY:
        // The day text goes verbatim into the day-of-week field, and day of month is "?" so that
        // only one of the two day fields is set.
        final String day = reportSchedule.getWeeklyReportType().getScheduledDay().getDay();
        cronString = seconds + " " + mins + " " + hour + " ? * " + day;
        break;

      case MONTHLY:
        // Day of month 1, so a monthly run fires on the first of each month at the scheduled time.
        cronString = seconds + " " + mins + " " + hour + " 1 * ?";
        break;

      default:
        final String msg = "Only hourly, daily, weekly, monthly reports are currently supported.";
        LOGGER.error(msg);
        return null;
    }

    LOGGER.info(String.format("Cron-Expression string: %s", cronString));

    return cronString;
  }

  public static boolean isWeeklyOrMonthlyReport(final File file) {
    return isWeeklyReport(file) || isMonthlyReport(file);
  }

  public static boolean isWeeklyReport(final File file) {
    ValidationUtils.checkNull(file);
    // Case-insensitive suffix check against the lowercased display name, the same suffix
    // getExtendedReportName appends; the whole name, including any extension, must end with it.
    return file.getName().toLowerCase().endsWith(ReportScheduleType.WEEKLY.getDisplayName().toLowerCase());
  }

  public static boolean isMonthlyReport(final File file) {
    ValidationUtils.checkNull(file);
    return file.getName().toLowerCase().endsWith(ReportScheduleType.MONTHLY.getDisplayName().toLowerCase());
  }

  /**
   * Strips the schedule type suffix of the scheduled report name. If no suffix is found it returns the same
   * filename, which is also the original report name.
   * @param filename name of the scheduled report
   * @param type schedule type of the report
   * @return original name of the report.
   */
  public static String getOriginalReportName(final String filename, final ReportScheduleType type) {
    ValidationUtils.checkNull(filename);
    ValidationUtils.checkNull(type);
    // Only the last occurrence of the lowercase display name counts. substring also drops the one
    // separator character in front of it, e.g. "traffic_weekly" becomes "traffic".
    final int index = filename.lastIndexOf(type.getDisplayName().toLowerCase());
    // A result of -1 (no suffix) or 0 (suffix at the very start) keeps the name as it is, which
    // also avoids substring(0, -1).
    final String strippedName = (index <= 0) ? filename : filename.substring(0, index - 1);

    // hourly names also carry the "_HHam_to_HHam" time range, which must be stripped too
    if (type == ReportScheduleType.HOURLY && strippedName.length() > 12) {
      // 13 is the length of "_HHam_to_HHam". For example, "traffic_01pm_to_02pm_hourly" is first
      // cut to "traffic_01pm_to_02pm" (20 chars), then to "traffic". A stripped name of exactly 13
      // chars becomes empty.
      return strippedName.substring(0, strippedName.length() - 13);
    }

    return strippedName;
  }

  /**
   * Adds the schedule type at the end of the report name. Daily names are returned unchanged.
   * This is the expected format:
   *   HOURLY: <filename>_HHam_to_HHam_hourly
   *   DAILY: <filename>
   *   WEEKLY: <filename>_weekly
   *   MONTHLY: <filename>_monthly
   * @param type report type
   * @param calendar start of the reported hour, used for hourly reports
   * @param reportName original filename
   * @return extended filename
   */
  public static String getExtendedReportName(final ReportScheduleType type, final Calendar calendar, final String reportName) {
    ValidationUtils.checkNull(type);
    ValidationUtils.checkNull(calendar);
    ValidationUtils.checkNull(reportName);
    // Daily names get no suffix at all, so getOriginalReportName finds nothing to strip for them.
    if (type == ReportScheduleType.DAILY) {
      return reportName;
    }

    String extendedReportName = reportName;
    if (type == ReportScheduleType.HOURLY) {
      // Moves the caller's calendar forward one hour to read the end hour, then back at the -1
      // step below, so the caller's calendar ends where it started. Calendar.HOUR is 0 to 11. For
      // example, a start of 11am gives an end HOUR of 0 with PM, which prints as "_11am_to_12pm".
      calendar.add(Calendar.HOUR_OF_DAY, 1);
      final int endHour = calendar.get(Calendar.HOUR);
      final int endAmPm = calendar.get(Calendar.AM_PM);

      calendar.add(Calendar.HOUR_OF_DAY, -1);
      final int startHour = calendar.get(Calendar.HOUR);
      final int startAmPm = calendar.get(Calendar.AM_PM);

      extendedReportName = String.format("%s_%02d%s_to_%02d%s", extendedReportName,
                                         getHumanReadableHour(startHour), getAmPmString(startAmPm),
                                         getHumanReadableHour(endHour), getAmPmString(endAmPm));
    }
    return String.format("%s_%s", extendedReportName, type.getDisplayName().toLowerCase());
  }

  /**
   * Maps the 12-hour Calendar value 0, used for noon and midnight, to 12.
   */
  public static int getHumanReadableHour(final int hour) {
    return (hour == 0) ? 12 : hour;
  }

  /**
   * Calendar.AM is 0; any other value is printed as "pm".
   */
  public static String getAmPmString(final int amPm) {
    return (amPm == 0) ? "am" : "pm";
  }

  /**
   * The custom hourly type report gets the report over the last 1 full hour period.
   * Case not on the hour (the current hour window is in-flight)
   * Current time: 4:44:31 => report window: 3:00:00 - 3:59:59
   * Case on the hour (the current hour boundry was just crossed and we want to retrieve the previous hour)
   * Current time: 4:00:00 => report window: 3:00:00 - 3:59:59
   * @return start and end date of the previous hour
   */
  public static Pair<Date, Date> getDatesForHourlyReport() {
    final Calendar calendar = Calendar.getInstance();
    // Calendar.add carries into the larger fields, so a call at 00:10 gives 23:00:00.000 to
    // 23:59:59.999 of the previous day; the window uses the default time zone.
    calendar.add(Calendar.HOUR, -1);

    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    final Date startDate = calendar.getTime();

    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    // The end includes the last millisecond, so the window is inclusive and covers the whole hour.
    calendar.set(Calendar.MILLISECOND, 999);
    final Date endDate = calendar.getTime();

    return new ImmutablePair<Date, Date>(startDate, endDate);
  }

  /**
   * Takes only the time of day of startDate and endDate, in now's zone, and places the window on
   * yesterday. It then moves back whole days until the window has ended. For example, start 22:00
   * and end 06:00 at now 02:00 give yesterday 22:00 to today 06:00; that ends after now, so it
   * becomes the day before yesterday 22:00 to yesterday 06:00.
   */
  public static Pair<Date, Date> getDatesForDailyReport(final Date startDate, final Date endDate, final ZonedDateTime now) {
    ValidationUtils.checkNull(startDate);
    ValidationUtils.checkNull(endDate);

    final LocalDate yesterday = now.minusDays(1).toLocalDate();
    final Pair<ZonedDateTime, ZonedDateTime> datesForDailyReport = getDatesForDailyReport(yesterday, startDate.toInstant(),
                                                                                          endDate.toInstant(), now.getZone());

    ZonedDateTime first = datesForDailyReport.getFirst();
    ZonedDateTime second = datesForDailyReport.getSecond();

    // Steps back one day at a time until the window end is not after now, so a window that has not
    // finished yet is never returned.
    while (second.isAfter(now)) {
      first = first.minusDays(1);
      second = second.minusDays(1);
    }

    // The window must also end before today begins. For example, 20:00 to 02:00 at now 10:00 gives
    // yesterday 20:00 to today 02:00, which has ended but ends today, so it moves back one day.
    if (second.toLocalDate().equals(now.toLocalDate())) {
      first = first.minusDays(1);
      second = second.minusDays(1);
    }

    return new ImmutablePair<Date, Date>(Date.from(first.toInstant()), Date.from(second.toInstant()));
  }

  /**
   * Converts both instants to local times in zoneId and puts them on startDay. Only hour and
   * minute decide the full-day default: 00:00 to 23:59 is widened to end at 23:59:59. An end time
   * before the start time puts the end on the next day, as for 22:00 to 06:00. Equal times give a
   * zero-length window on the same day.
   */
  public static Pair<ZonedDateTime, ZonedDateTime> getDatesForDailyReport(final LocalDate startDay,
      final Instant startInstant, final Instant endInstant, final ZoneId zoneId) {
    ValidationUtils.checkNull(startDay);
    ValidationUtils.checkNull(startInstant);
    ValidationUtils.checkNull(endInstant);
    ValidationUtils.checkNull(zoneId);

    LocalTime startTime = ZonedDateTime.ofInstant(startInstant, zoneId).toLocalTime();
    LocalTime endTime = ZonedDateTime.ofInstant(endInstant, zoneId).toLocalTime();

    if (isDefaultStartTime(startTime) && isDefaultEndTime(endTime)) {
      endTime = LocalTime.of(23, 59, 59);
    }

    final ZonedDateTime newStartZonedDateTime = ZonedDateTime.of(startDay, startTime, zoneId);

    LocalDate endDay = startDay;
    if (endTime.isBefore(startTime)) {
      endDay = endDay.plusDays(1);
    }
    final ZonedDateTime newEndZonedDateTime = ZonedDateTime.of(endDay, endTime, zoneId);

    return new ImmutablePair<ZonedDateTime, ZonedDateTime>(newStartZonedDateTime, newEndZonedDateTime);
  }

  /**
   * Starts from today's midnight and sets the day of week to the configured start day. Setting
   * DAY_OF_WEEK moves within the Calendar's current week, so that date can be before or after
   * today.
   */
  public static Date getStartDateForWeeklyReport(final ReportSchedule schedule) {
    ValidationUtils.checkNull(schedule);
    final Calendar calendar = Calendar.getInstance();
    final Date date = DateTimeUtils.getDate(0, 0, 0, 0); // reset to 00:00:00
    calendar.setTime(date);
    final ReportScheduleDays startDay = schedule.getWeeklyReportType().getStartDay();
    calendar.set(Calendar.DAY_OF_WEEK, ReportScheduleDays.getCalendarDayOfWeek(startDay));

    // unless MON_THRU_FRI, backtrack 7 days
    if (schedule.getWeeklyReportType() != WeeklyReportType.MON_THRU_FRI) {
      // Every type except MON_THRU_FRI goes back one more week, to the previous week's start day.
      calendar.add(Calendar.DATE, -7);
    }

    return calendar.getTime();
  }

  /**
   * Reuses the start date and sets 23:59:59 on it, leaving milliseconds as they are, then adds 4
   * days for MON_THRU_FRI (a five-day span) or 6 days for the other types (a seven-day span).
   */
  public static Date getEndDateForWeeklyReport(final ReportSchedule schedule) {
    ValidationUtils.checkNull(schedule);
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(getStartDateForWeeklyReport(schedule));

    // HOUR 11 together with AM_PM PM gives 23 on the 24-hour clock; both are set before the day is
    // added.
    calendar.set(Calendar.HOUR, 11);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.AM_PM, Calendar.PM);

    if (schedule.getWeeklyReportType() == WeeklyReportType.MON_THRU_FRI) {
      calendar.add(Calendar.DATE, 4);
    }
    else {
      calendar.add(Calendar.DATE, 6);
    }

    return calendar.getTime();
  }

  /**
   * Goes back one month from today's midnight, then sets the day to 1. For example, any day in
   * March, including 31 March (which first becomes the end of February), gives 1 February 00:00.
   */
  public static Date getStartDateForMonthlyReport() {
    final Calendar calendar = Calendar.getInstance();
    final Date date = DateTimeUtils.getDate(0, 0, 0, 0); // reset to 00:00:00
    calendar.setTime(date);

    calendar.add(Calendar.MONTH, -1);
    calendar.set(Calendar.DATE, 1);

    return calendar.getTime();
  }

  public static Date getEndDateForMonthlyReport() {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(getStartDateForMonthlyReport());

    calendar.set(Calendar.HOUR, 11);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
    calendar.set(Calendar.AM_PM, Calendar.PM);

    // Evaluated on the previous month set above, so a leap-year February gives 29, and the end
    // becomes its last day at 23:59:59.999.
    final int lastDay = calendar.getActualMaximum(Calendar.DATE);
    calendar.set(Calendar.DATE, lastDay);

    return calendar.getTime();
  }

  /**
   * Truncates now to midnight in the default zone and subtracts one second, giving 23:59:59.000 of
   * the previous day as epoch milliseconds.
   */
  public static long getEndTimeOfPreviousDay(final long now) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault())
        .truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.SECONDS).toInstant().toEpochMilli();
  }

  /**
   * Only hour and minute are compared, so 00:00:30 also counts as the default start time.
   */
  public static boolean isDefaultStartTime(final LocalTime time) {
    return time.getHour() == 0 && time.getMinute() == 0;
  }

  /**
   * Any time from 23:59:00 to 23:59:59.999 counts as the default end time.
   */
  public static boolean isDefaultEndTime(final LocalTime time) {
    return time.getHour() == 23 && time.getMinute() == 59;
  }

  public static Calendar getBadHackedCalendar() {
    // Each call returns a new Calendar set to the current moment minus one day, in the default
    // time zone.
    final Calendar calendar = Calendar.getInstance();
    //
    // TODO: This is bad hack! It is unclear why this date hack is needed.
    //
    calendar.add(Calendar.DATE, -1);

    return calendar;
  }

  /**
   * Removes list of custom reports from known report scheduled instance. Reports are removed in all
   * supported frequencies: hourly, daily, weekly, monthly
   *
   * @param reportsTobBeRemoved reports that must be removed from current report schedule
   * @param currentSchedule report schedule that needs to be updated
   * @return new report schedule instance with updated reports
   */
  public static ReportSchedule getNewScheduleAfterRemovingReports(final Collection<CustomReport> reportsTobBeRemoved,
                                                                  final ReportSchedule currentSchedule) {
    ValidationUtils.checkNull(reportsTobBeRemoved);
    ValidationUtils.checkNull(currentSchedule);

    // Works on copies, so currentSchedule's own lists are not changed. Reports are matched by name
    // in all four frequency lists and in every collation group; an empty removal collection yields
    // an equal copy.
    List<CustomReport> hourlyScheduledReports = new ArrayList<>(currentSchedule.getHourlyReports());
    List<CustomReport> dailyScheduledReports = new ArrayList<>(currentSchedule.getDailyReports());
    List<CustomReport> weeklyScheduledReports = new ArrayList<>(currentSchedule.getWeeklyReports());
    List<CustomReport> monthlyScheduledReports = new ArrayList<>(currentSchedule.getMonthlyReports());

    // Each removed report runs one filter pass over all four lists, so every entry with that name
    // is dropped from each of them.
    for (final CustomReport report: reportsTobBeRemoved) {
      LOGGER.info(String.format("Removing %s from report schedule", report.getName()));
      final String targetName = report.getName();

      hourlyScheduledReports = hourlyScheduledReports.stream()
          .filter(oldReport -> !targetName.equals(oldReport.getName()))
          .collect(Collectors.toList());
      dailyScheduledReports = dailyScheduledReports.stream()
          .filter(oldReport -> !targetName.equals(oldReport.getName()))
          .collect(Collectors.toList());
      weeklyScheduledReports = weeklyScheduledReports.stream()
          .filter(oldReport -> !targetName.equals(oldReport.getName()))
          .collect(Collectors.toList());
      monthlyScheduledReports = monthlyScheduledReports.stream()
          .filter(oldReport -> !targetName.equals(oldReport.getName()))
          .collect(Collectors.toList());
    }

    // Every group is rebuilt with its name and order kept, even when all of its reports were
    // removed.
    final List<CollationGroup> collationGroups = new ArrayList<>();
    for (final CollationGroup group: currentSchedule.getCollationGroups()) {
      List<CustomReport> reports = new ArrayList<>(group.getReports());
      for (final CustomReport report: reportsTobBeRemoved) {
        final String targetName = report.getName();
        reports = reports.stream()
              .filter(oldReport -> !targetName.equals(oldReport.getName()))
              .collect(Collectors.toList());
      }
      collationGroups.add(new CollationGroup(group.getGroupName(), reports));
    }
    // All other settings are passed on from currentSchedule unchanged, so only which reports it
    // holds differs in the new schedule.
    final ReportSchedule newReportSchedule = new ReportSchedule(hourlyScheduledReports, dailyScheduledReports,
        weeklyScheduledReports, monthlyScheduledReports, currentSchedule.getScheduledTime(),
        currentSchedule.getStartTime(), currentSchedule.getEndTime(), currentSchedule.isEmailEnabled(),
        currentSchedule.getEmailAddresses(), currentSchedule.getMaxRows(), currentSchedule.isUseAttachments(),
        currentSchedule.isUseCollate(), currentSchedule.getCollationType(), currentSchedule.getWeeklyReportType(),
        currentSchedule.getWeeklyScheduledTime(), currentSchedule.getMonthlyScheduledTime(), collationGroups);
    return newReportSchedule;
  }

}
