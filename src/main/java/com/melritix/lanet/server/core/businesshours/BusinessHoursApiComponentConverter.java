/*
 * Translates business hours between the API form, where days, times and the zone are strings, and
 * BusinessHoursResource, which holds a set of SerializableDayOfWeek values, LocalTime values and a
 * ZoneId. Both directions use three shared stringers: the day stringer, an "HH:mm" time stringer
 * and a zone-id stringer. convertToResource returns null for null input, an empty day list or any
 * parse failure, and never throws, so callers must check the result. convertToPojo also attaches a
 * display name for the zone.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.server.rest.controllers.TimeZoneController;
import com.melritix.lanet.server.rest.reports.DayOfWeekStringer;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.zone.ZoneRulesException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BusinessHoursApiComponentConverter {

    /**
     * The stringers keep no per-call state, so one static instance of each serves every call.
     */
    private static final DayOfWeekStringer DAY_OF_WEEK_STRINGER = new DayOfWeekStringer();
    private static final LocalTimeStringer TIME_STRINGER = new LocalTimeStringer();
    private static final ZoneIdStringer ZONE_ID_STRINGER = new ZoneIdStringer();

    public static BusinessHoursResource convertToResource(BusinessHoursPojo pojo) {
        if (pojo != null) {
            BusinessHoursPojo.TimeSettingsPojo pojo_ts = pojo.getTimeSettings();

            // This is a set, so a day listed twice in the pojo appears only once in the resource.
            Set<SerializableDayOfWeek> daysOfWeek = new HashSet<>();

            LocalTime resource_startTime;
            LocalTime resource_endTime;
            ZoneId resource_timeZone;
            // The catch below turns every failure in this block into a null result. That includes
            // a ConversionException for a time such as "8:30", which the two-digit HH field
            // rejects, a malformed zone id, a null time settings object and a null time zone.
            try {
                resource_startTime = TIME_STRINGER.fromString(pojo_ts.getStartTime());
                resource_endTime = TIME_STRINGER.fromString(pojo_ts.getEndTime());
                resource_timeZone = ZONE_ID_STRINGER.fromString(pojo_ts.getTimeZone().getRawValue());

                // A resource must have at least one working day, so an empty day list is refused
                // before any days are parsed.
                if (pojo_ts.getDays().isEmpty()) {
                    return null;
                }

                for (String dayOfWeekString : pojo_ts.getDays()) {
                    SerializableDayOfWeek dayOfWeek = DAY_OF_WEEK_STRINGER.fromString(dayOfWeekString);
                    daysOfWeek.add(dayOfWeek);
                }
            } catch (Exception e) {
                return null;
            }

            // enableDst is copied unchanged. Whether the zone can observe daylight time is checked
            // by the manager's isValidTimeSettings, not here.
            BusinessHoursResource.TimeSettings resource_ts = new BusinessHoursResource.TimeSettings(
                    daysOfWeek, resource_startTime, resource_endTime, resource_timeZone, pojo_ts.isEnableDst());

            // The id and site are copied without checks, so a null id or a null site carries over
            // into the resource.
            return new BusinessHoursResource(pojo.getId(), pojo.getSite(), resource_ts);
        }

        return null;
    }

    public static BusinessHoursPojo convertToPojo(BusinessHoursResource resource) {
        if (resource != null) {
            BusinessHoursPojo pojo = new BusinessHoursPojo();
            pojo.setId(resource.getId());
            pojo.setSite(resource.getSite());

            BusinessHoursPojo.TimeSettingsPojo pojo_ts = new BusinessHoursPojo.TimeSettingsPojo();

            // A capacity of seven matches the most distinct days a week can hold. The list order
            // follows the iteration order of the resource's day set.
            ArrayList<String> pojo_days = new ArrayList<>(7);
            for (SerializableDayOfWeek day : resource.getTimeSettings().getDays()) {
                pojo_days.add(DAY_OF_WEEK_STRINGER.toString(day));
            }
            String pojo_startTime = TIME_STRINGER.toString(resource.getTimeSettings().getStartTime());
            String pojo_endTime = TIME_STRINGER.toString(resource.getTimeSettings().getEndTime());
            String pojo_timeZone = ZONE_ID_STRINGER.toString(resource.getTimeSettings().getTimeZone());
            boolean pojo_enableDst = resource.getTimeSettings().isEnableDst();

            pojo_ts.setDays(pojo_days);
            pojo_ts.setEnableDst(pojo_enableDst);
            pojo_ts.setEndTime(pojo_endTime);
            pojo_ts.setStartTime(pojo_startTime);
            // The zone is stored twice: as its raw id, which convertToResource reads back, and as
            // the display name that TimeZoneController gives for that id.
            pojo_ts.setTimeZone(new BusinessHoursPojo.TimeSettingsPojo.TimeZonePojo(TimeZoneController.getDisplayName(pojo_timeZone), pojo_timeZone));

            pojo.setTimeSettings(pojo_ts);

            return pojo;
        }

        return null;
    }

    private static class LocalTimeStringer implements Stringer<LocalTime> {

        /**
         * The same "HH:mm" pattern is used in both directions. A time of 08:00:45 is written as
         * "08:00", so seconds are lost on a round trip.
         */
        private final DateTimeFormatter formatter;

        public LocalTimeStringer() {
            formatter = DateTimeFormatter.ofPattern("HH:mm");
        }

        public Class<LocalTime> getType() {
            return LocalTime.class;
        }

        @Override
        public String toString(LocalTime t) {
            return t.format(formatter);
        }

        /**
         * A parse error comes back as a ConversionException that carries the parser's message.
         */
        @Override
        public LocalTime fromString(String s) throws ConversionException {
            try {
                LocalTime localTime = LocalTime.parse(s, formatter);
                return localTime;
            } catch (DateTimeParseException e) {
                throw new ConversionException(e.getLocalizedMessage());
            }
        }
    }

    private static class ZoneIdStringer implements Stringer<ZoneId> {

        public Class<ZoneId> getType() {
            return ZoneId.class;
        }

        @Override
        public String toString(ZoneId t) {
            // For a region id such as Europe/Paris, getId returns the same string that ZoneId.of
            // accepted.
            return t.getId();
        }

        /**
         * Only ZoneRulesException is rewrapped. Other DateTimeException cases from ZoneId.of pass
         * through unchanged, and the broad catch in convertToResource handles both kinds.
         */
        @Override
        public ZoneId fromString(String s) throws ConversionException {
            try {
                ZoneId zoneId = ZoneId.of(s);
                return zoneId;
            } catch (ZoneRulesException e) {
                throw new ConversionException(e.getLocalizedMessage());
            }
        }
    }
}
