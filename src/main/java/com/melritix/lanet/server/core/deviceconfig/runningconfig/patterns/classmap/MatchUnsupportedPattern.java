/*
 * Accepts any indented line starting with "match" inside a class map and records it verbatim,
 * indentation included, as an UnknownMatch on the current class through the ConfigChanger. It
 * returns the class-map context; other contexts and non-matching lines yield null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchUnsupportedPattern implements IRunningConfigPattern {
	/**
	 * Group 1 takes "not" only when whitespace or the line end follows, so " match nothing" leaves
	 * it unset, gives match true and puts " nothing" in group 2.
	 */
	private static final String REG_EX = "^\\s+match(\\s+not(?=\\s|$))?(.*)$";

	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (!(context instanceof ClassmapContext)) {
			return null;
		}

		Matcher m = PATTERN.matcher(line);
		if (m.matches()) {
			boolean match = false;
			if (m.group(1) == null) {
				match = true;
			}
			String matchString = m.group(0);

			// This is a trimmed, case-insensitive compare against this one text, and returning
			// null leaves the line unrecorded by this pattern.
			if (matchString.trim().equalsIgnoreCase("match protocol N/A")) {
				return null;
				// to avoid generation of unsupported items
			}

			MatchStatement matchStatement = new UnknownMatch(match, matchString);

			String className = ((ClassmapContext) context).getClazz().getName();
			// A rejected change is not retried, and its InvalidChangeException propagates.
			changer.performChange(new AddMatchStatementOp(className, matchStatement));

			return context;
		}

		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
}
