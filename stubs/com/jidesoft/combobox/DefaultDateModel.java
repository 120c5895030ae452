// Stand-in for JIDE's com.jidesoft.combobox.DefaultDateModel (commercial JIDE Grids, not served by
// Maven Central): a DateModel with an optional first and last day (null for no limit).
package com.jidesoft.combobox;

import java.util.Calendar;

public class DefaultDateModel implements DateModel {

    private Calendar minDate;
    private Calendar maxDate;

    @Override
    public Calendar getMinDate() {
        return minDate;
    }

    @Override
    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    @Override
    public Calendar getMaxDate() {
        return maxDate;
    }

    @Override
    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public boolean isValidDate(Calendar date) {
        return date != null && (minDate == null || dayOf(date) >= dayOf(minDate)) && (maxDate == null || dayOf(date) <= dayOf(maxDate));
    }

    private static long dayOf(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 400L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
