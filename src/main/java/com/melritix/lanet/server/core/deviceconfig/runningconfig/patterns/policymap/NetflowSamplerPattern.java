/*
 * Records netflow-sampler lines inside a policy-map class as unknown features of the current
 * policy and class mapping. The full line text is stored instead of being parsed. The method
 * returns the same context when the line matches, and null when the context is not a policy-map or
 * the line does not match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetflowSamplerPattern implements IRunningConfigPattern {
	/**
	 * The keyword needs no separator after it, so "  netflow-sampler S1" matches and so does "
	 * netflow-samplerX".
	 */
	private static final String REG_EX = "^\\s+(netflow-sampler)(.*)$";
	/**
	 * Unlike the static patterns in the neighbouring classes, this Pattern is compiled once per
	 * instance.
	 */
	private Pattern p = Pattern.compile(REG_EX);

	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

		if (context instanceof PolicymapContext) {
			Matcher m = p.matcher(line);
			// The names are read from the context before the match test, so they are fetched for
			// non-matching lines too.
			String policyName = ((PolicymapContext)context).getPolicy().getName();
			String className = ((PolicymapContext)context).getClassName();

			if (m.matches()) {
				// Group 0 is the whole line with its indentation, and the unknown feature keeps
				// that text. BandwidthPattern later feeds such stored text back to
				// QueueLimitPattern as if it were a fresh line.
				changer.performChange(new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(m.group(0)))));
				return context;
			}
		}
        return null;
	}

	public Pattern getPattern() {
		return p;
	}
}
