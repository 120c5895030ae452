/*
 * Comparison operators for a single identifier/value test, each paired with the symbol that format
 * writes.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.expressions;

import com.melritix.commons.util.ValidationUtils;

public enum RelationalOperator {
    EQUALS("="),
    NOT_EQUALS("!=");

    private final String operatorString;

    RelationalOperator(String operatorString) {
        ValidationUtils.checkNull(operatorString);
        this.operatorString = operatorString;
    }

    public String getOperatorString() {
        return operatorString;
    }
}
