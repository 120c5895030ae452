/*
 * Parses an indented "set ip next-hop verify-availability" line of a route-map entry into a
 * RouteMapSetNextHopVerify and records it on the current entry through an AddRouteMapSetOp.
 * Arguments are read by position from the whitespace-split tail of the line, and any that are
 * missing stay null. It returns the unchanged context once the change is performed and null when
 * the state or the regex does not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapSetNextHopVerifyPattern implements IRunningConfigPattern {
    /**
     * The \s* after the keyword lets the line end right after verify-availability, so group 1 may
     * be empty.
     */
    private static final String REG_EX = "^\\s+set\\s+ip\\s+next-hop\\s+verify-availability\\s*(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
            throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        if (m.matches()) {
            Ipv4Address nextHopAddress = null;
            Integer sequence = null;
            Boolean track = null;
            Integer object = null;
            // Because the tail is trimmed first, an empty tail splits to the single token "",
            // which the loop skips, leaving all four values null.
            String[] stringList = m.group(1).trim().split("\\s+");
            for (int i = 0; i < stringList.length; i++) {
                if ("".equals(stringList[i]))   continue;
                switch (i) {
                    case 0 :
                        nextHopAddress = new Ipv4Address(stringList[i]);
                        break;
                    case 1 :
                        // Neither Integer.valueOf nor the Ipv4Address constructor is wrapped in a
                        // catch, so a malformed token throws out of matches before any change is
                        // performed.
                        sequence = Integer.valueOf(stringList[i]);
                        break;
                    case 2 :
                        // Only the presence of a third token is checked; its text is not compared
                        // with any keyword.
                        track = true;
                        break;
                    case 3 :
                        object = Integer.valueOf(stringList[i]);
                        break;
                    default:
                        break;
                }
            }
            // set next-hop verify-availability
            RouteMapSetNextHopVerify set = new RouteMapSetNextHopVerify(nextHopAddress, sequence, track, object);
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
