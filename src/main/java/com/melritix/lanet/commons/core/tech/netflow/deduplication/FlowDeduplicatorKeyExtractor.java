/*
 * Builds an entry's deduplication key from its five-tuple, its insertion time and a duration
 * computed from the record's first and last switched times.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;

public class FlowDeduplicatorKeyExtractor {

    private final FlowDeduplicatorKeyFiveTupleExtractor fiveTupleExtractor;

    public FlowDeduplicatorKeyExtractor() {
        this.fiveTupleExtractor = new FlowDeduplicatorKeyFiveTupleExtractor();
    }

    public FlowDeduplicatorKey extractKey(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        long insertionTimeMillis = extractInsertionTime(entry);
        Long durationMillis = extractDuration(entry);
        FlowFiveTuple fiveTuple = fiveTupleExtractor.extractFiveTuple(entry);

        return new FlowDeduplicatorKey(fiveTuple, insertionTimeMillis, durationMillis);
    }

    private long extractInsertionTime(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        // The entry's time becomes the key's insertion time, which the matcher compares within a
        // margin.
        return entry.getTime();
    }

    private Long extractDuration(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        long firstSwitched = NetFlowEntryBusinessLogic.getFirstSwitched(entry.getFlexDataRecord());
        long lastSwitched = NetFlowEntryBusinessLogic.getLastSwitched(entry.getFlexDataRecord());

        // A zero in either time counts as absent and gives a null duration; for example, first
        // switched 1000 and last switched 3500 give 2500.
        if (firstSwitched != 0 && lastSwitched != 0) {
            return lastSwitched - firstSwitched;
        }
        return null;
    }

}
