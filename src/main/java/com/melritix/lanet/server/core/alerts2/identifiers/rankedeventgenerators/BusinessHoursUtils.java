/*
 * Decides whether an alert event falls inside the business-hours window configured for its
 * device's site. withinBusinessHoursTimeWindow resolves the site and looks up its business hours
 * resource, then delegates to validate. validate converts the event instant to the site's time
 * zone and tests its day and time of day against the configured window. ENABLE keeps events inside
 * the window and INVERT keeps those outside. A NONE range, a device without a site or a failed
 * lookup lets the event pass.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BusinessHoursUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static boolean withinBusinessHoursTimeWindow(BusinessHoursRange businessHoursRange,
                                                         BusinessHoursManager businessHoursManager,
                                                         DeviceSerial deviceSerial,
                                                         UserDefinedEntityProperties userDefinedEntityProperties,
                                                         Instant eventGeneratedTime) {

        // Fail fast instead of letting the exception blow up further down.
        ValidationUtils.checkAllNull(businessHoursRange, businessHoursManager, deviceSerial,
                userDefinedEntityProperties, eventGeneratedTime);

        // Yields null for a device with no site, which is handled on the next check.
        final String siteName = SiteHelperUtils.getSiteForDeviceOrNull(deviceSerial, userDefinedEntityProperties);


        // NONE turns filtering off, and a device without a site has no hours to check, so both
        // pass.
        if (businessHoursRange.equals(BusinessHoursRange.NONE) || siteName == null) {
            return true;
        }

        try {
            final BusinessHoursResource siteResource = businessHoursManager.getResourceBySiteName(siteName);
            return validate(siteResource, businessHoursRange, eventGeneratedTime);
        } catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
           // An invalid lookup is only logged and falls through to the pass result below.
           LOGGER.warn(e.getMessage());
        } catch (IllegalStateException e) {
           // Any IllegalStateException from the lookup is logged as a closed manager, and the
           // event still passes.
           LOGGER.warn("Business hours manager is closed");
        }

        // If anything goes wrong, the alert is still forwarded.
        return true;

    }

    public static boolean validate(BusinessHoursResource resource,
                                   BusinessHoursRange businessHoursRange,
                                   Instant eventGeneratedTime) {

        // Fail fast instead of letting the exception blow up further down.
        ValidationUtils.checkAllNull(resource, businessHoursRange, eventGeneratedTime);

        final BusinessHoursResource.TimeSettings timeSettings = resource.getTimeSettings();
        final Set<SerializableDayOfWeek> configuredSerializableDays = timeSettings.getDays();
        final Set<DayOfWeek> configuredDays = new HashSet<>();
        // Unwraps each SerializableDayOfWeek so that contains can be tested against the event's
        // DayOfWeek.
        configuredSerializableDays.forEach(serializableDay -> configuredDays.add(serializableDay.getDay()));

        final LocalTime startTime = timeSettings.getStartTime();
        final LocalTime endTime = timeSettings.getEndTime();

        final ZoneId zoneId = timeSettings.getTimeZone();
        // Converting in the site's zone makes the day and time compared local to the site, not to
        // the server.
        final ZonedDateTime createdTime = eventGeneratedTime.atZone(zoneId);
        final DayOfWeek createdDay = createdTime.getDayOfWeek();

        final LocalTime createdDateTime = LocalTime.from(createdTime);

        // Both bounds are exclusive. With Monday configured and a 09:00 to 17:00 window, Monday
        // 12:30 is inside, while exactly 09:00:00 or 17:00:00 is outside. A start later than the
        // end matches no time of day.
        final boolean withinUserConfiguredTimeWindow = configuredDays.contains(createdDay) &&
                createdDateTime.isAfter(startTime) &&
                createdDateTime.isBefore(endTime);


        switch (businessHoursRange) {
            case ENABLE :
                return withinUserConfiguredTimeWindow;
            case INVERT :
                return !withinUserConfiguredTimeWindow;
            default:
                // Any other range throws. This includes NONE when validate is called directly,
                // since only withinBusinessHoursTimeWindow screens NONE out.
                throw new UnsupportedOperationException("Unsupported business hours range: " + businessHoursRange);
        }
    }

}
