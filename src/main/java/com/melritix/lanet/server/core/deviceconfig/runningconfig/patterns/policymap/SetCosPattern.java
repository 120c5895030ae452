/*
 * Records a "set cos N" line in a policy-map class as a CoS marking on that class. The line is
 * checked for context and shape, with an early null return for each check. The digit is then
 * turned into a Cos, and an AddMarkingOp is performed for the policy and class pair. If the number
 * cannot be parsed, the whole line is stored as an unknown feature instead.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Cisco policy-map class level set cos marking
 */
public class SetCosPattern implements IRunningConfigPattern {
	
	/**
	 * Only the single digits 0 through 7 are accepted, so "set cos 8" or a multi-digit value does
	 * not match and the method returns null.
	 */
	private static final String REG_EX =  "^\\s+set\\s+cos\\s+(0|1|2|3|4|5|6|7)$";
	
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(!(context instanceof PolicymapContext)) {
			return null;
		}
		
		Matcher m = PATTERN.matcher(line);
		if(!m.matches()) {
			return null;
		}
		
		String policyName = ((PolicymapContext) context)
				.getPolicy().getName();
		String className = ((PolicymapContext) context).getClassName();
		
		Mapping mapping = new Mapping(policyName, className);

		ChangeOp changeOp;
		int cosValue = 0;
		
		try {
			cosValue = Integer.parseInt(m.group(1).trim());
		} catch(NumberFormatException nfe) {
			// m.group() is the entire matched line, so the unknown feature keeps the original text
			// with its indentation.
			changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(m.group()));
			changer.performChange(changeOp);
			return context;
		}
		// Example: "  set cos 5" gives cosValue 5 and a CosMarking built from Cos 5.
		Cos cos = new Cos(cosValue);

		changeOp = new AddMarkingOp(mapping, new CosMarking(cos));
		changer.performChange(changeOp);
		
		return context;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
}
