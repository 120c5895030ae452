/*
 * Parses a class-map header that may carry a "type X" token, reads match-all or match-any and the
 * name, and builds a Class without a type. The type token is matched but its value is not used.
 * Unless the name is class-default, an AddClassOp is applied; the returned ClassmapContext routes
 * later match lines to this class, and null means the line did not match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassmapPattern implements IRunningConfigPattern {

	/**
	 * Group 1 is match-all, group 2 match-any and group 3 the name, a single token of up to 40
	 * printable characters; the type token is not captured.
	 */
	private final static String REG_EX = "^class-map(?:\\s+type\\s+(?:\\S+))?(?:(\\s+match-all)|(\\s+match-any))?(\\s+[\\x21-\\x7e]{1,40})$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		Matcher matcher = PATTERN.matcher(line);
		if (matcher.matches()) {
			MatchInfo matchOperator = MatchInfo.MATCH_ALL;
			if (matcher.group(2) != null) {
				matchOperator = MatchInfo.MATCH_ANY;
			}
			// Trimmed to drop the leading whitespace that group 3 includes, and interned so equal
			// class names share one string instance.
			String name = new String(matcher.group(3).trim()).intern();
			Class classmap = new Class(name, "", matchOperator);
			if (!name.equals("class-default")) {
				changer.performChange(new AddClassOp(classmap));
			}
			return new ClassmapContext(classmap);
		}
		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}

}
