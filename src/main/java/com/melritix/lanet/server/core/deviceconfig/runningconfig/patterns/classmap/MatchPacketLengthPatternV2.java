/*
 * Parses an indented "match [not] packet length" line carrying a "min N" bound, a "max N" bound,
 * or "min N max N", and adds a PacketLengthMatch tagged with the matching PacketLengthType to the
 * current class-map's class. matches chooses the type from which regex groups captured, and falls
 * back to an UnknownMatch of the whole line when a number does not parse or the changer rejects
 * the statement. It returns the context when the line is consumed and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchPacketLengthPatternV2 implements IRunningConfigPattern {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * MIN and MAX each capture one number. They appear twice in REGEX, so each use adds its own
	 * group.
	 */
	private static final String MIN = "\\s+min\\s+(\\d+)";
	private static final String MAX = "\\s+max\\s+(\\d+)";

	/**
	 * The alternation gives five groups: group 2 for min alone, group 3 for max alone, and groups
	 * 4 and 5 for min followed by max. "max 200 min 100" in that order does not match.
	 */
	private static final String REGEX = "^\\s+match\\s+(not\\s+)?packet\\s+length"
			+ "(?:" + MIN + "|" + MAX + "|" + MIN + MAX + ")$";
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
			throws InvalidChangeException {
		if (!(context instanceof ClassmapContext)) {
			return null;
		}
		Matcher m = PATTERN.matcher(line);
		if (!m.matches()) {
			return null;
		}

		// set match
		boolean match = false;
		if (m.group(1) == null) {
			match = true;
		}

		String className = ((ClassmapContext) context).getClazz().getName();
		
		MatchStatement statement;
		try {
			List<Integer> packetLengths = new ArrayList<>();
			PacketLengthMatch.PacketLengthType type;
			// "min 100" sets only group 2, giving [100] and MIN; "max 100" gives [100] and MAX.
			if (m.group(2) != null && m.group(3) == null) {
				Integer min = Integer.parseInt(m.group(2));
				packetLengths.add(min);
				type = PacketLengthMatch.PacketLengthType.MIN;
			} else if (m.group(3) != null && m.group(2) == null) {
				Integer max = Integer.parseInt(m.group(3));
				packetLengths.add(max);
				type = PacketLengthMatch.PacketLengthType.MAX;
			} else {
				// This branch is reached only for the combined form, which fills groups 4 and 5.
				// "min 100 max 200" yields [100, 200], min first, with MIN_AND_MAX.
				Integer min = Integer.parseInt(m.group(4));
				Integer max = Integer.parseInt(m.group(5));
				packetLengths.add(min);
				packetLengths.add(max);
				type = PacketLengthMatch.PacketLengthType.MIN_AND_MAX;
			}

			statement = new PacketLengthMatch(match, packetLengths, type);
		} catch (NumberFormatException nfe) {
			// Numbers too large for int make parseInt throw, and the line is then kept as an
			// UnknownMatch.
			statement = new UnknownMatch(match, m.group());
		}
		
		try {
			changer.performChange(new AddMatchStatementOp(className, statement));
		} catch (InvalidChangeException ex) {
			// A rejected statement is retried once as an UnknownMatch; a second rejection reaches
			// the caller.
			statement = new UnknownMatch(match, m.group());
			changer.performChange(new AddMatchStatementOp(className, statement));
		}

		
		return context;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
	
	/**
	 * Logs every group for three sample lines covering the combined, min-only and negated max-only
	 * forms, and stops at the first sample that fails to match.
	 */
	public static void main(String... args) {
		Log4jUtils.configureConsoleAppender();
		
		Matcher matcher;
		
		matcher = PATTERN.matcher(" match packet length min 100 max 200"); 
		if (!matcher.matches()) {
			return;
		}
		for(int index = 0; index <= matcher.groupCount(); index++) {
			LOGGER.info( index + ": " + matcher.group(index) );
		}

		LOGGER.info("");

		matcher = PATTERN.matcher(" match packet length min 100");
		if (!matcher.matches()) {
			return;
		}
		for(int index = 0; index <= matcher.groupCount(); index++) {
			LOGGER.info( index + ": " + matcher.group(index) );
		}

		LOGGER.info("");

		matcher = PATTERN.matcher(" match not packet length max 100");
		if (!matcher.matches()) {
			return;
		}
		for(int index = 0; index <= matcher.groupCount(); index++) {
			LOGGER.info( index + ": " + matcher.group(index) );
		}
	}
}
