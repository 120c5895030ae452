/*
 * Holds the settings of one long-term netflow report: its report type, definition, flex search
 * text, flow technology definition, whether to accept all flows if the flex search fails, and an
 * optional resolved display filter. All fields are final, and the shorter constructors chain into
 * the full one. LongTermReportConfigResolver groups these configs by report type and technology
 * type and merges their searches. equalsWithoutFlexSearch lets callers compare two configs while
 * ignoring the search text.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.io.Serializable;
import java.util.Objects;

public class LongTermReportConfig implements Serializable {

    private final ReportTypeDto reportTypeDto;
    private final ReportDefinition reportDefinition;
    private final String flexSearch;
    private final boolean isAcceptAllIfFlexSearchFails;

    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;

    private final ResolvedNFDisplayFilter resolvedNetflowDisplayFilter;

    /**
     * Defaults isAcceptAllIfFlexSearchFails to false and leaves the display filter null.
     */
    public LongTermReportConfig(ReportTypeDto reportTypeDto, ReportDefinition reportDefinition, String flexSearch, FlowTechnologyTypeDefinition flowTechnologyTypeDefinition) {
        this(reportTypeDto, reportDefinition, flexSearch, flowTechnologyTypeDefinition, false);
    }

    /**
     * Leaves the display filter null.
     */
    public LongTermReportConfig(ReportTypeDto reportTypeDto, ReportDefinition reportDefinition, String flexSearch,
                                FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, boolean isAcceptAllIfFlexSearchFails) {
        this(reportTypeDto, reportDefinition, flexSearch, flowTechnologyTypeDefinition, isAcceptAllIfFlexSearchFails, null);
    }

    public LongTermReportConfig(ReportTypeDto reportTypeDto, ReportDefinition reportDefinition, String flexSearch,
                                FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, boolean isAcceptAllIfFlexSearchFails,
                                ResolvedNFDisplayFilter resolvedNetflowDisplayFilter) {
        // Every argument except the accept-all flag and the display filter is checked for null
        // here; the display filter may stay null, which the null-aware hashCode and equals handle.
        ValidationUtils.checkNull(reportTypeDto);
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(flexSearch);
        ValidationUtils.checkNull(flowTechnologyTypeDefinition);

        this.reportTypeDto = reportTypeDto;
        this.reportDefinition = reportDefinition;
        this.flexSearch = flexSearch;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        this.isAcceptAllIfFlexSearchFails = isAcceptAllIfFlexSearchFails;
        this.resolvedNetflowDisplayFilter = resolvedNetflowDisplayFilter;
    }

    /**
     * Copies every field by reference from the other config, including the accept-all flag and
     * display filter; ResolvedLongTermReportConfig uses this to wrap a single config.
     */
    public LongTermReportConfig(LongTermReportConfig longTermReportConfig) {
        ValidationUtils.checkNull(longTermReportConfig);

        this.reportTypeDto = longTermReportConfig.reportTypeDto;
        this.reportDefinition = longTermReportConfig.reportDefinition;
        this.flexSearch = longTermReportConfig.flexSearch;
        this.flowTechnologyTypeDefinition = longTermReportConfig.flowTechnologyTypeDefinition;
        this.isAcceptAllIfFlexSearchFails = longTermReportConfig.isAcceptAllIfFlexSearchFails;
        this.resolvedNetflowDisplayFilter = longTermReportConfig.resolvedNetflowDisplayFilter;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    /**
     * Read from the technology definition on each call; this is the value
     * LongTermReportConfigResolver puts in its grouping key.
     */
    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyTypeDefinition.getTechnologyType();
    }

    @Deprecated
    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        return flowTechnologyTypeDefinition;
    }

    public ReportTypeDto getReportTypeDto() {
        return reportTypeDto;
    }

    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    public boolean isAcceptAllIfFlexSearchFails() {
        return isAcceptAllIfFlexSearchFails;
    }

    public ResolvedNFDisplayFilter getResolvedNFDisplayFilter() {
        return this.resolvedNetflowDisplayFilter;
    }

    /**
     * Combines flexSearch, technology definition, report type and display filter with the usual
     * multiplier of 31. The report definition and the accept-all flag are left out, as in equals,
     * so configs that differ only in those two fields hash and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((flexSearch == null) ? 0 : flexSearch.hashCode());
        result = prime * result + ((flowTechnologyTypeDefinition == null) ? 0 : flowTechnologyTypeDefinition.hashCode());
        result = prime * result + ((reportTypeDto == null) ? 0 : reportTypeDto.hashCode());
        result = prime * result + ((resolvedNetflowDisplayFilter == null) ? 0 : resolvedNetflowDisplayFilter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null)
            return false;
        // Exact class match: a ResolvedLongTermReportConfig never equals a plain
        // LongTermReportConfig, even with identical fields.
        if (getClass() != obj.getClass())
            return false;

        final LongTermReportConfig other = (LongTermReportConfig) obj;
        if (!Objects.equals(flexSearch, other.flexSearch)) return false;
        if (!Objects.equals(flowTechnologyTypeDefinition, other.flowTechnologyTypeDefinition)) {

            return false;
        }
        if (!Objects.equals(reportTypeDto, other.reportTypeDto))
            return false;
        if (!Objects.equals(resolvedNetflowDisplayFilter, other.resolvedNetflowDisplayFilter))
            return false;


        return true;
    }

    /**
     * Compares only technology definition, report type and display filter, with no flexSearch and
     * no class check, so a resolved config can match a plain one. For example, two configs for the
     * same report and technology with searches a and b are equal here but not under equals.
     */
    public boolean equalsWithoutFlexSearch(LongTermReportConfig obj) {
        if (this == obj) return true;
        if (obj == null)
            return false;

        if (!Objects.equals(flowTechnologyTypeDefinition, obj.flowTechnologyTypeDefinition)) {
            return false;
        }
        if (!Objects.equals(reportTypeDto, obj.reportTypeDto))
            return false;
        if (!Objects.equals(resolvedNetflowDisplayFilter, obj.resolvedNetflowDisplayFilter))
            return false;

        return true;
    }


}
