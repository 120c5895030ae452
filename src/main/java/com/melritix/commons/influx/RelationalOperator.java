/*
 * Each constant holds its symbol; toString returns it, so concatenation yields "=" rather than the
 * constant name.
 */
package com.melritix.commons.influx;

/**
 * Comparison operators of InfluxQL where clauses.
 */
public enum RelationalOperator {
	EQUALS("=");

	private final String symbol;

	RelationalOperator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return symbol;
	}
}
