/*
 * Parses "match [not] class-map NAME" lines inside a class-map, letting one class reference
 * another, and adds a ClassMatch to the class held by the current ClassmapContext. The referenced
 * name is not checked against known classes here. The same context is returned so that later match
 * lines stay in this class.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchClassmapPattern implements IRunningConfigPattern {

	/**
	 * Group 2 takes everything after "class-map", including inner spaces, so "match class-map a b"
	 * yields the name "a b".
	 */
	private final static String REG_EX = "^\\s+match\\s+(not\\s+)?class-map\\s+(.+)$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof ClassmapContext) {
			Matcher matcher = PATTERN.matcher(line);
			if (matcher.matches()) {
				// Stays false only when "not" is present; a plain match line sets it to true.
				boolean match = false;
				if (matcher.group(1) == null) {
					match = true;
				}
				// Trimmed to drop trailing spaces and interned so that equal names share one
				// string.
				String classmapName = new String(matcher.group(2).trim()).intern();
				MatchStatement m = new ClassMatch(match, classmapName);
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
