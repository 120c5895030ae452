/*
 * Converts business-hours entries between their stored form and the in-memory resource form. In
 * the stored form the days are a list and the times and zone are strings. In the resource form the
 * days are a set, the times are LocalTime values and the zone is a ZoneId. Reading checks each
 * stored entry and drops any that fails with a logged warning, so one bad entry does not discard
 * the others. Writing maps every resource straight across with no checks. Both directions share
 * the two inner Stringer helpers, so the text written for a time or zone is in the same form that
 * reading expects.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BusinessHoursStorageConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are instance fields because both helpers are non-static inner classes, so each
     * converter builds its own pair.
     */
    private final LocalTimeStringer LOCAL_TIME_STRINGER = new LocalTimeStringer();
    private final ZoneIdStringer ZONE_ID_STRINGER = new ZoneIdStringer();


    public BusinessHoursStorageConverter() {
    }

    /**
     * Returns an empty list when the stored list is null. Entries that convert to null are
     * skipped, so the result can be shorter than the stored list.
     */
    public List<BusinessHoursResource> convertStorageToResources(BusinessHoursStorageConfiguration config) {
        List<BusinessHoursResource> resources = new ArrayList<>();
        List<BusinessHoursStorageResource> businessHoursStorageResourcesList = config.getBusinessHoursResourcesList();
        if (businessHoursStorageResourcesList == null) {
            return resources;
        }

        for (BusinessHoursStorageResource businessHoursStorageResource : businessHoursStorageResourcesList) {
            BusinessHoursResource resource = convertStorageToResource(businessHoursStorageResource);

            if (resource != null) {
                resources.add(resource);
            }
        }

        return resources;
    }

    /**
     * Returns null, after logging a warning, when the entry breaks a rule. An id is required. Only
     * the id "default" (any case) may lack a site, and a site given for it is cleared. For
     * example, id "DEFAULT" with site "north" yields a resource with a null site, while id "a1"
     * with no site yields null.
     */
    public BusinessHoursResource convertStorageToResource(BusinessHoursStorageResource storage) {
        String id = storage.getId();
        if (id == null) {
            LOGGER.warn("No id was provided");
            return null;
        }

        String site = storage.getSite();
        if (site == null && !"default".equalsIgnoreCase(id)) {
            LOGGER.warn("No site was specified");
            return null;
        }

        if ("default".equalsIgnoreCase(id) && site != null) {
            LOGGER.warn("Site was found for default resource. Site will be removed");
            site = null;
        }

        BusinessHoursStorageResource.TimeSettingsStorage timeSettingsStorage = storage.getTimeSettings();
        // A null result from the time conversion rejects the whole entry, not just its time
        // settings.
        BusinessHoursResource.TimeSettings timeSettings = convertStorageToTimeSettings(timeSettingsStorage);
        if (timeSettings == null) {
            return null;
        }

        BusinessHoursResource resource = new BusinessHoursResource(id, site, timeSettings);

        return resource;
    }

    /**
     * Only ConversionException is caught here, so a bad start time, end time or zone id turns into
     * a warning and null. Copying the days into a HashSet drops duplicates and order, so [MONDAY,
     * MONDAY, TUESDAY] becomes {MONDAY, TUESDAY}.
     */
    private BusinessHoursResource.TimeSettings convertStorageToTimeSettings(BusinessHoursStorageResource.TimeSettingsStorage timeSettingsStorage) {
        try {
            List<SerializableDayOfWeek> daysList = timeSettingsStorage.getDaysList();
            if (daysList == null) {
                LOGGER.warn("No days list was set for the storage resource");
                return null;
            }

            String startTimeString = timeSettingsStorage.getStartTime();
            String endTimeString = timeSettingsStorage.getEndTime();
            String timeZoneString = timeSettingsStorage.getTimeZone();
            boolean enableDst = timeSettingsStorage.isEnableDst();

            LocalTime startTime = LOCAL_TIME_STRINGER.fromString(startTimeString);
            LocalTime endTime = LOCAL_TIME_STRINGER.fromString(endTimeString);
            ZoneId timeZone = ZONE_ID_STRINGER.fromString(timeZoneString);

            BusinessHoursResource.TimeSettings timeSettings = new BusinessHoursResource.TimeSettings(
                    new HashSet<>(daysList),
                    startTime,
                    endTime,
                    timeZone,
                    enableDst
            );

            return timeSettings;
        } catch (ConversionException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Builds a new configuration with one storage entry per resource, kept in the collection's
     * iteration order.
     */
    public BusinessHoursStorageConfiguration convertResourcesToStorage(Collection<BusinessHoursResource> resources) {
        BusinessHoursStorageConfiguration config = new BusinessHoursStorageConfiguration();
        List<BusinessHoursStorageResource> businessHoursStorageResources = new ArrayList<>();

        for (BusinessHoursResource resource : resources) {
            BusinessHoursStorageResource storageResource = convertResourceToStorage(resource);

            if (storageResource != null) {
                businessHoursStorageResources.add(storageResource);
            }
        }

        config.setBusinessHoursResources(businessHoursStorageResources);

        return config;
    }

    public BusinessHoursStorageResource convertResourceToStorage(BusinessHoursResource resource) {
        String id = resource.getId();
        String site = resource.getSite();

        BusinessHoursResource.TimeSettings timeSettings = resource.getTimeSettings();
        BusinessHoursStorageResource.TimeSettingsStorage timeSettingsStorage = convertTimeSettingsToStorage(timeSettings);

        // The site is copied as is, so the default resource is stored with whatever site it holds.
        BusinessHoursStorageResource storage = new BusinessHoursStorageResource(id, site, timeSettingsStorage);

        return storage;
    }

    /**
     * The days set becomes a list in the set's iteration order. The times are formatted as
     * "HH:mm", which drops seconds, so 09:30:45 is stored as "09:30" and reads back as 09:30.
     */
    private BusinessHoursStorageResource.TimeSettingsStorage convertTimeSettingsToStorage(BusinessHoursResource.TimeSettings timeSettings) {
        Set<SerializableDayOfWeek> days = timeSettings.getDays();
        LocalTime startTime = timeSettings.getStartTime();
        LocalTime endTime = timeSettings.getEndTime();
        ZoneId timeZone = timeSettings.getTimeZone();
        boolean enableDst = timeSettings.isEnableDst();

        String startTimeString = LOCAL_TIME_STRINGER.toString(startTime);
        String endTimeString = LOCAL_TIME_STRINGER.toString(endTime);
        String zoneIdString = ZONE_ID_STRINGER.toString(timeZone);

        BusinessHoursStorageResource.TimeSettingsStorage storage = new BusinessHoursStorageResource.TimeSettingsStorage(
                new ArrayList<>(days),
                startTimeString,
                endTimeString,
                zoneIdString,
                enableDst
        );

        return storage;
    }

    private class LocalTimeStringer implements Stringer<LocalTime> {

        private final DateTimeFormatter formatter;

        public LocalTimeStringer() {
            // HH is the 24-hour field with a fixed width of two digits, so "09:30" and "17:00"
            // parse but "9:30" fails.
            formatter = DateTimeFormatter.ofPattern("HH:mm");
        }

        public Class<LocalTime> getType() {
            return LocalTime.class;
        }

        @Override
        public String toString(LocalTime t) {
            return t.format(formatter);
        }

        @Override
        public LocalTime fromString(String s) throws ConversionException {
            try {
                LocalTime localTime = LocalTime.parse(s, formatter);
                return localTime;
            } catch (DateTimeParseException e) {
                // Turns the parse failure into the ConversionException that the time-settings
                // conversion turns into a skipped entry.
                throw new ConversionException(e.getLocalizedMessage());
            }
        }
    }

    private class ZoneIdStringer implements Stringer<ZoneId> {

        public Class<ZoneId> getType() {
            return ZoneId.class;
        }

        @Override
        public String toString(ZoneId t) {
            // getId gives the text that ZoneId.of accepts, such as "Europe/Paris" or "+02:00", so
            // a stored zone reads back as the same zone.
            return t.getId();
        }

        @Override
        public ZoneId fromString(String s) throws ConversionException {

            try {
                // ZoneId.of accepts region ids and fixed offsets. Any other text throws a
                // DateTimeException.
                ZoneId zoneId = ZoneId.of(s);
                return zoneId;
            } catch (DateTimeException e) {
                // covers malformed ids as well as unknown regions (ZoneRulesException)
                throw new ConversionException(e.getLocalizedMessage());
            }
        }
    }
}
