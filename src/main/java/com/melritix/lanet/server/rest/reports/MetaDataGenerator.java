/*
 * Declares one operation that turns an aggregation key and its pairs of info element id and value
 * into a list of metadata responses.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.List;

public interface MetaDataGenerator {
    List<MetaDataResponse> createMetaDataResponse(AggregationKey aggregationKey, List<Pair<InfoElementId, Object>> data);
}
