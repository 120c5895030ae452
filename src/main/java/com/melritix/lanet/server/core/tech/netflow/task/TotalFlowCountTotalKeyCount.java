/*
 * Immutable pair of two long counts, one for flows and one for keys, returned together as a single
 * value.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

public class TotalFlowCountTotalKeyCount {

	private final long totalFlowCount;
	private final long totalKeyCount;

	public TotalFlowCountTotalKeyCount(long totalFlowCount, long totalKeyCount) {
		this.totalFlowCount = totalFlowCount;
		this.totalKeyCount = totalKeyCount;
	}

	public long getTotalFlowCount() {
		return totalFlowCount;
	}

	public long getTotalKeyCount() {
		return totalKeyCount;
	}

}
