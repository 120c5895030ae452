/*
 * Parses "match [not] cos" with a comma list of values and ranges, such as "1, 3, 5-7", inside a
 * class-map, and adds a CosMatch to the class held by the current ClassmapContext. Plain values
 * are parsed directly, and ranges are handed to EntityUtils.addNumbersToList. A parse failure or a
 * rejected change falls back to an UnknownMatch holding the raw line, so a matched line is still
 * recorded as long as that fallback change is accepted.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * match cos 3-5, 7
 */
public class MatchCosPatternV2 implements IRunningConfigPattern {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Group 2 is the whole list; groups 3 to 6 are parts of it and are not read by matches. Items
	 * are digits or digits-digits, and commas may be followed by spaces but not preceded by them.
	 */
	private static final String VALUES = "((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))";

	private static final String REGEX = "^\\s+match"
			+ "\\s+(not\\s+)?cos"
			+ "\\s+" + VALUES
			+ "$";

	private static final Pattern PATTERN = Pattern.compile(REGEX);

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
		if (matcher.group(1) == null) {
			match = true;
		}
		List<Integer> cosValues = new ArrayList<Integer>();

		// Splitting on "," leaves leading spaces, so "1, 3, 5-7" becomes "1", " 3" and " 5-7";
		// this is why each item is trimmed below.
		String[] values = matcher.group(2).split(",");
		MatchStatement m;
		try {
			for (String value : values) {
				if (value.contains("-")) {
					EntityUtils.addNumbersToList(cosValues, value.trim());
				} else {
					cosValues.add(Integer.parseInt(value.trim()));
				}
			}
			// The size is checked after the ranges are added, so it counts values contributed
			// rather than comma items; a single value keeps the space-separated form, and more
			// than one uses commas.
			if (cosValues.size() == 1) {
				m = new CosMatch(match, cosValues, ListType.SPACE_SEPARATED);
			} else {
				m = new CosMatch(match, cosValues, ListType.COMMA_SEPARATED);
			}
		} catch (NumberFormatException nfe) {
			m = new UnknownMatch(match, matcher.group().intern());
		}

		String className = ((ClassmapContext) context).getClazz().getName();
		// If the change is rejected, the raw line is retried as an UnknownMatch; an exception from
		// that second attempt propagates to the caller.
		try {
			changer.performChange(new AddMatchStatementOp( className, m));
		}
		catch(InvalidChangeException e) {
			m = new UnknownMatch(match, matcher.group().intern());
			changer.performChange(new AddMatchStatementOp( className, m));
		}
		return context;
	}


	public Pattern getPattern() {
		return PATTERN;
	}

	/**
	 * Logs every group of a sample line, then each plain value and the numbers produced for each
	 * range.
	 */
	public static void main(String... args) {
		Log4jUtils.configureConsoleAppender();
		Matcher matcher = PATTERN.matcher(" match cos 1, 3, 5-7, 9, 11-13");
		if(!matcher.matches()) {
			return;
		}
		int i;
		for (i = 0; i <= matcher.groupCount(); i++) {
			LOGGER.info(i + ": " + matcher.group(i));
		}
		// Splits on ", " so that items carry no leading space for this sample line, and ranges are
		// passed untrimmed.
		String[] values = matcher.group(2).split(", ");
		for (String value : values) {
			if (value.contains("-")) {
				List<Integer> numbers = new ArrayList<Integer>();
				EntityUtils.addNumbersToList(numbers, value);
				for (int n : numbers) {
					LOGGER.info(n);
				}
			} else {
				LOGGER.info(value);
			}
		}

	}

}
