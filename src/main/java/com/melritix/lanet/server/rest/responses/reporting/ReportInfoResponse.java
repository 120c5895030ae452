/*
 * Builds the description of one report from a ReportResource. Identifying strings and flags are
 * copied as they are, and each required query parameter becomes a ParameterResponse with a display
 * name, a type string, an optional default and the values it offers. The caller supplies the map
 * from parameter types to display names, and QueryParameterStringer renders the types as text.
 * Null and empty values are dropped from the JSON through annotations, so a parameter with no
 * default and no options shows only its key and type.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.ParameterValueResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.QueryParameterStringer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Representation for the information about a report instance.
 */
public class ReportInfoResponse extends MetadataWrappedResponse {
    /**
     * Static and shared by all instances; used only to turn parameter types into strings.
     */
    private static final QueryParameterStringer QUERY_PARAMETER_STRINGER = new QueryParameterStringer();

    /**
     * Neither constructor sets href, so it stays out of the JSON until setHref is called.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String href;
    private String id;
    private String reportCategory;
    private String reportBase;
    private String name;
    private String group;
    /**
     * As a primitive boolean this field is always serialized, and the getter name getIsSavedReport
     * gives the JSON property isSavedReport.
     */
    private boolean isSavedReport;
    /**
     * The three Boolean flags are copied from the resource last in the constructor, and any flag
     * that is null is omitted from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean allowsAllDevices;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean allowsAllWanDevices;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean allowsAllInterfaces;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ParameterResponse> availableParameters;

    /**
     * Instantiates a new report info response.
     *
     * @param resource     the resource
     * @param parameterMap the map translating parameter types for human readable representation
     */
    public ReportInfoResponse(ReportResource resource, Map<QueryParameterType<?>, String> parameterMap) {
        this();

        this.reportCategory = resource.getReportCategory().getStringValue();
        this.id = resource.getId();
        this.reportBase = resource.getReportBase();
        this.name = resource.getName();
        this.group = resource.getGroup();
        this.isSavedReport = resource.isSavedReport();

        // Only required parameters are described, and availableParameters follows this set's
        // iteration order.
        Set<QueryParameterType<?>> requiredParameters = resource.getRequiredParameters();
        this.availableParameters = new ArrayList<>();
        Map<QueryParameterType<?>, List<ParameterValueResource>> parameterOptions = resource.getParameterOptions();
        Map<QueryParameterType<?>, ParameterValueResource> defaultParameters = resource.getDefaultParameters();

        for (QueryParameterType<?> parameterType : requiredParameters) {
            // A type missing from parameterMap still gets an entry, with queryKey "N/A" in place
            // of a display name.
            String parameterName = parameterMap.get(parameterType);
            if (parameterName == null) {
                parameterName = "N/A";
            }
            ParameterResponse parameter = new ParameterResponse(parameterName, QUERY_PARAMETER_STRINGER.toString(parameterType));

            // An explicit default from the resource wins over the first-option fallback below.
            ParameterValueResource defaultValue = defaultParameters.get(parameterType);
            if (defaultValue != null) {
                parameter.setDefaultValue(new ParameterValueResponse(defaultValue));
            }

            List<ParameterValueResource> options = parameterOptions.get(parameterType);
            // With no options for a type, availableValues stays empty (NON_EMPTY then omits it)
            // and defaultValue is set only if the resource gave one.
            if (options != null && !options.isEmpty()) {
                List<ParameterValueResponse> parameterValues = new ArrayList<>();
                for (ParameterValueResource parameterResource : options) {
                    ParameterValueResponse parameterValue = new ParameterValueResponse(parameterResource);
                    parameterValues.add(parameterValue);
                }
                parameter.setAvailableValues(parameterValues);

                // Fallback default: a type with no explicit default and options [a, b] offers a
                // and b and reports a as its default. The same object serves as both the default
                // and the first option, not a copy.
                if (parameter.getDefaultValue() == null && !parameterValues.isEmpty()) {
                    parameter.setDefaultValue(parameterValues.get(0));
                }
            }

            this.availableParameters.add(parameter);
        }

        this.allowsAllDevices = resource.allowsAllDevices();
        this.allowsAllWanDevices = resource.allowsAllWanDevices();
        this.allowsAllInterfaces = resource.allowsAllInterfaces();
    }

    /**
     * Instantiates a new empty report info response.
     */
    public ReportInfoResponse() {
        // Creates an empty list so getAvailableParameters returns a list, not null, for an
        // instance filled through setters.
        this.availableParameters = new ArrayList<>();
    }

    public String getHref() {
        return this.href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReportCategory() {
        return this.reportCategory;
    }

    public void setReportCategory(String reportCategory) {
        this.reportCategory = reportCategory;
    }

    public String getReportBase() {
        return reportBase;
    }

    public void setReportBase(String reportBase) {
        this.reportBase = reportBase;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String reportName) {
        this.name = reportName;
    }

    public String getGroup() {
        return this.group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean getIsSavedReport() {
        return this.isSavedReport;
    }

    public void setIsSavedReport(boolean isSavedReport) {
        this.isSavedReport = isSavedReport;
    }

    public Boolean getAllowsAllDevices() {
        return this.allowsAllDevices;
    }

    public void setAllowsAllDevices(Boolean allowsAllDevices) {
        this.allowsAllDevices = allowsAllDevices;
    }

    public Boolean getAllowsAllWanDevices() {
        return this.allowsAllWanDevices;
    }

    public void setAllowsAllWanDevices(Boolean allowsAllWanDevices) {
        this.allowsAllWanDevices = allowsAllWanDevices;
    }

    public Boolean getAllowsAllInterfaces() {
        return this.allowsAllInterfaces;
    }

    public void setAllowsAllInterfaces(Boolean allowsAllInterfaces) {
        this.allowsAllInterfaces = allowsAllInterfaces;
    }

    public List<ParameterResponse> getAvailableParameters() {
        return this.availableParameters;
    }

    public void setAvailableParameters(List<ParameterResponse> availableParameters) {
        this.availableParameters = availableParameters;
    }

    /**
     * One report parameter: queryKey holds the display name and parameterType the stringified
     * type. Neither constructor sets inputValueType, so it is omitted while null.
     */
    public static class ParameterResponse {
        private String queryKey;
        private String parameterType;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private String inputValueType;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private ParameterValueResponse defaultValue;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private List<ParameterValueResponse> availableValues;

        /**
         * Starts availableValues as an empty list because setAvailableValues fills this same list
         * in place.
         */
        public ParameterResponse() {
            this.availableValues = new ArrayList<>();
        }

        public ParameterResponse(String parameterName, String parameterType) {
            this();
            this.queryKey = parameterName;
            this.parameterType = parameterType;
        }

        public String getQueryKey() {
            return this.queryKey;
        }

        public void setQueryKey(String parameterName) {
            this.queryKey = parameterName;
        }

        public String getParameterType() {
            return this.parameterType;
        }

        public void setParameterType(String parameterType) {
            this.parameterType = parameterType;
        }

        public ParameterValueResponse getDefaultValue() {
            return this.defaultValue;
        }

        public void setDefaultValue(ParameterValueResponse defaultValue) {
            this.defaultValue = defaultValue;
        }

        public List<ParameterValueResponse> getAvailableValues() {
            return this.availableValues;
        }

        public void setAvailableValues(List<ParameterValueResponse> availableValues) {
            // Clears and refills the existing list instead of keeping the argument, so later
            // changes to the caller's list do not reach this response.
            ValidationUtils.checkNull(availableValues);
            this.availableValues.clear();
            this.availableValues.addAll(availableValues);
        }
    }
}
