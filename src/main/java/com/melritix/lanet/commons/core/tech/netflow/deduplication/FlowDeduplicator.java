/*
 * Collapses entries that describe the same flow into a single entry and keeps the first one seen.
 * Each incoming entry becomes a key through FlowDeduplicatorKeyExtractor. The key is looked up
 * with timing margins in FlowDeduplicatorKeyEntryMap, and the entry is either merged into the
 * stored entry or stored as new. Every exporter id is recorded through
 * MultipleExporterIdEntryManager on the record of the entry that is kept. The map lives as long as
 * the instance, so results from processEntry and deduplicate accumulate across calls.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlowDeduplicator<T extends FlexDataEntry> {

    private final FlowDeduplicatorKeyEntryMap<T> deduplicatorMap;
    private final FlowDeduplicatorKeyExtractor keyExtractor;
    private final MultipleExporterIdEntryManager exporterStorageManager;

    public FlowDeduplicator() {
        this.deduplicatorMap = new FlowDeduplicatorKeyEntryMap<>();
        this.keyExtractor = new FlowDeduplicatorKeyExtractor();
        this.exporterStorageManager = new MultipleExporterIdEntryManager();
    }

    public void processEntry(T entry) {
        ValidationUtils.checkNull(entry);

        FlowDeduplicatorKey key = keyExtractor.extractKey(entry);
        // A non-null result is the key an earlier entry was stored under; it can differ from key
        // when the match is only within the time margins.
        FlowDeduplicatorKey matchingKey = deduplicatorMap.getMatchingKey(key);

        if (matchingKey != null) {
            updateEntry(matchingKey, entry);
        } else {
            saveNewEntry(key, entry);
        }
    }

    public List<T> deduplicate(Collection<T> entries) {
        ValidationUtils.checkNull(entries);

        for (T flexDataEntry : entries) {
            processEntry(flexDataEntry);
        }

        // The result holds every entry stored so far, including entries from earlier calls, not
        // only the deduplicated form of this collection.
        return getResultingEntries();
    }

    public int size() {
        return deduplicatorMap.size();
    }

    public List<T> getResultingEntries() {
        return new ArrayList<>(deduplicatorMap.values());
    }

    private void updateEntry(FlowDeduplicatorKey key, T currentEntry) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(currentEntry);

        // The lookup resolves the key by matching again rather than by exact equality; the else
        // branch stores the entry when no stored entry is found.
        T existingEntry = deduplicatorMap.get(key);
        if (existingEntry != null) {
            T updatedEntry = existingEntry;

            // The surviving entry absorbs the duplicate: its flow record count grows by one and
            // the duplicate's exporter id is added to its record, while the duplicate entry itself
            // is dropped.
            if (updatedEntry instanceof NetFlowEntry) {
                ((NetFlowEntry) updatedEntry).incFlowRecordCount();
            }

            exporterStorageManager.addExporterId(existingEntry.getFlexDataRecord(),
                    currentEntry.getExporterId());
            deduplicatorMap.put(key, updatedEntry);
        } else {
            saveNewEntry(key, currentEntry);
        }
    }

    private void saveNewEntry(FlowDeduplicatorKey key, T entry) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(entry);

        exporterStorageManager.addExporterId(entry.getFlexDataRecord(), entry.getExporterId());
        deduplicatorMap.put(key, entry);
    }
}
