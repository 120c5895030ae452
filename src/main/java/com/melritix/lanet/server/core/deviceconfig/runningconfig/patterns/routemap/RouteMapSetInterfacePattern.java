/*
 * Turns an indented "set interface" line of a route-map entry into a set clause on that entry.
 * matches checks the context state, takes the current RouteMapEntry from the RoutemapContext,
 * tests the line against the shared precompiled regex and passes an AddRouteMapSetOp, keyed by
 * route map name and entry sequence, to the ConfigChanger. It returns the unchanged context on
 * success and null when the state or the line does not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapSetInterfacePattern implements IRunningConfigPattern {
    /**
     * Leading whitespace is required, so only indented sub-command lines match; for "  set
     * interface Tunnel0 " group 1 trimmed gives "Tunnel0".
     */
    private static final String REG_EX = "^\\s+set\\s+interface\\s+(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        // The cast assumes that a context in ROUTE_MAP_ENTRY state is a RoutemapContext; any other
        // type throws ClassCastException here.
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        if (m.matches()) {
            String interfaceName = new String(m.group(1).trim().intern());
            // set interface
            RouteMapSetInterface set = new RouteMapSetInterface(interfaceName);
            // An InvalidChangeException from performChange propagates out of matches, and the
            // context is then not returned.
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
