package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * One element of a flex search filter: the filter identifier, the operator string (as
 * FilterOperator.fromOperatorString reads it) and the values it is compared with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterElementRequest {

    private String identifier;
    private String operator;
    private Set<String> values;

    public FilterElementRequest() {
    }

    public FilterElementRequest(String identifier, String operator, Set<String> values) {
        this.identifier = identifier;
        this.operator = operator;
        this.values = values;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values = values;
    }
}
