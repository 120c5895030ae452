/*
 * A tree-table row wrapping one IpSlaGroupSchedule. It exposes the schedule's id and start time as
 * cells, and its schedule can be swapped in place.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

public class IpslaGroupScheduleRow extends DefaultExpandableRow {

    /**
     * Never null: both the constructor and setGroupSchedule reject null with
     * ValidationUtils.checkNull.
     */
    private IpSlaGroupSchedule groupSchedule;

    public IpslaGroupScheduleRow(final IpSlaGroupSchedule schedule) {
        ValidationUtils.checkNull(schedule);
        this.groupSchedule = schedule;
    }

    /**
     * Column 0 parses the string id into an Integer, for example "12" becomes 12, so a non-numeric
     * id throws NumberFormatException. Column 1 is the start time, and every other column is an
     * empty string rather than null.
     */
    @Override public Object getValueAt(final int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Integer.valueOf(this.groupSchedule.getId());
            case 1:
                return this.groupSchedule.getStartTime();
            default:
                return "";
        }
    }


    /**
     * Replacing the schedule changes what getValueAt and the getters return from then on.
     */
    public void setGroupSchedule(final IpSlaGroupSchedule groupSchedule) {
        ValidationUtils.checkNull(groupSchedule);
        this.groupSchedule = groupSchedule;
    }

    public IpSlaGroupSchedule getGroupSchedule() {
        return groupSchedule;
    }

    public String getGroupScheduleId() {
        return this.groupSchedule.getId();
    }
}
