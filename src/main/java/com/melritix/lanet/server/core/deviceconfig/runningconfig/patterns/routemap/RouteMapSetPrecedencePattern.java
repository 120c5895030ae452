/*
 * Parses an indented "set ip precedence" line of a route-map entry into a set clause on that
 * entry. parsePrecedence resolves the argument first as an IpPrecedence name and then as a numeric
 * value. If neither works, the raw text is kept as a RouteMapSetUnknown so the clause is still
 * recorded. In both cases one AddRouteMapSetOp goes to the ConfigChanger and the unchanged context
 * is returned; null means the state or the regex did not fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetPrecedence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteMapSetPrecedencePattern implements IRunningConfigPattern {
    private static final String REG_EX = "^\\s+set\\s+ip\\s+precedence\\s+(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        if (m.matches()) {
            // set precedence
            RouteMapSet set;
            try {
                set = new RouteMapSetPrecedence(parsePrecedence(m.group(1).trim()));
            } catch (ParseException ex) {
                set = new RouteMapSetUnknown(new String(m.group(1).trim()));
            }
            changer.performChange(new AddRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));
        } else {
            return null;
        }
        return context;
    }

    /**
     * Collapses every failure of both lookups into one ParseException carrying the input text with
     * error offset 0, which matches uses to choose the unknown fallback.
     */
    private IpPrecedence parsePrecedence(final String s) throws ParseException {
        try {
            // The name lookup runs first, and any exception from it, not only a failed lookup,
            // moves on to the numeric attempt.
            return IpPrecedence.getEnumForName(s.trim(), true);
        } catch (Exception e) {
            try {
                // Reached only when the name lookup throws; the text must then parse as an int
                // that getEnumForValue accepts, otherwise ParseException follows.
                return IpPrecedence.getEnumForValue(Integer.parseInt(s));
            } catch (Exception e2) {
                throw new ParseException(s, 0);
            }
        }
    }

    public Pattern getPattern() {
        return p;
    }
}
