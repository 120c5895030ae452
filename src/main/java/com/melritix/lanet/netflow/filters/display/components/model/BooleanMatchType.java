package com.melritix.lanet.netflow.filters.display.components.model;

/**
 * How to join a group of expressions or tests for them.
 */
public enum BooleanMatchType {
	/** Logical <code>AND</code>. */
	AND,
	
	/** Logical <code>OR</code>. */
	OR
}
