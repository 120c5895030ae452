/*
 * Parses "set default interface ..." inside a route-map entry into a default-interface set action
 * on that entry, addressed by its route-map name and sequence. It acts only in the ROUTE_MAP_ENTRY
 * state and returns the context after recording the action, or null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapSetDefaultInterfacePattern implements IRunningConfigPattern {

	private static final String REG_EX = 
		"^\\s+set\\s+default\\s+interface\\s+(.*)$"; // 1 group
	private static Pattern p = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		// The cast below depends on this state check having passed first.
		if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
			return null;
		}
		RoutemapContext rmContext = (RoutemapContext)context;
		RouteMapEntry entry = rmContext.getRouteMapEntry();
		
		Matcher m = p.matcher(line);
		if (m.matches()) {
			// The trimmed name is interned, and a new String with the same characters is stored.
			String interfaceName = new String(m.group(1).trim().intern());
			RouteMapSetDefaultInterface set = new RouteMapSetDefaultInterface(interfaceName);
			changer.performChange(new AddRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));
			return context;
		}
		return null;
	}


	public Pattern getPattern() {
		return p;
	}
}
