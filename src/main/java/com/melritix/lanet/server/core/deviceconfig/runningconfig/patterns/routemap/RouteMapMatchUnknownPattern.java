/*
 * Catch-all for indented "match" lines inside a route-map entry. It stores everything after the
 * keyword as an unknown match on the entry, addressed by route-map name and sequence. It acts only
 * in the ROUTE_MAP_ENTRY state. Unlike the address and length patterns, it returns null even after
 * recording a line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchUnknown;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapMatchUnknownPattern implements IRunningConfigPattern {

	private static final String REG_EX = 
		"^\\s+match(.*)$"; // regex + 1 group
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
			changer.performChange(
					ChangeOpFactory.getInstance().makeAddRouteMapMatchOp(
							entry.getRouteMapName(),
							entry.getSequence(),
							new RouteMapMatchUnknown(new String(m.group(1)))
					)
			);
		}
		// Null is returned on a match as well as on a miss.
		return null;
	}


	public Pattern getPattern() {
		return p;
	}

}
