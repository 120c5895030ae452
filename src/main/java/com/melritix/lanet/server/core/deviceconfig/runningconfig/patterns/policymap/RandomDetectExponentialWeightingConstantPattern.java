/*
 * Applies a "random-detect exponential-weighting-constant N" line to the current policy-map class
 * by storing N on the class's existing RandomDetect. The stored settings are fetched by policy and
 * class name, updated through setExpWeightedConstant and written back with a ChangeRandomDetectOp.
 * A missing RandomDetect aborts with InvalidChangeException.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Cisco random-detect policy map exponential weighting constant override functionality
 */
public class RandomDetectExponentialWeightingConstantPattern implements IRunningConfigPattern {

	/**
	 * Group 1 captures only digits, so a negative or non-numeric constant leaves the line
	 * unmatched.
	 */
	private static final String REG_EX =  "^\\s+random-detect\\s+exponential-weighting-constant\\s+(\\d+)$";
	
	private static Pattern pattern = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(context instanceof PolicymapContext) {
			Matcher m = pattern.matcher(line);
			if(m.matches()) {
				String policyName = ((PolicymapContext) context).getPolicy().getName();
				String className = ((PolicymapContext) context).getClassName();
				Mapping mapping = new Mapping(policyName, className);
				RandomDetect rd = changer.getConfigModel().getRandomDetect(mapping);
				if(rd == null) {
					throw new InvalidChangeException("random detect is null for mapping: "+mapping);
				}
				// Example: "  random-detect exponential-weighting-constant 9" yields 9. Digits
				// beyond the int range make this constructor throw NumberFormatException, which is
				// not caught here.
				Integer value = new Integer(m.group(1));
				rd = rd.setExpWeightedConstant(value);
				changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), rd));
				return context;
			}
		}
		// Null tells the caller that this pattern did not handle the line.
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}
}
