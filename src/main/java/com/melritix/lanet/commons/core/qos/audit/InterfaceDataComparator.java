/*
 * Orders InterfaceData by interface name, then direction, then policy name, each compared ignoring
 * case, with null rows sorted first.
 */
package com.melritix.lanet.commons.core.qos.audit;

import java.io.Serializable;
import java.util.Comparator;

public class InterfaceDataComparator implements Comparator<InterfaceData>, Serializable {
    @Override
    public int compare(InterfaceData o1, InterfaceData o2) {
        if (o1 == null && o2 != null) {
            return -1;
        }

        if (o1 != null && o2 == null) {
            return 1;
        }

        if (o1 == o2) {
            return 0;
        }

        // For example, "Gi0/1" sorts before "gi0/2". Two rows for "Gi0/1" fall back to direction,
        // so with directions "IN" and "OUT" the "IN" row comes first.
        int result = o1.getInterfaceName().compareToIgnoreCase(o2.getInterfaceName());

        if (result == 0) {
            result = o1.getDirection().compareToIgnoreCase(o2.getDirection());
            if (result == 0) {
                return o1.getPolicyName().compareToIgnoreCase(o2.getPolicyName());
            } else {
                return result;
            }
        } else {
            return result;
        }
    }
}
