/*
 * Package-private holder pairing an int-to-double map with a separate double total; the getter
 * returns the live map, and nothing here keeps the total equal to the map's sum.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.analysis;

import cern.colt.map.OpenIntDoubleHashMap;

import java.io.Serializable;

class EfficientInternalAggregateData implements Serializable {

    public OpenIntDoubleHashMap aggregateMap = new OpenIntDoubleHashMap();
    public double totalAggregate;

    public OpenIntDoubleHashMap getAggregateMap() {
        return aggregateMap;
    }

    public double getTotalAggregate() {
        return totalAggregate;
    }
}
