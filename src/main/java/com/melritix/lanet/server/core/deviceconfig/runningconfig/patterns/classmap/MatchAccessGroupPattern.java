/*
 * Parses "match [not] access-group" lines inside a class-map and adds the resulting match
 * statement to the class held by the current ClassmapContext. A named list becomes an
 * AccessGroupNameMatch and a numbered one an AccessGroupNumberMatch. A number that does not fit an
 * int becomes an UnknownMatch carrying the raw line. Returning the same context keeps later lines
 * in this class; null means the line was not consumed.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchAccessGroupPattern implements IRunningConfigPattern {

	private final static String REG_EX = "^\\s+match\\s+(not\\s+)?access-group\\s+(?:name\\s+([\\x21-\\x7e]{1,40})|(\\d+))$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

		// Outside a class-map context these lines are never recognised, even when the text
		// matches.
		if (context instanceof ClassmapContext) {
			Matcher matcher = PATTERN.matcher(line);

			if (matcher.matches()) {
				// match is true for a plain match and false when "not" is present, so "match not
				// access-group 101" gives false.
				boolean match = false;
				if (matcher.group(1) == null) {
					match = true;
				}
				MatchStatement m;
				if (matcher.group(2) != null) {
					String aclName = new String(matcher.group(2)).intern();
					m = new AccessGroupNameMatch(match, aclName);
				} else {
					try {
						// \d+ can exceed int range, e.g. "99999999999", so parseInt may throw, and
						// in that case the whole line is kept instead.
						m = new AccessGroupNumberMatch(match, Integer.parseInt(matcher.group(3)));
					} catch (java.lang.NumberFormatException nfe) {
						String unknown = new String(matcher.group(0));
						m = new UnknownMatch(match, unknown);
					}
				}
				String className = ((ClassmapContext) context).getClazz().getName();
				changer.performChange(new AddMatchStatementOp(className, m));
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}

}
