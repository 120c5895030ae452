/*
 * Parses "match [not] cos" followed by one to four single-digit values separated by spaces, inside
 * a class-map. The result is a CosMatch with SPACE_SEPARATED list type, added to the class held by
 * the current ClassmapContext. If parsing fails, the raw line is stored as an UnknownMatch
 * instead, so the line is still recorded.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchCosPattern implements IRunningConfigPattern {

	/**
	 * Group 2 is the first digit, and groups 3 to 5 are optional further digits with their leading
	 * whitespace; a two-digit value such as 10, or a fifth value, leaves the line unmatched here.
	 */
	private final static String REG_EX = "^\\s+match\\s+(not\\s+)?cos\\s+(\\d)(\\s+\\d)?(\\s+\\d)?(\\s+\\d)?$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (!(context instanceof ClassmapContext)) {
			return null;
		}
		Matcher matcher = PATTERN.matcher(line);
		if (!matcher.matches()) {
			return null;
		}
		boolean match = false;
		// match is false only for "match not cos".
		if (matcher.group(1) == null) {
			match = true;
		}
		List<Integer> cosValues = new ArrayList<Integer>();
		MatchStatement m;
		try {
			// The calls run in group order, so values keep their line order: "match cos 1 3 5"
			// gives [1, 3, 5]. Groups that are absent are null and are skipped.
			addCos(matcher.group(2), cosValues);
			addCos(matcher.group(3), cosValues);
			addCos(matcher.group(4), cosValues);
			addCos(matcher.group(5), cosValues);
			m = new CosMatch(match, cosValues, ListType.SPACE_SEPARATED);
		} catch (NumberFormatException nfe) {
			m = new UnknownMatch(match, new String(matcher.group(0)));
		}
		String className = ((ClassmapContext) context).getClazz().getName();
		changer.performChange(new AddMatchStatementOp(className, m));
		return context;

	}

	/**
	 * Skips a null group and trims because groups 3 to 5 start with whitespace; a parse failure
	 * propagates to the caller's catch.
	 */
	private void addCos(String cosValue, List<Integer> cosValues) throws NumberFormatException {
		if (cosValue != null) {
			Integer cos = Integer.parseInt(cosValue.trim());
			cosValues.add(cos);
		}
	}

	public Pattern getPattern() {
		return PATTERN;
	}

}
