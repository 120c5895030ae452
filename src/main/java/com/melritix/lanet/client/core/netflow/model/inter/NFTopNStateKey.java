package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;

/**
 * A Top N key is a value to be use in a map to associate a list of Top N data.
 * It is associated with an aggregate type (time frame) and a direction
 * information.
 */
public class NFTopNStateKey {

    private final AggregatorBitRateAggregationType aggregateType;
    private final NFFlowInterface direction;

    /**
     * Both parts are final, so a key's hash never changes while it sits in a map.
     */
    public NFTopNStateKey(final AggregatorBitRateAggregationType aggregateType, final NFFlowInterface direction) {
        ValidationUtils.checkNull(aggregateType);
        ValidationUtils.checkNull(direction);
        this.aggregateType = aggregateType;
        this.direction = direction;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (aggregateType == null ? 0 : aggregateType.hashCode());
        result = prime * result + (direction == null ? 0 : direction.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if ((object == null) || (getClass() != object.getClass())) {
            return false;
        } else {
            final NFTopNStateKey other = (NFTopNStateKey) object;
            if (aggregateType == other.aggregateType && direction == other.direction) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return "Aggregate=" + aggregateType + ", Direction=" + direction;
    }
}
