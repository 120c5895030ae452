// Stand-in for JIDE's com.jidesoft.combobox.DateModel (commercial JIDE Grids, not served by Maven
// Central): the range of days a DateChooserPanel lets the user pick.
package com.jidesoft.combobox;

import java.util.Calendar;

public interface DateModel {

    Calendar getMinDate();

    void setMinDate(Calendar minDate);

    Calendar getMaxDate();

    void setMaxDate(Calendar maxDate);

    /** Whether the day of the calendar lies within the range. */
    boolean isValidDate(Calendar date);
}
