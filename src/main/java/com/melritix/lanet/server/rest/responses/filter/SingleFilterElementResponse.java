package com.melritix.lanet.server.rest.responses.filter;

import java.util.Set;

/**
 * One element of a saved filter: identifier, operator string and values (the same keys as
 * FilterElementRequest).
 */
public class SingleFilterElementResponse {

    private final String identifier;
    private final String operator;
    private final Set<String> values;

    public SingleFilterElementResponse(String identifier, String operator, Set<String> values) {
        this.identifier = identifier;
        this.operator = operator;
        this.values = values;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOperator() {
        return operator;
    }

    public Set<String> getValues() {
        return values;
    }
}
