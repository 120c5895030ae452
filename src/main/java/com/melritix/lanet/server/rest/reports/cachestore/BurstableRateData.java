/*
 * Serializable value object that snapshots a list of flex data entries at construction, so later
 * edits to the caller's list never show through.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.google.common.collect.ImmutableList;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Housing class for a list of {@link FlexDataEntry}.
 *
 */
@Immutable
public final class BurstableRateData implements Serializable {

    private final List<FlexDataEntry> entries;

    public BurstableRateData(List<FlexDataEntry> entries) {
        // A null list becomes an empty one, so getEntries never returns null; Guava's copyOf still
        // rejects null elements.
        this.entries = entries == null ? ImmutableList.<FlexDataEntry>of() : ImmutableList.copyOf(entries);
    }

    public List<FlexDataEntry> getEntries() {
        return entries;
    }

}
