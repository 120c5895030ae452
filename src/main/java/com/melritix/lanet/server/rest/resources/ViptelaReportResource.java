/*
 * Wraps one ViptelaReportFactory.ReportType as a report resource in the VIPTELA category. The
 * report id is the type's numeric id as a string, the report base is its enum constant name, the
 * display name comes from getName, and the group is empty. The type is kept so that getReportType
 * can return it.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;

import java.util.Collection;
import java.util.List;

public class ViptelaReportResource extends AbstractReportResource {
    private final ViptelaReportFactory.ReportType reportType;

    public ViptelaReportResource(ViptelaReportFactory.ReportType reportType, ChartType defaultChartType, List<ChartType> supportedChartTypes, Collection<? extends QueryParameterType<?>> requiredParameters, DefaultParameterValueContainer defaultValues, ParameterOptionsContainer parameterOptionsContainer) {
        super(ReportCategory.VIPTELA, String.valueOf(reportType.getReportId()), reportType.name(), reportType.getName(), "", defaultChartType, supportedChartTypes, requiredParameters, false, defaultValues, parameterOptionsContainer);
        this.reportType = reportType;
    }

    @Override
    public Boolean allowsAllDevices() {
        return null;
    }

    /**
     * Only the WAN check gives a definite false; the device and interface checks return null,
     * which callers must not unbox unchecked.
     */
    @Override
    public Boolean allowsAllWanDevices() {
        return false;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return null;
    }

    public ViptelaReportFactory.ReportType getReportType() {
        return this.reportType;
    }
}
