package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metadata and parameter inputs for one report. The allows methods return Boolean so that null can
 * mean the parameter does not apply.
 */
public interface ReportResource {

    /**
     * @return the present report's category
     */
    ReportCategory getReportCategory();

    /**
     * @return the report id
     */
    String getId();

    /**
     * @return the report base
     */
    String getReportBase();

    /**
     * @return the display name of the report
     */
    String getName();

    /**
     * @return the name of the group a report belongs to
     */
    String getGroup();

    /**
     * @return the default chart type.
     */
    ChartType getDefaultChartType();

    /**
     * @return the supported chart types.
     */
    List<ChartType> getSupportedChartTypes();

    /**
     * @return a set of the required parameter types.
     */
    Set<QueryParameterType<?>> getRequiredParameters();

    /**
     * @return whether the report is saved or not
     */
    @Deprecated
    boolean isSavedReport();

    /**
     * @return the default parameter values
     */
    DefaultParameterValueContainer getDefaultValues();

    /**
     * @return the parameter options, where applicable.
     */
    ParameterOptionsContainer getReportSpecificOptions();

    /**
     * @return indicates whether all devices are allowed, null if not applicable
     */
    Boolean allowsAllDevices();

    /**
     * @return indicates whether all WAN devices are allowed, null if not applicable
     */
    Boolean allowsAllWanDevices();

    /**
     * @return indicates whether all interfaces are allowed, null if not applicable
     */
    Boolean allowsAllInterfaces();

    /**
     * Each parameter type maps to one default and to a list of choices. Each entry holds an API
     * value and a display value.
     */
    void setParameterInputDefaultsAndOptions(
            Map<QueryParameterType<?>, ParameterValueResource> defaultParameters,
            Map<QueryParameterType<?>, List<ParameterValueResource>> parameterOptions);

    /**
     * Defaults stored by setParameterInputDefaultsAndOptions.
     */
    Map<QueryParameterType<?>, ParameterValueResource> getDefaultParameters();

    /**
     * Options stored by setParameterInputDefaultsAndOptions, as a list per parameter type.
     */
    Map<QueryParameterType<?>, List<ParameterValueResource>> getParameterOptions();
}
