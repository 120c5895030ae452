/*
 * Orders lists of data records by the time of each list's first record, earliest first; an empty
 * list counts as time zero, so it sorts before any list with a positive time.
 */
package com.melritix.lanet.server.core.epic;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.util.Comparator;
import java.util.List;

public class DataRecordListTimeComparator implements Comparator<List<DataRecord>> {

    @Override
    public int compare(List<DataRecord> o1, List<DataRecord> o2) {

        long time1 = 0;
        long time2 = 0;

        if (!o1.isEmpty()) {
            time1 = o1.get(0).getTimeMillis();
        }

        if (!o2.isEmpty()) {
            time2 = o2.get(0).getTimeMillis();
        }

        // Returns only -1, 0 or 1. For example, first-record times 5 and 3 give 1, so the later
        // list goes after.
        if (time1 > time2) {
            return 1;

        } else if (time1 == time2) {
            return 0;
        }
        return -1;
    }

}
