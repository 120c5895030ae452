/*
 * Holds the result of the NFJobFilterUtils setup methods: the display filters a report task runs
 * plus the interface filters to apply. Both arrays are stored and returned as they are given.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;

public class NFReportJobFilterSetup {

    private final ResolvedNFDisplayFilter[] taskFilters;
    /**
     * May be null when setupReportFilterForDevice has no interface filter.
     */
    private final ResolvedFlowInterfaceFilter[] interfaceFilters;

    public NFReportJobFilterSetup(final ResolvedNFDisplayFilter[] taskFilters, final ResolvedFlowInterfaceFilter[] interfaceFilters) {
        this.taskFilters = taskFilters;
        this.interfaceFilters = interfaceFilters;
    }

    /** @return the netflow display filter */
    public ResolvedNFDisplayFilter[] getTaskFilters() {
        return this.taskFilters;
    }

    /** @return the interface filters */
    public ResolvedFlowInterfaceFilter[] getInterfaceFilters() {
        return this.interfaceFilters;
    }

}
