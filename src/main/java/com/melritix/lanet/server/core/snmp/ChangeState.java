/*
 * Four kinds of change to a setting, each carrying a short symbol that getSymbol returns.
 */
package com.melritix.lanet.server.core.snmp;

public enum ChangeState {
    NEW("*"),
    NO_CHANGE(""),
    INCREASED("+"),
    DECREASED("-");

    private final String symbol;

    ChangeState(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
