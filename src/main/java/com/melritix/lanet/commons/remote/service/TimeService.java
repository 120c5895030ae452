package com.melritix.lanet.commons.remote.service;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a time wrapper to work with Clock in case of replay.
 */
public interface TimeService {
    /**
     * Read time through these methods instead of the system clock, so that replayed time is
     * honoured.
     */
    long getCurrentTimeMillis();

    Date getCurrentDate();

    Calendar getCurrentCalendar();
}
