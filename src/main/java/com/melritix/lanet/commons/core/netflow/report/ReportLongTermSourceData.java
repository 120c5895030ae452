package com.melritix.lanet.commons.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Transport object for containing a reportTypeDto along with some extra context about that report.
 * For instance, some reports are sourced by collecting flows with a certain technology type, and
 * this transport object can tell you that.
 */

@Immutable
public final class ReportLongTermSourceData implements Serializable {

    /**
     * This is required and never null. Both fields are final, and the class has no setters.
     */
    private final ReportTypeDto reportTypeDto;
    /**
     * May be null - indicating that the sourceData is not splittable by a specific technology type.
     */
    private final FlowTechnologyType flowTechnologyType;

    public ReportLongTermSourceData(ReportTypeDto reportTypeDto) {
        // A null technology type means the data is not split by technology type.
        this(reportTypeDto, null);
    }

    public ReportLongTermSourceData(ReportTypeDto reportTypeDto, FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(reportTypeDto);
        this.reportTypeDto = reportTypeDto;
        this.flowTechnologyType = flowTechnologyType;
    }

    /**
     * @return The reportDto which can be executed to extract long term report data.
     */
    public ReportTypeDto getReportTypeDto() {
        return reportTypeDto;
    }

    /**
     * @return techType indicating the technology tpye that must be grouped by in order to
     * interperet the source data, or null if technology type doesn't matter.
     */
    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyType;
    }

    @Deprecated
    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        // This derives the definition from the technology type and returns null when the type is
        // null.
        return flowTechnologyType != null ? flowTechnologyType.getDefinition() : null;
    }

    /**
     * This returns a new instance and leaves this one unchanged. Passing null clears the
     * technology type.
     */
    public ReportLongTermSourceData withFlowTechnologyType(FlowTechnologyType flowTechnologyType) {
        return new ReportLongTermSourceData(reportTypeDto, flowTechnologyType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReportLongTermSourceData)) return false;
        ReportLongTermSourceData rltsd = (ReportLongTermSourceData) o;
        // A null technology type is equal only to another null technology type.
        return Objects.equals(reportTypeDto, rltsd.reportTypeDto) &&
                Objects.equals(flowTechnologyType, rltsd.flowTechnologyType);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares.
        return Objects.hash(reportTypeDto, flowTechnologyType);
    }

    @Override
    public String toString() {
        return "ReportLongTermSourceData[" +
                "reportTypeDto=" + reportTypeDto +
                ",flowTechnologyType=" + flowTechnologyType +
                "]";
    }
}
