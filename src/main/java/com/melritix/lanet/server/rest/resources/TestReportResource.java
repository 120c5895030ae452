/*
 * Defines a report resource in the TEST category. Its id, names, group, chart types, parameters,
 * defaults and options all come from the caller and go straight to AbstractReportResource,
 * together with the fixed false flag.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collection;
import java.util.List;

public class TestReportResource extends AbstractReportResource {
    public TestReportResource(String id, String reportBase, String name, String group, ChartType defaultChartType, List<ChartType> supportedChartTypes, Collection<? extends QueryParameterType<?>> requiredParameters, DefaultParameterValueContainer defaultValues, ParameterOptionsContainer options) {
        super(ReportCategory.TEST, id, reportBase, name, group, defaultChartType, supportedChartTypes, requiredParameters, false, defaultValues, options);
    }

    /**
     * All three allow-all checks answer true, where the other report resources here answer false
     * or null.
     */
    @Override
    public Boolean allowsAllDevices() {
        return true;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return true;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        return true;
    }
}
