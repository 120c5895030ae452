/*
 * Translates saved report groups between the in-memory model and the XML storage resources, in
 * both directions, through static convert overloads chosen by argument type. Saving walks down
 * from a set of SavedReportGroup objects to group resources, then schedule resources, frequency
 * resources and interval strings; loading walks back up the same chain. Nested sharing, report,
 * time zone and parameter values are delegated to ReportStorageConverter. The loading direction
 * declares ConversionException and AddressException, so one bad stored entry aborts the whole
 * conversion instead of being skipped. Missing optional parts are filled in on load: no schedule
 * stays null, missing global parameters become empty and missing visibility becomes PRIVATE.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.storage.ReportConfigsStorageResource;
import com.melritix.lanet.server.core.reporting.storage.ReportStorageConverter;
import com.melritix.lanet.server.core.reporting.storage.SharingConfigsStorageResource;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.schedulereports.SavedReportGroup;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyInterval;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.HourlyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.MonthlyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyInterval;
import com.melritix.lanet.server.rest.reports.DayOfWeekStringer;
import com.melritix.lanet.server.rest.reports.SharingConfig;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SavedReportStorageConverter {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Produces the list in the set's iteration order, so with a hash-based set the order of
   * scheduleGroup entries can differ between saves of the same groups.
   */
  public static SavedReportsStorageConfiguration convert(Set<SavedReportGroup> savedReportGroups) {
    ValidationUtils.checkNull(savedReportGroups);
    return new SavedReportsStorageConfiguration(
        savedReportGroups.stream()
            .map(SavedReportStorageConverter::convert)
            .collect(Collectors.toList()));
  }

  /**
   * Converts each stored resource in list order and adds it to a HashSet, so stored entries that
   * SavedReportGroup treats as equal end up as one group. A plain loop is used because the
   * per-item convert throws checked exceptions, which a stream lambda could not pass on.
   */
  public static Set<SavedReportGroup> convert(SavedReportsStorageConfiguration configs) throws ConversionException, AddressException {
    ValidationUtils.checkNull(configs);
    Set<SavedReportGroup> result = new HashSet<>();
    for (SavedReportGroupStorageResource resource : configs.getAllScheduleGroupResources()) {
      result.add(convert(resource));
    }
    return result;
  }

  /**
   * Checks the group and its sharing and report lists before building the resource, because the
   * resource constructor also demands non-null sharing and report wrappers. Each list element is
   * converted one to one, and order is kept.
   */
  public static SavedReportGroupStorageResource convert(SavedReportGroup savedReportGroup) {
    ValidationUtils.checkNull(savedReportGroup);
    final List<SharingConfig> sharingConfigs = savedReportGroup.getSharingConfig();
    final List<ReportConfig> reports = savedReportGroup.getReports();
    ValidationUtils.checkNull(sharingConfigs);
    ValidationUtils.checkNull(reports);

    return new SavedReportGroupStorageResource(
        savedReportGroup.getId(),
        savedReportGroup.getName(),
        savedReportGroup.getResultUrl(),
        savedReportGroup.getScheduleConfig() != null ? SavedReportStorageConverter.convert(savedReportGroup.getScheduleConfig()) : null,
        new SharingConfigsStorageResource(
            sharingConfigs
                .stream()
                .map(ReportStorageConverter::convert)
                .collect(Collectors.toList())
        ),
        new ReportConfigsStorageResource(
            reports
                .stream()
                .map(ReportStorageConverter::convert)
                .collect(Collectors.toList())
        ),
        savedReportGroup.getVisibility(),
        savedReportGroup.getClientTimeParameters(),
        savedReportGroup.getGlobalReportParameters() != null ? ReportStorageConverter.convert(savedReportGroup.getGlobalReportParameters()) : Collections.emptyList(),
        savedReportGroup.getReportFootNote(),
        savedReportGroup.getPresentationMode(),
        savedReportGroup.getLogo()
    );
  }

  /**
   * Rebuilds a domain group from its stored form. Sharing configurations, reports and global
   * parameters are read back through ReportStorageConverter, and the stored global parameters
   * become a map on this side.
   */
  public static SavedReportGroup convert(SavedReportGroupStorageResource resource) throws ConversionException, AddressException {
    ValidationUtils.checkNull(resource);
    ResultVisibility visibility = resource.getVisibility();
    // A missing visibility loads as PRIVATE, with a warning that names the group.
    if (visibility == null) {
      LOGGER.warn("No visibility found for saved group " + resource.getName() + ". Defaulting to private.");
      visibility = ResultVisibility.PRIVATE;
    }

    return new SavedReportGroup(
        resource.getId(),
        resource.getName(),
        resource.getResultUrl(),
        ReportStorageConverter.convert(resource.getSharingConfigs()),
        resource.getScheduleConfig() != null ? convert(resource.getScheduleConfig()) : null,
        ReportStorageConverter.convert(resource.getReports()),
        visibility,
        resource.getClientTimeParameters(),
        resource.getGlobalReportParameters() != null ? ReportStorageConverter.convert(resource.getGlobalReportParameters()) : Collections.emptyMap(),
        resource.getReportFootNote(),
        resource.getPresentationMode(),
        resource.getLogo(),
        ""
    );
  }

  /**
   * Returns null for a null schedule instead of checking it. endBy is stored as epoch
   * milliseconds, so any sub-millisecond part of the Instant is dropped, and a null endBy stays
   * null.
   */
  public static ScheduleConfigStorageResource convert(ScheduleConfig scheduleConfig) {
    return scheduleConfig != null ?
        new ScheduleConfigStorageResource(
            ReportStorageConverter.convert(scheduleConfig.getTimeZone()),
            scheduleConfig.getFrequencies().stream().map(SavedReportStorageConverter::convert).collect(Collectors.toList()),
            scheduleConfig.getEndBy() != null ? scheduleConfig.getEndBy().toEpochMilli() : null
        ) : null;
  }

  /**
   * Frequencies are converted one by one in their stored order with a loop, so a
   * ConversionException from any of them propagates. A null endBy stays null; otherwise the
   * milliseconds become an Instant again.
   */
  public static ScheduleConfig convert(ScheduleConfigStorageResource scheduleConfig) throws ConversionException {
    ValidationUtils.checkNull(scheduleConfig);
    List<Frequency> frequencies = new ArrayList<>();
    for (FrequencyConfigStorageResource resource : scheduleConfig.getFrequency()) {
      frequencies.add(convert(resource));
    }

    return new ScheduleConfig(
        ReportStorageConverter.convert(scheduleConfig.getTimeZoneConfig()),
        frequencies,
        scheduleConfig.getEndBy() != null ? Instant.ofEpochMilli(scheduleConfig.getEndBy()) : null
    );
  }

  /**
   * Stores the lower-cased toString of the schedule type. Daily and weekly frequencies also store
   * their interval, while hourly and monthly store none. The casts rely on the reported type
   * matching the subclass, and a null type throws NullPointerException at the switch.
   */
  public static FrequencyConfigStorageResource convert(Frequency frequency) {
    ValidationUtils.checkNull(frequency);

    ReportScheduleType type = frequency.getType();
    switch (type) {
      case HOURLY:
        return new FrequencyConfigStorageResource(
            frequency.getType().toString().toLowerCase(),
            null
        );
      case DAILY:
        DailyFrequency dailyFrequency = (DailyFrequency) frequency;
        return new FrequencyConfigStorageResource(
            frequency.getType().toString().toLowerCase(),
            convert(dailyFrequency.getInterval())
        );
      case WEEKLY:
        WeeklyFrequency weeklyFrequency = (WeeklyFrequency) frequency;
        return new FrequencyConfigStorageResource(
            frequency.getType().toString().toLowerCase(),
            convert(weeklyFrequency.getInterval())
        );
      case MONTHLY:
        return new FrequencyConfigStorageResource(
            frequency.getType().toString().toLowerCase(),
            null
        );
      default:
        throw new IllegalArgumentException("unhandled sharing type : " + type.getDisplayName());
    }
  }

  /**
   * Looks up the type from the stored string with getReportScheduleTypeFromDisplayName, so the
   * stored text must match a display name. Hourly and monthly ignore any stored interval; daily
   * and weekly parse theirs into the matching interval type.
   */
  public static Frequency convert(FrequencyConfigStorageResource frequency) throws ConversionException {
    ValidationUtils.checkNull(frequency);

    ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(frequency.getType());
    switch (type) {
      case HOURLY:
        return new HourlyFrequency();
      case DAILY:
        DailyInterval dailyInterval = SavedReportStorageConverter.convertToDailyInterval(frequency.getInterval());
        return new DailyFrequency(dailyInterval);
      case WEEKLY:
        WeeklyInterval weeklyInterval = SavedReportStorageConverter.convertToWeeklyInterval(frequency.getInterval());
        return new WeeklyFrequency(weeklyInterval);
      case MONTHLY:
        return new MonthlyFrequency();
      default:
        throw new IllegalArgumentException("unhandled sharing type: " + type.getDisplayName());
    }
  }

  /**
   * Writes both times with LocalTime.toString, which gives ISO form such as 09:30 or 09:30:15,
   * with seconds left off when they are zero.
   */
  public static IntervalConfigStorageResource convert(DailyInterval dailyInterval) {
    ValidationUtils.checkNull(dailyInterval);
    return new IntervalConfigStorageResource(
        dailyInterval.getStartTime().toString(),
        dailyInterval.getEndTime().toString()
    );
  }

  /**
   * ISO_LOCAL_TIME accepts both forms written above, so 09:30 parses back to the same LocalTime.
   * Text outside that format fails with DateTimeParseException.
   */
  public static DailyInterval convertToDailyInterval(IntervalConfigStorageResource dailyInterval) {
    ValidationUtils.checkNull(dailyInterval);
    return new DailyInterval(LocalTime.parse(dailyInterval.getStartTime(), DateTimeFormatter.ISO_LOCAL_TIME),
        LocalTime.parse(dailyInterval.getEndTime(), DateTimeFormatter.ISO_LOCAL_TIME));
  }

  /**
   * Stores each bound of the weekly interval as the text returned by getStringValue.
   */
  public static IntervalConfigStorageResource convert(WeeklyInterval weeklyInterval) {
    ValidationUtils.checkNull(weeklyInterval);
    return new IntervalConfigStorageResource(
        weeklyInterval.getStartTime().getStringValue(),
        weeklyInterval.getEndTime().getStringValue()
    );
  }

  /**
   * Reads both stored strings back through a new DayOfWeekStringer. Any ConversionException raised
   * here passes up through the frequency, schedule and group conversions.
   */
  public static WeeklyInterval convertToWeeklyInterval(IntervalConfigStorageResource weeklyInterval) throws ConversionException {
    ValidationUtils.checkNull(weeklyInterval);
    final DayOfWeekStringer stringer = new DayOfWeekStringer();
    return new WeeklyInterval(
        stringer.fromString(weeklyInterval.getStartTime()),
        stringer.fromString(weeklyInterval.getEndTime())
    );
  }
}
