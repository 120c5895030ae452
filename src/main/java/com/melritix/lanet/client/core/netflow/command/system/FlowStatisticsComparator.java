/*
 * Orders flow statistics by comparing a fixed list of info elements in turn, and the first
 * difference decides the result. For each element, a missing value sorts before a present one.
 * When both values are missing, the comparison moves on to the next element. If all listed
 * elements are equal or missing on both sides, the result is 0.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Compares two flow statistics.
 */

public class FlowStatisticsComparator implements Comparator<FlowStatistics> {
    
    
    /**
     * Priority order of the comparison: forwarding status first, then last and first switched,
     * direction, and the ingress and egress interface names. Values of these elements must be
     * mutually Comparable, or compare throws ClassCastException.
     */
    private static final List<InfoElement> ELEMENT_COMPARISON_ORDER = Collections.unmodifiableList(new ArrayList<InfoElement>() {
        {
            add(SnmpInfoElements.FORWARDING_STATUS);
            add(SnmpInfoElements.LAST_SWITCHED);
            add(SnmpInfoElements.FIRST_SWITCHED);
            add(SnmpInfoElements.DIRECTION);
            add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
            add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
        }
    });
    
    @Override
    public int compare(FlowStatistics o1, FlowStatistics o2) {
        Map<InfoElement<?>, Object> o1ElementsMap = o1.getStatisticsValuesMap();
        Map<InfoElement<?>, Object> o2ElementsMap = o2.getStatisticsValuesMap();
        
        for (InfoElement infoElement: ELEMENT_COMPARISON_ORDER) {
            Comparable value1 = (Comparable) o1ElementsMap.get(infoElement);
            Comparable value2 = (Comparable) o2ElementsMap.get(infoElement);
            
            if ((value1 != null) && (value2 != null)) {
                
                int result = value1.compareTo(value2);
                
                if (result != 0) {
                    return result;
                }
            } else if ((value1 != null) && (value2 == null)) {
                // For example, if o1 has FORWARDING_STATUS and o2 lacks it, the result is 1 and
                // later elements are never checked.
                return 1;
            } else if ((value1 == null) && (value2 != null)) {
                return -1;
            }
        }
        
        return 0;
    }
}
