package com.melritix.lanet.commons.core.netflow.filter.display;

/**
 * Specifies how a value is compared with the threshold of a threshold filter.
 */
public enum RelationalMatchType
{
    EQUALS("="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUALS(">=");

    private final String symbolString;

    RelationalMatchType(String symbolString)
    {
        this.symbolString = symbolString;
    }

    /**
     * Gets the operator symbol shown in front of the threshold value, for example ">=".
     * @return the operator symbol
     */
    public String getSymbolString()
    {
        return symbolString;
    }
}
