package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Route Map Set Commands:
 *  some set commands have not been implemented yet
 *
 *	set as-path
 *	set automatic-tag
 *	set clns
 *	set comm-list
 *	set community
 *	set dampening
 *	set default
 *	set default interface
 *  set extcomm-list
 *	set extcommunity
 *	set interface
 *	set ip default
 *	set ip dscp
 *	set ip next-hop
 *	set ip next-hop verify-availability
 *	set ip precedence
 *	set ip qos-group
 *	set ip tos
 *	set ipv6
 *	set ipv6 address
 *	set ipv6 default
 *	set ipv6 next-hop
 *	set ipv6 precedence
 *	set ipv6 tag
 *	set label
 *	set level
 *	set local-preference
 *	set metric
 *	set metric-type
 *	set origin
 *	set tag
 *  set traffic-index
 *	set vlan
 */
public class RouteMapSetUnknownPattern implements IRunningConfigPattern {
    /**
     * Matches any indented line starting with "set", including every line the specific set
     * patterns match. Text directly after "set" with no space, such as "setfoo", also matches.
     */
    private static final String REG_EX = "^\\s+set(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        // group(1) keeps the leading whitespace after "set", e.g. " metric 100" for "  set metric
        // 100".
        if (m.matches()) {
            // set unknown
            changer.performChange(ChangeOpFactory.getInstance().makeAddRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), new RouteMapSetUnknown(new String(m.group(1)))));
        }
        // Returns null even after recording the change, unlike the other set patterns, which
        // return the context on a match.
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
