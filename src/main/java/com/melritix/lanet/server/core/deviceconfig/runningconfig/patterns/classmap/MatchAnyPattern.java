/*
 * Recognises the bare "match any" line inside a class-map and adds an AnyMatch to the class named
 * by the current ClassmapContext, then returns that context. Any other text, or any line outside a
 * class-map, yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AnyMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchAnyPattern implements IRunningConfigPattern {

	/**
	 * There is no "not" option and no trailing text is allowed, so "match not any" and "match any
	 * extra" do not match here.
	 */
	private final static String REG_EX = "^\\s+match\\s+(any)$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof ClassmapContext) {
			Matcher matcher = PATTERN.matcher(line);
			if (matcher.matches()) {
				MatchStatement m = new AnyMatch();
				// The class is found by the name held in the context, so the statement goes to the
				// class whose header produced this context.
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
