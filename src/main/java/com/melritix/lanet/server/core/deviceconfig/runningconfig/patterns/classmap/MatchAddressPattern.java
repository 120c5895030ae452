/*
 * Parses "match [not] source-address mac X" or "match [not] destination-address mac X" inside a
 * class-map into a SourceMacAddressMatch or DestinationMacAddressMatch. The statement is added to
 * the class named by the current ClassmapContext. The MacAddress constructor validates the address
 * text before any change is made.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchAddressPattern implements IRunningConfigPattern {

	/**
	 * Group 1 is "not", group 2 source-address, group 3 destination-address and group 4 the raw
	 * address, which may include trailing spaces and is therefore trimmed.
	 */
	private final static String REG_EX = "^\\s+match\\s+(not\\s+)?(?:(source-address)|(destination-address))\\s+mac\\s+(.+)$";
	private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof ClassmapContext) {
			Matcher matcher = PATTERN.matcher(line);
			if (matcher.matches()) {
				boolean match = false;
				if (matcher.group(1) == null) {
					match = true;
				}
				MacAddress mac = null;
				// If MacAddress rejects the text, the line is reported as unmatched and no change
				// is made; access-group and cos lines instead fall back to UnknownMatch.
				try {
					mac = new MacAddress(matcher.group(4).trim());
				} catch (IllegalArgumentException iae) {
					return null;
				}
				MatchStatement m;
				if (matcher.group(2) != null) {
					m = new SourceMacAddressMatch(match, mac);
				} else {
					m = new DestinationMacAddressMatch(match, mac);
				}
				String className = ((ClassmapContext) context).getClazz().getName();
				changer.performChange(new AddMatchStatementOp(className, m));
				// The same context is returned so that following match lines still attach to this
				// class.
				return context;
			}
		}
		return null;

	}

	public Pattern getPattern() {
		return PATTERN;
	}

}
