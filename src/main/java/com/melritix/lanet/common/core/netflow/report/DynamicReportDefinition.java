/*
 * Adds a UUID string to a ReportDefinition. One constructor takes the name, group and type from an
 * existing definition and also passes that definition itself to the parent. The other builds the
 * parent from explicit settings and uses only the technology type of the given flow technology
 * definition.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.util.List;

public class DynamicReportDefinition extends ReportDefinition {

    private final String uuid;

    public DynamicReportDefinition(String uuid, ReportDefinition reportDefinition) {
        // reportDefinition must be non-null, because its getters run in the super call before any
        // check here. uuid is validated only after the parent has been built.
        super(reportDefinition.getReportName(), reportDefinition.getReportGroup(), reportDefinition, reportDefinition.getReportType());
        ValidationUtils.checkEmptyString(uuid);

        this.uuid = uuid;
    }

    public DynamicReportDefinition(String uuid, String defaultName, ReportGroup reportGroup, ReportTypeDto reportType, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, List<TotalDataSortBy> totalDataSortByOptions, TotalDataSortBy defaultSortOption, boolean needsAndFilter, boolean needsNonAddableAggregationFunctions) {
        // flowTechnologyTypeDefinition must be non-null for the same reason, since
        // getTechnologyType is called before the uuid check.
        super(defaultName, reportGroup, reportType, flowTechnologyTypeDefinition.getTechnologyType(), totalDataSortByOptions, defaultSortOption, needsAndFilter, needsNonAddableAggregationFunctions);
        ValidationUtils.checkEmptyString(uuid);

        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }
}
