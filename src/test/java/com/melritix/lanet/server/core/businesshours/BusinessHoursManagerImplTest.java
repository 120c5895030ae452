package com.melritix.lanet.server.core.businesshours;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class BusinessHoursManagerImplTest {

    /** Zones with daylight time get it enabled in the default whatever the season; one zone keeps
     *  daylight time in January only and the other in July only, so on any date one of them is out of it. */
    @Test
    void defaultEnablesDaylightTimeInEverySeason() {
        TimeZone serverZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(new SimpleTimeZone(3_600_000, "GMT+01:00", Calendar.JANUARY, 1, 0, 0, Calendar.FEBRUARY, 1, 0, 0));
            assertTrue(BusinessHoursManagerImpl.createDefaultResource().getTimeSettings().isEnableDst());
            TimeZone.setDefault(new SimpleTimeZone(3_600_000, "GMT+01:00", Calendar.JULY, 1, 0, 0, Calendar.AUGUST, 1, 0, 0));
            assertTrue(BusinessHoursManagerImpl.createDefaultResource().getTimeSettings().isEnableDst());
        } finally {
            TimeZone.setDefault(serverZone);
        }
    }
}
