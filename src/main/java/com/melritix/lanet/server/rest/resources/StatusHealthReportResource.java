package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collection;
import java.util.List;

/**
 * Status and health report with fixed category, empty group and isSavedReport false.
 */
public class StatusHealthReportResource extends AbstractReportResource {

    /**
     * requiredParameters accepts any collection of parameter types, not only a set.
     */
    public StatusHealthReportResource(
            String id,
            String reportBase,
            String name,
            ChartType defaultChartType,
            List<ChartType> supportedChartTypes,
            Collection<? extends QueryParameterType<?>> requiredParameters,
            DefaultParameterValueContainer defaultParameters,
            ParameterOptionsContainer reportSpecificOptions) {
        // the category is STATUS_HEALTH
        // the group name is passed in as the empty string

        super(ReportCategory.STATUS_HEALTH,
                id,
                reportBase,
                name,
                "",
                defaultChartType,
                supportedChartTypes,
                requiredParameters,
                false,
                defaultParameters,
                reportSpecificOptions);
    }

    @Override
    public Boolean allowsAllDevices() {
        // Always true, whether or not the device parameter is required.
        return true;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        // null because it does not apply to status and health
        return null;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        // null because it does not apply to status and health
        return null;
    }
}
