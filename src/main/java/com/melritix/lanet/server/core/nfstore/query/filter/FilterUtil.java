/*
 * Grows a validator by one index: with no existing validator it builds a single-index one,
 * otherwise a multi-index copy keeping the existing direction, so Single(INGRESS,3) plus
 * (EGRESS,5) gives Multiple(INGRESS,{3,5}).
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

import java.util.HashSet;
import java.util.Set;

public class FilterUtil {

    public static FastInterfaceFilterValidator makeNewValidator(FastInterfaceFilterValidator existing,
                    NFDataDirection dataDirection, int interfaceIndex) {

        ValidationUtils.checkNull(dataDirection);
        if (existing == null) {
            return new FastInterfaceFilterSingle(dataDirection, interfaceIndex);
        }

        Set<Integer> interfaceIndexes = new HashSet<>(existing.getInterfaceIndexes());
        interfaceIndexes.add(interfaceIndex);
        return new FastInterfaceFilterMultiple(existing.getNFDataDirection(), interfaceIndexes);
    }
}
