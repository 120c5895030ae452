/*
 * Filter that also exposes aggregate data keyed by T through getAggregateData.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;

import java.util.Map;

public interface FilterWithAggregate<T> extends Filter {

    Map<T, AggregateFilterData> getAggregateData();
}
