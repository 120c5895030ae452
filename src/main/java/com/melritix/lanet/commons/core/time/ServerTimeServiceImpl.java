package com.melritix.lanet.commons.core.time;

import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.Calendar;
import java.util.Date;

/**
 * Time service of the server and node processes, which run on the live clock of their machine.
 */
public class ServerTimeServiceImpl implements TimeService {

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Date getCurrentDate() {
        return new Date(getCurrentTimeMillis());
    }

    @Override
    public Calendar getCurrentCalendar() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCurrentTimeMillis());
        return calendar;
    }
}
