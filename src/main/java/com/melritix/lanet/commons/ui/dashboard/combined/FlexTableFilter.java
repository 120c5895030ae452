package com.melritix.lanet.commons.ui.dashboard.combined;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;

import java.util.List;

/**
 * FlexTableFilter is a named base class with a method to filter table entries.
 */
public abstract class FlexTableFilter {
    private String filterName;

    /**
     * The name is passed to ValidationUtils.checkNull before it is stored. There is no setter, so
     * it stays fixed for the filter's life.
     */
    public FlexTableFilter(String filterName) {
        ValidationUtils.checkNull(filterName);
        this.filterName = filterName;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Specific implementations will implement different logic to remove different
     * entries from the input list
     *
     * @param entries          current table data
     * @param keepAll          if true, we do not filter any entries
     * @return entries to display
     */
    public abstract List<SystemFlexEntry> filterEntries(List<SystemFlexEntry> entries, boolean keepAll, FlexFlowOptionsManager optionsInterface);
}
