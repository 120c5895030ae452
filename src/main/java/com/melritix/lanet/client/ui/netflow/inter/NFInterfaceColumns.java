/*
 * Maps each column of the interface legend table to its fixed model index, 0 through 3.
 */
package com.melritix.lanet.client.ui.netflow.inter;

public enum NFInterfaceColumns {
	FILTER(0), AGGREGATE_KEY(1), NAME(2), BIT_RATE(3);

	private final int columnIndex;

	private NFInterfaceColumns(final int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getIndex() {
		return this.columnIndex;
	}
}
