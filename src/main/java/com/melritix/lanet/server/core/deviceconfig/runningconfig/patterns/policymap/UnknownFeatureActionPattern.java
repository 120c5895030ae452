/*
 * Records any indented policy-map action line that starts with one of the listed keywords as an
 * unknown feature on the current policy/class mapping, storing the full line text. It acts only in
 * a PolicymapContext. If the line matches and a class name is set, the feature is added and the
 * context is kept. If the line matches but no class name is set, or the line does not match, a
 * NoneContext is returned. Outside a policy-map context it returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.NoneContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnknownFeatureActionPattern implements IRunningConfigPattern {

	private static final String REG_EX = 
		"^\\s+(bandwidth|compression|compress|drop|netflow-sampler|police|conform-action|exceed-action|violate-action|priority|queue-limit|random-detect|service-policy|set|shape|account)(.*)$";  
	// if you add something, recheck priority of this pattern.

	private static Pattern p = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {		
		if (context instanceof PolicymapContext) {
			Matcher m = p.matcher(line);
			// Both names are read before the match test, so these getters run for every line seen
			// in a policy-map context.
			String policyName = ((PolicymapContext)context).getPolicy().getName();
			String className = ((PolicymapContext)context).getClassName();

			if (m.matches()) {
				if (className != null) {
					changer.performChange(
							new AddUnknownFeatureOp(
								new Mapping(policyName, className),
								new UnknownFeature(new String(m.group(0)))
							)
					);
					return context;
				}
				// A matching action that has no enclosing class is not recorded.
				return new NoneContext();
			}
			// A non-matching line inside a policy map yields a NoneContext rather than null,
			// unlike a line seen in any other context.
			return new NoneContext();
		}
		return null;
	}

	public Pattern getPattern() {
		return p;
	}
}
