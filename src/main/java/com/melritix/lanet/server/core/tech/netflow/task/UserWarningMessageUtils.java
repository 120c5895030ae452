/*
 * Builds the user warning for a report from three flags, joining fixed message texts, one per
 * line. Returns null when no flag adds any text.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.text.DecimalFormat;

public class UserWarningMessageUtils {

	/**
	 * Declared before MAX_AGGREGATION_KEY_EXCEEDED because static fields start up in textual
	 * order, and that constant uses this format.
	 */
	private final static DecimalFormat decimalFormat = new DecimalFormat("#.#");
	/**
	 * The limit is shown in millions with at most one decimal: 2500000 shows as "2.5" and 1000000
	 * as "1".
	 */
	private final static String MAX_AGGREGATION_KEY_EXCEEDED = "*Maximum " + decimalFormat.format(NFJobUtils.MAX_AGGREGATION_SIZE / 1000000d)
			+ " million unique results per report is reached. The data shown here may not be completely accurate. Please use filter to limit the data set. e.g., \"wan & site = site1\"\n";

	private final static String FLOWS_ARE_SAMPLED = "*This report is based in part on sampled flow data, therefore it is an approximation based on incomplete data. In this report, sampled flow data are NOT extrapolated by applying the sampling multiplier.\n";
	private final static String SAMPLER_MULTIPLIER_USED = "*This report is based in part on sampled flow data, therefore it is an approximation based on incomplete data. In this report, sampled flow data are extrapolated by applying the sampling multiplier.\n";

	public static UserWarningMessage getUserMessage(boolean maxAggregationExceeded, boolean flowsSampled, boolean samplerMultiplierUsed) {
		StringBuilder userMessage = new StringBuilder();
		if (maxAggregationExceeded) {
			userMessage.append(MAX_AGGREGATION_KEY_EXCEEDED);
		}
		// samplerMultiplierUsed takes precedence, so at most one of the two sampling messages is
		// added, even when both flags are true.
		if (samplerMultiplierUsed) {
			userMessage.append(SAMPLER_MULTIPLIER_USED);
		} else if (flowsSampled) {
			userMessage.append(FLOWS_ARE_SAMPLED);
		}
		String userMessageString = userMessage.toString();
		if (!userMessageString.isEmpty()) {
			return new UserWarningMessage("Warning", userMessageString);
		} else {
			// No flag set gives an empty builder, so callers must handle null rather than an empty
			// message.
			return null;
		}
	}
}
