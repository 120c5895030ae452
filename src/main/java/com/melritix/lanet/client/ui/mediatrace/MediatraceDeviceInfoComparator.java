/*
 * Orders devices by IP TTL from highest to lowest, with devices lacking a TTL last; TTLs 5, null
 * and 9 sort to 9, 5, null.
 */
package com.melritix.lanet.client.ui.mediatrace;

import java.util.Comparator;

public class MediatraceDeviceInfoComparator implements Comparator<MediatraceDeviceInfo> {

    @Override
    public int compare(MediatraceDeviceInfo o1, MediatraceDeviceInfo o2) {
        Short ttl1 = o1.getIpTtl();
        Short ttl2 = o2.getIpTtl();
        if (ttl1 == ttl2) {
            return 0;
        } else if (ttl1 == null && ttl2 != null) {
            return 1;
        } else if (ttl1 != null && ttl2 == null) {
            return -1;
        }
        return -ttl1.compareTo(ttl2);
    }

}
