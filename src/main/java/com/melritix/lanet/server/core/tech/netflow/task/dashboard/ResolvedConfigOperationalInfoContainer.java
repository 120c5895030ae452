/*
 * Pairs the resolved long-term report configs with the filter resolved for processing them, so
 * both travel together as one Serializable value; the list is stored through
 * CollectionUtils.toImmutableList and the filter by reference.
 */
package com.melritix.lanet.server.core.tech.netflow.task.dashboard;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfigFilterForProcessingResolved;

import java.io.Serializable;
import java.util.List;

public class ResolvedConfigOperationalInfoContainer implements Serializable {

    private final List<ResolvedLongTermReportConfig> resolvedLongTermReportConfigs;
    private final ResolvedLongTermReportConfigFilterForProcessingResolved resolvedLongTermReportConfigFilterForProcessingResolved;

    public ResolvedConfigOperationalInfoContainer(List<ResolvedLongTermReportConfig> resolvedLongTermReportConfigs,
                                                  ResolvedLongTermReportConfigFilterForProcessingResolved resolvedLongTermReportConfigFilterForProcessingResolved) {
        this.resolvedLongTermReportConfigs = CollectionUtils.toImmutableList(resolvedLongTermReportConfigs);
        this.resolvedLongTermReportConfigFilterForProcessingResolved = resolvedLongTermReportConfigFilterForProcessingResolved;
    }

    /**
     * Returns the list built by toImmutableList in the constructor, the same instance on every
     * call.
     */
    public List<ResolvedLongTermReportConfig> getResolvedLongTermReportConfigs() {
        return this.resolvedLongTermReportConfigs;
    }

    public ResolvedLongTermReportConfigFilterForProcessingResolved getResolvedLongTermReportConfigFilterForProcessingResolved() {
        return this.resolvedLongTermReportConfigFilterForProcessingResolved;
    }
}
