/*
 * Handles "match ip address" lines inside a route-map entry. It splits the rest of the line on
 * whitespace into access-list names and adds them as one address match, addressed by the entry's
 * route-map name and sequence. It acts only when the context state is ROUTE_MAP_ENTRY. A matched
 * line returns the context so later lines stay in the entry; every other case returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapMatchAddressPattern implements IRunningConfigPattern {

	/**
	 * Group 1 may be empty. A line ending in "address " yields "", and splitting it gives a single
	 * empty name.
	 */
	private static final String REG_EX = 
		"^\\s+match\\s+ip\\s+address\\s+(.*)$"; // 1 group
	private static Pattern p = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		// The state check must come before the cast, because the cast assumes any context in this
		// state is a RoutemapContext. The context itself must be non-null.
		if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
			return null;
		}
		RoutemapContext rmContext = (RoutemapContext)context;
		RouteMapEntry entry = rmContext.getRouteMapEntry();
		
		Matcher m = p.matcher(line);
		if (m.matches()) {
			// For example, "  match ip address 101 ACL-B" gives the names "101" and "ACL-B" in
			// that order.
			String[] aclNames = m.group(1).trim().split("\\s+");
			List<String> list = new ArrayList<String>();
			for (String aclName : aclNames) {
				list.add(new String(aclName));
			}
			RouteMapMatch match = new RouteMapMatchAddress(list);
			// The op finds the entry by name and sequence rather than by the entry object.
			changer.performChange(new AddRouteMapMatchOp(entry.getRouteMapName(), entry.getSequence(),
			    match));
			return context;
		}
		return null;
	}


	public Pattern getPattern() {
		return p;
	}
}
