/*
 * Parses an indented "match [not] protocol [attribute] ..." line inside a class-map into an
 * Nbar2ProtocolMatch with two or three whitespace-separated parameters and adds it to the current
 * class through the config changer. If the changer rejects it, the whole line is added again as an
 * UnknownMatch. matches returns the context when the line is consumed and null when it is not. A
 * main method runs sample lines with a null changer.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchNbar2ProtocolPattern implements IRunningConfigPattern {
	private static final Logger LOGGER = LogManager.getLogger();
	
	
	/**
	 * Group 2 takes the optional "attribute " keyword, which is matched but not passed on. Group 3
	 * (and the identical group 4) takes everything after it.
	 */
	private static final String REG_EX = "^\\s+match\\s+(not\\s+)?protocol\\s+(attribute\\s+)?((.*))$";
	private static Pattern pattern = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
			throws InvalidChangeException{
		if (context instanceof ClassmapContext) {
			Matcher m = pattern.matcher(line);
			if (m.matches()) {
				boolean match = false;

				// set match
				if (m.group(1) == null) {
					match = true;
				}

				// For example, "application-group apple-talk-group at-3" splits into three
				// parameters. A lone "at-3" gives one, so the line is not consumed here and null
				// is returned.
				String[] params = m.group(3).trim().split("\\s+");
				if (params.length == 1) {
					return null;
				}
				
				// Only the first three tokens are used; with exactly two, the third argument is an
				// empty string.
				MatchStatement matchStatement = new Nbar2ProtocolMatch(match, params[0], params[1], (params.length == 2) ? "" : params[2]);
				String className = ((ClassmapContext) context).getClazz().getName();
				try {
					changer.performChange(new AddMatchStatementOp(className, matchStatement));
				} catch (NullPointerException npe) {
					LOGGER.info(matchStatement);
					return null;
				} catch (InvalidChangeException e) {
					// The rejected statement is replaced by the whole line as an UnknownMatch and
					// added again. If that second add also fails, the exception reaches the
					// caller.
					matchStatement = new UnknownMatch(match, m.group(0).intern());
					LOGGER.error(e.getMessage(), e);
					changer.performChange(new AddMatchStatementOp(className, matchStatement));
				} 

				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}

	// Test
	public static void main(String... args) throws Exception {
		// Every call passes a null changer, so each parsed statement is only logged. The last line
		// has one parameter and returns before any change is attempted.
		MatchNbar2ProtocolPattern pattern = new MatchNbar2ProtocolPattern();
		com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class("BJ_class", null, null);
		
		String line = " match not protocol attribute application-group apple-talk-group at-3";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match not protocol application-group apple-talk-group at-3";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match protocol attribute application-group apple-talk-group at-3";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match protocol application-group apple-talk-group at-3";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match not protocol attribute application-group apple-talk-group";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match not protocol application-group apple-talk-group";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match protocol attribute application-group apple-talk-group";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match protocol application-group apple-talk-group";
		pattern.matches(line, null, new ClassmapContext(clazz));
		line = " match protocol at-3";
		pattern.matches(line, null, new ClassmapContext(clazz));
	}
}
