/*
 * Parses "match length MIN MAX" inside a route-map entry into a length match on that entry,
 * addressed by its route-map name and sequence. Like the other entry-level patterns, it returns
 * null unless the context state is ROUTE_MAP_ENTRY. A matched line returns the same context so
 * further match and set lines attach to the same entry.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapMatchLengthPattern implements IRunningConfigPattern {

	private static final String REG_EX = 
		"^\\s+match\\s+length\\s+(\\d+)\\s+(\\d+).*$"; // 2 groups
	private static Pattern p = Pattern.compile(REG_EX);
	
	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
			return null;
		}
		RoutemapContext rmContext = (RoutemapContext)context;
		RouteMapEntry entry = rmContext.getRouteMapEntry();
		
		Matcher m = p.matcher(line);
		if (m.matches()) {
			// A value too large for an int makes parseInt throw NumberFormatException, which is
			// not caught here.
			int minLength = Integer.parseInt(m.group(1).trim());
			int maxLength = Integer.parseInt(m.group(2).trim());
			RouteMapMatch match = new RouteMapMatchLength(minLength, maxLength);
			changer.performChange(new AddRouteMapMatchOp(entry.getRouteMapName(), entry.getSequence(),
			    match));
			// Returning the context rather than null keeps the entry open for the following lines.
			return context;
		}
		return null;
	}


	public Pattern getPattern() {
		return p;
	}
}
