/*
 * Holds one batch of data records and its aggregation bin id as a queue entry that carries no
 * filters. getFilter and getTemplateFilter both return null, so consumers must handle null
 * filters.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class AggregatorTaskQueueAggEntry implements AggregatorTaskQueueEntry {
    private final List<DataRecord> dataRecords = new ArrayList<>();
    private final FlexKeyAggregatorBinId binId;

    /**
     * Constructor
     *
     * @param dataRecords the dataRecords
     * @param binId   the binId
     */
    public AggregatorTaskQueueAggEntry(List<DataRecord> dataRecords, FlexKeyAggregatorBinId binId) {
        // Copies the caller's elements into the entry's own list, so later changes to the passed
        // list do not reach the entry. A null list throws NullPointerException.
        this.dataRecords.addAll(dataRecords);
        this.binId = binId;
    }

    @Override
    public List<DataRecord> getDataRecords() {
        // Returns the internal list itself, so a caller that modifies it changes the entry.
        return dataRecords;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public TemplateFilter getTemplateFilter() {
        return null;
    }

    @Override
    public FlexKeyAggregatorBinId getBinId() {
        return binId;
    }


}
