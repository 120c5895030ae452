package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedIntegerRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * NetFlow statistics for a flow.
 */
@Immutable
public class FlowStatistics {
	
	// Date/time formats
	
	private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	/**
	 * Kept alongside the date format for time-only output.
	 */
	@SuppressWarnings("unused")
	private final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.S");
    
    /**
     * Not part of equals() or hashCode().
     */
    private final LongRange queryTimeRange;
    private final Map<InfoElement<?>, Object> statisticsValuesMap;
    /**
     * Cached toString() text. Racing threads may each build it, but they build the same text.
     */
    private volatile String string;
    private final FlowTechnologyType flowTechnologyType;

    /**
     * Creates a new Flow Statistics.
     * 
     * @param queryTimeRange the query time range. Must not be null.
     * @param statisticsValuesMap the statistics info elements and values map. Can be null or empty.
     * @param flowTechnologyType the related technology type. Can be null.
     */
    public FlowStatistics(LongRange queryTimeRange, Map<InfoElement<?>, Object> statisticsValuesMap, FlowTechnologyType flowTechnologyType) {
        // Only the time range is required. The values map and technology type may be null.
        ValidationUtils.checkNull(queryTimeRange);

        this.queryTimeRange = queryTimeRange;
        this.flowTechnologyType = flowTechnologyType;

        // A null or empty input becomes the empty map, so the getter never returns null.
        if (statisticsValuesMap == null || statisticsValuesMap.isEmpty()) {
            this.statisticsValuesMap = Collections.EMPTY_MAP;
        } else {
            // Copies the input in its own order and wraps it read-only, so later changes to the
            // caller's map do not show here.
            this.statisticsValuesMap = Collections.unmodifiableMap(new LinkedHashMap<>(statisticsValuesMap));
        }
    }

    public FlowStatistics(LongRange queryTimeRange, Map<InfoElement<?>, Object> statisticsValuesMap) {
    	this(queryTimeRange, statisticsValuesMap, null);
    }
    
    /**
     * Returns the query time range.
     * 
     * @return the query time range
     */
    public LongRange getQueryTimeRange() {
        return queryTimeRange;
    }
    
    /**
     * Returns the statistics info elements and values map.
     * 
     * @return the statistics info elements and values map
     */
    public Map<InfoElement<?>, Object> getStatisticsValuesMap() {
    	return statisticsValuesMap;
    }
    
    /**
     * Returns the value of the specified info element.
     * 
     * @param infoElement the info element. Must not be null.
     * @return the value of the specified info element
     */
    public Object getStatisticsValue(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        // Returns null both when the element is absent and when it is stored with a null value.
        // Use hasStatistic() to tell these apart.
        return statisticsValuesMap.get(infoElement);
    }
    
    
    /**
     * Returns whether information is available about a given statistic.
     * 
     * @param infoElement the info element. Must not be null.
     * @return true if information is available about the given statistic
     */
    public boolean hasStatistic(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        // True even when the stored value is null, unlike hasStatisticValue().
        return statisticsValuesMap.containsKey(infoElement);
    }
    
    
    /**
     * Returns whether the value of the specified info element is available.
     * 
     * @param infoElement the info element. Must not be null.
     * @return true if the value if available, false otherwise
     */
    public boolean hasStatisticValue(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        Object value = statisticsValuesMap.get(infoElement);
        
        return value != null;
    }

    /**
     * Returns the related technology type
     */
    public FlowTechnologyType getFlowTechnologyType() {
    	return this.flowTechnologyType;
    }
   
    /**
     * Compares this flow statistic with another.
     * 
     * @param obj the object to compare with
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        
        FlowStatistics other = (FlowStatistics) obj;
        // Only the values map decides equality. The time range and technology type are ignored.
        return getStatisticsValuesMap().equals(other.getStatisticsValuesMap());
    }
    
    @Override
    public int hashCode() {
        // An empty map gives 29 * 5 + 0 = 145.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(statisticsValuesMap);
        return hash;
    }
    
    @Override
    public String toString() {
        if (string == null) {
            StringBuilder sb = new StringBuilder();
            
            sb.append(getClass().getSimpleName()).append("[");
            
            Iterator<Map.Entry<InfoElement<?>, Object>> iterator =  statisticsValuesMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<InfoElement<?>, Object> entry = iterator.next();
                InfoElement<?> infoElement = entry.getKey();
                
                String attributeName = infoElement.getName();
                sb.append(attributeName).append("=");
                Object value = entry.getValue();
                
                // These two elements hold an UnsignedIntegerRange. Its value is formatted as
                // milliseconds since the epoch.
                if (value != null && (infoElement.equals(SnmpInfoElements.FIRST_SWITCHED)
                	|| infoElement.equals(SnmpInfoElements.LAST_SWITCHED))) {
                	synchronized (DATE_FORMAT) {
                		value = DATE_FORMAT.format(Long.valueOf(((UnsignedIntegerRange)value).getValue().longValue()));
                	}
                }
                
                sb.append(value);

                // The separator goes only between entries, not after the last one.
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
            
            sb.append("]");
            
            string = sb.toString();
        }
        
        return string;
    }

}
