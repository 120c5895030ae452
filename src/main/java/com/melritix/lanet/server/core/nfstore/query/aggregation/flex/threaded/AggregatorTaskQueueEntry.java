/*
 * Contract for an item on the aggregation task queue: a batch of data records, the bin they are
 * aggregated into, and a record filter and template filter that implementations may return as
 * null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;

public interface AggregatorTaskQueueEntry {
    List<DataRecord> getDataRecords();

    Filter getFilter();

    TemplateFilter getTemplateFilter();

    FlexKeyAggregatorBinId getBinId();
}
