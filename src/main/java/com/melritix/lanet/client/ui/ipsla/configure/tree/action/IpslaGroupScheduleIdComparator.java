/*
 * Orders group schedules by ascending id, boxing each id as an Integer and comparing numerically.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree.action;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.Comparator;

public class IpslaGroupScheduleIdComparator implements Comparator<IpSlaGroupSchedule>
{
    @Override
    public int compare(IpSlaGroupSchedule left, IpSlaGroupSchedule right)
    {
        Integer leftId = Integer.valueOf(left.getId());
        Integer rightId = Integer.valueOf(right.getId());
        // Negative, zero or positive, following Integer.compareTo, so equal ids compare as 0.
        return leftId.compareTo(rightId);
    }

}
