/*
 * Recognises a bare "random-detect" line inside a policy-map class, optionally followed by
 * "dscp-based" or "prec-based". It records the whole line as an unknown feature of that class
 * rather than modelling it, and changes nothing else in the configuration model.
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

/**
 * Handle Cisco random-detect policy map DSCP-based and Precedence-based WRED functionality
 */
public class RandomDetectInterfacePattern implements IRunningConfigPattern {
	
	/**
	 * The bare and "prec-based" forms also match the expression in
	 * RandomDetectPrecedenceBasedPattern, so which handler takes such a line depends on the order
	 * in which patterns are tried.
	 */
	private static final String REG_EX =  "^\\s+random-detect(\\s+dscp-based|\\s+prec-based)?$";
	
	private static Pattern pattern = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(context instanceof PolicymapContext) {
			Matcher m = pattern.matcher(line);
			if(m.matches()) {
				String policyName = ((PolicymapContext) context).getPolicy().getName();
				String className = ((PolicymapContext) context).getClassName();
				// Group 0 is the full line, leading indentation included, because matches() must
				// consume the whole input.
				changer.performChange(new AddUnknownFeatureOp(
					new Mapping(policyName, className), 
					new UnknownFeature(new String(m.group(0)))));
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}

}
