/*
 * Parses an indented "match [not] packet length" line that holds a comma-separated list of single
 * lengths or dash ranges, and adds a PacketLengthMatch to the current class-map's class.
 * Unparseable numbers, or a change the changer rejects, fall back to an UnknownMatch of the whole
 * line. matches returns the context when it consumes the line and null otherwise. main prints the
 * regex groups for one sample line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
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

public class MatchPacketLengthPattern implements IRunningConfigPattern {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Group 2 holds the whole list; each item except the last must be followed by a comma,
	 * optionally followed by spaces. " match not packet length 1, 3, 5-7" is accepted, but a
	 * trailing comma is not.
	 */
	private static final String REGEX = "^\\s+match\\s+(not\\s+)?packet\\s+length\\s+((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))$";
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
			// Splitting "1, 3, 5-7" on commas gives "1", " 3" and " 5-7", so each item is trimmed
			// before it is used.
			String[] values = m.group(2).split(",");
			for(String value : values) {
				if(value.contains("-")){
					// Items with a dash are passed whole to EntityUtils.addNumbersToList together
					// with the shared list.
					EntityUtils.addNumbersToList(packetLengths, value.trim());
				}
				else {
					packetLengths.add(Integer.parseInt(value.trim()));
				}
			}

			statement = new PacketLengthMatch(match, packetLengths);
		} catch (NumberFormatException nfe) {
			statement = new UnknownMatch(match, m.group().intern());
		}
		
		try {
			changer.performChange(new AddMatchStatementOp(className, statement));
		} catch (InvalidChangeException ex) {
			// A rejected PacketLengthMatch is retried once as an UnknownMatch. A second rejection
			// propagates to the caller.
			statement = new UnknownMatch(match, m.group().intern());
			changer.performChange(new AddMatchStatementOp(className, statement));
		}

		
		return context;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
	
	/**
	 * The sample run logs every regex group, then splits group 2 on ", " exactly, unlike matches,
	 * which splits on "," and trims.
	 */
	public static void main(String... args) {
		Log4jUtils.configureConsoleAppender();
		
		Matcher matcher;
		
		matcher = PATTERN.matcher(" match not packet length 1, 3, 5-7, 9, 11-13"); 
		if(!matcher.matches()) {
			return;
		}
		for(int index = 0; index <= matcher.groupCount(); index++) {
			LOGGER.info( index + ": " + matcher.group(index) );
		}
		
		String[] values = matcher.group(2).split(", ");
		for(String value : values) {
			if(value.contains("-")){
				List<Integer> numbers = new ArrayList<>();
				EntityUtils.addNumbersToList(numbers, value);
				for(int n : numbers) {
					LOGGER.info(n);
				}
			}
			else {
				LOGGER.info(value);
			}
		}
	}
}
