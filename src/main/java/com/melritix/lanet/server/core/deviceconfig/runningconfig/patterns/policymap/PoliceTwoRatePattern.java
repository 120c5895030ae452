/*
 * Parses one indented police line giving a committed rate in bits per second, with optional normal
 * burst, peak rate and excess burst, inside a policy-map class. matches returns null unless the
 * context is a PolicymapContext and the whole line matches. Otherwise it builds a bps-based
 * Policing with up to three actions and applies it as a ChangePolicingOp for the context's policy
 * and class. When parsing throws, the raw line is recorded as an unknown feature instead.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoliceTwoRatePattern implements IRunningConfigPattern {
	private static final String ACTIONS = "(?:drop|set-clp-transmit|set-discard-class-transmit|set-dscp-transmit\\s+(?:[A-Za-z0-9-]+)|set-frde-transmit|set-mpls-exp-imposition-transmit\\s+\\d|set-mpls-exp-topmost-transmit\\s+\\d|set-prec-transmit\\s+\\d|set-qos-transmit\\s+\\d+|transmit)";

	/**
	 * The cir and bc keywords are optional, but pir and be each need their keyword and no ms
	 * suffix is allowed. '  police cir 8000 bc 1500 pir 16000 be 3000 exceed-action drop' yields
	 * groups 8000, 1500, 16000, 3000, null, ' exceed-action drop', null, while '  police 8000 1500
	 * 3000' does not match.
	 */
	private static final String REG_EX = "^\\s+police(?:\\s+cir)?\\s+(\\d+)(?:(?:\\s+bc)?\\s+(\\d+))?(?:\\s+pir\\s+(\\d+))?(?:\\s+be\\s+(\\d+))?" + //$NON-NLS-1$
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
			long cirBps = Long.parseLong(matcher.group(1).trim());
			Long burstNormal = matcher.group(2) == null ? null : Long.parseLong(matcher.group(2).trim());
			Long pirBps = matcher.group(3) == null ? null : Long.parseLong(matcher.group(3).trim());
			// Without a pir value the peak unit stays null rather than BPS.
			Policing.RateUnit pirBpsRateUnit = pirBps == null ? null : Policing.RateUnit.BPS;
			Long burstMax = matcher.group(4) == null ? null : Long.parseLong(matcher.group(4).trim());
			// Each action group keeps its keyword and leading space, or is null when that action
			// is absent.
			PolicingAction conform = ACTION_PATTERN.createPolicingAction(matcher.group(5));
			PolicingAction exceed = ACTION_PATTERN.createPolicingAction(matcher.group(6));
			PolicingAction violate = ACTION_PATTERN.createPolicingAction(matcher.group(7));

			Policing policing = new Policing(cirBps, Policing.RateUnit.BPS, pirBps, pirBpsRateUnit, burstNormal, null, burstMax,
					null, null, null, conform, exceed, violate);

			// compute a changer
			changeOp = new ChangePolicingOp(new Mapping(policyName, className), policing);

		} catch (Exception e) {
			// Unparseable values: keep the line as an unknown feature
			changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(matcher.group())));
		}

		// Any exception during parsing, such as a digit run beyond the long range, is caught
		// above, but an InvalidChangeException from performChange propagates. Returning the same
		// context keeps later lines in this policy-map class.
		changer.performChange(changeOp);
		return context;
	}

}
