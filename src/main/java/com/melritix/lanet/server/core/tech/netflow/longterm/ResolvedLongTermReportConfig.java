/*
 * Extends a long-term report config with a set of flex search strings, so that configs sharing
 * report type and technology can be merged into one. Each merge step goes through
 * addFlexSearchString, which returns a new instance and leaves the old one unchanged. An empty
 * string among the searches marks the whole config as an empty search, and then
 * getFlexSearchStrings hands out no strings at all.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResolvedLongTermReportConfig extends LongTermReportConfig {

    private final Set<String> flexSearchStrings;
    private final boolean isEmptySearch;


    public ResolvedLongTermReportConfig(ReportTypeDto reportTypeDto, ReportDefinition reportDefinition, String flexSearch, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
                                        boolean isAcceptAllIfFlexSearchFails) {
        super(reportTypeDto, reportDefinition, flexSearch, flowTechnologyTypeDefinition, isAcceptAllIfFlexSearchFails);

        // The superclass has already checked the string for null, so the set holds exactly one
        // entry; isEmptySearch is true only when that entry is the empty string.
        this.flexSearchStrings = CollectionUtils.toImmutableSet(Arrays.asList(flexSearch));
        this.isEmptySearch = flexSearch != null && flexSearch.length() == 0;
    }

    public ResolvedLongTermReportConfig(ReportTypeDto reportTypeDto, ReportDefinition reportDefinition, Set<String> flexSearchStrings,
                                        FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, boolean isAcceptAllIfFlexSearchFails) {
        // Passes an empty string as the single search to the superclass, so getFlexSearch returns
        // empty on merged configs, and inherited equals and hashCode see the same search value
        // whatever the set holds.
        super(reportTypeDto, reportDefinition, "", flowTechnologyTypeDefinition, isAcceptAllIfFlexSearchFails);

        this.flexSearchStrings = CollectionUtils.toImmutableSet(flexSearchStrings);
        this.isEmptySearch = isEmptySearchStrings(flexSearchStrings);
    }

    public ResolvedLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
        super(longTermReportConfig);
        String flexSearch = longTermReportConfig.getFlexSearch();
        this.flexSearchStrings = CollectionUtils.toImmutableSet(Arrays.asList(flexSearch));
        this.isEmptySearch = flexSearch != null && flexSearch.length() == 0;
    }

    public ResolvedLongTermReportConfig(ResolvedLongTermReportConfig resolvedLongTermReportConfig) {
        super(resolvedLongTermReportConfig);
        this.isEmptySearch = resolvedLongTermReportConfig.isEmptySearch;
        this.flexSearchStrings = CollectionUtils.toImmutableSet(resolvedLongTermReportConfig.flexSearchStrings);

    }

    public boolean isEmptySearch() {
        return this.isEmptySearch;
    }

    /**
     * True if any entry is empty, even alongside others: for a set of a and an empty string the
     * result is true.
     */
    private static boolean isEmptySearchStrings(Set<String> flexSearchStrings) {
        boolean isEmptySearch = false;
        for (String flexSearch : flexSearchStrings) {
            if (flexSearch != null && flexSearch.length() == 0) {
                isEmptySearch = true;
                break;
            }
        }
        return isEmptySearch;
    }

    public List<String> getFlexSearchStrings() {
        // An empty search wins over all other strings: with a set of a and an empty string this
        // returns an empty list, not a. Otherwise it returns a fresh list in the set's iteration
        // order.
        if (isEmptySearch) {
            return new ArrayList<>();
        }

        return new ArrayList<>(flexSearchStrings);
    }

    /**
     * Builds a new set from the current one plus the argument, so duplicates collapse and a null
     * argument adds nothing. It then rebuilds through the set constructor, keeping report type,
     * definition, technology definition and accept-all flag. Adding an empty string makes the
     * result an empty search.
     */
    public ResolvedLongTermReportConfig addFlexSearchString(String flexSearch) {
        Set<String> newFlexSearchStrings = new HashSet<>(this.flexSearchStrings);

        if (flexSearch != null) {
            newFlexSearchStrings.add(flexSearch);
        }

        return new ResolvedLongTermReportConfig(this.getReportTypeDto(), this.getReportDefinition(), newFlexSearchStrings, this.getFlowTechnologyTypeDefinition(),
                this.isAcceptAllIfFlexSearchFails());
    }
}
