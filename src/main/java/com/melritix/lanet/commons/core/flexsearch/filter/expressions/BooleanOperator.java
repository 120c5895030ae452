/*
 * Boolean connectives, each paired with the symbol used when an expression is formatted.
 * CompoundExpression accepts only AND and OR.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.expressions;

import com.melritix.commons.util.ValidationUtils;

public enum BooleanOperator {
    AND("&"),
    OR("|"),
    NOT("!");

    private final String operatorString;

    BooleanOperator(String operatorString) {
        ValidationUtils.checkNull(operatorString);
        this.operatorString = operatorString;
    }

    public String getOperatorString() {
        return operatorString;
    }
}
