/*
 * Parses an indented "match [no] protocol http" line in a class map into an HttpProtocolMatch and
 * adds it to the current class through the ConfigChanger. The traffic type is MIME, HOST or URL,
 * chosen by the keyword that matched, and the test string is the text after that keyword. A
 * rejected change is retried once as an UnknownMatch holding the full line. The class-map context
 * is returned; a non-class-map context or a non-matching line yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cisco config model for HTTP protocol
 * match protocol http {url string|host string|mime MIME-type}
 **/
public class MatchProtocolHttpPattern implements IRunningConfigPattern {
	/**
	 * Group 1 is the optional "no", group 2 a quoted MIME type with its quotes, group 3 the host
	 * text and group 4 the URL text. The alternatives exclude each other, so at most one of groups
	 * 2 to 4 is set, and a bare "match protocol http" does not match because one keyword is
	 * required.
	 */
	private static final String REG_EX = "^\\s+match\\s+(no\\s+)?protocol\\s+http\\s*+(?:(?:(?:mime\\s*)+(\".+\"))|(?:(?:host\\s*)+(.+))|(?:(?:url\\s*)+(.+)))$";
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
			String testString = "";
			HttpProtocolMatch.HttpTrafficType trafficType = HttpProtocolMatch.HttpTrafficType.URL; // default { URL | Host | MIME }
			if (m.group(2) != null) {
				trafficType = HttpProtocolMatch.HttpTrafficType.MIME;
				testString = new String(m.group(2).trim().intern());
			}
			String host = "";
			if (m.group(3) != null) {
				trafficType = HttpProtocolMatch.HttpTrafficType.HOST;
				testString = new String(m.group(3).trim().intern());
			}
			String mimetype = "";
			if (m.group(4) != null) {
				trafficType = HttpProtocolMatch.HttpTrafficType.URL;
				testString = new String(m.group(4).trim().intern());
			}

			MatchStatement matchStatement = new HttpProtocolMatch(match, trafficType, testString);

			String className = ((ClassmapContext) context).getClazz().getName();
			try {
				changer.performChange(new AddMatchStatementOp(className, matchStatement));
			} catch (InvalidChangeException ex) {
				// add an unknown match if the change is rejected
				matchStatement = new UnknownMatch(match, new String(m.group(0)));
				changer.performChange(new AddMatchStatementOp(className, matchStatement));
			}

			return context;
		}

		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
}
