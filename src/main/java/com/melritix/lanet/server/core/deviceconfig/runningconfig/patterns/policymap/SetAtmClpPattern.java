/*
 * Records a "set atm-clp" line in a policy-map class as an ATM CLP marking on that class. The
 * marking carries no value, so only the policy and class names from the context are needed to
 * build the AddMarkingOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AtmClpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Cisco policy-map class level set atm-clp marking
 */
public class SetAtmClpPattern implements IRunningConfigPattern {
	
	/**
	 * No end anchor is written, but matches() must consume the whole line, so any text after
	 * "atm-clp" stops the match.
	 */
	private static final String REG_EX =  "^\\s+set\\s+atm-clp";
	
	private static final Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(context instanceof PolicymapContext) {
			Matcher m = PATTERN.matcher(line);
			if (m.matches()) {
				PolicymapContext pmc = (PolicymapContext) context;
				String policyName = pmc
						.getPolicy().getName();
				String className = pmc.getClassName();
				changer.performChange(new AddMarkingOp(
						new Mapping(policyName, className),
						new AtmClpMarking()));
				// Returning the same context keeps later lines attributed to this policy-map
				// class.
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}

}
