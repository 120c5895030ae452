/*
 * Checked exception for a flex expression that could not be processed. It carries the offending
 * expression and a flag for failing to resolve to devices or interfaces, and the two-argument
 * constructor leaves that flag false.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

public class InvalidFlexExpressionException extends Exception {

    private final String expression;
    private final boolean isUnableToResolveToDevicesOrInterfaces;

    public InvalidFlexExpressionException(String message, String expression) {
        this(message, expression, false);
    }

    public InvalidFlexExpressionException(String message, String expression, boolean isUnableToResolveToDevicesOrInterfaces) {
        super(message);
        this.expression = expression;
        this.isUnableToResolveToDevicesOrInterfaces = isUnableToResolveToDevicesOrInterfaces;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isUnableToResolveToDevicesOrInterfaces() {
        return isUnableToResolveToDevicesOrInterfaces;
    }
}
