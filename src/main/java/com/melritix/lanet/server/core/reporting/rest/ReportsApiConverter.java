/*
 * Static converters between the reporting domain objects (sharing configs, report configs and ids,
 * schedules, time zones) and their REST request and response forms. The outbound methods build
 * responses and pojos from domain values and call other overloads for nested parts, such as a
 * schedule's time zone, frequencies and intervals. The inbound methods parse type and category
 * strings through stringer classes and rebuild the domain values. The compile-time type of each
 * argument picks which convert overload runs.
 */
package com.melritix.lanet.server.core.reporting.rest;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.DailyInterval;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.Frequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.ScheduleConfig;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyFrequency;
import com.melritix.lanet.server.core.schedulereports.scheduleconfig.WeeklyInterval;
import com.melritix.lanet.server.rest.reports.ActiveDirectoryConfig;
import com.melritix.lanet.server.rest.reports.EmailConfig;
import com.melritix.lanet.server.rest.reports.ReportCategoryStringer;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingType;
import com.melritix.lanet.server.rest.reports.SharingTypeStringer;
import com.melritix.lanet.server.rest.requests.reporting.ReportIdentifierPojo;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeZoneRequest;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;

import java.time.Instant;
import java.time.ZoneId;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportsApiConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Casts according to the type tag, so an EMAIL config must be an EmailConfig and an
     * ACTIVE_DIRECTORY config an ActiveDirectoryConfig. Both fill the same response shape, with
     * the address or the entity name as the value, and any other type raises
     * IllegalArgumentException.
     */
    public static SharingConfigResponse convert(SharingConfig sharingConfig) {
        ValidationUtils.checkNull(sharingConfig);

        SharingType type = sharingConfig.getType();
        switch (type) {
            case EMAIL:
                EmailConfig config = (EmailConfig) sharingConfig;
                return new SharingConfigResponse(type.getStringValue(), config.getAddress(),
                        config.getAttachPdf(), config.getPdfLimit(), config.getAttachCsv());
            case ACTIVE_DIRECTORY:
                ActiveDirectoryConfig user = (ActiveDirectoryConfig) sharingConfig;
                return new SharingConfigResponse(type.getStringValue(), user.getEntityName(),
                        user.getAttachPdf(), user.getPdfLimit(), user.getAttachCsv());
            default:
                throw new IllegalArgumentException("unhandled sharing type: " + type.getStringValue());
        }
    }

    /**
     * The id becomes a ReportIdentifierPojo through convert(ReportId), and the params map is
     * passed as the config holds it.
     */
    public static SingleReportPojo convert(ReportConfig reportConfig) {

        ValidationUtils.checkNull(reportConfig);

        return new SingleReportPojo(convert(reportConfig.getReportId()),
                reportConfig.getReportParams(),
                reportConfig.getReportName(),
                reportConfig.getReportDescription());
    }

    public static ReportIdentifierPojo convert(ReportId reportId) {
        ValidationUtils.checkNull(reportId);

        return new ReportIdentifierPojo(reportId.getReportCategory(), reportId.getId());
    }

    /**
     * The end time becomes epoch milliseconds, or null when the schedule has no end. Each
     * frequency goes through convert(Frequency), which yields null for a type it has no case for.
     */
    public static ScheduleConfigResponse convert(ScheduleConfig scheduleConfig) {
        ValidationUtils.checkNull(scheduleConfig);
        return new ScheduleConfigResponse(convert(scheduleConfig.getTimeZone()),
                scheduleConfig.getFrequencies().stream().map(s -> convert(s)).collect(Collectors.toList()),
                scheduleConfig.getEndBy() != null ? scheduleConfig.getEndBy().toEpochMilli() : null
        );
    }

    /**
     * Sends the type name lower-cased, so DAILY becomes "daily". A type with no case returns null
     * instead of a response.
     */
    public static ScheduleConfigResponse.FrequencyResponse convert(Frequency frequency) {
        ValidationUtils.checkNull(frequency);
        ReportScheduleType type = frequency.getType();
        switch (type) {
            case HOURLY:
                // DAILY & WEEKLY frequencies contain an ScheduleInterval type field, but not MONTHLY or HOURLY
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), null);
            case DAILY:
                // The cast depends on a DAILY frequency being a DailyFrequency instance; otherwise
                // it throws ClassCastException. WEEKLY works the same way with WeeklyFrequency.
                DailyFrequency dailyFrequency = (DailyFrequency) frequency;
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(),
                        convert(dailyFrequency.getInterval()));
            case WEEKLY:
                WeeklyFrequency weeklyFrequency = (WeeklyFrequency) frequency;
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(),
                        convert(weeklyFrequency.getInterval()));
            case MONTHLY:
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), null);
            default:
                return null;
        }
    }

    /**
     * The offset is the zone's standard offset at the current instant, in seconds, and so leaves
     * DST out; a zone at UTC+05:30 gives 19800. Whether DST can be enabled is worked out from the
     * zone, separately from the stored flag.
     */
    public static ScheduleConfigResponse.TimeZoneResponse convert(TimeZoneConfig timeZoneConfig) {
        ValidationUtils.checkNull(timeZoneConfig);

        return new ScheduleConfigResponse.TimeZoneResponse(timeZoneConfig.getId().getId(),
                timeZoneConfig.isEnableDst(),
                TimeZoneUtils.isEnablingDstPossible(timeZoneConfig.getId()),
                timeZoneConfig.getId().getRules().getStandardOffset(Instant.now()).getTotalSeconds());
    }

    /**
     * Sends the daily start and end times in their toString form, unchanged.
     */
    public static ScheduleConfigResponse.FrequencyResponse.IntervalResponse convert(DailyInterval interval) {
        ValidationUtils.checkNull(interval);

        return new ScheduleConfigResponse.FrequencyResponse.IntervalResponse(interval.getStartTime().toString(),
                interval.getEndTime().toString());
    }

    /**
     * Unlike the daily form, this lower-cases the start and end strings.
     */
    public static ScheduleConfigResponse.FrequencyResponse.IntervalResponse convert(WeeklyInterval interval) {
        ValidationUtils.checkNull(interval);

        return new ScheduleConfigResponse.FrequencyResponse.IntervalResponse(interval.getStartTime().toString().toLowerCase(),
                interval.getEndTime().toString().toLowerCase());
    }

    /**
     * Reverses convert(SharingConfig): SharingTypeStringer parses the type string, and the value
     * becomes either the email address or the directory entity name. A SharingType with no case
     * here throws ConversionException.
     */
    public static SharingConfig convert(SharingConfigResponse sharingConfig) throws ConversionException, AddressException {
        ValidationUtils.checkNull(sharingConfig);

        final SharingTypeStringer stringer = new SharingTypeStringer();
        final SharingType sharingType = stringer.fromString(sharingConfig.getType());

        switch (sharingType) {
            case EMAIL:
                return new EmailConfig(sharingConfig.getValue(), sharingConfig.getAttachPdf(),
                        sharingConfig.getPdfLimit(), sharingConfig.getAttachCsv());
            case ACTIVE_DIRECTORY:
                return new ActiveDirectoryConfig(sharingConfig.getValue(), sharingConfig.getAttachPdf(),
                        sharingConfig.getPdfLimit(), sharingConfig.getAttachCsv());
            default:
                throw new ConversionException(
                        "Conversion for SharingType(" + sharingType.getStringValue() + ") is not implemented.");
        }
    }

    /**
     * The id is parsed through convert(ReportIdentifierPojo), and any ConversionException from
     * there propagates before a ReportConfig is built.
     */
    public static ReportConfig convert(SingleReportPojo scheduleReport) throws ConversionException {
        ValidationUtils.checkNull(scheduleReport);

        return new ReportConfig(convert(scheduleReport.getReportId()),
                scheduleReport.getParameters(),
                scheduleReport.getReportName(),
                scheduleReport.getReportDescription());
    }

    public static ReportId convert(final ReportIdentifierPojo reportId) throws ConversionException {
        ValidationUtils.checkNull(reportId);

        // ReportCategoryStringer maps the category string, and the id string is used as given, so
        // ReportId's checkNull still applies to it.
        final ReportCategoryStringer stringer = new ReportCategoryStringer();
        return new ReportId(stringer.fromString(reportId.getCategory()), reportId.getId());
    }

    public static TimeZoneConfig convert(TimeZoneRequest timeZone) {
        ValidationUtils.checkNull(timeZone);

        // A missing id is rejected with a clear message, because ZoneId.of would otherwise throw
        // NullPointerException. An unknown id still makes ZoneId.of throw DateTimeException.
        if (timeZone.getId() == null) {
            throw new IllegalArgumentException("No time zone id was provided");
        }

        ZoneId zoneId = ZoneId.of(timeZone.getId());
        Boolean enableDst = timeZone.getEnableDst();

        // When the request leaves out the flag, DST defaults to whatever the zone supports, and a
        // warning records the choice.
        if (enableDst == null) {
            enableDst = TimeZoneUtils.isEnablingDstPossible(zoneId);
            // log a warning that we need to set the dst boolean to enable daylight savings
            StringBuilder dstErrorMessage = new StringBuilder();
            dstErrorMessage.append("No enable dst flag was provided for zone id " + zoneId + ". ");
            dstErrorMessage.append(enableDst ? "Enabling DST by default since zone supports it" : "Not enabling DST since zone does not support it");
            LOGGER.warn(dstErrorMessage.toString());
        }

        return new TimeZoneConfig(zoneId, enableDst);
    }
}
