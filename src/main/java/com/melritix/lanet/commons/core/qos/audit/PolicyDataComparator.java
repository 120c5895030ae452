package com.melritix.lanet.commons.core.qos.audit;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Nulls sort first. After that, order is by policy name, ignoring case.
 */
public class PolicyDataComparator implements Comparator<PolicyData>, Serializable {
    @Override
    public int compare(PolicyData o1, PolicyData o2) {
        if (o1 == o2) {
            return 0;
        }

        if (o1 == null) {
            return -1;
        }

        if (o2 == null) {
            return 1;
        }

        return o1.getPolicyName().compareToIgnoreCase(o2.getPolicyName());
    }
}
