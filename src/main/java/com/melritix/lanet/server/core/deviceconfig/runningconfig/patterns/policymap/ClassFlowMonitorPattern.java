/*
 * Handles "flow monitor" lines inside a policy-map class. The rest of the line, trimmed, is taken
 * as the monitor name and set on the current policy and class mapping through a
 * ChangePolicymapClassFlowMonitorOp. The method returns the unchanged context on success, or null
 * when the context or the line does not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicymapClassFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassFlowMonitorPattern implements IRunningConfigPattern {

	/**
	 * Group 1 takes everything after the keyword, spaces included. For example, "  flow monitor
	 * FM1 " captures "FM1 ", which trim turns into "FM1".
	 */
	private static final String REG_EX = "^\\s+flow\\s+monitor\\s+(.*)$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

		if (!(context instanceof PolicymapContext) ) {
			return null;
		}

		// Check if we have ^\s+flow\s+monitor\s+(.*)$ pattern
		Matcher m = PATTERN.matcher(line);
		if (!m.matches()) {
			return null;
		}

		// intern returns the pooled instance, so equal monitor names share one String object.
		final String flowMonitorName = new String( m.group(1).trim()).intern();
		Mapping mapping = new Mapping( ((PolicymapContext) context).getPolicy().getName(), ((PolicymapContext)context).getClassName() );
		changer.performChange(new ChangePolicymapClassFlowMonitorOp(mapping,flowMonitorName));
		return context;	
	}

	public Pattern getPattern() {
		return PATTERN;
	}
}
