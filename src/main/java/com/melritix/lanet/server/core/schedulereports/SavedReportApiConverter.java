/*
 * Converts saved report groups and their schedules between the REST request and response shapes
 * and the core SavedReportGroup and ScheduleConfig model, in both directions. Incoming requests
 * funnel into the five-argument convert. It turns each report and sharing config through
 * ReportsApiConverter, and turns the schedule config into frequencies and intervals with the
 * methods below. Outgoing groups become a ScheduleGroupResponse or a SavedReportGroupResponse.
 * parseFieldsAndConvert merges a partial update onto an existing group, taking a value from the
 * request only when its field name is listed. All methods are static; the only shared state is the
 * immutable constants.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportsApiConverter;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.resultstore.ResultVisibilityStringer;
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
import com.melritix.lanet.server.rest.requests.ScheduleGroupRequest;
import com.melritix.lanet.server.rest.requests.reporting.ScheduleConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.requests.reporting.TimeConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.saved.SavedReportGroupRequest;
import com.melritix.lanet.server.rest.responses.ScheduleConfigResponse;
import com.melritix.lanet.server.rest.responses.ScheduleGroupResponse;
import com.melritix.lanet.server.rest.responses.SharingConfigResponse;
import com.melritix.lanet.server.rest.responses.reporting.PassThroughLogoResponse;
import com.melritix.lanet.server.rest.responses.reporting.saved.SavedReportGroupResponse;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;

public class SavedReportApiConverter {

    /**
     * Maps ResultVisibility to and from its string form. It supplies the PRIVATE default for
     * schedule-group requests, parses incoming visibility, and renders it in responses.
     */
    private static final ResultVisibilityStringer RESULT_VISIBILITY_STRINGER = new ResultVisibilityStringer();

    /**
     * Field names that parseFieldsAndConvert matches exactly and case-sensitively against the
     * caller's fields array; any other name in that array is ignored.
     */
    private static final String NAME_FIELD = "name";
    private static final String REPORT_FOOT_NOTE_FIELD = "reportFootNote";
    private static final String RESULT_URL_FIELD = "resultUrl";
    private static final String SHARING_CONFIG_FIELD = "sharingConfig";
    private static final String REPORTS_FIELD = "reports";
    private static final String VISIBILITY_FIELD = "visibility";
    private static final String SCHEDULE_CONFIG = "scheduleConfig";
    private static final String GLOBAL_REPORT_PARAMETER = "globalReportParameters";
    private static final String PRESENTATION_MODE_PARAMETER = "presentationMode";
    private static final String LOGO = "logo";

    /**
     * Client time parameters given to groups built from a ScheduleGroupRequest, which carries none
     * of its own: a null first argument, false, and all three numbers zero.
     */
    private static final TimeConfigRequest DEFAULT_RELATIVE_QUERY_TIME = new TimeConfigRequest(null, false, 0L, 0L, 0L);

    /**
     * Builds the schedule-group view of a stored group. A missing schedule config stays null, and
     * the logo is reduced to its id, or null when there is no logo. Visibility and owner are not
     * part of this response.
     */
    public static ScheduleGroupResponse convert(SavedReportGroup savedReportGroup) {
        ValidationUtils.checkNull(savedReportGroup);
        return new ScheduleGroupResponse(savedReportGroup.getId(), savedReportGroup.getName(), savedReportGroup.getResultUrl(),
                savedReportGroup.getSharingConfig().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                savedReportGroup.getScheduleConfig() != null ? convert(savedReportGroup.getScheduleConfig()) : null,
                savedReportGroup.getReports().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                savedReportGroup.getClientTimeParameters(), savedReportGroup.getReportFootNote(), savedReportGroup.getPresentationMode(),
                savedReportGroup.getGlobalReportParameters(),
                savedReportGroup.getLogo() == null ? null : new PassThroughLogoResponse(savedReportGroup.getLogo().getId()));
    }

    /**
     * The time zone goes through ReportsApiConverter and each frequency through the Frequency
     * overload, in order. endBy becomes epoch milliseconds, or null when absent, which is the
     * inverse of the request-side conversion.
     */
    public static ScheduleConfigResponse convert(ScheduleConfig scheduleConfig) {
        ValidationUtils.checkNull(scheduleConfig);
        return new ScheduleConfigResponse(ReportsApiConverter.convert(scheduleConfig.getTimeZone()),
                scheduleConfig.getFrequencies().stream().map(SavedReportApiConverter::convert).collect(Collectors.toList()),
                scheduleConfig.getEndBy() != null ? scheduleConfig.getEndBy().toEpochMilli() : null);
    }

    /**
     * The response type string is the type's toString lower-cased. Only DAILY and WEEKLY carry an
     * interval, and each casts to its subclass, so a frequency reporting one of those types
     * without being that subclass throws ClassCastException. A null type makes the switch throw
     * NullPointerException.
     */
    public static ScheduleConfigResponse.FrequencyResponse convert(Frequency frequency) {
        ValidationUtils.checkNull(frequency);
        ReportScheduleType type = frequency.getType();
        switch (type) {
            case HOURLY:
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), null);
            case DAILY:
                DailyFrequency dailyFrequency = (DailyFrequency) frequency;
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), convert(dailyFrequency.getInterval()));
            case WEEKLY:
                WeeklyFrequency weeklyFrequency = (WeeklyFrequency) frequency;
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), convert(weeklyFrequency.getInterval()));
            case MONTHLY:
                return new ScheduleConfigResponse.FrequencyResponse(frequency.getType().toString().toLowerCase(), null);
        }
        // Reached for a type outside the four cases; this direction returns null, whereas the
        // request direction throws.
        return null;
    }

    /**
     * LocalTime.toString drops zero seconds, so 09:00 becomes "09:00" and 09:00:30 becomes
     * "09:00:30". Both forms parse back with ISO_LOCAL_TIME in convertToDailyInterval.
     */
    public static ScheduleConfigResponse.FrequencyResponse.IntervalResponse convert(DailyInterval interval) {
        ValidationUtils.checkNull(interval);
        return new ScheduleConfigResponse.FrequencyResponse.IntervalResponse(interval.getStartTime().toString(), interval.getEndTime().toString());
    }

    /**
     * Lower-cases the string forms of the start and end values, unlike the daily interval, which
     * is passed through unchanged.
     */
    public static ScheduleConfigResponse.FrequencyResponse.IntervalResponse convert(WeeklyInterval interval) {
        ValidationUtils.checkNull(interval);
        return new ScheduleConfigResponse.FrequencyResponse.IntervalResponse(interval.getStartTime().toString().toLowerCase(), interval.getEndTime().toString().toLowerCase());
    }

    /**
     * A ScheduleGroupRequest has no visibility or client time fields, so it gets PRIVATE
     * visibility and DEFAULT_RELATIVE_QUERY_TIME. The visibility is passed as a string so that the
     * five-argument overload can parse every caller's value the same way.
     */
    public static SavedReportGroup convert(String id, ScheduleGroupRequest scheduleGroup, String owner) throws ConversionException, AddressException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(scheduleGroup);
        ValidationUtils.checkEmptyString(owner);
        return convert(id, scheduleGroup, RESULT_VISIBILITY_STRINGER.toString(ResultVisibility.PRIVATE), DEFAULT_RELATIVE_QUERY_TIME, owner);
    }

    /**
     * Repackages the saved request's shared fields into a ScheduleGroupRequest so both request
     * kinds share one conversion path. Only visibility and client time parameters travel
     * separately.
     */
    public static SavedReportGroup convert(String id, SavedReportGroupRequest savedReportGroupRequest, String owner) throws ConversionException, AddressException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(savedReportGroupRequest);
        ValidationUtils.checkEmptyString(owner);
        return convert(id, new ScheduleGroupRequest(savedReportGroupRequest.getName(), savedReportGroupRequest.getResultUrl(),
                        savedReportGroupRequest.getSharingConfig(), savedReportGroupRequest.getScheduleConfig(), savedReportGroupRequest.getReports(),
                        savedReportGroupRequest.getGlobalReportParameters(), savedReportGroupRequest.getReportFootNote(),
                        savedReportGroupRequest.getPresentationMode(), savedReportGroupRequest.getLogo()),
                savedReportGroupRequest.getVisibility(), savedReportGroupRequest.getClientTimeParameters(), owner);
    }

    /**
     * Steps run in order: validation, then every report, then every sharing config, then the
     * schedule. Any conversion exception therefore propagates before a group is built, and nothing
     * partial is returned. id and owner are stored exactly as given.
     */
    public static SavedReportGroup convert(String id, ScheduleGroupRequest scheduleGroupRequest, String visibility, TimeConfigRequest clientTimeParameters, String owner)
            throws ConversionException, AddressException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(scheduleGroupRequest);
        ValidationUtils.checkNull(scheduleGroupRequest.getReports());
        ValidationUtils.checkEmptyString(owner);
        List<ReportConfig> reportConfigs = new ArrayList<>();
        for (SingleReportPojo report : scheduleGroupRequest.getReports()) {
            reportConfigs.add(ReportsApiConverter.convert(report));
        }
        List<SharingConfig> sharingConfigs = new ArrayList<>();
        for (SharingConfigResponse sharingConfig : scheduleGroupRequest.getSharingConfig()) {
            sharingConfigs.add(ReportsApiConverter.convert(sharingConfig));
        }
        return new SavedReportGroup(id, scheduleGroupRequest.getName(), scheduleGroupRequest.getResultUrl(), sharingConfigs,
                scheduleGroupRequest.getScheduleConfig() != null ? convert(scheduleGroupRequest.getScheduleConfig()) : null, reportConfigs,
                RESULT_VISIBILITY_STRINGER.fromString(visibility), clientTimeParameters,
                scheduleGroupRequest.getGlobalReportParameters(), scheduleGroupRequest.getReportFootNote(), scheduleGroupRequest.getPresentationMode(),
                scheduleGroupRequest.getLogo(), owner);
    }

    /**
     * Frequencies are converted in list order, and any ConversionException from one aborts the
     * whole schedule. endBy is read as epoch milliseconds, so 0 becomes 1970-01-01T00:00:00Z; a
     * null endBy stays null.
     */
    public static ScheduleConfig convert(ScheduleConfigRequest scheduleConfig) throws ConversionException {
        ValidationUtils.checkNull(scheduleConfig);
        List<Frequency> frequencies = new ArrayList<>();
        for (ScheduleConfigRequest.FrequencyRequest frequencyRequest : scheduleConfig.getFrequencies()) {
            frequencies.add(convert(frequencyRequest));
        }
        return new ScheduleConfig(ReportsApiConverter.convert(scheduleConfig.getTimeZone()), frequencies,
                scheduleConfig.getEndBy() != null ? Instant.ofEpochMilli(scheduleConfig.getEndBy()) : null);
    }

    public static Frequency convert(ScheduleConfigRequest.FrequencyRequest frequency) throws ConversionException {
        ValidationUtils.checkNull(frequency);
        // The type string is resolved by display name. DAILY and WEEKLY require an interval, while
        // HOURLY and MONTHLY ignore any interval the request carries.
        ReportScheduleType type = ReportScheduleType.getReportScheduleTypeFromDisplayName(frequency.getType());
        switch (type) {
            case HOURLY:
                return new HourlyFrequency();
            case DAILY:
                DailyInterval dailyInterval = convertToDailyInterval(frequency.getInterval());
                return new DailyFrequency(dailyInterval);
            case WEEKLY:
                WeeklyInterval weeklyInterval = convertToWeeklyInterval(frequency.getInterval());
                return new WeeklyFrequency(weeklyInterval);
            case MONTHLY:
                return new MonthlyFrequency();
        }
        // Only reached when the type resolves to a ReportScheduleType constant outside the four
        // handled cases.
        throw new IllegalArgumentException("Conversion for report schedule type: " + type.getDisplayName() + " is not supported.");
    }

    /**
     * ISO_LOCAL_TIME needs a two-digit hour: "09:00" and "09:00:30.5" parse, but "9:00" throws an
     * unchecked DateTimeParseException rather than a ConversionException.
     */
    public static DailyInterval convertToDailyInterval(ScheduleConfigRequest.FrequencyRequest.IntervalRequest interval) {
        ValidationUtils.checkNull(interval);
        return new DailyInterval(LocalTime.parse(interval.getStartTime(), DateTimeFormatter.ISO_LOCAL_TIME),
                LocalTime.parse(interval.getEndTime(), DateTimeFormatter.ISO_LOCAL_TIME));
    }

    public static WeeklyInterval convertToWeeklyInterval(ScheduleConfigRequest.FrequencyRequest.IntervalRequest interval) throws ConversionException {
        ValidationUtils.checkNull(interval);
        // A fresh stringer is made on each call; any ConversionException from an unrecognised
        // start or end value propagates to the caller.
        DayOfWeekStringer stringer = new DayOfWeekStringer();
        return new WeeklyInterval(stringer.fromString(interval.getStartTime()), stringer.fromString(interval.getEndTime()));
    }

    /**
     * Full response for a stored group, with owner taken from the group and isOwner decided by the
     * caller. Unlike the schedule-group response, the logo wrapper is always created, holding a
     * null id when there is no logo. The schedule config here is converted by ReportsApiConverter
     * rather than this class.
     */
    public static SavedReportGroupResponse convert(SavedReportGroup group, boolean isOwner) {
        ValidationUtils.checkNull(group);
        return new SavedReportGroupResponse(group.getId(), group.getName(), group.getResultUrl(),
                group.getSharingConfig().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                group.getReports().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                group.getScheduleConfig() != null ? ReportsApiConverter.convert(group.getScheduleConfig()) : null,
                RESULT_VISIBILITY_STRINGER.toString(group.getVisibility()), isOwner, group.getClientTimeParameters(),
                group.getGlobalReportParameters(), group.getReportFootNote(), group.getPresentationMode(),
                new PassThroughLogoResponse(group.getLogo() == null ? null : group.getLogo().getId()), group.getOwner());
    }

    /**
     * Same as the two-argument form, except the caller's owner string replaces the group's stored
     * owner in the response.
     */
    public static SavedReportGroupResponse convert(SavedReportGroup group, boolean isOwner, String owner) {
        ValidationUtils.checkNull(group);
        ValidationUtils.checkEmptyString(owner);
        return new SavedReportGroupResponse(group.getId(), group.getName(), group.getResultUrl(),
                group.getSharingConfig().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                group.getReports().stream().map(ReportsApiConverter::convert).collect(Collectors.toList()),
                group.getScheduleConfig() != null ? ReportsApiConverter.convert(group.getScheduleConfig()) : null,
                RESULT_VISIBILITY_STRINGER.toString(group.getVisibility()), isOwner, group.getClientTimeParameters(),
                group.getGlobalReportParameters(), group.getReportFootNote(), group.getPresentationMode(),
                new PassThroughLogoResponse(group.getLogo() == null ? null : group.getLogo().getId()), owner);
    }

    /**
     * Merges a partial update onto oldGroup. A field listed in fields takes the request's value
     * only if that value is non-null, and otherwise keeps the old one. scheduleConfig and
     * visibility differ, as noted below. id, client time parameters and owner always come from
     * oldGroup. Example: fields {"name","scheduleConfig"}, with name "Q3" and no schedule in the
     * request, gives name "Q3", no schedule, and every other value from oldGroup.
     */
    public static SavedReportGroup parseFieldsAndConvert(String[] fields, SavedReportGroupRequest groupRequest, SavedReportGroup oldGroup) throws ConversionException, AddressException {
        // Duplicate names collapse in the set; a null fields array makes Arrays.asList throw
        // NullPointerException.
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
        List<ReportConfig> reportConfigs = new ArrayList<>();
        List<SharingConfig> sharingConfigs = new ArrayList<>();
        if (fieldSet.contains(REPORTS_FIELD) && groupRequest.getReports() != null) {
            for (SingleReportPojo report : groupRequest.getReports()) {
                reportConfigs.add(ReportsApiConverter.convert(report));
            }
        }
        else {
            // Used when reports is not listed or the request's reports are null, so a null list
            // cannot wipe the reports. An empty list does replace them with none.
            reportConfigs = oldGroup.getReports();
        }
        if (fieldSet.contains(SHARING_CONFIG_FIELD) && groupRequest.getSharingConfig() != null) {
            for (SharingConfigResponse sharingConfig : groupRequest.getSharingConfig()) {
                sharingConfigs.add(ReportsApiConverter.convert(sharingConfig));
            }
        }
        else{
            sharingConfigs = oldGroup.getSharingConfig();
        }

        ScheduleConfig scheduleConfig;
        // Unlike the other fields, listing scheduleConfig with a null request value removes the
        // schedule instead of keeping the old one.
        if (fieldSet.contains(SCHEDULE_CONFIG)){
            scheduleConfig = groupRequest.getScheduleConfig() != null ? convert(groupRequest.getScheduleConfig()) : null;
        }
        else {
            scheduleConfig = oldGroup.getScheduleConfig();
        }
        // The request's parameters must be listed, non-null and non-empty to apply, so an empty
        // map keeps the old parameters rather than clearing them.
        Map<String, Object> globalReportParameter = fieldSet.contains(GLOBAL_REPORT_PARAMETER) && groupRequest.getGlobalReportParameters() != null && !groupRequest.getGlobalReportParameters().isEmpty()
                ? groupRequest.getGlobalReportParameters() : oldGroup.getGlobalReportParameters();
        // Visibility is parsed from the request whenever it is listed, without the null check the
        // other fields get.
        return new SavedReportGroup(oldGroup.getId(),
                fieldSet.contains(NAME_FIELD) && groupRequest.getName() != null ? groupRequest.getName() : oldGroup.getName(),
                fieldSet.contains(RESULT_URL_FIELD) && groupRequest.getResultUrl() != null ? groupRequest.getResultUrl() : oldGroup.getResultUrl(),
                sharingConfigs,
                scheduleConfig,
                reportConfigs,
                fieldSet.contains(VISIBILITY_FIELD) ? RESULT_VISIBILITY_STRINGER.fromString(groupRequest.getVisibility()) : oldGroup.getVisibility(),
                oldGroup.getClientTimeParameters(), globalReportParameter,
                fieldSet.contains(REPORT_FOOT_NOTE_FIELD) && groupRequest.getReportFootNote() != null ? groupRequest.getReportFootNote() : oldGroup.getReportFootNote(),
                fieldSet.contains(PRESENTATION_MODE_PARAMETER) && groupRequest.getPresentationMode() != null ? groupRequest.getPresentationMode() : oldGroup.getPresentationMode(),
                fieldSet.contains(LOGO) && groupRequest.getLogo() != null ? groupRequest.getLogo() : oldGroup.getLogo(),
                oldGroup.getOwner());
    }

}
