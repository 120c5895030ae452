/*
 * Gives the current time straight from the local system clock. The date and calendar forms are
 * both built from getCurrentTimeMillis, so all three agree.
 */
package com.melritix.lanet.client.core.service.time;

import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.Calendar;
import java.util.Date;

/**
 * TimeService that reads the local system clock, with no server offset.
 */
public class LocalSystemTimeServiceImpl implements TimeService {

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
      // Calendar.getInstance uses the default time zone and locale; only its instant is then set
      // to the clock reading.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(getCurrentTimeMillis());
      return calendar;
   }
}
