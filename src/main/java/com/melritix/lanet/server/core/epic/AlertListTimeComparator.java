/*
 * Orders alert lists ascending by the time of each list's first alert, comparing the two longs
 * explicitly.
 */
package com.melritix.lanet.server.core.epic;

import com.melritix.lanet.commons.core.alerts.alert.Alert;

import java.util.Comparator;
import java.util.List;

public class AlertListTimeComparator implements Comparator<List<Alert>> {

    @Override
    public int compare(List<Alert> o1, List<Alert> o2) {

        // An empty list keeps time 0, so two empty lists tie.
        long time1 = 0;
        long time2 = 0;

        if (!o1.isEmpty()) {
            time1 = o1.get(0).getTime();
        }

        if (!o2.isEmpty()) {
            time2 = o2.get(0).getTime();
        }

        if (time1 > time2) {
            return 1;

        } else if (time1 == time2) {
            return 0;
        }
        return -1;
    }

}
