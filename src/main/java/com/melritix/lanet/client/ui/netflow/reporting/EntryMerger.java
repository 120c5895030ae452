/*
 * Declares operations over display filter settings entries keyed by FilterOn: taking in an entry,
 * listing the keys, looking up or removing by key, and reading a master entry and a master filter.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.util.Set;

public interface EntryMerger {
    void mergeFilterEntry(NFDisplayFilterSettingsEntry entry);

    Set<FilterOn> getFilterOnSet();

    Object getEntry(FilterOn filterOn);

    void removeFilterByFilterOn(FilterOn type);

    NFDisplayFilterSettingsEntry getMasterEntry();

    NFDisplayFilter getMasterFilter();
}
