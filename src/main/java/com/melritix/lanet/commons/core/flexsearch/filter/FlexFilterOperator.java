package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;

/**
 * Represents the various operators that can be applied to elements in a FlexFilter.
 */
public enum FlexFilterOperator {
    EQUALS("equals", "="),
    NOT_EQUALS("not equals", "!="),
    GREATER_THAN("greater than", ">"),
    LESS_THAN("less than", "<");

    private final String displayName;
    private final String operatorString;

    /**
     * Construct a new operator.
     */
    FlexFilterOperator(String displayName, String operatorString) {
        this.displayName = displayName;
        this.operatorString = operatorString;
    }

    /**
     * Returns the display name of the operator.
     * @return the display name as a human-readable string
     */
    public String getDisplayName() {
        return displayName;
    }
    /**
     * Returns the operator string.
     * @return returns the operator string.  Not to be used for display purposes.
     */
    public String getOperatorString() {
        return operatorString;
    }

    /**
     * Returns a {@link FilterOperable} object based on the equals operator.
     * @return a {@link FilterOperable} that compares (one == two)
     */
    public static FilterOperable getEqualsOperator() {
        // Each call returns a new instance.
        return new FilterOperable() {
            @Override
            public <T extends Comparable<T>> boolean operate(T one, T two) {
                // one must be non-null. equals is used, not compareTo, so values that compare as 0
                // but are not equal count as different.
                return one.equals(two);
            }
        };
    }

    /**
     * Returns a {@link FilterOperable} object based on the not-equals operator.
     * @return a {@link FilterOperable} that compares (one != two)
     */
    public static FilterOperable getNotEqualsOperator() {
        return new FilterOperable() {
            @Override
            public <T extends Comparable<T>> boolean operate(T one, T two) {
                return !one.equals(two);
            }
        };
    }

    /**
     * Returns a {@link FilterOperable} object based on the greater than operator.
     * @return a {@link FilterOperable} that compares (one > two)
     */
    public static FilterOperable getGreaterThanOperator() {
        return new FilterOperable() {
            @Override
            public <T extends Comparable<T>> boolean operate(T one, T two) {
                // Equal values give false for both GREATER_THAN and LESS_THAN.
                return one.compareTo(two) > 0;
            }
        };
    }

    /**
     * Returns a {@link FilterOperable} object based on the less than operator.
     * @return a {@link FilterOperable} that compares (one < two)
     */
    public static FilterOperable getLessThanOperator() {
        return new FilterOperable() {
            @Override
            public <T extends Comparable<T>> boolean operate(T one, T two) {
                return one.compareTo(two) < 0;
            }
        };
    }

    /**
     * Determines the earliest occurring operator within the expression to be evaluated.
     * @param expression The expression to be evaluated.
     * @return The FlexFilterOperator in the expression, if found.
     */
    public static FlexFilterOperator determineOperator(String expression) {
        ValidationUtils.checkNull(expression);
        FlexFilterOperator operator = null;
        int index = expression.length();

        // Picks the operator with the lowest start index. For "a!=b", "!=" is found at 1 and "="
        // at 2, so NOT_EQUALS wins; for "a>b=c", GREATER_THAN wins. Returns null when no operator
        // string occurs.
        for (FlexFilterOperator value : FlexFilterOperator.values()) {
            int i = expression.indexOf(value.getOperatorString());
            if (i >= 0 && i < index) {
                operator = value;
                index = i;
            }
        }
        return operator;
    }

    /**
     * Return the FilterOperable representing this flex filter operator.
     * @param operator
     * @return a FilterOperable instance, if this operator is mapped to one
     */
    public static FilterOperable getFilterOperable(FlexFilterOperator operator) {
        // A null operator throws NullPointerException from the switch. The default returns null
        // only for a constant with no case here.
        switch (operator) {
            case EQUALS:
                return getEqualsOperator();
            case NOT_EQUALS:
                return getNotEqualsOperator();
            case GREATER_THAN:
                return getGreaterThanOperator();
            case LESS_THAN:
                return getLessThanOperator();
            default:
                return null;
        }
    }

    /**
     * Returns FlexFilterOperator associated with an operator string.
     * @param operatorString
     * @return the FlexFilterOperator associated with the given operator string
     * @throws IllegalArgumentException if the operator string is not recognized
     */
    public static FlexFilterOperator fromOperatorString(String operatorString) {
        ValidationUtils.checkNull(operatorString);

        for (FlexFilterOperator op : values()) {
            // Matching is exact and case-sensitive, so "=" gives EQUALS while "==" matches nothing
            // and throws.
            if (operatorString.equals(op.getOperatorString())) {
                return op;
            }
        }
        throw new IllegalArgumentException("Invalid operator string" + operatorString);
    }
}
