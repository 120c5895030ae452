/*
 * Bundles the per-device counts, the per-node counts and one system-wide count of a historical
 * performance query into a single command result. Each argument is passed to
 * ValidationUtils.checkNull before it is stored. The lists are kept and returned as the same
 * objects, so changes made through them are seen by every holder of this result.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.List;

public class NFHistoricalPerformanceResult implements CommandResult {

	private final List<NFHistoricalPerformanceDataCount> deviceCounts;
	private final List<NFHistoricalPerformanceDataCount> nodeCounts;
	private final NFHistoricalPerformanceDataCount systemCounts;

	public NFHistoricalPerformanceResult(List<NFHistoricalPerformanceDataCount> deviceCounts, List<NFHistoricalPerformanceDataCount> nodeCounts, NFHistoricalPerformanceDataCount systemCounts) {
		super();
		ValidationUtils.checkNull(deviceCounts);
		ValidationUtils.checkNull(nodeCounts);
		ValidationUtils.checkNull(systemCounts);
		this.deviceCounts = deviceCounts;
		this.nodeCounts = nodeCounts;
		this.systemCounts = systemCounts;
	}

	public List<NFHistoricalPerformanceDataCount> getDeviceCounts() {
		return deviceCounts;
	}

	public List<NFHistoricalPerformanceDataCount> getNodeCounts() {
		return nodeCounts;
	}

	public NFHistoricalPerformanceDataCount getSystemCounts() {
		return systemCounts;
	}
}
