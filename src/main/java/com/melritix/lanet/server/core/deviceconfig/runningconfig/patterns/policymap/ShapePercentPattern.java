/*
 * Turns an indented shaping line that gives its rate as a percent into a shaping change on the
 * current policy-map class. matches acts only when the context is a PolicymapContext and the whole
 * line fits PATTERN. It then takes the shaping type from whichever alternative matched, reads the
 * rate, up to two millisecond values and an optional signed offset, and passes a ChangeShapingOp
 * keyed by policy and class name to the changer. A matched line returns the same context, so later
 * lines stay in that class; any other line returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShapePercentPattern implements IRunningConfigPattern {

	/**
	 * Groups 1 and 2 mark average or peak, group 3 is the rate, groups 4 and 5 are the millisecond
	 * values in the order written, and group 6 is the offset. For example, "  shape average
	 * percent 20 10 ms 5 ms" gives rate 20, burstTime 10 and excessBurstTime 5.
	 */
	private static final String REG_EX = 
		"^\\s+shape\\s+(?:(average)|(peak))\\s+percent\\s+(\\d+)(?:\\s+(\\d+)\\s+ms)?(?:\\s+(\\d+)\\s+ms)?(?:\\s+account\\s+user-defined\\s+(-?\\d+))?$"; // 6 groups

	private static final Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {			
		Shaping.RateUnit rateUnit = Shaping.RateUnit.PERCENT;
		// This pattern never sets the two size-based burst fields, so they reach Shaping as null.
		Long burstSize = null;
		Long excessBurstSize = null;
		Integer burstTime = null;
		Integer excessBurstTime = null;

		if (context instanceof PolicymapContext) {
			Matcher m = PATTERN.matcher(line);
			if (m.matches()) {
				Shaping.Type type;
				// The alternation guarantees that exactly one of groups 1 and 2 took part, so a
				// null group 1 means peak.
				if (m.group(1) != null) {
					type = Shaping.Type.AVERAGE;
				} else {
					type = Shaping.Type.PEAK;
				}
				// Only digits reach this call, so parsing fails only on a value too large for a
				// long.
				long rate = Long.parseLong(m.group(3));
				if (m.group(4) != null) {
					// When only one "ms" value is present it is stored as the burst time, and the
					// excess time stays null.
					burstTime = new Integer(m.group(4).trim());
				}
				if (m.group(5) != null) {
					excessBurstTime = new Integer(m.group(5).trim());
				}
				// The pattern allows a leading minus sign here, so the offset may be negative.
				Integer userDefinedOffset = m.group(6) !=null ? Integer.valueOf(m.group(6)) : null;

				String policyName = ((PolicymapContext)context).getPolicy().getName();
				String className = ((PolicymapContext)context).getClassName();

				changer.performChange(
						new ChangeShapingOp(
								new Mapping(policyName, className),
								new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset)
						)
				);
				return context;
			}
		}
		return null;
	}
	public Pattern getPattern() {
		return PATTERN;
	}
}
