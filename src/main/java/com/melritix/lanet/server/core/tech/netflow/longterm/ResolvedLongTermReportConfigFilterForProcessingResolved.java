/*
 * Holds the result of resolving filters for each long-term report config, keyed by report type and
 * flow technology definition. It offers the same filters both as that map and as a plain list of
 * the map's values.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ResolvedLongTermReportConfigFilterForProcessingResolved implements Serializable {

    private final Map<Pair<ReportTypeDto, FlowTechnologyTypeDefinition>, ResolvedLongTermReportConfigFilter> longTermReportConfigFilterMap;
    private final List<ResolvedLongTermReportConfigFilter> longTermReportConfigFilters;

    public ResolvedLongTermReportConfigFilterForProcessingResolved(Map<Pair<ReportTypeDto, FlowTechnologyTypeDefinition>, ResolvedLongTermReportConfigFilter> longTermReportConfigFilterMap) {
        ValidationUtils.checkNull(longTermReportConfigFilterMap);

        this.longTermReportConfigFilterMap = CollectionUtils.toImmutableMap(longTermReportConfigFilterMap);
        // Built from the stored map's values, so both views hold the same filters, and the list
        // follows the map's value order.
        this.longTermReportConfigFilters = CollectionUtils.toImmutableList(this.longTermReportConfigFilterMap.values());
    }

    public Map<Pair<ReportTypeDto, FlowTechnologyTypeDefinition>, ResolvedLongTermReportConfigFilter> getLongTermReportConfigFilterMap() {
        return longTermReportConfigFilterMap;
    }

    public List<ResolvedLongTermReportConfigFilter> getLongTermReportConfigFilters() {
        return longTermReportConfigFilters;
    }
}
