/*
 * Sets the ECN flag on the random-detect settings of the current policy-map class when the
 * indented line is exactly "random-detect ecn". The RandomDetect must already exist for the policy
 * and class. The updated object returned by setEcn replaces it through a ChangeRandomDetectOp, and
 * the same context is returned so that later lines stay with this class.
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
 * Handle Cisco random-detect policy map ECN functionality
 */
public class RandomDetectEcnPattern implements IRunningConfigPattern {
	
	/**
	 * The expression is anchored at both ends with no trailing options, so a line with anything
	 * after "ecn" does not match.
	 */
	private static final String REG_EX =  "^\\s+random-detect\\s+ecn$";
	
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
				// A missing RandomDetect means no earlier line set one up for this class, and that
				// is reported as an invalid change.
				if(rd == null) {
					throw new InvalidChangeException("random detect is null for mapping: "+mapping);
				}
				rd = rd.setEcn(true);
				changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), rd));
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}

}
