/*
 * Maps each supported filter operator to its textual symbol, "=" or "!=", and parses that symbol
 * back when saved filters are read from XML.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.util.ValidationUtils;

/**
 * Enumeration of filter operators.
 * <p>
 * We only support 2 operators in FilterExpressions
 */
public enum FilterOperator {

    EQUALS("="),
    NOT_EQUALS("!=");

    private final String operatorString;

    private FilterOperator(final String operatorString) {
        this.operatorString = operatorString;
    }

    public String getOperatorString() {
        return operatorString;
    }

    /**
     * Exact match over values(): "=" gives EQUALS and "!=" gives NOT_EQUALS. Anything else,
     * including " =" with a leading space, throws IllegalArgumentException.
     */
    public static FilterOperator fromOperatorString(String operatorString) {
        ValidationUtils.checkNull(operatorString);
        for (FilterOperator op : values()) {
            if (operatorString.equals(op.getOperatorString())) {
                return op;
            }
        }
        throw new IllegalArgumentException("Invalid operator string" + operatorString);
    }
}
