/*
 * Parses an indented "set ip next-hop" line of a route-map entry into an ordered list of IPv4
 * next-hop addresses and records it as a set clause on that entry. After the state check and entry
 * lookup, the captured text is split on whitespace and every token is converted. Only when all
 * tokens convert is an AddRouteMapSetOp handed to the ConfigChanger and the unchanged context
 * returned; otherwise the result is null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapSetNextHopPattern implements IRunningConfigPattern {
    private static final String REG_EX = "^\\s+set\\s+ip\\s+next-hop\\s+(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        // The cast assumes that a context in ROUTE_MAP_ENTRY state is a RoutemapContext; any other
        // type throws ClassCastException.
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        if (m.matches()) {
            List<Ipv4Address> addressList = new ArrayList<Ipv4Address>();
            String[] stringList = m.group(1).trim().split("\\s+");
            for (String s : stringList) {
                try {
                    addressList.add(new Ipv4Address(s));
                } catch (IllegalArgumentException iae) {
                    // One token that Ipv4Address rejects discards the whole line, and because
                    // performChange comes after the loop no partial list is recorded. A "set ip
                    // next-hop verify-availability ..." line also fits this regex and is accepted
                    // here only if every token parses as an address.
                    return null; // not match
                }
            }
            RouteMapSetNextHop set = new RouteMapSetNextHop(addressList);
            changer.performChange(new AddRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));
        } else {
            return null;
        }
        return context;
    }

    public Pattern getPattern() {
        return p;
    }
}
