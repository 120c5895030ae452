/*
 * Queue entry that pairs a copied batch of data records and a bin id with an optional record
 * filter and template filter, all fixed at construction. Consumers read the records, filters and
 * bin id through the shared entry interface, and either filter may be null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class AggregatorTaskQueueFilterEntry implements AggregatorTaskQueueEntry {
    private final List<DataRecord> dataRecords = new ArrayList<>();
    private final Filter filter;
    private final TemplateFilter templateFilter;
    private final FlexKeyAggregatorBinId binId;

    /**
     * Constructor
     *
     * @param dataRecords the dataRecords
     * @param binId   the binId
     */
    public AggregatorTaskQueueFilterEntry(List<DataRecord> dataRecords, FlexKeyAggregatorBinId binId) {
        // Delegates with both filters null, which gives an entry whose getters behave like
        // AggregatorTaskQueueAggEntry, so callers must still treat the filters as optional.
        this(dataRecords, null, null, binId);
    }
    /**
     * Constructor
     *
     * @param dataRecords the dataRecords
     * @param filter         the filter (may be null)
     * @param templateFilter the templateFilter (may be null)
     * @param binId      the bin Id
     */
    public AggregatorTaskQueueFilterEntry(List<DataRecord> dataRecords, Filter filter, TemplateFilter templateFilter, FlexKeyAggregatorBinId binId) {
        // Copies the elements rather than keeping the caller's list. getDataRecords later returns
        // this internal list itself, so changes made through it affect the entry.
        this.dataRecords.addAll(dataRecords);
        this.filter = filter;
        this.templateFilter = templateFilter;
        this.binId = binId;
    }

    @Override
    public List<DataRecord> getDataRecords() {
        return dataRecords;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public TemplateFilter getTemplateFilter() {
        return templateFilter;
    }

    @Override
    public FlexKeyAggregatorBinId getBinId() {
        return binId;
    }

}
