/*
 * Parses a "class-map" header line from a running config, builds a Class entity from its name,
 * match operator and type, and returns the context that the following lines belong to. When
 * UnsupportedClassMaps rejects the type, the line gets an UnsupportedClassMapContext and nothing
 * is added. Otherwise it gets a ClassmapContext, and an AddClassOp is applied through the
 * ConfigChanger first unless the name is class-default or a type-queuing class. A null return
 * means the line is not a class-map header.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.UnsupportedClassMapContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.UnsupportedClassMaps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class-map type queuing c-q-default-custom<br>
 * class-map conform-color-in
 * class-map exceed-color-in
 */
public class ClassMapPatternV2 implements IRunningConfigPattern {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Because this alternative has no leading whitespace, a spaced line such as "class-map
	 * conform-color-in" is matched by GROUP_2 instead, and group 5 then holds " conform-color-in".
	 */
	private final static String GROUP_1 = "(?:conform-color-(?:in|out)|exceed-color-(?:in|out)).*";
	private final static String TYPES = "(?:\\s+type\\s+(qos|queuing|control-plane|network-qos))?";
	private final static String MATCH = "(?:(\\s+match-all)|(\\s+match-any))?";
	/**
	 * Group 1 is everything after "class-map", group 2 the type keyword, group 3 match-all, group
	 * 4 match-any and group 5 the name, which is the last token of 1 to 40 printable non-space
	 * characters.
	 */
	private final static String GROUP_2 = "(?:" + TYPES + MATCH + "(\\s+[\\x21-\\x7e]{1,40}))";
	private final static String REG_EX = "^class-map("+ GROUP_1 + "|" + GROUP_2 + ")$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);	


	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
			throws InvalidChangeException {
		Matcher matcher = PATTERN.matcher(line);
		if (!matcher.matches()) {
			return null;
		}
		// Match-all is the default when no operator is written; only an explicit match-any changes
		// it.
		MatchInfo matchOperator = MatchInfo.MATCH_ALL;
		if (matcher.group(4) != null) {
			matchOperator = MatchInfo.MATCH_ANY;
		}
		String name = new String(matcher.group(5).trim()).intern();
		// The first pass uses the whole remainder as the type, so UnsupportedClassMaps sees the
		// full text before the keyword is extracted: "type qos match-all hello-world" for the
		// first main sample, or just "hello" for "class-map hello".
		String type = matcher.group(1).trim();
		Class classMap = new Class(name, "",  matchOperator, type);
		if( UnsupportedClassMaps.isUnsupportedClassMap( type ) ) {
			return new UnsupportedClassMapContext( classMap ) ;
		}
		

		// When an explicit type keyword is present, the entity is rebuilt with only that keyword,
		// e.g. "qos", and checked again.
		if (matcher.group(2) != null) {
			type = matcher.group(2).trim();
			classMap = new Class(name, "",  matchOperator, type);
			if( UnsupportedClassMaps.isUnsupportedClassMap( type ) ) {
				return new UnsupportedClassMapContext( classMap ) ;
			}
		}

		// class-default and type-queuing classes still get a ClassmapContext for their match
		// lines, but they are not added as classes.
		if (!name.equals("class-default")) {
			if (!ClassMapTypeQueuings.isTypeQueuingClass(name)) {
				changer.performChange(new AddClassOp(classMap));
			}
		}

		return new ClassmapContext(classMap);
	}

	public Pattern getPattern() {
		return PATTERN;
	}

	/**
	 * Logs every capture group for three sample lines, so the group numbers can be checked after
	 * REG_EX is edited.
	 */
	public static void main(String... args) {
		Log4jUtils.configureConsoleAppender();
		Matcher matcher = PATTERN.matcher("class-map type qos match-all hello-world");
		if (matcher.matches()) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				LOGGER.info(i + ": " + matcher.group(i));
			}
		}

		matcher = PATTERN.matcher("class-map type control-plane match-any hello-world");
		if (matcher.matches()) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				LOGGER.info(i + ": " + matcher.group(i));
			}
		}
		matcher = PATTERN.matcher("class-map conform-color-in");
		if (matcher.matches()) {
			for (int i = 0; i <= matcher.groupCount(); i++) {
				LOGGER.info(i + ": " + matcher.group(i));
			}
		}


	}

}
