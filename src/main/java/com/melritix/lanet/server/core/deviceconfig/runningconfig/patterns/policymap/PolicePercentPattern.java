/*
 * Parses one indented police line whose committed rate, and optional peak rate, are percentages,
 * inside a policy-map class. matches returns null unless the context is a PolicymapContext and the
 * whole line matches. It then reads the rates, optional millisecond burst times and up to three
 * actions, and applies a percent-based Policing as a ChangePolicingOp for the context's policy and
 * class. When parsing throws, the raw line is recorded as an unknown feature of that mapping
 * instead.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicePercentPattern implements IRunningConfigPattern {
	/**
	 * Action alternatives for all three action groups: set-dscp-transmit takes a word or number,
	 * the mpls-exp and prec variants take one digit, and set-qos-transmit takes any digit run.
	 */
	private static final String ACTIONS = "(?:drop|set-clp-transmit|set-discard-class-transmit|set-dscp-transmit\\s+(?:[A-Za-z0-9-]+)|set-frde-transmit|set-mpls-exp-imposition-transmit\\s+\\d|set-mpls-exp-topmost-transmit\\s+\\d|set-prec-transmit\\s+\\d|set-qos-transmit\\s+\\d+|transmit)";

	/**
	 * Actions must appear in conform, exceed, violate order, and the bc and be keywords are
	 * optional but ms is not. For '  police cir percent 10 bc 20 ms pir percent 30 be 40 ms
	 * violate-action drop', groups 1 to 4 are 10, 20, 30, 40, groups 5 and 6 are null and group 7
	 * is ' violate-action drop'.
	 */
	private static final String REG_EX = "^\\s+police\\s+cir\\s+percent\\s+(\\d+)(?:(?:\\s+bc)?\\s+(\\d+)\\s+ms)?(?:\\s+pir\\s+percent\\s+(\\d+))?(?:(?:\\s+be)?\\s+(\\d+)\\s+ms)?" + //$NON-NLS-1$
			"(\\s+conform-action\\s+"+ACTIONS+")?(\\s+exceed-action\\s+"+ACTIONS+")?(\\s+violate-action\\s+"+ACTIONS+")?$"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final Pattern PATTERN = Pattern.compile(REG_EX);

	private static final PoliceActionPattern ACTION_PATTERN = new PoliceActionPattern();

	public Pattern getPattern() {
		return PATTERN;
	}

	@Override
	public IRunningConfigContext matches(final String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (!(context instanceof PolicymapContext)) {
			return null;
		}

		final Matcher matcher = PATTERN.matcher(line);
		if (!matcher.matches()) {
			return null;
		}
		ChangeOp changeOp;
		String policyName = ((PolicymapContext) context).getPolicy().getName();
		String className = ((PolicymapContext) context).getClassName();

		try {
			// parse values
			long cirBps = Long.parseLong(matcher.group(1));
			// Burst times are parsed as int, so a digit run beyond the int range throws
			// NumberFormatException and the line falls back to an unknown feature.
			Integer burstTime = matcher.group(2) == null ? null : Integer.parseInt(matcher.group(2).trim());
			Long pirBps = matcher.group(3) == null ? null : Long.parseLong(matcher.group(3));
			Integer excessBurstTime = matcher.group(4) == null ? null : Integer.parseInt(matcher.group(4).trim());
			// Each action group keeps its keyword and leading space, or is null when that action
			// is absent.
			PolicingAction conform = ACTION_PATTERN.createPolicingAction(matcher.group(5));
			PolicingAction exceed = ACTION_PATTERN.createPolicingAction(matcher.group(6));
			PolicingAction violate = ACTION_PATTERN.createPolicingAction(matcher.group(7));

			Policing policing = new Policing(cirBps, Policing.RateUnit.PERCENT, pirBps, Policing.RateUnit.PERCENT, null, null, burstTime,
					excessBurstTime, conform, exceed, violate);

			// compute a changer
			changeOp = new ChangePolicingOp(new Mapping(policyName, className), policing);

		} catch (NumberFormatException | ParseException e) {
			// Unparseable values: keep the line as an unknown feature
			changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(matcher.group())));
		}

		// An InvalidChangeException from performChange is not caught and propagates, and returning
		// the same context keeps later lines in this policy-map class.
		changer.performChange(changeOp);
		return context;
	}

}
