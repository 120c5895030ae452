package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidationResult;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class to aid in the serialization of a Parameter Validation Result to the client.
 */
public class ParameterValidationResponse extends MetadataWrappedResponse {
    private List<ParameterInfoResponse> parametersValidated;
    private String errorMessage;
    private boolean isValid;

    /**
     * Constructor for the Parameter Validation Response.
     *
     * @param parameterValidationResult Results of the validation check.
     * @param reportCategory            The specified report category.
     * @param singleReportPojo          The specific report being checked.
     */
    public ParameterValidationResponse(ParameterValidationResult parameterValidationResult,
                                       ReportCategory reportCategory, SingleReportPojo singleReportPojo) {
        // All three arguments go through checkAllNull before any of them is dereferenced.
        ValidationUtils.checkAllNull(new Object[]{parameterValidationResult, reportCategory, singleReportPojo});
        this.errorMessage = parameterValidationResult.getErrorMessage();
        this.isValid = parameterValidationResult.isValid();

        // Figure out which parameters were validated and stash passed query key, parameter type, and value
        List<ParameterInfoResponse> parametersValidated = new ArrayList<ParameterInfoResponse>();
        // This maps each parameter type to the query key for this category. A type missing from
        // the map gives a null queryKey.
        Map<QueryParameterType<?>, String> parameterTypeToQueryKeyMap = ReportFactory.getParameterMap(reportCategory);
        for (QueryParameterType queryParameterType : parameterValidationResult.getTypesValidated()) {
            String queryKey = parameterTypeToQueryKeyMap.get(queryParameterType);
            // The value comes from the report's own parameters under that key and may be null if
            // the report has none.
            Object value = singleReportPojo.getParameters().get(queryKey);
            String parameterType = queryParameterType.getStringValue();
            parametersValidated.add(new ParameterInfoResponse(queryKey, parameterType, value));
        }
        // Entries keep the order in which getTypesValidated returns the types.
        this.parametersValidated = parametersValidated;
    }

    public List<ParameterInfoResponse> getParametersValidated() {
        return parametersValidated;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Jackson strips "get", so this serializes as "isValid", not "valid".
     */
    public boolean getIsValid() {
        return isValid;
    }

    /**
     * Container class for returning a category's queryKey, parameterType, and value.
     */
    @JsonPropertyOrder({"queryKey", "parameterType", "value"})
    public class ParameterInfoResponse {
        // This class is non-static, so each instance holds its enclosing response and can only be
        // created through one. JSON key order comes from the annotation, not from getter order.
        private final String queryKey;
        private final String parameterType;
        private final Object value;

        /**
         * @param queryKey       The unique identifier for the query.
         * @param parameterType  The type of the parameter passed in
         * @param value          The value of the query parameter.
         */
        public ParameterInfoResponse(String queryKey, String parameterType, Object value) {
            // The value is left out of this check and may be null.
            ValidationUtils.checkAllNull(new Object[]{queryKey, parameterType});
            this.queryKey = queryKey;
            this.parameterType = parameterType;
            this.value = value;
        }

        /**
         * @return the unique identifier for the query.
         */
        public String getQueryKey() {
            return queryKey;
        }

        /**
         * @return the value of the query parameter.
         */
        public Object getValue() {
            return value;
        }

        /**
         * @return the type of the parameter passed in.
         */
        public String getParameterType() {
            return parameterType;
        }
    }
}
