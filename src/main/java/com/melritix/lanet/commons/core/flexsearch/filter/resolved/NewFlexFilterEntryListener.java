/*
 * Callback receiving a batch of updated filter entries keyed by flex string.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.resolved;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;

import java.util.Map;

public interface NewFlexFilterEntryListener {
    void onNewFlexFilterEntries(Map<String, FlexFilterEntry> newEntries);
}
