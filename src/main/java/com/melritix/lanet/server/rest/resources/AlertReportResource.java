/*
 * Describes an alert report. It fixes the category to ALERT, marks the report as not saved and
 * gives each instance its own new ParameterOptionsContainer. All other values go unchanged to
 * AbstractReportResource. It also answers the device-scope questions with fixed values: all
 * devices and all interfaces are allowed, but not all WAN devices.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collection;
import java.util.List;

public class AlertReportResource extends AbstractReportResource {

    public AlertReportResource(String id,
                               String reportBase,
                               String name,
                               String group,
                               ChartType defaultChartType,
                               List<ChartType> supportedChartTypes,
                               Collection<? extends QueryParameterType<?>> requiredParameters,
                               DefaultParameterValueContainer defaultValues) {
        // Constructing the container here means no two alert reports share one.
        super(ReportCategory.ALERT,
                id,
                reportBase,
                name,
                group,
                defaultChartType,
                supportedChartTypes,
                requiredParameters,
                false,
                defaultValues,
                new ParameterOptionsContainer());
    }

    /**
     * These three answers are constants and do not depend on any constructor argument.
     */
    @Override
    public Boolean allowsAllDevices() {
        return true;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        return false;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return true;
    }
}
