/*
 * Turns drill-down resources into JSON-ready beans. A SummaryKeyDrillDownContainerResponse is
 * built from one KeyedDrillDowns: it flattens the AggregationKey into info-element/value entries
 * and turns each cell drill-down into an InfoElementDrillDownResponse. That class maps overridden
 * query parameters to type-string/value pairs and report identifiers to ReportResponse entries.
 * The outer class only holds a report list and the per-key containers, and each nested class also
 * has a no-argument constructor and setters for field-by-field population.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.responses.QueryParameterStringer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Has no constructor of its own, so both lists stay null until their setters are called.
 */
public class ReportDrillDownResponse {
    private List<ReportResponse> reports;
    private List<SummaryKeyDrillDownContainerResponse> drillDownsPerKey;

    public List<ReportResponse> getReports() {
        return reports;
    }

    public void setReports(List<ReportResponse> reports) {
        this.reports = reports;
    }

    public List<SummaryKeyDrillDownContainerResponse> getDrillDownsPerKey() {
        return drillDownsPerKey;
    }

    public void setDrillDownsPerKey(List<SummaryKeyDrillDownContainerResponse> drillDownsPerKey) {
        this.drillDownsPerKey = drillDownsPerKey;
    }

    /**
     * Flattens a ReportId into two strings, the category's string value and the id, so the JSON
     * carries no nested identifier object.
     */
    public static class ReportResponse {
        private String reportCategory;
        private String reportId;

        public ReportResponse() {
        }

        public ReportResponse(ReportId reportIdentifier) {
            this.reportCategory = reportIdentifier.getReportCategory().getStringValue();
            this.reportId = reportIdentifier.getId();
        }

        public String getReportCategory() {
            return this.reportCategory;
        }

        public void setReportCategory(String reportCategory) {
            this.reportCategory = reportCategory;
        }

        public String getReportId() {
            return this.reportId;
        }

        public void setReportId(String reportId) {
            this.reportId = reportId;
        }
    }

    /**
     * One overridden query parameter: the type as text from QueryParameterStringer and the
     * validated input value, held as a plain Object so any parameter value type fits.
     */
    public static class QueryParameterResponse {
        private String queryParameterType;
        private Object value;

        public String getQueryParameterType() {
            return this.queryParameterType;
        }

        public void setQueryParameterType(String queryParameterType) {
            this.queryParameterType = queryParameterType;
        }

        public Object getValue() {
            return this.value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * One aggregation key with the drill-downs available under it; key keeps the pairs in the
     * order getInfoElementValuePairs returns them.
     */
    public static class SummaryKeyDrillDownContainerResponse {
        private List<DataInfoElementValueResponse> key;
        private List<InfoElementDrillDownResponse> infoElementDrillDowns;

        /**
         * Starts with empty lists rather than null, so a bean filled through only some setters
         * still returns lists from its getters.
         */
        public SummaryKeyDrillDownContainerResponse() {
            this.key = new ArrayList<>();
            this.infoElementDrillDowns = new ArrayList<>();
        }

        public SummaryKeyDrillDownContainerResponse(DrillDownsResource.KeyedDrillDowns resource) {
            // The resource goes through ValidationUtils.checkNull before any of its getters are
            // read.
            ValidationUtils.checkNull(resource);
            AggregationKey key = resource.getKey();
            this.key = new ArrayList<>();
            // Each pair becomes one DataInfoElementValueResponse, with the first value as the
            // info-element resource id and the second as the raw JSON value. For example, a key
            // with two pairs yields a two-entry key list in the same order.
            for (ImmutablePair<String, Object> pair : key.getInfoElementValuePairs()) {
                String infoElementResourceId = pair.getFirst();
                Object jsonValue = pair.getSecond();
                this.key.add(new DataInfoElementValueResponse(infoElementResourceId, jsonValue));
            }
            this.infoElementDrillDowns = new ArrayList<>();
            List<DrillDownsResource.KeyedDrillDowns.CellDrillDownResource> infoElementDrillDowns = resource.getDrillDowns();
            // One InfoElementDrillDownResponse per cell drill-down, keeping the resource's list
            // order.
            for (DrillDownsResource.KeyedDrillDowns.CellDrillDownResource cellDrillDownResource : infoElementDrillDowns) {
                InfoElementDrillDownResponse response = new InfoElementDrillDownResponse(cellDrillDownResource);
                this.infoElementDrillDowns.add(response);
            }
        }

        public List<DataInfoElementValueResponse> getKey() {
            return this.key;
        }

        public void setKey(List<DataInfoElementValueResponse> key) {
            this.key = key;
        }

        public List<InfoElementDrillDownResponse> getInfoElementDrillDowns() {
            return this.infoElementDrillDowns;
        }

        public void setInfoElementDrillDowns(List<InfoElementDrillDownResponse> infoElementDrillDowns) {
            this.infoElementDrillDowns = infoElementDrillDowns;
        }
    }

    /**
     * One drill-down available from a single field of a keyed row: the field id, drill-down type,
     * base string, the parameters it overrides and optional target reports.
     */
    public static class InfoElementDrillDownResponse {
        /**
         * Static, so all instances share it; used only to render each parameter type as the string
         * stored in queryParameterType.
         */
        private static final QueryParameterStringer QUERY_PARAMETER_STRINGER = new QueryParameterStringer();
        private String infoElementResourceId;
        private String drillDownType;
        private String baseString;
        /**
         * NON_NULL leaves reports out of the JSON while it is null, which the resource constructor
         * keeps it as whenever the resource lists no reports.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private List<ReportResponse> reports;
        private List<QueryParameterResponse> queryParameters;

        /**
         * Leaves every field null, including queryParameters, unlike the resource constructor,
         * which always creates that list.
         */
        public InfoElementDrillDownResponse() {
        }

        public InfoElementDrillDownResponse(DrillDownsResource.KeyedDrillDowns.CellDrillDownResource resource) {
            ValidationUtils.checkNull(resource);
            this.infoElementResourceId = resource.getFieldId();
            this.drillDownType = resource.getDrillDownType().getApiStringValue();
            this.baseString = resource.getBaseString();
            this.queryParameters = new ArrayList<>();
            Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters = resource.getOverriddenParameters();
            // Adds one QueryParameterResponse per map key, in the map's key iteration order, with
            // the value taken from getValidatedInputParameter of the matching QueryParameter. An
            // empty map gives an empty list, which is serialized as an empty array rather than
            // omitted.
            for (QueryParameterType<?> queryParameterType : overriddenParameters.keySet()) {
                QueryParameterResponse currentParameter = new QueryParameterResponse();
                currentParameter.setQueryParameterType(QUERY_PARAMETER_STRINGER.toString(queryParameterType));
                QueryParameter<?, ?> queryParameter = overriddenParameters.get(queryParameterType);
                currentParameter.setValue(queryParameter.getValidatedInputParameter());
                this.queryParameters.add(currentParameter);
            }

            List<ReportId> reports = resource.getReports();
            // A null list and an empty list are treated alike: reports stays null, so the property
            // is dropped from the JSON. Two ReportIds give a two-entry list in the same order.
            if (reports != null && !reports.isEmpty()) {
                this.reports = new ArrayList<>();
                for (ReportId reportIdentifier : reports) {
                    ReportResponse reportResponse = new ReportResponse(reportIdentifier);
                    this.reports.add(reportResponse);
                }
            }
        }

        public String getInfoElementResourceId() {
            return this.infoElementResourceId;
        }

        public void setInfoElementResourceId(String infoElementResourceId) {
            this.infoElementResourceId = infoElementResourceId;
        }

        public String getDrillDownType() {
            return this.drillDownType;
        }

        public void setDrillDownType(String drillDownType) {
            this.drillDownType = drillDownType;
        }

        public String getBaseString() {
            return this.baseString;
        }

        public void setBaseString(String displayString) {
            this.baseString = displayString;
        }

        public List<ReportResponse> getReports() {
            return this.reports;
        }

        public void setReports(List<ReportResponse> reports) {
            this.reports = reports;
        }

        public List<QueryParameterResponse> getQueryParameters() {
            return this.queryParameters;
        }

        public void setQueryParameters(List<QueryParameterResponse> queryParameters) {
            this.queryParameters = queryParameters;
        }
    }
}
