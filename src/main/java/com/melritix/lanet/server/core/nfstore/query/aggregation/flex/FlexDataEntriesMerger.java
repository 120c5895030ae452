/*
 * Merges a list of flex data entries into one entry by folding them pairwise with the interval
 * aggregation defined by the given algorithm definition. The first record seeds a running result,
 * and each later record is combined into it through one shared record builder. The final record is
 * then wrapped in a new entry.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.List;

public class FlexDataEntriesMerger {

    private FlexAggregationAlgorithmDefinition flexAggregationDefinition;

    private List<FlexDataEntry> flexDataEntries;

    /**
     * The definition and the entry list are kept by reference, so later changes to the caller's
     * list are seen by aggregate().
     */
    public FlexDataEntriesMerger(final FlexAggregationAlgorithmDefinition flexAggregationDefinition, final List<FlexDataEntry> dataEntries) {
        ValidationUtils.checkAllNull(flexAggregationDefinition, dataEntries);
        this.flexAggregationDefinition = flexAggregationDefinition;
        this.flexDataEntries = dataEntries;
    }

    public FlexDataEntry aggregate() throws Exception {
        // An empty list yields null instead of an entry, so callers must handle a missing result.
        if (flexDataEntries.isEmpty()) {
            return null;
        }
        if (flexDataEntries.size() == 1) {
            // A single entry is returned as the same instance, unwrapped and unaggregated.
            return flexDataEntries.get(0);
        }
        DataRecord dataRecord1 = flexDataEntries.get(0).getDataRecord();
        List<FlexDataEntry> flexDataEntries2 = flexDataEntries.subList(1, flexDataEntries.size());
        // One builder, typed by the first record's template, is reused for every pairwise step.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(dataRecord1.getTemplate(), SnmpInfoElements.getInfoElementMap());
        for (final FlexDataEntry flexDataEntry : flexDataEntries2) {
            DataRecord dataRecord2 = flexDataEntry.getDataRecord();

            // Left fold: for entries A, B and C the result is agg(agg(A, B), C), so each step's
            // output becomes the next running record.
            dataRecord1 = new FlexIntervalDataAggregationByteBuffer(flexAggregationDefinition, dataRecordBuilder, dataRecord1, dataRecord2).aggregate();
        }

        return new FlexDataEntryImpl(new FlexDataRecordImpl(dataRecord1));
    }
}
