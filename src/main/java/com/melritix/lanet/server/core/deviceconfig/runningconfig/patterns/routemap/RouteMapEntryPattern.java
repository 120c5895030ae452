/*
 * Opens a route-map entry from a top-level "route-map NAME permit|deny SEQ" line and adds it to
 * the config model unless an entry with that name and sequence already exists. It returns a
 * RoutemapContext holding the entry, which the indented match and set patterns use to attach their
 * lines to it. The incoming context is ignored.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapEntryPattern implements IRunningConfigPattern {

	/**
	 * Text after the sequence number is accepted and dropped. For example, "route-map RM1 deny 20
	 * extra" gives name RM1, permit false and sequence 20.
	 */
	private static final String REG_EX = 
		"^route-map\\s+(\\S+)\\s+(permit|deny)\\s+(\\d+).*$"; // 3 groups
	private static Pattern p = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		Matcher m = p.matcher(line);
		if (m.matches()) {
			String name = new String(m.group(1).trim().intern());
			boolean permit = m.group(2).trim().equals("permit");
			// The digits-only group can still overflow an int, in which case parseInt throws
			// NumberFormatException.
			int sequence = Integer.parseInt(m.group(3).trim());
			RouteMapEntry entry = new RouteMapEntry(name, sequence, permit);

			// Repeated headers for the same name and sequence add nothing. The returned context
			// still holds the entry built here, not the one already in the model.
			if (!changer.getConfigModel().hasRouteMapEntry(name, sequence)) {
				changer.performChange(new AddRouteMapEntryOp(entry));
			}
			return new RoutemapContext(entry);
		}
		return null;
	}

	public Pattern getPattern() {
		return p;
	}
}
