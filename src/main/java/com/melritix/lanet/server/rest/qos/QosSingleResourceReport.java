/*
 * Base for QoS REST reports that produce one aggregation result resource. Subclasses declare which
 * info element ids form the row key, which one carries the time series and which make up the
 * summary columns. The two getResource helpers read those declarations and pass them, with the
 * caller's data, to the wider getResource overloads inherited from AbstractTypedRestReport.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class QosSingleResourceReport<T> extends AbstractTypedRestReport<T> {

    /**
     * The key ids are a List, so their order is kept; the summary ids may be any Collection.
     */
    protected abstract List<InfoElementId> getKeyInfoElementIds();
    protected abstract InfoElementId getTimeSeriesInfoElementId();
    protected abstract Collection<InfoElementId> getSummaryInfoElementIds();

    /**
     * Fills in the subclass's three id declarations, so callers pass only time-series pairs (key
     * to a LinkedHashMap, which keeps timestamps in insertion order) and summary pairs (key to
     * named values).
     */
    protected final AggregationResultsResource getResource(List<Pair<AggregationKey,LinkedHashMap<Long,Number>>> timeSeriesData,
                                                           List<Pair<AggregationKey,Map<String,Object>>> summaryData) {
        return getResource(getKeyInfoElementIds(),
                getTimeSeriesInfoElementId(),
                timeSeriesData,
                getSummaryInfoElementIds(),
                summaryData);
    }

    /**
     * Same as the two-argument form, but also passes chartableInfoElementId as the last argument
     * to the six-argument inherited overload.
     */
    protected final AggregationResultsResource getResource(List<Pair<AggregationKey,LinkedHashMap<Long,Number>>> timeSeriesData,
                                                           List<Pair<AggregationKey,Map<String,Object>>> summaryData,
                                                           InfoElementId chartableInfoElementId) {
        return getResource(getKeyInfoElementIds(),
                getTimeSeriesInfoElementId(),
                timeSeriesData,
                getSummaryInfoElementIds(),
                summaryData,
                chartableInfoElementId);
    }
}
