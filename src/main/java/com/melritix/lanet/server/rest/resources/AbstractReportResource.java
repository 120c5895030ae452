/*
 * Base for report descriptions: it holds a report's category, identity, chart settings, required
 * parameters, defaults and options, all fixed at construction. Concrete subclasses supply the
 * category, the saved flag and the options container, as AlertReportResource does with ALERT. Two
 * maps, parameter defaults and parameter options, start empty and are filled later by
 * setParameterInputDefaultsAndOptions. They are read back through unmodifiable views. The
 * chart-type list and required-parameter set are copied into new collections, and their getters
 * return those copies directly.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device-scope methods such as allowsAllDevices are not implemented here, so each concrete
 * subclass must supply them.
 */
public abstract class AbstractReportResource implements ReportResource {
    private final ReportCategory reportCategory;
    private final String id;
    private final String reportBase;
    private final String name;
    private final String group;
    private final ChartType defaultChartType;
    private final List<ChartType> supportedChartTypes;
    /**
     * A LinkedHashSet keeps the first-seen order and drops repeats; required parameters [A, B, A]
     * are stored as [A, B].
     */
    private final Set<QueryParameterType<?>> requiredParameters;
    private final boolean isSavedReport;
    private final DefaultParameterValueContainer defaultValues;
    private final ParameterOptionsContainer parameterOptionsContainer;

    /**
     * These two maps are filled only through setParameterInputDefaultsAndOptions and are empty
     * until it is called.
     */
    private final Map<QueryParameterType<?>, ParameterValueResource> defaultParameterInput;
    private final Map<QueryParameterType<?>, List<ParameterValueResource>> allParameterOptions;

    public AbstractReportResource(ReportCategory reportCategory,
                                  String id,
                                  String reportBase,
                                  String name,
                                  String group,
                                  ChartType defaultChartType,
                                  List<ChartType> supportedChartTypes,
                                  Collection<? extends QueryParameterType<?>> requiredParameters,
                                  boolean isSavedReport,
                                  DefaultParameterValueContainer defaultValues,
                                  ParameterOptionsContainer parameterOptionsContainer) {
        this.reportCategory = reportCategory;
        this.id = id;
        this.reportBase = reportBase;
        this.name = name;
        this.group = group;
        this.defaultChartType = defaultChartType;
        // addAll copies the elements into a new list, so later changes to the caller's list are
        // not seen here. A null argument makes addAll throw NullPointerException.
        this.supportedChartTypes = new ArrayList<>();
        this.supportedChartTypes.addAll(supportedChartTypes);
        // A null requiredParameters likewise throws NullPointerException from addAll.
        this.requiredParameters = new LinkedHashSet<>();
        this.requiredParameters.addAll(requiredParameters);
        this.isSavedReport = isSavedReport;
        this.defaultValues = defaultValues;
        this.defaultParameterInput = new HashMap<>();
        this.allParameterOptions = new HashMap<>();
        this.parameterOptionsContainer = parameterOptionsContainer;
    }

    @Override
    public ReportCategory getReportCategory() {
        return reportCategory;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getReportBase() {
        return reportBase;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public ChartType getDefaultChartType() {
        return defaultChartType;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return supportedChartTypes;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameters() {
        return requiredParameters;
    }

    @Override
    public boolean isSavedReport() {
        return isSavedReport;
    }

    @Override
    public DefaultParameterValueContainer getDefaultValues() {
        return defaultValues;
    }

    /**
     * The parameter defaultValues shadows the field of the same name; inside this method it means
     * the argument map, not the DefaultParameterValueContainer.
     */
    @Override
    public void setParameterInputDefaultsAndOptions(Map<QueryParameterType<?>, ParameterValueResource> defaultValues,
                                                    Map<QueryParameterType<?>, List<ParameterValueResource>> options) {
        // Both checks run before either putAll, so if one argument is rejected, neither map
        // changes.
        ValidationUtils.checkNull(defaultValues);
        ValidationUtils.checkNull(options);

        // The maps are merged, not replaced: calling with {A:x} and then {B:y} leaves {A:x, B:y},
        // and a repeated key takes the newer value.
        defaultParameterInput.putAll(defaultValues);
        allParameterOptions.putAll(options);
    }

    @Override
    public Map<QueryParameterType<?>, ParameterValueResource> getDefaultParameters() {
        // The view wraps the live map, so it shows entries added by later calls.
        return Collections.unmodifiableMap(defaultParameterInput);
    }

    @Override
    public Map<QueryParameterType<?>, List<ParameterValueResource>> getParameterOptions() {
        return Collections.unmodifiableMap(allParameterOptions);
    }

    @Override
    public ParameterOptionsContainer getReportSpecificOptions() {
        return parameterOptionsContainer;
    }


}
